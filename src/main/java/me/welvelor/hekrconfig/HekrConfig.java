/*
 * Holds one HTTP client and passes it to DevConfigFactory whenever it builds a provisioning
 * object. setHttp should therefore be called before getConfig, because the client is passed on as
 * it stands, even if it is null.
 */
package me.welvelor.hekrconfig;

import me.welvelor.sdk.ConfigType;
import me.welvelor.sdk.IConfig;
import me.welvelor.sdk.IHekrConfig;
import me.welvelor.sdk.INewConfig;
import me.welvelor.sdk.http.IHttpClient;

/**
 * 配网类
 *
 */
public class HekrConfig implements IHekrConfig {
    private static final String TAG = HekrConfig.class.getSimpleName();
    private IHttpClient mHttpClient;

    @Override
    public void setHttp(IHttpClient iHttpClient) {
        this.mHttpClient = iHttpClient;
    }

    /**
     * @param configType 配网类型
     */
    @Override
    public IConfig getConfig(ConfigType configType) {
        return DevConfigFactory.createDevConfig(mHttpClient, configType);
    }

    @Override
    public INewConfig getNewConfig(ConfigType configType) {
        // Needs no client, and the result is null for every type other than COMMON_DEV.
        return DevConfigFactory.createNewDevConfig(configType);
    }
}
