/*
 * Drives the common-device config from HekrConfig through its LAN and SoftAP starts, using
 * simulated devices and a simulated cloud, and reads back the callbacks it records by name. The
 * LAN tests feed devConfig frames through HekrLANControl, which passes them on only while LAN
 * reception is enabled, and check which frames move a ConfigDevice on. Each run ends with
 * stopConfig or stopConfigSafely. The checks read the latest recorded call, so a test that starts
 * again clears the earlier calls first.
 */
package me.welvelor.hekrconfig.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welvelor.hekrconfig.HekrConfig;
import me.welvelor.hekrconfig.JobTest;
import me.welvelor.sdk.ConfigType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.INewConfig;
import me.welvelor.sdk.config.ConfigDevice;
import me.welvelor.sdk.inter.HekrConfigCallback;
import me.welvelor.sdk.inter.HekrConfigRawCallback;
import me.welvelor.stubs.SoftAPDevice;
import me.welvelor.stubs.WifiDevice;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 4 and 5: the new common config, over the LAN and by SoftAP, through HekrConfig.getNewConfig(COMMON_DEV). */
public class CommonDeviceConfigTest extends JobTest {
    /**
     * A fresh config per test, since JUnit builds a new instance of the class for each test
     * method.
     */
    private final INewConfig config = new HekrConfig().getNewConfig(ConfigType.COMMON_DEV);

    /**
     * The pin 1234 here is the one the frames and simulated devices below carry; a frame with any
     * other PIN does not count for the config.
     */
    private static Map<String, Object> params(String ssid) {
        Map<String, Object> params = new HashMap<>();
        params.put("ssid", ssid);
        params.put("password", "pw");
        params.put("pinCode", "1234");
        return params;
    }

    /**
     * Builds a devConfig frame for device D9; HekrLANControl.receive adds the sender's ip beside
     * action and params before the config sees it.
     */
    private static JSONObject frame(int step, int code, String pin, int bind) throws Exception {
        return new JSONObject().put("action", "devConfig").put("params", new JSONObject().put("devTid", "D9")
                .put("STEP", step).put("code", code).put("PIN", pin).put("bind", bind));
    }

    /**
     * Casts the newest argument recorded for the callback, so last("onUpdate") works only while
     * the final update is a ConfigDevice rather than a raw JSONObject frame.
     */
    private ConfigDevice last(String name) {
        List<Object> devices = args(name);
        return (ConfigDevice) devices.get(devices.size() - 1);
    }

    @Test
    public void lanConfigReportsStepsAndBindThenStopsSafely() throws Exception {
        // Joined before startConfig so the group traffic from the start reaches the socket that
        // assertEncodedLength later reads.
        MulticastSocket socket = listen("224.127.12.255");
        config.setRawListener((HekrConfigRawCallback) callback);
        config.startConfig(context, params("home"), (HekrConfigCallback) callback);
        new WifiDevice("D1", cloud).join("home", "1234");
        // Raw frames and device updates are both recorded as onUpdate and are told apart by
        // argument type: the JSONObject ones must carry steps 1, 2 and 3 in that order.
        await("onUpdate", 6);
        assertEquals("onStart", names().get(0));
        List<Object> frames = new ArrayList<>();
        for (Object update : args("onUpdate")) {
            if (update instanceof JSONObject) {
                frames.add(((JSONObject) update).getJSONObject("params").getInt("STEP"));
            }
        }
        assertEquals(Arrays.asList(1, 2, 3), frames);
        assertEquals(1, args("onAdd").size());
        ConfigDevice device = (ConfigDevice) args("onAdd").get(0);
        assertEquals("127.0.0.1", device.getIp());
        assertEquals(3, device.getStep());
        assertEquals(0, device.getBindResultCode());
        assertEquals(Arrays.asList(device), config.getConfigDevices());
        assertEncodedLength(socket);

        // The device list comes through onResult before onStop, and a Wi-Fi lock count of 0 shows
        // the config released the locks it took.
        config.stopConfigSafely(100);
        List<Object> result = await("onResult", 1);
        assertEquals(Arrays.asList(Arrays.asList(device)), result);
        assertEquals("onStop", names().get(names().size() - 1));
        assertEquals(0, shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    }

    @Test
    public void lanFramesCountOnlyWithThisPinBindAndANewerStep() throws Exception {
        config.setRawListener((HekrConfigRawCallback) callback);
        config.startConfig(context, params("home"), (HekrConfigCallback) callback);
        // Only the last of these three frames counts: the first has another PIN and the second has
        // bind 0, so the device is first added at step 2 with error 500.
        Hekr.getHekrLANControl().receive(frame(2, 200, "9999", 1), "10.0.0.9");
        Hekr.getHekrLANControl().receive(frame(2, 200, "1234", 0), "10.0.0.9");
        Hekr.getHekrLANControl().receive(frame(2, 500, "1234", 1), "10.0.0.9");
        drive(100);
        ConfigDevice device = last("onAdd");
        assertEquals(2, device.getStep());
        assertEquals(500, device.getErrorCode());
        // Step 1 is older than the device's step 2 and the repeated step 2 is not newer, so only
        // step 3 moves it on, clearing the 500 to 0.
        Hekr.getHekrLANControl().receive(frame(1, 200, "1234", 1), "10.0.0.9");
        Hekr.getHekrLANControl().receive(frame(2, 200, "1234", 1), "10.0.0.9");
        Hekr.getHekrLANControl().receive(frame(3, 200, "1234", 1), "10.0.0.9");
        drive(100);
        // The raw listener hears each frame with this pin and bind 1; the device moves only on the newer step.
        List<Object> updates = args("onUpdate");
        assertEquals(4, updates.stream().filter(update -> update instanceof JSONObject).count());
        assertEquals(1, updates.stream().filter(update -> update instanceof ConfigDevice).count());
        assertEquals(3, last("onUpdate").getStep());
        assertEquals(0, last("onUpdate").getErrorCode());

        // After stopConfig a further frame must raise no callback, so onStop stays the last
        // recorded call.
        config.stopConfig();
        Hekr.getHekrLANControl().receive(frame(4, 200, "1234", 1), "10.0.0.9");
        drive(100);
        assertEquals("onStop", names().get(names().size() - 1));
    }

    @Test
    public void aDeviceHeldByAnotherUserIsABindErrorAndBadParamsAreRefused() throws Exception {
        // D5 is already held by bob, so the config still adds it, but with bind result 1.
        cloud.register("D5", "K5", "hekr/Plug", "", false, "bob");
        cloud.online("D5", "home", "1234");
        config.startConfig(context, params("home"), (HekrConfigCallback) callback);
        assertEquals(1, ((ConfigDevice) await("onAdd", 1).get(0)).getBindResultCode());
        config.stopConfig();

        // An empty ssid is reported through onError, while a missing password key throws
        // IllegalArgumentException instead.
        config.startConfig(context, params(""), (HekrConfigCallback) callback);
        assertEquals("onError", names().get(names().size() - 1));
        Map<String, Object> params = params("home");
        params.remove("password");
        assertThrows(IllegalArgumentException.class, () -> config.startConfig(context, params, (HekrConfigCallback) callback));
    }

    @Test
    public void softAPSendsTheCredentialsToTheDeviceAndPollsWithTheGivenToken() throws Exception {
        SoftAPDevice device = new SoftAPDevice("D7", cloud);
        device.start();
        try {
            config.startSoftAPConfig(context, params("home"), (HekrConfigCallback) callback);
            assertEquals(1, ((ConfigDevice) await("onAdd", 1).get(0)).getStep());
            assertEquals(0, ((ConfigDevice) await("onUpdate", 1).get(0)).getBindResultCode());
            config.stopConfig();

            // Clearing the calls lets await read this run's callbacks rather than the first run's.
            calls.clear();
            cloud.register("D7", "K7", "hekr/Plug", "", false, "partner");
            // With D7 now registered to partner, passing partner as the token binds it (0), while
            // the default token in the next run gets 1.
            config.startSoftAPConfig(context, params("home"), "partner", (HekrConfigCallback) callback);
            assertEquals(0, ((ConfigDevice) await("onUpdate", 1).get(0)).getBindResultCode());
            config.stopConfig();

            calls.clear();
            config.startSoftAPConfig(context, params("home"), (HekrConfigCallback) callback);
            assertEquals(1, ((ConfigDevice) await("onUpdate", 1).get(0)).getBindResultCode());
            config.stopConfig();
        } finally {
            // Stops the simulated SoftAP device even when an assertion fails.
            device.stop();
        }
    }
}
