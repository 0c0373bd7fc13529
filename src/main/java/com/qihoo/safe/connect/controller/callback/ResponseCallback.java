package com.qihoo.safe.connect.controller.callback;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;

public abstract class ResponseCallback {

    public Object attachment = null;

    public static class Result {

        /**
         * The status code of the response, 1 on success and 0 on error
         */
        public int code;

        /**
         * The error message
         */
        public String message;

        /**
         * The content context of response
         */
        public Object payload;

        /**
         * The state whether the request succeeded
         */
        public boolean success;

        /**
         * The value of realtime progress
         */
        public int progress = 0;

        public Result(int code, String message) {
            this.code = code;
            this.message = message;

            this.success = true;
        }

        public Result() {
            this(0, AppState.getInstance().application.getString(R.string.error_response_network));
        }

        public void copyFrom(Result another) {
            code = another.code;
            message = another.message;
            payload = another.payload;
            success = another.success;
            progress = another.progress;
        }
    }

    public abstract void onResult(Result result);

    public abstract void onStart();
}
