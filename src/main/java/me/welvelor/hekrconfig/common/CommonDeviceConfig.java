/*
 * Runs device network provisioning: it pushes the home Wi-Fi SSID, password and PIN code to
 * unconfigured devices and collects their progress into a map of ConfigDevice objects keyed by
 * devTid. In LAN mode a background task hides the credentials in the lengths and multicast
 * addresses of UDP packets. In SoftAP mode a task instead sends them as one text message over TCP
 * to the device's access point, repeating until a valid reply is parsed. Both modes run alongside
 * a task that polls the cloud every two seconds for bind results, while LAN replies arrive through
 * a registered message filter. Every reply is posted to a main-looper Handler and merged by
 * synchronized handler methods that report through onAdd or onUpdate, and each start call first
 * tears down any earlier run.
 */
package me.welvelor.hekrconfig.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.welvelor.hekrconfig.utils.HekrAirKissEncoder;
import me.welvelor.sdk.Constants;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.INewConfig;
import me.welvelor.sdk.config.ConfigDevice;
import me.welvelor.sdk.dispatcher.IMessageFilter;
import me.welvelor.sdk.dispatcher.MessageFilter;
import me.welvelor.sdk.http.GetRequest;
import me.welvelor.sdk.http.HttpRequest;
import me.welvelor.sdk.http.HttpResponse;
import me.welvelor.sdk.http.PostRequest;
import me.welvelor.sdk.inter.HekrConfigCallback;
import me.welvelor.sdk.inter.HekrConfigRawCallback;
import me.welvelor.sdk.inter.HekrMsgCallback;
import me.welvelor.sdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can serve many runs: the thread pool is created once in the constructor, while the
 * handler, callback, credentials, token and device map belong to a single run and are wiped by
 * reset.
 */
public class CommonDeviceConfig implements INewConfig {

    private static final String TAG = CommonDeviceConfig.class.getSimpleName();
    // The device's access point in SoftAP mode; a setting, so that runs and tests point it at this machine.
    private static final String SOFT_AP_HOST = System.getProperty("hekrconfig.softAPHost", "192.168.4.1");
    /**
     * Kept only while held; releaseLock nulls it after releasing, so the next acquireLock builds a
     * fresh lock.
     */
    private WifiManager.MulticastLock mLock;//导致Wifi模块进入多路广播模式
    /**
     * Keyed by devTid and filled from LAN, SoftAP and cloud replies; a concurrent map because
     * getConfigDevices may copy it while the main thread is merging replies.
     */
    private ConcurrentHashMap<String, ConfigDevice> mConfigDevices;
    /**
     * Bound to the main looper for one run; it is null between runs, and every reply callback
     * checks for null so late replies after a stop are dropped.
     */
    private Handler mHandler;
    private IMessageFilter mFilter;//配网过滤器
    private HekrConfigCallback mCallback;
    /**
     * Unlike mCallback, reset does not clear this, so a raw listener stays registered across runs
     * until removeRawListener is called.
     */
    private HekrConfigRawCallback mRawCallback;
    private ExecutorService mTaskService;//Task线程池
    private DeviceAsyncTask mDeviceTask;//组播配置设备任务
    private CloudAsyncTask mCloudTask;//轮询获取新设备任务
    private SoftAPAsyncTask mSoftAPTask;//SoftAP配置设备任务
    /**
     * Replies whose PIN field differs from this value are ignored by every handler method.
     */
    private String mPinCode;
    private String mSSID;
    private String mPassword;
    //由第三方传入的token，不为空时用于请求授权
    private String mToken = null;

    /**
     * A cached pool lets the long-running sender task and the cloud polling task each get their
     * own thread at the same time.
     */
    public CommonDeviceConfig() {
        this.mConfigDevices = new ConcurrentHashMap<>();
        this.mTaskService = Executors.newCachedThreadPool();
    }

    /**
     * 开始配置模块
     *
     * @param context      安卓上下文
     * @param configParams 需要的 SSID、密码和PinCode
     * @param callback     配置回调
     */
    @Override
    public synchronized void startConfig(Context context, Map configParams,
                                         HekrConfigCallback callback) {
        // Only the presence of the keys is checked here; a key mapped to null still passes, and
        // the emptiness test below catches a null or empty SSID or PIN code, while the password
        // may be empty.
        if (configParams.containsKey("ssid") && configParams.containsKey("password") && configParams.containsKey
                ("pinCode")) {
            // Tears down any previous run first, which also clears the device list and cancels a
            // pending stopConfigSafely timer, so results never mix between runs.
            stop();
            // Created before the tasks start, because their network callbacks post to this handler
            // and drop their results when it is null.
            this.mHandler = new Handler(context.getMainLooper());
            this.mCallback = callback;
            setParams(configParams);
            if (!TextUtils.isEmpty(this.mSSID) && !TextUtils.isEmpty(this.mPinCode)) {
                acquireLock(context);
                addFilter();
                // Tasks are started before onStart fires, so the callback may in principle see
                // onAdd or onUpdate from a very fast reply only after onStart, since those are
                // posted to the same main looper.
                config(this.mSSID, this.mPassword, this.mPinCode);
                if (this.mCallback != null) {
                    this.mCallback.onStart();
                }
            } else {
                // With an empty SSID or PIN code nothing is started and the callback gets onError
                // instead of onStart.
                LogUtil.d(TAG, "Pin code or SSID is null");
                if (this.mCallback != null) {
                    this.mCallback.onError();
                }
            }
        } else {
            // Missing keys are a caller error and throw, unlike empty values, which are reported
            // through onError.
            throw new IllegalArgumentException("SSID or password or pin code is null");
        }
    }

    /**
     * 以SoftAp方式配置，通过 TCP 告诉需要配置的设备SSID、密码、PinCode
     * @param context
     * @param configParams
     * @param token        第三方授权token，不为空时代替主账号token用于请求授权
     * @param callback
     */
    @Override
    public synchronized void startSoftAPConfig(Context context, Map configParams, String token, HekrConfigCallback
            callback) {
        if (configParams.containsKey("ssid") && configParams.containsKey("password") && configParams.containsKey
                ("pinCode")) {
            // stop() ends in reset(), which nulls mToken, so the token must be stored after this
            // call or it would be lost.
            stop();
            // When non-empty, the cloud polling task sends this token in its Authorization header
            // instead of the signed-in user's token.
            this.mToken = token;
            this.mHandler = new Handler(context.getMainLooper());
            this.mCallback = callback;
            setParams(configParams);
            if (!TextUtils.isEmpty(this.mSSID) && !TextUtils.isEmpty(this.mPinCode)) {
                acquireLock(context);
                addFilter();
                configAP(this.mSSID, this.mPassword, this.mPinCode);
                if (this.mCallback != null) {
                    this.mCallback.onStart();
                }
            } else {
                LogUtil.d(TAG, "Pin code or SSID is null");
                if (this.mCallback != null) {
                    this.mCallback.onError();
                }
            }
        } else {
            throw new IllegalArgumentException("SSID or password or pin code is null");
        }
    }

    @Override
    public synchronized void startSoftAPConfig(Context context, Map configParams, HekrConfigCallback callback) {
        // Same flow as the token variant, but mToken stays null after stop(), so cloud polling
        // authorizes with the signed-in user's token.
        if (configParams.containsKey("ssid") && configParams.containsKey("password") && configParams.containsKey
                ("pinCode")) {
            stop();
            this.mHandler = new Handler(context.getMainLooper());
            this.mCallback = callback;
            setParams(configParams);
            if (!TextUtils.isEmpty(this.mSSID) && !TextUtils.isEmpty(this.mPinCode)) {
                acquireLock(context);
                addFilter();
                configAP(this.mSSID, this.mPassword, this.mPinCode);
                if (this.mCallback != null) {
                    this.mCallback.onStart();
                }
            } else {
                LogUtil.d(TAG, "Pin code or SSID is null");
                if (this.mCallback != null) {
                    this.mCallback.onError();
                }
            }
        } else {
            throw new IllegalArgumentException("SSID or password or pin code is null");
        }
    }

    /**
     * 停止所有服务
     */
    @Override
    public synchronized void stopConfig() {
        // Releases resources before onStop and resets state after it, so the callback can still be
        // reached while onStop runs.
        releaseLock();
        removeFilter();
        stopTasks();
        if (this.mCallback != null) {
            this.mCallback.onStop();
        }
        LogUtil.d(TAG, "stopConfig");
        reset();
    }

    /**
     * 保证在延时后停止所有服务， 如果使用此方法，则调用此方法后，
     * {@link HekrConfigCallback#onResult(List)} 会在延迟后回调
     * @param delay 延迟时间，单位：毫秒
     */
    @Override
    public synchronized void stopConfigSafely(long delay) {
        // Unlike stopConfig, only the multicast lock, the LAN listener and the device and AP
        // senders stop now. Cloud polling keeps running for delay ms so late bind results still
        // reach the result list.
        releaseLock();
        removeFilter();
        stopDeviceTask();
        stopSoftAPTask();
        // With no handler (no run active) nothing is scheduled, and no onResult or onStop is
        // delivered.
        if (this.mHandler != null) {
            // If a new start call arrives before the delay ends, its stop() removes this pending
            // runnable from the handler, so the old run never reports a late result.
            this.mHandler.postDelayed(new Runnable() {
                public void run() {
                    stopCloudTask();
                    if (CommonDeviceConfig.this.mCallback != null) {
                        // A snapshot copy is taken before reset() clears the map, so the list
                        // handed to onResult stays filled.
                        ArrayList<ConfigDevice> result = new ArrayList<>
                                (CommonDeviceConfig.this.mConfigDevices.values());
                        CommonDeviceConfig.this.mCallback.onResult(result);
                        CommonDeviceConfig.this.mCallback.onStop();
                    }
                    LogUtil.d(TAG, "stopConfigSafely");
                    reset();
                }
            }, delay);
        }
    }

    /**
     * 获取配置的设备
     *
     * @return 配置的设备列表
     */
    @Override
    public synchronized List<ConfigDevice> getConfigDevices() {
        // Returns a copy, so callers can iterate it while replies keep changing the live map.
        return new ArrayList<>(mConfigDevices.values());
    }

    @Override
    public void setRawListener(HekrConfigRawCallback callback) {
        // Receives every accepted bound reply as raw JSON before the step check, whether or not
        // the device's state changes.
        this.mRawCallback = callback;
    }

    @Override
    public void removeRawListener() {
        this.mRawCallback = null;
    }

    /**
     * Shared teardown for the start methods: same order as stopConfig but without calling onStop
     * on the old callback.
     */
    private void stop() {
        releaseLock();
        removeFilter();
        stopTasks();
        reset();
    }

    /**
     * 设置ssid，password，pinCode等参数
     *
     * @param configParams 配置参数
     */
    private void setParams(Map configParams) {
        // The values are cast to String; a non-String value would throw ClassCastException here,
        // before any resource is taken.
        this.mSSID = (String) configParams.get("ssid");
        this.mPassword = (String) configParams.get("password");
        this.mPinCode = (String) configParams.get("pinCode");
    }

    /**
     * 获取WIFI锁
     *
     * @param context 上下文对象
     */
    private void acquireLock(Context context) {
        // Drops a lock still held from an earlier run, so at most one multicast lock is held by
        // this object.
        releaseLock();
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If the Wi-Fi service is unavailable no lock is taken, yet configuration goes on without
        // it.
        if (this.mLock == null && manager != null) {
            this.mLock = manager.createMulticastLock("config");
            // With reference counting, each acquire needs one release; this class acquires once
            // per lock and releases once.
            this.mLock.setReferenceCounted(true);
            this.mLock.acquire();
        }
    }

    /**
     * 释放WIFI多路模式
     */
    private void releaseLock() {
        // Only a held lock is released and forgotten; calling this twice or before any acquire
        // does nothing.
        if (this.mLock != null && this.mLock.isHeld()) {
            this.mLock.release();
            this.mLock = null;
        }
    }

    /**
     * 取消所有线程，停止更新UI
     */
    private void stopTasks() {
        // Cancels all three tasks; stopConfigSafely calls the individual methods instead so cloud
        // polling can outlive the others.
        stopDeviceTask();
        stopCloudTask();
        stopSoftAPTask();
    }

    /**
     * 取消设备发送UDP线程
     */
    private void stopDeviceTask() {
        // cancel(true) also interrupts the worker thread, which breaks Thread.sleep in the task
        // loops; the field is nulled so later calls do nothing.
        if ((this.mDeviceTask != null) && (!this.mDeviceTask.isCancelled())) {
            this.mDeviceTask.cancel(true);
        }
        this.mDeviceTask = null;
    }

    /**
     * 取消轮询获取新设备线程
     */
    private void stopCloudTask() {
        if ((this.mCloudTask != null) && (!this.mCloudTask.isCancelled())) {
            this.mCloudTask.cancel(true);
        }
        this.mCloudTask = null;
    }

    /**
     * 取消发送SoftAP设备消息线程
     */
    private void stopSoftAPTask() {
        if ((this.mSoftAPTask != null) && (!this.mSoftAPTask.isCancelled())) {
            this.mSoftAPTask.cancel(true);
        }
        this.mSoftAPTask = null;
    }

    private void addFilter() {
        // LAN broadcast and multicast reception must be on for device replies to reach the filter
        // registered below.
        Hekr.getHekrLANControl().enableLANBroadcast(true);
        Hekr.getHekrLANControl().enableLANMulticast(true);
        try {
            JSONObject object = new JSONObject();
            object.put("action", "devConfig");
            // The filter matches messages whose action is devConfig; matching messages reach
            // handlerConfigFromDevice on the main thread.
            this.mFilter = new MessageFilter(object);
            Hekr.getHekrClient().receiveMessage(this.mFilter, new HekrMsgCallback() {
                public void onReceived(final String msg) {
                    // Messages arriving after reset find mHandler null and are dropped rather than
                    // merged into a cleared run.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handlerConfigFromDevice(msg);
                            }
                        });
                    }
                }

                public void onError(int errorCode, String message) {
                    LogUtil.d(TAG, "ErrorCode: " + errorCode + "Message: " + message);
                }

                public void onTimeout() {
                    LogUtil.d(TAG, "Timeout");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消配网消息的过滤器
     */
    private void removeFilter() {
        // Turns LAN reception off even when no filter was registered, so this is callable at any
        // time.
        Hekr.getHekrLANControl().enableLANBroadcast(false);
        Hekr.getHekrLANControl().enableLANMulticast(false);
        if (this.mFilter != null) {
            Hekr.getHekrClient().deceiveMessage(mFilter);
        }
    }

    /**
     * LAN mode: the UDP sender and the cloud poller run together until stopped.
     */
    private void config(String ssid, String password, String pinCode) {
        this.mDeviceTask = new DeviceAsyncTask(ssid, password, pinCode);
        this.mCloudTask = new CloudAsyncTask(ssid, pinCode);
        // executeOnExecutor on the cached pool runs both tasks in parallel; the default AsyncTask
        // executor would run them one after another, and the endless sender would block polling.
        this.mDeviceTask.executeOnExecutor(this.mTaskService);
        this.mCloudTask.executeOnExecutor(this.mTaskService);
    }

    /**
     * SoftAP mode: the TCP sender stops itself once the device answers, while the cloud poller
     * keeps running until stopped.
     */
    private void configAP(String ssid, String password, String pinCode) {
        this.mSoftAPTask = new SoftAPAsyncTask(ssid, password, pinCode);
        this.mCloudTask = new CloudAsyncTask(ssid, pinCode);
        this.mSoftAPTask.executeOnExecutor(this.mTaskService);
        this.mCloudTask.executeOnExecutor(this.mTaskService);
    }

    /**
     * Runs on the main thread through the handler and is synchronized on this object, the same
     * lock used by the start and stop methods.
     */
    private synchronized void handlerConfigFromDevice(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if ((!json.has("action")) || (!json.has("params"))) {
                return;
            }
            String action = json.getString("action");
            // ip is read without a has() check; a message lacking it throws JSONException, which
            // is caught below and the message is ignored.
            String ip = json.getString("ip");
            if (!TextUtils.equals(action, "devConfig")) {
                return;
            }
            JSONObject params = json.getJSONObject("params");
            // All five params fields are required; a message missing any of them is dropped
            // without logging.
            if ((!params.has("devTid")) || (!params.has("STEP")) || (!params.has("code")) || (!params.has("PIN"))
                    || (!params.has("bind"))) {
                return;
            }
            String devTid = params.getString("devTid");
            String pinCode = params.getString("PIN");
            int step = params.getInt("STEP");
            int code = params.getInt("code");
            int bind = params.getInt("bind");
            // Replies from devices configured with another PIN code, for example by another phone
            // on the same network, are ignored.
            if (!TextUtils.equals(pinCode, this.mPinCode)) {
                LogUtil.d(TAG, "PinCode is unmatched");
                return;
            }
            // Only replies with a non-zero bind flag count as provisioning progress.
            if (bind != 0) {
                if (this.mRawCallback != null) {
                    this.mRawCallback.onUpdate(json);
                }
                ConfigDevice device;
                if (this.mConfigDevices.containsKey(devTid)) {
                    LogUtil.d(TAG, "Config devices list contains this devices, update status");
                    device = this.mConfigDevices.get(devTid);
                    // ConfigDevice decides from the step whether this reply advances its state;
                    // replies it rejects change nothing and trigger no callback.
                    if (device.shouldUpdate(step)) {
                        LogUtil.d(TAG, "Update step");
                        device.setIp(ip);
                        device.setConfigInfo(json);
                        // A code of 200 moves the device on to the reported step; any other code
                        // is recorded as an error at that step.
                        if (code != 200) {
                            LogUtil.d(TAG, "Get error code from device when config: " + code);
                            device.error(step, code);
                        } else {
                            device.next(step);
                        }
                        if (this.mCallback != null) {
                            this.mCallback.onUpdate(device);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "Config devices list doesn't contain this devices, add device");
                    device = new ConfigDevice(devTid);
                    if (device.shouldUpdate(step)) {
                        LogUtil.d(TAG, "Update step");
                        device.setIp(ip);
                        device.setConfigInfo(json);
                        if (code != 200) {
                            LogUtil.d(TAG, "Get error code from device when config: " + code);
                            device.error(step, code);
                        } else {
                            device.next(step);
                        }
                        // A new device is added to the map and reported with onAdd only when its
                        // first reply is accepted by shouldUpdate; otherwise it is not stored.
                        this.mConfigDevices.put(devTid, device);
                        if (this.mCallback != null) {
                            this.mCallback.onAdd(device);
                        }
                    }
                }
            } else {
                LogUtil.d(TAG, "Not binding action");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same checks as the LAN handler, but the result tells the SoftAP task whether to stop
     * sending: true once a bound reply with the matching PIN is parsed, false for anything else.
     */
    private synchronized boolean handlerConfigFromAP(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if ((!json.has("action")) || (!json.has("params"))) {
                return false;
            }
            // Unlike the LAN handler, no ip field is required, so a reply without it is still
            // accepted.
            String action = json.getString("action");
            if (!TextUtils.equals(action, "devConfig")) {
                return false;
            }
            JSONObject params = json.getJSONObject("params");
            if ((!params.has("devTid")) || (!params.has("STEP")) || (!params.has("code")) || (!params.has("PIN"))
                    || (!params.has("bind"))) {
                return false;
            }
            String devTid = params.getString("devTid");
            String pinCode = params.getString("PIN");
            int step = params.getInt("STEP");
            int code = params.getInt("code");
            int bind = params.getInt("bind");
            if (!TextUtils.equals(pinCode, this.mPinCode)) {
                LogUtil.d(TAG, "PinCode is unmatched");
                return false;
            }
            if (bind == 0) {
                LogUtil.d(TAG, "Not binding action");
                return false;
            }
            if (this.mRawCallback != null) {
                this.mRawCallback.onUpdate(json);
            }
            ConfigDevice device;
            if (this.mConfigDevices.containsKey(devTid)) {
                LogUtil.d(TAG, "Config devices list contains this devices, update status");
                device = this.mConfigDevices.get(devTid);
                // Even when shouldUpdate rejects the step, the method still returns true below, so
                // any valid bound reply stops the SoftAP sender.
                if (device.shouldUpdate(step)) {
                    LogUtil.d(TAG, "Update step");
                    // This path records step and code only; the device's ip and config info are
                    // not set from an AP reply.
                    if (code != 200) {
                        LogUtil.e(TAG, "Get error code from device when config: " + code);
                        device.error(step, code);
                    } else {
                        device.next(step);
                    }
                    if (this.mCallback != null) {
                        this.mCallback.onUpdate(device);
                    }
                }
            } else {
                LogUtil.d(TAG, "Config devices list doesn't contain this devices, add device");
                device = new ConfigDevice(devTid);
                if (device.shouldUpdate(step)) {
                    LogUtil.d(TAG, "Update step");

                    if (code != 200) {
                        LogUtil.e(TAG, "Get error code from device when config: " + code);
                        device.error(step, code);
                    } else {
                        device.next(step);
                    }
                    this.mConfigDevices.put(devTid, device);
                    if (this.mCallback != null) {
                        this.mCallback.onAdd(device);
                    }
                }
            }
            // Reached only after all checks pass; JSON errors fall through to return false so the
            // sender keeps retrying.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Merges one cloud poll response, a JSON array of devices, into the map; bind results from the
     * cloud are applied through bindComplete or bindError rather than by step.
     */
    private synchronized void handlerConfigFromCloud(String response) {
        try {
            Log.i(TAG, "New device list: " + response);
            JSONArray list = new JSONArray(response);
            // Walks the array from the last element to the first.
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject object = list.getJSONObject(i);
                if (!object.has("devTid")) {
                    LogUtil.e(TAG, "No devTid in cloud message");
                    // An entry without devTid ends processing of the whole response, so entries
                    // earlier in the array are not applied on this poll.
                    return;
                }
                String devTid = object.getString("devTid");
                // Entries without bindResultCode are skipped silently; they are neither added nor
                // reported.
                if (object.has("bindResultCode")) {
                    int bindResultCode = object.getInt("bindResultCode");
                    Log.i(TAG, "get new device from cloud, devTid: " + devTid + "bindResultCode: " + bindResultCode);
                    ConfigDevice device;
                    // bindResultCode 0 means success; any other value is passed to bindError as
                    // the failure code.
                    if (bindResultCode == 0) {
                        Log.i(TAG, "bind device success, devTid: " + devTid);
                        if (this.mConfigDevices.containsKey(devTid)) {
                            device = this.mConfigDevices.get(devTid);
                            device.bindComplete(object);
                            if (this.mCallback != null) {
                                this.mCallback.onUpdate(device);
                            }
                        } else {
                            // A device first seen through the cloud, for example because its LAN
                            // reply was missed, is created here and reported with onAdd.
                            device = new ConfigDevice(devTid);
                            device.bindComplete(object);
                            this.mConfigDevices.put(devTid, device);
                            if (this.mCallback != null) {
                                this.mCallback.onAdd(device);
                            }
                        }
                    } else {
                        Log.i(TAG, "bind device fail, devTid: " + devTid);
                        if (this.mConfigDevices.containsKey(devTid)) {
                            device = this.mConfigDevices.get(devTid);
                            device.bindError(object, bindResultCode);
                            if (this.mCallback != null) {
                                this.mCallback.onUpdate(device);
                            }
                        } else {
                            device = new ConfigDevice(devTid);
                            device.bindError(object, bindResultCode);
                            this.mConfigDevices.put(devTid, device);
                            if (this.mCallback != null) {
                                this.mCallback.onAdd(device);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears all per-run state; the raw callback and the thread pool are kept.
     */
    private void reset() {
        if (this.mHandler != null) {
            // Removing every pending message also drops queued reply runnables and any pending
            // stopConfigSafely timer for this run.
            this.mHandler.removeCallbacksAndMessages(null);
        }
        this.mToken = null;
        this.mHandler = null;
        // The device list is emptied here, which is why stopConfigSafely copies it before calling
        // reset.
        this.mConfigDevices.clear();
        this.mCallback = null;
        this.mPinCode = null;
        this.mSSID = null;
        this.mPassword = null;
    }

    /**
     * 执行处理发送UDP广播的线程
     */
    private class DeviceAsyncTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Copies of the credentials taken at start, so reset clearing the outer fields does not
         * affect a task still running.
         */
        private String ssid, password, pinCode;

        DeviceAsyncTask(String ssid, String password, String pinCode) {
            this.pinCode = pinCode;
            this.ssid = ssid;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The encoder turns the credentials into the packet length values that sendMsgToDevice
            // sends in a loop.
            HekrAirKissEncoder encoder = new HekrAirKissEncoder(ssid, password, pinCode);
            int[] encoded_data = encoder.getEncodedData();
            // Only its length is used, to scale the pause between packets in getSleepTime.
            byte[] data = (this.ssid + '\0' + this.password + '\0').getBytes();
            long sleepTime;
            final long beginTime = System.currentTimeMillis();
            // Right after beginTime this is about 0, so the first round uses data.length + 1 in
            // getSleepTime.
            long passTime = getPassTime(beginTime);
            try {
                while (!isCancelled() && !Thread.interrupted()) {
                    Log.i(TAG, "Start configuring new devices");
                    // During the first second the divisor is one larger, giving a slightly shorter
                    // pause; afterwards the real length is used.
                    if (passTime > 1000) {
                        sleepTime = getSleepTime(passTime, data.length);
                    } else {
                        sleepTime = getSleepTime(passTime, data.length + 1);
                    }
                    Log.i(TAG, "Sleep time: " + sleepTime);
                    try {
                        // Each call sends one full cycle of packets; it returns early when the
                        // task is cancelled.
                        sendMsgToDevice(ssid+"", password+"", pinCode+"", encoded_data, (int) sleepTime, this);
                        // The pause between full cycles equals the pause between packets; an
                        // interrupt from cancel(true) throws here and ends the loop.
                        Thread.sleep(sleepTime);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    passTime = getPassTime(beginTime);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogUtil.d(TAG, "Cancel device config");
        }
    }

    /**
     * 执行处理发送SoftAP信令消息的线程
     */
    private class SoftAPAsyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Set on the main thread from handlerConfigFromAP's result; the send loop checks it before
         * each attempt and stops once it is true.
         */
        private boolean received = false;
        private String pinCode, ssid, password;
        private List<HttpRequest> requests;

        SoftAPAsyncTask(String ssid, String password, String pinCode) {
            this.pinCode = pinCode;
            this.ssid = ssid;
            this.password = password;
            this.received = false;
            this.requests = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task without SSID or PIN code ends at once without sending.
            if ((TextUtils.isEmpty(this.pinCode)) || (TextUtils.isEmpty(this.ssid))) {
                return null;
            }
            // Unlike the cloud task, the SSID is sent as is, not URL-encoded.
            String reallySsid = this.ssid;

            try {
                while ((!isCancelled()) && (!Thread.interrupted()) && (!this.received)) {
                    Log.i(TAG, "Start AP config");
                    StringBuilder builder = new StringBuilder();
                    // For SSID home, password pw and PIN 1234 the message is
                    // ssid=home&password=pw&pinCode=1234&end.
                    builder.append("ssid=").append(reallySsid).append("&password=").append(this.password)
                            .append("&pinCode=").append(this.pinCode).append("&").
                            append("end");

                    String message = builder.toString();
                    Log.d(TAG, "Send message, ssid: " + reallySsid + ", pinCode: " + this.pinCode);
                    // Blocks for up to the socket timeout waiting for a reply line before the next
                    // attempt.
                    sendByTcp(message);
                    // One attempt per second plus connect and read time; cancel(true) interrupts
                    // this sleep and ends the loop.
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            for (HttpRequest request : this.requests) {
                request.setCanceled(true);
            }
            this.requests.clear();
            return null;
        }

        private void sendByHttp(String body) {
            String url = "http://192.168.4.1:7001";
            HttpRequest httpRequest = new PostRequest(url, body, new HttpResponse() {
                public void onSuccess(int code, Map<String, String> headers, byte[] bytes) {
                    String resp = new String(bytes);
                    LogUtil.d(TAG, "AP response: " + resp);
                    if ((mHandler != null) && (!isCancelled())) {
                        if (SoftAPAsyncTask.this.received) {
                            return;
                        }
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (!isCancelled()) {
                                    SoftAPAsyncTask.this.received = CommonDeviceConfig
                                            .this.handlerConfigFromAP(resp);
                                }
                            }
                        });
                    }
                }

                public void onError(int code, Map<String, String> headers, byte[] bytes) {
                    LogUtil.e(TAG, "Error code: " + code);
                }
            });
            this.requests.add(httpRequest);
            Hekr.getHttpClient().add(httpRequest);
        }

        /**
         * One connect, send and read cycle; any network failure is logged and the caller simply
         * tries again on the next round.
         */
        private void sendByTcp(String message) {
            try {
                // Connects to the device's access point on port 7001, the same port the UDP sender
                // uses.
                Socket socket = new Socket(SOFT_AP_HOST, 7001);
                try {
                    // Limits the readLine wait to 5000 ms; a timeout throws an IOException and
                    // ends this attempt.
                    socket.setSoTimeout(5000);
                    OutputStream outputStream = socket.getOutputStream();
                    InputStream inputStream = socket.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    outputStream.write(message.getBytes(Charset.forName("UTF-8")));
                    outputStream.flush();

                    // 只读取一行应答
                    if ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    // An empty string if the device closed the connection without sending a line;
                    // handlerConfigFromAP then fails to parse it and returns false.
                    String response = responseBuilder.toString();
                    LogUtil.d(TAG, "AP response: " + response);
                    // Replies after a stop (handler null) or cancellation are not passed on.
                    if ((mHandler != null) && (!isCancelled())) {
                        // Once a reply has been accepted, later replies are not posted again; the
                        // early return still closes the socket in finally.
                        if (this.received) {
                            return;
                        }
                        // The reply is parsed on the main thread, so handlerConfigFromAP runs
                        // under the same lock as the LAN and cloud handlers.
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (!isCancelled()) {
                                    SoftAPAsyncTask.this.received = CommonDeviceConfig
                                            .this.handlerConfigFromAP(response);
                                }
                            }
                        });
                    }
                } finally {
                    // Runs on every path, including the early return above, so each attempt closes
                    // its own socket.
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 执行处理轮询服务器获取设备列表的线程
     */
    private class CloudAsyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Holds every request it has issued so they can all be marked canceled when polling ends.
         */
        private String pinCode, ssid;
        private List<HttpRequest> requests;

        CloudAsyncTask(String ssid, String pinCode) {
            this.pinCode = pinCode;
            this.ssid = ssid;
            this.requests = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Without SSID and PIN code the poll URL would be incomplete, so the task ends at
            // once.
            if ((TextUtils.isEmpty(this.pinCode)) || (TextUtils.isEmpty(this.ssid))) {
                return null;
            }
            String reallySsid = this.ssid;
            try {
                // Makes the SSID safe as a query value; for example my home becomes my+home. If
                // encoding fails the raw SSID is used.
                reallySsid = URLEncoder.encode(this.ssid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // Polls until cancelled; only stopCloudTask ends this task, which stopConfigSafely
                // delays so late bind results arrive.
                while ((!isCancelled()) && (!Thread.interrupted())) {
                    LogUtil.d(TAG, "Start polling new devices");
                    // The query pairs this phone's PIN code and SSID so the cloud returns only
                    // devices from this run.
                    CharSequence url = TextUtils.concat(Constants.UrlUtil.BASE_USER_URL,
                            "getNewDeviceList?pinCode=", this.pinCode, "&ssid=", reallySsid);
                    HttpRequest httpRequest = new GetRequest(url.toString(), new HttpResponse() {
                        public void onSuccess(int code, Map<String, String> headers, byte[] bytes) {
                            final String resp = new String(bytes);
                            // Responses are dropped when the run has stopped or the task is
                            // cancelled; the check is repeated on the main thread because
                            // cancellation may happen in between.
                            if ((mHandler != null) && (!isCancelled())) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        if (!isCancelled()) {
                                            handlerConfigFromCloud(resp);
                                        }
                                    }
                                });
                            }
                        }

                        public void onError(int code, Map<String, String> headers, byte[] bytes) {
                            LogUtil.e(TAG, "Error code: " + code);
                        }
                    });

                    Map<String, String> headers = new HashMap<>();
                    // A non-empty third-party token takes priority over the signed-in user's
                    // token.
                    if (TextUtils.isEmpty(mToken)) {
                        headers.put("Authorization",
                                TextUtils.concat("Bearer ", Hekr.getHekrUser().getToken())
                                        .toString());
                    } else {
                        headers.put("Authorization", "Bearer " + mToken);
                    }
                    httpRequest.setHeaders(headers);

                    // Each issued request is recorded so that requests still in flight when
                    // polling ends can be cancelled below.
                    this.requests.add(httpRequest);
                    Hekr.getHttpClient().add(httpRequest);
                    // Two seconds between polls; cancel(true) interrupts this sleep and falls
                    // through to the cleanup below.
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Marks all issued requests canceled after the loop exits, so their callbacks are not
            // relied on after the task ends.
            for (HttpRequest request : this.requests) {
                request.setCanceled(true);
            }
            this.requests.clear();
            return null;
        }
    }

    /**
     * 发送UDP报文给需要配网的设备
     *
     * @param ssid             家庭网络名称
     * @param password         家庭网络密码
     * @param pinCode          PinCode
     * @param encoded_data     配网数据
     * @param time             配网写数据间隔
     * @param deviceAsyncTask  异步发送数据Task
     * @throws IOException          Socket创建失败
     * @throws InterruptedException 线程中断
     */
    private void sendMsgToDevice(String ssid, String password, String pinCode, int[] encoded_data, int time,
                                 DeviceAsyncTask deviceAsyncTask) throws IOException, InterruptedException {
        // The password is masked in the log line; the SSID and PIN code are logged in clear.
        String info = "发送ssid:" + ssid + ">>>password:" + "******" + ">>>pinCode:" + pinCode;
        Log.i(TAG, info);
        // Newline-separated UTF-8 bytes; for ssid ab, password c and PIN d this is the 6 bytes of
        // ab, newline, c, newline, d.
        byte[] data = (ssid + '\n' + password + '\n' + pinCode).getBytes("utf-8");
        int len = data.length;
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            // One cycle covers every encoded value and every data position; with 10 encoded values
            // and 6 data bytes that is 10 * 8 = 80 packets.
            int max = (encoded_data.length * (data.length + 2));
            // A product that overflows int turns negative and is replaced by Integer.MAX_VALUE, so
            // the loop still runs until cancelled.
            max = max < 0 ? Integer.MAX_VALUE : max;
            Log.i(TAG, "encoded_data.length *(data.length+2):" + max);
            for (int i = 0; i < max; i++) {
                // Checked before every packet, because SystemClock.sleep ignores interrupts and
                // cancel(true) alone would not stop the loop.
                if (deviceAsyncTask.isCancelled()) {
                    return;
                }
                // Both indices run together modulo their own cycle lengths, so each encoded value
                // is paired with varying data positions across the cycle.
                int encodedIndex = i % encoded_data.length;
                int dataIndex = i % (data.length + 2);
                // Negative encoded values send nothing, but the pause below still runs for that
                // slot.
                if (encoded_data[encodedIndex] >= 0) {
                    // 包长度携带编码数据，组播地址携带数据索引和字节值
                    byte[] len_mesg = new byte[encoded_data[encodedIndex]];
                    // The payload content is filler; only the packet length carries the encoded
                    // value.
                    for (int k = 0; k < encoded_data[encodedIndex]; k++) {
                        len_mesg[k] = 1;
                    }
                    String ip;
                    if (dataIndex == 0 || dataIndex == len + 1) {
                        ip = "224.127." + len + ".255";
                    } else {
                        // Other positions carry the byte's index and value: in the example,
                        // position 1 sends byte a (97) to 224.0.97.255.
                        ip = "224." + (dataIndex - 1) + "." + unsignedByteToInt(data[dataIndex - 1]) + ".255";
                    }

                    // Sent to port 7001 at the computed multicast address; the encoded value is
                    // the packet length.
                    DatagramPacket dp = new DatagramPacket(len_mesg, encoded_data[encodedIndex],
                            InetAddress.getByName(ip), 7001);
                    ds.send(dp);
                }

                // The pause never drops below 4 ms, even when getSleepTime returns less.
                if (time > 4) {
                    SystemClock.sleep(time);
                } else {
                    SystemClock.sleep(4);
                }
            }

        } catch (Exception e) {
            // Any error, including a bad address or a failed send, ends this cycle; the caller
            // starts a new cycle after its pause.
            e.printStackTrace();
        } finally {
            if (ds != null) {
                ds.close();
            }
            Log.d(TAG, "Single sending task finish");
        }
    }

    /**
     * Maps a signed Java byte to 0..255 for the address octet; for example the byte -61 becomes
     * 195, as happens with non-ASCII UTF-8 SSIDs.
     */
    private int unsignedByteToInt(byte b) {
        return b & 0xff;
    }


    /**
     * 计算休眠时间
     *
     * @param passTime 配网开始后已经过的时间
     * @return 休眠时间
     */
    private long getSleepTime(long passTime, int length) {
        // Whole seconds past the first three, never below 0; at 10000 ms this gives 7.
        long param = passTime / 1000 - 3 > 0 ? passTime / 1000 - 3 : 0;
        // Integer division throughout: with length 14 at 10000 ms the result is (100 / 14) * (1 +
        // 7 / 6) = 7 * 2 = 14 ms, and each further six seconds adds another step of 7.
        return (100 / length) * (1 + param / 6);
    }

    /**
     * 获取计算设备配网UDP发送config参数的消耗时间
     *
     * @param beginTime 开始时间
     * @return 消耗的时间
     */
    private long getPassTime(final long beginTime) {
        // Wall-clock milliseconds since beginTime; a clock change during the run shifts the value
        // and thus the pause.
        return System.currentTimeMillis() - beginTime;
    }
}
