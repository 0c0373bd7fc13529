/*
 * Keeps per-device message conversations in memory, mirrors every change to a content provider on
 * one background executor, and routes push events and polled server messages to cached receivers
 * chosen by a string key. Conversations live in a concurrent map keyed by device uid; adding,
 * updating, marking read and trimming happen under a lock on that map, and most changes also queue
 * a provider write and ping the UI handlers. Loaders fill the map from the provider, while monitor
 * threads on a ten-thread pool poll the server for one uid and key, passing each reply through
 * handleServerMessage to a receiver that runs a NotificationTask. The receiver cache, the base
 * time and the notification throttle times are static, so every instance shares them.
 */
package com.qihoo.safe.connect.controller;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.util.Log;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectActivity;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.activity.MessageActivity;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.callback.ResponseCallback.Result;
import com.qihoo.safe.connect.controller.receiver.BootReceiver;
import com.qihoo.safe.connect.controller.receiver.ControlMessageReceiver;
import com.qihoo.safe.connect.controller.receiver.DeviceInfoReceiver;
import com.qihoo.safe.connect.controller.receiver.DeviceStateReceiver;
import com.qihoo.safe.connect.controller.receiver.DiskSpaceReceiver;
import com.qihoo.safe.connect.controller.receiver.HipsReceiver;
import com.qihoo.safe.connect.controller.receiver.CleanResultReceiver;
import com.qihoo.safe.connect.controller.receiver.MalwareReceiver;
import com.qihoo.safe.connect.controller.receiver.MessageReceiver;
import com.qihoo.safe.connect.controller.receiver.PairingReceiver;
import com.qihoo.safe.connect.controller.receiver.PhishReceiver;
import com.qihoo.safe.connect.controller.receiver.ReceiverBase;
import com.qihoo.safe.connect.controller.receiver.ScanResultReceiver;
import com.qihoo.safe.connect.controller.receiver.ScreenShotReceiver;
import com.qihoo.safe.connect.controller.receiver.TextReceiver;
import com.qihoo.safe.connect.controller.receiver.TsUpdateReceiver;
import com.qihoo.safe.connect.controller.receiver.UnpairReceiver;
import com.qihoo.safe.connect.controller.receiver.VirusCleanResultReceiver;
import com.qihoo.safe.connect.controller.receiver.VirusScanResultReceiver;
import com.qihoo.safe.connect.provider.MessageProvider;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.task.ScreenshotTask;
import com.qihoo.safe.connect.util.AppConstants;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import qh.connect.adm.Adm;
import qh.connect.notification.Notification;

public class MessageManager {
	/**
	 * Cap used only by trimMessages; the loader's query limit of 100 rows is written separately in
	 * its sort clause.
	 */
	private final int maxSize = 100;
	private Context context;
	private ContentResolver resolver;
	/**
	 * Static, so the second constructor changes it for every instance; ReceiverRegistry reads it
	 * only when it first creates a receiver for a key, and falls back to AppConstants.lastTime
	 * while it is 0.
	 */
	private static long baseTime = 0;
	/**
	 * Set by handlePushEvent to the timestamp of the latest push event it was given, whatever the
	 * event's type.
	 */
	public long lastEventTime = 0;
	/**
	 * One stored message. id comes from the provider row, read as _id by the loader or set by
	 * insertMessage's background job after the insert. type together with date is the key that
	 * updateMessage and updateMessageInDb match on.
	 */
	public static class DeviceMessage {
		public long id;
		// message type
		public MessageType type;
		// message date
		public long date;
		// message content
		public String content;
		// message reading status
		public MessageStatus status;
		// enable
		public int enable = 1;
	}

	/**
	 * Row kinds in getConversationList. For TITLE_TYPE rows, uid holds header text. For GROUP_TYPE
	 * rows, uid holds a MAC address. UNKNOWN_TYPE marks conversations whose device hasDevice no
	 * longer reports.
	 */
	public static enum ItemType {
		TITLE_TYPE,
		UNKNOWN_TYPE,
		NORMAL_TYPE,
		GROUP_TYPE,
	}

	/**
	 * The conversation for one uid. addMessage and the loader's date-descending query keep
	 * messages newest first. unreadCount is kept up to date step by step and is never recounted
	 * from the list.
	 */
	public static class DeviceItem {
		// UID of the device
		public String uid;
		// Timestamp of latest message date
		public double latestTime = 0;
		// Number of unread messages for a specific device
		public int unreadCount = 0;
		public ItemType itemType = ItemType.NORMAL_TYPE;
		// Message list for a specific device
		public List<DeviceMessage> messages = new ArrayList<DeviceMessage>();
	}

	// uid, DeviceItem
	private Map<String, DeviceItem> conversations = new ConcurrentHashMap<String, DeviceItem>();
	// receiver class name, last notification time
	private static Map<String, Long> lastTimes = new HashMap<String, Long>();
	/**
	 * Single thread, so provider writes and loader runs happen in the order they were queued. For
	 * example, an insert queued by addMessage lands before a later markRead update of the same
	 * uid.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Monitors run here. With ten fixed threads, an eleventh concurrent monitor waits in the queue
	 * until one of the running ones ends.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(10);
	/**
	 * Keyed by uid followed directly by key, e.g. uid "12" and key "leave_note" give
	 * "12leave_note".
	 */
	private Map<String, MonitorThread> monitors = new HashMap<String, MonitorThread>();

	/**
	 * Leaves the static baseTime as it is.
	 */
	public MessageManager(Context context) {
		this.context = context;
		resolver = this.context.getContentResolver();
	}

	/**
	 * Overwrites the shared baseTime. This affects only receivers that ReceiverRegistry has not
	 * created yet, because created ones are cached.
	 */
	public MessageManager(Context context, long baseTime) {
		this.context = context;
		resolver = this.context.getContentResolver();
		MessageManager.baseTime = baseTime;
	}

	/**
	 * Merges one conversation into the group row whose uid equals the group key. A new row copies
	 * the item's latestTime and unreadCount, or starts at zero when item is null. An existing row
	 * keeps the larger time and adds the counts. For example, a row at time 100 with 2 unread plus
	 * an item at 150 with 3 unread becomes 150 with 5 unread.
	 */
	private void addToGroup(List<DeviceItem> groupItems, String group, DeviceItem item){
		DeviceItem findItem = null;
		for (DeviceItem i : groupItems) {
			if(i.uid.equals(group)) {
				findItem = i;
				break;
			}
		}

		if(findItem == null){
			DeviceItem ditem = new DeviceItem();
			ditem.uid = group;
			ditem.itemType = ItemType.GROUP_TYPE;
			if(item != null){
				ditem.latestTime = item.latestTime;
				ditem.unreadCount = item.unreadCount;
			}
			groupItems.add(ditem);
		} else if(item != null) {
			if (item.latestTime > findItem.latestTime) {
				findItem.latestTime = item.latestTime;
			}
			findItem.unreadCount += item.unreadCount;
		}
	}

	/**
	 * Builds the list rows in this order: an optional group title and its group rows, then the
	 * status title, then non-grouped items sorted newest first, then status-16384 items, then the
	 * removed title and unknown items. A non-null accountMac keeps only devices with that MAC;
	 * only a null accountMac allows grouping.
	 */
	public List<DeviceItem> getConversationList(String accountMac) {
		List<DeviceItem> items = new ArrayList<DeviceItem>();
		List<DeviceItem> conLists = new ArrayList<DeviceItem>();
		List<DeviceItem> removeLists = new ArrayList<DeviceItem>();
		List<DeviceItem> groupLists = new ArrayList<DeviceItem>();

		// Grouping also needs the device's MAC to be a known notification group and the account to
		// be PREMIUM; these are checked per item below.
		boolean postGroup = accountMac == null;
		// LOCK
		synchronized (conversations) {
			for (DeviceItem item : conversations.values()) {
				// Conversations whose device is unknown to getDevice or is offline get no row at
				// all, not even an unknown row.
				if (item == null || AppState.getInstance().deviceManager.getDevice(item.uid) == null
						|| !AppState.getInstance().deviceManager.getDevice(item.uid).isOnline()) {
					continue;
				}

				if(accountMac != null &&
				   (AppState.getInstance().deviceManager.getDevice(item.uid).getMacAddress() == null
				   || !AppState.getInstance().deviceManager.getDevice(item.uid).getMacAddress().equals(accountMac))) {
					// not user in this account, ignore.
					continue;
				}

				// This branch is reached only when getDevice returned a device but hasDevice
				// reports it absent; such rows go to the removed section at the end.
				if(!AppState.getInstance().deviceManager.hasDevice(item.uid)) {
					item.itemType = ItemType.UNKNOWN_TYPE;
					removeLists.add(item);
				} else if (postGroup && AppState.getInstance().deviceManager.getDevice(item.uid).getMacAddress() != null && AppState.getInstance().notificationController.containsGroup(AppState.getInstance().deviceManager.getDevice(item.uid).getMacAddress()) && AppConstants.accountType == AppConstants.AccountType.PREMIUM) {
					addToGroup(groupLists, AppState.getInstance().deviceManager.getDevice(item.uid).getMacAddress(), item);
				} else {
					// items with pair status 16384 are listed under the status title
					if(AppState.getInstance().deviceManager.getDevice(item.uid).getStatus() == 16384){
						conLists.add(item);
					} else {
						// Insertion sort by latestTime, newest first. The comparison is strict, so
						// ties land after existing equal items. For example, times [300, 100] and
						// a new 200 give index 1, which yields [300, 200, 100].
						int index = items.size();
						for (int i = 0; i < items.size(); i++) {
							if (item.latestTime > items.get(i).latestTime) {
								index = i;
								break;
							}
						}
						if (index == items.size()) {
							items.add(item);
						} else {
							items.add(index, item);
						}
					}
				}
			}
		}

		// Second pass: online devices with no conversation, or a null one, get an empty row
		// (latestTime 0) appended after the sorted rows, or are folded into their group.
		List<DeviceInfo> devinfs = AppState.getInstance().deviceManager.getAllDevices();
		for (DeviceInfo btd : devinfs) {
			if (accountMac == null || (AppState.getInstance().deviceManager.getDevice(btd.getUid()).getMacAddress() != null && AppState.getInstance().deviceManager.getDevice(btd.getUid()).getMacAddress().equals(accountMac))) {
				// LOCK
				synchronized (conversations) {
					// Devices that already have a conversation were handled in the first pass, so
					// this test keeps them from being listed twice.
					if (btd != null
							&& (!conversations.containsKey(btd.getUid()) || conversations.get(btd.getUid()) == null) && btd.isOnline()) {
						if (postGroup && btd.getMacAddress() != null && AppState.getInstance().notificationController.containsGroup(btd.getMacAddress()) && AppConstants.accountType == AppConstants.AccountType.PREMIUM) {
							addToGroup(groupLists, btd.getMacAddress(), null);
						} else {
							DeviceItem item = new DeviceItem();
							item.uid = btd.getUid();
							if(btd.getStatus() == 16384){
								conLists.add(item);
							} else {
								items.add(item);
							}
						}
					}
				}
			}
		}

		// Number of rows ahead of the status title: the group title plus the group rows, or 0 when
		// there are no groups.
		int insideIndex = 0;
		if (groupLists.size() > 0) {
			DeviceItem groupTitle = new DeviceItem();
			groupTitle.itemType = ItemType.TITLE_TYPE;
			groupTitle.uid = context.getString(R.string.group_default_name);
			items.add(0, groupTitle);
			items.addAll(1, groupLists);
			insideIndex = 1 + groupLists.size();
		}

		// The status title is added only when there is at least one non-group row or one
		// status-16384 row. For example, with 1 group and 2 items, the list has 4 rows, which is
		// more than insideIndex 2, so the title goes in at index 2.
		if (items.size() > insideIndex || conLists.size() > 0) {
			DeviceItem connectTitle = new DeviceItem();
			connectTitle.itemType = ItemType.TITLE_TYPE;
			connectTitle.uid = context.getString(R.string.status_text);
			items.add((groupLists.size() > 0 ? groupLists.size() + 1 : 0), connectTitle);
			if (conLists.size() > 0) {
				// Status-16384 rows keep their discovery order and are not sorted by time.
				items.addAll(conLists);
			}
		}
		//The Unknown device should be moved to the last.
		if(removeLists.size() > 0){
			// The removed section always goes last, after any status-16384 rows.
			DeviceItem unknownTitle = new DeviceItem();
			unknownTitle.itemType = ItemType.TITLE_TYPE;
			unknownTitle.uid = context.getString(R.string.removed_text);
			items.add(unknownTitle);
			items.addAll(removeLists);
		}
		return items;
	}

	/**
	 * Starts a poller for one uid and key that queries the server after every sleep, doubling the
	 * interval, until the timeout passes or it is stopped. The listeners are called once if the
	 * elapsed time reaches the timeout.
	 */
	public void startMonitor(final String uid, int timeout, int interval, final String key, List<TimeoutListener> listeners) {
		Logger.debug("Connect.MessageManager", "startMonitorEvents(): " + uid + ", " + key);
		// Any earlier monitor for the same uid and key is cancelled and dropped before the new one
		// is registered under that combined key.
		stopMonitor(uid, key);
		MonitorThread monitor = new MonitorThread(context, this, uid, timeout, interval, key, listeners);
		monitors.put(uid + key, monitor);
		pool.execute(monitor);
	}

	/**
	 * cancel sets the thread's stop flag, which its loop checks after each sleep, and the entry is
	 * removed so a later startMonitor starts clean.
	 */
	public void stopMonitor(final String uid, final String key) {
		Logger.debug("Connect.MessageManager", "stopMonitorEvents(): " + uid + ", " + key);
		MonitorThread monitor = monitors.get(uid + key);
		if (monitor != null){
			monitor.cancel();
			monitors.remove(uid + key);
		}
	}

	/**
	 * Cancels every registered monitor and then empties the map in one step.
	 */
	public void stopAllMonitors() {
		Iterator<String> iterator = monitors.keySet().iterator();
		while (iterator.hasNext()) {
			MonitorThread monitor = monitors.get(iterator.next());
			if (monitor != null) {
				monitor.cancel();
			}
		}
		monitors.clear();
	}

	/**
	 * Clears the unread count and marks every held message READ at once, then queues one provider
	 * update that sets status READ on all rows for the uid. A uid with no conversation changes
	 * nothing, in memory or in the provider.
	 */
	public void markRead(final String uid) {
		// LOCK
		synchronized (conversations) {
			if (conversations.containsKey(uid)) {
				DeviceItem item = conversations.get(uid);
				if (item != null) {
					item.unreadCount = 0;
					for (DeviceMessage m : item.messages) {
						m.status = MessageStatus.READ;
					}
					executor.execute(new Runnable() {
						@Override
						public void run() {
							ContentValues values = new ContentValues();
							values.put("uid", uid);
							values.put("status", MessageStatus.READ.getCode());
							int updateCount = resolver.update(MessageProvider.MessageColumns.contentUri,
									values, "uid=?", new String[] { String.valueOf(values.getAsString("uid")) });
							Logger.info("Connect.MessageManager", "Update " + updateCount + " message to read");
						}
					});
				}
			}
		}
	}

	/**
	 * Reports true for an unknown uid or a null entry; it is false only while unreadCount is above
	 * 0.
	 */
	public boolean isRead(final String uid) {
		// LOCK
		synchronized (conversations) {
			if (!conversations.containsKey(uid)) {
				return true;
			} else {
				DeviceItem item = conversations.get(uid);
				if (item != null) {
					return item.unreadCount == 0;
				}
			}
			return true;
		}
	}

	/**
	 * Called with the monitored uid when a monitor's elapsed time reaches its timeout.
	 */
	public static interface TimeoutListener {
		public void onTimeout(final String uid);
	}

	/**
	 * Polls the server on a pool thread for payloads of one key and uid, feeding each successful
	 * reply to MessageManager.handleServerMessage. It stops when cancelled, when the elapsed time
	 * reaches timeout, when the user token is gone, or when a handled reply reports success.
	 */
	private static class MonitorThread extends Thread {
		private Context context;
		private MessageManager  manager;
		private String uid;
		private int timeout = 0;
		/**
		 * Volatile because cancel and the asynchronous response callbacks set it from other
		 * threads while run reads it.
		 */
		private volatile boolean stopped = false;
		/**
		 * Replaced by the constructor argument; run doubles it after each round.
		 */
		private int interval = 30 * 1000;
		/**
		 * 600000 ms, ten minutes. Once the interval has reached or passed this value, it is reset
		 * to it.
		 */
		private int upperlimit = 600 * 1000;
		private ReceiverBase receiver;
		private String key;
		private List<TimeoutListener> listeners;
        /**
         * When nonzero, each query starts from this fixed time instead of the receiver's stored
         * timestamp for the uid. Only pullMissedMessages sets it.
         */
        private long timestamp = 0;
        
		public MonitorThread(Context context, MessageManager manager, String uid, int timeout, int interval, String key, List<TimeoutListener> listeners) {
			this.context = context;
			this.manager = manager;
			this.uid = uid;
			this.timeout = timeout;
			this.interval = interval;
			this.key = key;
			receiver = ReceiverRegistry.getReceiver(context, key);
			this.listeners = listeners;
		}

		/**
		 * Same as the other constructor plus a fixed query start time.
		 */
		public MonitorThread(Context context, MessageManager manager, String uid, long timestamp, int timeout, int interval, String key, List<TimeoutListener> listeners) {
			this.context = context;
			this.manager = manager;
			this.uid = uid;
			this.timeout= timeout;
			this.interval = interval;
			this.key = key;
			this.receiver = ReceiverRegistry.getReceiver(context, key);
			this.listeners = listeners;
            this.timestamp = timestamp;
		}

		/**
		 * Sets the stop flag, which the loop reads after its sleep and before sending, and also
		 * inside the reply handler.
		 */
		public void cancel() {
			stopped = true;
			interrupt();
		}

		@Override
		public void run() {
			int elapsed = 0;
			while (!stopped && elapsed < timeout) {
				if (key != null) {
					if (interval > 0) {
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							break;
						}
						elapsed += interval;
					} else {
						elapsed++;
					}
					if (!stopped) {
						// Doubling happens before the check against the limit, so it can overshoot
						// once: 480000 becomes 960000, then the next round sets it to 600000. An
						// interval of 0 stays 0.
						if(interval >= upperlimit)
							interval = upperlimit;
						else
							interval *=2;
						
						// Without a controller or token, polling ends. The listeners still fire
						// only if the last sleep already pushed elapsed to the timeout.
						if (AppState.getInstance().mainController == null || AppState.getInstance().mainController.getUserToken() == null) {
							stopped = true;
							break;
						}
						// uid must parse as a long. The receiver is the one cached for key when
						// the thread was built.
						Long lastTime = receiver.getTimestamp(Long.valueOf(uid));
                        Long time = timestamp != 0 ? timestamp : lastTime;
						// The query starts one past the known time and asks for at most 100 items
						// of this key for the device.
						Adm.ClientMessage message = ProtobufHelper.buildQueryPayloadRequest(AppState.getInstance().mainController.getUserToken(), time + 1, key, Long.valueOf(uid), 100);
						// The reply arrives asynchronously; the loop goes on to its next sleep
						// without waiting for it.
						RemoteRequestHandler.getInstance().sendClientMessage(message, new RemoteRequestHandler.ResponseCallback() {
							@Override
							public void onResponse(byte[] bytes) {
								Result result = new Result();
								Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(bytes, null, result);
								if (result.code == 1) {
									if (!stopped) {
										manager.handleServerMessage(context, uid, serverMsg, new ResponseCallback() {
											@Override
											public void onStart() {

											}

											@Override
											public void onResult(Result result) {
												// A handled reply with code 1 clears key and sets
												// stopped, so the next pass breaks. If that happens
												// before the timeout, the listeners are not called.
												if (result.code == 1) {
													key = null;
													stopped = true;
												}
											}
										});
									}
								} else {
									Logger.error("Connect.MessageManager", "Failed to parse response: " + result.message);
								}
							}
						});
					} else {
						break;
					}
				} else {
					break;
				}
			}
			
			// Also true when the loop broke after a sleep that had already reached the timeout.
			if(elapsed >= timeout) {
				if (listeners != null && listeners.size() > 0) {
					for (TimeoutListener l : listeners) {
						l.onTimeout(uid);
					}
				}
			}
		}
	}

	/**
	 * Picks a receiver key from the event type, and for device events from the device context
	 * type, then builds the receiver's request and runs a NotificationTask for the event. It
	 * returns true even when no receiver matched.
	 */
	public boolean handlePushEvent(Context context, Notification.Event event) {
		Logger.info("Connect.MessageManager", "push message handleMessage() :" + event.toString());

		ReceiverBase receiver = null;
		lastEventTime = event.getTimeStamp();
		if(event.getType() == Notification.Event.Type.ACCOUNT_PROFILE){
			receiver = ReceiverRegistry.getReceiver(context, "account_update_recv");
		} else if(event.getType() == Notification.Event.Type.TS_DEVICE_INFO) {
			if(event.getTsDeviceCtx().getType() == Notification.Event.TsDeviceContext.Type.PAIRING_REQUEST_BY_TS){
				receiver = ReceiverRegistry.getReceiver(context, "pairing_request_recv");
			} else if(event.getTsDeviceCtx().getType() == Notification.Event.TsDeviceContext.Type.UNPAIRED_BY_TS
				|| event.getTsDeviceCtx().getType() == Notification.Event.TsDeviceContext.Type.PAIRING_REQUEST_CANCELED_BY_TS) {
				receiver = ReceiverRegistry.getReceiver(context, "unpairing_request_recv");
			} else if(event.getTsDeviceCtx().getType() == Notification.Event.TsDeviceContext.Type.ONLINE
			          || event.getTsDeviceCtx().getType() == Notification.Event.TsDeviceContext.Type.OFFLINE){
				receiver = ReceiverRegistry.getReceiver(context, "device_info");
			} else {
				receiver = ReceiverRegistry.getReceiver(context, "device_state");
			}
		} else if(event.getType() == Notification.Event.Type.TS_PAYLOAD) {
			// The payload's own key is the registry key. An unrecognised key yields a null
			// receiver, and nothing runs.
			receiver = ReceiverRegistry.getReceiver(context, event.getTsPayloadCtx().getTsKey());
		} else {
			Logger.warn("Connect.MessageManager", "Wrong notification message with type (" + event.getType() + ").");
		}
		if (receiver != null) {
			// buildRequest is called on the shared receiver before the task is queued on it.
			receiver.buildRequest();
			receiver.execute(new NotificationTask(this.context, receiver, event));
		}

		return true;
	}

	/**
	 * Routes a polled server message to its receiver, with the device id set when it runs; uid must parse
	 * as a long. For payloads, only the first payload's key picks the receiver. An empty or absent
	 * payload list dispatches nothing. Always returns true.
	 */
	public boolean handleServerMessage(Context context, String uid, Adm.ServerMessage serverMsg, ResponseCallback callback) {
		Logger.info("Connect.MessageManager", "monitor thread handleMessage() with " + serverMsg.toString());
		if (serverMsg.getType() == Adm.ServerMessage.Type.ACCOUNT_PROFILE) {
			ReceiverBase receiver = ReceiverRegistry.getReceiver(context, "account_update_recv");
			if (receiver != null) {
				receiver.execute(new NotificationTask(this.context, receiver, serverMsg, Long.valueOf(uid)));
			}
		} else if (serverMsg.getType() == Adm.ServerMessage.Type.TS_DEVICES_INFO) {
			ReceiverBase receiver = null;
			if (serverMsg.getType() == Adm.ServerMessage.Type.PAIRING) {
				receiver = ReceiverRegistry.getReceiver(context, "pairing_request_recv");
			} else {
				receiver = ReceiverRegistry.getReceiver(context, "device_state");
			}
			if (receiver != null) {
				receiver.execute(new NotificationTask(this.context, receiver, serverMsg, Long.valueOf(uid)));
			}
		} else if (serverMsg.getType() == Adm.ServerMessage.Type.TS_PAYLOAD) {
			Adm.ServerMessage.TsPayloadContext tpctx = serverMsg.getTsPayloadCtx();
			if (tpctx != null && tpctx.getTsPayloadsList().size() > 0) {
				ReceiverBase receiver = ReceiverRegistry.getReceiver(context, tpctx.getTsPayloadsList().get(0).getKey());
				if (receiver != null) {
					NotificationTask task = new NotificationTask(this.context, receiver, serverMsg, Long.valueOf(uid));
					// Only the payload branch gives the task a callback; the other branches run
					// without one.
					task.setCallback(callback);
					receiver.execute(task);
				}
			}
		} else {
			Logger.warn("Connect.MessageManager", "Wrong notification message with type (" + serverMsg.getType() + ").");
		}
		return true;
	}

	/**
	 * Notification throttle store, keyed by receiver class name in a static map shared by all
	 * instances.
	 */
	public static void setLastTime(String type, long lastTime) {
		lastTimes.put(type, lastTime);
	}

	/**
	 * Returns 0 when nothing was recorded, so a receiver's first notification always clears the
	 * 5000 ms throttle.
	 */
	public static long getLastTime(String type) {
		Long lastTime = 0l;
		if (lastTimes.containsKey(type)) {
			lastTime = lastTimes.get(type);
		}
		return lastTime;
	}

	/**
	 * Runs one unit of receiver work. A polled server message is parsed straight into the
	 * receiver. A push event instead gets a throttled notification and an optional client message,
	 * and the task then blocks until the reply is handled or 30 seconds pass.
	 */
	private static class NotificationTask implements Runnable {
		private Context context;
		private ReceiverBase receiver = null;
		private Notification.Event event = null;
		private NotificationManager notificationManager = null;
		private PendingIntent pendingIntent = null;
		private Adm.ServerMessage serverMsg = null;
		private ResponseCallback callback = null;
		/** The device a polled server message is about; the receiver is shared, so it is set when the task runs. */
		private long deviceId;

		/**
		 * Polled-message path: a non-null serverMsg selects it in run.
		 */
		public NotificationTask(Context context, ReceiverBase receiver, Adm.ServerMessage serverMsg, long deviceId) {
			this.receiver = receiver;
			this.serverMsg = serverMsg;
			this.deviceId = deviceId;
			this.context = context;
			this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		/**
		 * Push-event path: serverMsg stays null and deviceId stays 0.
		 */
		public NotificationTask(Context context, ReceiverBase receiver, Notification.Event event) {
			this.receiver = receiver;
			this.event = event;
			this.context= context;
			this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		public void setCallback(ResponseCallback callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			if (this.receiver != null) {
				if (serverMsg != null) {
					receiver.setDeviceId(deviceId);
					receiver.parseResponse(serverMsg);
				} else {
					final Adm.ClientMessage clientMessage = receiver.buildMessage(event);
					NotificationCompat.Builder builder = receiver.buildNotification(event);
					long lastTime = MessageManager.getLastTime(receiver.getClass().getName());
					// Shown only when the receiver built a notification and more than 5000 ms have
					// passed since the same receiver class last showed one. For example, with the
					// last one at 10000, an event at 14000 is skipped and one at 15001 is shown.
					if (builder != null && System.currentTimeMillis() - lastTime > 5000) {
						// The page type picks the tap target. Any other type leaves the intent
						// null, so tapping opens nothing.
						switch (receiver.getPageType()) {
						case DEVICE_PAGE:
							Intent intent = new Intent(context, ConnectActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("start_extra", 0);
							pendingIntent = PendingIntent.getActivity(context,
									0, intent, PendingIntent.FLAG_ONE_SHOT);
							break;
						case MESSAGE_PAGE:
							// Uses whatever device id the shared receiver currently holds.
							pendingIntent = createPendingIntent(context, String.valueOf(receiver.getDeviceId()));
							Logger.debug("Connect.MessageManager", "Notification device ID: " + receiver.getDeviceId());
							break;
						default:
							break;
						}

						builder.setContentIntent(pendingIntent);
						// Notification id 0 is used every time, so each new notification replaces
						// the one before.
						notificationManager.notify(0, builder.build());
						// The throttle is recorded only when a notification was actually posted.
						MessageManager.setLastTime(receiver.getClass().getName(), System.currentTimeMillis());
					}

					if (clientMessage != null) {
						final ReceiverBase r = receiver;
						// Set with the notify, so a reply that comes before the wait starts is not missed.
						final boolean[] replied = {false};
						RemoteRequestHandler.getInstance().sendClientMessage(clientMessage, new RemoteRequestHandler.ResponseCallback() {
							@Override
							public void onResponse(byte[] bytes) {
								Result result = new Result();
								Adm.ServerMessage serverMsg = ProtobufHelper.parseServerMessage(bytes, null, result);
								if (result.code == 1) {
									Result r2 = r.parseResponse(serverMsg);
									// The callback gets the receiver's parse result of the reply,
									// and only when the reply parsed with code 1.
									if (callback != null) {
										callback.onResult(r2);
									}
								} else {
									Logger.error("Connect.MessageManager", "Failed to parse response: " + result.message);
								}

								// notify must be called while holding the clientMessage monitor.
								// Setting the flag under the same lock lets the waiting side see
								// it.
								synchronized (clientMessage) {
									replied[0] = true;
									clientMessage.notify();
								}
							}
						});

						// wait up to 30 seconds for the response
						synchronized (clientMessage) {
							try {
								if (!replied[0]) {
									clientMessage.wait(30000);
								}
							} catch (InterruptedException e) {
								Logger.info("Connect.MessageManager", Log.getStackTraceString(e));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * getValue is what is written to the provider's type column. fromValue maps any unlisted
	 * number, such as 21, to UNKNOWN_MSG.
	 */
	public static enum MessageType {
		BOOT_MSG(1),
		CLEAN_RESULT_MSG(2),
		DEVICE_UPDATE_MSG(3),
		DISK_SPACE_MSG(4),
		MALWARE_MSG(5),
		PHISH_MSG(6),
		SCAN_RESULT_MSG(7),
		PAIRING_MSG(8),
		TRIGGER_SCAN_MSG(9),
		LEAVE_NOTE_MSG(10),
		VIRUS_SCAN_RESULT(11),
		VIRUS_CLEAN_RESULT(12),
		HIPS_MSG(13),
		QUICK_VIRUS_CLEAN_RESULT_MSG(14),
		TS_UPDATE_RESULT(15),
		SCREENSHOT_MSG(16),
		TRIGGER_SCREENSHOT(17),
		RECEIVE_NOTE_MSG(18),
		FULL_VIRUS_CLEAN_RESULT_MSG(19),
		THUMBNAIL_MSG(20),

		UNKNOWN_MSG(100);

		private final int value;
		MessageType(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		public static MessageType fromValue(int value) {
			switch(value) {
				case 1:
					return BOOT_MSG;
				case 2:
					return CLEAN_RESULT_MSG;
				case 3:
					return DEVICE_UPDATE_MSG;
				case 4:
					return DISK_SPACE_MSG;
				case 5:
					return MALWARE_MSG;
				case 6:
					return PHISH_MSG;
				case 7:
					return SCAN_RESULT_MSG;
				case 8:
					return PAIRING_MSG;
				case 9:
					return TRIGGER_SCAN_MSG;
				case 10:
					return LEAVE_NOTE_MSG;
				case 11:
					return VIRUS_SCAN_RESULT;
				case 12:
					return VIRUS_CLEAN_RESULT;
				case 13:
					return HIPS_MSG;
				case 14:
					return QUICK_VIRUS_CLEAN_RESULT_MSG;
				case 15:
					return TS_UPDATE_RESULT;
				case 16:
					return SCREENSHOT_MSG;
				case 17:
					return TRIGGER_SCREENSHOT;
				case 18:
					return RECEIVE_NOTE_MSG;
				case 19:
					return FULL_VIRUS_CLEAN_RESULT_MSG;
				case 20:
					return THUMBNAIL_MSG;
				default:
					return UNKNOWN_MSG;
			}
		}
	}

	/**
	 * fromCode maps only 0 to UNREAD; 1 and every other value give READ.
	 */
	public static enum MessageStatus {
		READ(1),
		UNREAD(0);

		private final int code;
		MessageStatus(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
		public static MessageStatus fromCode(int value) {
			switch(value) {
				case 0:
					return UNREAD;
			}
			return READ;
		}
	}

	/**
	 * First asks scanController to load the conversation for the device, then builds an intent to
	 * the message screen. Request code 0 with FLAG_UPDATE_CURRENT means all such intents share one
	 * PendingIntent, and the newest device uid extra replaces the old one.
	 */
	public static PendingIntent createPendingIntent(Context context, String deviceUuid) {
		AppState.getInstance().scanController.loadConversation(context, deviceUuid, null);
		Intent intent = new Intent(context, MessageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXTRA_DEVICE_UID", deviceUuid);
		return PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Keeps the first maxSize messages, which are the newest since the list is newest first; for
	 * example, 130 messages become the latest 100. The kept list is a view over the earlier list.
	 */
	public void trimMessages(final String uid) {
		DeviceItem item = null;
		synchronized (conversations) {
			item = conversations.get(uid);
		}

		if (item != null) {
			if(item.messages != null && item.messages.size() > maxSize){
				item.messages = item.messages.subList(0, maxSize);
			}
		}
	}

    /**
     * Loads one older page, at most 100 rows dated before date, on the executor. Rows are appended
     * only when the held list's oldest date is later than the page's newest. For example, held
     * oldest 500 and loaded newest 480 append; a loaded newest of 500 adds nothing. If no rows
     * come back for uid, or uid is null, onResult is not passed on.
     */
    public void loadMessagesBefore(final Context context, final String uid, long date, final ResponseCallback callback) {
		String selection = "uid = '" + uid + "' AND date < " + date;
		final MessageLoader loader = new MessageLoader(context, selection);
        loader.setCallback(new ResponseCallback() {
			@Override
			public void onStart() {
				if(callback != null){
					callback.onStart();
				}
			}

			@Override
			public void onResult(Result result) {
				if(uid != null) {
					synchronized (conversations) {
					if (loader.getItems().get(uid) != null && loader.getItems().get(uid).messages != null) {
						DeviceItem item = conversations.get(uid);
						DeviceItem loaderItem = loader.getItems().get(uid);
						if(item != null && item.messages.size() > 0){
							DeviceMessage lastMsg = item.messages.get(item.messages.size()-1);
							// Index 0 is the page's newest row because the loader sorts by date
							// descending.
							DeviceMessage firstMsg = loaderItem.messages.get(0);
							if(lastMsg.date > firstMsg.date) {
								item.messages.addAll(loaderItem.messages);
							}
						} else {
							// With no held messages, the loaded page becomes the whole
							// conversation.
							conversations.put(uid, loader.getItems().get(uid));
						}

						if (callback != null) {
							callback.onResult(result);
						}
					}
					}
				}
			}
        });
        executor.execute(loader);
    }

	/**
	 * Queries the provider on the caller's thread for the newest date of one type for uid. The
	 * limit rides on the sort clause. The result is 0 when no row matches, unlike
	 * getLastTimeOfKind, which gives -1.
	 */
	public long queryLastTimeOfKind(Context context, String uid, MessageType type) {
		long recordDate = 0;
		String selection = "uid = " + "'" + uid + "'" + " AND " + "type = " + type.getValue();
		Cursor cursor = context.getContentResolver().query(MessageProvider.MessageColumns.contentUri,
				null, selection, null, "date desc limit " + 1);
		while(cursor.moveToNext()) {
			recordDate = cursor.getLong(cursor.getColumnIndex("date"));
		}
		cursor.close();
		return recordDate;
	}

	/*
	 * initialize the messageManager with local DB loaded
	 *
	 */
    public boolean loadConversation(final Context context, final String uid, final ResponseCallback callback) {
		// Returns true when a load was queued and false when uid was already held; in that case
		// the callback gets onStart and a code 1 onResult at once, on the caller's thread. A null
		// uid loads every device and merges the results. A given uid also loads every device, but
		// keeps only that uid's item.
		boolean ret = true;
		if(uid == null || !conversations.containsKey(uid)){
			//uid not loaded yet.
			final MessageLoader loader = new MessageLoader(context);
			loader.setCallback(new ResponseCallback() {
				@Override
				public void onStart() {
					if(callback != null){
						callback.onStart();
					}
				}

				@Override
				public void onResult(Result result) {
					if(uid == null) {
						synchronized (conversations) {
							for (Map.Entry<String, DeviceItem> e : loader.getItems().entrySet()) {
								DeviceItem item = conversations.get(e.getKey());
								if (item == null || item.messages.isEmpty()) {
									conversations.put(e.getKey(), e.getValue());
									continue;
								}
								// Stored messages older than the oldest one held are appended; newer ones are already held.
								long oldest = item.messages.get(item.messages.size() - 1).date;
								for (DeviceMessage message : e.getValue().messages) {
									if (message.date < oldest) {
										item.messages.add(message);
										if (message.status == MessageStatus.UNREAD) {
											item.unreadCount++;
										}
									}
								}
							}
						}
					} else {
						// The loaded item replaces any conversation held for uid at this point.
						if(conversations != null && loader.getItems() != null && loader.getItems().get(uid) != null) {
							conversations.put(uid, loader.getItems().get(uid));
						}
					}

					if(callback != null){
						callback.onResult(result);
					}
				}
			});
			executor.execute(loader);
		} else {
			ret = false;
			if (callback != null) {
				Result result = new Result();
				result.code = 1;
				callback.onStart();
				callback.onResult(result);
			}
		}

		return ret;
    }

	/**
	 * Returns the held list itself, so the caller sees later changes to it. An unknown uid gives a
	 * new empty list.
	 */
	public List<DeviceMessage> getMessages(String uid) {
		// LOCK
		synchronized (conversations) {
			if (!conversations.containsKey(uid) || conversations.get(uid) == null) {
				return new ArrayList<DeviceMessage>();
			}

			return conversations.get(uid).messages;
		}
	}

	/**
	 * The provider delete is queued even when no conversation was held; uid must parse as a long.
	 */
	public void removeConversation(String uid){
		// LOCK
		synchronized (conversations) {
			if (conversations.containsKey(uid)) {
				conversations.remove(uid);
			}

			//remove all the messages from DB.
			deleteMessages(Long.valueOf(uid));
		}
	}

	/**
	 * Replaces the held message with the same type and date, scanning from the end of the list,
	 * which holds the oldest messages. The provider row is updated only on a match. UI refreshes
	 * are sent whether or not a match was found.
	 */
	public void updateMessage(final String uid, final DeviceMessage message, boolean topLevel) {
		boolean ret;
		synchronized (conversations) {
			// This early return skips the UI refreshes as well.
			if (!conversations.containsKey(uid) || message == null) {
				return;
			}

			DeviceItem item = conversations.get(uid);
			ret = false;

			for (int i = item.messages.size() - 1; i >= 0; i--) {
				if (item.messages.get(i) == null) {
					continue;
				}
				// Update item.messages
				if (item.messages.get(i).type == message.type && item.messages.get(i).date == message.date) {
					item.messages.set(i,message);
					ret = true;
					break;
				}
			}

			if (ret) {
				updateMessageInDb(Long.valueOf(uid), message);
			}
		}

		if(AppState.getInstance().uiHandler != null){
			// 14: refresh the main UI
			android.os.Message msg = AppState.getInstance().uiHandler.obtainMessage(14);
			AppState.getInstance().uiHandler.sendMessage(msg);
		}

		// The open message screen for this uid, if any, gets a refresh; topLevel sets arg1 to -1
		// on that message.
		DeviceManager.ActivityListener al = AppState.getInstance().deviceManager.getTopListener(uid);

		if (al != null && al.activity instanceof MessageActivity && al.handler != null) {
			// 32769: refresh the open message list
			android.os.Message msg = al.handler.obtainMessage(32769);
			if(topLevel){
				msg.arg1 = -1;
			}
			al.handler.sendMessage(msg);
		}
	}

	/**
	 * Stores a message newest first, creating the conversation if needed, then queues the provider
	 * insert, marks the device trusted and refreshes the UI. A null uid or message does nothing.
	 */
	public void addMessage(final String uid, final DeviceMessage message, boolean topLevel) {
		if (uid == null || message == null) {
			return;
		}

		// LOCK
		synchronized (conversations) {
			// Create an empty item when no such uid in db
			DeviceItem item = null;
			if(conversations.containsKey(uid)){
				item = conversations.get(uid);
			}

			if(item == null){
				item = new DeviceItem();
				item.uid = uid;
				conversations.put(uid, item);
			}

			if (message.status == MessageStatus.UNREAD) {
				item.unreadCount++;
			}

			if (item.latestTime < message.date) {
				item.latestTime = message.date;
			}
			// Insert message in the message list(item.messages) in order of
			// message date (later message first)
			int i = 0;
			// Inserts before the first older message. Equal dates go after existing ones; for
			// example, [300, 200, 100] plus 200 gives [300, 200, 200(new), 100]. After an insert,
			// the list grows, so the size check below fails and the message is not appended twice.
			for (i = 0; i < item.messages.size(); i++) {
				if (message.date > item.messages.get(i).date) {
					item.messages.add(i, message);
					break;
				}
			} if (i == item.messages.size()) {
				item.messages.add(message);
			}
		}

		// Runs outside the lock; uid must parse as a long.
		insertMessage(Long.valueOf(uid), message);

		if(AppState.getInstance().deviceManager.getDevice(uid) != null) {
			AppState.getInstance().deviceManager.getDevice(uid).setTrusted(true);
		}

		if(AppState.getInstance().uiHandler != null){
			android.os.Message msg = AppState.getInstance().uiHandler.obtainMessage(14);
			AppState.getInstance().uiHandler.sendMessage(msg);
		}

		DeviceManager.ActivityListener al = AppState.getInstance().deviceManager.getTopListener(uid);
		if (al != null && al.activity instanceof MessageActivity && al.handler != null) {
			android.os.Message msg = al.handler.obtainMessage(32769);
			if(topLevel){
				msg.arg1 = -1;
			}
			al.handler.sendMessage(msg);
		}
	}

	/**
	 * The first match in the newest-first list is the latest date of that type. It gives -1 when
	 * there is no match or the uid is unknown.
	 */
	public long getLastTimeOfKind(String uid, MessageType type) {
		DeviceItem item = null;
		// LOCK
		synchronized (conversations) {
			if(conversations.containsKey(uid)){
				item = conversations.get(uid);
			}
		}

		if (item != null) {
			for (int i = 0; i < item.messages.size(); i++) {
				DeviceMessage m = item.messages.get(i);
				if (m.type == type) {
					return m.date;
				}
			}
			return -1;
		}
		return -1;
	}

	public int getUnreadCount(String uid) {
		DeviceItem item = null;
		// LOCK
		synchronized (conversations) {
			if(conversations.containsKey(uid)){
				item = conversations.get(uid);
			}

			if(item != null){
				return item.unreadCount;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Queued on the executor. message.id is filled in only when that job runs, so right after this
	 * call it still holds its old value.
	 */
	public void insertMessage(final long uid, final DeviceMessage message) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				values.put("uid", String.valueOf(uid));
				values.put("type", message.type.getValue());
				values.put("date", message.date);
				values.put("content", message.content);
				values.put("status", message.status.getCode());

				Uri uri = resolver.insert(MessageProvider.MessageColumns.contentUri, values);
				// The new row's id is the last path segment of the returned uri.
				message.id = ContentUris.parseId(uri);
			}
		});
	}

	/**
	 * Queues removal of every provider row whose uid column equals this uid.
	 */
	private void deleteMessages(final long uid) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String where = "uid = \"" + uid + "\"";
				resolver.delete(MessageProvider.MessageColumns.contentUri, where, null);
			}
		});
	}
	/*
	 * method for update message with type and date as key fields.
	 */
	private void updateMessageInDb(final long uid, final DeviceMessage message) {
		// The where clause matches rows by type and date alone, and the values also set uid and
		// enable.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ContentValues values = new ContentValues();
				values.put("uid", String.valueOf(uid));
				values.put("type", message.type.getValue());
				values.put("date", message.date);
				values.put("content", message.content);
				values.put("status", message.status.getCode());
				values.put("enable", message.enable);

				resolver.update(
						MessageProvider.MessageColumns.contentUri, values, "type=? AND date =?",
						new String[] { String.valueOf(message.type.getValue()), String.valueOf(message.date) });
			}
		});
	}

	/**
	 * Drops the stored timestamp for uid from every cached receiver; null entries cached for
	 * unknown keys are skipped.
	 */
	public void notifyReceivers(long uid) {
		Collection<ReceiverBase> receivers = ReceiverRegistry.getAllReceivers();
		for(ReceiverBase receiver : receivers){
			if(receiver != null){
				receiver.removeTimestamp(uid);
			}
		}
	}

    /**
     * Reads provider rows into uid-keyed items on the thread that runs it, calling onStart first
     * and then onResult, always with code 1. Its callers read getItems only from inside that
     * onResult.
     */
    private class MessageLoader implements Runnable {
        private Context context;
        private String selector = null;
        private ResponseCallback callback = null;
		private Map<String, DeviceItem> items = new HashMap<String, DeviceItem>();

        public MessageLoader(Context context, String selector) {
            this.context = context;
            this.selector = selector;
        }

        public MessageLoader(Context context) {
            this(context, null);
        }

        public void setCallback(ResponseCallback callback) {
            this.callback = callback;
        }

		public Map<String, DeviceItem> getItems() {
			return items;
		}

        @Override
        public void run() {
            if (callback != null) {
                callback.onStart();
            }
            Result result = new Result();
            ContentResolver resolver = context.getContentResolver();

			result.code = 1;
            // With no selector, it runs one query per known device, each capped at its 100 newest
            // rows. A given selector runs a single query capped at 100 rows in total.
            if (selector == null) {
                List<DeviceInfo> devs = AppState.getInstance().deviceManager.getAllDevices();
                for (DeviceInfo btd : devs) {
                    String selection = "uid = \'" + btd.getUid() + "\'";
                    loadMessages(resolver, selection);
                }
            } else {
                loadMessages(resolver, selector);
            }
			if (callback != null) {
				callback.onResult(result);
			}
        }

        private void loadMessages(ContentResolver resolver, String selection) {
            Logger.info("Connect.MessageManager", "loadMessageBySelector: " + selection);

            //use date desc limit for show paging messages.
            Cursor cursor = resolver.query(MessageProvider.MessageColumns.contentUri, null, selection, null,
                    "date DESC" + " LIMIT 100");
            List<Pair<String, DeviceMessage>> videoTasks = new ArrayList<Pair<String, DeviceMessage>>();
            // Rows arrive date descending, so each item's messages end up newest first and
            // latestTime is set by the first row.
            while (cursor.moveToNext()) {
                String uid = cursor.getString(cursor.getColumnIndex("uid"));
                DeviceItem item = null;
                if (this.items.containsKey(uid)) {
                    item = this.items.get(uid);
                } else {
                    item = new DeviceItem();
                    item.uid = uid;
                    items.put(uid, item);
                }

                DeviceMessage message = new DeviceMessage();
                message.id = cursor.getInt(cursor.getColumnIndex("_id"));
                message.content = cursor.getString(cursor.getColumnIndex("content"));
                message.type = MessageType.fromValue(cursor.getInt(cursor.getColumnIndex("type")));
                message.status = MessageStatus.fromCode(cursor.getInt(cursor.getColumnIndex("status")));
                message.date = cursor.getLong(cursor.getColumnIndex("date"));
                message.enable = cursor.getInt(cursor.getColumnIndex("enable"));

                if (message.status == MessageStatus.UNREAD) {
                    item.unreadCount++;
                }

                if (item.latestTime < message.date) {
                    item.latestTime = message.date;
                }
                item.messages.add(message);
                //when process trigger screenshot message, should register the screenshot task.
                if (message.type == MessageType.TRIGGER_SCREENSHOT) {
                    ScreenshotTask videoTask = JsonHelper.ScreenshotJson.fromJson(message.content);
                    videoTask.startTime = message.date;
                    BaseTaskFunc mFunc = AppState.getInstance().connectionController.getAction(ActionController.ActionType.SCREENSHOT);
                    // Only connecting or waiting tasks are handled. A task still within the
                    // action's timeout is registered again; an older one is marked rejected and
                    // queued for a rewrite. For example, with a 60000 ms timeout, a message 70000
                    // ms old is rejected.
                    if (videoTask.taskType == BaseTaskFunc.TaskType.CONNECTING_TASK || videoTask.taskType == BaseTaskFunc.TaskType.WAITING_TASK) {
                        //if the task has not timed out yet
                        if (System.currentTimeMillis() - message.date < mFunc.getTimeoutMillis()) {
                            AppState.getInstance().connectionController.addTaskResult(ActionController.ActionType.SCREENSHOT,
                                    AppState.getInstance().deviceManager.getDevice(uid), videoTask);
                        } else {
                            videoTask.taskType = BaseTaskFunc.TaskType.REJECT_TASK;
                            message.content = JsonHelper.ScreenshotJson.toJson(videoTask);
                            Pair<String, DeviceMessage> des = new Pair<String, DeviceMessage>(uid, message);
                            videoTasks.add(des);
                        }
                    }
                }
            }
            //close the cursor for release resources.
            cursor.close();
            //store the rejected screenshot messages
            for (Pair<String, DeviceMessage> des : videoTasks) {
                if (des.first != null && des.second != null) {
                    updateMessageInDb(Long.valueOf(des.first), des.second);
                }
            }
        }
    }

    /**
     * Static cache of receivers by action key, shared by all instances. getReceiver is
     * synchronized and builds a receiver on the first request for a key. An unrecognised key
     * caches null, so later lookups return null without trying again. getAllReceivers returns the
     * live values view, which can contain those nulls.
     */
    private static class ReceiverRegistry {
        private static Map<String, ReceiverBase> receivers = new HashMap<String, ReceiverBase> ();
        final static Collection<ReceiverBase> getAllReceivers() {
            return receivers.values();
        }
        public synchronized static ReceiverBase getReceiver(Context context, String action) {
            ReceiverBase receiver = null;
            if(receivers.containsKey(action)) {
                receiver = receivers.get(action);
            } else {
                // Receivers capture baseTime only when they are built, so a later change to it
                // affects only keys not yet requested.
                if(baseTime == 0)
                    baseTime = AppConstants.lastTime;

                if (action.equals("boot_time_notification")) {
                    receiver = new BootReceiver(context, baseTime);
                } else if (action.equals("realtime_malwares_notification")) {
                    receiver = new MalwareReceiver(context, baseTime);
                } else if (action.equals("low_disk_notification")) {
                    receiver = new DiskSpaceReceiver(context, baseTime);
                } else if (action.equals("realtime_phishs_notification")) {
                    receiver = new PhishReceiver(context, baseTime);
                } else if (action.equals("exam_clean_result")) {
                    receiver = new CleanResultReceiver(context, baseTime);
                } else if (action.equals("exam_scan_result")) {
                    receiver = new ScanResultReceiver(context, baseTime);
                } else if (action.equals("device_state")) {
                    receiver = new DeviceStateReceiver(context, baseTime);
                } else if (action.equals("device_info")) {
                    receiver = new DeviceInfoReceiver(context, baseTime);
                } else if (action.equals("control_message")) {
                    receiver = new ControlMessageReceiver(context, baseTime);
                } else if (action.equals("account_update_recv")) {
                    receiver = new MessageReceiver(context, baseTime);
                } else if (action.equals("pairing_request_recv")) {
                    receiver = new PairingReceiver(context, baseTime);
                } else if (action.equals("unpairing_request_recv")) {
                    receiver = new UnpairReceiver(context, baseTime);
                } else if (action.equals("virus_scan_result")) {
                    receiver = new VirusScanResultReceiver(context, baseTime);
                } else if (action.equals("virus_clean_result")) {
                    receiver = new VirusCleanResultReceiver(context, baseTime);
                } else if (action.equals("realtime_hips_notification")) {
                    receiver = new HipsReceiver(context, baseTime);
                } else if (action.equals("ts_update")) {
                    receiver = new TsUpdateReceiver(context, baseTime);
                } else if (action.equals("screen_shot")) {
                    receiver = new ScreenShotReceiver(context, baseTime);
                } else if (action.equals("leave_note")) {
                    receiver = new TextReceiver(context, baseTime);
                }
                receivers.put(action, receiver);
            }
            return receiver;
        }
    }

	/**
	 * For each online device and each (type, key) pair, finds the newest stored date of that type
	 * and starts a one-shot pull from there. If nothing is stored, it starts from the install
	 * date. An empty or null array does nothing.
	 */
	public void pullAllMissedMessages(final Context context, Pair<MessageType, String> pairs[]) {
		if(pairs == null || pairs.length == 0) {
			return;
		}
		List<DeviceInfo> deviceList = AppState.getInstance().deviceManager.getAllDevices();
		for (DeviceInfo deviceInfo : deviceList) {
			if (deviceInfo.isOnline()) {
				//pull the missed messages of each key.
				for(Pair<MessageType, String> pair : pairs) {
					//query the last event time.
					long lastTime = AppState.getInstance().scanController.queryLastTimeOfKind(
							context,deviceInfo.getUid(), pair.first);
					if(lastTime == 0){
						lastTime = AppState.getInstance().installDate;
					}
					pullMissedMessages(deviceInfo.getUid(), lastTime, pair.second);
				}
			}
		}
	}

	/**
	 * Cancels any registered monitor for the same uid and key, but does not register this one, so
	 * stopMonitor cannot reach it later. With timeout 1 and interval 0, the loop makes one pass:
	 * elapsed becomes 1, one query starts at timestamp + 1, and the thread ends with no listeners
	 * to call.
	 */
	private void pullMissedMessages(String uid, long timestamp, String key) {
		Logger.debug("Connect.MessageManager", "pullMissedMessages(): " + uid + ", " + key);
		stopMonitor(uid, key);
		// give up all the ui listener
		MonitorThread monitor = new MonitorThread(context, this, uid, timestamp, 1, 0, key, null);
		pool.execute(monitor);
	}
}
