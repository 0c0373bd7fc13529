/*
 * Holds one device's virus-scan state: malware items, ignored ids, a clean-result builder,
 * per-QuickScanGroup counts with a current group starting at SYSTEM_SETTINGS, a selection flag, a
 * count, and scanning and cleaning flags. Resetting the pending count discards a non-empty malware
 * list.
 */
package com.qihoo.safe.connect.task;

import com.qihoo.safe.connect.task.BaseTaskFunc.TaskType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qh.connect.adm.TsPayload;

public class VirusScanState extends TaskResult {
    public List<TsPayload.MalwareItem> malwareItems = null;
    public Set<String> ignoreIds = null;
    public TsPayload.VirusScan.CleanResult.Builder cleanResultBuilder = null;
    /**
     * groupCounts starts as an empty map rather than null, so entries can be added without a null
     * check.
     */
    public Map<TsPayload.VirusScan.QuickScanGroup, Integer> groupCounts = new HashMap<TsPayload.VirusScan.QuickScanGroup, Integer>();
    public TsPayload.VirusScan.QuickScanGroup currentGroup = TsPayload.VirusScan.QuickScanGroup.SYSTEM_SETTINGS;
    public long lastScanTime = 0L;
    public Boolean selected = true;
    public int count = 0;
    public boolean scanning = false;
    public boolean cleaning = false;

    public VirusScanState(TaskType type) {
        super(type);
    }

    @Override
    public void resetPendingCount() {
        super.resetPendingCount();
        if (malwareItems != null && malwareItems.size() > 0) {
            malwareItems = null;
        }
    }
}
