/*
 * Response callback that also hears of state changes; OFFLINE is the only state.
 */
package com.qihoo.safe.connect.controller.callback;

public abstract class StateCallback extends ResponseCallback {

    public static enum State {
        OFFLINE
    }

    public abstract void onStateChanged(State state);

}
