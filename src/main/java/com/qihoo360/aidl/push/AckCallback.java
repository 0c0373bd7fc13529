package com.qihoo360.aidl.push;

import android.os.RemoteException;

/**
 * Told whether the server acknowledged a message sent through the push service.
 */
public interface AckCallback {
    void onAck(String ack) throws RemoteException;

    void onAckTimeout() throws RemoteException;
}
