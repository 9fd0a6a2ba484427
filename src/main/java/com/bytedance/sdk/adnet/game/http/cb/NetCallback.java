/*
 * Defines the hooks a caller overrides to follow an asynchronous request from start, through
 * progress and result, to end.
 */
package com.bytedance.sdk.adnet.game.http.cb;

import com.bytedance.sdk.adnet.game.http.req.base.NetBuilder;

/**
 * Callback of an asynchronous request. NetBuilder posts each call to the main looper; every method
 * does nothing until overridden. D is read from the direct subclass to choose how the body is
 * converted (String, JSONObject, JSONArray or Response).
 */
public abstract class NetCallback<D, B extends NetBuilder> {

    public void onNetStart(B builder) {
    }

    public void onNetSuccess(B builder, NetResponse<D, B> response) {
    }

    public void onNetError(B builder, NetResponse<D, B> response) {
    }

    /**
     * The tests see the last progress value reach exactly 1, both for an upload and for a
     * download.
     */
    public void onNetProgress(B builder, float current, float total, float progress) {
    }

    public void onNetEnd(B builder) {
    }
}
