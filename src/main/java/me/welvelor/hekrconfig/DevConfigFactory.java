/*
 * Maps a ConfigType to the class that carries out provisioning for it. createDevConfig chooses
 * among three IConfig classes, and createNewDevConfig returns an INewConfig only for common
 * devices.
 */
package me.welvelor.hekrconfig;

import me.welvelor.hekrconfig.common.CommonDeviceConfig;
import me.welvelor.sdk.ConfigType;
import me.welvelor.sdk.IConfig;
import me.welvelor.sdk.INewConfig;
import me.welvelor.sdk.http.IHttpClient;

/**
 * 设备配网管理类
 *
 */
public class DevConfigFactory {
    /**
     * 按配网类型创建配网实现类
     */
    static IConfig createDevConfig(IHttpClient iHttpClient, ConfigType configType) {
        // 普通设备
        if (configType == ConfigType.COMMON_DEV) {
            return new HekrCommonDevConfig(iHttpClient);
            // 网关设备
        } else if (configType == ConfigType.GATEWAY_DEV) {
            return new HekrGatewayDevConfig(iHttpClient);
            // 子设备
        } else {
            // Every type other than COMMON_DEV and GATEWAY_DEV ends up here, null included, and
            // this class is built without the HTTP client.
            return new HekrGatewaySubDevConfig();
        }
    }

    /**
     * 按配网类型创建新配网实现类，仅支持普通设备
     */
    static INewConfig createNewDevConfig(ConfigType configType) {
        // 普通设备
        if (configType == ConfigType.COMMON_DEV) {
            return new CommonDeviceConfig();
        } else {
            // Callers must handle a null result for every type other than COMMON_DEV.
            return null;
        }
    }
}
