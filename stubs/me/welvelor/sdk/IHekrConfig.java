/* Stand-in for the host SDK me.welvelor.sdk, which loads this library and is not available here. */
package me.welvelor.sdk;

import me.welvelor.sdk.http.IHttpClient;

public interface IHekrConfig {
    void setHttp(IHttpClient iHttpClient);

    IConfig getConfig(ConfigType configType);

    INewConfig getNewConfig(ConfigType configType);
}
