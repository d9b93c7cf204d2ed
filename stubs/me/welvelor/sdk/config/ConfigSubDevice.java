/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.config;

import org.json.JSONObject;

/** A sub-device that a gateway added: its addSubDev frame and the step it reached. */
public class ConfigSubDevice {
    private final String id;
    private JSONObject json;
    private int step;

    public ConfigSubDevice(String id) {
        this.id = id;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public void next(int step) {
        this.step = step;
    }

    public String getId() {
        return id;
    }

    public int getStep() {
        return step;
    }

    @Override
    public String toString() {
        return "ConfigSubDevice{id=" + id + ", step=" + step + ", json=" + json + "}";
    }
}
