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
import me.welvelor.sdk.inter.HekrMsgCallback;
import me.welvelor.sdk.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonDeviceConfig implements INewConfig {
    private static final String TAG = CommonDeviceConfig.class.getSimpleName();
    private HekrConfigCallback mCallback;
    private WifiManager.MulticastLock mLock;//导致Wifi模块进入多路广播模式

    private Handler mHandler;
    private ConcurrentHashMap<String, ConfigDevice> mConfigDevices = new ConcurrentHashMap<>();

    private DeviceAsyncTask mDeviceTask;//组播配置设备任务
    private SoftAPAsyncTask mSoftAPTask;//SoftAP配置设备任务
    private CloudAsyncTask mCloudTask;//轮询获取新设备任务
    private ExecutorService mTaskService = Executors.newCachedThreadPool();//Task线程池

    private IMessageFilter mFilter;//配网过滤器

    private String mSSID;
    private String mPassword;
    private String mPinCode;

    public CommonDeviceConfig() {
    }

    @Override
    public synchronized void startConfig(Context context, Map configParams, HekrConfigCallback callback) {
        if (configParams.containsKey("ssid") && configParams.containsKey("password") && configParams.containsKey("pinCode")) {
            stopConfig();
            mHandler = new Handler(context.getMainLooper());
            this.mCallback = callback;
            setParams(configParams);
            if (!TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(mPinCode)) {
                getLock(context);
                addFilter();
                config(mSSID, mPassword, mPinCode);
                if (mCallback != null) {
                    mCallback.onStart();
                }
            } else {
                LogUtil.d(TAG, "Pin code or SSID is null");
                if (mCallback != null) {
                    mCallback.onError();
                }
            }
        } else {
            throw new IllegalArgumentException("SSID or password or pin code is null");
        }
    }

    @Override
    public synchronized void startSoftAPConfig(Context context, Map configParams, HekrConfigCallback callback) {
        if (configParams.containsKey("ssid") && configParams.containsKey("password") && configParams.containsKey("pinCode")) {
            stopConfig();
            mHandler = new Handler(context.getMainLooper());
            this.mCallback = callback;
            setParams(configParams);
            if (!TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(mPinCode)) {
                getLock(context);
                addFilter();
                configAP(mSSID, mPassword, mPinCode);
                if (mCallback != null) {
                    mCallback.onStart();
                }
            } else {
                LogUtil.d(TAG, "Pin code or SSID is null");
                if (mCallback != null) {
                    mCallback.onError();
                }
            }
        } else {
            throw new IllegalArgumentException("SSID or password or pin code is null");
        }
    }

    @Override
    public void stopConfig() {
        releaseLock();
        removeFilter();
        stopTasks();
        reset();
    }

    @Override
    public void stopConfigSafely() {
        removeFilter();
        stopDeviceTask();
        stopSoftAPTask();
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onFinish();
                    }
                    stopCloudTask();
                    reset();
                }
            }, 3000);
        }
    }

    /**
     * 设置ssid，password，pinCode等参数
     *
     * @param configParams 配置参数
     */
    private void setParams(Map configParams) {
        this.mSSID = (String) configParams.get("ssid");
        this.mPassword = (String) configParams.get("password");
        this.mPinCode = (String) configParams.get("pinCode");
    }

    /**
     * 获取WIFI锁
     *
     * @param context 上下文对象
     */
    private void getLock(Context context) {
        releaseLock();
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null == mLock) {
            mLock = manager.createMulticastLock("config");
            mLock.setReferenceCounted(true);
            mLock.acquire();
        }
    }

    /**
     * 释放WIFI多路模式
     */
    private void releaseLock() {
        if (mLock != null) {
            if (mLock.isHeld()) {
                mLock.release();
                mLock = null;
            }
        }
    }

    /**
     * 取消所有线程，停止更新UI
     */
    private void stopTasks() {
        stopDeviceTask();
        stopCloudTask();
        stopSoftAPTask();
    }

    /**
     * 取消设备发送UDP线程
     */
    private void stopDeviceTask() {
        if (mDeviceTask != null && !mDeviceTask.isCancelled()) {
            mDeviceTask.cancel(true);
        }
        mDeviceTask = null;
    }

    /**
     * 取消轮询获取新设备线程
     */
    private void stopCloudTask() {
        if (mCloudTask != null && !mCloudTask.isCancelled()) {
            mCloudTask.cancel(true);
        }
        mCloudTask = null;
    }

    /**
     * 取消发送SoftAP设备消息线程
     */
    private void stopSoftAPTask() {
        if (mSoftAPTask != null && !mSoftAPTask.isCancelled()) {
            mSoftAPTask.cancel(true);
        }
        mSoftAPTask = null;
    }

    /**
     * 添加配网过滤器
     */
    private void addFilter() {
        Hekr.getHekrLANControl().enableLANBroadcast(true);
        Hekr.getHekrLANControl().enableLANMulticast(true);
        try {
            JSONObject filterParam = new JSONObject();
            filterParam.put("action", "devConfig");
            mFilter = new MessageFilter(filterParam);
            Hekr.getHekrClient().receiveMessage(mFilter, new HekrMsgCallback() {
                @Override
                public void onReceived(final String msg) {
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handlerConfigFromDevice(msg);
                            }
                        });
                    }
                }

                @Override
                public void onTimeout() {
                    LogUtil.d(TAG, "Timeout");
                }

                @Override
                public void onError(int errorCode, String message) {
                    LogUtil.d(TAG, "ErrorCode: " + errorCode + "Message: " + message);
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
        if (mFilter != null) {
            Hekr.getHekrClient().deceiveMessage(mFilter);
        }
    }

    /**
     * 开启配网设备任务
     *
     * @param ssid    家庭网络名
     * @param pinCode PinCode
     */
    private void config(String ssid, String password, String pinCode) {
        mDeviceTask = new DeviceAsyncTask(ssid, password, pinCode);
        mCloudTask = new CloudAsyncTask(ssid, pinCode);
        mDeviceTask.executeOnExecutor(mTaskService);
        mCloudTask.executeOnExecutor(mTaskService);
    }

    /**
     * 开启配网设备任务
     *
     * @param ssid    家庭网络名
     * @param pinCode PinCode
     */
    private void configAP(String ssid, String password, String pinCode) {
        mSoftAPTask = new SoftAPAsyncTask(ssid, password, pinCode);
        mCloudTask = new CloudAsyncTask(ssid, pinCode);
        mSoftAPTask.executeOnExecutor(mTaskService);
        mCloudTask.executeOnExecutor(mTaskService);
    }

    /**
     * 处理从设备获取的配网消息
     *
     * @param message 设备消息
     */
    private synchronized void handlerConfigFromDevice(String message) {
        try {
            JSONObject object = new JSONObject(message);
            if (!object.has("action") || !object.has("params")) {
                return;
            }
            String action = object.getString("action");
            if (TextUtils.equals(action, "devConfig")) {
                JSONObject params = object.getJSONObject("params");
                if (params.has("devTid") && params.has("STEP") && params.has("code")) {
                    String devTid = params.getString("devTid");
                    int step = params.getInt("STEP");
                    int code = params.getInt("code");
                    ConfigDevice configDevice;
                    if (mConfigDevices.containsKey(devTid)) {
                        LogUtil.e(TAG, "Config devices list contains this devices, update status");
                        configDevice = mConfigDevices.get(devTid);
                        if (code != 200) {
                            LogUtil.e(TAG, "Get error code from device when config: " + code);
                            configDevice.error(step);
                        } else {
                            configDevice.next(step);
                        }
                        if (mCallback != null) {
                            mCallback.onUpdate(configDevice);
                        }
                    } else {
                        LogUtil.e(TAG, "Config devices list doesn't contain this devices, add device");
                        configDevice = new ConfigDevice(devTid);
                        if (code != 200) {
                            LogUtil.e(TAG, "Get error code from device when config: " + code);
                            configDevice.error(step);
                        } else {
                            configDevice.next(step);
                        }
                        mConfigDevices.put(devTid, configDevice);
                        if (mCallback != null) {
                            mCallback.onAdd(configDevice);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理从SoftAP设备获取的配网消息
     *
     * @param message 设备消息
     * @return 是否为有效的配网消息
     */
    private synchronized boolean handlerConfigFromAP(String message) {
        try {
            JSONObject object = new JSONObject(message);
            if (!object.has("action") || !object.has("params")) {
                return false;
            }
            String action = object.getString("action");
            if (TextUtils.equals(action, "devConfig")) {
                JSONObject params = object.getJSONObject("params");
                if (params.has("devTid") && params.has("STEP") && params.has("code")) {
                    String devTid = params.getString("devTid");
                    int step = params.getInt("STEP");
                    int code = params.getInt("code");
                    ConfigDevice configDevice;
                    if (mConfigDevices.containsKey(devTid)) {
                        LogUtil.e(TAG, "Config devices list contains this devices, update status");
                        configDevice = mConfigDevices.get(devTid);
                        if (code != 200) {
                            LogUtil.e(TAG, "Get error code from device when config: " + code);
                            configDevice.error(step);
                        } else {
                            configDevice.next(step);
                        }
                        if (mCallback != null) {
                            mCallback.onUpdate(configDevice);
                        }
                    } else {
                        LogUtil.e(TAG, "Config devices list doesn't contain this devices, add device");
                        configDevice = new ConfigDevice(devTid);
                        if (code != 200) {
                            LogUtil.e(TAG, "Get error code from device when config: " + code);
                            configDevice.error(step);
                        } else {
                            configDevice.next(step);
                        }
                        mConfigDevices.put(devTid, configDevice);
                        if (mCallback != null) {
                            mCallback.onAdd(configDevice);
                        }
                    }
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 处理从服务器获取的配网消息
     *
     * @param response 服务器消息
     */
    private synchronized void handlerConfigFromCloud(String response) {
        try {
            Log.i(TAG, "New device list: " + response);
            JSONArray array = new JSONArray(response);
            for (int i = array.length() - 1; i >= 0; i--) {
                JSONObject object = array.getJSONObject(i);
                if (!object.has("devTid")) {
                    LogUtil.e(TAG, "No devTid in cloud message");
                    return;
                }
                String devTid = object.getString("devTid");
                if (object.has("bindResultCode")) {
                    int bindResultCode = object.getInt("bindResultCode");
                    Log.i(TAG, "get new device from cloud, devTid: " + devTid + "bindResultCode: " + bindResultCode);
                    if (bindResultCode == 0) {
                        Log.i(TAG, "bind device success, devTid: " + devTid);
                        ConfigDevice configDevice;
                        if (mConfigDevices.containsKey(devTid)) {
                            configDevice = mConfigDevices.get(devTid);
                            configDevice.bindComplete(object);
                            if (mCallback != null) {
                                mCallback.onUpdate(configDevice);
                            }
                        } else {
                            configDevice = new ConfigDevice(devTid);
                            configDevice.bindComplete(object);
                            mConfigDevices.put(devTid, configDevice);
                            if (mCallback != null) {
                                mCallback.onAdd(configDevice);
                            }
                        }
                    } else {
                        Log.i(TAG, "bind device fail, devTid: " + devTid);
                        ConfigDevice configDevice;
                        if (mConfigDevices.containsKey(devTid)) {
                            configDevice = mConfigDevices.get(devTid);
                            configDevice.bindError(object);
                            if (mCallback != null) {
                                mCallback.onUpdate(configDevice);
                            }
                        } else {
                            configDevice = new ConfigDevice(devTid);
                            configDevice.bindError(object);
                            mConfigDevices.put(devTid, configDevice);
                            if (mCallback != null) {
                                mCallback.onAdd(configDevice);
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
     * 重置Handler，回调及配网参数等对象
     */
    private void reset() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
        mConfigDevices.clear();
        mCallback = null;
        mPinCode = null;
        mSSID = null;
        mPassword = null;
    }

    /**
     * 执行处理发送UDP广播的线程
     */
    private class DeviceAsyncTask extends AsyncTask<Void, Integer, Void> {
        private String pinCode;
        private String ssid;
        private String password;

        DeviceAsyncTask(String ssid, String password, String pinCode) {
            this.pinCode = pinCode;
            this.ssid = ssid;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            HekrAirKissEncoder encoder = new HekrAirKissEncoder(ssid, password, pinCode);
            int[] encoded_data = encoder.getEncodedData();
            byte[] data = (ssid + '\0' + password + '\0').getBytes();
            long beginTime = System.currentTimeMillis();
            long passTime = getPassTime(beginTime);
            try {
                while (!isCancelled() && !Thread.interrupted()) {
                    Log.i(TAG, "Start configuring new devices");
                    long sleepTime;
                    if (passTime > 1000) {
                        sleepTime = getSleepTime(passTime, data.length);
                    } else {
                        sleepTime = getSleepTime(passTime, data.length + 1);
                    }

                    Log.i(TAG, "Sleep time: " + sleepTime);
                    try {
                        sendMsgToDevice(ssid + "", password + "", pinCode + "", encoded_data, (int) sleepTime, this);
                        Thread.sleep(sleepTime);
                    } catch (IOException e) {
                        e.printStackTrace();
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
        private String pinCode;
        private String ssid;
        private String password;
        private boolean received = false;
        private List<HttpRequest> requests;

        SoftAPAsyncTask(String ssid, String password, String pinCode) {
            this.pinCode = pinCode;
            this.ssid = ssid;
            this.password = password;
            this.received = false;
            this.requests = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            if (TextUtils.isEmpty(pinCode) || TextUtils.isEmpty(ssid)) {
                return null;
            }

            // SSID需URL编码后发送
            String reallySsid = ssid;
            try {
                reallySsid = URLEncoder.encode(ssid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            while (!isCancelled() && !Thread.interrupted() && !received) {
                Log.i(TAG, "Start AP config");

                String body = "ssid=" + reallySsid + "&password=" + password + "&pinCode=" + pinCode + "&end";
                sendByTcp(body);

                SystemClock.sleep(1000);
            }
            for (HttpRequest request : requests) {
                request.setCanceled(true);
            }
            requests.clear();
            return null;
        }

        private void sendByHttp(String body) {
            String url = "http://192.168.4.1:7001";
            HttpRequest request = new PostRequest(url, body, new HttpResponse() {
                @Override
                public void onSuccess(int code, Map<String, String> headers, byte[] body) {
                    final String response = new String(body);
                    LogUtil.d(TAG, "AP response: " + response);
                    if (mHandler != null && !isCancelled() && !received) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isCancelled()) {
                                    received = handlerConfigFromAP(response);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(int code, Map<String, String> headers, byte[] body) {
                    LogUtil.e(TAG, "Error code: " + code);
                }
            });
            requests.add(request);
            Hekr.getHttpClient().add(request);
        }

        private void sendByTcp(String message) {
            try {
                Socket socket = new Socket("192.168.4.1", 7001);
                try {
                    socket.setSoTimeout(5000);
                    OutputStream outputStream = socket.getOutputStream();
                    InputStream inputStream = socket.getInputStream();

                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;

                    StringBuilder tmp = new StringBuilder();
                    outputStream.write(message.getBytes());
                    outputStream.flush();
                    while ((line = bufferedReader.readLine()) != null) {
                        tmp.append(line);
                        break;
                    }

                    final String response = tmp.toString();
                    LogUtil.d(TAG, "AP response: " + response);
                    if (mHandler != null && !isCancelled() && !received) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isCancelled()) {
                                    received = handlerConfigFromAP(response);
                                }
                            }
                        });
                    }
                } finally {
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
        private String pinCode;
        private String ssid;
        private List<HttpRequest> requests;

        CloudAsyncTask(String ssid, String pinCode) {
            this.pinCode = pinCode;
            this.ssid = ssid;
            this.requests = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            if (TextUtils.isEmpty(pinCode) || TextUtils.isEmpty(ssid)) {
                return null;
            }
            // SSID需URL编码后发送
            String reallySsid = ssid;
            try {
                reallySsid = URLEncoder.encode(ssid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            while (!isCancelled() && !Thread.interrupted()) {
                LogUtil.d(TAG, "Start polling new devices");
                CharSequence url = TextUtils.concat(Constants.UrlUtil.BASE_USER_URL, "getNewDeviceList?pinCode=", pinCode, "&ssid=", reallySsid);
                HttpRequest request = new GetRequest(url.toString(), new HttpResponse() {
                    @Override
                    public void onSuccess(int code, Map<String, String> headers, byte[] body) {
                        final String response = new String(body);
                        if (mHandler != null && !isCancelled()) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isCancelled()) {
                                        handlerConfigFromCloud(response);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int code, Map<String, String> headers, byte[] body) {
                        LogUtil.e(TAG, "Error code: " + code);
                    }
                });
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", TextUtils.concat("Bearer ", Hekr.getHekrUser().getToken()).toString());
                request.setHeaders(headers);
                requests.add(request);
                Hekr.getHttpClient().add(request);
                SystemClock.sleep(2000);
            }
            for (HttpRequest request : requests) {
                request.setCanceled(true);
            }
            requests.clear();
            return null;
        }
    }

    /**
     * 计算休眠时间
     *
     * @param passTime 配网开始后已经过的时间
     * @return 休眠时间
     */
    private long getSleepTime(long passTime, int length) {
        long param = passTime / 1000 - 3 > 0 ? passTime / 1000 - 3 : 0;
        return (100 / length) * (1 + (param / 6));
    }

    /**
     * 获取计算设备配网UDP发送config参数的消耗时间
     *
     * @param beginTime 开始时间
     * @return 消耗的时间
     */
    private long getPassTime(long beginTime) {
        return System.currentTimeMillis() - beginTime;
    }

    /**
     * 发送UDP报文给需要配网的设备
     *
     * @param ssid             家庭网络名称
     * @param password         家庭网络密码
     * @param pinCode          PinCode
     * @param encoded_data     配网数据
     * @param interval         配网写数据间隔
     * @param deviceAsyncTask  异步发送数据Task
     * @throws IOException          Socket创建失败
     * @throws InterruptedException 线程中断
     */
    private void sendMsgToDevice(String ssid, String password, String pinCode, int[] encoded_data, final int interval, DeviceAsyncTask deviceAsyncTask) throws IOException, InterruptedException {

        Log.i(TAG, "发送ssid:" + ssid + ">>>" + "pinCode:" + pinCode);
        byte[] data = (ssid + '\n' + password + '\n' + pinCode).getBytes("utf-8");

        final int len = data.length;

        try (DatagramSocket ds = new DatagramSocket()) {
            Log.i(TAG, "encoded_data.length *(data.length+2):" + (encoded_data.length * (data.length + 2)));
            for (int i = 0; i < encoded_data.length * (data.length + 2); i++) {
                if (deviceAsyncTask.isCancelled()) {
                    ds.close();
                    break;
                }
                //获取编码数据的位数
                int lastBit = i % encoded_data.length;
                int lastData = i % (data.length + 2);

                byte[] pulse = new byte[encoded_data[lastBit]];
                for (int j = 0; j < encoded_data[lastBit]; j++) {
                    pulse[j] = 0x01;
                }

                String address = "";

                // 发送地址需要注意范围
                if (lastData == 0 || lastData == len + 1) {
                    address = "224.127." + len + ".255";
                } else {
                    int num = lastData - 1;
                    String part2 = num + "";
                    String part3 = unsignedByteToInt(data[num]) + "";
                    address = "224." + part2 + "." + part3 + ".255";
                }
                DatagramPacket dp = new DatagramPacket(pulse, encoded_data[lastBit], InetAddress.getByName(address), 7001);
                ds.send(dp);

                if (interval > 4) {
                    SystemClock.sleep(interval);
                } else {
                    SystemClock.sleep(4);
                }
            }

        } finally {
            Log.d(TAG, "Single sending task finish");
        }
    }

    /**
     * 转byte为int
     *
     * @param b 需要转化的byte类型
     * @return 转化后的int值
     */
    private int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }
}
