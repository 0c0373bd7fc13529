/*
 * Tracks the display state of one device for a given store: updateFromDevice reads the device's
 * active status for the store's category and onActiveStatusChanged maps it to NORMAL, PENDING or
 * SCANNING. Progress and the auto-scan flag are plain values kept alongside that state and are not
 * changed by the status mapping.
 */
package com.qihoo.safe.connect.controller;

import com.qihoo.safe.connect.DeviceStatus;
import com.qihoo.safe.connect.task.BaseTaskFunc;

public class DeviceController {
    public enum ControllerState {
        NORMAL,
        SCANNING,
        PENDING
    }

    private BaseTaskFunc deviceStore;

    private ControllerState state = ControllerState.NORMAL;
    private int progress = 0;
    private boolean autoScan;

    public DeviceController(BaseTaskFunc store) {
        this.deviceStore = store;
    }

    public BaseTaskFunc getDeviceStore() {
        return deviceStore;
    }

    public ControllerState getState() {
        return state;
    }

    public void setState(ControllerState state) {
        this.state = state;
    }

    public void setAutoScan(boolean autoScan) {
        this.autoScan = autoScan;
    }


    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isAutoScan() {
        return autoScan;
    }

    public void updateFromDevice(DeviceInfo deviceInfo) {
        onActiveStatusChanged(deviceInfo.getActiveStatus(deviceStore.getCategory()));
    }

    /**
     * Cleaning and scanning both map to SCANNING; any status other than pending, cleaning or
     * scanning falls through to NORMAL. A null status would throw from the switch.
     */
    public void onActiveStatusChanged(DeviceStatus.ActiveState activeState) {
        switch (activeState) {
            case DEVICE_ACTIVE_PENDING:
                setState(ControllerState.PENDING);
                break;

            case DEVICE_ACTIVE_CLEANING:
            case DEVICE_ACTIVE_SCANNING:
                setState(ControllerState.SCANNING);
                break;

            default:
                setState(ControllerState.NORMAL);
                break;
        }
    }
}
