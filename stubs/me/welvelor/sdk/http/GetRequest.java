/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.http;

public class GetRequest extends HttpRequest {
    public GetRequest(String url, HttpResponse response) {
        super("GET", url, null, response);
    }
}
