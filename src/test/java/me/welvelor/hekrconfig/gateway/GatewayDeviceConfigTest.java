/*
 * Binds a gateway through GatewayDeviceConfig, using the SDK's HTTP client against the simulated
 * cloud, and checks the ConfigGatewayDevice that each run reports through onAdd. Runs end with
 * stopConfig or stopConfigSafely, and bind clears the recorded calls before each start so that
 * await reads only that run.
 */
package me.welvelor.hekrconfig.gateway;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import me.welvelor.hekrconfig.JobTest;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.config.ConfigGatewayDevice;
import me.welvelor.sdk.inter.HekrConfigGatewayCallback;

import org.junit.Test;

/** The new gateway bind. */
public class GatewayDeviceConfigTest extends JobTest {
    private final GatewayDeviceConfig config = new GatewayDeviceConfig(Hekr.getHttpClient());

    /**
     * Starts with only devTid and bindKey and returns the device from the first onAdd of this run.
     */
    private ConfigGatewayDevice bind(String devTid, String bindKey) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("devTid", devTid);
        params.put("bindKey", bindKey);
        calls.clear();
        config.startConfig(context, params, (HekrConfigGatewayCallback) callback);
        return (ConfigGatewayDevice) await("onAdd", 1).get(0);
    }

    @Test
    public void bindsTheGatewayThenStopsSafely() throws Exception {
        cloud.register("G6", "K6", "hekr/Gateway", "logo.png", false, null);
        ConfigGatewayDevice device = bind("G6", "K6");
        assertEquals("onStart", names().get(0));
        assertEquals(0, device.getBindResultCode());
        assertEquals("Gateway", device.getBindInfo().getString("deviceName"));
        assertEquals(Arrays.asList(device), config.getConfigDevices());

        // With a delay of 0 the result is already recorded when the call returns, since args reads
        // onResult without waiting.
        config.stopConfigSafely(0);
        assertEquals(Arrays.asList(Arrays.asList(device)), args("onResult"));
        assertEquals("onStop", names().get(names().size() - 1));
    }

    @Test
    public void aGatewayHeldByAnotherUserIsRefusedWithItsOwner() throws Exception {
        cloud.register("G6", "K6", "hekr/Gateway", "logo.png", false, "bob");
        ConfigGatewayDevice device = bind("G6", "K6");
        assertEquals(1, device.getBindResultCode());
        // A refused bind keeps the cloud's code and the owner, joined by a colon, in
        // bindResultMsg.
        assertEquals("E001:bob", device.getBindInfo().getString("bindResultMsg"));
        config.stopConfig();
        assertEquals("onStop", names().get(names().size() - 1));
    }

    @Test
    public void aFailureThatArrivesAfterStopReachesNothing() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("devTid", "G6");
        params.put("bindKey", "wrong key");
        // G6 is not registered and the key is wrong, so any failure can only come after
        // stopConfig; driving 1000 ms later must add no callback and no device.
        config.startConfig(context, params, (HekrConfigGatewayCallback) callback);
        config.stopConfig();
        drive(1000);
        assertEquals(Arrays.asList("onStart", "onStop"), names());
        assertEquals(0, config.getConfigDevices().size());
    }

    @Test
    public void statusFailuresAreStepZeroErrorsAndEmptyParamsAreRefused() throws Exception {
        cloud.register("G6", "K6", "hekr/Gateway", "logo.png", false, null);
        ConfigGatewayDevice unknown = bind("G6", "wrong key");
        // Step 0 is the status query, and an unknown key fails there with -1.
        assertEquals(Arrays.asList(0, -1), Arrays.asList(unknown.getStep(), unknown.getErrorCode()));
        config.stopConfig();

        // An empty token makes the same status query fail with 401.
        Hekr.getHekrUser().setToken("");
        ConfigGatewayDevice unauthorised = bind("G6", "K6");
        assertEquals(Arrays.asList(0, 401), Arrays.asList(unauthorised.getStep(), unauthorised.getErrorCode()));
        config.stopConfig();

        calls.clear();
        Map<String, Object> params = new HashMap<>();
        params.put("devTid", "G6");
        params.put("bindKey", "");
        // An empty bindKey is refused through onError alone, before any onStart.
        config.startConfig(context, params, (HekrConfigGatewayCallback) callback);
        assertEquals(Arrays.asList("onError"), names());
    }
}
