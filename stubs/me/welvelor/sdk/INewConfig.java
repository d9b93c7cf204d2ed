/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import me.welvelor.sdk.config.ConfigDevice;
import me.welvelor.sdk.inter.HekrConfigCallback;
import me.welvelor.sdk.inter.HekrConfigRawCallback;

public interface INewConfig {
    void startConfig(Context context, Map configParams, HekrConfigCallback callback);

    void startSoftAPConfig(Context context, Map configParams, HekrConfigCallback callback);

    void startSoftAPConfig(Context context, Map configParams, String token, HekrConfigCallback callback);

    void stopConfig();

    void stopConfigSafely(long delay);

    List<ConfigDevice> getConfigDevices();

    void setRawListener(HekrConfigRawCallback callback);

    void removeRawListener();
}
