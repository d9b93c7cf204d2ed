/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.inter;

import org.json.JSONObject;

public interface HekrConfigDeviceListener {
    void getNewDevice(JSONObject device);

    void getDeviceSuccess();

    void getDeviceFail(int errorCode, String errorMsg);
}
