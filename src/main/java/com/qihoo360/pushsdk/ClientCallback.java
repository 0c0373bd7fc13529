package com.qihoo360.pushsdk;

import android.os.Binder;
import android.os.RemoteException;

import com.qihoo360.pushsdk.network.message.MessageData;

/**
 * Callback through which the primary push node reaches an app bound to it.
 */
public interface ClientCallback {
    void onMessage(MessageData data) throws RemoteException;

    void onReceiveAck(String ack) throws RemoteException;

    void onRegistrationStateChanged(boolean isRegistered) throws RemoteException;

    /**
     * Binder side of the callback (the node and the app share a process).
     */
    abstract class ClientCallbackStub extends Binder implements ClientCallback {
    }
}
