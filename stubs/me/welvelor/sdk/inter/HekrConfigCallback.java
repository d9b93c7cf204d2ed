/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.inter;

import java.util.List;

import me.welvelor.sdk.config.ConfigDevice;

public interface HekrConfigCallback {
    void onStart();

    void onStop();

    void onError();

    void onAdd(ConfigDevice device);

    void onUpdate(ConfigDevice device);

    void onResult(List<ConfigDevice> devices);
}
