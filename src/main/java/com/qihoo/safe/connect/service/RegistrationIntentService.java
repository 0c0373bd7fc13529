package com.qihoo.safe.connect.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.controller.RemoteRequestHandler;
import com.qihoo.safe.connect.controller.callback.ResponseCallback;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;
import com.qihoo.safe.connect.util.ProtobufHelper;

import qh.connect.adm.Adm;

/**
 * Gets the GCM registration token and reports through the "receiver" extra (a
 * GCMResultReceiver): 0 when it starts, 1 when GCM is to be used, 2 with the error in
 * Intent.EXTRA_TEXT when it is not (the push SDK is used instead). sendRegistrationToServer
 * records a push token with the server (ADM_DEVICE_INFO SET).
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "Connect.RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        if (receiver != null) {
            receiver.send(0, null);
        }
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Logger.info(TAG, "GCM registration token received");
            PreferencesHelper.putConnectString(this, "pref_k_gcm_reg_id", token);
            AppState.getInstance().gcmRegistrationId = token;
            // A signed-in user's token is recorded at once unless the caller sends it itself.
            if (!intent.getBooleanExtra("ignore_remote_reg", true)
                    && AppState.getInstance().mainController.getUserToken() != null) {
                sendRegistrationToServer(token, null, this, Adm.AdmDeviceInfo.AppType.ANDROID_GCM);
            }
            if (receiver != null) {
                receiver.send(1, null);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "GCM registration failed: " + e.getMessage());
            if (receiver != null) {
                Bundle data = new Bundle();
                data.putString(Intent.EXTRA_TEXT, e.getMessage());
                receiver.send(2, data);
            }
        }
    }

    /**
     * Sends the push token with its channel to the server for the signed-in user. The callback
     * gets code 1 when the server accepted it.
     */
    public static void sendRegistrationToServer(String token, final ResponseCallback callback, Context context,
                                                Adm.AdmDeviceInfo.AppType appType) {
        if (callback != null) {
            callback.onStart();
        }
        final ResponseCallback.Result result = new ResponseCallback.Result();
        String userToken = AppState.getInstance().mainController.getUserToken();
        if (userToken == null) {
            result.code = 0;
            result.message = context.getString(R.string.error_response_login);
            if (callback != null) {
                callback.onResult(result);
            }
            return;
        }
        AppState.getInstance().appType = appType;
        Adm.ClientMessage request = ProtobufHelper.buildAdmDeviceInfoRequestForType(userToken, token, context, appType);
        RemoteRequestHandler.getInstance().sendClientMessage(request, new RemoteRequestHandler.ResponseCallback() {
            @Override
            public void onResponse(byte[] data) {
                // The reply type is not checked: the server answers ADM_DEVICE_INFO requests with no type of their own.
                ProtobufHelper.parseServerMessage(data, null, result);
                Logger.info(TAG, "sendRegistrationToServer(): " + result.code);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
}
