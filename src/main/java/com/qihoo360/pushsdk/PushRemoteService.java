package com.qihoo360.pushsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.qihoo360.pushsdk.network.message.MessageData;

/**
 * Interface of the primary push node to the apps bound to it.
 */
public interface PushRemoteService {
    void forwardMessage(MessageData data) throws RemoteException;

    int sendMessage(MessageData data, boolean isSync, int retryTimes, long interval, SendMessageCallback cb) throws RemoteException;

    void handleAppHeartBeat(ClientCallback callback, String pkgName, String appId, String registerId) throws RemoteException;

    boolean isAppRegistered(String appId) throws RemoteException;

    /**
     * Binder side of the node, returned by the push service's onBind.
     */
    abstract class PushRemoteStub extends Binder implements PushRemoteService {
        /**
         * Returns the node behind a binder of this process, or null for any other binder.
         */
        public static PushRemoteService asInterface(IBinder binder) {
            return binder instanceof PushRemoteService ? (PushRemoteService) binder : null;
        }
    }
}
