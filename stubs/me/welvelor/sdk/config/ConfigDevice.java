/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.config;

import org.json.JSONObject;

/** A Wi-Fi device being configured: the steps it reported on the LAN and its bind result from the cloud. */
public class ConfigDevice {
    private final String devTid;
    private int step;
    private int errorCode;
    private String ip;
    private JSONObject configInfo;
    private JSONObject bindInfo;
    private int bindResultCode = -1;

    public ConfigDevice(String devTid) {
        this.devTid = devTid;
    }

    /** The device reached this step. */
    public void next(int step) {
        this.step = step;
        this.errorCode = 0;
    }

    /** The device failed at this step with this code. */
    public void error(int step, int code) {
        this.step = step;
        this.errorCode = code;
    }

    /** True for a step that moves the device on; an older or repeated step is refused. */
    public boolean shouldUpdate(int step) {
        return step > this.step;
    }

    public void bindComplete(JSONObject json) {
        bindError(json, 0);
    }

    public void bindError(JSONObject json, int code) {
        this.bindInfo = json;
        this.bindResultCode = code;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setConfigInfo(JSONObject configInfo) {
        this.configInfo = configInfo;
    }

    public int getStep() {
        return step;
    }

    /** The code of the failed step, 0 when the last step succeeded. */
    public int getErrorCode() {
        return errorCode;
    }

    public String getIp() {
        return ip;
    }

    public JSONObject getBindInfo() {
        return bindInfo;
    }

    /** 0 when bound, the cloud code when the bind failed, -1 before any result. */
    public int getBindResultCode() {
        return bindResultCode;
    }

    @Override
    public String toString() {
        return "ConfigDevice{devTid=" + devTid + ", step=" + step + ", errorCode=" + errorCode + ", ip=" + ip
                + ", bindResultCode=" + bindResultCode + ", bindInfo=" + bindInfo + "}";
    }
}
