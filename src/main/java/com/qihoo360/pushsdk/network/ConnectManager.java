/*
 * Keeps a push connection alive while the device has network. A NetworkMonitor reports changes of
 * network type: usable types start a WatchDog thread that repeatedly calls the session's
 * startLoop, and other types stop it. Session disconnects with results 500 to 510 schedule a
 * delayed reconnect, with a backoff taken from DeviceInfo.reconnectDelays. The flags started,
 * networkAvailable and networkType are shared between the callbacks and the watchdog thread, and
 * watchLock wakes that thread whenever work starts or stops.
 */
package com.qihoo360.pushsdk.network;

import android.content.Context;
import android.os.Handler;

import com.qihoo360.pushsdk.MessageHandler;
import com.qihoo360.pushsdk.MonitorServer;
import com.qihoo360.pushsdk.support.DeviceInfo;
import com.qihoo360.pushsdk.support.Logger;

import java.lang.ref.WeakReference;
import java.util.Random;

public class ConnectManager {
	private final static String TAG = "ConnectManager";
	private final NetworkMonitor networkMonitor;
	private final ConnectSession connection;
	/**
	 * Held weakly so this manager does not keep the server alive; state changes are forwarded only
	 * while it exists.
	 */
	private final WeakReference<MonitorServer> stateListener;
	/**
	 * Created on the constructing thread, so reconnect attempts run on that thread's looper.
	 */
	private Handler handler;
	private final NetworkChangeListener changeListener = new NetworkChangeListener();
	private int networkType;
	private boolean networkAvailable;
	private WatchDog watchDog;
	private boolean started;
	private final Object watchLock = new Object();
	private Context context;

	private ConnectSession.ConnectionStateListener connectionListener = new ConnectSession.ConnectionStateListener() {
		// Index into DeviceInfo.reconnectDelays; it is reset on a connect or on any other
		// disconnect result.
		private int connectRetryIndex = 0;
		
		@Override
		public void onStateChanged(ConnectSession.ConnectState connectState, int connectResult) {
			Logger.debug(TAG, "ConnectionSession onStateChanged, started=" + started + ", status=" + connectState + ", reason=" + connectResult + ", retry index=" + connectRetryIndex);
			if (connectState == ConnectSession.ConnectState.CONNECTED) {
				connectRetryIndex = 0;
			} else if (connectState == ConnectSession.ConnectState.DISCONNECTED) {
				// Results 500 to 510 count as abnormal. Any queued reconnect is replaced by one
				// delayed by the current backoff step plus 0–999 ms, and the step then advances
				// but stops at the last entry, so with three delays the index runs 0, 1, 2, 2.
				if (connectResult >= 500 && connectResult <= 510) {
					handler.removeCallbacks(reconnectTask);
					if (started) {
						if (networkAvailable) {
							long waitTime = DeviceInfo.reconnectDelays[connectRetryIndex]  + new Random().nextInt(1000);
							Logger.debug(TAG, "abnormal disconnected, retry wait time=" + waitTime);
							handler.postDelayed(reconnectTask, waitTime);
							connectRetryIndex = Math.min(connectRetryIndex + 1, DeviceInfo.reconnectDelays.length - 1);
						}
					}
				} else {
					connectRetryIndex = 0;
				}
			}
			
			// The server hears every state change, including those that schedule a reconnect.
			MonitorServer server = stateListener.get();
			if (server != null) {
				server.onConnectionStatusChanged(connectState, connectResult);
			}
		}
	};
	
	private Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			Logger.debug(TAG, "re-connect runnable is triggered, started=" + started + ", network available=" + networkAvailable);
			// Both flags are checked again at run time because stop() or a network loss may have
			// happened during the delay.
			if (started) {
				if (networkAvailable) {
					startWatchDog();
				}
			}
		}
	};
	
	public ConnectManager(
			Context context,
			MonitorServer listener,
			MessageHandler processor) {
		this.context = context;
		networkMonitor = new NetworkMonitor(context);
		connection = new ConnectSession(context, processor, connectionListener);
		this.stateListener = new WeakReference<>(listener);
		handler = new Handler();
	}
	
	public void start() {
		Logger.debug(TAG, "start");
		started = true;
		networkMonitor.start(changeListener);
	}
	
	/**
	 * Stops for good: network changes are no longer followed, the session is disconnected and the
	 * watchdog thread ends.
	 */
	public synchronized void stop() {
		Logger.debug(TAG, "stop");
		started = false;
		networkMonitor.stop();
		// Clearing running first means the notify in stopWorking wakes the thread into a loop
		// check that then exits.
		if (watchDog != null) {
			watchDog.running = false;
		}
		stopWatchDog();
	}

	public void setTestServer(String addr, int port, long clientInterval, long serverInterval) {
		Logger.debug(TAG, "setTestServer, host=" + addr + ", port=" + port + ", heartbeatClient=" + clientInterval + ", heartbeatServer=" + serverInterval);
		connection.setTestServer(addr, port, clientInterval, serverInterval);
	}
	
	public void updateHeartbeat(long clientInterval, long serverInterval) {
		Logger.debug(TAG, "updateHeartbeat, heartbeatClient=" + clientInterval + ", heartbeatServer=" + serverInterval);
		connection.updateHeartbeat(clientInterval, serverInterval);
	}
	
	/**
	 * The thread is created on the first call and reused afterwards; later calls only set working
	 * and wake it.
	 */
	private synchronized void startWatchDog() {
		if (watchDog == null) {
			Logger.debug(TAG, "create WatchDog");
			watchDog = new WatchDog();
			watchDog.start();
		}
		Logger.debug(TAG, "startWatchDog");
		watchDog.startWorking();
	}
	
	private synchronized void stopWatchDog() {
		Logger.debug(TAG, "stopWatchdog");
		// Dropping a queued reconnect keeps it from restarting the watchdog after work was
		// stopped.
		handler.removeCallbacks(reconnectTask);
		if (watchDog != null) {
			watchDog.stopWorking();
		}
	}
	
	private class WatchDog extends Thread {
		private boolean running;
		private boolean working;

		@Override
		public void run() {
			Logger.debug(TAG, "watchdog is started");
			running = true;
			while (running) {
				Logger.debug(TAG, "watchdog start loop, alive=" + running + ", working=" + working + ", netWork=" + networkAvailable);
				
				// 检查连接情况，并负责开启心跳监测
				if (running && working) {
					// startLoop gets the latest network type, and its result picks the wait. False
					// with network available retries after 5 s; any other case waits 5 minutes. A
					// notify from startWorking or stopWorking ends either wait early.
					boolean ret = connection.startLoop(networkType);
					Logger.debug(TAG, "watchdog start loop result=" + ret + ", working=" + working);
					if (working) {
							synchronized(watchLock) {
								try {
									if (!ret && networkAvailable) {
										Logger.debug(TAG, "normal wake up, time=5000");
										watchLock.wait(5000);
									} else {
										Logger.debug(TAG, "lazy wake up, time=300000");
										watchLock.wait(300000);
									}
								} catch(InterruptedException ex) {
									Logger.debug(TAG, "wait retry exception", ex);
								}
							}
					}
				}

				// 如果无网络，或者断开心跳，则等待
				synchronized (watchLock) {
					// With work stopped, the thread waits with no timeout until startWorking or
					// stopWorking notifies it.
					if (running && !working) {
						try {
							Logger.debug(TAG, "watchdog is going to wait");
							watchLock.wait();
							Logger.debug(TAG, "watchdog is waked up");
						} catch (InterruptedException ex) {
							Logger.debug(TAG, "wait watchdog exception", ex);
						}
					}
				}
			}
			
			Logger.debug(TAG, "watchdog is stopped");
		}
		
		private void startWorking() {
			synchronized (watchLock) {
				working = true;
				// A single notify is enough because the watchdog thread is the only waiter on
				// watchLock.
				watchLock.notify();
			}
		}
		
		private void stopWorking() {
			// The session is marked disconnected with result 0 before work stops. Since 0 lies
			// outside 500–510, if this reaches onStateChanged it resets the backoff instead of
			// scheduling a reconnect.
			connection.setDisconnected(0);
			synchronized (watchLock) {
				working = false;
				watchLock.notify();
			}
		}
	}

	private class NetworkChangeListener implements NetworkMonitor.NetworkChangeListener {

		@Override
		public void onChanged(int networkType) {
			ConnectManager.this.networkType = networkType;
			Logger.debug(TAG, "onNetworkChange, networkType=" + ConnectManager.this.networkType);
			// Every network change resets the session's server retry state before the watchdog is
			// started or stopped.
			connection.resetServerRetry();
			switch (networkType) {
			// Type 99 is treated as no network.
			case 99:
				networkAvailable = false;
				stopWatchDog();
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				networkAvailable = true;
				startWatchDog();
				break;
			// Unknown types are handled the same way as no network.
			default:
				Logger.warn(TAG, "unknown network type: " + networkType);
				networkAvailable = false;
				stopWatchDog();
				break;
			}
		}
		
	}
}
