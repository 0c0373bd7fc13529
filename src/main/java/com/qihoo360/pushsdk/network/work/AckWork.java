/*
 * Sends one acknowledgement on a socket connection, as a queued Task. The session and the
 * connection are held only through weak references, so a pending task does not keep them alive. If
 * the connection has been collected, run does nothing. If the send throws IOException, the error
 * is logged and the session, if it still exists, is marked disconnected with code 502.
 */
package com.qihoo360.pushsdk.network.work;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnection;
import com.qihoo360.pushsdk.network.message.OutMessage;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AckWork extends Task
{
    private WeakReference<ConnectSession> connectionRef = null;
    private WeakReference<SocketConnection> channelRef = null;
    private String ackMessage;

    public AckWork(ConnectSession connectSession, SocketConnection connection, String ackMessage)
    {
        this.connectionRef = new WeakReference<>(connectSession);
        this.channelRef = new WeakReference<>(connection);
        this.ackMessage = ackMessage;
    }

    public void run()
    {
        SocketConnection connection = null;
        if ((connection = this.channelRef.get()) != null)
        {
            try
            {
                OutMessage message = new OutMessage();
                message.setupAckMessage(ackMessage);

                // The result is only logged. A send that returns false does not mark the session
                // disconnected; only an exception does.
                boolean result = connection.sendMessage(message);
                Logger.debug("AckWork", "AckWork result=" + result + ", ack=" + ackMessage);
            }
            catch (IOException e)
            {
                Logger.exception("AckWork", "AckWork exception, serverInfo=" + connection.getCurrentServer(), e);

                ConnectSession connectSession = null;
                if ((connectSession = this.connectionRef.get()) != null)
                {
                    connectSession.setDisconnected(502);
                }
            }
        }
    }

}
