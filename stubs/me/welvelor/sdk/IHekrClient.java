/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import org.json.JSONObject;

import me.welvelor.sdk.dispatcher.IMessageFilter;
import me.welvelor.sdk.inter.HekrMsgCallback;

public interface IHekrClient {
    /** Sends a frame to the device that its params.devTid names. */
    void sendMessage(JSONObject message, HekrMsgCallback callback, String channel);

    void sendMessage(String devTid, JSONObject message, HekrMsgCallback callback);

    /** Frames coming in that match the filter reach the callback until deceiveMessage. */
    void receiveMessage(IMessageFilter filter, HekrMsgCallback callback);

    void deceiveMessage(IMessageFilter filter);
}
