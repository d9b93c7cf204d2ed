/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.dispatcher;

import org.json.JSONObject;

public interface IMessageFilter {
    boolean match(JSONObject frame);
}
