/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import me.welvelor.sdk.config.ConfigSubDevice;
import me.welvelor.sdk.inter.HekrConfigSubCallback;

public interface INewSubConfig {
    void startConfig(Context context, Map params, HekrConfigSubCallback callback);

    List<ConfigSubDevice> getConfigSubDevices();

    void stopConfig();

    void stopConfigSafely(long time);
}
