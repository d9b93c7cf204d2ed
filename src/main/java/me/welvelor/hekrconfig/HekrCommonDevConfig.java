/*
 * Provisions a Wi-Fi device by sending the network name, password and pin code as the lengths and
 * multicast addresses of UDP packets, while a server is polled once a second for devices that have
 * joined. startConfig resets the state and starts a thread in sendMsgMain. That thread starts a
 * Timer-driven poll and a sender thread, then waits up to the overtime count of seconds. Poll
 * ticks and the final result are posted as messages to SmartConfigHandler, so requests and
 * listener calls start on the handler's looper. Each run owns one isConfigOK flag: stopConfig sets
 * it, which ends both the sender and the wait, and stopFindDevice ends the poll.
 */
package me.welvelor.hekrconfig;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import me.welvelor.hekrconfig.utils.HekrAirKissEncoder;
import me.welvelor.sdk.Constants;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.IConfig;
import me.welvelor.sdk.http.GetRequest;
import me.welvelor.sdk.http.HttpRequest;
import me.welvelor.sdk.http.HttpResponse;
import me.welvelor.sdk.http.IHttpClient;
import me.welvelor.sdk.inter.HekrConfigDeviceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 普通设备配网
 *
 */
class HekrCommonDevConfig implements IConfig {
    private static final String TAG = HekrCommonDevConfig.class.getSimpleName();
    /**
     * Built in the constructor, so it handles messages on the looper of the thread that created
     * this object.
     */
    private SmartConfigHandler smartConfigHandler;
    private IHttpClient iHttpClient;
    // 子线程等待时间
    private static final int TIMEOUT = 1000;
    /**
     * Replaced on each startConfig and called only from SmartConfigHandler.
     */
    private HekrConfigDeviceListener hekrConfigDeviceListener;

    // 查询新设备msg
    private static final int getDeviceCheckWhat = 10086;
    // 获取新设备信息成功
    private static final int getDeviceSuccessWhat = 10087;
    // 获取新设备信息失败
    private static final int getDeviceFailWhat = 10088;
    // 配网是否结束
    private AtomicBoolean isConfigOK = new AtomicBoolean(false);
    // 配网发送包后，是否查询到新设备
    private AtomicBoolean isGetDevice = new AtomicBoolean(false);
    // 是否需要查询新设备
    private AtomicBoolean isCheckDevice = new AtomicBoolean(false);
    // 新设备列表
    private CopyOnWriteArrayList<JSONObject> deviceList = new CopyOnWriteArrayList<>();
    // 本地缓存设备列表
    private CopyOnWriteArrayList<JSONObject> localList = new CopyOnWriteArrayList<>();
    private WifiManager manager;
    /**
     * Created lazily by the sender thread and released by sendMsgMain when a run ends.
     */
    private WifiManager.MulticastLock lock = null;
    /**
     * Rebuilt for each run in sendMsgMain; its int array supplies the packet lengths that each
     * round cycles through.
     */
    private HekrAirKissEncoder airKissEncoder;
    private String pinCode;
    private String ssid;
    /**
     * Drives PingTask once a second; it is null while no poll is scheduled.
     */
    private Timer timer;
    /**
     * Set in initConfig and used only to log how many seconds a run took.
     */
    private long startTime;

    HekrCommonDevConfig(IHttpClient iHttpClient) {
        this.iHttpClient = iHttpClient;
        smartConfigHandler = new SmartConfigHandler();
    }

    /**
     * 初始化配网参数
     */
    private void initConfig(String ssid) {
        this.ssid = ssid;
        deviceList.clear();
        localList.clear();
        // A new flag, so the threads of a stopped run end on their own flag and not this run's.
        isConfigOK = new AtomicBoolean(false);
        // Cleared so a new run counts as failed until a poll finds a device, and so that polling
        // is allowed again.
        isGetDevice.set(false);
        isCheckDevice.set(false);
        Log.i(TAG, "开始配网");
        startTime = System.currentTimeMillis();
    }

    /**
     * 开始配网
     */
    @Override
    public void startConfig(Context context, Map configParams, HekrConfigDeviceListener hekrConfigDeviceListener) {
        // All three keys must be present. If any one is missing, the else branch throws.
        if (configParams.containsKey("ssid") && configParams.containsKey("password") && configParams.containsKey("pinCode")) {
            this.manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            this.hekrConfigDeviceListener = hekrConfigDeviceListener;
            this.ssid = (String) configParams.get("ssid");
            final String password = (String) configParams.get("password");
            // 配网发包总时间
            int number = 80;
            if (configParams.containsKey("overtime")) {
                // The value is cast to Integer, and it sets how many one-second waits sendMsgMain
                // makes before it ends the run.
                number = (Integer) configParams.get("overtime");
            }
            // The reset comes before the flag is captured below, so the thread gets the fresh flag
            // of this run.
            initConfig(ssid);
            pinCode = (String) configParams.get("pinCode");
            // With an empty pin code nothing is sent or polled, and the listener gets no result.
            if (!TextUtils.isEmpty(pinCode)) {
                final int finalNumber = number;
                // Captured here so the thread keeps this run's flag even if a later startConfig
                // replaces the field.
                final AtomicBoolean configOK = isConfigOK;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 发送UDP包入口
                        sendMsgMain(ssid, password, pinCode, finalNumber, configOK);
                    }
                }).start();
            }
        } else {
            throw new IllegalArgumentException("ssid|password|pinCode is null");
        }
    }

    /**
     * 停止发包和停止查询设备
     */
    @Override
    public void stopConfig() {
        // Affects only the current run's flag, because older runs hold their own flag objects.
        isConfigOK.set(true);
        stopFindDevice();
    }

    /**
     * 停止查询设备
     */
    @Override
    public void stopFindDevice() {
        // PingTask sees this on its next tick and cancels the timer; a poll message already queued
        // in the handler still runs.
        isCheckDevice.set(true);
    }

    /**
     * 发送UDP包入口
     *
     * @param number 最多等待的秒数
     * @param configOK the flag of this run, taken before its thread starts
     */
    private void sendMsgMain(final String ssid, String password, String pinCode, int number, final AtomicBoolean configOK) {
        // 获取airkiss编码类
        airKissEncoder = new HekrAirKissEncoder(ssid, password, pinCode);
        // 开启查询设备
        startCheckDevice();
        // 开启发包线程
        new Thread() {
            @Override
            public void run() {
                // Only the length of this string is used, to scale the wait between rounds; for
                // example, ssid "ab" and password "cd" give 6.
                byte[] data = (ssid + '\0' + password + '\0').getBytes();
                long beginTime = System.currentTimeMillis();
                long passTime = getPassTime(beginTime);
                // Each pass sends one full round of packets and then sleeps, until this run's flag
                // is set.
                while (!configOK.get()) {
                    // The multicast lock is taken once and kept across passes until sendMsgMain
                    // releases it.
                    if (lock == null) {
                        lock = manager.createMulticastLock("localWifi");
                        lock.setReferenceCounted(true);
                        lock.acquire();
                    }
                    long sleepTime;
                    // During the first second the divisor is one larger, so the wait is a little
                    // shorter.
                    if (passTime > TIMEOUT) {
                        sleepTime = getSleepTime(passTime, data.length);
                    } else {
                        sleepTime = getSleepTime(passTime, data.length + 1);
                    }
                    Log.i(TAG, "sleepTime:" + sleepTime);
                    try {
                        // 发送一包UDP
                        sendMsgToDevice(ssid + "", password + "", pinCode + "", (int) sleepTime, configOK);
                        // This pause follows a whole round, on top of the per-packet pauses inside
                        // sendMsgToDevice.
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    passTime = getPassTime(beginTime);
                }
            }
        }.start();
        // Counts the seconds waited; the run ends after number seconds, or sooner once the flag is
        // set.
        int i = 0;
        try {
            // 如果配网没结束、或这没有到预定时间，等待
            while (!configOK.get() && i < number) {
                Thread.sleep(TIMEOUT);
                i++;
            }
            // Compares references, not values, because initConfig installs a new flag object for
            // each run.
            if (configOK != isConfigOK) {
                // A newer run has started; it stops and reports for itself.
                return;
            }
            // Sets this run's flag, which ends the sender thread, and asks the poll to stop before
            // the result is posted.
            stopConfig();
            Message message = Message.obtain();
            // Success means at least one poll during the run returned a non-empty list, whatever
            // the bind results were.
            if (!isGetDevice.get()) {
                message.what = getDeviceFailWhat;
            } else {
                message.what = getDeviceSuccessWhat;
            }
            smartConfigHandler.sendMessage(message);
            // Cleared after release, so the next run's sender thread creates a fresh lock.
            if (lock != null && lock.isHeld()) {
                lock.release();
                lock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送一包UDP
     *
     * @param time 每个包之间的等待时间
     * @param configOK the flag of the run that sends
     * @throws IOException
     */
    private void sendMsgToDevice(String ssid, String password, String pinCode, int time, AtomicBoolean configOK) throws IOException {
        Log.i(TAG, "发送ssid:" + ssid + ">>>pinCode:" + pinCode);
        Log.i(TAG, "开始发包");
        // A new socket is opened for each round and closed in the finally block.
        DatagramSocket datagramSocket = new DatagramSocket();
        // 要发送的数据
        byte[] data = (ssid + '\n' + password + '\n' + pinCode).getBytes("utf-8");
        // 需要发包的长度值
        int len = data.length;
        int[] encoded_data = airKissEncoder.getEncodedData();
        try {
            Log.i(TAG, "encoded_data.length *(data.length+2):" + encoded_data.length * (data.length + 2));
            // A round sends encoded_data.length*(len+2) packets, a multiple of both cycle lengths;
            // with 4 lengths and len 6 that is 32 packets. Setting the flag ends the round early.
            for (int i = 0; i < encoded_data.length * (data.length + 2) && !configOK.get(); i++) {
                // 获取发送的长度值
                int encodedIndex = i % encoded_data.length;
                // 获取发送的数据
                int dataIndex = i % (data.length + 2);
                // 控制发送长度
                byte[] packetData = new byte[encoded_data[encodedIndex]];
                for (int j = 0; j < encoded_data[encodedIndex]; j++) {
                    // The content is fixed; only the packet length carries the encoded value.
                    packetData[j] = 1;
                }
                // 发送数据
                String ip;
                // Indexes 0 and len+1 frame each pass over the data with an address that holds the
                // data length; for example, len 6 gives 224.127.6.255.
                if (dataIndex == 0 || dataIndex == len + 1) {
                    ip = "224.127." + len + ".255";
                } else {
                    // 将数据下标和字节编码进组播地址
                    ip = "224." + (dataIndex - 1) + "." + unsignedByteToInt(data[dataIndex - 1]) + ".255";
                }
                DatagramPacket packet = new DatagramPacket(packetData, encoded_data[encodedIndex], InetAddress.getByName(ip), 7001);
                datagramSocket.send(packet);
                // Waits at least 4 ms between packets, whatever time is passed in.
                if (time > 4) {
                    Thread.sleep(time);
                } else {
                    Thread.sleep(4);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i(TAG, "单次发包结束");
            datagramSocket.close();
        }
    }

    /**
     * 发包开始到现在，总共发包时间
     */
    private long getPassTime(long beginTime) {
        return System.currentTimeMillis() - beginTime;
    }

    /**
     * 获取应该等待的时间值，
     *
     * @param passTime 当前总共发送时间
     * @param len      1/len=等待时间
     * @return 等待时间
     */
    private long getSleepTime(long passTime, int len) {
        long param;
        // The first three seconds give param 0; after that, integer division raises the multiplier
        // once every six seconds.
        param = passTime / 1000 - 3 > 0 ? passTime / 1000 - 3 : 0;
        // With len 20 the base is 100/20=5 ms. At passTime 10000, param is 7, so the result is
        // 5*(1+7/6)=10 ms.
        return 100 / len * (1 + param / 6);
    }

    /**
     * 开启查询设备
     */
    private void startCheckDevice() {
        // Any earlier timer is cancelled first, since a cancelled Timer cannot be reused. A fresh
        // PingTask then runs at once and every second after.
        quitCheckDevice();
        if (timer == null) {
            timer = new Timer();
        }
        PingTask pingTask = new PingTask();
        if (timer != null) {
            timer.schedule(pingTask, 0, 1000);
        }
    }

    /**
     * 停止查询设备
     */
    private void quitCheckDevice() {
        // Called both from startCheckDevice and from PingTask on the timer thread; cancelling
        // inside a running task lets that task finish and schedules nothing more.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Runs on the Timer thread and only posts a message, so the request is built on the handler's
     * thread.
     */
    private class PingTask extends TimerTask {
        @Override
        public void run() {
            // 是否需要继续查询
            if (!isCheckDevice.get()) {
                Message message = Message.obtain();
                message.what = getDeviceCheckWhat;
                smartConfigHandler.sendMessage(message);
            } else {
                Log.i(TAG, "停止查询设备");
                quitCheckDevice();
            }
        }
    }

    /**
     * A poll tick starts one request, and the success and fail messages each end a run with a
     * single listener call.
     */
    @SuppressLint("HandlerLeak")
    private class SmartConfigHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 查询新设备
                case getDeviceCheckWhat:
                    // A poll cannot be built without a pin code or ssid, so the whole run is
                    // stopped.
                    if (TextUtils.isEmpty(pinCode) || TextUtils.isEmpty(ssid)) {
                        // 停止查询设备
                        stopConfig();
                        return;
                    }
                    Log.i(TAG, "查询新设备");
                    String reallySsid = ssid;
                    try {
                        // The ssid is URL-encoded for the query string; if encoding fails, the raw
                        // ssid is used.
                        reallySsid = URLEncoder.encode(ssid, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    CharSequence url = TextUtils.concat(Constants.UrlUtil.BASE_USER_URL, "getNewDeviceList?pinCode=", pinCode, "&ssid=", reallySsid);
                    HttpRequest httpRequest = new GetRequest(url.toString(), new HttpResponse() {
                        @Override
                        public void onSuccess(int code, Map<String, String> headers, byte[] bytes) {
                            String resp = new String(bytes);
                            Log.i(TAG, "设备列表:" + resp);
                            try {
                                // The reply is a JSON array of devices; an empty array leaves all
                                // state untouched.
                                JSONArray list = new JSONArray(resp);
                                if (list.length() > 0) {
                                    // 有新设备成功获取到了
                                    //-----移除上一次的设备数据
                                    deviceList.clear();
                                    //------设备列表
                                    for (int i = 0; i < list.length(); i++) {
                                        deviceList.add(list.getJSONObject(i));
                                    }
                                    if (deviceList.isEmpty()) {
                                        isGetDevice.set(false);
                                    } else {
                                        isGetDevice.set(true);
                                    }
                                    // 解析成功，不回调之前已经成功回调过的设备
                                    // ---把上一次的记录移除-----本轮配网已经查询到的设备
                                    for (int i = localList.size() - 1; i >= 0; i--) {
                                        JSONObject localDevice = localList.get(i);
                                        for (int j = list.length() - 1; j >= 0; j--) {
                                            JSONObject newDevice = list.getJSONObject(j);
                                            if (TextUtils.equals(localDevice.getString("devTid"), newDevice.getString("devTid"))
                                                    && localDevice.getInt("bindResultCode") == newDevice.getInt("bindResultCode")) {
                                                list.remove(j);
                                            }
                                        }
                                    }
                                    // 配网结束时间
                                    long endTime = System.currentTimeMillis();
                                    // 配网耗时
                                    long spendTime = (endTime - startTime) / 1000;
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject device = list.getJSONObject(i);
                                        if (device.getInt("bindResultCode") == 0) {
                                            Log.i(TAG, "绑定成功设备>>" + "devTid:" + device.getString("devTid") + "配网耗时：" + spendTime + "秒");
                                        } else {
                                            Log.i(TAG, "绑定失败设备>>" + "devTid:" + device.getString("devTid") + "配网耗时：" + spendTime + "秒");
                                        }
                                        Log.i(TAG, "回调新设备" + "devTid:" + device.getString("devTid") + "bindResultCode:" + device.getInt("bindResultCode"));
                                        // Only devices not yet reported in this run reach the
                                        // listener, bound or not.
                                        hekrConfigDeviceListener.getNewDevice(device);
                                    }
                                    // 缓存已经回调过的设备
                                    for (int i = 0; i < list.length(); i++) {
                                        // Remembered so that later polls in this run skip them.
                                        localList.add(list.getJSONObject(i));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int code, Map<String, String> headers, byte[] bytes) {
                        }
                    });
                    Map<String, String> headers = new HashMap<>();
                    // The token is read on every poll rather than once per run.
                    headers.put("Authorization", TextUtils.concat("Bearer ", Hekr.getHekrUser().getToken()).toString());
                    httpRequest.setHeaders(headers);
                    // onError is empty, so a failed poll changes nothing and the next tick tries
                    // again.
                    iHttpClient.add(httpRequest);
                    break;
                case getDeviceSuccessWhat:
                    // 发送完包之后，已经有查询到设备
                    Log.i(TAG, "配网发送udp结束getDeviceSuccessWhat");

                    long endTime1 = System.currentTimeMillis();
                    long spendTime1 = (endTime1 - startTime) / 1000;
                    Log.i(TAG, "绑定成功>>配网发包耗时：" + spendTime1 + "秒");

                    // Signals only that a device was seen; the devices themselves were already
                    // passed through getNewDevice.
                    hekrConfigDeviceListener.getDeviceSuccess();
                    break;
                case getDeviceFailWhat:
                    // 发送完包之后，没有查询到设备
                    Log.i(TAG, "配网发送udp结束getDeviceFailWhat");

                    long endTime = System.currentTimeMillis();
                    long spendTime = (endTime - startTime) / 1000;
                    Log.i(TAG, "绑定失败>>配网发包耗时：" + spendTime + "秒");

                    // The code -1 marks a run in which no poll returned a device.
                    hekrConfigDeviceListener.getDeviceFail(-1, "无法查询到新设备");
                    break;
                default:
                    break;
            }
        }
    }

    private int unsignedByteToInt(byte b) {
        // Masking removes the sign, so bytes above 127 give 128 to 255; for example, (byte)0xE4
        // gives 228.
        return b & 0xFF;
    }
}
