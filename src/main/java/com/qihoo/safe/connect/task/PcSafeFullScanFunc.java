/*
 * Configures VirusScanFunc for full scans: it passes FULL_SCAN, starts at SCAN_VIRUS_TASK, sets
 * its own title and button strings, and allows a 21600000 ms, or six-hour, timeout.
 */
package com.qihoo.safe.connect.task;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.task.BaseTaskFunc.TaskType;

import qh.connect.adm.TsPayload;

/**
 * Full Scan operation controller
 */
public class PcSafeFullScanFunc extends VirusScanFunc {

    public PcSafeFullScanFunc() {
        super(ActionController.ActionType.PCSAFE_FULL_SCAN, TsPayload.VirusScan.Type.FULL_SCAN);
        currentTask = TaskType.SCAN_VIRUS_TASK;
        titleRes = R.string.ic_fullscan;
        buttonTextRes = R.string.dashboard_full_scan_btn_text;
        featureId = "3";
        timeoutMillis = 21600000;
    }

}
