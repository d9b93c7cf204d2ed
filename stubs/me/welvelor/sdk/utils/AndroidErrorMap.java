/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.utils;

import java.util.HashMap;
import java.util.Map;

/** Messages of the error codes that the SDK reports. */
public class AndroidErrorMap {
    public static final Map<Integer, String> errMap = new HashMap<>();

    static {
        errMap.put(20002, "Sub-device config timed out");
    }
}
