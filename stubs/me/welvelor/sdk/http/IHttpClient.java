/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.http;

public interface IHttpClient {
    void add(HttpRequest request);
}
