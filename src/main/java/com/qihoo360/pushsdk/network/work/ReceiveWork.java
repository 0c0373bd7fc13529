/*
 * Runs the receive loop for a session. It reads messages from the connection and passes each one
 * to the session's dispatchMessage until stop is requested or the session stops reporting itself
 * connected. Read failures are mapped to disconnect codes: 501 after repeated null reads, 510 for
 * timeouts, 509 for EOF and 508 for other I/O errors. The loop then sees the session's state on
 * its next check.
 */
package com.qihoo360.pushsdk.network.work;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnection;
import com.qihoo360.pushsdk.network.message.ServerResponse;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;

/**
 * 消息接收工作任务
 */
public class ReceiveWork extends Task
{
    private WeakReference<ConnectSession> connectionRef = null;
    private WeakReference<SocketConnection> channelRef = null;

    public ReceiveWork(ConnectSession connectSession, SocketConnection connection)
    {
        this.connectionRef = new WeakReference<>(connectSession);
        this.channelRef = new WeakReference<>(connection);
    }

    public void run()
    {
        Logger.debug("ReceiveWork", "receive worker is started");

        ConnectSession connectSession = null;
        // The session is taken into a local variable once, so it stays reachable for the whole
        // loop. If it is already gone, the worker exits at once.
        if ((connectSession = this.connectionRef.get()) == null)
        {
            return;
        }

        int errorCount = 0;

        while (connectSession.isStopRequested() == false && connectSession.isConnected())
        {
            // The connection is read from its weak reference again on every pass, so a collected
            // connection is noticed.
            SocketConnection connection = this.channelRef.get();
            if (connection == null)
            {
                continue;
            }

            try
            {
                ServerResponse serverResponse = connection.receiveMessage();
                if (serverResponse == null)
                {
                    /** 错误次数递增 到达阀值 视为无法修复 满足重连条件*/
                    errorCount++;
                    Logger.warn("ReceiveWork", "receive message error, count=" + errorCount);
                    // Only consecutive null reads count. Reads 1 to 5 each wait one second and
                    // retry, and the 6th marks the session disconnected with 501. The continue
                    // then goes back to the loop check instead of sleeping again.
                    if (errorCount > 5)
                    {
                        Logger.warn("ReceiveWork", "reach max receive message error count");
                        connectSession.setDisconnected(501);
                        continue;
                    }

                    /** 延迟重试接收消息 1s*/
                    try
                    {
                        Thread.sleep(1 * 1000);
                    }
                    catch (Exception e)
                    {
                        Logger.exception("ReceiveWork", "sleep exception", e);
                    }
                    continue;
                }
                // A successful read clears the count, so failures spread over a long session never
                // add up to a disconnect.
                errorCount = 0;

                /** 执行回调，无论成功或异常都继续接收下一条消息 */
                try
                {
                    // Exceptions thrown while handling a message are caught here, so one bad
                    // message does not stop the worker.
                    connectSession.dispatchMessage(serverResponse);
                }
                catch (Exception e)
                {
                    Logger.exception("ReceiveWork", "executing callback exception", e);
                }
            }
            catch (SocketException e)
            {
                String text = e.getMessage();
                // The cause is found by looking for a keyword in the exception message: ETIMEDOUT
                // gives 510, EOF gives 509, and anything else gives 508.
                if (text.contains("ETIMEDOUT"))
                {
                    Logger.exception("ReceiveWork", "socket timeout exception, serverInfo=" + connection.getCurrentServer(), e);
                    connectSession.setDisconnected(510);
                }
                else if (text.contains("EOF"))
                {
                    Logger.exception("ReceiveWork", "socket EOF exception, serverInfo=" + connection.getCurrentServer(), e);
                    connectSession.setDisconnected(509);
                }
                else
                {
                    Logger.exception("ReceiveWork", "socket exception, serverInfo=" + connection.getCurrentServer(), e);
                    connectSession.setDisconnected(508);
                }
            }
            catch (IOException e)
            {
                Logger.exception("ReceiveWork", "exception, serverInfo=" + connection.getCurrentServer(), e);
                // Other I/O errors use the same code, 508, as unrecognized socket exceptions.
                connectSession.setDisconnected(508);
            }
        }
        Logger.debug("ReceiveWork", "receive worker is stopped");
    }
}
