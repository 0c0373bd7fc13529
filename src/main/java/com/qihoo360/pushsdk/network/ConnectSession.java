/*
 * Runs one push connection over a SocketConnection. startLoop picks a heartbeat from the network
 * type, connects, starts the send queue, queues a receive task and an init task, asks the
 * MessageHandler to bind apps, and arms a wakeup alarm. Every outgoing request goes through
 * enqueue as a Task on the shared TaskQueue. Server replies come back through dispatchMessage and
 * are routed by opcode. Each alarm runs checkConnectionStatus, which queues a ping when one is due
 * or tears the session down through setDisconnected when the pong timeout has passed.
 */
package com.qihoo360.pushsdk.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo360.aidl.push.AckCallback;
import com.qihoo360.pushsdk.MessageHandler;
import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.network.message.ServerResponse;
import com.qihoo360.pushsdk.network.work.AckWork;
import com.qihoo360.pushsdk.network.work.BindWork;
import com.qihoo360.pushsdk.network.work.InitWork;
import com.qihoo360.pushsdk.network.work.PingWork;
import com.qihoo360.pushsdk.network.work.ReceiveWork;
import com.qihoo360.pushsdk.network.work.UnbindWork;
import com.qihoo360.pushsdk.support.AlarmHelper;
import com.qihoo360.pushsdk.support.AlarmScheduler;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.Task;
import com.qihoo360.pushsdk.support.TaskQueue;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectSession {

	/**
	 * Serves as both the alarm PendingIntent's action and the receiver filter registered in
	 * startLoop, so each heartbeat alarm is delivered back to mNetWorkStateReceiver.
	 */
	private static final String ACTION_CHECK_NODE_HEALTH = "com.qihoo360.pushsdk.network.ACTION_CHECK_CONNECTION_STATUS";

	private static final String[] ERROR_NAMES = new String[] { "PINGPONG TIMEOUT", "READ FAIL", "ACK EXCEPTION",
			"BIND EXCEPTION",
			"INIT EXCEPTION",
			"PING EXCEPTION",
			"SEND EXCEPTION",
			"UNBIND EXCEPTION",
			"RECEIVE EXCEPTION",
			"RECEIVE EOF_EXCEPTION",
			"RECEIVE TIMEOUT_EXCEPTION"
	};

	/**
	 * connect moves the state from DISCONNECTED to CONNECTING and then to CONNECTED or back to
	 * DISCONNECTED; setDisconnected returns it to DISCONNECTED.
	 */
	public enum ConnectState {
		DISCONNECTED, CONNECTING, CONNECTED
	}

	/**
	 * Receives a reason code with each change: 0 when connecting starts, 0 or 2 from connect's
	 * result, 2 when a stop arrives right after connecting, and the caller's reason from
	 * setDisconnected.
	 */
	public interface ConnectionStateListener {
		void onStateChanged(ConnectState newState, int reason);
	}

	/**
	 * Handles the heartbeat alarm by reporting it to AlarmHelper and then running the health
	 * check. The next alarm is armed only while the connection is still alive, so a dropped
	 * session stops scheduling wakeups.
	 */
	private final BroadcastReceiver mNetWorkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Logger.d("ConnectSession", "receive " + intent);
			if (ACTION_CHECK_NODE_HEALTH.equals(intent.getAction())) { // 主机健康检查
																		// alarm
				AlarmHelper.onAlarm(context, 0);
				if (checkConnectionStatus()) {
					arrangeHeartbeatAlarm(); // 重新设置节点健康检查Alarm
				} else {
					Logger.d(
							"ConnectSession",
							"not connected, not to arrange next alarm to check connection");
				}
			}

		}
	};

	/**
	 * Guarded by synchronizing on mNetWorkStateReceiver, so startLoop registers the receiver at
	 * most once and setDisconnected unregisters it at most once.
	 */
	private boolean receiverRegistered;

	/**
	 * 发送队列，所有通讯都封装成一个Task加入队列
	 */
	private TaskQueue sendQueue;

	/**
	 * Maps an ack id to a monitor object. handleDataAck removes the entry and calls notifyAll on
	 * it, which wakes any thread waiting for that ack.
	 */
	private final Map<String, Object> mAckWaitMap;
	/**
	 * Maps an ack id to a remote callback. handleDataAck and AckTimeoutHandler both remove the
	 * entry under this map's lock, so at most one of onAck or onAckTimeout runs for an id.
	 */
	private final Map<String, AckCallback> mAckCallbackMap;

	private final SocketConnection connection;
	private final MessageHandler handler;

	private Context context;

	/**
	 * When nonzero, this replaces the client heartbeat in three places: getHeartbeat, the alarm
	 * interval, and the ping interval in checkConnectionStatus.
	 */
	private long testClientHeartbeat; // 测试模式心跳包(Ping PONGPONG)

	/**
	 * When nonzero, this replaces serverHeartbeat both in BindWork and in the pong timeout.
	 */
	private long testServerHeartbeat; // 测试模式心跳包(PONGPONG Ping)

	/* 定义各类主机上次通信时间 */
	private volatile long lastPingTime; // 上次发出心跳包(Ping)的时间
	private volatile long lastPongTime; // 上次收到服务器返回的心跳包(PONGPONG)的时间
	private volatile long lastNodeHealthTime; // 上次节点健康检查的时间

	/**
	 * The alarm fires this many milliseconds before currentHeartbeat, and twice this value is
	 * added to the server heartbeat to form the pong timeout.
	 */
	private final static long PING_SEND_DELAY_TIME = 15 * 1000;

	/**
	 * startLoop chooses one of these per-network client heartbeats; handleHandshake can overwrite
	 * them with values sent by the server.
	 */
	private long KEEP_ALIVE_WIFI = 5 * 60 * 1000L;
	private long KEEP_ALIVE_NET_B = 5 * 60 * 1000L;
	private long KEEP_ALIVE_NET_C = 5 * 60 * 1000L;
	private long KEEP_ALIVE_NET_D = 5 * 60 * 1000L;
	private long KEEP_ALIVE_MOBILE = 5 * 60 * 1000L;

	/**
	 * Used for network type 99 and for unknown types, and as updateHeartbeat's fallback when it is
	 * passed 0.
	 */
	private long defaultHeartbeat = 5 * 60 * 1000L; // 默认心跳间隔5分钟
	private long currentHeartbeat = defaultHeartbeat; // [当前] 心跳间隔时间

	/**
	 * Sent to the server in BindWork; with 30 seconds added, it also becomes the pong timeout.
	 */
	private long serverHeartbeat = 60 * 60
			* 1000L; // 远程PONGPONG Timeout 时间

	private PendingIntent heartbeatAlarmIntent; // 心跳触发Alarm的Intent
	private volatile ConnectState connectState; // [当前] 连接状态
	private volatile boolean stopRequested; // [当前] 是否退出

	private ConnectionStateListener stateListener;

	private AckTimeoutHandler ackHandler;

	/**
	 * Delivers ack timeouts keyed by msg.what, which is the numeric ack id; handleDataAck removes
	 * that message when the ack arrives in time. The session is held through a WeakReference, so a
	 * pending message does not keep it reachable.
	 */
	private static class AckTimeoutHandler extends Handler {

		private WeakReference<ConnectSession> session;

		private AckTimeoutHandler(ConnectSession session) {
			this.session = new WeakReference<ConnectSession>(session);
		}

		@Override
		public void handleMessage(Message msg) {
			ConnectSession session = this.session.get();
			if (session != null) {
				// Turns msg.what back into the map key; for example, what 42 looks up "42".
				String ack = Integer.toString(msg.what);
				AckCallback callback;
				synchronized (session.mAckCallbackMap) {
					callback = session.mAckCallbackMap.remove(ack);
				}
				if (callback != null) {
					Logger.e("ConnectSession", "wait ack timeout, ack=" + ack);
					try {
						callback.onAckTimeout();
					} catch (RemoteException e) {
						Logger.d("ConnectSession",
								"handle waitAckTimeout exception", e);
					}
				}
			}
		}
	};

	/**
	 * The session starts DISCONNECTED, and the handler is given a back reference to it. The alarm
	 * is cancelled immediately, so no alarm registered with a matching intent fires before
	 * startLoop arranges one.
	 */
	public ConnectSession(Context context, MessageHandler handler,
			ConnectionStateListener stateListener) {

		this.connectState = ConnectState.DISCONNECTED;
		this.context = context;
		this.mAckWaitMap = new ConcurrentHashMap<String, Object>();
		this.mAckCallbackMap = new ConcurrentHashMap<String, AckCallback>();
		this.ackHandler = new AckTimeoutHandler(this);
		this.stateListener = stateListener;
		this.connection = new SocketConnection();
		this.handler = handler;
		this.handler.setConnection(this);
		// The queue stays stopped until startLoop connects, so enqueue refuses every task before
		// then.
		this.sendQueue = new TaskQueue(3);
		this.heartbeatAlarmIntent = PendingIntent.getBroadcast(
				this.context,
				500, new Intent(
						ACTION_CHECK_NODE_HEALTH),
				PendingIntent.FLAG_CANCEL_CURRENT);
		this.cancelHeartbeatAlarm();

	}

	public boolean isConnected() {
		return this.connectState == ConnectState.CONNECTED;
	}

	/**
	 * The state check makes repeated calls no-ops. Setting stopRequested lets a concurrent connect
	 * or startLoop stop early. The queue is stopped before the socket closes, so enqueue rejects
	 * any work arriving during teardown.
	 */
	public void setDisconnected(int reason) {
		if (this.connectState != ConnectState.DISCONNECTED) {
			Logger.d("ConnectSession", "setDisconnected, reason=" + reason);

			this.connectState = ConnectState.DISCONNECTED;
			this.stopRequested = true;

			this.cancelHeartbeatAlarm();// 停止心跳

			synchronized (this.mNetWorkStateReceiver) {
				if (this.receiverRegistered) {
					context.unregisterReceiver(this.mNetWorkStateReceiver);
					this.receiverRegistered = false;
				}
			}

			if (this.stateListener != null) {
				this.stateListener.onStateChanged(this.connectState, reason);
			}

			this.sendQueue.stop();
			this.connection.close(); // Calling this function will break any
										// multi-threaded
			// network I/O calls with a SocketException.
			this.handler.handleUnregisteredAll(reason);
		}
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Maps the network type to a workNet code sent in InitWork and to a heartbeat. WiFi (type 1)
	 * gives 1, mobile (type 0) gives 16, and types 2, 3 and 4 give 2, 4 and 8. Type 99 and any
	 * other type give 0 with the default heartbeat. These codes match the net values
	 * handleHandshake accepts; for example, a handshake for net 4 updates KEEP_ALIVE_NET_C, which
	 * type 3 uses. Returns true when already connected or after a full start, and false otherwise.
	 */
	public boolean startLoop(int networkState) {
		boolean result = false;
		int workNet = 0;
		switch (networkState) {
		case ConnectivityManager.TYPE_WIFI: {
			workNet = 1;
			this.currentHeartbeat = this.KEEP_ALIVE_WIFI;
		}
			break;
		case ConnectivityManager.TYPE_MOBILE: {
			workNet = 16;
			this.currentHeartbeat = this.KEEP_ALIVE_MOBILE;
		}
			break;
		case 2: {
			workNet = 2;
			this.currentHeartbeat = this.KEEP_ALIVE_NET_B;
		}
			break;
		case 3: {
			workNet = 4;
			this.currentHeartbeat = this.KEEP_ALIVE_NET_C;
		}
			break;
		case 4: {
			workNet = 8;
			this.currentHeartbeat = this.KEEP_ALIVE_NET_D;
		}
			break;
		case 99: {
			workNet = 0;
			this.currentHeartbeat = this.defaultHeartbeat;
		}
			break;
		default: {
			this.currentHeartbeat = defaultHeartbeat;
		}
			break;
		}
		Logger.d("ConnectSession", "asyncStartLoop, networkType=" + networkState
				+ ", workNet=" + workNet + ", heartBeatInterval:"
				+ this.currentHeartbeat + ", status:" + this.connectState);
		// Cleared before connecting so a stop left over from an earlier setDisconnected does not
		// abort this attempt; a setDisconnected that runs during connect sets it again.
		this.stopRequested = false;
		// Only CONNECTED reaches this early return, so a second call while connected changes
		// nothing except currentHeartbeat, which was already updated above.
		if (this.connectState != ConnectState.DISCONNECTED &&
				this.connectState != ConnectState.CONNECTING) {// 不在指定的状态,返回
			return true;
		}
		if (this.connect() != 0) // 连接socket
		{
			Logger.e("ConnectSession", "asyncStartLoop connected failed!");
			return result;
		}
		// setDisconnected may have run while connect was blocked. Its teardown saw CONNECTING, but
		// connect then set CONNECTED, so this branch undoes that state and closes the new socket.
		if (this.stopRequested) {
			Logger.d("ConnectSession", "connected but need stop");
			this.connectState = ConnectState.DISCONNECTED;
			this.connection.close();
			if (this.stateListener != null) {
				this.stateListener.onStateChanged(this.connectState, 2);
			}
			return result;
		} else {
			Logger.d("ConnectSession", "asyncStartLoop connected");
		}

		// 连接成功之后
		this.sendQueue.start();
		ReceiveWork receiveWork = new ReceiveWork(this, this.connection);
		receiveWork.setInterruptible(true);
		this.enqueue(receiveWork); // 以可中断的方式阻塞等待接收服务器消息
		// Seconds since the epoch, sent in the init request together with the network code.
		long timestamp = System.currentTimeMillis() / 1000L;
		this.enqueue(new InitWork(this, this.connection, workNet, timestamp));
		try {
			Thread.sleep(300); // 等待服务器初始化与客户端同步,避免时序问题
		} catch (InterruptedException e) {
			Logger.d("ConnectSession", "init and wait to bind exception", e);
		}

		this.handler.bindApps();

		// 初始化所有时间
		lastNodeHealthTime = lastPingTime = lastPongTime = SystemClock
				.elapsedRealtime();

		// The timers were just reset to now, so the first alarm check neither pings early nor sees
		// a pong timeout. The receiver is registered before the alarm is armed, so the first
		// broadcast has a listener.
		synchronized (this.mNetWorkStateReceiver) {
			if (!this.receiverRegistered) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_CHECK_NODE_HEALTH);
				context.registerReceiver(this.mNetWorkStateReceiver, filter);
				this.receiverRegistered = true;
			}
		}
		this.arrangeHeartbeatAlarm();

		return true;
	}

	/**
	 * Uses the test server heartbeat when one is set, otherwise serverHeartbeat. When the queue
	 * accepts the bind, a ping is queued right after it and lastPingTime is reset, so the next
	 * alarm check does not ping again too soon. When the queue is stopped, neither task is sent.
	 */
	public void bindApp(final String getAppId, final String getRegisterId) {

		Logger.d("ConnectSession", "bindApp, getAppId=" + getAppId
				+ ", getRegisterId=" + getRegisterId + ", heartbeatServer="
				+ this.serverHeartbeat + ", temp heartbeatServer="
				+ this.testServerHeartbeat);
		Task bindTask; // 生成绑定任务
		if (this.testServerHeartbeat == 0) {
			bindTask = new BindWork(this, this.connection, getAppId,
					getRegisterId, this.serverHeartbeat);
		} else {
			bindTask = new BindWork(this, this.connection, getAppId,
					getRegisterId, this.testServerHeartbeat);
		}

		// 绑定操作会快速将PING操作加入队列
		if (this.enqueue(bindTask) == 0) {
			this.enqueue(new PingWork(this, this.connection)); // 立即发PING
			this.lastPingTime = SystemClock.elapsedRealtime();
		} else {
			Logger.w("ConnectSession", "bindApp but not connected, getAppId="
					+ getAppId + ", getRegisterId=" + getRegisterId
					+ ", heartbeatServer=" + this.testServerHeartbeat);
		}
	}

	/**
	 * Queues a single UnbindWork; while the queue is stopped, the request is not sent.
	 */
	public void unbindApp(final String getAppId, final String getRegisterId) {
		Logger.d("ConnectSession", "unbindApp, getAppId=" + getAppId
				+ ", getRegisterId=" + getRegisterId);
		this.enqueue(new UnbindWork(this, this.connection, getAppId,
				getRegisterId));
	}

	/**
	 * Routes a server response by opcode: 0x01 is a pong, 0x06 a bind result, 0x07 an unbind
	 * result, 0x03 pushed data, 0x0e an ack for a sent message, and 0x0f a handshake carrying
	 * heartbeat settings. A null response is ignored and any other opcode is logged.
	 */
	public void dispatchMessage(final ServerResponse message) {
		if (message != null) {
			final short operation = message.getOp();
			if (operation == 0x01) {
				this.handlePong(message);
			} else if (operation == 0x06) {
				this.handleBindResult(message);
			} else if (operation == 0x07) {
				this.handleUnbindResult(message);
			} else if (operation == 0x03) {
				this.handleDataMessage(message);
			} else if (operation == 0x0e) {
				this.handleDataAck(message);
			} else if (operation == 0x0f) {
				this.handleHandshake(message);
			} else {
				Logger.e("ConnectSession", "onMessage but invalid operation: "
						+ operation);
			}
		}
	}

	/**
	 * Resets the server selector's retry state through SocketConnection.shutdown; the current
	 * socket stays open.
	 */
	public void resetServerRetry() {
		connection.shutdown();
	}

	/**
	 * Host and port take effect at the next connect. The heartbeats take effect at the next alarm,
	 * bind or health check. A value of 0 keeps the normal setting.
	 */
	public void setTestServer(final String host, final int port,
			final long heartbeatClient, final long heartbeatServer) {
		Logger.d("ConnectSession", "setTestServer, host=" + host + ", port="
				+ port + ", heartbeatClient=" + heartbeatClient
				+ ", heartbeatServer=" + heartbeatServer);
		testClientHeartbeat = heartbeatClient;
		testServerHeartbeat = heartbeatServer;

		connection.setTestServer(host, port);
	}

	/**
	 * Zero arguments fall back to the defaults; for example, (0, 0) compares defaultHeartbeat and
	 * serverHeartbeat against the current values. If either one differs, the alarm is re-armed
	 * (only while connected) and the handler is asked to rebind active apps.
	 */
	public void updateHeartbeat(long heartbeatClient, long heartbeatServer) {
		if (heartbeatClient == 0)
			heartbeatClient = defaultHeartbeat;

		if (heartbeatServer == 0)
			heartbeatServer = serverHeartbeat;

		Logger.d("ConnectSession", "updateHeartbeat, heartbeatClient="
				+ heartbeatClient + ", heartbeatServer=" + heartbeatServer
				+ ", current client heartbeat=" + currentHeartbeat
				+ ", current server heartbeat=" + serverHeartbeat);

		if (heartbeatClient == this.currentHeartbeat
				&& heartbeatServer == this.serverHeartbeat) {
			return;
		}

		this.currentHeartbeat = heartbeatClient;
		this.serverHeartbeat = heartbeatServer;

		if (this.isConnected()) {
			this.arrangeHeartbeatAlarm();
		}
		this.handler.rebindActiveApps();
	}

	/**
	 * A nonzero test client heartbeat takes precedence over currentHeartbeat.
	 */
	public long getHeartbeat() {
		if (this.testClientHeartbeat == 0) {
			return this.currentHeartbeat;
		} else {
			return this.testClientHeartbeat;
		}
	}

	/**
	 * Only refreshes lastPongTime, which checkConnectionStatus compares against the pong timeout.
	 */
	private void handlePong(final ServerResponse message) {
		Logger.d("ConnectSession", "receive pong message");

		this.lastPongTime = SystemClock.elapsedRealtime();
	}

	/**
	 * The ack is queued before the messages are delivered, with the id prefixed by "ack:". A
	 * message without an ack id is still delivered but is not acknowledged.
	 */
	private void handleDataMessage(final ServerResponse message) {
		final String msgId = message.getAttribute("ack");// 添加了ack的返回
		Logger.d("ConnectSession", "receive data message, ack=" + msgId);

		if (!TextUtils.isEmpty(msgId)) {
			this.enqueue(new AckWork(this, this.connection, "ack:"
					+ msgId)); // Send Ack response
		}

		final List<MessageData> messages = message.getMessages(); // 服务器push过来的消息
		if (messages != null) {
			for (final MessageData msg : messages) {
				this.handler.handleProxyMessage(msg);
			}
		}
	}

	/**
	 * Only an r of "0" counts as success; any other or missing value is logged, and the handler is
	 * not told.
	 */
	private void handleBindResult(final ServerResponse message) {
		final String getAppId = message.getAttribute("id");
		final String status_code = message.getAttribute("r");
		if (TextUtils.isEmpty(status_code) || !status_code.equals("0")) {
			Logger.e("ConnectSession", "receive bind result but invalid message");
			return;
		}
		Logger.d("ConnectSession", "receive bind result, getAppId: " + getAppId
				+ ", r: " + status_code);
		this.handler.handleRegistered(getAppId);
	}

	/**
	 * Uses the same r == "0" check as handleBindResult, but failures are logged only at debug
	 * level.
	 */
	private void handleUnbindResult(final ServerResponse message) {
		final String getAppId = message.getAttribute("id");
		final String status_code = message.getAttribute("r");
		if (TextUtils.isEmpty(status_code) || !status_code.equals("0")) {
			Logger.d("ConnectSession",
					"receive unbind result but invalid message");
			return;
		}
		Logger.d("ConnectSession", "receive unbind result, getAppId: "
				+ getAppId + ", r: " + status_code);
		this.handler.handleUnregistered(getAppId);
	}

	/**
	 * An ack also counts as a sign of life and refreshes lastPongTime. It wakes any thread blocked
	 * on the matching monitor, cancels the pending timeout message, and fires the callback at most
	 * once. An id that is not an integer skips the timeout removal but still finds its callback.
	 */
	private void handleDataAck(final ServerResponse message) {
		final String msgId = message.getAttribute("ack"); // 添加了ack的返回
		if (TextUtils.isEmpty(msgId)) {
			Logger.e("ConnectSession",
					"receive data message ack but invalid message");
			return;
		}

		Logger.d("ConnectSession", "receive data message ack, ack: " + msgId);
		this.lastPongTime = SystemClock.elapsedRealtime();

		// 唤醒等待该ack的线程
		final Object obj = this.mAckWaitMap.remove(msgId);
		if (obj != null) {
			synchronized (obj) {
				obj.notifyAll();
			}
		}

		// 配合通过AIDL发送出去的消息的回调
		AckCallback callback = null; // 考虑到并发情况下，callback只能执行1次，因此将其保持为局部变量
		// The timeout message and the callback are removed under the same lock that
		// AckTimeoutHandler takes, so onAck and onAckTimeout never both run for one id.
		synchronized (this.mAckCallbackMap) {
			try {
				this.ackHandler.removeMessages(Integer.parseInt(msgId));
			} catch (NumberFormatException e) {
				Logger.d("ConnectSession", "invalid ack: " + msgId, e);
			}
			callback = this.mAckCallbackMap.remove(msgId);
		}

		if (callback != null) {
			try {
				callback.onAck(msgId);
			} catch (RemoteException e) {
				Logger.d("ConnectSession", "handle onAckCallback exception", e);
			}
		}

		// Callback消息返回
		this.handler.handleDataMessageAck(msgId);
	}

	/**
	 * Stores the interval for one network code, converting t from seconds to milliseconds; for
	 * example, net=1 with t=240 sets KEEP_ALIVE_WIFI to 240000. currentHeartbeat is not changed,
	 * so the new value applies from the next startLoop on that network. Unknown codes and
	 * unparsable numbers change nothing.
	 */
	private void handleHandshake(final ServerResponse message) {
		final String key_ts = message
				.getAttribute("ts");
		final String key_net = message
				.getAttribute("net");
		final String key_t = message
				.getAttribute("t");
		// net: 网络类型, t: 该网络下的心跳间隔(秒)
		Logger.d("ConnectSession",
				"receive handshake result message, ts=" + key_ts + ", net="
						+ key_net + ", t=" + key_t);

		if (TextUtils.isEmpty(key_net) || TextUtils.isEmpty(key_t)) {
			return;
		}

		try {
			int net = Integer.valueOf(key_net);
			int interval = 1000 * Integer.valueOf(key_t); // 毫秒

			switch (net) {
			case 0:
				this.defaultHeartbeat = interval;
				break;
			case 1:
				this.KEEP_ALIVE_WIFI = interval;
				break;
			case 16:
				this.KEEP_ALIVE_MOBILE = interval;
				break;
			case 2:
				this.KEEP_ALIVE_NET_B = interval;
				break;
			case 4:
				this.KEEP_ALIVE_NET_C = interval;
				break;
			case 8:
				this.KEEP_ALIVE_NET_D = interval;
				break;
			}
		} catch (Exception e) {
			Logger.d("ConnectSession", "setup keep alive timeout exception", e);
		}
	}

	/**
	 * Makes up to three attempts, and SocketConnection.connect makes up to three tries of its own
	 * within each. A stop request ends the loop early. An exception waits 10 seconds before the
	 * next attempt, while a plain false return retries at once. Returns 0 with CONNECTED or 2 with
	 * DISCONNECTED, and passes that code to the listener.
	 */
	private int connect() {

		Logger.d("ConnectSession", "begin to connect");

		this.connectState = ConnectState.CONNECTING;
		if (this.stateListener != null) { // 通知前端连接中
			this.stateListener.onStateChanged(this.connectState, 0);
		}

		boolean connected = false;
		final long CONNECT_TIME = 3;
		for (int i = 0; i < CONNECT_TIME; ++i) {
			if (this.stopRequested) {
				Logger.d("ConnectSession", "connect but need stop");
				break;
			}
			try {
				// close marks the connection closed, and connection.connect clears that flag
				// before it starts trying.
				this.connection.close();
				connected = this.connection.connect();
				if (connected) {
					Logger.d("ConnectSession", "connected successfully");
					break;
				}
				Logger.e("ConnectSession", "fail to connect, count=" + (i + 1));
			} catch (Exception e) {
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException ex) {
					Logger.d("ConnectSession", "wait retry exception", e);
				}
			}
		}

		int result;
		if (connected) {
			result = 0;
			this.connectState = ConnectState.CONNECTED;
		} else {
			result = 2;
			this.connectState = ConnectState.DISCONNECTED;
		}
		if (this.stateListener != null) {
			this.stateListener.onStateChanged(this.connectState, result);
		}
		return result;
	}

	/**
	 * Returns 0 when the task is queued and 1 when the queue is not running; bindApp relies on the
	 * 0 to decide whether to follow up with a ping.
	 */
	private int enqueue(Task task) {
		int result;
		if (this.sendQueue.isRunning()) {
			this.sendQueue.add(task);
			result = 0;
		} else {
			result = 1;
		}
		return result;
	}

	/**
	 * @return true if still connected
	 */
	private boolean checkConnectionStatus() {

		// With a 5 minute heartbeat, pings and node checks fall due every 285000 ms (300000 minus
		// 15000). The pong timeout is one hour plus 30 seconds, which is 3630000 ms; a test
		// heartbeat replaces either value when set. A pong timeout disconnects with reason 500 and
		// returns false, which stops further alarms. Otherwise a ping is queued when due, and true
		// is returned.
		boolean result;
		if (isConnected()) {
			long now = SystemClock.elapsedRealtime();
			final long CONNECT_HEALTH_CHECK_INTERVAL = this.currentHeartbeat
					- 0 - PING_SEND_DELAY_TIME; // 连接健康检查时间间隔

			long checkConnectTime = CONNECT_HEALTH_CHECK_INTERVAL;

			if (this.testClientHeartbeat > 0) {
				checkConnectTime = this.testClientHeartbeat;
			}

			long pongTimeout;
			if (this.testServerHeartbeat == 0) {
				pongTimeout = this.serverHeartbeat
						+ PING_SEND_DELAY_TIME * 2;
			} else {
				pongTimeout = this.testServerHeartbeat
						+ PING_SEND_DELAY_TIME * 2;
			}

			Logger.d("ConnectSession",
					"checkConnectionStatus, heartbeat="
							+ this.currentHeartbeat
							+ ", check connection interval="
							+ checkConnectTime + ", now=" + now
							+ ", last node health=" + lastNodeHealthTime
							+ ", last ping=" + this.lastPingTime
							+ ", last pong=" + this.lastPongTime
							+ ", pong timeout=" + pongTimeout);

			// The node health callback runs on its own schedule, whether or not a ping is sent
			// this time.
			if (Math.abs(now - lastNodeHealthTime) >= checkConnectTime) {
				handler.checkNodesHealth(); // 回调前端需要处理的事件
				lastNodeHealthTime = now;
			}

			// Checked before the ping branch, so a timed-out session does not send one last ping.
			if (Math.abs(now - this.lastPongTime) >= pongTimeout) { // PING 得不到
																	// PONG
				Logger.e("ConnectSession",
						"remote ping-pong timeout, set to disconnected");
				this.setDisconnected(500);
				result = false;
			} else if (Math.abs(now - this.lastPingTime) >= checkConnectTime) {
				this.enqueue(new PingWork(this, this.connection));
				this.lastPingTime = now;
				result = true;
			} else {
				result = true;
			}
		} else {
			Logger.e("ConnectSession", "checkNodeHealth but is not connected");
			result = false;
		}
		return result;
	}

	/**
	 * Cancel the alarm
	 */
	private void cancelHeartbeatAlarm() {
		// Uses the same PendingIntent as arrangeHeartbeatAlarm, so this cancels that alarm.
		AlarmManager am = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(this.heartbeatAlarmIntent);
	}

	/**
	 * Schedules the next heartbeat alarm.
	 */
	private void arrangeHeartbeatAlarm() {
		// The alarm fires 15 seconds early; for example, 300000 - 15000 = 285000 ms. This is the
		// same interval checkConnectionStatus uses, so each alarm normally finds a ping due.
		// ELAPSED_REALTIME_WAKEUP wakes the device and is not affected by wall-clock changes.
		long heartbeat = this.currentHeartbeat - 0 - PING_SEND_DELAY_TIME; // 计算得到的HB时间

		AlarmManager am = (AlarmManager) this.context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(this.heartbeatAlarmIntent); // 先清空之前的定时器
		// In test mode, testClientHeartbeat is used as it stands, without the 15 second margin.
		if (this.testClientHeartbeat == 0) {
			Logger.d("ConnectSession", "arrange next alarm for heartbeat, interval="
					+ heartbeat + ", window=" + 0 + ", round trip="
					+ PING_SEND_DELAY_TIME);
			AlarmScheduler.schedule(am,
					AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
							.elapsedRealtime() + heartbeat,
					this.heartbeatAlarmIntent);
		} else {
			Logger.d("ConnectSession",
					"arrange next alarm for heartbeat (TEST), interval="
							+ this.testClientHeartbeat);
			AlarmScheduler.schedule(am,
					AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
							.elapsedRealtime()
							+ this.testClientHeartbeat,
					this.heartbeatAlarmIntent);
		}
	}

}
