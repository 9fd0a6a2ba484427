/*
 * Implements the abstract client by forwarding to the NetClient singleton, so every instance
 * shares one configuration and one OkHttpClient. Each request method only makes a new builder of
 * the matching type with its url set, and nothing is sent until that builder runs. Cancellation
 * walks the shared dispatcher's call lists and matches each request's tag.
 */
package com.ss.union.game.sdk.common.net;

import android.content.Context;

import com.bytedance.sdk.adnet.game.http.NetClient;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Call;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Dispatcher;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreNetClient;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestDownload;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestGet;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestHead;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestPost;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestTrace;

import java.util.List;
import java.util.Map;

/**
 * The client behind CoreNetClient, over the shared NetClient.
 */
public class DefaultNetClient extends ACoreNetClient {

    /**
     * The appId travels with every request as the common param "app_id".
     */
    @Override
    public void init(Context context, String appId) {
        // init runs first, so the context is in place before any param is recorded; calling init
        // again replaces app_id but keeps the other params.
        NetClient.getInstance().init(context);
        commonParam("app_id", appId);
    }

    @Override
    public void commonParam(String key, String value) {
        NetClient.getInstance().commonParam(key, value);
    }

    @Override
    public Map<String, String> commonUrlParams() {
        // Returns the live shared map, so a caller's change reaches all later requests.
        return NetClient.getInstance().commonParams();
    }

    @Override
    public void commonHeader(String key, String value) {
        NetClient.getInstance().commonHeader(key, value);
    }

    @Override
    public Map<String, String> commonHeaders() {
        return NetClient.getInstance().commonHeaders();
    }

    @Override
    public ACoreRequestTrace trace(String url) {
        return new ACoreRequestTrace().url(url);
    }

    @Override
    public ACoreRequestHead head(String url) {
        return new ACoreRequestHead().url(url);
    }

    @Override
    public ACoreRequestGet get(String url) {
        return new ACoreRequestGet().url(url);
    }

    @Override
    public ACoreRequestPost post(String url) {
        return new ACoreRequestPost().url(url);
    }

    @Override
    public ACoreRequestDownload download(String url) {
        return (ACoreRequestDownload) new ACoreRequestDownload().url(url);
    }

    /**
     * Cancels every queued and running call whose request's tag equals tag.
     */
    @Override
    public void cancel(String tag) {
        Dispatcher dispatcher = NetClient.getInstance().getOkHttpClient().dispatcher();
        // Both lists are snapshots taken from the dispatcher, so a call added after they are taken
        // is not cancelled.
        cancel(dispatcher.queuedCalls(), tag);
        cancel(dispatcher.runningCalls(), tag);
    }

    private static void cancel(List<Call> calls, String tag) {
        for (Call call : calls) {
            // Only a request whose tag equals the given string is cancelled; cancel("other")
            // leaves a call tagged "screen-1" running, as the tests show.
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    @Override
    public void cancelAll() {
        // Cancels every queued and running call of the shared client, however it was made.
        NetClient.getInstance().getOkHttpClient().dispatcher().cancelAll();
    }
}
