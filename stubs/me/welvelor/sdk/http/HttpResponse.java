/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.http;

import java.util.Map;

public interface HttpResponse {
    void onSuccess(int status, Map<String, String> headers, byte[] body);

    void onError(int status, Map<String, String> headers, byte[] body);
}
