/*
 * Sends an init message carrying the network type and a timestamp, as a queued Task. Weak
 * references to the session and connection keep this task from holding them alive, and run does
 * nothing if the connection is already gone. If the send throws IOException, the error is logged
 * and the session, if still present, is marked disconnected with code 504.
 */
package com.qihoo360.pushsdk.network.work;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnection;
import com.qihoo360.pushsdk.network.message.OutMessage;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class InitWork extends Task
{
	private WeakReference<ConnectSession> connectionRef = null;
    private WeakReference<SocketConnection> channelRef = null;

	private final int networkType;
	private final long timestamp;

	public InitWork(ConnectSession connectSession, SocketConnection connection, int networkType, long timestamp)
	{
		this.connectionRef = new WeakReference<>(connectSession);
		this.channelRef = new WeakReference<>(connection);

		this.networkType = networkType;
		this.timestamp = timestamp;
	}

	public void run()
	{
        SocketConnection connection = null;
        if ((connection = this.channelRef.get()) != null)
        {
            try
            {
                OutMessage message = new OutMessage();
                message.setupInitMessage(networkType, timestamp);

                // Only an exception leads to a disconnect; a false return is just logged.
                boolean result = connection.sendMessage(message);
                Logger.debug("InitWork", "InitWork result=" +
                        result + ", networkType=" + networkType +
                        ", timestamp=" + timestamp);
            }
            catch (IOException e)
            {
                Logger.exception("InitWork", "InitWork exception, serverInfo=" + connection.getCurrentServer(), e);

                ConnectSession connectSession = null;
                if ((connectSession = this.connectionRef.get()) != null)
                {
                    connectSession.setDisconnected(504);
                }
            }
        }
	}

}
