/*
 * Static entry point that passes every call straight to one DefaultNetClient created when the
 * class loads. Because that instance is shared, setup from init, common parameters and headers,
 * and cancellation by tag all act on the same client that builds each request returned here.
 */
package com.ss.union.game.sdk.common.net;

import android.content.Context;

import com.ss.union.game.sdk.common.net.http.base.in.ACoreNetClient;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestDownload;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestGet;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestHead;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestPost;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestTrace;

import java.util.Map;

public class CoreNetClient {
    /**
     * Public, so callers may also use the client directly; both routes reach the same instance.
     */
    public static final ACoreNetClient netClient = new DefaultNetClient();

    public static void init(Context context, String appId) {
        netClient.init(context, appId);
    }

    public static void commonParam(String key, String value) {
        netClient.commonParam(key, value);
    }

    /**
     * Returns whatever map the client exposes; this wrapper makes no copy of its own.
     */
    public static Map<String, String> commonUrlParams() {
        return netClient.commonUrlParams();
    }

    public static void commonHeader(String key, String value) {
        netClient.commonHeader(key, value);
    }

    public static Map<String, String> commonHeaders() {
        return netClient.commonHeaders();
    }

    public static ACoreRequestTrace trace(String url) {
        return netClient.trace(url);
    }

    public static ACoreRequestHead head(String url) {
        return netClient.head(url);
    }

    public static ACoreRequestGet get(String url) {
        return netClient.get(url);
    }

    public static ACoreRequestPost post(String url) {
        return netClient.post(url);
    }

    public static ACoreRequestDownload download(String url) {
        return netClient.download(url);
    }

    /**
     * Tag matching is left to the client; this wrapper only forwards the tag.
     */
    public static void cancel(String tag) {
        netClient.cancel(tag);

    }

    public static void cancelAll() {
        netClient.cancelAll();
    }
}
