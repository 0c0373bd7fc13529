package com.qihoo.safe.connect.controller;

import android.content.Context;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.R;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.PreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import qh.connect.adm.Adm;
import qh.crashlog.Crachlog;

/**
 * Sends requests to the account and device server: an HTTP POST of the serialized message to
 * {base}adm or {base}crash. The reply bytes, or null on any failure, reach the callback on a
 * pooled thread; callbacks may block and send nested requests, so the pool is not serial.
 * The base URL is the "pref_k_server_url" preference, by default R.string.default_server_url.
 */
public class RemoteRequestHandler {
    private static final String TAG = "Connect.RemoteRequestHandler";
    private static RemoteRequestHandler instance = null;
    /**
     * 0 international, 1 China ("86"). Both regions use the same base URL.
     */
    private static int region = 0;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public interface ResponseCallback {
        /**
         * @param data the serialized reply, or null when the request failed
         */
        void onResponse(byte[] data);
    }

    public interface ResponseListener extends ResponseCallback {
    }

    public static synchronized RemoteRequestHandler getInstance() {
        if (instance == null) {
            instance = new RemoteRequestHandler();
        }
        return instance;
    }

    public static void updateHost(int countryName) {
        region = countryName;
    }

    public static String getBaseUrl() {
        Context context = AppState.getInstance().application;
        String url = PreferencesHelper.getConnectString(context, "pref_k_server_url",
                context.getString(R.string.default_server_url));
        return url.endsWith("/") ? url : url + "/";
    }

    public void sendClientMessage(Adm.ClientMessage message, ResponseCallback callback) {
        send("adm", message.toByteArray(), callback);
    }

    public void sendCrashReport(Crachlog.CrashMessage message, ResponseCallback callback) {
        send("crash", message.toByteArray(), callback);
    }

    private void send(final String path, final byte[] body, final ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = post(path, body);
                if (callback != null) {
                    callback.onResponse(data);
                }
            }
        });
    }

    private byte[] post(String path, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.error(TAG, "POST " + path + ": HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            Logger.error(TAG, "POST " + path + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
