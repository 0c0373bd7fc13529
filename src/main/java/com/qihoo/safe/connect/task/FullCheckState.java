/*
 * Holds one device's full-check results: the speedup, malware and trash items reported by the
 * remote side, the ids to skip, a clean-result builder, per-category selection flags, and repair
 * and clean flags. Resetting the pending count also discards the item lists.
 */
package com.qihoo.safe.connect.task;

import com.qihoo.safe.connect.task.BaseTaskFunc.TaskType;

import java.util.List;
import java.util.Set;

import qh.connect.adm.TsPayload;

public class FullCheckState extends TaskResult {
    public List<TsPayload.SpeedupItem> speedupItems = null;
    public List<TsPayload.MalwareItem> malwareItems = null;
    public List<TsPayload.TrashItem> trashItems = null;
    public Set<String> ignoreIds = null;

    public TsPayload.Examination.CleanResult.Builder cleanResultBuilder = null;
    public Boolean speedupSelected = true;
    public Boolean malwareSelected = true;
    public Boolean trashSelected = true;
    public boolean repairing = false;

    public FullCheckState(TaskType type) {
        super(type);
    }

    public long lastScanTime = 0L;
    public boolean cleaning = false;

    @Override
    public void resetPendingCount() {
        super.resetPendingCount();
        // Only non-empty lists are set to null; a list that is already empty is kept as an empty
        // list.
        if (speedupItems != null && speedupItems.size() > 0) {
            speedupItems = null;
        }
        if (malwareItems != null && malwareItems.size() > 0) {
            malwareItems = null;
        }
        if (trashItems != null && trashItems.size() > 0) {
            trashItems = null;
        }
    }
}
