/*
 * Keeps the in-memory table of remote devices, keyed by uid, copies it to a content provider
 * table, and reconciles it with the server. Loading runs on a single-thread executor. Stored rows
 * are merged first and a UI message is posted. Then, if asked, the server list is fetched: each
 * entry is merged, renamed on a name clash and saved, and uids the server no longer lists are
 * dropped locally. Pairing changes go to the server, and a failure triggers a resync plus a toast
 * or dialog through the application UI handler. Activities register per-uid handlers, and notify
 * methods copy the listener list under its lock before posting messages outside it.
 */
package com.qihoo.safe.connect.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.ConnectApplication;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.provider.DevicesProvider;
import com.qihoo.safe.connect.util.JsonHelper;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qh.connect.Common;
import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;

/**
 * The query methods and loadDemoDevices reach this manager through
 * AppState.getInstance().deviceManager rather than this, so their updates land on whichever
 * instance AppState holds.
 */
public class DeviceManager {
    private static final String TAG = "Connect.DeviceManager";
    
    private Context context; 
    /**
     * Per-uid listeners used by the notify, dispatch and lookup methods. It is a plain HashMap, so
     * every access here is done while synchronized on the map itself. Each list keeps registration
     * order, and getTopListener and notifyListenersWithText treat its last entry as the top
     * listener.
     */
    private Map<String, List<ActivityListener>> activityListeners = new HashMap<String, List<ActivityListener>>();
    /**
     * Per-uid listeners used only by broadcastMessage. Although the map is concurrent, it is still
     * locked for the check-then-put in registerGlobalListener, so two first registrations for the
     * same uid cannot each create a separate list and lose one.
     */
    private Map<String, List<ActivityListener>> globalListeners = new ConcurrentHashMap<String, List<ActivityListener>>();
    /**
     * The device table keyed by uid. Single gets and puts are atomic on the concurrent map. The
     * list builders iterate values() without the lock, so they see a weakly consistent view
     * instead of throwing when another thread changes the map.
     */
    private Map<String, DeviceInfo> devices = new ConcurrentHashMap<String, DeviceInfo>();
    private ContentResolver contentResolver;
    
    /**
     * Set only by setDemoMode and loadDemoDevices; within this class it is read only by
     * isDemoMode.
     */
    private boolean demoMode = false;
    // true from loadDevicesAsync until a caller clears it
    private volatile boolean refreshing = false;
    /**
     * One worker thread, so SyncLoadThread runs, database saves and deletes execute one at a time
     * in the order queued. A delete queued after a save for the same uid is applied after that
     * save.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    
    /**
     * CRITICAL listeners get an error dialog from notifyOffline and a finish message from
     * notifyCriticalListeners; NORMAL listeners get message 8 from notifyOffline and are skipped
     * by notifyCriticalListeners.
     */
    public static enum ListenerPriority {
        NORMAL, 
        CRITICAL, 
    }
    
    /**
     * Picks the pairing type removeDevice sends to the server when its sync flag is set.
     */
    public enum RemoveReason {
        REMOVE, 
        REJECT, 
    }
    
    /**
     * Handed to the executor as a plain Runnable, so run executes on the executor's worker thread
     * and this Thread is never started on its own.
     */
    private class SyncLoadThread extends Thread {
        private boolean needSync;
        private ResponseCallback callback;
        
        public SyncLoadThread(boolean needSync, ResponseCallback callback) {
            this.needSync = needSync;
            this.callback = callback;
        }
        
        @Override
        public void run() {
            ResponseCallback.Result result = new ResponseCallback.Result();
            
            if (callback != null) {
                callback.onStart();
            }
            
            // Stored rows are merged before the UI message is posted, so the screen can show known
            // devices without waiting for the server round trip.
            loadDevicesFromDb();
            //update ui first
            if (AppState.getInstance().uiHandler != null) {
                // Message 24582 goes out here with arg1 left at its default. The pairing failure
                // path in sendPairingMessage sends the same what with arg1 set to 1.
                Message msg = AppState.getInstance().uiHandler.obtainMessage(24582);
                AppState.getInstance().uiHandler.sendMessage(msg);
            }

            // syncDevicesFromServer blocks this worker for up to 30 seconds, so saves and deletes
            // queued in the meantime wait behind this task. Without a sync the result is simply
            // marked with code 1.
            if (needSync) {
                result = syncDevicesFromServer();
            } else {
                result.code = 1;
            }
            
            // onResult is called on the executor thread in both branches, after the table has been
            // updated.
            if (callback != null) {
                callback.onResult(result);
            }            
        }
    }
    
    /**
     * Pairs an activity with the handler that receives its messages. The fields are public and
     * read directly by the notify methods. Either activity or handler may be null, and each notify
     * method checks a different combination of the two before sending.
     */
    public static class ActivityListener {
        public Activity activity;
        public Handler handler;
        public ListenerPriority priority;
        
        public ActivityListener(Activity activity, Handler handler, ListenerPriority priority) {
            super();
            this.activity = activity;
            this.handler = handler;
            this.priority = priority;
        }        
    }
    
    /**
     * Takes the content resolver once; every database read, insert and delete in this class goes
     * through it.
     */
    public DeviceManager(Context context) {
        this.context = context;
        this.contentResolver = this.context.getContentResolver();
    }
    
    /**
     * Replaces any entry with the same uid. A null uid makes the concurrent map throw
     * NullPointerException.
     */
    public void addDevice(DeviceInfo device) {
        synchronized(devices) {
            devices.put(device.getUid(), device);
        }
    }    
    
    public DeviceInfo getDevice(String uid) {
        synchronized(devices) {
            return devices.get(uid);
        }
    }
    
    public boolean hasDevice(String uid) {
        synchronized(devices) {
            return devices.containsKey(uid) ? true : false;
        }
    }
    
    public boolean isDemoMode() {
        return demoMode;
    }
    
    public void setDemoMode(boolean mode) {
        demoMode = mode;
    }
    
    /**
     * Empties only the in-memory table. Database rows, listeners and open connections are left as
     * they are.
     */
    public void clearDevices() {
        devices.clear();
    }
    
    // remove a device from device manager & server sides
    public void removeDevice(final DeviceInfo info, boolean sync, RemoveReason reason) {
        Logger.debug(TAG, "Remove: " + info);
        
        // Both controllers are needed for the teardown below. If either is missing, nothing is
        // changed: the server is not told and the table and database keep the device.
        if (info == null || info.getUid() == null
                || AppState.getInstance().connectionController == null
                || AppState.getInstance().scanController == null) {
            return;
        }
        
        // The server is told only about a uid already in the table, and only when sync is true.
        // syncDevicesFromServer passes false, so devices it prunes locally are not reported back
        // to the server.
        if (devices.containsKey(info.getUid()) && sync) {
            // REJECT stays as the fallback when reason matches neither case.
            Adm.ClientMessage.PairingContext.Type type = Adm.ClientMessage.PairingContext.Type.REJECT;
            switch (reason) {
            case REJECT:
                type = Adm.ClientMessage.PairingContext.Type.REJECT;
                break;
            case REMOVE:
                type = Adm.ClientMessage.PairingContext.Type.REMOVE;
                break;
            }
            
            sendPairingMessage(info, type, null);
        }
        
        AppState.getInstance().connectionController.closeConnection(info, null);
        // Long.valueOf needs a decimal uid. Any other uid throws NumberFormatException here,
        // before the table entry, the UI message and the row delete are reached.
        AppState.getInstance().scanController.notifyReceivers(Long.valueOf(info.getUid()).longValue());
        AppState.getInstance().scanController.removeConversation(info.getUid());
        
        synchronized (devices) {
            Logger.info(TAG, " remove: " + info);
            devices.remove(info.getUid());
        }
        
        // Message 14 is posted only after the entry has left the table. acceptDevice posts the
        // same what.
        if (AppState.getInstance().uiHandler != null) {
            Message msg = AppState.getInstance().uiHandler.obtainMessage(14);
            AppState.getInstance().uiHandler.sendMessage(msg);
        }
        
        // The row is deleted later on the executor. info is final so the task can read its uid
        // after this method has returned.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                deleteFromDb(info.getUid());                
            }
        });
    }
    
    public void updateDevice(final DeviceInfo info, boolean sync) {
        Logger.debug(TAG, "UpdateDevice(), " + info.toString());

        // Runs before addDevice, so a first-seen uid is stored without any server call. For a
        // known uid with sync set, an online device sends ACCEPT and an offline one sends REJECT.
        if (devices.containsKey(info.getUid()) && sync) {
            sendPairingMessage(info, info.isOnline() ? Adm.ClientMessage.PairingContext.Type.ACCEPT
                    : Adm.ClientMessage.PairingContext.Type.REJECT, null);
        }
        
        // The in-memory entry is replaced at once, while the database write is only queued on the
        // executor.
        addDevice(info);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveToDb(info);                
            }
        });
    }
    
    // pairing sync to server. Then send warning msg to listed activities
    private void sendPairingMessage(final DeviceInfo device, final Adm.ClientMessage.PairingContext.Type type,
            final ResponseCallback callback) {
        // onStart runs on the caller's thread before the request goes out. onResult runs later, on
        // whatever thread delivers the response.
        if (callback != null) {
            callback.onStart();
        }

        // Filled first by parseServerMessage and then by the switch below. It is final so the
        // anonymous callback can write to it.
        final ResponseCallback.Result result = new ResponseCallback.Result();
        
        Adm.ClientMessage request = ProtobufHelper.buildPairingRequest(
                AppState.getInstance().mainController.getUserToken(), device, type);
        RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] responseBytes) {
                // resp is read only when parseServerMessage left code 1; otherwise result already
                // holds its failure.
                Adm.ServerMessage resp = ProtobufHelper.parseServerMessage(responseBytes, 
                        Adm.ServerMessage.Type.PAIRING, result);
                if (result.code == 1) {
                    // The three _OK types keep code 1. The plain failure types set code 0, resync
                    // from the server and post 24582 with arg1 = 1. The limit case does the same
                    // and also sets payload. Any other type sets code 0 with the generic
                    // response_error text.
                    switch (resp.getPairingCtx().getType()) {
                    case ACCEPT_OK:
                    case REJECT_OK:
                    case REMOVE_OK:
                        result.code = 1;
                        break;
                        
                    case REJECT_FAILED:
                    case ACCEPT_FAILED:
                    case REMOVE_FAILED:
                        result.code = 0;
                        result.message = AppState.getInstance().application.
                                                getString(R.string.error_response_operate_client);
                        // syncDevicesFromServer waits up to 30 seconds for its own response, so
                        // this callback does not return until that wait ends.
                        syncDevicesFromServer();
                        if (AppState.getInstance().uiHandler != null) {
                            Message msg = AppState.getInstance().uiHandler.obtainMessage(24582);
                            msg.arg1 = 1;
                            AppState.getInstance().uiHandler.sendMessage(msg);
                        }
                        Logger.error(TAG, "handlePairing(), Response: " + result.message);
                        break;
                        
                    case ACCEPT_FAILED_EXCEED_LIMIT:
                        result.code = 0;
                        // payload marks this one case so that the block below shows a dialog
                        // instead of a toast.
                        result.payload = Adm.ServerMessage.PairingContext.Type.ACCEPT_FAILED_EXCEED_LIMIT;
                        result.message = AppState.getInstance().application.
                                                getString(R.string.error_response_exceed_limit);
                        syncDevicesFromServer();
                        if (AppState.getInstance().uiHandler != null) {
                            Message msg = AppState.getInstance().uiHandler.obtainMessage(24582);
                            msg.arg1 = 1;
                            AppState.getInstance().uiHandler.sendMessage(msg);
                        }
                        Logger.warn(TAG, "handlePairing(), Response: " + result.message);
                        break;

                    default:
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                        Logger.error(TAG, "handlePairing(), Response: " + 
                                        AppState.getInstance().application.getString(R.string.response_error));
                        break;
                    }
                }
                
                // Every failure reaches the user here, including one already set by
                // parseServerMessage. A failed ACCEPT outside the limit case also marks the device
                // offline and saves it without sync. This reverses the online flag that led
                // updateDevice to send ACCEPT, and 24582 is posted so the list redraws.
                if (result.code == 0 && AppState.getInstance().uiHandler != null) {
                    Message msg = null;
                    if (result.payload == Adm.ServerMessage.PairingContext.Type.ACCEPT_FAILED_EXCEED_LIMIT) {
                        msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.DIALOG_MSG);
                    } else {                        
                        msg = AppState.getInstance().uiHandler.obtainMessage(ConnectApplication.DialogHandler.TOAST_MSG);
                        if (type == Adm.ClientMessage.PairingContext.Type.ACCEPT) {
                            device.setOnline(false);
                            // sync is false, so this local change does not send a REJECT back to
                            // the server.
                            updateDevice(device, false);
                            Message msg2 = AppState.getInstance().uiHandler.obtainMessage(24582);
                            AppState.getInstance().uiHandler.sendMessage(msg2);
                        }
                    }
                    msg.obj = result.message;
                    AppState.getInstance().uiHandler.sendMessage(msg);
                    Logger.warn(TAG, "handlePairing(), warning toast: " + msg.obj);
                }
                
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
    
    /**
     * Returns a fresh list, so changing it leaves the table alone, but the DeviceInfo objects in
     * it are the live entries.
     */
    public List<DeviceInfo> getAllDevices() {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (DeviceInfo device : this.devices.values()) {
            devices.add(device);
        }
        
        return devices;
    }
    
    /**
     * isOnline serves as the paired flag here: it is what the paired column and the PAIRED server
     * status set.
     */
    public List<DeviceInfo> getDevicesByPairing(boolean paired) {
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (DeviceInfo device : this.devices.values()) {
            if (device.isOnline() == paired) {
                devices.add(device);
            }
        }
        
        return devices;
    }
    
    /**
     * Example: device A online and B offline. With needHeader true, B is dropped, items stays
     * empty and the result is [device_list header, A, footer]. With needHeader false the result is
     * [pending_request header, B, device_list header, A, footer]. Headers have type 0, devices
     * type 1 and unchecked. A header is added only when its group is not empty, and the footer is
     * always added.
     */
    public List<DeviceListAdapter.ListItem> buildDeviceListItems(boolean needHeader) {
        List<DeviceListAdapter.ListItem> items = new ArrayList<DeviceListAdapter.ListItem>();
        List<DeviceListAdapter.ListItem> temp = new ArrayList<DeviceListAdapter.ListItem>();
        
        for (DeviceInfo device : this.devices.values()) {
            if (device.isOnline()) {
                DeviceListAdapter.ListItem item = new DeviceListAdapter.ListItem();
                item.type = 1;
                item.device = device;
                item.checked = false;
                temp.add(item);
            } else if (!needHeader) {
                DeviceListAdapter.ListItem item = new DeviceListAdapter.ListItem();
                item.type = 1;
                item.device = device;
                item.checked = false;
                items.add(item);
            }
        }
        
        if (items.size() > 0) {
            DeviceListAdapter.ListItem item = new DeviceListAdapter.ListItem();
            item.type = 0;
            item.header = context.getString(R.string.pending_request);
            items.add(0, item);
        }
        if (temp.size() > 0) {            
            DeviceListAdapter.ListItem item = new DeviceListAdapter.ListItem();
            item.type = 0;
            item.header = context.getString(R.string.device_list);
            temp.add(0, item);
        }
        
        items.addAll(temp);
        items.add(createFooterItem());
        
        return items;
    }
    
    /**
     * The footer has type 2 and carries neither a device nor header text.
     */
    private DeviceListAdapter.ListItem createFooterItem() {
        DeviceListAdapter.ListItem item = new DeviceListAdapter.ListItem();
        item.device = null;
        item.type = 2;
        item.header = null;

        return item;
    }
    
    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * refreshing is set before queueing, so isRefreshing reads true even while an earlier task is
     * still ahead of this one in the queue.
     */
    public void loadDevicesAsync(boolean needSync, ResponseCallback callback) {
        refreshing = true;
        SyncLoadThread thread = new SyncLoadThread(needSync, callback);
        executor.execute(thread);
    }
    
    /**
     * Blocks the caller until onResult runs or 30 seconds pass. An interrupt ends the wait early
     * and is swallowed. The done flag covers a result that arrives before wait is reached, which
     * would otherwise sleep the full timeout. Called on the executor thread, it waits the full 30
     * seconds, because the queued load cannot start until that thread is free.
     */
    public void loadDevicesSync(boolean needSync, final ResponseCallback callback) {
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        loadDevicesAsync(needSync, new ResponseCallback() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }
            
            @Override
            public void onResult(ResponseCallback.Result result) {
                if (callback != null) {
                    callback.onResult(result);
                }
                
                synchronized (lock) {
                    done[0] = true;
                    lock.notify();
                }
            }
        });
        
        synchronized (lock) {
            try {
                if (!done[0]) {
                    lock.wait(30000L);
                }
            } catch (InterruptedException e) {
            }
        }
    }
    
    // Load device list(for main activity) from server
    private ResponseCallback.Result syncDevicesFromServer() {
        final ResponseCallback.Result result = new ResponseCallback.Result();
        // Without a token no request is sent. success is set false and code keeps whatever the new
        // Result starts with.
        if (AppState.getInstance().mainController.getUserToken() == null) {
            Logger.error(TAG, "Null user token");
            result.message = AppState.getInstance().application.getString(R.string.error_response_internal);
            result.success = false;
            return result;
        }
        
        final Adm.ClientMessage req = ProtobufHelper.buildGetTsDevicesInfoRequest(
                AppState.getInstance().mainController.getUserToken());
        // Starts as every known uid. Each uid the server returns is struck out, and the uids left
        // afterwards are removed locally.
        final Set<String> offlineDevices = new HashSet<String>();
        offlineDevices.addAll(devices.keySet());
        final boolean[] done = new boolean[1];
        // The request object also serves as the monitor for the wait below. It is shared only
        // between this method and its callback.
        RemoteRequestHandler.getInstance().sendClientMessage(req,
                                new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] bytes) {
                Adm.ServerMessage resp = ProtobufHelper.parseServerMessage(bytes, 
                        Adm.ServerMessage.Type.TS_DEVICES_INFO, result);
                
                if (result.code == 1) {
                    Adm.ServerMessage.TsDevicesInfoContext ctx = null;
                    
                    switch (resp.getTsDevicesInfoCtx().getType()) {
                    case GET_OK:
                        result.code = 1;
                        ctx = resp.getTsDevicesInfoCtx();
                        Logger.info(TAG, "+sync from server: " + ctx.getTsDevicesInfoList().size());
    
                        for (Adm.TsDeviceInfo info : ctx.getTsDevicesInfoList()) {
                            DeviceInfo device = mergeServerDevice(info);
                            // The server id is turned into the same decimal string used as the
                            // table key, so the matching uid is struck out.
                            offlineDevices.remove(String.valueOf(info.getTsDeviceId()));
                            // sync is false, so the merged device is stored and queued for saving
                            // without echoing a pairing message.
                            updateDevice(device, false);
                        }
                        
                        Logger.info(TAG, "-sync from server");
                        // remove device locally, not on server
                        for (String uid: offlineDevices) {
                            // If another thread has already removed this uid, get returns null and
                            // removeDevice returns at its null check.
                            DeviceInfo offlineDevice = devices.get(uid);
                            removeDevice(offlineDevice, false, RemoveReason.REMOVE);
                        }
                        break;
                        
                    default:
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                        Logger.error(TAG, "syncDevicesFromServer(), Response: " + result.message);
                        break;
                    }
                }
                
                synchronized (req) {
                    done[0] = true;
                    req.notify();
                }
            }
        });
        
        // Waits at most 30 seconds. After a timeout the returned result is the same object the
        // callback may still fill in later, so callers can see it change.
        synchronized (req) {
            try {
                if (!done[0]) {
                    req.wait(30000L);
                }
            } catch (InterruptedException e) {
            }
        }
        return result;
    }
    
    /**
     * Matching ignores case: "360SD" gives PRODUCT_PCWS, and "360ts" or any other text gives
     * PRODUCT_PCSAFE. type must not be null, because equalsIgnoreCase is called on it.
     */
    public DeviceInfo.Product parseProductType(String type) {
        DeviceInfo.Product product = DeviceInfo.Product.PRODUCT_PCSAFE;

        if (type.equalsIgnoreCase("360ts")) {
            product = DeviceInfo.Product.PRODUCT_PCSAFE;
        } else if (type.equalsIgnoreCase("360sd")) {
            product = DeviceInfo.Product.PRODUCT_PCWS;
        } 
        else {
            product = DeviceInfo.Product.PRODUCT_PCSAFE;
        }
        
        return product;
    }
    
    // Load device list(for main activity) from local database
    private void loadDevicesFromDb() {
        // Reads every row with no filter. A known uid is refreshed in place, keeping the same
        // DeviceInfo object other code may hold; an unknown uid gets a new object.
        Cursor c = contentResolver.query(DevicesProvider.DevicesColumns.contentUri, 
                null, null, null, null);        
        Logger.info(TAG, "+load from DB: " + c.getCount());
        
        while (c.moveToNext()) {
            String uid = c.getString(c.getColumnIndex("uid"));
            DeviceInfo info;
            if (this.devices.containsKey(uid)) {
                info = this.devices.get(uid);
            } else {
                info = new DeviceInfo();
                info.setUid(uid);
            }
            info.setName(c.getString(c.getColumnIndex("name")));
            info.setDeviceType(c.getInt(c.getColumnIndex("device_type")));
            info.setProduct(DeviceInfo.Product.fromCode(
                    c.getInt(c.getColumnIndex("product"))));
            if (info.getStatus() == 16384) {
                // the stored status is taken only while the device is offline
                info.setStatus(c.getInt(c.getColumnIndex("status")));
            }
            // These column-to-field pairs mirror those in insertIntoDb. If the two lists stop
            // matching, a saved value comes back into a different field.
            info.setPort(c.getInt(c.getColumnIndex("protection_status")));
            info.setAlias(c.getString(c.getColumnIndex("os_name")));
            info.setDisplayName(c.getString(c.getColumnIndex("processor")));
            info.setSerialNumber(c.getString(c.getColumnIndex("memory")));
            info.setVendor(c.getString(c.getColumnIndex("storage")));
            info.setModel(c.getString(c.getColumnIndex("account")));
            info.setIndex(c.getInt(c.getColumnIndex("protection_days")));
            info.setProtocolVersion(c.getString(c.getColumnIndex("product_version")));
            info.setMacAddress(c.getString(c.getColumnIndex("group_id")));
            info.setRiskFlags(c.getInt(c.getColumnIndex("security_status")));
            info.setIp(c.getString(c.getColumnIndex("ts_production_version")));
            info.setVersion(c.getString(c.getColumnIndex("last_update")));
            // Only 1 counts as true for paired and managed; 0 or any other value gives false.
            if (c.getInt(c.getColumnIndex("paired")) == 1) {
                info.setOnline(true);
            } else {
                info.setOnline(false);
            }
            if (c.getInt(c.getColumnIndex("managed")) == 1) {
                info.setTrusted(true);
            } else {
                info.setTrusted(false);
            }
            
            // A null JSON column leaves the device's existing disks or boot times untouched
            // instead of clearing them.
            String diskInfo = c.getString(c.getColumnIndex("disk"));
            if (diskInfo != null) {
                info.setDisks(JsonHelper.DiskJson.fromJson(diskInfo));
            }
            String bootTimes = c.getString(c.getColumnIndex("boot_time"));
            if (bootTimes != null) {
                info.setBootTimes(JsonHelper.BootTimeJson.fromJson(bootTimes));
            }
            
            addDevice(info);
            Logger.info(TAG, " from DB: " + info);
        }
        c.close();
        
        Logger.info(TAG, "-load from DB");
        // Notification loading starts only after the device table has been filled from the
        // database.
        logDevices();
        AppState.getInstance().notificationController.loadFromDb();
    }
    
    /**
     * Deletes every row whose uid equals the given one, with the value bound as a selection
     * argument.
     */
    private void deleteFromDb(String uid) {
        String where = "uid = ?";
        
        Logger.info(TAG, "delete from db: " + uid);
        contentResolver.delete(DevicesProvider.DevicesColumns.contentUri, where, new String[] { uid });
    }
    
    private void saveToDb(DeviceInfo device) {
        DeviceManager.insertIntoDb(device, contentResolver);
    }
    
    // insert DeviceInfo into DB
    public static void insertIntoDb(final DeviceInfo device, ContentResolver cr) {
        // status is always stored as 8192, whatever the device holds. Alias, display name, serial
        // number, vendor, model, disks, boot times and ip are left out of values when null; name, uid and
        // the other fields are put even if null.
        ContentValues values = new ContentValues();
        
        values.put("name", device.getName());
        values.put("status", 8192);
        values.put("uid", device.getUid());
        values.put("device_type", device.getDeviceType());
        // getProduct must not be null, because getCode is called on it directly.
        values.put("product", device.getProduct().getCode());
        values.put("protection_status", device.getPort());
        values.put("paired", device.isOnline() ? 1 : 0);
        values.put("managed", device.isTrusted() ? 1 : 0);
        values.put("protection_days", device.getIndex());
        values.put("product_version", device.getProtocolVersion());
        
        // Leaving a null field out of values means the column is not written at all, rather than
        // being set to null.
        if (device.getAlias() != null)
            values.put("os_name", device.getAlias());
        if (device.getDisplayName() != null)
            values.put("processor", device.getDisplayName());
        if (device.getSerialNumber() != null)
            values.put("memory", device.getSerialNumber());
        if (device.getVendor() != null)
            values.put("storage", device.getVendor());
        if (device.getModel() != null)
            values.put("account", device.getModel());
        
        if (device.getDisks() != null)
            values.put("disk", JsonHelper.DiskJson.toJson(device.getDisks()));
        if (device.getBootTimes() != null)
            values.put("boot_time", JsonHelper.BootTimeJson.toJson(device.getBootTimes()));
        values.put("security_status", device.getRiskFlags());
        // group_id and last_update are put even when their value is null, unlike the guarded
        // fields above.
        values.put("group_id", device.getMacAddress());
        values.put("last_update", device.getVersion());
        if (device.getIp() != null)
            values.put("ts_production_version", device.getIp());
        
        Logger.info(TAG, "insert to db: " + device);
        cr.insert(DevicesProvider.DevicesColumns.contentUri, values);
    }
    
    /**
     * Builds a device-info command with the session id that the connection controller gives for
     * this device. The answer is merged into device and saved only when both the outer response
     * and the inner payload parse with code 1.
     */
    public void queryDeviceDetailInfo(final DeviceInfo device, final ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        
        final ResponseCallback.Result result = new ResponseCallback.Result();
        final int sessionId = AppState.getInstance().connectionController.getDefaultCode(device);
        Adm.ClientMessage req = ProtobufHelper.buildDeviceInfoCommand(
                    AppState.getInstance().mainController.getUserToken(), device, sessionId);
        RemoteRequestHandler.getInstance().sendClientMessage(req, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] bytes) {
                Adm.ServerMessage resp = ProtobufHelper.parseServerMessage(bytes,
                        Adm.ServerMessage.Type.TS_PAYLOAD, result);

                if (result.code == 1) {
                    switch (resp.getTsPayloadCtx().getType()) {
                    case ISSUE_COMMAND_OK:
                        if (resp.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            List<TsPayload.TsMessage> tsMsg = ProtobufHelper.parseAllDeviceInfoMessages(
                                            resp.getTsPayloadCtx().getTsPayloadsList(), result);
                            
                            if (result.code == 1) {
                                // Only the first parsed message is used. Its fields are merged by
                                // applyPayloadInfo and the device is saved without a pairing
                                // message.
                                TsPayload.DeviceInfo info = tsMsg.get(0).getDeviceInfo();
                                applyPayloadInfo(device, info);
                                AppState.getInstance().deviceManager.updateDevice(device, false);
                            }
                            break;
                        }
                        // no payload: handled as a failure

                    default:
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                        Logger.error(TAG, "queryDeviceDetailInfo(), " + resp.toString());
                        break;
                    }
                }
                
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });        
    }
    
    public void queryProductionInfo(final DeviceInfo device, final ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        
        final ResponseCallback.Result result = new ResponseCallback.Result();
        final int sessionId = AppState.getInstance().connectionController.getDefaultCode(device);
        Adm.ClientMessage req = ProtobufHelper.buildGetTsVersionCommand(
                    AppState.getInstance().mainController.getUserToken(), device, sessionId);
        RemoteRequestHandler.getInstance().sendClientMessage(req, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] bytes) {
                Adm.ServerMessage resp = ProtobufHelper.parseServerMessage(bytes,
                        Adm.ServerMessage.Type.TS_PAYLOAD, result);
                if (result.code == 1) {
                    switch (resp.getTsPayloadCtx().getType()) {
                    case ISSUE_COMMAND_OK:
                        if (resp.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            List<TsPayload.TsMessage> tsMsg = ProtobufHelper.parseTsUpdateMessages(
                                    resp.getTsPayloadCtx().getTsPayloadsList(), sessionId, result);
                            
                            if (result.code == 1) {
                                TsPayload.TsUpdateMessage info = tsMsg.get(0).getTsUpdate();
                                // The update message's version goes into the ip field and its
                                // version time into version. insertIntoDb stores these in the
                                // ts_production_version and last_update columns.
                                device.setIp(info.getVersion());
                                device.setVersion(info.getVersionTime());
                                
                                AppState.getInstance().deviceManager.updateDevice(device, false);
                            }
                            break;
                        }
                        // no payload: handled as a failure

                    default:
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                        Logger.error(TAG, "queryProductionInfo(), " + resp.toString());
                        break;
                    }
                }
                
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });        
        
    }
    
    public void queryDeviceDiskSpace(final DeviceInfo device, final ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        
        final ResponseCallback.Result result = new ResponseCallback.Result();
        final int sessionId = AppState.getInstance().connectionController.getDefaultCode(device);
        Adm.ClientMessage req = ProtobufHelper.buildDiskInfoCommand(
                AppState.getInstance().mainController.getUserToken(), device, sessionId);
        RemoteRequestHandler.getInstance().sendClientMessage(req, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] responseBytes) {
                Adm.ServerMessage resp = ProtobufHelper.parseServerMessage(responseBytes,
                        Adm.ServerMessage.Type.TS_PAYLOAD, result);
                if (result.code == 1) {
                    switch (resp.getTsPayloadCtx().getType()) {
                    case ISSUE_COMMAND_OK:
                        if (resp.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            // Only the first payload keyed disk_info is parsed, and the inner
                            // break stops the scan there. If no payload has that key, result keeps
                            // code 1 and the device is left as it was.
                            for (Common.TsPayload tsPayload: resp.getTsPayloadCtx().getTsPayloadsList()) {
                                if (tsPayload.getKey().equals("disk_info")) {
                                    TsPayload.TsMessage tsMsg = ProtobufHelper.parseTsMessage(
                                            tsPayload.getValue(), TsPayload.TsMessage.Type.DISK_SPACE, result);
                                    
                                    if (result.code == 1) {
                                        device.setDisks(toDiskInfos(tsMsg.getDiskInfoList()));
                                        AppState.getInstance().deviceManager.updateDevice(device, false);
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        // no payload: handled as a failure

                    default:
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString(R.string.response_error);                        
                        Logger.error(TAG, "queryDeviceDiskSpace(), " + resp.toString());
                        break;
                    }
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });        
    }
    
    public void queryDeviceBootTimes(final DeviceInfo device, final ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        
        final ResponseCallback.Result result = new ResponseCallback.Result();
        final int sessionId = AppState.getInstance().connectionController.getDefaultCode(device);
        Adm.ClientMessage req = ProtobufHelper.buildBootRecordCommand(
                AppState.getInstance().mainController.getUserToken(), device, sessionId);
        RemoteRequestHandler.getInstance().sendClientMessage(req, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] responseBytes) {
                Adm.ServerMessage resp = ProtobufHelper.parseServerMessage(responseBytes,
                        Adm.ServerMessage.Type.TS_PAYLOAD, result);
                if (result.code == 1) {
                    switch (resp.getTsPayloadCtx().getType()) {
                    case ISSUE_COMMAND_OK:
                        if (resp.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            List<TsPayload.TsMessage> tsMsg = ProtobufHelper.parseBootRecords(
                                    resp.getTsPayloadCtx().getTsPayloadsList(), -1, result);
                            
                            if (result.code == 1) {
                                // Only the first parsed message's boot records are kept, and they
                                // replace the device's previous array.
                                device.setBootTimes(toBootTimeInfos(tsMsg.get(0).getBootRecordList()));
                                AppState.getInstance().deviceManager.updateDevice(device, false);
                            }
                            break;
                        }
                        // no payload: handled as a failure

                    default:
                        result.code = 0;
                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                        Logger.error(TAG, "queryDeviceBootTimes(), " + resp.toString());
                        break;
                    }
                }
                
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });        
    }
    
    /**
     * Returns an array as long as the list; an empty list gives an empty array. Seconds go into
     * time and the date field into date.
     */
    public static DeviceInfo.BootTimeInfo[] toBootTimeInfos(List<TsPayload.BootRecord> list) {
        DeviceInfo.BootTimeInfo[] list2 = new DeviceInfo.BootTimeInfo[list.size()];
        for (int i = 0; i < list.size(); i++) {
            list2[i] = new DeviceInfo.BootTimeInfo();
            list2[i].time = list.get(i).getSeconds();
            list2[i].date = list.get(i).getDate();
        }
        
        return list2;
    }
    
    /**
     * used is size minus free space. For example, size 500 and free space 120 give total 500 and
     * used 380.
     */
    public static DeviceInfo.DiskInfo[] toDiskInfos(List<TsPayload.DiskInfo> list) {
        DeviceInfo.DiskInfo[] list2 = new DeviceInfo.DiskInfo[list.size()];
        for (int i = 0; i < list.size(); i++) {
            list2[i] = new DeviceInfo.DiskInfo();
            list2[i].name = list.get(i).getName();
            list2[i].total = list.get(i).getSize();
            list2[i].used = list.get(i).getSize() - list.get(i).getFreeSpace();
        }
        
        return list2;
    }
    
    /**
     * Duplicates are allowed: registering the same activity twice adds two entries. The newest
     * entry ends up last, which makes it the top listener.
     */
    public void registerListener(String uid, Activity activity, Handler handler, ListenerPriority priority) {
        synchronized (activityListeners) {
            ActivityListener listener = new ActivityListener(activity, handler, priority);
            if (!activityListeners.containsKey(uid)) {
                activityListeners.put(uid, new ArrayList<ActivityListener>());
            }
            
            activityListeners.get(uid).add(listener);
        }
    }
    
    /**
     * Matches by reference and removes every match. A list emptied this way stays in the map, so
     * containsKey stays true for that uid.
     */
    public void unregisterListener(String uid, Activity activity) {
        synchronized (activityListeners) {
            if (!activityListeners.containsKey(uid))
                return;
            
            Iterator<ActivityListener> itr = activityListeners.get(uid).iterator();
            while (itr.hasNext()) {                
                if (itr.next().activity == activity) {
                    itr.remove();
                }
            }            
        }
    }
    
    public void registerGlobalListener(String uid, Activity activity, Handler handler, 
                                                            ListenerPriority priority) {
        synchronized (globalListeners) {
            ActivityListener listener = new ActivityListener(activity, handler, priority);
            if (!globalListeners.containsKey(uid))
                globalListeners.put(uid, new ArrayList<ActivityListener>());
            
            globalListeners.get(uid).add(listener);
        }
    }
    
    public void unregisterGlobalListener(String uid, Activity activity) {
        synchronized (globalListeners) {
            if (!globalListeners.containsKey(uid))
                return;
            
            Iterator<ActivityListener> itr = globalListeners.get(uid).iterator();
            while (itr.hasNext()) {                
                if (itr.next().activity == activity) {
                    itr.remove();
                }
            }            
        }
    }
    
    // the most recently registered listener shows the text,
    // the others dismiss their current dialog
    public void notifyListenersWithText(String uid, String msg) {
        // Listeners are copied under the lock and messaged outside it, so a handler that registers
        // or unregisters cannot break this loop. The top listener needs both an activity and a
        // handler, while the others are checked only for an activity. The connection is closed
        // even when the uid's list is empty, but not when the uid was never registered, since that
        // returns early.
        List<ActivityListener> temp = new ArrayList<ActivityListener>();
        synchronized (activityListeners) {
            if (!activityListeners.containsKey(uid))
                return;
            
            for (ActivityListener listener: activityListeners.get(uid)) {
                temp.add(listener);
            }
        }
        
        if (temp.size() > 0) {
            for (int i =0; i < temp.size(); i++) {
                ActivityListener listener = temp.get(i);
                if (i == temp.size() - 1) {
                    if (listener.activity != null && listener.handler != null) {
                        Message activityMsg = listener.handler.obtainMessage(ConnectApplication.DialogHandler.ERROR_DIALOG_MSG);
                        activityMsg.obj = msg;
                        listener.handler.sendMessage(activityMsg);
                    }
                } else {
                    if (listener.activity != null) {
                        Message activityMsg = listener.handler.obtainMessage(ConnectApplication.DialogHandler.FINISH_SELF_MSG);
                        listener.handler.sendMessage(activityMsg);
                    }
                }
            }
        }
        
        if (getDevice(uid) != null)
            AppState.getInstance().connectionController.closeConnection(getDevice(uid), null);
    }    
    
    public void notifyOffline(String uid, int riskLevel) {
        // Returns without closing anything when the uid has no listener entry. Otherwise every
        // listener with a handler is messaged, and the connection is closed only when riskLevel is
        // 16384.
        List<ActivityListener> temp = new ArrayList<ActivityListener>();
        synchronized (activityListeners) {
            if (!activityListeners.containsKey(uid))
                return;
            
            for (ActivityListener listener: activityListeners.get(uid)) {
                temp.add(listener);
            }
        }
        
        if (temp.size() > 0) {
            for (int i =0; i < temp.size(); i++) {
                ActivityListener listener = temp.get(i);
                if (listener.handler != null) {
                    Message activityMsg;
                    if (listener.priority == ListenerPriority.CRITICAL) {
                        activityMsg = listener.handler.obtainMessage(ConnectApplication.DialogHandler.ERROR_DIALOG_MSG);
                        activityMsg.obj = AppState.getInstance().application.getString(R.string.offline_warning_text);
                        listener.handler.sendMessage(activityMsg);
                    } else {
                        activityMsg = listener.handler.obtainMessage(8);
                        listener.handler.sendMessage(activityMsg);
                    }
                }
            }
        }
        
        if (riskLevel == 16384 && getDevice(uid) != null)
            AppState.getInstance().connectionController.closeConnection(getDevice(uid), null);
    }
    
    /**
     * Sends msgType to every listener of the uid that has a handler. When obj is null, the message
     * keeps the obj that obtainMessage gave it.
     */
    public void dispatchMessage(String uid, int msgType, Object obj) {
        List<ActivityListener> temp = new ArrayList<ActivityListener>();
        synchronized (activityListeners) {
            if (!activityListeners.containsKey(uid))
                return;
            
            for (ActivityListener listener: activityListeners.get(uid)) {
                temp.add(listener);
            }            
        }
        
        if (temp.size() > 0) {
            for (int i =0; i < temp.size(); i++) {
                ActivityListener listener = temp.get(i);
                if (listener.handler != null) {
                    Message activityMsg = listener.handler.obtainMessage(msgType);
                    if (obj != null) {
                        activityMsg.obj = obj;
                    }
                    listener.handler.sendMessage(activityMsg);
                }
            }
        }
    }
    
    /**
     * The UI handler gets the message even when the uid has no global listeners, because it is
     * sent before the map is checked.
     */
    public void broadcastMessage(String uid, int msgType) {
        List<ActivityListener> temp = new ArrayList<ActivityListener>();
        if (AppState.getInstance().uiHandler != null) {
            Message msg = AppState.getInstance().uiHandler.obtainMessage(msgType);
            AppState.getInstance().uiHandler.sendMessage(msg);            
        }
        
        synchronized (globalListeners) {
            if (!globalListeners.containsKey(uid))
                return;
            
            for (ActivityListener listener: globalListeners.get(uid)) {
                temp.add(listener);
            }
        }
        
        if (temp.size() > 0) {
            for (int i = 0; i < temp.size(); i++) {
                ActivityListener listener = temp.get(i);
                if (listener.handler != null) {
                    Message activityMsg = listener.handler.obtainMessage(msgType);
                    listener.handler.sendMessage(activityMsg);                    
                }
            }
        }
    }
    
    /**
     * Each list is copied inside the lock and used outside it. The handler is used without a null
     * check, so every critical listener with an activity needs a handler.
     */
    public void notifyCriticalListeners() {
        Collection<List<ActivityListener>> allListeners;
        synchronized (activityListeners) {
            allListeners = new ArrayList<List<ActivityListener>>();
            for (List<ActivityListener> list : activityListeners.values()) {
                allListeners.add(new ArrayList<ActivityListener>(list));
            }
        }
        
        for (List<ActivityListener> listeners: allListeners) {
            for (ActivityListener listener: listeners) {
                if (listener.activity != null && 
                        listener.priority == ListenerPriority.CRITICAL && 
                        !listener.activity.isFinishing() ) {
                    Message msg2 = listener.handler.obtainMessage(ConnectApplication.DialogHandler.FINISH_SELF_MSG);
                    listener.handler.sendMessage(msg2);
                }
            }
        }
    }

    // the most recently registered listener of the device
    // (of the first device found when uid is null)
    public ActivityListener getTopListener(String uid) {
        ActivityListener result = null;
        
        synchronized (activityListeners) {
            List<ActivityListener> tmp = null;
            if (uid == null) {
                Iterator<List<ActivityListener>> itr = activityListeners.values().iterator();
                if (itr.hasNext()) {
                    tmp = itr.next();
                }
            } else {
                if (!activityListeners.containsKey(uid))
                    return result;
                tmp = activityListeners.get(uid);                
            }
            
            if (tmp == null || tmp.size() <= 0)
                return result;
            
            result = tmp.get(tmp.size() - 1);
        }        
        return result;
    }
    
    /**
     * Compares classes with ==, so only the exact class matches, not a subclass, and the earliest
     * registered match wins. Every listener checked needs a non-null activity, because getClass is
     * called on it.
     */
    public ActivityListener findListenerByClass(String uid, Class<?> clazz) {
        ActivityListener result = null;
        
        synchronized (activityListeners) {
            List<ActivityListener> listeners = null;
            if (uid == null) {
                Iterator<List<ActivityListener>> itr = activityListeners.values().iterator();
                if (itr.hasNext()) {
                    listeners = itr.next();
                }
            } else {
                if (!activityListeners.containsKey(uid))
                    return result;
                listeners = activityListeners.get(uid);                
            }
            
            if (listeners == null)
                return result;
            
            for (ActivityListener listener: listeners) {
                if (listener.activity.getClass() == clazz) {
                    result = listener;
                    break;
                }
            }
        }
        
        return result;
    }
    
    public void logDevices() {
        Logger.info(TAG, "+devices+");
        // Logs a point-in-time array of the table's entries between start and end markers.
        Object[] array = devices.values().toArray();
        Logger.info(TAG, Arrays.toString(array));
        Logger.info(TAG, "-devices-");        
    }
    
    /**
     * Makes an exact, case-sensitive comparison against every entry, including one with the same
     * uid as info.
     */
    private boolean hasNameConflict(DeviceInfo info) {
        boolean conflict = false;
        
        for (DeviceInfo device : devices.values()) {
            if (device.getName().equals(info.getName())) {
                conflict = true;
                break;
            }
        }
        
        return conflict;
    }
    
    // return whether to rename on server the info.
    public boolean resolveNameConflict(DeviceInfo info) {
        boolean renamed = true;
        
        DeviceInfo oldDevice = devices.get(info.getUid());
        if (oldDevice != null) {
            info.setName(oldDevice.getName());
            Logger.info(TAG, " => rename to existing device " + oldDevice);
            renamed = false;
        } else {
            int numMax = 0;
            String mName = "";
            
            if (hasNameConflict(info)) {
                Logger.info(TAG, " conflict. rename...");
                // Group 1 is the quoted name and group 3 a single-digit suffix. find searches
                // anywhere, so "Old PC (4)" also counts for "PC". A name without a suffix counts
                // as 1, so one plain clash gives " (2)".
                Pattern p = Pattern.compile("(" + Pattern.quote(info.getName()) + ")" + "( \\((\\d)\\))?");
                for (DeviceInfo device : devices.values()) {                
                    Matcher m = p.matcher(device.getName());
                    boolean b = m.find();
                    if (b) {
                        numMax = Math.max(numMax, m.group(3) == null ? 1 : 
                                            Integer.parseInt(m.group(3)));
                        Logger.info(TAG, " found conflict: " + device);
                        if (mName.isEmpty()) {
                            mName = m.group(1);
                        }
                    }
                }
            } else {
                Logger.info(TAG, " no conflict");
            }
            
            if (numMax > 0) {
                numMax++;
                info.setName(mName + " (" + numMax + ")");
                Logger.info(TAG, " => Rename for conflict: " + info.getName());        
            } else {
                renamed = false;
                Logger.info(TAG, " => No rename");
            }
        }
        
        if (renamed) {
            Logger.info(TAG, "sync rename to server: " + info);
            Adm.ClientMessage req = ProtobufHelper.buildSetTsDeviceNameRequest(
                        AppState.getInstance().mainController.getUserToken(), info, info.getName());
            // Sent with a null callback, so the outcome of the rename is never checked here.
            RemoteRequestHandler.getInstance().sendClientMessage(req, null);
        }
        
        return renamed;
    }
    
    /**
     * Setting online first makes updateDevice send ACCEPT when the uid is already in the table.
     * The sendPairingMessage failure path can later turn online back off.
     */
    public void acceptDevice(DeviceInfo info) {
        Logger.info(TAG, "acceptDevice: " + info);
        info.setOnline(true);
        updateDevice(info, true);
        if (AppState.getInstance().uiHandler != null) {
            Message msg = AppState.getInstance().uiHandler.obtainMessage(14);
            AppState.getInstance().uiHandler.sendMessage(msg);            
        }        
    }
        
    /**
     * Empty strings and sizes of zero or less leave fields unchanged. Sizes go through
     * UiUtils.formatSize and are stored as its two parts joined by a space.
     */
    public void applyPayloadInfo(DeviceInfo device, TsPayload.DeviceInfo payload) {
        if (payload.getCpuName() != null && !payload.getCpuName().isEmpty())
            device.setDisplayName(payload.getCpuName());
        if (payload.getRamSize() > 0) {
            Pair<String, String> pair = UiUtils.formatSize(payload.getRamSize(), 2);
            device.setSerialNumber(pair.first + " " + pair.second);
        }
        if (payload.getStorage() > 0) {
            Pair<String, String> pair = UiUtils.formatSize(payload.getStorage(), 2);
            device.setVendor(pair.first + " " + pair.second);
        }
        if (payload.getOsName() != null && !payload.getOsName().isEmpty())
            device.setAlias(payload.getOsName());
        
        // Port and risk flag 1 always change together: disabled mode gives port 0 with the flag
        // set, and any other mode gives port 1 with the flag cleared.
        if (payload.getProtectionMode() == TsPayload.DeviceInfo.ProtectionMode.DISABLED_MODE) {
            device.setPort(0);
            device.addRiskFlags(1);
        } else {
            device.setPort(1);
            device.removeRiskFlags(1);
        }
        
        // Zero days is applied, while a negative value leaves the index unchanged.
        if (payload.getProtectionDays() >= 0)
            device.setIndex(payload.getProtectionDays());
    }
    
    /**
     * Returns the existing object when the uid is known, so the merge changes the live entry in
     * place before syncDevicesFromServer passes it to updateDevice.
     */
    public DeviceInfo mergeServerDevice(Adm.TsDeviceInfo info) {
        DeviceInfo device; 
        if (devices.containsKey(String.valueOf(info.getTsDeviceId()))) {
            device = devices.get(String.valueOf(info.getTsDeviceId()));
        } else {
            // new device
            device = new DeviceInfo();
            device.setUid(String.valueOf(info.getTsDeviceId()));
        }
        
        device.setOnline(info.getPairingStatus() == Adm.TsDeviceInfo.PairingStatus.PAIRED);
        // Status follows the server's online flag: 16384 when offline and 8192 when online.
        // loadDevicesFromDb only overwrites status while it is 16384.
        if (!info.getOnline()) {
            device.setStatus(16384);
        } else {
            device.setStatus(8192);
        }
        device.setName(info.getTsDeviceName());
        Logger.info(TAG, " from server: " + device);
        // Runs after the server name is set and before the other fields. A clash with a new uid
        // can rename the device and send that name to the server.
        resolveNameConflict(device);
        
        if (info.getOsName() != null && !info.getOsName().isEmpty())
            device.setAlias(info.getOsName());
        if (info.getCpuName() != null && !info.getCpuName().isEmpty())
            device.setDisplayName(info.getCpuName());
        if (info.getRamSize() > 0) {
            Pair<String, String> pair = UiUtils.formatSize(info.getRamSize(), 2);
            device.setSerialNumber(pair.first + " " + pair.second);
        }
        if (info.getStorage() > 0) {
            Pair<String, String> pair = UiUtils.formatSize(info.getStorage(), 2);
            device.setVendor(pair.first + " " + pair.second);
        }
        if (info.getTsUserName() != null)
            device.setModel(info.getTsUserName());
                                    
        // An empty product name gives PRODUCT_PCSAFE and protocol version "1", whatever the
        // product version field holds.
        if (!info.getProductName().isEmpty()) {
            device.setProduct(parseProductType(info.getProductName()));
        } else {
            device.setProduct(DeviceInfo.Product.PRODUCT_PCSAFE);
        }
        
        if (!info.getProductName().isEmpty()) {
            device.setProtocolVersion(info.getProductVersion());
        } else {
            device.setProtocolVersion("1");
        }
        
        return device;
    }
    
    /**
     * Turns on demo mode and adds four devices, uids 101 to 104, each with its own name resource
     * and the same sample values. updateDevice is called without sync, so no pairing message goes
     * out, but each device is queued for saving to the database.
     */
    public void loadDemoDevices() {
        demoMode = true;
        
        for (int i = 101; i < 105; i++) {
            DeviceInfo device = new DeviceInfo();
            switch (i) {
            case 101:
                device.setName(context.getString(R.string.demo_device_name));
                break;
                
            case 102:
                device.setName(context.getString(R.string.demo_device_name_2));
                break;
                
            case 103:
                device.setName(context.getString(R.string.demo_device_name_3));
                break;
                
            case 104:
                device.setName(context.getString(R.string.demo_device_name_4));
                break;
            }
            device.setUid(String.valueOf(i));
            device.setProduct(DeviceInfo.Product.PRODUCT_PCSAFE);
            device.setStatus(8192);            
            device.setDeviceType(1);
            device.setOnline(true);
            device.setVendor("360 GB");
            device.setAlias("Windows 10 Pro");
            device.setDisplayName("Intel(R) Core(TM) i7-4770HQ CPU @ 2.20GHz");
            device.setSerialNumber("8 GB");
            device.setPort(1);
            device.setRiskFlags(0);
            device.setProtocolVersion("1000");
            device.setIndex(365);
            
            DeviceInfo.DiskInfo[] list = new DeviceInfo.DiskInfo[2];
            list[0] = new DeviceInfo.DiskInfo();
            list[0].name = "C";
            // Sizes use the same total and used fields that toDiskInfos fills, so the sample disks
            // draw like real ones.
            list[0].total = 300 * 1024;
            list[0].used = 200 * 1024;
            list[1] = new DeviceInfo.DiskInfo();
            list[1].name = "D";
            list[1].total = 60 * 1024;
            list[1].used = 6 * 1024;
            device.setDisks(list);
            
            DeviceInfo.BootTimeInfo[] list2 = new DeviceInfo.BootTimeInfo[3];
            list2[0] = new DeviceInfo.BootTimeInfo();
            // Boot dates are in seconds: now minus 172800 (two days), now minus 86400 (one day),
            // and now.
            list2[0].date = System.currentTimeMillis() / 1000 - 2 * 24 * 60 * 60;
            list2[0].time = 60;
            list2[1] = new DeviceInfo.BootTimeInfo();
            list2[1].date = System.currentTimeMillis() / 1000 - 1 * 24 * 60 * 60;
            list2[1].time = 40;            
            list2[2] = new DeviceInfo.BootTimeInfo();
            list2[2].date = System.currentTimeMillis() / 1000;
            list2[2].time = 14;
            
            device.setBootTimes(list2);
            device.setIp("9.0.0.1069");
            // The version field holds the current time, formatted with the app's time_format
            // string in the default locale.
            device.setVersion(String.format("%s", new SimpleDateFormat(AppState.getInstance().application.
                        getString(R.string.time_format), Locale.getDefault()).
                        format(Long.valueOf(System.currentTimeMillis()))));
            
            AppState.getInstance().deviceManager.updateDevice(device, false);
        }        
    }
}
