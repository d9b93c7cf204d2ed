/*
 * Runs the sub-device job against a simulated gateway. Each test starts the job with the gateway's
 * devTid, ctrlKey and subMid, then has sub-devices try to join. Only a device whose mid matches
 * subMid is let in and reported through getNewDevice. getDeviceSuccess then closes the join
 * window, and with no match the overtime ends the run with error 20002. The last test checks that
 * stopConfig closes the window and that a stopped run's timer stays silent across a restart.
 */
package me.welvelor.hekrconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import me.welvelor.sdk.ConfigType;
import me.welvelor.sdk.IConfig;
import me.welvelor.sdk.inter.HekrConfigDeviceListener;
import me.welvelor.sdk.utils.AndroidErrorMap;
import me.welvelor.stubs.Gateway;

import org.json.JSONObject;
import org.junit.Test;

/** A sub-device through a gateway, by HekrConfig.getConfig(SUB_DEV). */
public class HekrGatewaySubDevConfigTest extends JobTest {
    /**
     * Its devTid matches the "G3" sent in params.
     */
    private final Gateway gateway = new Gateway("G3");

    private IConfig start(Map<String, Object> params) {
        IConfig config = new HekrConfig().getConfig(ConfigType.SUB_DEV);
        config.startConfig(context, params, (HekrConfigDeviceListener) callback);
        return config;
    }

    private static Map<String, Object> params() {
        Map<String, Object> params = new HashMap<>();
        params.put("devTid", "G3");
        params.put("ctrlKey", "C3");
        params.put("subMid", "M3");
        // With overtime 2 the run ends at 2 s, the timing the stop-and-restart test depends on.
        params.put("overtime", 2);
        return params;
    }

    @Test
    public void reportsEachSubDeviceThenSuccessAndClosesTheWindow() throws Exception {
        start(params());
        // Only the join whose mid equals subMid "M3" is accepted.
        assertTrue(gateway.join("S1", "M3"));
        assertFalse(gateway.join("S2", "other"));
        JSONObject frame = (JSONObject) await("getNewDevice", 1).get(0);
        assertEquals("S1", frame.getJSONObject("params").getString("subDevTid"));
        await("getDeviceSuccess", 1);
        // After success the window is closed, so even a matching device is refused and no second
        // report appears.
        assertFalse(gateway.join("S1", "M3"));
        assertEquals(1, args("getNewDevice").size());
    }

    @Test
    public void timesOutWithoutASubDeviceAndThrowsOnAMissingKey() throws Exception {
        start(params());
        await("getDeviceFail", 1);
        // The first call is the failure; element 2 holds its code and the mapped error text.
        assertArrayEquals(new Object[]{20002, AndroidErrorMap.errMap.get(20002)}, (Object[]) calls.get(0)[2]);

        Map<String, Object> params = params();
        params.remove("ctrlKey");
        assertThrows(IllegalArgumentException.class, () -> start(params));
    }

    @Test
    public void stopConfigClosesTheWindowAndReportsNothingEvenAfterARestart() throws Exception {
        IConfig config = start(params());
        config.stopConfig();
        drive(1000);
        // At 1 s, well inside the 2 s overtime, the window is already closed by stopConfig.
        assertFalse(gateway.join("S1", "M3"));
        config.startConfig(context, params(), (HekrConfigDeviceListener) callback);
        // The stopped run's timer ends at 2 s, inside the new run, and must stay silent.
        drive(1500);
        assertEquals(0, calls.size());
        // The restarted run still times out on its own and reports its failure.
        await("getDeviceFail", 1);
    }
}
