/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import me.welvelor.sdk.config.ConfigGatewayDevice;
import me.welvelor.sdk.inter.HekrConfigGatewayCallback;

public interface INewGatewayConfig {
    void startConfig(Context context, Map configParams, HekrConfigGatewayCallback callback);

    List<ConfigGatewayDevice> getConfigDevices();

    void stopConfig();

    void stopConfigSafely(long delay);
}
