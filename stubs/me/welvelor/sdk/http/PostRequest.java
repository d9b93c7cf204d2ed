/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.http;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostRequest extends HttpRequest {
    public PostRequest(String url, String body, HttpResponse response) {
        super("POST", url, body, response);
    }

    public PostRequest(String url, JSONObject body, HttpResponse response) {
        this(url, body.toString(), response);
    }

    public PostRequest(String url, JSONArray body, HttpResponse response) {
        this(url, body.toString(), response);
    }
}
