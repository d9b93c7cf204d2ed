package me.welvelor.hekrconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import me.welvelor.sdk.ConfigType;
import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.inter.HekrConfigDeviceListener;

import org.json.JSONObject;
import org.junit.Test;

/** Gateway bind through HekrConfig.getConfig(GATEWAY_DEV). */
public class HekrGatewayDevConfigTest extends JobTest {

    private JSONObject bind(String devTid, String bindKey) throws Exception {
        HekrConfig hekrConfig = new HekrConfig();
        hekrConfig.setHttp(Hekr.getHttpClient());
        Map<String, Object> params = new HashMap<>();
        params.put("devTid", devTid);
        params.put("bindKey", bindKey);
        // Cleared so await counts only this bind's reports; a test that binds twice would
        // otherwise get the first result back again.
        calls.clear();
        hekrConfig.getConfig(ConfigType.GATEWAY_DEV).startConfig(context, params, (HekrConfigDeviceListener) callback);
        return (JSONObject) await("getNewDevice", 1).get(0);
    }

    @Test
    public void bindsAFreeGatewayUnderItsCidName() throws Exception {
        // The null owner makes the gateway free. The expected deviceName is the part of
        // "hekr/Gateway Pro" after the slash, "Gateway Pro".
        cloud.register("G1", "K1", "hekr/Gateway Pro", "logo.png", false, null);
        JSONObject device = bind("G1", "K1");
        assertEquals(0, device.getInt("bindResultCode"));
        assertEquals("G1", device.getString("devTid"));
        assertEquals("Gateway Pro", device.getString("deviceName"));
    }

    @Test
    public void reportsTheOwnerUnlessForceBind() throws Exception {
        cloud.register("G1", "K1", "hekr/Gateway", "logo.png", false, "bob");
        JSONObject refused = bind("G1", "K1");
        assertEquals(1, refused.getInt("bindResultCode"));
        // A refused bind reports code 1 and a message carrying the owner's name, and still reports
        // the logo.
        assertEquals("E001:{\"message\":\"bob\"}", refused.getString("bindResultMsg"));
        assertEquals("logo.png", refused.getString("logo"));

        // Registered again with force bind set, the same owned gateway now binds with code 0.
        cloud.register("G1", "K1", "hekr/Gateway", "logo.png", true, "bob");
        assertEquals(0, bind("G1", "K1").getInt("bindResultCode"));
    }

    @Test
    public void anHttpErrorReachesGetDeviceFailAndAMissingKeyThrows() throws Exception {
        cloud.register("G1", "K1", "hekr/Gateway", "logo.png", false, null);
        // With an empty token the bind request is expected to fail with HTTP 401, which reaches
        // getDeviceFail as its first argument.
        Hekr.getHekrUser().setToken("");
        Map<String, Object> params = new HashMap<>();
        params.put("devTid", "G1");
        params.put("bindKey", "K1");
        HekrConfig hekrConfig = new HekrConfig();
        hekrConfig.setHttp(Hekr.getHttpClient());
        hekrConfig.getConfig(ConfigType.GATEWAY_DEV).startConfig(context, params, (HekrConfigDeviceListener) callback);
        assertEquals(401, await("getDeviceFail", 1).get(0));

        // The same HekrConfig is reused; only the missing bindKey makes startConfig throw.
        params.remove("bindKey");
        assertThrows(IllegalArgumentException.class, () -> hekrConfig.getConfig(ConfigType.GATEWAY_DEV)
                .startConfig(context, params, (HekrConfigDeviceListener) callback));
    }
}
