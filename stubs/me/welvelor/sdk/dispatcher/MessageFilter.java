/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.dispatcher;

import java.util.Iterator;

import org.json.JSONObject;

/** Matches a frame that holds each key of the filter with an equal value, nested objects alike. */
public class MessageFilter implements IMessageFilter {
    private final JSONObject filter;

    public MessageFilter(JSONObject filter) {
        this.filter = filter;
    }

    @Override
    public boolean match(JSONObject frame) {
        return contains(frame, filter);
    }

    private static boolean contains(JSONObject frame, JSONObject filter) {
        for (Iterator<String> keys = filter.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object wanted = filter.opt(key);
            Object value = frame.opt(key);
            if (wanted instanceof JSONObject ? !(value instanceof JSONObject && contains((JSONObject) value, (JSONObject) wanted))
                    : value == null || !String.valueOf(wanted).equals(String.valueOf(value))) {
                return false;
            }
        }
        return true;
    }
}
