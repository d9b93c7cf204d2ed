/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.http;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One HTTP request: method, url, headers and body, and the response that hears its answer. */
public abstract class HttpRequest {
    final String method;
    final String url;
    final byte[] body;
    final HttpResponse response;
    Map<String, String> headers = new HashMap<>();
    volatile boolean canceled;

    HttpRequest(String method, String url, String body, HttpResponse response) {
        this.method = method;
        this.url = url;
        this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        this.response = response;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
