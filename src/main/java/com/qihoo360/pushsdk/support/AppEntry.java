package com.qihoo360.pushsdk.support;

import com.qihoo360.pushsdk.ClientCallback;

/**
 * An app served by this push node.
 */
public class AppEntry {
    public ClientCallback callback;
    public String packageName;
    public String appId;
    public String registerId;
    public long lastHeartbeatTime;
    public boolean registered;
}
