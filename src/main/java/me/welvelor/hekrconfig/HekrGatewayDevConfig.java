/*
 * Binds one gateway device to the current user through a chain of HTTP POSTs and reports the
 * outcome to a HekrConfigDeviceListener. startConfig posts devTid and bindKey to deviceBindStatus,
 * then uses the first status entry to pick the next call. If the device is already bound and force
 * binding is off, it posts to queryOwner and reports a device record with bindResultCode 1.
 * Otherwise it posts to device with a name taken from cidName and reports the server's reply with
 * bindResultCode 0. Request failures and JSON errors in the callbacks go to getDeviceFail.
 */
package me.welvelor.hekrconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import me.welvelor.sdk.Constants;
import me.welvelor.sdk.IConfig;
import me.welvelor.sdk.http.IHttpClient;
import me.welvelor.sdk.inter.HekrConfigDeviceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网关配网服务
 *
 */
class HekrGatewayDevConfig implements IConfig {
    /**
     * Kept from construction and passed to HttpHelper.getInstance on every startConfig.
     */
    private IHttpClient iHttpClient;
    /**
     * Assigned at the start of each startConfig and reused inside the nested callbacks for the
     * follow-up POST.
     */
    private HttpHelper httpHelper;

    HekrGatewayDevConfig(IHttpClient iHttpClient) {
        this.iHttpClient = iHttpClient;
    }

    @Override
    public void startConfig(Context context, Map configParams, final HekrConfigDeviceListener listener) {
        // Both keys are required or this throws. The flow is a bind-status check, then either an
        // owner query or a bind request.
        if (configParams.containsKey("devTid") && configParams.containsKey("bindKey")) {
            // A JSONException while building the request bodies is only printed by the outer
            // catch, and no listener method is called for it.
            try {
                // The casts throw ClassCastException for non-String values, which escapes the
                // JSONException catch. A key that is present with a null value passes the
                // containsKey check.
                final String devTid = (String) configParams.get("devTid");
                final String bindKey = (String) configParams.get("bindKey");
                httpHelper = HttpHelper.getInstance(iHttpClient);
                CharSequence url = TextUtils.concat(Constants.UrlUtil.BASE_USER_URL, "deviceBindStatus");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("devTid", devTid);
                jsonObject.put("bindKey", bindKey);
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(jsonObject);
                // The status request sends an array holding one entry. Only the first result is
                // used, and an empty result calls no listener method.
                httpHelper.postRequest(url.toString(), jsonArray, new HttpHelper.HttpDataResp() {
                    @Override
                    public void success(int code, String resp) {
                        try {
                            JSONArray statusArray = new JSONArray(resp);
                            if (statusArray.length() > 0) {
                                // Kept final so the owner-query callback can still read logo from
                                // this entry after the status callback returns.
                                final JSONObject deviceStatusBean = statusArray.getJSONObject(0);
                                // 不强制绑定 && 绑定状态
                                if (!deviceStatusBean.getBoolean("forceBind") && deviceStatusBean.getBoolean("bindToUser")) {
                                    // This branch runs only when forceBind is false and bindToUser
                                    // is true. A missing or non-boolean key makes getBoolean
                                    // throw, and that error is reported with code -1.
                                    CharSequence queryOwnerUrl = TextUtils.concat(Constants.UrlUtil.BASE_USER_URL, "queryOwner");
                                    JSONObject queryOwnerJsonObject = new JSONObject();
                                    queryOwnerJsonObject.put("devTid", devTid);
                                    queryOwnerJsonObject.put("bindKey", bindKey);
                                    // The owner query sends a single object, unlike the status
                                    // request, which sends an array.
                                    httpHelper.postRequest(queryOwnerUrl.toString(), queryOwnerJsonObject, new HttpHelper.HttpDataResp() {
                                        @Override
                                        public void success(int code, String resp) {
                                            try {
                                                JSONObject newDeviceBean = new JSONObject();
                                                // The status entry must have logo, or getString
                                                // throws and the error is reported as -2.
                                                newDeviceBean.put("logo", deviceStatusBean.getString("logo"));
                                                // The owner response text is wrapped with an "E001:"
                                                // prefix. bindResultCode 1 marks the failure.
                                                newDeviceBean.put("bindResultMsg", TextUtils.concat("E001:", resp).toString());
                                                newDeviceBean.put("bindResultCode", 1);
                                                // An already-owned device is reported through
                                                // getNewDevice, not getDeviceFail, so the listener
                                                // must read bindResultCode to tell the two outcomes
                                                // apart.
                                                listener.getNewDevice(newDeviceBean);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                listener.getDeviceFail(-2, e.getMessage());
                                            }
                                        }

                                        @Override
                                        public void fail(int errorCode, String errorMsg) {
                                            // A failed owner query passes the helper's code and
                                            // message through unchanged.
                                            listener.getDeviceFail(errorCode, errorMsg);
                                        }
                                    });
                                } else {
                                    // The name is the part of cidName after the first '/'. With no
                                    // '/', indexOf returns -1 and the whole cidName is used.
                                    String name = deviceStatusBean.getString("cidName").substring(deviceStatusBean.getString("cidName").indexOf("/") + 1);
                                    // For example, a cidName of "gateway/Hub" gives the deviceName
                                    // "Hub". The bind request then sends devTid, bindKey, that
                                    // name and a fixed desc.
                                    CharSequence deviceUrl = TextUtils.concat(Constants.UrlUtil.BASE_USER_URL, "device");
                                    JSONObject deviceParams = new JSONObject();
                                    deviceParams.put("devTid", devTid);
                                    deviceParams.put("bindKey", bindKey);
                                    deviceParams.put("deviceName", name);
                                    deviceParams.put("desc", "HekrSDK");
                                    httpHelper.postRequest(deviceUrl.toString(), deviceParams, new HttpHelper.HttpDataResp() {
                                        @Override
                                        public void success(int code, String resp) {
                                            try {
                                                // The bind reply must parse as a JSON object. An
                                                // array or plain text throws and is reported as -2.
                                                JSONObject bindSuccessNewDeviceBean = new JSONObject(resp);
                                                // The server response is passed on with
                                                // bindResultCode 0, which marks success.
                                                bindSuccessNewDeviceBean.put("bindResultCode", 0);
                                                listener.getNewDevice(bindSuccessNewDeviceBean);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                listener.getDeviceFail(-2, e.getMessage());
                                            }
                                        }

                                        @Override
                                        public void fail(int errorCode, String errorMsg) {
                                            Log.i("test", "errorCode:" + errorCode + "errorMsg:" + errorMsg);
                                            listener.getDeviceFail(errorCode, errorMsg);
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON here is printed and reported as code -1; an unparsable
                            // owner or bind reply above is code -2.
                            e.printStackTrace();
                            listener.getDeviceFail(-1, e.getMessage());
                        }
                    }

                    @Override
                    public void fail(int errorCode, String errorMsg) {
                        // A failed status request passes the helper's code and message through
                        // unchanged, and no further request is sent.
                        listener.getDeviceFail(errorCode, errorMsg);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Thrown on the caller's thread before any request is made.
            throw new IllegalArgumentException("devTid|bindKey is null");
        }
    }

    /**
     * Both stop methods do nothing, so requests already sent still reach the listener.
     */
    @Override
    public void stopConfig() {

    }

    @Override
    public void stopFindDevice() {

    }
}
