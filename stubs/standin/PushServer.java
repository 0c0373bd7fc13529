// Stands in for the push server of the push SDK (com.qihoo360.pushsdk): speaks its frame protocol on
// localhost (big-endian numbers) and serves the SDK's server list over HTTP at the URL of the
// "qhpush.server_list_url" system property (default http://localhost:8361/servers).
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class PushServer {
    private static final short VERSION = 5;

    private final ServerSocket serverSocket;
    private final HttpServer http;
    /** registerId -> the connection that bound it last. */
    private final Map<String, Client> bound = new ConcurrentHashMap<>();
    private final Map<Client, Boolean> clients = new ConcurrentHashMap<>();
    private final AtomicInteger ackIds = new AtomicInteger();
    /** Message ids stay unique across server instances: the client drops an id it has seen. */
    private static final AtomicLong messageIds = new AtomicLong();

    private PushServer(int port) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(port, 50, local);
        URI list = URI.create(System.getProperty("qhpush.server_list_url", "http://localhost:8361/servers"));
        http = HttpServer.create(new InetSocketAddress(local, list.getPort()), 0);
        http.createContext(list.getPath(), exchange -> {
            byte[] body = (local.getHostAddress() + ":" + getPort() + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Starts the server on the port (0 = any free port). */
    public static PushServer start(int port) throws IOException {
        PushServer server = new PushServer(port);
        server.http.start();
        Thread accept = new Thread(server::acceptLoop, "PushServer-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Client client : clients.keySet()) {
            client.close();
        }
    }

    /** Whether a client has bound with registerId. */
    public boolean isBound(String registerId) {
        return bound.containsKey(registerId);
    }

    /** Sends one data record to the client bound with registerId; false when there is none. */
    public boolean push(String registerId, int appId, byte[] data) {
        Client client = bound.get(registerId);
        if (client == null) {
            return false;
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);
        try {
            out.writeLong(messageIds.incrementAndGet());
            out.writeInt(appId);
            out.writeInt(data.length);
            out.write(data);
            byte[] ack = ("ack:" + ackIds.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
            synchronized (client.out) {
                client.out.writeShort(VERSION);
                client.out.writeShort(3);
                client.out.writeShort(ack.length);
                client.out.write(ack);
                client.out.writeInt(records.size());
                records.writeTo(client.out);
                client.out.flush();
            }
            return true;
        } catch (IOException e) {
            client.close();
            return false;
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Client client = new Client(serverSocket.accept());
                clients.put(client, Boolean.TRUE);
                Thread reader = new Thread(client::readLoop, "PushServer-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private class Client {
        final Socket socket;
        final DataOutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    in.readShort(); // version
                    short op = in.readShort();
                    String payload = "";
                    if (op != 0) { // every frame but ping carries a payload
                        byte[] bytes = new byte[in.readUnsignedShort()];
                        in.readFully(bytes);
                        payload = new String(bytes, StandardCharsets.UTF_8);
                    }
                    handle(op, payload);
                }
            } catch (IOException e) {
                close();
            }
        }

        private void handle(short op, String payload) throws IOException {
            Map<String, String> values = new ConcurrentHashMap<>();
            for (String line : payload.split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    values.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
            String user = values.getOrDefault("u", "");
            String registerId = user.contains("@") ? user.substring(0, user.lastIndexOf('@')) : user;
            String appId = user.substring(user.lastIndexOf('@') + 1);
            switch (op) {
            case 0: // ping -> pong
                send(1, null);
                break;
            case 15: // init -> handshake: keep-alive seconds for the client's network code
                send(15, "net:" + values.getOrDefault("net", "0") + "\nts:" + System.currentTimeMillis() / 1000 + "\nt:300");
                break;
            case 2: // bind
                bound.put(registerId, this);
                System.out.println("[standin.PushServer] bound " + user);
                send(6, "id:" + appId + "\nr:0");
                break;
            case 5: // unbind
                bound.remove(registerId, this);
                send(7, "id:" + appId + "\nr:0");
                break;
            case 4: // the client's ack of a data frame -> data ack
                send(14, "ack:" + values.getOrDefault("ack", ""));
                break;
            default:
                break;
            }
        }

        private void send(int op, String payload) throws IOException {
            synchronized (out) {
                out.writeShort(VERSION);
                out.writeShort(op);
                if (payload != null) {
                    byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
                    out.writeShort(bytes.length);
                    out.write(bytes);
                }
                out.flush();
            }
        }

        void close() {
            clients.remove(this);
            bound.values().removeIf(client -> client == this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
