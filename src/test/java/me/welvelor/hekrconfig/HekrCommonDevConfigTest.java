/*
 * Drives the common-device job end to end. Each test builds a job from HekrConfig, starts it with
 * the recording callback from JobTest, and drives the main looper until the expected callback
 * arrives. Success needs a simulated Wi-Fi device to join the cloud with the same SSID and
 * pinCode, and failure comes from the overtime running out. One test also listens on a multicast
 * group to check that a sent packet length is one the encoder produces for these same credentials.
 */
package me.welvelor.hekrconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Map;

import me.welvelor.sdk.ConfigType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.IConfig;
import me.welvelor.sdk.inter.HekrConfigDeviceListener;
import me.welvelor.stubs.WifiDevice;

import org.json.JSONObject;
import org.junit.Test;

/** Common device config through HekrConfig.getConfig(COMMON_DEV). */
public class HekrCommonDevConfigTest extends JobTest {

    /**
     * The SSID, password and pinCode must match both the WifiDevice join and the encoder inputs
     * used in assertEncodedLength; overtime is the run's limit, set from 1 to 3 here.
     */
    private static Map<String, Object> params(int overtime) {
        Map<String, Object> params = new HashMap<>();
        params.put("ssid", "home");
        params.put("password", "pw");
        params.put("pinCode", "1234");
        params.put("overtime", overtime);
        return params;
    }

    private IConfig start(int overtime) {
        HekrConfig hekrConfig = new HekrConfig();
        hekrConfig.setHttp(Hekr.getHttpClient());
        IConfig config = hekrConfig.getConfig(ConfigType.COMMON_DEV);
        config.startConfig(context, params(overtime), (HekrConfigDeviceListener) callback);
        return config;
    }

    @Test
    public void sendsTheCredentialsAndReportsTheNewDeviceOnce() throws Exception {
        // Joined before start so the first packets are not missed; 'h' is 104, so the group is
        // 224.0.104.255.
        MulticastSocket socket = listen("224.0." + (int) 'h' + ".255");
        start(3);
        new WifiDevice("D1", cloud).join("home", "1234");
        await("getDeviceSuccess", 1);
        // Exactly one report proves the device is announced once, not again on later polls.
        assertEquals(1, args("getNewDevice").size());
        JSONObject device = (JSONObject) args("getNewDevice").get(0);
        assertEquals("D1", device.getString("devTid"));
        assertEquals(0, device.getInt("bindResultCode"));
        assertEncodedLength(socket);
    }

    @Test
    public void aRestartRightAfterStopReportsOnlyItsOwnResult() throws Exception {
        // With a stop followed at once by a restart, each run is expected to own its own timer.
        IConfig config = start(2);
        config.stopConfig();
        config.startConfig(context, params(2), (HekrConfigDeviceListener) callback);
        await("getDeviceFail", 1);
        // After the new run's failure, another 1.5 s gives the stopped run's timer time to fire;
        // it must add no second getDeviceFail.
        drive(1500);
        assertEquals(1, args("getDeviceFail").size());
    }

    @Test
    public void failsWhenNoDeviceCameAndThrowsOnAMissingKey() throws Exception {
        start(1);
        await("getDeviceFail", 1);
        // Element 2 of a recorded call is the full argument array, here the code -1 and the
        // message.
        assertArrayEquals(new Object[]{-1, "无法查询到新设备"}, (Object[]) calls.get(calls.size() - 1)[2]);
        assertEquals(0, args("getNewDevice").size());

        Map<String, Object> params = params(1);
        // Without pinCode, startConfig must throw instead of starting a run.
        params.remove("pinCode");
        assertThrows(IllegalArgumentException.class,
                () -> new HekrConfig().getConfig(ConfigType.COMMON_DEV).startConfig(context, params, (HekrConfigDeviceListener) callback));
    }
}
