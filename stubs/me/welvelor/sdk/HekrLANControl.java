/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** LAN reception: frames from devices on the LAN reach the client only while it is enabled. */
public class HekrLANControl {
    private volatile boolean broadcast, multicast;

    public void enableLANBroadcast(boolean enable) {
        broadcast = enable;
    }

    public void enableLANMulticast(boolean enable) {
        multicast = enable;
    }

    /** A frame that a device at this ip sends on the LAN; it carries the ip beside action and params. */
    public void receive(JSONObject frame, String ip) throws JSONException {
        if (broadcast || multicast) {
            Hekr.getHekrClient().receive(new JSONObject(frame.toString()).put("ip", ip));
        }
    }
}
