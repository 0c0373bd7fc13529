/*
 * Configures VirusScanFunc for quick scans with QUICK_SCAN, SCAN_VIRUS_TASK and its own title and
 * button strings. Unlike the full-scan variant, it sets no timeoutMillis and keeps the base class
 * value.
 */
package com.qihoo.safe.connect.task;

import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.ActionController;
import com.qihoo.safe.connect.task.BaseTaskFunc.TaskType;

import qh.connect.adm.TsPayload;

/**
 * Quick Scan operation controller
 */
public class PcSafeQuickScanFunc extends VirusScanFunc {

    public PcSafeQuickScanFunc() {
        super(ActionController.ActionType.PCSAFE_QUICK_SCAN, TsPayload.VirusScan.Type.QUICK_SCAN);
        currentTask = TaskType.SCAN_VIRUS_TASK;
        titleRes = R.string.ic_quick_scan;
        buttonTextRes = R.string.dashboard_quick_scan_btn_text;
        featureId = "2";
    }
}
