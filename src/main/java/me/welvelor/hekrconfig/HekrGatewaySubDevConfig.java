/*
 * Adds a sub-device through a gateway. startConfig reads the ids from the params map and sends an
 * "appSend" command carrying overtime. It registers a filter for "addSubDev" messages that match
 * devTid and subMid, and starts a thread that sleeps for overtime seconds. A matching message
 * clears configTimeOut and is passed to the listener's getNewDevice. When the sleep ends, and the
 * run was not cancelled, ConfigHandler reports getDeviceSuccess or getDeviceFail(20002) and then
 * calls stopConfig. stopConfig unregisters the filter, marks the run cancelled and resends the
 * command with overtime 0.
 */
package me.welvelor.hekrconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.IConfig;
import me.welvelor.sdk.IHekrClient;
import me.welvelor.sdk.dispatcher.MessageFilter;
import me.welvelor.sdk.inter.HekrConfigDeviceListener;
import me.welvelor.sdk.inter.HekrMsgCallback;
import me.welvelor.sdk.utils.AndroidErrorMap;

import org.json.JSONException;
import org.json.JSONObject;

class HekrGatewaySubDevConfig implements IConfig {

    /**
     * Kept from the last startConfig so stopConfig can send a stop command with the same ids.
     */
    private String devTid, ctrlKey, subMid;
    /**
     * Stays null unless the params carry "channel"; it is passed to the start sendMessage only.
     */
    private String channel;
    private int cmdId;

    private IHekrClient hekrClient;

    private HekrConfigDeviceListener hekrConfigDeviceListener;
    private ConfigHandler configHandler;
    private static final int TIME_OUT_WHAT = 100861;
    private static final int GET_DEVICE_SUCCESS_WHAT = 100862;
    /**
     * True means no addSubDev message has arrived in this run; the receive callback sets it to
     * false and the timer thread reads it when it wakes.
     */
    private AtomicBoolean configTimeOut;
    private AtomicBoolean configCancel;

    /**
     * Held so stopConfig can unregister the same filter through deceiveMessage.
     */
    private MessageFilter messageFilter;

    HekrGatewaySubDevConfig() {
        hekrClient = Hekr.getHekrClient();
        configTimeOut = new AtomicBoolean(true);
        configCancel = new AtomicBoolean(false);
    }

    /**
     * Moves the timer thread's result onto the Looper thread that created the handler. On both
     * paths the listener is told first and stopConfig runs after it.
     */
    @SuppressLint("HandlerLeak")
    private class ConfigHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TIME_OUT_WHAT:
                    hekrConfigDeviceListener.getDeviceFail(20002, AndroidErrorMap.errMap.get(20002));
                    stopConfig();
                    break;
                case GET_DEVICE_SUCCESS_WHAT:
                    hekrConfigDeviceListener.getDeviceSuccess();
                    stopConfig();
                    break;
            }
        }
    }

    @Override
    public void startConfig(Context context, Map params, HekrConfigDeviceListener listener) {
        //发送0x02
        cmdId = 0x02;
        // Seconds. The timer sleeps 1000 * overtime ms, so the default 80 gives 80000 ms. The same
        // value goes into the command data.
        int overtime = 80;
        // Only key presence is checked, so a key mapped to null passes and the field becomes null.
        if (!params.containsKey("devTid") || !params.containsKey("ctrlKey") || !params.containsKey("subMid")) {
            throw new IllegalArgumentException("devTid|ctrlKey|subMid is null");
        }
        devTid = (String) params.get("devTid");
        ctrlKey = (String) params.get("ctrlKey");
        if (params.containsKey("cmdId")) {
            // Parsed from toString, so both 3 and "3" work; a non-numeric value throws
            // NumberFormatException, which is not caught here.
            cmdId = Integer.parseInt(params.get("cmdId").toString());
        }
        subMid = (String) params.get("subMid");
        if (params.containsKey("overtime")) {
            // A plain cast, so the value must be an Integer; a String such as "60" throws
            // ClassCastException.
            overtime = (int) params.get("overtime");
        }
        if (params.containsKey("channel")) {
            channel = (String) params.get("channel");
        }
        this.hekrConfigDeviceListener = listener;
        // The no-argument Handler binds to the calling thread's Looper, so startConfig must run on
        // a thread that has one.
        configHandler = new ConfigHandler();
        // Reset both flags so a new run does not inherit the previous run's found or cancelled
        // state.
        // The cancel flag is a new one, so a stopped run's timer keeps its own.
        configTimeOut.set(true);
        configCancel = new AtomicBoolean(false);
        // Builds
        // {"action":"appSend","params":{"devTid","ctrlKey","data":{"cmdId","subMid","overtime"}}}.
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectParams = new JSONObject();
        JSONObject jsonObjectData = new JSONObject();
        try {
            jsonObjectData.put("cmdId", cmdId);
            jsonObjectData.put("subMid", subMid);
            jsonObjectData.put("overtime", overtime);
            jsonObjectParams.put("devTid", devTid);
            jsonObjectParams.put("ctrlKey", ctrlKey);
            jsonObjectParams.put("data", jsonObjectData);
            jsonObject.put("action", "appSend");
            jsonObject.put("params", jsonObjectParams);
            //发送开始配网指令
            hekrClient.sendMessage(jsonObject, new HekrMsgCallback() {
                // Replies to the start command are ignored; the outcome comes only from the
                // addSubDev filter and the timer.
                @Override
                public void onReceived(String msg) {
                }

                @Override
                public void onTimeout() {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            }, channel);
            //接收二级设备
            JSONObject filterJsonObject = new JSONObject();
            JSONObject filterJsonObjectParams = new JSONObject();
            filterJsonObjectParams.put("devTid", devTid);
            filterJsonObjectParams.put("subMid", subMid);
            filterJsonObject.put("action", "addSubDev");
            filterJsonObject.put("params", filterJsonObjectParams);
            messageFilter = new MessageFilter(filterJsonObject);
            hekrClient.receiveMessage(messageFilter, new HekrMsgCallback() {
                @Override
                public void onReceived(String msg) {
                    // Set before parsing, so even a message that fails to parse counts as found.
                    // Each message that arrives calls getNewDevice again.
                    configTimeOut.set(false);
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        listener.getNewDevice(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onTimeout() {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
            final int finalOvertime = overtime;
            // Captured now, so the timer checks this run's flag. configTimeOut and configHandler
            // are read from the fields when it wakes.
            final AtomicBoolean runCancel = configCancel;
            // The thread is never interrupted; stopConfig stops its report only through the cancel
            // flag.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //休眠指定时间
                        Thread.sleep(1000 * finalOvertime);
                        //判断未取消
                        if (!runCancel.get()) {
                            //判断是否发现设备，判断发回调
                            if (configTimeOut.get()) {
                                // No addSubDev within 80 s goes here, then getDeviceFail(20002)
                                // and then stopConfig.
                                configHandler.sendEmptyMessage(TIME_OUT_WHAT);
                            } else {
                                configHandler.sendEmptyMessage(GET_DEVICE_SUCCESS_WHAT);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            // If building the JSON fails, the timer is never started and the listener gets no
            // result.
            e.printStackTrace();
        }
    }

    @Override
    public void stopConfig() {
        hekrClient.deceiveMessage(messageFilter);
        // Set after unregistering, so a pending timer posts nothing once stop has begun.
        configCancel.set(true);
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectParams = new JSONObject();
        JSONObject jsonObjectData = new JSONObject();
        try {
            jsonObjectData.put("cmdId", cmdId);
            jsonObjectData.put("subMid", subMid);
            // Same command as the start one, but with overtime 0.
            jsonObjectData.put("overtime", 0);
            jsonObjectParams.put("devTid", devTid);
            jsonObjectParams.put("ctrlKey", ctrlKey);
            jsonObjectParams.put("data", jsonObjectData);
            jsonObject.put("action", "appSend");
            jsonObject.put("params", jsonObjectParams);
            //发送拒绝配网指令
            hekrClient.sendMessage(devTid, jsonObject, new HekrMsgCallback() {
                @Override
                public void onReceived(String msg) {
                }

                @Override
                public void onTimeout() {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        } catch (Exception ignored) {

        }
    }

    @Override
    public void stopFindDevice() {

    }
}
