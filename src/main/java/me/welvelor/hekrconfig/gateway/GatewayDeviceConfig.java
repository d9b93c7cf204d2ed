/*
 * Binds one gateway device through cloud HTTP calls. startConfig stores devTid and bindKey, and
 * config asks deviceBindStatus about the device. If the device can be bound, it posts to "device";
 * otherwise it asks queryOwner and records a failed bind with code 1. Results go through
 * handlerConfigDeviceFromCloud and errors through handlerConfigErrorFromCloud. Both keep a
 * ConfigGatewayDevice per devTid in mConfigDevices and call onAdd the first time, then onUpdate.
 * The stop methods notify the callback, then reset clears the map, the callback and the ids.
 */
package me.welvelor.hekrconfig.gateway;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welvelor.hekrconfig.HttpHelper;
import me.welvelor.sdk.Constants;
import me.welvelor.sdk.INewGatewayConfig;
import me.welvelor.sdk.config.ConfigGatewayDevice;
import me.welvelor.sdk.http.IHttpClient;
import me.welvelor.sdk.inter.HekrConfigGatewayCallback;
import me.welvelor.sdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayDeviceConfig implements INewGatewayConfig{

    private static final String TAG = GatewayDeviceConfig.class.getSimpleName();
    private IHttpClient iHttpClient;
    private HekrConfigGatewayCallback mCallback;
    /**
     * devTid to device record; it is filled by both result handlers and emptied by reset.
     */
    private ConcurrentHashMap<String, ConfigGatewayDevice> mConfigDevices;

    /**
     * The current session's ids. handlerConfigErrorFromCloud keys on this field, while
     * handlerConfigDeviceFromCloud keys on the devTid in the reply.
     */
    private String devTid;
    private String bindKey;

    private HttpHelper httpHelper;


    public GatewayDeviceConfig(IHttpClient iHttpClient) {
        this.iHttpClient = iHttpClient;
        mConfigDevices = new ConcurrentHashMap<>();
    }


    /**
     * The parameters hide the fields of the same name, and the nested callbacks capture the
     * parameters.
     */
    private void config(String devTid, String bindKey) {

        try {
            // Returns the shared helper; if it was already created with another client, that
            // client is used.
            httpHelper=HttpHelper.getInstance(iHttpClient);

            if(mConfigDevices==null){
                mConfigDevices = new ConcurrentHashMap<>();
            }

            CharSequence deviceBindStatusUrl= TextUtils.concat(Constants.UrlUtil.BASE_USER_URL,"deviceBindStatus");
            JSONObject deviceBindStatusAndBindRequest=new JSONObject();
            deviceBindStatusAndBindRequest.put("devTid",devTid);
            deviceBindStatusAndBindRequest.put("bindKey",bindKey);
            // The status endpoint takes an array with one entry, and only entry 0 of the reply is
            // read.
            JSONArray array=new JSONArray();
            array.put(deviceBindStatusAndBindRequest);

            //查询设备绑定状态
            httpHelper.postRequest(deviceBindStatusUrl.toString(), array, new HttpHelper.HttpDataResp() {
                @Override
                public void success(int code, String resp) {
                    try {
                        JSONArray jsonArray=new JSONArray(resp);
                        // An empty reply array becomes error step 0 with code -1.
                        if(jsonArray.length()>0){
                            final JSONObject deviceStatusBean=jsonArray.getJSONObject(0);
                            //是否被其他用户绑定
                            if(deviceStatusBean.getBoolean("forceBind") || !deviceStatusBean.getBoolean("bindToUser")){
                                //未被其他用户绑定
                                String deviceName=deviceStatusBean.getString("cidName").substring(
                                        deviceStatusBean.getString("cidName").indexOf("/")+1);
                                //给设备取名
                                CharSequence deviceUrl= TextUtils.concat(Constants.UrlUtil.BASE_USER_URL,"device");
                                // deviceName is the text after the first "/" of cidName, so
                                // "abc/Lamp" gives indexOf 3 and substring(4) = "Lamp". With no
                                // "/", indexOf is -1 and the whole name is kept.
                                JSONObject deviceParams=new JSONObject();
                                deviceParams.put("devTid",devTid);
                                deviceParams.put("bindKey",bindKey);
                                deviceParams.put("deviceName",deviceName);
                                deviceParams.put("desc","HekrSDK");
                                httpHelper.postRequest(deviceUrl.toString(), deviceParams, new HttpHelper.HttpDataResp() {
                                    @Override
                                    public void success(int code, String resp) {
                                        try {
                                            final JSONObject bindSuccessNewDeviceBean=new JSONObject(resp);
                                            // Tagged 0 so handlerConfigDeviceFromCloud takes its
                                            // success path. The reply must carry devTid, or that
                                            // method only prints the exception.
                                            bindSuccessNewDeviceBean.put("bindResultCode",0);
                                            handlerConfigDeviceFromCloud(bindSuccessNewDeviceBean.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // Step 1 codes: -2 when the reply fails to parse,
                                            // otherwise the HTTP status from fail.
                                            handlerConfigErrorFromCloud(1,-2);
                                        }
                                    }

                                    @Override
                                    public void fail(int errorCode, String errorMsg) {
                                        Log.i("test","errorCode:"+errorCode+"errorMsg:"+errorMsg);
                                        handlerConfigErrorFromCloud(1,errorCode);
                                    }
                                });
                            }else {
                                //已经被其他用户绑定
                                CharSequence queryOwnerUrl= TextUtils.concat(Constants.UrlUtil.BASE_USER_URL,"queryOwner");
                                JSONObject queryOwnerJsonObject=new JSONObject();
                                queryOwnerJsonObject.put("devTid",devTid);
                                queryOwnerJsonObject.put("bindKey",bindKey);
                                //查看绑定拥有者
                                httpHelper.postRequest(queryOwnerUrl.toString(), queryOwnerJsonObject, new HttpHelper.HttpDataResp() {
                                    @Override
                                    public void success(int code, String resp) {
                                        try {
                                            // A "message" field replaces the raw body, so
                                            // bindResultMsg is "E001:<message>" or "E001:<body>".
                                            JSONObject result = new JSONObject(resp);
                                            if(result.has("message")){
                                                resp=result.getString("message");
                                            }
                                            final JSONObject newDeviceBean=new JSONObject();
                                            // logo comes from the status reply; if it is missing,
                                            // the JSONException reports step 1 with code -2.
                                            newDeviceBean.put("logo",deviceStatusBean.getString("logo"));
                                            newDeviceBean.put("bindResultMsg",TextUtils.concat("E001:",resp).toString());
                                            newDeviceBean.put("bindResultCode",1);
                                            // Set here because this result is built from scratch,
                                            // not from a server reply.
                                            newDeviceBean.put("devTid",devTid);
                                            handlerConfigDeviceFromCloud(newDeviceBean.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            handlerConfigErrorFromCloud(1,-2);
                                        }
                                    }

                                    @Override
                                    public void fail(int errorCode, String errorMsg) {
                                        handlerConfigErrorFromCloud(1,errorCode);
                                    }
                                });
                            }
                        }else {
                            //错误
                            handlerConfigErrorFromCloud(0,-1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //错误
                        handlerConfigErrorFromCloud(0,-1);
                    }
                }

                @Override
                public void fail(int errorCode, String errorMsg) {
                    //错误
                    handlerConfigErrorFromCloud(0,errorCode);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            //错误
            handlerConfigErrorFromCloud(0,-1);
        }
    }

    /**
     * synchronized so the check-then-put on mConfigDevices and the callback for one result run as
     * one step against other calls to this method.
     */
    private synchronized void handlerConfigDeviceFromCloud(String response) {
        try {
            Log.i(TAG, "New device list: " + response);
            final JSONObject object = new JSONObject(response);

            final String devTid = object.getString("devTid");
            // A reply without bindResultCode is only logged.
            if (object.has("bindResultCode")) {
                final int bindResultCode = object.getInt("bindResultCode");
                Log.i(TAG, "get new device from cloud, devTid: " + devTid + "bindResultCode: " + bindResultCode);
                if (bindResultCode == 0) {
                    //===0===表示Success
                    Log.i(TAG, "bind device success, devTid: " + devTid);
                    // The first result for a devTid calls onAdd; a later result for the same
                    // devTid updates that record and calls onUpdate.
                    if (mConfigDevices.containsKey(devTid)) {
                        ConfigGatewayDevice device = mConfigDevices.get(devTid);
                        device.bindComplete(object);
                        if (mCallback != null) {
                            mCallback.onUpdate(device);
                        }
                    } else {
                        ConfigGatewayDevice device = new ConfigGatewayDevice(devTid);
                        device.bindComplete(object);
                        mConfigDevices.put(devTid, device);
                        if (mCallback != null) {
                            mCallback.onAdd(device);
                        }
                    }
                } else {
                    Log.i(TAG, "bind device fail, devTid: " + devTid);
                    //===非0===表示失败
                    if (mConfigDevices.containsKey(devTid)) {
                        ConfigGatewayDevice device = mConfigDevices.get(devTid);
                        device.bindError(object, bindResultCode);
                        if (mCallback != null) {
                            mCallback.onUpdate(device);
                        }
                    } else {
                        ConfigGatewayDevice device = new ConfigGatewayDevice(devTid);
                        device.bindError(object, bindResultCode);
                        mConfigDevices.put(devTid, device);
                        if (mCallback != null) {
                            mCallback.onAdd(device);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void handlerConfigErrorFromCloud(int step, int code) {
        // Keyed by the devTid field, not by anything in the reply. A reply that comes after reset
        // has no session left, and ConcurrentHashMap rejects the null key.
        if (devTid == null) {
            return;
        }
        // Step 0 is used for deviceBindStatus errors, step 1 for errors from the device and
        // queryOwner calls.
        if (mConfigDevices.containsKey(devTid)) {
            //设备已经在mConfigDevices中，更新状态
            LogUtil.d(TAG, "Config devices list contains this devices, update status");
            ConfigGatewayDevice device = mConfigDevices.get(devTid);
            LogUtil.d(TAG, "Get error code from device when config: " + code);
            device.error(step, code);

            if (mCallback != null) {
                mCallback.onUpdate(device);
            }
        } else {
            //设备不在mConfigDevices中，添加设备
            LogUtil.d(TAG, "Config devices list doesn't contain this devices, add device");
            ConfigGatewayDevice device = new ConfigGatewayDevice(devTid);
            LogUtil.d(TAG, "Get error code from device when config: " + code);
            device.error(step, code);
            mConfigDevices.put(devTid, device);

            if (mCallback != null) {
                mCallback.onAdd(device);
            }
        }
    }

    /**
     * Missing keys give null; a value that is not a String throws ClassCastException.
     */
    private void setParams(Map params) {
        devTid = (String) params.get("devTid");
        bindKey = (String) params.get("bindKey");
    }

    @Override
    public void startConfig(Context context, Map configParams, HekrConfigGatewayCallback callback) {
        this.mCallback = callback;
        setParams(configParams);
        // If either value is null or empty, onError is called and no request is sent.
        if (!TextUtils.isEmpty(devTid) && !TextUtils.isEmpty(bindKey)) {
            config(devTid, bindKey);

            // onStart runs after the first request has been handed off.
            if (mCallback != null) {
                mCallback.onStart();
            }
        } else {
            LogUtil.d(TAG, "devTid or bindKey is null");
            if (mCallback != null) {
                mCallback.onError();
            }
        }
    }

    @Override
    public List<ConfigGatewayDevice> getConfigDevices() {
        // A copy, so callers can keep it after reset clears the map.
        return new ArrayList<>(mConfigDevices.values());
    }

    @Override
    public void stopConfig() {

        if (mCallback != null) {
            mCallback.onStop();
        }
        LogUtil.d(TAG, "stopConfig");
        reset();
    }

    @Override
    public void stopConfigSafely(long delay) {

        // Reports a snapshot of every record through onResult before onStop; nothing is reported
        // when no callback is set.
        if (mCallback != null) {
            ArrayList<ConfigGatewayDevice> result = new ArrayList<>(mConfigDevices.values());
            mCallback.onResult(result);
            mCallback.onStop();
        }
        LogUtil.d(TAG, "stopConfig");
        reset();
    }

    /**
     * After this, handlerConfigErrorFromCloud returns early because devTid is null, and no
     * callbacks fire because mCallback is null.
     */
    private void reset() {
        mConfigDevices.clear();
        mCallback = null;
        devTid = null;
        bindKey = null;
    }
}
