/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welvelor.sdk.dispatcher.IMessageFilter;
import me.welvelor.sdk.inter.HekrMsgCallback;

import org.json.JSONObject;

/**
 * Carries frames between the app and the devices. A frame sent goes to the device registered under
 * the devTid it names, whose reply comes back to the callback; a frame coming in reaches every
 * callback whose filter matches it. Callbacks run on the main looper. There is one channel: the
 * channel argument changes nothing.
 */
public class HekrClient implements IHekrClient {

    /** A device reachable through the client: it answers each frame sent to it. */
    public interface Device {
        JSONObject onMessage(JSONObject frame) throws Exception;
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<IMessageFilter, HekrMsgCallback> receivers = new ConcurrentHashMap<>();

    public void addDevice(String devTid, Device device) {
        devices.put(devTid, device);
    }

    @Override
    public void sendMessage(JSONObject message, HekrMsgCallback callback, String channel) {
        JSONObject params = message.optJSONObject("params");
        sendMessage(params == null ? null : params.optString("devTid", null), message, callback);
    }

    @Override
    public void sendMessage(String devTid, JSONObject message, final HekrMsgCallback callback) {
        final Device device = devTid == null ? null : devices.get(devTid);
        if (device == null) {
            post(() -> callback.onError(-1, "device " + devTid + " is offline"));
            return;
        }
        try {
            final String reply = device.onMessage(message).toString();
            post(() -> callback.onReceived(reply));
        } catch (Exception e) {
            post(() -> callback.onError(-2, String.valueOf(e.getMessage())));
        }
    }

    @Override
    public void receiveMessage(IMessageFilter filter, HekrMsgCallback callback) {
        receivers.put(filter, callback);
    }

    @Override
    public void deceiveMessage(IMessageFilter filter) {
        if (filter != null) {
            receivers.remove(filter);
        }
    }

    /** A frame coming in from a device. */
    public void receive(JSONObject frame) {
        final String text = frame.toString();
        for (Map.Entry<IMessageFilter, HekrMsgCallback> receiver : receivers.entrySet()) {
            if (receiver.getKey().match(frame)) {
                post(() -> receiver.getValue().onReceived(text));
            }
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
