/*
 * Builds a POST request with post, then optional bytes and headers, and sends it with
 * requestAsync. Each send starts a new thread and writes the body. It reports through
 * IPlainTextResult on that background thread: the body text for HTTP 200, and otherwise the status
 * or the exception text.
 */
package com.ixrorix.sdk.libx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP 请求，在后台线程执行
 */
public class HttpX {

    public interface IPlainTextResult {
        void onResult(String data);

        void onError(int code, String msg);
    }

    private final String url;
    /**
     * The default empty body means a request without bytes still sends zero bytes.
     */
    private byte[] body = new byte[0];
    private HashMap<String, String> headers = new HashMap<>();

    private HttpX(String url) {
        this.url = url;
    }

    public static HttpX post(String url) {
        return new HttpX(url);
    }

    public HttpX bytes(byte[] body) {
        this.body = body;
        return this;
    }

    public HttpX headers(HashMap<String, String> headers) {
        // Replaces the whole header map rather than adding to it.
        this.headers = headers;
        return this;
    }

    public void requestAsync(final IPlainTextResult result) {
        // Callbacks run on this new thread, so callers that touch the UI must switch threads
        // themselves; ApiCoreTest waits by pumping the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    // Connect and read each time out after 10 seconds, which ends in onError with
                    // code -1.
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    connection.setDoOutput(true);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    int code = connection.getResponseCode();
                    // Any status other than 200 is an error, including the other 2xx codes.
                    if (code != HttpURLConnection.HTTP_OK) {
                        result.onError(code, connection.getResponseMessage());
                        return;
                    }
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            text.write(buf, 0, len);
                        }
                    }
                    // The reply is decoded as UTF-8 regardless of the response headers.
                    result.onResult(new String(text.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Failures before a status arrives, such as a bad URL or a timeout, report
                    // code -1 with the exception text.
                    result.onError(-1, e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }
}
