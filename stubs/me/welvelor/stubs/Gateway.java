/* Stand-in for a gateway that adds sub-devices, which is not available here. */
package me.welvelor.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.HekrClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gateway reachable through the host SDK's client. An appSend frame with overtime &gt; 0 opens a
 * window for its subMid for overtime seconds; overtime 0 closes it. A sub-device that joins while
 * the window is open makes the gateway send addSubDev.
 */
public class Gateway implements HekrClient.Device {
    private final String devTid;
    private final Map<String, Long> windows = new ConcurrentHashMap<>();

    public Gateway(String devTid) {
        this.devTid = devTid;
        Hekr.getHekrClient().addDevice(devTid, this);
    }

    @Override
    public JSONObject onMessage(JSONObject frame) throws JSONException {
        if (!"appSend".equals(frame.optString("action"))) {
            throw new JSONException("unknown action " + frame.optString("action"));
        }
        JSONObject data = frame.getJSONObject("params").getJSONObject("data");
        int overtime = data.getInt("overtime");
        if (overtime > 0) {
            windows.put(data.getString("subMid"), System.nanoTime() + overtime * 1_000_000_000L);
        } else {
            windows.remove(data.getString("subMid"));
        }
        return new JSONObject().put("action", "appSendResp").put("code", 200)
                .put("params", new JSONObject().put("devTid", devTid).put("data", data));
    }

    /** A sub-device asks to join; it is added, and true returned, only while a window is open for its subMid. */
    public boolean join(String subDevTid, String subMid) throws JSONException {
        Long until = windows.get(subMid);
        if (until == null || until - System.nanoTime() < 0) {
            return false;
        }
        Hekr.getHekrClient().receive(new JSONObject().put("action", "addSubDev").put("params",
                new JSONObject().put("devTid", devTid).put("subDevTid", subDevTid).put("subMid", subMid)));
        return true;
    }
}
