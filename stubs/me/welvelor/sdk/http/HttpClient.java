/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each request off the caller's thread with java.net.HttpURLConnection, skipping a cancelled
 * one, and answers on the main looper: onSuccess for a 2xx status, onError otherwise (status 0 when
 * no answer came), with the status, headers and body.
 */
public class HttpClient implements IHttpClient {
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "http");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void add(final HttpRequest request) {
        executor.execute(() -> send(request));
    }

    private void send(final HttpRequest request) {
        if (request.canceled) {
            return;
        }
        int status = 0;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), String.join(",", header.getValue()));
                }
            }
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                body = in == null ? body : in.readAllBytes();
            }
            connection.disconnect();
        } catch (IOException e) {
            body = String.valueOf(e.getMessage()).getBytes();
        }
        final int code = status;
        final byte[] data = body;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.canceled) {
                return;
            }
            if (code >= 200 && code < 300) {
                request.response.onSuccess(code, headers, data);
            } else {
                request.response.onError(code, headers, data);
            }
        });
    }
}
