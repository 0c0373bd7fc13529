/*
 * Fetches a URL with one blocking GET and hands the caller either the decoded body or null, so
 * callers only need a null test.
 */
package com.qihoo360.pushsdk.support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    /**
     * Returns the body of a GET as UTF-8 text, or null on a non-200 answer or an I/O failure.
     */
    public static String get(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both limits are 15 s, so a stalled server ends in an exception that the catch turns
            // into null instead of holding the caller's thread.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.w("HttpUtil", "get " + url + ", response code=" + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream 4 KB at a time into memory and decodes only at the end, so a
            // multibyte character split across two reads still decodes whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.d("HttpUtil", "get " + url + " exception", e);
            return null;
        } finally {
            // Runs on every path, the early null return included, so the connection is always
            // released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
