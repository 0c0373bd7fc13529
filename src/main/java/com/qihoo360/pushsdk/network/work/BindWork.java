/*
 * Sends a bind message with the register id, app id and the heartbeat value given by the caller,
 * as a queued Task. The session and connection are held weakly, so run does nothing once the
 * connection is gone. An IOException during the send is logged, and the session, if still
 * reachable, is marked disconnected with code 503.
 */
package com.qihoo360.pushsdk.network.work;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnection;
import com.qihoo360.pushsdk.network.message.OutMessage;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class BindWork extends Task
{
	private final WeakReference<ConnectSession> connectionRef;
    private final WeakReference<SocketConnection> channelRef;

	private final String appId;
	private final String registerId;
	/**
	 * The heartbeat value is passed into setupBindMessage unchanged. Its unit is decided by the
	 * caller and OutMessage.
	 */
	private long heartbeatServer;

	public BindWork(ConnectSession connectSession, SocketConnection connection, String appId, String registerId, long houbeat)
	{
		this.connectionRef = new WeakReference<>(connectSession);
		this.channelRef = new WeakReference<>(connection);

		this.appId = appId;
		this.registerId = registerId;
		this.heartbeatServer = houbeat;
	}

	public void run()
	{
	    SocketConnection connection = null;
		if ((connection = this.channelRef.get()) != null)
		{
			try
			{
				OutMessage message = new OutMessage();
				message.setupBindMessage(this.registerId, this.appId, this.heartbeatServer);

				// A false result is only logged and does not disconnect the session.
				boolean result = connection.sendMessage(message);
				Logger.debug("BindWork", "BindWork result=" +
						result + ", registerId=" + registerId +
						", appId=" + appId + ", heartbeatServer=" +
						heartbeatServer);
			}
			catch (IOException e)
			{
                Logger.exception("BindWork", "BindWork exception, serverInfo=" + connection.getCurrentServer(), e);

                ConnectSession connectSession = null;
                if ((connectSession = this.connectionRef.get()) != null)
				{
					connectSession.setDisconnected(503);
				}
			}
		}
	}

}
