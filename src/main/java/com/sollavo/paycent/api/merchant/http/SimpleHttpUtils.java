package com.sollavo.paycent.api.merchant.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP requests over the JDK's HttpURLConnection.
 */
public class SimpleHttpUtils {

    /**
     * Sends the request and reads the reply. A request that fails on the way gives a result with
     * status code -1 and no content.
     *
     * @param param what to send
     * @return the status code and body text of the reply
     */
    public static SimpleHttpResult httpRequest(SimpleHttpParam param) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(param.url).openConnection();
            conn.setConnectTimeout(param.connectTimeout);
            conn.setRequestMethod(param.method);
            for (Map.Entry<String, String> header : param.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (param.postData != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(param.postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new SimpleHttpResult(status, in == null ? null : read(in));
        } catch (IOException e) {
            return new SimpleHttpResult(-1, null);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = body.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
