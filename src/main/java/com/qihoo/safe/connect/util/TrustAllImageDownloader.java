/*
 * Image downloader that adds per-request headers from the load options' extra map and, for HTTPS
 * connections, swaps in a socket factory built from SslUtilities.
 */
package com.qihoo.safe.connect.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.controller.ssl.SslUtilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class TrustAllImageDownloader extends BaseImageDownloader {

    final HostnameVerifier allHostsVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Defers every decision to the platform default hostname verifier.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    private SSLSocketFactory socketFactory;

    public TrustAllImageDownloader(Context context) {
        super(context);
        // Built once per downloader instance and reused for every HTTPS connection it opens.
        socketFactory = SslUtilities.createSslContext(AppState.getInstance().active,false).getSocketFactory();
    }

    @Override
    @SuppressLint("BadHostnameVerifier")
    protected HttpURLConnection createConnection(String imageUri, Object extra) throws IOException {
        HttpURLConnection conn = super.createConnection(imageUri, extra);
        // A non-Map extra fails this cast with ClassCastException; a null extra adds no headers.
        Map<String, String> map = (Map<String, String>) extra;
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }

        // Plain HTTP connections keep their default settings.
        if (conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
        }

        return conn;
    }
}
