/*
 * Runs the sub-device config against a simulated gateway G7, which answers the app's frame and
 * later announces sub-devices joining with subMid M7. Each run reports the send through
 * onAppSendSuccess or onAppSendFail, and each sub-device through onAdd and then onUpdate. A run
 * ends with onResult and onStop once the overtime passes or stopConfigSafely is called.
 */
package me.welvelor.hekrconfig.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welvelor.hekrconfig.JobTest;
import me.welvelor.sdk.config.ConfigSubDevice;
import me.welvelor.sdk.inter.HekrConfigSubCallback;
import me.welvelor.stubs.Gateway;

import org.json.JSONObject;
import org.junit.Test;

/** The new sub-device config. */
public class SubDeviceConfigTest extends JobTest {
    private final Gateway gateway = new Gateway("G7");
    private final SubDeviceConfig config = new SubDeviceConfig();

    /**
     * overtime is given as the string "2"; the frame sent to the gateway carries it as the number
     * 2.
     */
    private static Map<String, Object> params(String devTid) {
        Map<String, Object> params = new HashMap<>();
        params.put("devTid", devTid);
        params.put("ctrlKey", "C7");
        params.put("subMid", "M7");
        params.put("overtime", "2");
        return params;
    }

    @Test
    public void addsSubDevicesAndReportsTheResultAfterOvertime() throws Exception {
        config.startConfig(context, params("G7"), (HekrConfigSubCallback) callback);
        JSONObject reply = new JSONObject((String) await("onAppSendSuccess", 1).get(0));
        assertEquals(2, reply.getJSONObject("params").getJSONObject("data").getInt("overtime"));
        assertTrue(gateway.join("S1", "M7"));
        ConfigSubDevice device = (ConfigSubDevice) await("onAdd", 1).get(0);
        // The id joins the gateway's devTid and the sub-device's, so G7 and S1 give G7S1; a second
        // join of S1 gives onUpdate with the same object.
        assertEquals("G7S1", device.getId());
        assertEquals(3, device.getStep());
        assertTrue(gateway.join("S1", "M7"));
        assertEquals(Arrays.asList(device), await("onUpdate", 1));

        List<Object> result = await("onResult", 1);
        assertEquals(Arrays.asList(Arrays.asList(device)), result);
        await("onStop", 1);
        // onResult comes only after the overtime of 2 elapses, and the order of all six calls is
        // fixed.
        assertEquals(Arrays.asList("onStart", "onAppSendSuccess", "onAdd", "onUpdate", "onResult", "onStop"), names());
    }

    @Test
    public void stopConfigSafelyReportsTheResultThenStops() throws Exception {
        config.startConfig(context, params("G7"), (HekrConfigSubCallback) callback);
        gateway.join("S2", "M7");
        ConfigSubDevice device = (ConfigSubDevice) await("onAdd", 1).get(0);
        config.stopConfigSafely(0);
        await("onStop", 1);
        assertEquals(Arrays.asList(Arrays.asList(device)), args("onResult"));
    }

    @Test
    public void aRestartAfterStopIsNotEndedByTheStoppedRunsOvertime() throws Exception {
        config.startConfig(context, params("G7"), (HekrConfigSubCallback) callback);
        config.stopConfig();
        await("onStop", 1);
        // The first run is stopped. At 2500 ms after its start it is past its overtime of 2 but
        // only 1500 ms into the restart, so a leftover timer from the stopped run would show up
        // here as onResult.
        drive(1000);
        calls.clear();
        config.startConfig(context, params("G7"), (HekrConfigSubCallback) callback);
        drive(1500);
        assertEquals(Arrays.asList("onStart", "onAppSendSuccess"), names());
        await("onResult", 1);
    }

    @Test
    public void anUnknownGatewayFailsTheAppSendAndBadParamsAreRefused() throws Exception {
        config.startConfig(context, params("nowhere"), (HekrConfigSubCallback) callback);
        // -1 is the code the simulated client gives for a devTid with no device registered.
        assertEquals(-1, await("onAppSendFail", 1).get(0));
        config.stopConfig();
        await("onStop", 1);

        calls.clear();
        // An empty devTid is refused through onError alone, while a missing subMid key throws.
        config.startConfig(context, params(""), (HekrConfigSubCallback) callback);
        assertEquals(Arrays.asList("onError"), names());
        Map<String, Object> params = params("G7");
        params.remove("subMid");
        assertThrows(IllegalArgumentException.class, () -> config.startConfig(context, params, (HekrConfigSubCallback) callback));
    }
}
