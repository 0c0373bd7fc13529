/*
 * Sends an unbind message for a register id and app id, as a queued Task. Like the other work
 * tasks, it keeps the session and connection only through weak references and does nothing once
 * the connection has been collected. An IOException while sending is logged and marks the session,
 * if still reachable, disconnected with code 507, so the unbind itself is not retried.
 */
package com.qihoo360.pushsdk.network.work;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnection;
import com.qihoo360.pushsdk.network.message.OutMessage;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class UnbindWork extends Task
{
    private WeakReference<ConnectSession> connectionRef = null;
    private WeakReference<SocketConnection> channelRef = null;

    private final String appId;
    private final String registerId;

    public UnbindWork(ConnectSession connectSession, SocketConnection connection, String appId, String regiId)
    {
        this.connectionRef = new WeakReference<>(connectSession);
        this.channelRef = new WeakReference<>(connection);

        this.appId = appId;
        this.registerId = regiId;
    }

    public void run()
    {
        SocketConnection connection = null;
        if ((connection = this.channelRef.get()) != null)
        {
            try
            {
                OutMessage message = new OutMessage();
                message.setupUnbindMessage(this.registerId, this.appId);

                // Only a thrown exception disconnects the session; a false result is just logged.
                boolean result = connection.sendMessage(message);
                Logger.debug("UnbindWork", "UnbindWork result=" +
                        result + ", registerId=" + registerId +
                        ", appId=" + appId);
            }
            catch (IOException e)
            {
                Logger.exception("UnbindWork", "UnbindWork exception, serverInfo=" + connection.getCurrentServer(), e);

                ConnectSession connectSession = null;
                if ((connectSession = this.connectionRef.get()) != null)
                {
                    connectSession.setDisconnected(507);
                }
            }
        }
    }
}
