/*
 * Builds a TLS SSLContext. With trustAll false, it trusts only the CA certificate bundled as a DER
 * asset, choosing either the domestic or the international one. Any exception is logged and the
 * context is returned as far as it got: null if SSLContext.getInstance failed, and otherwise
 * possibly not initialized.
 */
package com.qihoo.safe.connect.controller.ssl;

import android.util.Log;

import com.qihoo.safe.connect.AppState;
import com.qihoo.safe.connect.util.Logger;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtilities {

    public static SSLContext createSslContext(boolean domestic, boolean trustAll) {
        SSLContext sslContext = null;
        if (!trustAll) {
            try {
                sslContext = SSLContext.getInstance("TLS");

                String path = domestic ? "cert/domestic.der" : "cert/international.der";
                InputStream caInput = AppState.getInstance().application.getAssets().open(path);

                // The asset holds one X.509 certificate, which becomes the only trusted entry.
                Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);

                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                // Loading with null creates an empty store; a KeyStore must be loaded before
                // entries can be set.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("trust", ca);

                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The store has no private key entries, so no client certificate is offered.
                kmf.init(keyStore, null);
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Server chains are accepted only if they lead to the bundled CA.
                tmf.init(keyStore);

                sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
                caInput.close();
            } catch (Exception ex) {
                Logger.e("Connect.SSLUtilities", Log.getStackTraceString(ex));
            }
        } else {
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } }, new SecureRandom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Callers must handle a null return.
        return sslContext;
    }

}
