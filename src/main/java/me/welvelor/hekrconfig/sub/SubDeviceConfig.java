/*
 * Runs the setup of sub-devices under one gateway device through the platform messaging client.
 * startConfig reads the parameters, sends an appSend command that carries a listening window in
 * seconds, registers a filter for addSubDev reports from that gateway, and starts a thread that
 * waits out the window. Each matching report adds or updates an entry in a map of found devices
 * and fires onAdd or onUpdate. When the window ends, a handler delivers the list through onResult
 * and stops the run. Stopping unregisters the filter, sends the same command with overtime 0, and
 * on any reply, timeout or error calls onStop and resets state.
 */
package me.welvelor.hekrconfig.sub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.IHekrClient;
import me.welvelor.sdk.INewSubConfig;
import me.welvelor.sdk.config.ConfigSubDevice;
import me.welvelor.sdk.dispatcher.MessageFilter;
import me.welvelor.sdk.inter.HekrConfigSubCallback;
import me.welvelor.sdk.inter.HekrMsgCallback;
import me.welvelor.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:配网子设备帮助类
 *
 */
public class SubDeviceConfig implements INewSubConfig {
    private static final String TAG = SubDeviceConfig.class.getSimpleName();

    /**
     * Message codes for ConfigHandler: the overall window ended with no report, the window ended
     * after at least one report, and the three outcomes of the initial appSend.
     */
    private static final int TIME_OUT_WHAT         = 100861;
    private static final int GET_DEVICE_SUCCESS_WHAT = 100862;
    private static final int APP_SEND_SUCCESS_WHAT = 100863;
    private static final int APP_SEND_FAIL_WHAT = 100864;
    private static final int APP_SEND_TIMEOUT_WHAT = 100865;


    private IHekrClient        hekrClient = Hekr.getHekrClient();
    private String             devTid;
    private String             subMid;
    private String             ctrlKey;
    private String             channel;
    private int                cmdId;
    private int                overtime;
    private ConfigHandler      configHandler;
    private HekrConfigSubCallback mCallback;
    private MessageFilter      messageFilter;
    /**
     * True until the first message passes the filter; the overtime thread reads it to choose
     * between TIME_OUT_WHAT and GET_DEVICE_SUCCESS_WHAT.
     */
    private AtomicBoolean      configTimeOut              = new AtomicBoolean(true);
    private AtomicBoolean      configCancel               = new AtomicBoolean(false);
    /**
     * Keyed by the reported devTid followed by subDevTid, so the same sub-device reported twice
     * updates one entry instead of adding a second.
     */
    private ConcurrentHashMap<String, ConfigSubDevice> mConfigDevices = new ConcurrentHashMap<>();

    @Override
    public void startConfig(Context context, Map params, final HekrConfigSubCallback callback) {
        mCallback = callback;
        // setParams throws IllegalArgumentException when any of the three keys is absent, so that
        // case never reaches the empty check below or onError.
        setParams(params);
        // The no-argument Handler binds to the looper of the calling thread, so startConfig must
        // run on a thread with a looper, and all results are delivered there.
        configHandler = new ConfigHandler();
        configTimeOut.set(true);
        // A new cancel flag, so the overtime thread of a stopped run keeps its own.
        configCancel = new AtomicBoolean(false);
        // This catches keys that are present but map to null or an empty string; then no command
        // is sent and onStart is never called.
        if (TextUtils.isEmpty(devTid) || TextUtils.isEmpty(ctrlKey) || TextUtils.isEmpty(subMid)) {
            LogUtil.d(TAG, "devTid ctrlKey or subMid is null");
            if (mCallback != null) mCallback.onError();
            return;
        }

        config();
        if (mCallback != null) {
            mCallback.onStart();
        }
    }

    @Override
    public List<ConfigSubDevice> getConfigSubDevices() {
        // A copy, so callers can hold or change the list without touching the live map.
        return new ArrayList<ConfigSubDevice>(mConfigDevices.values());
    }

    @SuppressLint("HandlerLeak")
    private class ConfigHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The two end-of-window cases differ only in the code that was sent: both report a
            // snapshot of the found devices and then call stopConfig.
            switch (msg.what) {
                case APP_SEND_SUCCESS_WHAT:
                     // Only forwarded when the bundle carries the response text set in config's
                     // onReceived.
                     if (msg.getData() != null && msg.getData().containsKey("resp")) {
                         mCallback.onAppSendSuccess(msg.getData().getString("resp"));
                     }
                    break;
                case APP_SEND_FAIL_WHAT:
                    if (msg.getData() != null && msg.getData().containsKey("errorMsg") && msg.getData().containsKey("errorCode")) {
                        mCallback.onAppSendFail(msg.getData().getInt("errorCode"),msg.getData().getString("errorMsg"));
                    }
                    break;

                case APP_SEND_TIMEOUT_WHAT:
                    mCallback.onAppSendTimeout();
                    break;
                case TIME_OUT_WHAT:
                    // Window ended with no report matching the filter; the list is normally empty
                    // unless devices were added by other means.
                    ArrayList<ConfigSubDevice> timeResult = new ArrayList<>(mConfigDevices.values());
                    mCallback.onResult(timeResult);
                    stopConfig();
                    break;
                case GET_DEVICE_SUCCESS_WHAT:
                    ArrayList<ConfigSubDevice> result = new ArrayList<>(mConfigDevices.values());
                    mCallback.onResult(result);
                    stopConfig();
                    break;
            }
        }
    }

    /**
     * Must run after setParams. It builds
     * {"action":"appSend","params":{"devTid","ctrlKey","data":{"cmdId","subMid","overtime"}}};
     * with the defaults that is cmdId 2 and overtime 100.
     */
    public void config() {
        final JSONObject jsonObject = new JSONObject();
        JSONObject appSendParams = new JSONObject();
        JSONObject appSendData = new JSONObject();
        try {
            appSendData.put("cmdId", cmdId);
            appSendData.put("subMid", subMid);
            appSendData.put("overtime", overtime);
            appSendParams.put("devTid", devTid);
            appSendParams.put("ctrlKey", ctrlKey);
            appSendParams.put("data", appSendData);
            jsonObject.put("action", "appSend");
            jsonObject.put("params", appSendParams);
            // channel stays null unless given in the parameters, and it keeps the value from an
            // earlier run if a later run omits it.
            hekrClient.sendMessage(jsonObject, new HekrMsgCallback() {
                @Override
                public void onReceived(String msg) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString("resp", msg);
                    message.setData(bundle);
                    message.what = APP_SEND_SUCCESS_WHAT;
                    // Results are handed to configHandler so the caller's callback runs on the
                    // handler's thread rather than the client's callback thread.
                    configHandler.sendMessage(message);
                }

                @Override
                public void onTimeout() {
                    configHandler.sendEmptyMessage(APP_SEND_TIMEOUT_WHAT);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString("errorMsg", message);
                    bundle.putInt("errorCode", errorCode);
                    msg.setData(bundle);
                    msg.what = APP_SEND_FAIL_WHAT;
                    configHandler.sendMessage(msg);
                }



            }, channel);
            JSONObject jsonObjectfilter = new JSONObject();
            JSONObject filterParams = new JSONObject();
            filterParams.put("devTid", devTid);
            filterParams.put("subMid", subMid);
            jsonObjectfilter.put("action", "addSubDev");
            jsonObjectfilter.put("params", filterParams);
            // Listens only for addSubDev messages carrying this gateway's devTid and subMid;
            // stopConfig later passes this same object to deceiveMessage.
            messageFilter = new MessageFilter(jsonObjectfilter);
            hekrClient.receiveMessage(messageFilter, new HekrMsgCallback() {
                @Override
                public void onReceived(String msg) {
                    // Set before any parsing, so a message that passes the filter but is rejected
                    // below still counts as a report for the end-of-window code.
                    configTimeOut.set(false);
                    handlerConfigFromDevice(msg);
                }

                @Override
                public void onTimeout() {
                }

                @Override
                public void onError(int errorCode, String message) {

                }

            });
            // After overtime seconds, unless cancelled, report the devices found.
            final int finalOvertime = overtime;
            // Captures this run's flag, so a later startConfig that replaces configCancel cannot
            // revive or cancel this thread's report.
            final AtomicBoolean runCancel = configCancel;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The window is in seconds; the default 100 gives a 100000 ms sleep. The
                        // thread is not interrupted by stopConfig; only the flag check below keeps
                        // it from reporting.
                        Thread.sleep(1000 * finalOvertime);
                        if (!runCancel.get()) {
                            configHandler.sendEmptyMessage(configTimeOut.get() ? TIME_OUT_WHAT : GET_DEVICE_SUCCESS_WHAT);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            LogUtil.d(TAG,"subDevice config params error");
            e.printStackTrace();
        }
    }

    private void handlerConfigFromDevice(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // Messages without both keys are ignored silently; only a parse failure is logged.
            if (!jsonObject.has("action") || !jsonObject.has("params")) {
                return;
            }
            String action = jsonObject.getString("action");
            if (TextUtils.equals(action, "addSubDev")) {
                JSONObject params = jsonObject.getJSONObject("params");
                if (params.has("devTid") && params.has("subDevTid") && params.has("subMid")) {
                    String devTid = params.getString("devTid");
                    String subDevTid = params.getString("subDevTid");
                    // Example: devTid "A1" and subDevTid "B2" give the key "A1B2".
                    String devTidAndSubDevTid = TextUtils.concat(devTid, subDevTid).toString();
                    String subMid = params.getString("subMid");
                    // The report must name the same gateway and sub-device model that this run
                    // asked for; otherwise it is only logged.
                    if (TextUtils.equals(subMid, this.subMid) && TextUtils.equals(this.devTid,devTid)) {
                        // Every report advances the device with the same step value of 3, whether
                        // it is new or already known.
                        int step = 3;
                        ConfigSubDevice subDevice;
                        if (mConfigDevices.containsKey(devTidAndSubDevTid)) {
                            LogUtil.d(TAG, "Config devices list contains this devices, update status");
                            subDevice = mConfigDevices.get(devTidAndSubDevTid);
                            // The stored JSON is replaced with the latest report before the step
                            // is applied.
                            subDevice.setJson(jsonObject);
                            subDevice.next(step);
                            if (mCallback != null) mCallback.onUpdate(subDevice);
                        } else {
                            LogUtil.d(TAG, "Config devices list doesn't contain this devices, add device");
                            subDevice = new ConfigSubDevice(devTidAndSubDevTid);
                            subDevice.setJson(jsonObject);
                            subDevice.next(step);
                            mConfigDevices.put(devTidAndSubDevTid, subDevice);
                            if (mCallback != null) mCallback.onAdd(subDevice);
                        }
                    }else{
                        LogUtil.d(TAG,"The device is not the same mid");
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.d(TAG,"Config subDevice received msg parse error");
            e.printStackTrace();
        }
    }

    private void setParams(Map params) {
        // Defaults are applied before validation, so each call starts from overtime 100 and cmdId
        // 2 even if an earlier run used other values.
        overtime = 100;
        cmdId = 2;
        if (params.containsKey("devTid") && params.containsKey("ctrlKey") && params.containsKey("subMid")) {
            devTid = (String) params.get("devTid");
            ctrlKey = (String) params.get("ctrlKey");
            if (params.containsKey("cmdId")) {
                // Accepts any value whose toString is a number, such as Integer 5 or "5"; anything
                // else throws NumberFormatException out of startConfig.
                cmdId = Integer.parseInt(params.get("cmdId").toString());
            }
            subMid = (String) params.get("subMid");
            if (params.containsKey("overtime")) {
                // Only Integer and String values are read; a value of any other type leaves the
                // default of 100.
                if (params.get("overtime") instanceof Integer) {
                    overtime = (int) params.get("overtime");
                } else if (params.get("overtime") instanceof String) {
                    overtime = Integer.parseInt((String) params.get("overtime"));
                }
            }
            if (params.containsKey("channel")) {
                channel = (String) params.get("channel");
            }
        } else {
            throw new IllegalArgumentException("devTid|ctrlKey|subMid is null");
        }
    }

    @Override
    public void stopConfig() {
        // Unregistering first stops further reports from reaching handlerConfigFromDevice while
        // the stop command is in flight.
        hekrClient.deceiveMessage(messageFilter);
        // Makes the waiting overtime thread drop its report when it wakes.
        configCancel.set(true);
        JSONObject jsonObject = new JSONObject();
        JSONObject appSendParams = new JSONObject();
        JSONObject appSendData = new JSONObject();
        try {
            appSendData.put("cmdId", cmdId);
            appSendData.put("subMid", subMid);
            // The same command as config sends, but with a window of 0, which is used here to end
            // the listening on the gateway side.
            appSendData.put("overtime", 0);
            appSendParams.put("devTid", devTid);
            appSendParams.put("ctrlKey", ctrlKey);
            appSendParams.put("data", appSendData);
            jsonObject.put("action", "appSend");
            jsonObject.put("params", appSendParams);
            // Sent through the overload that takes devTid, unlike config, which passes a channel.
            hekrClient.sendMessage(devTid, jsonObject, new HekrMsgCallback() {
                @Override
                public void onReceived(String msg) {
                    // onStop and reset follow every outcome, so the run ends locally even if the
                    // gateway never answers.
                    if (mCallback != null) {
                        mCallback.onStop();
                    }
                    reset();
                }

                @Override
                public void onTimeout() {
                    if (mCallback != null) {
                        mCallback.onStop();
                    }
                    reset();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (mCallback != null) {
                        mCallback.onStop();
                    }
                    reset();
                }



            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG,"stopConfig params error");
        }
    }

    @Override
    public void stopConfigSafely(long time) {
        // Unlike stopConfig, the found devices are reported through onResult first, before the
        // filter is removed and the map is cleared by reset.
        ArrayList<ConfigSubDevice> timeResult = new ArrayList<>(mConfigDevices.values());
        // mCallback is dereferenced directly here, so this must be called while a run is active
        // and before reset has cleared the callback.
        mCallback.onResult(timeResult);
        hekrClient.deceiveMessage(messageFilter);
        configCancel.set(true);
        JSONObject jsonObject = new JSONObject();
        JSONObject appSendParams = new JSONObject();
        JSONObject appSendData = new JSONObject();
        try {
            appSendData.put("cmdId", cmdId);
            appSendData.put("subMid", subMid);
            appSendData.put("overtime", 0);
            appSendParams.put("devTid", devTid);
            appSendParams.put("ctrlKey", ctrlKey);
            appSendParams.put("data", appSendData);
            jsonObject.put("action", "appSend");
            jsonObject.put("params", appSendParams);
            hekrClient.sendMessage(devTid, jsonObject, new HekrMsgCallback() {
                @Override
                public void onReceived(String msg) {
                    if (mCallback != null) {
                        mCallback.onStop();
                    }
                    reset();
                }

                @Override
                public void onTimeout() {
                    if (mCallback != null) {
                        mCallback.onStop();
                    }
                    reset();
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (mCallback != null) {
                        mCallback.onStop();
                    }
                    reset();
                }


            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG,"stopConfig params error");
        }
    }

    private void reset() {
        if (configHandler != null) {
            // Drops any queued results, such as an end-of-window message, so they cannot reach a
            // cleared callback.
            configHandler.removeCallbacksAndMessages(null);
        }
        // ctrlKey, cmdId, overtime and channel are kept; the next startConfig overwrites all but
        // channel.
        devTid = null;
        subMid = null;
        mConfigDevices.clear();
        // Any later callback from a still-pending send reaches a null mCallback; the null checks
        // in the stop callbacks guard against this.
        mCallback = null;
    }
}
