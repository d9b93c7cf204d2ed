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

class HttpHelper {

    /**
     * Receives the HTTP status and the response body decoded as text, on success or on error.
     */
    interface HttpDataResp {
        void success(int code, String resp);

        void fail(int code, String resp);
    }

    private HttpHelper(IHttpClient iHttpClient) {
        this.iHttpClient = iHttpClient;
    }

    private IHttpClient iHttpClient;

    private volatile static HttpHelper instance = null;

    /**
     * Only the first call's client is stored; later arguments are ignored once the instance
     * exists.
     */
    public static HttpHelper getInstance(IHttpClient iHttpClient) {
        if (instance == null) {
            synchronized (HttpHelper.class) {
                // Checked again under the lock so two threads racing past the first check build
                // only one instance; volatile makes the finished object visible to both.
                if (instance == null) {
                    instance = new HttpHelper(iHttpClient);
                }
            }
        }
        return instance;
    }


    /**
     * Sends a GET with JSON Accept and Content-Type headers and the current user's bearer token.
     */
    public void getRequest(String url, final HttpDataResp httpDataResp) {
        HttpRequest httpRequest = new GetRequest(url, new HttpResponse() {

            @Override
            public void onSuccess(int status, Map<String, String> headers, byte[] body) {
                // Decodes with the platform default charset, not a charset taken from the response
                // headers.
                String resp = new String(body);
                httpDataResp.success(status, resp);
            }

            @Override
            public void onError(int status, Map<String, String> headers, byte[] error) {
                String errorResp = new String(error);
                httpDataResp.fail(status, errorResp);
            }
        });

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        // The token is read when the request is built, so a request already queued keeps the token
        // it had then.
        headers.put("Authorization", TextUtils.concat("Bearer ", Hekr.getHekrUser().getToken()).toString());
        httpRequest.setHeaders(headers);
        iHttpClient.add(httpRequest);
    }



    void postRequest(String url, JSONObject jsonObject, final HttpDataResp httpDataResp) {
        HttpRequest httpRequest = new PostRequest(url, jsonObject, new HttpResponse() {

            @Override
            public void onSuccess(int status, Map<String, String> headers, byte[] body) {
                String resp = new String(body);
                httpDataResp.success(status, resp);
            }

            @Override
            public void onError(int status, Map<String, String> headers, byte[] error) {
                String errorResp = new String(error);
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
     * Same as the JSONObject overload, but the body is a JSON array.
     */
    void postRequest(String url, JSONArray jsonArray, final HttpDataResp httpDataResp) {
        HttpRequest httpRequest = new PostRequest(url, jsonArray, new HttpResponse() {

            @Override
            public void onSuccess(int status, Map<String, String> headers, byte[] body) {
                String resp = new String(body);
                httpDataResp.success(status, resp);
            }

            @Override
            public void onError(int status, Map<String, String> headers, byte[] error) {
                String errorResp = new String(error);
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
