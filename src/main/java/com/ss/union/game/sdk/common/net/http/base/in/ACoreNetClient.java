/*
 * Declares what a network client must offer: one-time setup with an app id, shared params and
 * headers, a builder for each HTTP method plus download, and cancellation by tag or of everything.
 */
package com.ss.union.game.sdk.common.net.http.base.in;

import android.content.Context;

import java.util.Map;

/**
 * The client behind CoreNetClient's static facade.
 */
public abstract class ACoreNetClient {

    public abstract void init(Context context, String appId);

    public abstract void commonParam(String key, String value);

    public abstract Map<String, String> commonUrlParams();

    public abstract void commonHeader(String key, String value);

    public abstract Map<String, String> commonHeaders();

    public abstract ACoreRequestTrace trace(String url);

    public abstract ACoreRequestHead head(String url);

    public abstract ACoreRequestGet get(String url);

    public abstract ACoreRequestPost post(String url);

    public abstract ACoreRequestDownload download(String url);

    public abstract void cancel(String tag);

    public abstract void cancelAll();
}
