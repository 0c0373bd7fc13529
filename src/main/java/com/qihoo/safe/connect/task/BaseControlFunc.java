/*
 * Runs a remote control session for a device. A connect query asks the server whether the device
 * is already under control, and the reply leads to one of three paths: a control request is
 * issued, a stored session's pending serial is queried, or an error reaches the caller's callback.
 * executeCommand is the entry point and routes each ControlCommand, after checking its arguments,
 * to startControl, releaseControl, stopControl, dispatchResult or finishCheck. Per-device state is
 * shared through the callbacks map (uid to callback), the task results and key locks of the base
 * class, and the device's active status under this task's category. Granted control starts a
 * monitor keyed "control_message"; stopping locks the key, clears local state, sends a cancel and
 * then a release.
 */
package com.qihoo.safe.connect.task;

import android.os.Handler;
import android.os.Message;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.MessageManager;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qh.connect.Common;
import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;

public abstract class BaseControlFunc extends BaseTaskFunc {

    /**
     * Turns a monitoring timeout into a busy error for the device: a code 0 result with the busy
     * text goes out through the connection controller's dispatchCommand. A uid the device manager
     * no longer knows is only logged.
     */
    private static class TimeoutListener implements MessageManager.TimeoutListener {

        @Override
        public void onTimeout(String uid) {
            Logger.debug("Connect.BaseControlFunc", "Control Timeout on " + uid);
            DeviceInfo device = AppState.getInstance().deviceManager.getDevice(uid);
            if (device != null) {
                ResponseCallback.Result result = new ResponseCallback.Result();
                result.code = 0;
                result.message = AppState.getInstance().application.getString(R.string.error_response_ts_busy);
                AppState.getInstance().connectionController.dispatchCommand(device, result);
            }
        }
    }

    /**
     * Every instance gets a five minute timeoutMillis (5 * 60 * 1000 = 300000 ms) and a single
     * TimeoutListener. That list is what sendControlRequest passes to the scan controller once
     * control is granted.
     */
    public BaseControlFunc(ActionController.ActionType actionType) {
        super(actionType);
        this.timeoutMillis = 5 * 60 * 1000;

        timeoutListeners = new ArrayList<>();
        timeoutListeners.add(new TimeoutListener());
    }


    @Override
    public void executeCommand(ActionController.ControlCommand command, DeviceInfo device, Object... args) {
        // Each command checks the exact count and types of args before casting, so a wrong call
        // fails with IllegalArgumentException rather than a ClassCastException or index error.
        // Commands not listed here are ignored.
        switch (command) {
            case CONTROL_START_COMMAND:
                // The Handler receives the waiting-progress message while control is requested,
                // and the ResponseCallback receives the final result.
                if (args.length != 2 || !(args[0] instanceof Handler) || !(args[1] instanceof ResponseCallback))
                    throw new IllegalArgumentException();

                startControl(device, (Handler) args[0], (ResponseCallback) args[1]);
                break;
            case RELEASE_CONTROL_COMMAND:
                if (args.length != 1 || !(args[0] instanceof ResponseCallback))
                    throw new IllegalArgumentException();

                releaseControl(device, (ResponseCallback) args[0]);
                break;
            case CANCEL_CONTROL_COMMAND:
                if (args.length != 1 || !(args[0] instanceof ResponseCallback))
                    throw new IllegalArgumentException();

                stopControl(device, (ResponseCallback) args[0]);
                break;
            // SCAN_COMMAND carries a finished Result rather than a callback and is routed the same
            // way a server status reply would be.
            case SCAN_COMMAND:
                if (args.length != 1 || !(args[0] instanceof ResponseCallback.Result))
                    throw new IllegalArgumentException();

                dispatchResult(device, (ResponseCallback.Result) args[0]);
                break;
            case STOP_COMMAND:
                if (args.length != 1 || !(args[0] instanceof ResponseCallback))
                    throw new IllegalArgumentException();

                finishCheck(device, (ResponseCallback) args[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the per-device TaskResult for the given task. Callers set its counter right after,
     * either from the stored or fresh serial or from the server message header.
     */
    protected abstract TaskResult createState(TaskType task);

    /**
     * Set as the payload of a code 0 result when a connect reply arrives for a locked key, so the
     * caller can tell a cancelled start from a server error.
     */
    public static final Integer CONTROL_PAYLOAD = 45057;

    /**
     * Passed to the scan controller's startMonitor together with the control monitor.
     */
    private List<MessageManager.TimeoutListener> timeoutListeners;

    protected TaskType[] taskTypes = null;
    /**
     * Holds one callback per device uid: registerCallback replaces any earlier one, and
     * removeDeviceResult drops it. clearControl, dispatchResult and handleResponse look callbacks
     * up here.
     */
    protected Map<String, ResponseCallback> callbacks = new HashMap<>();

    public void startControl(final DeviceInfo device, final Handler handler,
                             final ResponseCallback callback) {
        // The device is marked connecting, its key unlocked (undoing a lock from stopControl) and
        // the callback registered before anything is sent, so later replies and clearControl find
        // the callback.
        if (device != null) {
            device.putActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_CONNECTING);
            unlockKey(device.getUid());
            registerCallback(device, callback);
        }

        // onStart runs even for a null device, just before the null case reports an empty Result.
        if (callback != null)
            callback.onStart();

        if (device == null) {
            if (callback != null)
                callback.onResult(new ResponseCallback.Result());

            Logger.warn("Connect.BaseControlFunc", "start(), Null device info");
        } else if (AppState.getInstance().mainController != null && AppState.getInstance().mainController.getToken() != null) {
            // The token is needed to build the query; from here the outcome arrives later through
            // the reply handler.
            sendConnectRequest(device, handler, callback);
        } else {
            // Without a login token nothing is sent: the connecting state is dropped and the
            // callback gets code 0 with the login error, as releaseControl does.
            ResponseCallback.Result result = new ResponseCallback.Result();
            result.message = AppState.getInstance().application.getString(R.string.error_response_login);
            clearControl(device, result);
        }
    }

    /**
     * The order matters. The active status is removed first, then the result reaches the
     * still-registered callback, and only then removeDeviceResult stops the monitor and
     * unregisters the callback. With a null result the state is cleared without telling anyone,
     * which is how releaseControl and stopControl use it.
     */
    public void clearControl(DeviceInfo device, final ResponseCallback.Result result) {
        device.removeActiveStatus(getCategory());
        if (result != null && callbacks.containsKey(device.getUid()) && callbacks.get(device.getUid()) != null) {
            callbacks.get(device.getUid()).onResult(result);
        }
        removeDeviceResult(device);
        Logger.debug("Connect.BaseControlFunc", "clearControl(): " + getCategory());
    }

    protected void sendConnectRequest(final DeviceInfo device, final Handler handler, final ResponseCallback callback) {
        // Picks the query serial: a stored result's pendingCount wins. Otherwise the serial kept
        // in preferences by an unfinished control request is used, or a fresh one when that
        // preference reads 0.
        int serialId;
        if (getResult(device.getUid()) != null) {
            serialId = getResult(device.getUid()).pendingCount;
        } else {
            serialId = PreferencesHelper.getConnectInt(AppState.getInstance().application, "pref_k_control_connecting_serial_id", 0);
            if (serialId == 0) {
                serialId = UiUtils.generateSerialId();
            }
        }
        // Asks the server for the device's control status; the reply handler below chooses between
        // requesting control, resuming, and reporting an error.
        Adm.ClientMessage msg = ProtobufHelper.buildQueryControlStatusCommand(AppState.getInstance().mainController.getToken(), device, serialId, AppState.getInstance().application);

        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                ResponseCallback.Result result = new ResponseCallback.Result();
                // Any reply moves the device from connecting to standby before it is examined.
                device.setActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_STANDBY);
                // A key locked by stopControl short-circuits the reply: the callback gets code 0
                // with CONTROL_PAYLOAD and nothing is parsed. This keeps a start that was
                // cancelled in flight from going on to request control.
                if (isLocked(device.getUid())) {
                    result.code = 0;
                    result.payload = CONTROL_PAYLOAD;
                    if (callback != null)
                        callback.onResult(result);
                } else {
                    // parseServerMessage fills result.code. Only code 1 is examined further, and a
                    // code 0 from any step ends at the shared check at the bottom.
                    Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                    if (result.code == 1) {
                        if (serverMessage.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK
                                && serverMessage.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            // Only the first parsed control message decides the outcome.
                            List<?> responses = (List<?>) ProtobufHelper.parseControlMessages(serverMessage.getTsPayloadCtx().getTsPayloadsList(), null, result).first;
                            if (result.code != 0) {
                                TsPayload.TsMessage message = (TsPayload.TsMessage) responses.get(0);
                                switch (message.getControl().getType()) {
                                    case STATUS_NOT_UNDER_CONTROL: {
                                        // Not yet controlled. The counter comes from the
                                        // preference, or a fresh serial is written back, so the
                                        // preference holds it while the request is outstanding. A
                                        // connect query made meanwhile without a stored result
                                        // reads the same key and reuses that serial.
                                        TaskResult state = createState(currentTask);

                                        state.counter = PreferencesHelper.getConnectInt(AppState.getInstance().application, "pref_k_control_connecting_serial_id", 0);
                                        if (state.counter == 0) {
                                            state.counter = UiUtils.generateSerialId();
                                            PreferencesHelper.putConnectInt(AppState.getInstance().application, "pref_k_control_connecting_serial_id", state.counter);
                                        }

                                        addResult(device.getUid(), state);

                                        // The handler is optional. It gets a progress message with
                                        // the waiting text before the blocking request below.
                                        if (handler != null) {
                                            Message msg = handler.obtainMessage(28681);
                                            msg.obj = AppState.getInstance().application
                                                    .getString(R.string.progress_waiting_text);
                                            handler.sendMessage(msg);
                                        }
                                        // This call blocks for up to 30 seconds, and its result
                                        // replaces the query's. The preference is reset to 0 only
                                        // afterwards. A code 1 leaves the device in standby with
                                        // monitoring started; a code 0 is reported by the shared
                                        // check below.
                                        result = sendControlRequest(device, state.counter);
                                        PreferencesHelper.putConnectInt(AppState.getInstance().application, "pref_k_control_connecting_serial_id", 0);
                                        break;
                                    }
                                    // Already controlled. The result is forced to code 1, and a
                                    // state is added only when none is stored, using the message
                                    // header's serial as its counter.
                                    case STATUS_UNDER_CONTROL:
                                        result.code = 1;

                                    {
                                        TaskResult state = null;
                                        if (getResult(device.getUid()) == null) {
                                            if (state == null) {
                                                state = createState(currentTask);
                                                state.counter = message.getHeader().getSerial();
                                            }

                                            addResult(device.getUid(), state);
                                        }
                                    }
                                    // A pendingCount of 0 hands the session to dispatchResult,
                                    // which with code 1 starts the scan. A non-zero pendingCount
                                    // (releaseControl and stopControl store their serial there) is
                                    // checked through queryStatus. A code 1 answer goes to the
                                    // callback here and a code 0 answer through the shared check,
                                    // so the callback hears the outcome either way.
                                    if (getResult(device.getUid()).pendingCount == 0) {
                                        dispatchResult(device, result);
                                    } else {
                                        result = queryStatus(device, getResult(device.getUid()).pendingCount);
                                        if (callback != null && result.code == 1) {
                                            callback.onResult(result);
                                        }
                                    }
                                    break;
                                    // Each refusal gets code 0 and its own message, which the
                                    // shared check below delivers.
                                    case STATUS_INACTIVE_SESSION:
                                        Logger.warn("Connect.BaseControlFunc", "Wrong type: " + message.getControl().getType());
                                        result.code = 0;
                                        result.message = AppState.getInstance().application
                                                .getString(R.string.error_response_inactive_session);
                                        break;
                                    case CONTROL_TS_BUSY:
                                        Logger.warn("Connect.BaseControlFunc", "Wrong type: " + message.getControl().getType());
                                        result.code = 0;
                                        result.message = AppState.getInstance().application
                                                .getString(R.string.error_response_ts_busy);
                                        break;
                                    case CONTROL_TS_BUSY_TOOL_INSTALL:
                                        Logger.warn("Connect.BaseControlFunc", "Wrong type: " + message.getControl().getType());
                                        result.code = 0;
                                        result.message = AppState.getInstance().application
                                                .getString(R.string.error_response_ts_busy_tool_install);
                                        break;
                                    default:
                                        Logger.warn("Connect.BaseControlFunc", "Wrong type: " + message.getControl().getType());
                                        result.code = 0;
                                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                                }
                            }
                        } else {
                            // A reply that is not ISSUE_COMMAND_OK, or that carries no payloads,
                            // is treated as a generic error.
                            Logger.warn("Connect.BaseControlFunc", "Wrong type: " + serverMessage.getTsPayloadCtx().getType());
                            result.code = 0;
                            result.message = AppState.getInstance().application.getString(R.string.response_error);
                        }
                    }

                    // This is the shared exit for every failure above. The connecting or standby
                    // status is removed and the callback gets the code 0 result, but the callback
                    // stays registered.
                    if (result.code == 0) {
                        device.removeActiveStatus(getCategory());
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the request for control and turns the asynchronous reply into a return value: the
     * caller waits on result's monitor for at most 30 seconds. The shared flag covers both orders.
     * A reply that lands before the wait starts skips the wait, and the flag set after waiting
     * makes a late reply return without touching result.
     */
    private ResponseCallback.Result sendControlRequest(final DeviceInfo device, final int serialId) {
        final ResponseCallback.Result result = new ResponseCallback.Result();
        final boolean[] replied = new boolean[1];

        Adm.ClientMessage clientMsg = ProtobufHelper.buildGetControlCommand(AppState.getInstance().mainController.getToken(), device, serialId, AppState.getInstance().application);

        RemoteRequestHandler.getInstance().sendClientMessage(clientMsg, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                // The reply is read under the result's monitor, which wakes the 30 second wait in
                // the caller. A reply after the caller stopped waiting changes nothing.
                synchronized (result) {
                    if (replied[0]) {
                        return;
                    }
                    Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.TS_PAYLOAD, result);

                    if (result.code == 1) {
                        if (serverMessage.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK
                                && serverMessage.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            // Success requires the reply to carry CONTROL_NOT_READY. Only then
                            // does monitoring start on the uid under "control_message", with
                            // values of 300000 and 10000 ms and this task's timeout listeners.
                            // stopControl and removeDeviceResult stop the monitor under that same
                            // key.
                            ProtobufHelper.parseControlMessages(serverMessage.getTsPayloadCtx().getTsPayloadsList(), TsPayload.Control.Type.CONTROL_NOT_READY, result);
                            if (result.code == 1) {
                                AppState.getInstance().scanController.startMonitor(device.getUid(), 5 * 60 * 1000, 10 * 1000, "control_message", timeoutListeners);
                            }
                        }

                    }

                    replied[0] = true;
                    result.notify();
                }
            }
        });

        synchronized (result) {
            try {
                if (!replied[0]) {
                    // On timeout, result keeps whatever code it had. An interrupt is swallowed,
                    // and result is returned the same way.
                    result.wait(30 * 1000);
                }
            } catch (InterruptedException e) {

            }
            replied[0] = true;
            return result;
        }
    }


    /**
     * Local state is dropped before the release is sent. The new serial goes onto a stored state's
     * pendingCount, and clearControl with a null result then removes that state and the registered
     * callback without notifying it. Only the callback passed in hears the release outcome.
     */
    protected void releaseControl(final DeviceInfo device, final ResponseCallback callback) {
        if (callback != null)
            callback.onStart();

        final ResponseCallback.Result result = new ResponseCallback.Result();

        TaskResult state = getResult(device.getUid());
        int serialId = UiUtils.generateSerialId();
        if (state != null) {
            state.pendingCount = serialId;
        }
        clearControl(device, null);


        // Without a token nothing is sent and the callback gets code 0 with the login error. The
        // local state is already gone at this point.
        if (AppState.getInstance().mainController.getToken() == null) {
            result.code = 0;
            result.message = AppState.getInstance().application
                    .getString(R.string.error_response_login);
            if (callback != null)
                callback.onResult(result);
            return;
        }

        Adm.ClientMessage clientMsg = ProtobufHelper.buildReleaseControlCommand(AppState.getInstance().mainController.getToken(), device, serialId);

        RemoteRequestHandler.getInstance().sendClientMessage(clientMsg, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.TS_PAYLOAD, result);
                if (result.code == 1) {
                    if (serverMessage.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK
                            && serverMessage.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                        // Only the "control_message" payload is examined. CONTROL_RELEASE_OK ends
                        // the loop with code 1, and any other control type sets code 0 with the
                        // generic error. The callback is called once, after the loop, whatever the
                        // outcome.
                        for (Common.TsPayload payload : serverMessage.getTsPayloadCtx().getTsPayloadsList()) {
                            if (payload.getKey().equals("control_message")) {
                                result.message = AppState.getInstance().application.getString(R.string.response_error);

                                TsPayload.TsMessage response = ProtobufHelper.parseTsMessage(payload.getValue(), TsPayload.TsMessage.Type.CONTROL, result);
                                if (result.code == 1) {
                                    if (response.getControl().getType() == TsPayload.Control.Type.CONTROL_RELEASE_OK) {
                                        break;
                                    } else {
                                        result.code = 0;
                                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                                    }
                                }
                            }
                        }
                    }
                }

                if (callback != null)
                    callback.onResult(result);
            }
        });
    }

    public void stopControl(final DeviceInfo device, final ResponseCallback callback) {
        // Locking first makes a connect reply that is still in flight answer with CONTROL_PAYLOAD
        // instead of requesting control; the next startControl unlocks the key.
        lockKey(device.getUid());     //lock this key for control cancel operation
        if (callback != null) {
            callback.onStart();
        }

        // Only onResult is passed through. releaseControl calls onStart itself, and the empty
        // onStart keeps the caller from getting a second onStart.
        ResponseCallback forwarder = new ResponseCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Result result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

        };
        // The monitor and the local state are cleared before the cancel is sent, so nothing local
        // waits on its reply.
        AppState.getInstance().scanController.stopMonitor(device.getUid(), "control_message");   //stop scan
        clearControl(device, null);

        final ResponseCallback.Result statusResult = new ResponseCallback.Result();

        TaskResult state = getResult(device.getUid());
        // The cancel serial is stored as pendingCount on a stored state, so a later connect query
        // checks that serial through queryStatus.
        int serialId = UiUtils.generateSerialId();
        if (state != null) {
            state.pendingCount = serialId;
        }

        Adm.ClientMessage msg = ProtobufHelper.buildCancelControlCommand(AppState.getInstance().mainController.getToken(), device, serialId);

        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                Adm.ServerMessage serverMessage = ProtobufHelper.parseServerMessage(data, Adm.ServerMessage.Type.TS_PAYLOAD, statusResult);
                if (statusResult.code == 1) {
                    if (serverMessage.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK
                            && serverMessage.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                        ProtobufHelper.parseControlMessages(serverMessage.getTsPayloadCtx().getTsPayloadsList(), TsPayload.Control.Type.CANCEL_REQUEST_OK, statusResult);
                    }
                }

                // The cancel reply is checked against CANCEL_REQUEST_OK into statusResult, but the
                // release follows whatever that holds. The release result is what the caller's
                // callback receives.
                releaseControl(device, forwarder);
            }
        });
    }

    public void cancelAllControls(boolean wait) {
        // Uids are copied under the results lock, and the cancels run on the copy because they
        // change per-device state. With wait true each device can block for up to 30 seconds, so
        // three devices can take up to 90 seconds.
        Set<String> uidSet = new HashSet<>();
        synchronized (results) {
            uidSet.addAll(results.keySet());
        }
        for (String uid : uidSet) {
            cancelControl(uid, wait);
        }
    }

    public void cancelControl(final String uid, final boolean wait) {
        // finishCheck runs first with a callback that ignores its result, then stopControl runs.
        // With wait true the caller blocks until stopControl's callback fires after the release
        // reply, or until 30 seconds pass; the flag covers a reply that arrives before the wait
        // starts. An unknown uid does nothing.
        final Object lock = new Object();
        final boolean[] replied = new boolean[1];
        final DeviceInfo device = AppState.getInstance().deviceManager.getDevice(uid);
        if (device != null) {
            finishCheck(device, new ResponseCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onResult(ResponseCallback.Result result) {
                }
            });
            stopControl(device, new ResponseCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Result result) {
                    if (wait) {
                        synchronized (lock) {
                            replied[0] = true;
                            lock.notify();
                        }
                    }
                }
            });
            if (wait) {
                synchronized (lock) {
                    try {
                        if (!replied[0]) {
                            lock.wait(30 * 1000);
                        }
                    } catch (InterruptedException e) {

                    }
                }
            }
        }
    }

    private void dispatchResult(DeviceInfo device, ResponseCallback.Result result) {
        // A code 0 result goes to the registered callback. If none is registered, a warning is
        // logged and the passed result is overwritten with code 0 and that text, which whoever
        // holds it will see.
        if (result.code == 0) {
            if (callbacks.containsKey(device.getUid()) && callbacks.get(device.getUid()) != null) {
                callbacks.get(device.getUid()).onResult(result);
            } else {
                Logger.warn("Connect.BaseControlFunc", "Cannot find callback in DevicesCallback");

                result.code = 0;
                result.message = "Cannot find callback in DevicesCallback";
            }
        } else {
            // Any non-zero code starts the scan with the registered callback, which is null when
            // none is registered.
            startScan(device, callbacks.get(device.getUid()));
        }
    }

    /**
     * Only a task with a callback registered for the device takes the response.
     */
    public void handleResponse(DeviceInfo device, ResponseCallback.Result result) {
        if (callbacks.containsKey(device.getUid())) {
            dispatchResult(device, result);
        }
    }

    /**
     * A disabled key is locked, so a connect response for it is not taken (see sendConnectRequest).
     */
    public void setEnabled(String key, boolean enable) {
        if (enable) {
            unlockKey(key);
        } else {
            lockKey(key);
        }
    }

    /**
     * Applies setEnabled(key, enable) to every uid that has a stored result, while holding the
     * results lock.
     */
    public void setEnabled(boolean enable) {
        synchronized (results) {
            for (String uid : results.keySet()) {
                setEnabled(uid, enable);
            }
        }
    }

    @Override
    public void removeDeviceResult(DeviceInfo device) {
        // The control monitor is stopped before the base removal, and the callback is unregistered
        // last.
        AppState.getInstance().scanController.stopMonitor(device.getUid(), "control_message");

        super.removeDeviceResult(device);
        unregisterCallback(device);
    }

    /**
     * Synchronized on the instance; a second registration for the same uid replaces the first.
     */
    protected synchronized void registerCallback(DeviceInfo device, ResponseCallback callback) {
        callbacks.put(device.getUid(), callback);
        Logger.debug("Connect.BaseControlFunc", "registerCallback: " + device.getUid() + " - " + callback);
    }

    protected synchronized void unregisterCallback(DeviceInfo device) {
        if (callbacks.containsKey(device.getUid()))
            callbacks.remove(device.getUid());

        Logger.debug("Connect.BaseControlFunc", "unregisterCallback: " + device.getUid());
    }

    /**
     * Called from dispatchResult for a non-zero code, with the device's registered callback, which
     * may be null.
     */
    protected abstract void startScan(DeviceInfo device, ResponseCallback task);

    /**
     * Called inside the connect reply with the stored pendingCount. A code 1 result is passed to
     * the callback, and a code 0 result ends the start attempt with the device's status removed.
     */
    protected abstract ResponseCallback.Result queryStatus(DeviceInfo device, int serialId);

    /**
     * Reached from STOP_COMMAND and from cancelControl, where it runs before stopControl.
     */
    protected abstract void finishCheck(DeviceInfo deviceInfo, ResponseCallback callback);
}
