/*
 * Builds HTTP requests step by step and runs them on an OkHttp client taken from the NetClient
 * singleton, either blocking or asynchronously. buildRequest merges the builder's own headers, URL
 * parameters and timeouts with the client-wide common ones, then hands the Request.Builder to the
 * subclass through configureRequest. The blocking path runs response() → execute(), and string(),
 * json() and jsonArray() each convert the layer below them. The async path runs enqueue() and
 * posts every callback event to the main-thread handler. Both paths share the retryAttempts
 * counter and the stored callback, so one builder should drive one request at a time.
 */
package com.bytedance.sdk.adnet.game.http.req.base;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.adnet.game.http.NetClient;
import com.bytedance.sdk.adnet.game.http.util.NetUtils;
import com.bytedance.sdk.adnet.game.http.util.UserAgentProvider;
import com.bytedance.sdk.adnet.game.http.util.MediaTypes;
import com.bytedance.sdk.adnet.game.http.util.HandlerProvider;
import com.bytedance.sdk.adnet.game.http.cb.NetCallback;
import com.bytedance.sdk.adnet.game.http.cb.NetResponse;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Call;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Callback;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.OkHttpClient;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Request;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * It is responsible for parsing out a specific request based on the user's parameters,
 * and responding to the event callback before and after the request.
 */
public abstract class NetBuilder<T extends NetBuilder> {

    /**
     * Taken from NetClient when the builder is created, so every builder sends through the same
     * client.
     */
    private OkHttpClient okHttpClient;
    private Object tag;
    /**
     * Counts retries already made against maxRetries and is never reset in this class, so the
     * retry budget covers the builder's whole lifetime.
     */
    private int retryAttempts = 0;
    /**
     * Main-thread handler that receives every callback event.
     */
    private Handler handler;

    /**
     * Maximum number of retries that need to be performed.
     * A request is retried when it fails with an error other than a SocketException and was not
     * cancelled.
     */
    private int maxRetries = 0;

    private String url;
    /**
     * Insertion-ordered and created lazily on the first header() call, so it stays null when no
     * custom header was set.
     */
    private Map<String, String> headers;
    private Map<String, String> urlParams;

    /**
     * -1 marks a timeout as unset; the setters only accept positive values, so once set a timeout
     * can't return to -1.
     */
    private int readTimeout = -1;
    private int writeTimeout = -1;
    private int connectTimeout = -1;

    /**
     * Both default to on, so client-wide headers and params are added unless a caller turns them
     * off.
     */
    private boolean commonHeaderEnabled = true;
    private boolean commonParamEnabled = true;

    /**
     * Only checked on the async path: when true, a body that converts to null is still reported as
     * a success.
     */
    private boolean allowResponseNull = false;

    /**
     * Set by enqueue and read again by each notify Runnable when it runs, so a later enqueue on
     * the same builder redirects pending events.
     */
    private NetCallback callback;


    /**
     * The retry count is copied as an int here, so a later change to NetClient's setting does not
     * reach an existing builder.
     */
    public NetBuilder() {

        // OkHttp
        okHttpClient = NetClient.getInstance().getOkHttpClient();

        handler = HandlerProvider.mainHandler();

        maxRetries = NetClient.getInstance().retryCount();
    }

    /**
     * Called last in buildRequest, after URL, headers and the timeout header are set, so a
     * subclass can add the method and body or replace anything set before.
     */
    protected abstract void configureRequest(Request.Builder builder);

    public abstract String method();

    /**
     * The tag is passed to Request.Builder only when non-null.
     */
    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    public Object tag() {
        return tag;
    }


    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    public String url() {
        return url;
    }


    /**
     * A repeated key replaces the earlier value and keeps its first position.
     */
    public T header(String key, String value) {
        if (headers == null) {
            headers = new LinkedHashMap<>();
        }
        headers.put(key, value);
        return (T) this;
    }

    /**
     * Returns a fresh copy. Custom headers go in first and common ones second, so on a shared key
     * the common value wins; buildRequest does not use this method but uses collectHeaders, where
     * the order is reversed.
     */
    public Map<String, String> headers() {
        Map<String, String> currentHeaders = new HashMap<>();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry != null) {
                    currentHeaders.put(entry.getKey(), entry.getValue());
                }
            }

        }

        // Common headers override custom ones
        if (commonHeaderEnabled) {
            Map<String, String> commonHeaders = NetClient.getInstance().commonHeaders();
            if (commonHeaders != null && !commonHeaders.isEmpty()) {
                for (Map.Entry<String, String> entry : commonHeaders.entrySet()) {
                    if (entry != null) {
                        currentHeaders.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return currentHeaders;
    }


    /**
     * A repeated key replaces the earlier value; values are URL-encoded later in appendParams,
     * keys are not.
     */
    public T urlParam(String key, String value) {
        if (urlParams == null) {
            urlParams = new LinkedHashMap<>();
        }
        urlParams.put(key, value);
        return (T) this;
    }

    /**
     * Returns a fresh copy that buildRequest appends to the URL. Common params are added last and
     * win on a shared key, and they are skipped entirely for body builders.
     */
    public Map<String, String> urlParam() {
        Map<String, String> currentUrlParams = new HashMap<>();
        if (urlParams != null && !urlParams.isEmpty()) {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                if (entry != null) {
                    currentUrlParams.put(entry.getKey(), entry.getValue());
                }
            }

        }

        // Common params override custom ones
        if (commonParamEnabled && !isBodyBuilder()) {
            Map<String, String> commonParams = NetClient.getInstance().commonParams();
            if (commonParams != null && !commonParams.isEmpty()) {
                for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                    if (entry != null) {
                        currentUrlParams.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        return currentUrlParams;
    }


    /**
     * Zero or negative values are ignored, keeping the previous value, so -1 stays unless a
     * positive number arrives.
     */
    public T timeoutReadSecond(int readTimeout) {
        if (readTimeout > 0) {
            this.readTimeout = readTimeout;
        }
        return (T) this;
    }

    public T timeoutWriteSecond(int writeTimeout) {
        if (writeTimeout > 0) {
            this.writeTimeout = writeTimeout;
        }
        return (T) this;
    }

    public T timeoutConnSecond(int connectTimeout) {
        if (connectTimeout > 0) {
            this.connectTimeout = connectTimeout;
        }
        return (T) this;
    }

    /**
     * Governs both headers() and collectHeaders().
     */
    public T enableCommonHeader(boolean enable) {
        this.commonHeaderEnabled = enable;
        return (T) this;
    }

    public boolean enableCommonHeader() {
        return this.commonHeaderEnabled;
    }

    /**
     * Has no effect on NetBodyBuilder instances, because urlParam() skips common params for them
     * anyway.
     */
    public T enableCommonParam(boolean enable) {
        this.commonParamEnabled = enable;
        return (T) this;
    }

    public boolean enableCommonParam() {
        return this.commonParamEnabled;
    }

    public T allowResponseNull(boolean allowResponseNull) {
        this.allowResponseNull = allowResponseNull;
        return (T) this;
    }

    /**
     * Assembles the request in this order: tag, User-Agent, merged headers, URL with params,
     * timeout header, then the subclass hook. Called once per blocking attempt, including each
     * retry, but only once on the async path.
     */
    private Request buildRequest() {
        Request.Builder requestBuilder = new Request.Builder();
        if (tag != null) {
            requestBuilder.tag(tag);
        }
        String userAgent = UserAgentProvider.userAgent();
        String encodeUA = NetUtils.encodeUserAgent(userAgent);
        // The User-Agent is only set when its encoded form is non-empty; a custom "User-Agent"
        // header set later in the loop replaces it, since header() overwrites by name.
        if (!TextUtils.isEmpty(encodeUA)) {
            requestBuilder.header("User-Agent", encodeUA);
        }
        // Request headers
        Map<String, String> currentHeaders = collectHeaders();
        if (!currentHeaders.isEmpty()) {
            for (String key : currentHeaders.keySet()) {
                String value = currentHeaders.get(key);
                try {
                    // Keys and values are form-encoded, for example "a b" becomes "a+b". If
                    // encoding throws, the error is logged and the raw pair is still sent.
                    key = URLEncoder.encode(key, "UTF-8");
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (Throwable e) {
                    Log.e("AdNetSDK", "encoder header error key =" + key + " value =" + value);
                }
                requestBuilder.header(key, value);
            }
        }

        // Request url
        String url = url();

        // Request params
        Map<String, String> currentUrlParams = urlParam();
        // Skipped when there are no params, so the URL is then used exactly as set.
        if (currentUrlParams != null && !currentUrlParams.isEmpty()) {
            url = appendParams(url, currentUrlParams);
        }

        // readTimeout writeTimeout connectionTimeout
        if (readTimeout != -1 || writeTimeout != -1 || connectTimeout != -1) {
            // The three timeouts travel as a single header in read_write_connect order, for
            // example read 10 with the others unset gives "10_-1_-1". It is only added when at
            // least one timeout was set.
            requestBuilder.header("h_out_time_rwc", readTimeout + "_" + writeTimeout + "_" + connectTimeout);
        }
        requestBuilder.url(url);
        configureRequest(requestBuilder);

        return requestBuilder.build();
    }


    protected String appendParams(String url, Map<String, String> urlParams) {
        if (!TextUtils.isEmpty(url) && urlParams != null && !urlParams.isEmpty()) {
            StringBuilder urlBuilder = new StringBuilder(url);
            if (url.contains("?")) {
                urlBuilder.append("&");
            } else {
                urlBuilder.append("?");
            }

            for (String key : urlParams.keySet()) {
                String value = urlParams.get(key);
                try {
                    value = URLEncoder.encode(urlParams.get(key), "UTF-8");
                } catch (Throwable e) {
                }
                urlBuilder.append(key);
                urlBuilder.append("=");
                urlBuilder.append(value);
                urlBuilder.append("&");
            }
            // Removes the "&" left after the last pair.
            url = urlBuilder.deleteCharAt(urlBuilder.length() - 1).toString();
        }
        return url;
    }


    /**
     * This and the other callback overloads all just call enqueue; the result type on that path
     * comes from reflecting on the callback class, not from which overload was called.
     */
    public final void string(NetCallback<String, T> callback) {
        enqueue(callback);
    }

    /**
     * Runs the request blocking, then reads the raw body as text. 10000 marks success, and a read
     * failure becomes 10005 with an empty body. Any earlier error is passed through unchanged.
     */
    public final NetResponse<String, T> string() {
        NetResponse<Response, T> response = this.response();
        NetResponse<String, T> stringResponse;
        // response.data is the open OkHttp Response only on success, so the body is read and then
        // closed in finally whether or not reading worked.
        if (response.data != null && response.code == 10000) {
            try {
                String data = response.data.body().string();
                // On success the text is stored as both httpBody and data.
                stringResponse = NetResponse.success(response.httpCode, response.httpMessage, data, 10000, "Net request success", data, response.headers, this);
            } catch (Throwable e) {
                stringResponse = NetResponse.error(response.httpCode, response.httpMessage, "", 10005, "Network error when data convert", new IOException("Network error when data convert"), response.headers, this);
            } finally {
                try {
                    response.data.body().close();
                } catch (Throwable e) {
                }
            }
        } else {
            stringResponse = NetResponse.error(response.httpCode, response.httpMessage, response.httpBody, response.code, response.message, response.error, response.headers, response.request);
        }
        return stringResponse;
    }

    public final void json(NetCallback<JSONObject, T> callback) {
        enqueue(callback);
    }

    /**
     * Builds on string(), so the body is already read and closed. A parse failure turns an
     * otherwise successful call into 10005 with an empty httpBody.
     */
    public final NetResponse<JSONObject, T> json() {
        NetResponse<String, T> response = this.string();
        NetResponse<JSONObject, T> jsonResponse;
        if (response.data != null && response.code == 10000) {
            try {
                JSONObject object = new JSONObject(response.data);
                jsonResponse = NetResponse.success(response.httpCode, response.httpMessage, response.httpBody, 10000, "Net request success", object, response.headers, this);
            } catch (Throwable e) {
                jsonResponse = NetResponse.error(response.httpCode, response.httpMessage, "", 10005, "Network error when data convert", new IOException("Network error when data convert"), response.headers, this);
            }
        } else {
            jsonResponse = NetResponse.error(response.httpCode, response.httpMessage, response.httpBody, response.code, response.message, response.error, response.headers, response.request);
        }
        return jsonResponse;
    }

    public final void jsonArray(NetCallback<JSONArray, T> callback) {
        enqueue(callback);
    }


    /**
     * Same flow as json() but parses a top-level JSON array, so a body holding an object fails
     * here with 10005.
     */
    public final NetResponse<JSONArray, T> jsonArray() {
        NetResponse<String, T> response = this.string();
        NetResponse<JSONArray, T> arrayResponse;
        if (response.data != null && response.code == 10000) {
            try {
                JSONArray array = new JSONArray(response.data);
                arrayResponse = NetResponse.success(response.httpCode, response.httpMessage, response.httpBody, 10000, "Net request success", array, response.headers, this);
            } catch (Throwable e) {
                arrayResponse = NetResponse.error(response.httpCode, response.httpMessage, "", 10005, "Network error when data convert", new IOException("Network error when data convert"), response.headers, this);
            }
        } else {
            arrayResponse = NetResponse.error(response.httpCode, response.httpMessage, response.httpBody, response.code, response.message, response.error, response.headers, response.request);
        }
        return arrayResponse;
    }


    public final void response(NetCallback<Response, T> callback) {
        enqueue(callback);
    }

    /**
     * The returned Response is not closed here: on success the caller owns its body and must close
     * it.
     */
    public final NetResponse<Response, T> response() {
        return execute();
    }


    /**
     * Blocking core that retries by recursion. Each retry calls buildRequest again, so headers and
     * params are collected anew. With maxRetries 2 a request makes at most three attempts, fewer
     * if earlier calls on this builder already used some.
     */
    private final NetResponse<Response, T> execute() {
        NetResponse<Response, T> netResponse;
        Call call = null;
        try {
            call = okHttpClient.newCall(buildRequest());
            Response response = call.execute();
            // OkHttp counts 200–299 as successful; any other status becomes 10006 and carries the
            // error body text and the response headers.
            if (!response.isSuccessful()) {
                netResponse = NetResponse.error(response.code(), response.message(), MediaTypes.readErrorBody(response.body()), 10006, "Network error 200 < Http code < 300", new IOException("Network error 200 < Http code < 300"), MediaTypes.headerMap(response), this);
            } else {
                // The body is left unread and open so the caller can choose how to consume it.
                netResponse = NetResponse.success(response.code(), response.message(), "", 10000, "Net request success", response, MediaTypes.headerMap(response), this);
            }
        } catch (Throwable throwable) {
            // Any failure other than a SocketException is retried by recursion while attempts
            // remain, unless the call was cancelled. The counter lives on the builder and is shared
            // with the async path.
            if (!(throwable instanceof SocketException) && !(call != null && call.isCanceled()) && retryAttempts < maxRetries && maxRetries > 0) {
                retryAttempts++;
                return execute();
            } else {
                // After retries end, the current network state chooses the code: 10002 when no
                // network is reported, 10003 when the network is up but the call still failed.
                int code = 10002;
                String message = "No network available";
                if (NetUtils.isNetworkAvailable(true)) {
                    code = 10003;
                    message = "Network error when connected, IOException";
                }
                netResponse = NetResponse.error(-1, "", "", code, message, throwable, new HashMap<String, String>(), this);
            }
        }
        return netResponse;
    }


    /**
     * Async counterpart of execute. An exception thrown while building or enqueueing is reported
     * as 10001, and later outcomes arrive through the OkHttp Callback. Each outcome ends with
     * exactly one success or error event, except a cancelled call, which gets none.
     */
    private final void enqueue(NetCallback netCallback) {
        this.callback = netCallback;
        try {
            // Posted before the request is built, so onNetStart reaches the callback even when
            // building then fails with 10001.
            notifyStart();
            Request request = buildRequest();
            Call call = okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A retry reuses the already built Request, so headers and params are not
                    // collected again. It re-enqueues this same Callback, so the count applies
                    // across attempts. A cancelled call is not sent again.
                    if (!(e instanceof SocketException) && !call.isCanceled() && retryAttempts < maxRetries && maxRetries > 0) {
                        //Retry
                        retryAttempts++;
                        Request reRequest = call.request();
                        Call reCall = okHttpClient.newCall(reRequest);
                        reCall.enqueue(this);
                    } else {
                        //Stop
                        int code = 10002;
                        String message = "No network available";
                        if (NetUtils.isNetworkAvailable(true)) {
                            code = 10003;
                            message = "Network error when connected, IOException";
                        }
                        NetResponse netResponse = NetResponse.error(-1, "", "", code, message, e, new HashMap<String, String>(), NetBuilder.this);
                        //Notify error
                        notifyError(netResponse);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    boolean isClose = true;
                    try {
                        // A cancelled call returns with no event, but the finally block still
                        // closes the body.
                        if (call.isCanceled()) {
                            return;
                        }
                        NetResponse netResponse;
                        // A non-2xx status is reported as 10006 before any conversion, so the
                        // callback type does not matter for it.
                        if (!response.isSuccessful()) {
                            netResponse = NetResponse.error(response.code(), response.message(), MediaTypes.readErrorBody(response.body()), 10006, "Network error 200 < Http code < 300", new IOException("Network error 200 < Http code < 300"), MediaTypes.headerMap(response), NetBuilder.this);
                            //Notify error
                            notifyError(netResponse);
                            return;
                        }

                        int httpCode = response.code();
                        String httpMessage = response.message();
                        Object data;
                        String httpBody;

                        Class type;
                        // With no callback set, the response is neither read nor reported; only
                        // the body is closed.
                        if (callback != null) {
                            // Find the data type declared on the direct NetCallback subclass
                            Class cls = callback.getClass();
                            // Climbs the class chain until the direct parent is NetCallback; for
                            // example, with class A extends NetCallback<JSONObject, X>, type
                            // becomes JSONObject. If that first type argument is itself generic,
                            // the cast fails and the error is reported as 10004.
                            while (true) {
                                Class superCls = cls.getSuperclass();

                                if (superCls == NetCallback.class) {
                                    type = (Class) (((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[0]);
                                    break;
                                } else {
                                    cls = superCls;
                                }
                            }

                            if (type == String.class) {
                                httpBody = MediaTypes.readBody(response.body());
                                data = httpBody;
                            } else if (type == JSONObject.class) {
                                httpBody = MediaTypes.readBody(response.body());
                                data = MediaTypes.toJSONObject(httpBody);
                            } else if (type == JSONArray.class) {
                                httpBody = MediaTypes.readBody(response.body());
                                data = MediaTypes.toJSONArray(httpBody);
                            } else if (type == Response.class) {
                                httpBody = "";
                                data = response;
                                isClose = false;
                            } else {
                                // Any other data type throws here and is reported by the catch
                                // below as 10004.
                                throw new ClassCastException("Only support type: String、JSONObject JSONArray，current type is" + type.getSimpleName());
                            }

                            // DataConvertError
                            if (data == null && !allowResponseNull) {
                                netResponse = NetResponse.error(response.code(), response.message(), httpBody, 10005, "Network error when data convert", new IOException("Network error when data convert"), MediaTypes.headerMap(response), NetBuilder.this);
                                //Notify error
                                notifyError(netResponse);
                                return;
                            }
                            // Notify success
                            netResponse = NetResponse.success(httpCode, httpMessage, httpBody, 10000, "Net request success", data, MediaTypes.headerMap(response), NetBuilder.this);
                            notifySuccess(netResponse);
                        }
                    } catch (Throwable e) {
                        //Notify error
                        NetResponse errorResponse = NetResponse.error(-1, "", "", 10004, "Network error when parse body", e, new HashMap<String, String>(), NetBuilder.this);
                        // Covers read failures, the unsupported-type exception and reflection
                        // errors, all with code 10004 and no HTTP details.
                        notifyError(errorResponse);
                    } finally {
                        // Closing happens even after early returns, except when a Response-typed
                        // callback took ownership of the body.
                        if (isClose) {
                            try {
                                response.body().close();
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            });
        } catch (Throwable throwable) {
            // The start event was already posted, so the callback sees onNetStart followed by this
            // error and onNetEnd.
            NetResponse netResponse = NetResponse.error(-1, "", "", 10001, "Net request error before call okHttpClient.newCall(request).enqueue(callback)", throwable, new HashMap<String, String>(), this);
            notifyError(netResponse);
        }
    }

    /**
     * Used by urlParam() to keep common params off body requests.
     */
    protected boolean isBodyBuilder() {
        return this instanceof NetBodyBuilder;
    }

    /**
     * Each notify method posts to the main handler and checks callback both before posting and
     * inside the Runnable, so a null callback at either moment sends nothing.
     */
    private void notifyStart() {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onNetStart(NetBuilder.this);
                    }
                }
            });

        }
    }

    /**
     * Not called in this class; subclasses use it to report upload progress on the main thread.
     */
    protected void notifyProgress(float writtenBytesCount, float totalBytesCount, final float percent) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onNetProgress(NetBuilder.this, writtenBytesCount, totalBytesCount, percent);
                    }
                }
            });
        }
    }

    /**
     * onNetEnd always follows onNetSuccess in the same Runnable, so both run back to back on the
     * main thread.
     */
    protected void notifySuccess(final NetResponse response) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onNetSuccess(NetBuilder.this, response);
                        callback.onNetEnd(NetBuilder.this);
                    }
                }
            });
        }
    }

    /**
     * Pairs onNetError with onNetEnd in the same way as notifySuccess.
     */
    protected void notifyError(final NetResponse response) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onNetError(NetBuilder.this, response);
                        callback.onNetEnd(NetBuilder.this);
                    }
                }
            });
        }
    }

    /**
     * Header map actually sent by buildRequest. Common headers go in first and custom ones second,
     * so a header set on this builder overrides a common header with the same name.
     */
    protected Map<String, String> collectHeaders() {
        Map<String, String> currentHeaders = new HashMap<>();

        // Common headers
        if (commonHeaderEnabled) {
            Map<String, String> commonHeaders = NetClient.getInstance().commonHeaders();
            if (commonHeaders != null && !commonHeaders.isEmpty()) {
                for (String key : commonHeaders.keySet()) {
                    currentHeaders.put(key, commonHeaders.get(key));
                }
            }
        }

        // Normal headers
        if (headers != null && !headers.isEmpty()) {
            for (String key : headers.keySet()) {
                currentHeaders.put(key, headers.get(key));
            }
        }
        return currentHeaders;
    }

}
