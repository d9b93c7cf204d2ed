/* Stand-in for a Wi-Fi device on the LAN, which is not available here. */
package me.welvelor.stubs;

import me.welvelor.sdk.Hekr;

import org.json.JSONException;
import org.json.JSONObject;

/** A device that has taken the network's ssid and a pinCode from the multicast config packets. */
public class WifiDevice {
    private final String devTid;
    private final CloudServer cloud;

    public WifiDevice(String devTid, CloudServer cloud) {
        this.devTid = devTid;
        this.cloud = cloud;
    }

    /** Joins the network: reports each config step on the LAN (code 200, its PIN, bind 1), then comes online. */
    public void join(String ssid, String pinCode) throws JSONException {
        for (int step = 1; step <= 3; step++) {
            Hekr.getHekrLANControl().receive(configFrame(devTid, step, pinCode), "127.0.0.1");
        }
        cloud.online(devTid, ssid, pinCode);
    }

    static JSONObject configFrame(String devTid, int step, String pinCode) throws JSONException {
        return new JSONObject().put("action", "devConfig").put("params", new JSONObject().put("devTid", devTid)
                .put("STEP", step).put("code", 200).put("PIN", pinCode).put("bind", 1));
    }
}
