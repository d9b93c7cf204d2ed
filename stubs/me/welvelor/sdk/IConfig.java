/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import android.content.Context;

import java.util.Map;

import me.welvelor.sdk.inter.HekrConfigDeviceListener;

public interface IConfig {
    void startConfig(Context context, Map configParams, HekrConfigDeviceListener listener);

    void stopConfig();

    void stopFindDevice();
}
