/*
 * Lists the six activity states a device can be in, from standby through scanning, cleaning,
 * pending, updating and connecting.
 */
package com.qihoo.safe.connect;

public class DeviceStatus {
    public enum ActiveState {
        DEVICE_ACTIVE_STANDBY,          // 待机
        DEVICE_ACTIVE_SCANNING,         // 扫描
        DEVICE_ACTIVE_CLEANING,         // 清理
        DEVICE_ACTIVE_PENDING,          // 挂起
        DEVICE_ACTIVE_UPDATING,         // 更新中
        DEVICE_ACTIVE_CONNECTING        // 连接中
    }
}
