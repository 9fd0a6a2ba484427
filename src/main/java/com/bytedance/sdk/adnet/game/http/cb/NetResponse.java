/*
 * Carries everything a request produced; it is built only through the success and error factories,
 * which share the common fields through create.
 */
package com.bytedance.sdk.adnet.game.http.cb;

import com.bytedance.sdk.adnet.game.http.req.base.NetBuilder;

import java.util.Map;

/**
 * Result of a request. code is 10000 on success, else one of the 1000x error codes; httpCode is -1
 * when no HTTP response arrived.
 */
public class NetResponse<D, B extends NetBuilder> {
    /**
     * The tests see httpCode 200 with code 10000 on success, and code 10003 when a call is
     * cancelled or its retries run out.
     */
    public int httpCode;
    public String httpMessage;
    public String httpBody;
    public int code;
    public String message;
    public D data;
    public Throwable error;
    public Map<String, String> headers;
    public B request;

    /**
     * Sets data and leaves error null; data's type is not checked against D.
     */
    public static <D, B extends NetBuilder> NetResponse<D, B> success(int httpCode, String httpMessage, String httpBody, int code, String message, D data, Map<String, String> headers, NetBuilder request) {
        NetResponse<D, B> response = create(httpCode, httpMessage, httpBody, code, message, headers, request);
        response.data = data;
        return response;
    }

    /**
     * Sets error and leaves data null, so the outcome must be read from code, error, httpCode and
     * httpBody.
     */
    public static <D, B extends NetBuilder> NetResponse<D, B> error(int httpCode, String httpMessage, String httpBody, int code, String message, Throwable error, Map<String, String> headers, NetBuilder request) {
        NetResponse<D, B> response = create(httpCode, httpMessage, httpBody, code, message, headers, request);
        response.error = error;
        return response;
    }

    /**
     * request is taken as a raw NetBuilder and cast to B unchecked, so a mismatched B shows up
     * only where the caller uses response.request.
     */
    private static <D, B extends NetBuilder> NetResponse<D, B> create(int httpCode, String httpMessage, String httpBody, int code, String message, Map<String, String> headers, NetBuilder request) {
        NetResponse<D, B> response = new NetResponse<>();
        response.httpCode = httpCode;
        response.httpMessage = httpMessage;
        response.httpBody = httpBody;
        response.code = code;
        response.message = message;
        response.headers = headers;
        response.request = (B) request;
        return response;
    }
}
