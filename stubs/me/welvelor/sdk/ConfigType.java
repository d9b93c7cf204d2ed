/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

/** Kinds of device that a config puts on the network. */
public enum ConfigType {
    COMMON_DEV, GATEWAY_DEV, SUB_DEV
}
