/* Stand-in for the cloud server at Constants.UrlUtil.BASE_USER_URL, which is not available here. */
package me.welvelor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welvelor.sdk.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTTP server on 127.0.0.1 that keeps devices in memory and computes every answer from them.
 * The bearer token names the user; a request without one gets 401. start() points BASE_USER_URL at it.
 */
public class CloudServer {

    private static class Device {
        String devTid, bindKey, cidName, logo, owner, ssid, pinCode, name;
        boolean forceBind;
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        Constants.UrlUtil.BASE_USER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Registers a device; an owner other than null means another user holds it. */
    public void register(String devTid, String bindKey, String cidName, String logo, boolean forceBind, String owner) {
        Device device = devices.computeIfAbsent(devTid, key -> new Device());
        device.devTid = devTid;
        device.bindKey = bindKey;
        device.cidName = cidName;
        device.logo = logo;
        device.forceBind = forceBind;
        device.owner = owner;
    }

    /** A device comes online after it joined the network with this ssid and pinCode. */
    public void online(String devTid, String ssid, String pinCode) {
        if (!devices.containsKey(devTid)) {
            register(devTid, "", "hekr/" + devTid, "", false, null);
        }
        devices.get(devTid).ssid = ssid;
        devices.get(devTid).pinCode = pinCode;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (user.isEmpty()) {
                status = 401;
                answer = message("no token");
            } else if (path.equals("deviceBindStatus")) {
                answer = bindStatus(new JSONArray(body), user);
            } else if (path.equals("getNewDeviceList")) {
                answer = newDevices(query(exchange.getRequestURI().getRawQuery()), user);
            } else {
                JSONObject request = new JSONObject(body);
                Device device = devices.get(request.optString("devTid"));
                if (device == null || !device.bindKey.equals(request.optString("bindKey"))) {
                    status = 404;
                    answer = message("device not found");
                } else if (path.equals("queryOwner")) {
                    answer = message(device.owner == null ? "" : device.owner);
                } else if (!path.equals("device")) {
                    status = 404;
                    answer = message("no such call");
                } else if (device.owner == null || device.owner.equals(user) || device.forceBind) {
                    device.owner = user;
                    device.name = request.optString("deviceName");
                    answer = new JSONObject().put("devTid", device.devTid).put("deviceName", device.name)
                            .put("desc", request.optString("desc")).put("logo", device.logo);
                } else {
                    status = 403;
                    answer = message("device is bound to another user");
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = message(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONArray bindStatus(JSONArray request, String user) throws JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < request.length(); i++) {
            JSONObject entry = request.getJSONObject(i);
            Device device = devices.get(entry.optString("devTid"));
            if (device != null && device.bindKey.equals(entry.optString("bindKey"))) {
                answer.put(new JSONObject().put("devTid", device.devTid).put("cidName", device.cidName)
                        .put("logo", device.logo).put("forceBind", device.forceBind)
                        .put("bindToUser", device.owner != null && !device.owner.equals(user)));
            }
        }
        return answer;
    }

    /** The devices online with this pinCode and ssid: a free one is bound to the caller. */
    private JSONArray newDevices(Map<String, String> query, String user) throws JSONException {
        JSONArray answer = new JSONArray();
        for (Device device : devices.values()) {
            if (device.pinCode != null && device.pinCode.equals(query.get("pinCode")) && device.ssid.equals(query.get("ssid"))) {
                if (device.owner == null) {
                    device.owner = user;
                }
                JSONObject entry = new JSONObject().put("devTid", device.devTid).put("cidName", device.cidName)
                        .put("logo", device.logo).put("bindResultCode", device.owner.equals(user) ? 0 : 1);
                if (!device.owner.equals(user)) {
                    entry.put("bindResultMsg", "bound to " + device.owner);
                }
                answer.put(entry);
            }
        }
        return answer;
    }

    private static JSONObject message(String text) {
        return new JSONObject(Collections.singletonMap("message", text));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
