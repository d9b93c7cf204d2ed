/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.inter;

import org.json.JSONObject;

public interface HekrConfigRawCallback {
    void onUpdate(JSONObject frame);
}
