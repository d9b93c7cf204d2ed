/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.inter;

import java.util.List;

import me.welvelor.sdk.config.ConfigSubDevice;

public interface HekrConfigSubCallback {
    void onStart();

    void onStop();

    void onError();

    void onAdd(ConfigSubDevice device);

    void onUpdate(ConfigSubDevice device);

    void onResult(List<ConfigSubDevice> devices);

    void onAppSendSuccess(String resp);

    void onAppSendFail(int errorCode, String errorMsg);

    void onAppSendTimeout();
}
