/*
 * Keeps one shared wrapper around an IHttpClient. Each request method builds a GET or POST request
 * and sets JSON Accept and Content-Type headers. It adds a Bearer token from the current Hekr user
 * and hands the request to the client. Response bodies are turned into text and passed, with the
 * status, to HttpDataResp.success or fail.
 */
package me.welvelor.hekrconfig;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import me.welvelor.sdk.Hekr;
import me.welvelor.sdk.http.GetRequest;
import me.welvelor.sdk.http.HttpRequest;
import me.welvelor.sdk.http.HttpResponse;
import me.welvelor.sdk.http.IHttpClient;
import me.welvelor.sdk.http.PostRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * success gets the client's onSuccess status and body; fail gets onError's status as errorCode
     * and the body as errorMsg.
     */
    public interface HttpDataResp {

        void success(int code, String resp);

        void fail(int errorCode, String errorMsg);
    }

    private IHttpClient iHttpClient;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile HttpHelper instance = null;

    /**
     * Only the first call's client is kept. Later calls return that instance and ignore their
     * argument.
     */
    public static HttpHelper getInstance(IHttpClient iHttpClient) {
        if (instance == null) {
            synchronized (HttpHelper.class) {
                if (instance == null) {
                    instance = new HttpHelper(iHttpClient);
                }
            }
        }
        return instance;
    }

    private HttpHelper(IHttpClient iHttpClient) {
        this.iHttpClient = iHttpClient;
    }

    /**
     * get 请求
     *
     * @param url          设置url地址
     * @param httpDataResp 回调
     */
    public void getRequest(String url, final HttpDataResp httpDataResp) {
        HttpRequest httpRequest = new GetRequest(url, new HttpResponse() {
            @Override
            public void onSuccess(int status, Map<String, String> headers, byte[] body) {
                // new String(body) decodes with the platform default charset.
                String resp = new String(body);
                httpDataResp.success(status, resp);
            }

            @Override
            public void onError(int status, Map<String, String> headers, byte[] body) {
                String errorResp = new String(body);
                httpDataResp.fail(status, errorResp);
            }
        });
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // The token is read each time a request is built, giving "Bearer <token>".
        headers.put("Authorization", TextUtils.concat("Bearer ", Hekr.getHekrUser().getToken()).toString());
        httpRequest.setHeaders(headers);
        // Returns at once; the result arrives only through the HttpResponse callbacks.
        iHttpClient.add(httpRequest);
    }

    /**
     * post请求
     *
     * @param url           url地址
     * @param jsonObject    json格式参数
     * @param httpDataResp  回调
     */
    public void postRequest(String url, JSONObject jsonObject, final HttpDataResp httpDataResp) {
        // The body is the JSONObject. The headers here match the GET method, so a header change
        // must be made in all three methods.
        HttpRequest httpRequest = new PostRequest(url, jsonObject, new HttpResponse() {
            @Override
            public void onSuccess(int status, Map<String, String> headers, byte[] body) {
                String resp = new String(body);
                httpDataResp.success(status, resp);
            }

            @Override
            public void onError(int status, Map<String, String> headers, byte[] body) {
                String errorResp = new String(body);
                httpDataResp.fail(status, errorResp);
            }
        });
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", TextUtils.concat("Bearer ", Hekr.getHekrUser().getToken()).toString());
        httpRequest.setHeaders(headers);
        iHttpClient.add(httpRequest);

    }

    /**
     * post请求
     *
     * @param url           url地址
     * @param jsonArray     json格式参数
     * @param httpDataResp  回调
     */
    public void postRequest(String url, JSONArray jsonArray, final HttpDataResp httpDataResp) {
        // Same as the object form, but the body is a JSONArray; the deviceBindStatus call uses
        // this overload.
        HttpRequest httpRequest = new PostRequest(url, jsonArray, new HttpResponse() {
            @Override
            public void onSuccess(int status, Map<String, String> headers, byte[] body) {
                String resp = new String(body);
                httpDataResp.success(status, resp);
            }

            @Override
            public void onError(int status, Map<String, String> headers, byte[] body) {
                String errorResp = new String(body);
                httpDataResp.fail(status, errorResp);
            }
        });
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", TextUtils.concat("Bearer ", Hekr.getHekrUser().getToken()).toString());
        httpRequest.setHeaders(headers);
        iHttpClient.add(httpRequest);

    }
}
