/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

public class Constants {
    public static class UrlUtil {
        /** The cloud; a setting that points at this machine, where the cloud stand-in runs. */
        public static String BASE_USER_URL = System.getProperty("hekr.baseUserUrl", "http://127.0.0.1:8081/");
    }
}
