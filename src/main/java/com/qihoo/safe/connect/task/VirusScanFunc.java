/*
 * Runs the remote virus scan workflow for a device: starting a scan, cancelling it, cleaning found
 * malware or skipping the clean, and polling its state. Each step builds a protobuf command and
 * sends it through RemoteRequestHandler. The reply handler checks that the server accepted the
 * command and that the first state payload matches the expected state, then updates the device's
 * active status for this category and reports to the callback. Per-device VirusScanState records
 * from createState carry the pending serial number, the malware items and the ignored ids.
 * startScan registers a monitor with the scan controller that finishCheck later stops.
 */
package com.qihoo.safe.connect.task;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.DeviceStatus;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.ProtobufHelper;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import qh.connect.adm.Adm;
import qh.connect.adm.TsPayload;

public class VirusScanFunc extends BaseControlFunc {
    /**
     * Scan type sent with the quick scan command; fixed at construction.
     */
    protected TsPayload.VirusScan.Type scanType;

    public VirusScanFunc(ActionController.ActionType category, TsPayload.VirusScan.Type type) {
        super(category);
        this.scanType = type;
    }

    /**
     * FINISH and REPAIR need exactly one ResponseCallback argument, and a wrapper made by
     * dispatchCommand also passes this check. REPAIR_IGNORE takes no checked arguments, and every
     * other command goes to BaseControlFunc.
     */
    @Override
    public void executeCommand(ActionController.ControlCommand command, DeviceInfo deviceInfo, Object... args) {
        switch (command) {
            case FINISH_COMMAND:
                if (args.length != 1 || !(args[0] instanceof ResponseCallback)) {
                    throw new IllegalArgumentException();
                }

                finishScan(deviceInfo, (ResponseCallback) args[0]);
                break;

            case REPAIR_COMMAND:
                if (args.length != 1 || !(args[0] instanceof ResponseCallback)) {
                    throw new IllegalArgumentException();
                }

                triggerRepair(deviceInfo, (ResponseCallback) args[0]);
                break;

            case REPAIR_IGNORE_COMMAND:
                ignoreRepairCommand(deviceInfo);
                break;

            default:
                super.executeCommand(command, deviceInfo, args);
                break;
        }
    }

    @Override
    protected void startScan(DeviceInfo deviceInfo, ResponseCallback callback) {
        // The cast needs the stored record to be a VirusScanState, which createState supplies; a
        // record of another type would throw ClassCastException.
        VirusScanState state = (VirusScanState) getResult(deviceInfo.getUid());
        int sn = UiUtils.nextSerialNumber();

        // With no record for the device nothing is sent and the callback is never called.
        if (state != null) {
            Adm.ClientMessage msg = ProtobufHelper.buildVirusQuickScanCommand(
                    AppState.getInstance().mainController.getClientInfo(), deviceInfo, sn, this.scanType);

            RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {

                @Override
                public void onResponse(byte[] data) {
                    ResponseCallback.Result result = new ResponseCallback.Result();

                    qh.connect.adm.Adm.ServerMessage response = ProtobufHelper.parseServerMessage(data,
                            qh.connect.adm.Adm.ServerMessage.Type.TS_PAYLOAD, result);

                    // Only a reply that parseServerMessage marked with code 1 is inspected;
                    // otherwise result reaches the callback as that method left it.
                    if (result.code == 1) {
                        // When the command was not accepted or carried no payloads, code stays 1
                        // and the callback gets that result although no state was applied.
                        if (response.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK
                                && response.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                            List<TsPayload.TsMessage> payloads = ProtobufHelper.parseVirusStateMessages(
                                    response.getTsPayloadCtx().getTsPayloadsList(),
                                    TsPayload.VirusScan.Type.STATE_CHANGE, -1, result);

                            if (result.code == 1) {

                                // Only the first payload's state is checked.
                                if (payloads.get(0).getVirusScan().getState() == TsPayload.VirusScan.State.SCANNING) {
                                    // The serial number of this scan command is kept as
                                    // pendingCount only once the device confirms it is scanning.
                                    state.pendingCount = sn;
                                    deviceInfo.setActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_SCANNING);

                                    // The timeout is keyed by device uid plus "virus_scan_result".
                                    // finishCheck clears it under the same pair.
                                    AppState.getInstance().scanController.startMonitor(deviceInfo.getUid(),
                                            timeoutMillis, 10000,
                                            "virus_scan_result", timeoutCallbacks);

                                } else {
                                    Logger.error("Connect.BasePCSafeVirusScanFunc",
                                            "wrong device status - except:" + TsPayload.Examination.State.SCANNING
                                                    + " actual:" + payloads.get(0).getExamination().getState());

                                    result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                                    result.code = 0;
                                }
                            }
                        }

                        // Busy error codes map to the busy text; any other code-0 outcome ends
                        // with the generic response_error text.
                        if (result.code == 0) {
                            if (result.payload != null && (result.payload == TsPayload.TsMessage.ErrorCode.EXAM_IS_SCANNING
                                    || result.payload == TsPayload.TsMessage.ErrorCode.EXMA_IS_CLEANING)) {
                                result.message = AppState.getInstance().application.getString(
                                        R.string.error_response_ts_busy_examination);
                            } else {
                                result.message = AppState.getInstance().application.getString(
                                        R.string.response_error);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onResult(result);
                    }
                }
            });
        }
    }

    /**
     * Cancels a scan: sends onStart, stops both monitors, drops the record, then asks the device
     * to cancel.
     */
    @Override
    protected void finishCheck(DeviceInfo deviceInfo, ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
        }

        ResponseCallback.Result result = new ResponseCallback.Result();

        // Both the scan and the clean monitors are stopped, under the same uid and key pairs that
        // were used to start them.
        AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceInfo.getUid()), "virus_scan_result");
        AppState.getInstance().scanController.stopMonitor(String.valueOf(deviceInfo.getUid()), "virus_clean_result");

        // The record is removed before any reply arrives, so local state is gone even if the
        // device refuses the cancel.
        removeResult(deviceInfo.getUid());

        Adm.ClientMessage msg = ProtobufHelper.buildVirusCancelCommand(
                AppState.getInstance().mainController.getClientInfo(), deviceInfo, UiUtils.nextSerialNumber());

        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {

            @Override
            public void onResponse(byte[] data) {
                Adm.ServerMessage response = ProtobufHelper.parseServerMessage(data,
                        qh.connect.adm.Adm.ServerMessage.Type.TS_PAYLOAD, result);

                if (result.code == 1) {
                    if (response.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK
                            && response.getTsPayloadCtx().getTsPayloadsList().size() > 0) {
                        List<TsPayload.TsMessage> payloads = ProtobufHelper.parseVirusStateMessages(
                                response.getTsPayloadCtx().getTsPayloadsList(),
                                TsPayload.VirusScan.Type.STATE_CHANGE, -1, result);

                        if (result.code == 1) {

                            // Either STANDBY or PENDING counts as cancelled and sets the standby
                            // status; any other state becomes code 0 with the malformed text.
                            if (payloads.get(0).getVirusScan().getState() == TsPayload.VirusScan.State.STANDBY
                                    || payloads.get(0).getVirusScan().getState() == TsPayload.VirusScan.State.PENDING) {

                                deviceInfo.setActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_STANDBY);
                            } else {
                                result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                                result.code = 0;
                            }
                        }
                    }
                }

                // Unlike startScan, this mapping also runs for parse failures: busy codes give the
                // busy text, ILLEGAL_COMMAND gives the cancel error text, and anything else gives
                // the generic text.
                if (result.code == 0) {
                    if (result.payload != null && (result.payload == TsPayload.TsMessage.ErrorCode.EXAM_IS_SCANNING
                            || result.payload == TsPayload.TsMessage.ErrorCode.EXMA_IS_CLEANING)) {

                        result.message = AppState.getInstance().application.getString(
                                R.string.error_response_ts_busy_examination);
                    } else if (result.payload != null
                            && result.payload == TsPayload.TsMessage.ErrorCode.ILLEGAL_COMMAND) {

                        result.message = AppState.getInstance().application.getString(R.string.error_cancel);
                    } else {
                        result.message = AppState.getInstance().application.getString(R.string.response_error);
                    }
                }

                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Sets the stored type to SCAN_VIRUS_TASK; a device with no record is left alone. getResult
     * re-enters the lock on results, which is allowed.
     */
    private void markScanTask(DeviceInfo deviceInfo) {
        synchronized (results) {
            if (results.containsKey(deviceInfo.getUid())) {
                VirusScanState state = (VirusScanState) getResult(deviceInfo.getUid());

                state.taskType = BaseTaskFunc.TaskType.SCAN_VIRUS_TASK;
            }
        }
    }

    /**
     * Collects ids of found malware items, skipping ignored ones. Example: items a, b and c with b
     * ignored give [a, c]; no record or no items give an empty list.
     */
    protected List<String> getMalwareIds(DeviceInfo deviceInfo) {
        VirusScanState scanState = (VirusScanState) getResult(deviceInfo.getUid());
        List<String> ids = new ArrayList<>();

        if (scanState != null && scanState.malwareItems != null) {

            for (TsPayload.MalwareItem item : scanState.malwareItems) {
                if (scanState.ignoreIds != null && scanState.ignoreIds.contains(item.getId())) {
                    continue;
                }

                ids.add(item.getId());
            }
        }
        return ids;
    }

    /**
     * Sends a clean command with 0 where triggerRepair passes a fresh serial. No reply is
     * handled, so the device's active status is not updated here.
     */
    protected void ignoreRepairCommand(DeviceInfo deviceInfo) {
        if (hasResult(deviceInfo.getUid())) {
            // Nothing is sent unless both the main controller and its client info exist.
            if (AppState.getInstance().mainController != null && AppState.getInstance().mainController.getClientInfo() != null) {
                List<String> ids = getMalwareIds(deviceInfo);
                Adm.ClientMessage msg = ProtobufHelper.buildVirusCleanCommand(AppState.getInstance().mainController.getClientInfo(),
                        deviceInfo, 0, ids);

                //Neglect response of this command
                RemoteRequestHandler.getInstance().sendClientMessage(msg, null);
            }
        }
    }

    protected void triggerRepair(DeviceInfo deviceInfo, ResponseCallback callback) {
        if (callback != null) {
            callback.onStart();
        }

        // The stored type becomes SCAN_VIRUS_TASK before cleaning. For PCWS devices,
        // getCurrentTask still reports it as TRASH_TASK.
        markScanTask(deviceInfo);

        ResponseCallback.Result result = new ResponseCallback.Result();
        VirusScanState state = null;

        List<String> ids = getMalwareIds(deviceInfo);

        // pendingCount is zeroed here and then replaced by the new serial number below.
        resetResult(deviceInfo.getUid());

        if (hasResult(deviceInfo.getUid())) {
            if (AppState.getInstance().mainController != null && AppState.getInstance().mainController.getClientInfo() != null) {
                state = (VirusScanState) getResult(deviceInfo.getUid());
                // The same serial number is stored in the record and sent in the clean command.
                state.pendingCount = UiUtils.nextSerialNumber();
                Adm.ClientMessage msg = ProtobufHelper.buildVirusCleanCommand(AppState.getInstance().mainController.getClientInfo(),
                        deviceInfo, state.pendingCount, ids);

                RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
                    @Override
                    public void onResponse(byte[] response) {
                        Adm.ServerMessage message = ProtobufHelper.parseServerMessage(response,
                                Adm.ServerMessage.Type.TS_PAYLOAD, result);

                        // No error text is chosen here: a parse failure or an unaccepted command
                        // reaches the callback as is, and only a non-CLEANING first state is
                        // turned into code 0 with the malformed text.
                        if (result.code == 1
                                && message.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK
                                && message.getTsPayloadCtx().getTsPayloadsList().size() > 0) {

                            List<TsPayload.TsMessage> payloads = ProtobufHelper.parseVirusStateMessages(
                                    message.getTsPayloadCtx().getTsPayloadsList(),
                                    TsPayload.VirusScan.Type.STATE_CHANGE, -1, result);

                            if (result.code == 1) {
                                if (payloads.get(0).getVirusScan().getState() == TsPayload.VirusScan.State.CLEANING) {
                                    deviceInfo.setActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_CLEANING);
                                } else {
                                    result.message = AppState.getInstance().application.getString(R.string.error_response_malformed);
                                    result.code = 0;
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                });
                // The success path returns here, so the error log and the bare result below run
                // only when the record or the client info is missing.
                return;
            }
        }

        Logger.error("Connect.BasePCSafeVirusScanFunc", "triggerRepair(), Null device info");

        // The callback gets a fresh Result with nothing set by this method.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Sends a state query built with t and blocks the calling thread for up to 30000 ms, that is
     * 30 s, for the reply. On timeout the same result is returned with whatever the handler had
     * written so far, which may be nothing. On interrupt the flag is restored and a new empty
     * Result is returned.
     */
    @Override
    protected ResponseCallback.Result queryStatus(final DeviceInfo deviceInfo, int t) {
        final ResponseCallback.Result result = new ResponseCallback.Result();
        final CountDownLatch done = new CountDownLatch(1);

        Adm.ClientMessage msg = ProtobufHelper.buildVirusQueryStateCommand(AppState.getInstance().mainController.getClientInfo(),
                deviceInfo, t);

        RemoteRequestHandler.getInstance().sendClientMessage(msg, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] response) {
                Adm.ServerMessage message = ProtobufHelper.parseServerMessage(response,
                        Adm.ServerMessage.Type.TS_PAYLOAD, result);

                if (result.code == 1
                        && message.getTsPayloadCtx().getType() == Adm.ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK
                        && message.getTsPayloadCtx().getTsPayloadsList().size() > 0) {

                    List<TsPayload.TsMessage> payloads = ProtobufHelper.parseVirusStateMessages(
                            message.getTsPayloadCtx().getTsPayloadsList(),
                            TsPayload.VirusScan.Type.STATE_CHANGE, -1, result);

                    if (result.code == 1) {
                        // Any state not listed leaves the device's active status unchanged.
                        switch (payloads.get(0).getVirusScan().getState()) {
                            case STANDBY:
                                deviceInfo.setActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_STANDBY);
                                break;

                            case SCANNING:
                                deviceInfo.setActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_SCANNING);
                                break;

                            case PENDING:
                                deviceInfo.setActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_PENDING);
                                break;

                            case CLEANING:
                                deviceInfo.setActiveStatus(getCategory(), DeviceStatus.ActiveState.DEVICE_ACTIVE_CLEANING);
                                break;
                        }
                    }
                }

                // Wakes the thread waiting in queryStatus.
                done.countDown();
            }
        });

        // The reply handler writes result without taking this lock, so the lock does not hold the
        // handler back.
        synchronized (result) {
            try {
                done.await(30000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignore) {
                Thread.currentThread().interrupt();
                return new ResponseCallback.Result();
            }

            return result;
        }
    }

    @Override
    protected TaskResult createState(TaskType taskType) {
        return new VirusScanState(taskType);
    }

    /**
     * Ends a scan session: sends onStart, then, when a record and the client info exist, hands the
     * callback to releaseControl and removes the record without reporting from here.
     */
    public void finishScan(DeviceInfo deviceInfo, ResponseCallback callback) {

        if (callback != null) {
            callback.onStart();
        }

        ResponseCallback.Result result = new ResponseCallback.Result();

        if (hasResult(deviceInfo.getUid())) {
            if (AppState.getInstance().mainController != null && AppState.getInstance().mainController.getClientInfo() != null) {
                // releaseControl runs before the state is removed.
                releaseControl(deviceInfo, callback);
                removeResult(deviceInfo.getUid());
                return;
            }
        }

        // Reached when no record exists or the client info is missing; the callback gets an empty
        // Result.
        Logger.error("Connect.BasePCSafeVirusScanFunc", "finish(), Null device info");

        if (callback != null) {
            callback.onResult(result);
        }

        // Also clears a record that exists when only the client info was missing.
        removeResult(deviceInfo.getUid());
    }


}
