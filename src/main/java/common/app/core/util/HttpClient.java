/*
 * Sends form-encoded POST requests on one shared background thread and hands each result to a
 * callback on the main thread. request builds the body from the params map, opens the connection,
 * reads the body on HTTP 200 and turns any other code or an IOException into an error string, then
 * posts onSuccess or onError through the main-looper Handler. Because EXECUTOR has a single
 * thread, requests run one after another in the order they were submitted. read drains a stream
 * and decodes it as UTF-8.
 */
package common.app.core.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form-encoded params off the main thread and answers on the main thread. Requests go one
 * at a time, so the server gets status reports in the order they were made.
 */
public class HttpClient {
    /**
     * One worker thread shared by every caller; a request queued behind a slow one waits for it.
     * Submitting an empty task and waiting on it, as the tests' quiet does, shows that all earlier
     * requests have ended.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so callbacks run on the UI thread, whichever thread called request.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public interface HttpCallback {
        void onSuccess(String data);

        void onError(String error);
    }

    public static void request(final String url, final Map<String, String> params, final HttpCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String body = null;
                String error = null;
                HttpURLConnection conn = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // The separator goes only between pairs: {a=1, b="x y"} becomes a=1&b=x+y,
                        // in the map's iteration order.
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        // Keys and values are percent-encoded as UTF-8, so an & or = inside a
                        // value cannot split the form.
                        form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Both timeouts are in milliseconds; one that expires surfaces as an
                    // IOException and so reaches onError.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("POST");
                    // Must be set before getOutputStream so the connection carries a request body.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    int code = conn.getResponseCode();
                    // Only 200 counts as success; any other code, 204 included, becomes an error
                    // string such as "HTTP 204".
                    if (code == HttpURLConnection.HTTP_OK) {
                        body = read(conn.getInputStream());
                    } else {
                        error = "HTTP " + code;
                    }
                } catch (IOException e) {
                    // The exception's toString, class name included, is the text onError receives.
                    error = e.toString();
                } finally {
                    if (conn != null) {
                        // Runs on both paths, so the connection is released after a failure too.
                        conn.disconnect();
                    }
                }
                // Copied into finals so the main-thread Runnable can capture them.
                final String result = body;
                final String message = error;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error decides the branch; on success result is the read body, which
                        // may be an empty string.
                        if (message == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then decodes all the bytes at once, so a
     * multi-byte UTF-8 character split across two chunks still decodes correctly.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
