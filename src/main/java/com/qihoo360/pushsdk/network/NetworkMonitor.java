/*
 * Watches connectivity broadcasts and reports the network type to one listener whenever the type
 * or the device IP address changes. Each broadcast cancels any pending check. It then runs the
 * check at once when NetUtil reports type 99, or posts it 3 seconds later otherwise, so a burst of
 * broadcasts yields one check. start registers the receiver once and runs an immediate check; stop
 * removes pending checks and unregisters the receiver.
 */
package com.qihoo360.pushsdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.NetUtil;

public class NetworkMonitor {

	private boolean registered;
	private final Context context;
	private String ip;

	/**
	 * Bound to the looper of the thread that constructs the monitor; delayed checks are posted and
	 * cancelled through it.
	 */
	private Handler handler;

	/**
	 * Starts at 99, so the first check notifies when the type differs from 99 or when a non-null
	 * IP is found.
	 */
	private int lastNetworkState = 99;

	public interface NetworkChangeListener {
		void onChanged(int networkState);
	}

	private NetworkChangeListener listener;

	public NetworkMonitor(Context context) {
		this.context = context;
		handler = new Handler();
	}

	public void start(final NetworkChangeListener listener) {
		Logger.d("NetworkMonitor", "start");

		this.listener = listener;

		if (!this.registered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

			this.context.registerReceiver(this.networkReceiver, filter);
			this.registered = true;
		}
		checkRunnable.run();
	}

	public void stop() {
		Logger.d("NetworkMonitor", "stop");
		handler.removeCallbacks(checkRunnable);
		if (this.registered) {
			this.context.unregisterReceiver(this.networkReceiver);
			this.registered = false;
		}
	}

	/**
	 * Null-safe equality: two nulls match, and one null never matches a non-null value.
	 */
	private boolean isSameValue(final Object a, final Object b) {
		return ((a == null && b == null) || (a != null && b != null && a
				.equals(b)));
	}

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Logger.d("NetworkMonitor", "receive " + intent.getAction());
			handler.removeCallbacks(checkRunnable);
			if (NetUtil.getNetworkType(NetworkMonitor.this.context) == 99) {
				checkRunnable.run();
			} else {
				handler.postDelayed(checkRunnable, 3000);
			}
		}
	};

	/**
	 * The same type with a different IP still counts as a change; for example, staying on type 1
	 * while the address changes notifies with 1. While the type is 99, the stored IP is forced to
	 * an empty string, so the next comparison starts from that value.
	 */
	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			int state = NetUtil.getNetworkType(context);
			final String newIp = NetUtil.getIpAddress();

			Logger.d("NetworkMonitor", "current network state: "
					+ state + ", old=" + lastNetworkState
					+ ", old IP=" + ip + ", new IP=" + newIp);

			boolean notify_changed = true;
			if (state == lastNetworkState) {
				notify_changed = !isSameValue(newIp, ip);
			} else {
				lastNetworkState = state;
			}
			ip = (lastNetworkState == 99 ? "" : newIp);

			if (notify_changed && listener != null) {
				listener.onChanged(lastNetworkState);
			}
		}
	};

}
