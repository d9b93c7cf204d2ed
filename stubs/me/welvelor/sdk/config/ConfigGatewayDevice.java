/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.config;

import org.json.JSONObject;

/** A gateway being bound: its bind result, or the step (0 status, 1 bind or owner query) that failed. */
public class ConfigGatewayDevice {
    private final String devTid;
    private int step = -1;
    private int errorCode;
    private JSONObject bindInfo;
    private int bindResultCode = -1;

    public ConfigGatewayDevice(String devTid) {
        this.devTid = devTid;
    }

    public void bindComplete(JSONObject json) {
        bindError(json, 0);
    }

    public void bindError(JSONObject json, int code) {
        this.bindInfo = json;
        this.bindResultCode = code;
    }

    public void error(int step, int code) {
        this.step = step;
        this.errorCode = code;
    }

    /** The step that failed, -1 when none did. */
    public int getStep() {
        return step;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public JSONObject getBindInfo() {
        return bindInfo;
    }

    /** 0 when bound, 1 when another user holds it, -1 before any result. */
    public int getBindResultCode() {
        return bindResultCode;
    }

    @Override
    public String toString() {
        return "ConfigGatewayDevice{devTid=" + devTid + ", step=" + step + ", errorCode=" + errorCode
                + ", bindResultCode=" + bindResultCode + ", bindInfo=" + bindInfo + "}";
    }
}
