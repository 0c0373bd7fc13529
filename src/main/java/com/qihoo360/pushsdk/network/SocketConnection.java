/*
 * Owns one TCP socket to the push server and the message streams wrapped around it. connect picks
 * an address from ServerSelector, optionally replacing the host, the port or both with test
 * values. It tries up to three times and disables a server whose connection fails. close marks the
 * connection closed so a connect in progress stops retrying. receiveMessage and sendMessage read
 * and write whole messages on the current streams.
 */
package com.qihoo360.pushsdk.network;

import com.qihoo360.pushsdk.network.ServerSelector.ServerInfo;
import com.qihoo360.pushsdk.network.message.MessageInputStream;
import com.qihoo360.pushsdk.network.message.MessageOutputStream;
import com.qihoo360.pushsdk.network.message.OutMessage;
import com.qihoo360.pushsdk.network.message.ServerResponse;
import com.qihoo360.pushsdk.support.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnection {

	private volatile Socket socket;
	private MessageInputStream input;
	private MessageOutputStream output;
	private final ServerSelector serverList;
	private ServerInfo currentServer;

	/**
	 * Set by close and cleared at the start of connect. A close during connect ends the loop and
	 * keeps the failing server enabled.
	 */
	private volatile boolean closed;

	/**
	 * A null testHost with testPort 0 means no override; setTestServer sets both fields.
	 */
	private String testHost;
	private int testPort;

	public SocketConnection() {
		serverList = new ServerSelector();
	}

	private final static int RETRY_COUNT = 3;

	/**
	 * Each try builds a fresh Socket with a one-hour read timeout and a 60 second connect timeout.
	 * Four branches combine values: test host and port alone, selected host with test port, test
	 * host with selected port, or the selected server as it is. A try with no server available
	 * skips to the next without pausing, while a failed connect waits 5 seconds.
	 */
	public boolean connect() {
		boolean connected = false;
		Logger.d("Connection", "start to connect to server");

		this.closed = false;

		for (int count = 0; count < RETRY_COUNT && !this.closed; ++count) {
			// If closed, then don't bother trying again.

			ServerInfo serverInfo = null;

			if (this.testHost != null && this.testPort > 0) { // 临时host&临时port
				serverInfo = new ServerInfo();
				serverInfo.host = this.testHost;
				serverInfo.port = Integer.toString(this.testPort);
				Logger.d("Connection", "temp host and temp port: " + serverInfo);
			} else if (this.testHost == null && this.testPort > 0) {// 正式host&临时port
				ServerInfo tempInfo = serverList.selectServer();
				if (tempInfo == null) {
					Logger.e("Connection", "no available server information");
					continue;
				}
				serverInfo = new ServerInfo();
				serverInfo.host = tempInfo.host;
				serverInfo.port = Integer.toString(this.testPort);
				Logger.d("Connection", "official host and temp port: "
						+ serverInfo);
			} else if (this.testHost != null && this.testPort == 0) {// 临时host&正式port
				ServerInfo tempInfo = serverList.selectServer();
				if (tempInfo == null) {
					Logger.e("Connection", "no available server information");
					continue;
				}
				serverInfo = new ServerInfo();
				serverInfo.host = this.testHost;
				serverInfo.port = tempInfo.port;
				Logger.d("Connection", "temp host and official port: "
						+ serverInfo);
			} else { // 正式host&正式port
				serverInfo = serverList.selectServer();
			}

			if (serverInfo == null) {
				Logger.e("Connection", "no available server information");
				continue;
			}

			final String host = serverInfo.host;
			final String port = serverInfo.port;

			// Close an existing one, if any.
			try {
				if (this.socket != null) {
					this.socket.close();
					this.socket = null;
				}
			} catch (Exception e) {
				Logger.d("Connection", "close socket exception", e);
			}

			// Recorded before connecting so the failure log names the server; it is cleared again
			// on failure.
			this.currentServer = serverInfo;
			final Socket newSocket = new Socket();
			// Published before connect blocks, so close on another thread can close this socket
			// and abort the attempt.
			this.socket = newSocket;

			try {
				Logger.d("Connection", "connect to " + host + ":" + port);

				newSocket.setSoTimeout(60 * 60 * 1000); // one hour timeout
				newSocket.connect(new InetSocketAddress(host,
						Integer.parseInt(port)), 60 * 1000);

				InputStream in = newSocket.getInputStream();
				this.input = new MessageInputStream(in);

				OutputStream out = newSocket.getOutputStream();
				this.output = new MessageOutputStream(out);

				connected = true;
				break; // break outside of the for-loop if successfully
						// connected
			} catch (Exception e) {
				Logger.d("Connection", "connect exception, serverInfo="
						+ this.currentServer, e);
				// A failure caused by close is not counted against the server.
				if (!this.closed) {
					serverList.disableServer(serverInfo);
				}
				this.currentServer = null;
			}

			try {
				Thread.sleep(5 * 1000);
			} catch (Exception e) {
				Logger.d("Connection", "wait retry exception", e);
			}
		}

		return connected;
	}

	/**
	 * Closing the socket first ends any blocked I/O on it. The streams are then closed and set to
	 * null, so receiveMessage and sendMessage find no stream afterwards.
	 */
	public void close() {
		Logger.d("Connection", "close");
		closed = true;
		if (this.socket != null) {
			try {
				this.socket.close();
				this.socket = null;

				if (this.input != null) {
					this.input.close();
					this.input = null;
				}

				if (this.output != null) {
					this.output.close();
					this.output = null;
				}
			} catch (Exception e) {
				Logger.d("Connection", "close exception", e);
			}
		}
	}

	/**
	 * Returns null without reading when there is no socket or input stream, for example after
	 * close. Otherwise it reads from the socket, so a read waits at most the one-hour socket
	 * timeout.
	 */
	public ServerResponse receiveMessage() throws IOException {
		ServerResponse result = null;
		if (this.socket == null) {
			Logger.e("Connection", "receiveMessage but no socket");
		} else if (this.input == null) {
			Logger.e("Connection", "receiveMessage but no InputStream");
		} else {
			result = this.input.readMessage();
		}
		return result;
	}

	/**
	 * Returns false only when there is no output stream; write errors propagate to the caller as
	 * IOException.
	 */
	public boolean sendMessage(final OutMessage message) throws IOException {

		boolean result;
		if (this.output == null) {
			Logger.e("Connection", "sendMessage but no OutputStream");
			result = false;
		} else {
			this.output.writeMessage(message);
			result = true;
		}
		return result;
	}

	public ServerInfo getCurrentServer() {
		return this.currentServer;
	}

	/**
	 * Takes effect at the next connect; a null host with port 0 restores normal server selection.
	 */
	public void setTestServer(final String host, final int port) {
		Logger.d("Connection", "setTestServer, host=" + host + ", port=" + port);

		this.testHost = host;
		this.testPort = port;
	}

	/**
	 * Resets the selector's retry state and leaves the socket untouched.
	 */
	public void shutdown() {
		this.serverList.resetRetry();
	}
}
