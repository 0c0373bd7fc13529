/*
 * Forwards results sent to this ResultReceiver to a settable listener; when a handler is given,
 * delivery runs on that handler's thread.
 */
package com.qihoo.safe.connect.controller.receiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
public class GCMResultReceiver extends ResultReceiver {

    public static interface ResultListener {
        public void onResult(int resultCode, Bundle resultData);
    }

    private ResultListener listener = null;

    public GCMResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no listener is set are dropped.
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }

}
