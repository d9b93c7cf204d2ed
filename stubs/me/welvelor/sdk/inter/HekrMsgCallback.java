/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk.inter;

public interface HekrMsgCallback {
    void onReceived(String msg);

    void onTimeout();

    void onError(int errorCode, String message);
}
