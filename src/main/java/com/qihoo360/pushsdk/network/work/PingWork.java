/*
 * Sends one ping message on the connection, as a queued Task. The connection and session are weak
 * references. A collected connection makes run do nothing, and an IOException marks the
 * still-present session disconnected with code 505.
 */
package com.qihoo360.pushsdk.network.work;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnection;
import com.qihoo360.pushsdk.network.message.OutMessage;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PingWork extends Task
{
	private WeakReference<ConnectSession> connectionRef = null;
	private WeakReference<SocketConnection> channelRef = null;

	public PingWork(ConnectSession connectSession, SocketConnection connection)
	{
		this.connectionRef = new WeakReference<>(connectSession);
		this.channelRef = new WeakReference<>(connection);
	}

	public void run()
	{
	    SocketConnection connection = null;
		if ((connection = this.channelRef.get()) != null)
		{
			try
			{
				OutMessage message = new OutMessage();
				message.setupPingMessage();

				// A false result is only logged here.
				boolean result = connection.sendMessage(message);
				Logger.debug("PingWork", "PingWork result=" + result);
			}
			catch (IOException e)
			{
				Logger.exception("PingWork", "PingWork exception, serverInfo=" + connection.getCurrentServer(), e);

				ConnectSession connectSession = null;
				if ((connectSession = this.connectionRef.get()) != null)
				{
					connectSession.setDisconnected(505);
				}
			}
		}
	}

}
