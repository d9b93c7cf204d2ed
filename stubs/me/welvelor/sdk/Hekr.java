/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import me.welvelor.sdk.http.HttpClient;

public class Hekr {
    private static final HttpClient httpClient = new HttpClient();
    private static final HekrClient hekrClient = new HekrClient();
    private static final HekrUser hekrUser = new HekrUser();
    private static final HekrLANControl lanControl = new HekrLANControl();

    public static HttpClient getHttpClient() {
        return httpClient;
    }

    public static HekrClient getHekrClient() {
        return hekrClient;
    }

    public static HekrUser getHekrUser() {
        return hekrUser;
    }

    public static HekrLANControl getHekrLANControl() {
        return lanControl;
    }
}
