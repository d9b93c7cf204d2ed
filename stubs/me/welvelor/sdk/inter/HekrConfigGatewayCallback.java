/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.inter;

import java.util.List;

import me.welvelor.sdk.config.ConfigGatewayDevice;

public interface HekrConfigGatewayCallback {
    void onStart();

    void onStop();

    void onError();

    void onAdd(ConfigGatewayDevice device);

    void onUpdate(ConfigGatewayDevice device);

    void onResult(List<ConfigGatewayDevice> devices);
}
