package me.welvelor.hekrconfig.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.welvelor.hekrconfig.HekrConfig;
import me.welvelor.hekrconfig.gateway.GatewayDeviceConfig;
import me.welvelor.hekrconfig.sub.SubDeviceConfig;
import me.welvelor.sdk.ConfigType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.INewConfig;
import me.welvelor.sdk.inter.HekrConfigCallback;
import me.welvelor.sdk.inter.HekrConfigDeviceListener;
import me.welvelor.sdk.inter.HekrConfigGatewayCallback;
import me.welvelor.sdk.inter.HekrConfigRawCallback;
import me.welvelor.sdk.inter.HekrConfigSubCallback;
import me.welvelor.stubs.CloudServer;
import me.welvelor.stubs.Gateway;
import me.welvelor.stubs.SoftAPDevice;
import me.welvelor.stubs.WifiDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, run under Robolectric: starts the cloud and device stand-ins, sets the user's token,
 * creates HekrConfig, hands it the HTTP client and runs the job that the system property "example"
 * names (job=1..7, in the order of the README), with its key=value params, printing each callback. Stand-ins: device=
 * (a Wi-Fi or SoftAP device that joins), owner= and forceBind=true (the gateway's cloud record),
 * subDevTid= (sub-devices that join, comma-separated). time= seconds before stopConfig(Safely).
 */
@RunWith(RobolectricTestRunner.class)
public class HekrConfigExample {
    /**
     * Written by the callback proxy and read by the wait loop. Volatile makes a write from any
     * callback thread visible to the loop.
     */
    private volatile boolean ended;

    @Test
    public void run() throws Exception {
        Map<String, String> args = new HashMap<>();
        // Tokens without '=', or that start with '=', are skipped. A repeated key keeps its last
        // value. The value is everything after the first '=', so "password=a=b" gives "a=b".
        for (String arg : System.getProperty("example", "").trim().split("\\s+")) {
            if (arg.indexOf('=') > 0) {
                args.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        final String job = args.getOrDefault("job", "4");
        Map<String, Object> params = new HashMap<>();
        // These keys reach the config as strings. Only overtime is converted, and a non-numeric
        // value throws NumberFormatException.
        for (String key : new String[]{"ssid", "password", "pinCode", "devTid", "bindKey", "ctrlKey", "subMid", "cmdId", "channel"}) {
            if (args.containsKey(key)) {
                params.put(key, args.get(key));
            }
        }
        if (args.containsKey("overtime")) {
            params.put("overtime", Integer.valueOf(args.get("overtime")));
        }
        // One proxy implements all five callback interfaces, so it can be cast to whichever one
        // the chosen job needs. Each call prints its method name and arguments and returns null.
        Object callback = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HekrConfigDeviceListener.class,
                HekrConfigCallback.class, HekrConfigRawCallback.class, HekrConfigGatewayCallback.class, HekrConfigSubCallback.class},
                (proxy, method, methodArgs) -> {
                    System.out.println(method.getName() + (methodArgs == null ? "" : " " + Arrays.toString(methodArgs)));
                    // Since && binds tighter than ||, this means: any of the four final callbacks,
                    // or getNewDevice during job 2.
                    ended |= Arrays.asList("getDeviceSuccess", "getDeviceFail", "onStop", "onError").contains(method.getName())
                            || job.equals("2") && method.getName().equals("getNewDevice");
                    return null;
                });

        CloudServer cloud = new CloudServer();
        cloud.start();
        Hekr.getHekrUser().setToken(args.getOrDefault("token", "alice"));
        HekrConfig hekrConfig = new HekrConfig();
        hekrConfig.setHttp(Hekr.getHttpClient());
        Context context = RuntimeEnvironment.getApplication();
        String devTid = args.get("devTid");
        // Jobs 2 and 6 register the gateway's cloud record before config starts. A missing
        // forceBind parses to false.
        if (job.equals("2") || job.equals("6")) {
            cloud.register(devTid, args.get("bindKey"), "hekr/Gateway", "logo.png", Boolean.parseBoolean(args.get("forceBind")), args.get("owner"));
        }
        Gateway gateway = job.equals("3") || job.equals("7") ? new Gateway(devTid) : null;
        SoftAPDevice softAPDevice = job.equals("5") ? new SoftAPDevice(args.get("device"), cloud) : null;
        Runnable stop;
        switch (job) {
            case "1":
            case "2":
            case "3":
                // Jobs 1, 2 and 3 use the older IConfig API, choosing the common, gateway or
                // sub-device type.
                ConfigType type = job.equals("1") ? ConfigType.COMMON_DEV : job.equals("2") ? ConfigType.GATEWAY_DEV : ConfigType.SUB_DEV;
                me.welvelor.sdk.IConfig config = hekrConfig.getConfig(type);
                config.startConfig(context, params, (HekrConfigDeviceListener) callback);
                stop = config::stopConfig;
                break;
            case "4":
            case "5":
                INewConfig newConfig = hekrConfig.getNewConfig(ConfigType.COMMON_DEV);
                newConfig.setRawListener((HekrConfigRawCallback) callback);
                // Only job 5 creates softAPDevice, so job 4 takes the multicast path. A thirdToken
                // parameter selects the overload that takes a third-party token.
                if (softAPDevice == null) {
                    newConfig.startConfig(context, params, (HekrConfigCallback) callback);
                } else if (args.containsKey("thirdToken")) {
                    softAPDevice.start();
                    newConfig.startSoftAPConfig(context, params, args.get("thirdToken"), (HekrConfigCallback) callback);
                } else {
                    softAPDevice.start();
                    newConfig.startSoftAPConfig(context, params, (HekrConfigCallback) callback);
                }
                // The safely variant is called with zero delay, so nothing extra is scheduled
                // beyond what that call itself posts.
                stop = () -> newConfig.stopConfigSafely(0);
                break;
            case "6":
                GatewayDeviceConfig gatewayConfig = new GatewayDeviceConfig(Hekr.getHttpClient());
                gatewayConfig.startConfig(context, params, (HekrConfigGatewayCallback) callback);
                stop = () -> gatewayConfig.stopConfigSafely(0);
                break;
            default:
                SubDeviceConfig subConfig = new SubDeviceConfig();
                subConfig.startConfig(context, params, (HekrConfigSubCallback) callback);
                stop = () -> subConfig.stopConfigSafely(0);
        }
        if (job.equals("1") || job.equals("4")) {
            new WifiDevice(args.get("device"), cloud).join(args.get("ssid"), args.get("pinCode"));
        }
        // Jobs 3 and 7 let each comma-separated sub-device join the gateway and print whether it
        // joined.
        if (gateway != null && args.containsKey("subDevTid")) {
            for (String subDevTid : args.get("subDevTid").split(",")) {
                System.out.println("sub-device " + subDevTid + " joined: " + gateway.join(subDevTid, args.get("subMid")));
            }
        }

        // time defaults to 10 s. With time=3, stop runs after about 3 s, and the loop gives up at
        // about 8 s if no final callback arrives.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(args.getOrDefault("time", "10"));
        while (!ended && System.currentTimeMillis() < end + 5000) {
            // Clearing stop makes the stop action run at most once, while the loop waits up to 5 s
            // more for its callbacks.
            if (stop != null && System.currentTimeMillis() > end) {
                stop.run();
                stop = null;
            }
            // idleFor runs main-looper posts due within 100 ms, so Handler callbacks get
            // delivered. The sleep gives background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        if (softAPDevice != null) {
            softAPDevice.stop();
        }
        cloud.stop();
    }
}
