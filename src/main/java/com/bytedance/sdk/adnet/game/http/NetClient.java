/*
 * Holds process-wide network state in one eagerly made instance: the application context, a lazily
 * built OkHttpClient, an in-memory cookie store, the common params and headers, and a retry count.
 * The client's cookie jar hands both directions to cookieStore, so cookies saved from any response
 * are offered to every later request they match. The maps and the retry count are plain fields
 * read and written without locking; only getOkHttpClient is synchronized.
 */
package com.bytedance.sdk.adnet.game.http;

import android.content.Context;

import com.bytedance.sdk.adnet.game.http.cookie.ICookieStore;
import com.bytedance.sdk.adnet.game.http.cookie.MemoryCookieStore;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Cookie;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.CookieJar;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.HttpUrl;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.OkHttpClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The one shared client: the OkHttpClient that every builder uses, its cookie store, and the
 * common params, common headers and retry count that builders read.
 */
public class NetClient {

    /**
     * Made at class load, so getInstance never returns null, but context() stays null until init
     * has run.
     */
    private static final NetClient INSTANCE = new NetClient();

    private Context context;
    private OkHttpClient okHttpClient;
    /**
     * Final, so the cookie jar built in getOkHttpClient and every caller of cookieStore() always
     * see the same store.
     */
    private final ICookieStore cookieStore = new MemoryCookieStore();
    /**
     * A LinkedHashMap keeps insertion order; putting an existing key replaces its value but keeps
     * its first position.
     */
    private final Map<String, String> commonParams = new LinkedHashMap<>();
    private final Map<String, String> commonHeaders = new LinkedHashMap<>();
    private int retryCount = 0;

    public static NetClient getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, through which the network state is asked.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context context() {
        return context;
    }

    /**
     * Made on the first call and shared after it. Its cookies go through cookieStore(), and
     * RequestControlInterceptor applies the per-request timeouts and gzip.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        // The null check and the assignment both sit under the method's lock, so concurrent first
        // calls still build only one client.
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            cookieStore.saveCookie(url, cookies);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            return cookieStore.loadCookie(url);
                        }
                    })
                    .addInterceptor(new RequestControlInterceptor())
                    .build();
        }
        return okHttpClient;
    }

    public void commonParam(String key, String value) {
        commonParams.put(key, value);
    }

    /**
     * Returns the live map, not a copy, so a change made through it reaches every later request
     * that reads it.
     */
    public Map<String, String> commonParams() {
        return commonParams;
    }

    public void commonHeader(String key, String value) {
        commonHeaders.put(key, value);
    }

    public Map<String, String> commonHeaders() {
        return commonHeaders;
    }

    /**
     * How often a failed request is sent again; read by each builder when it is created.
     */
    public int retryCount() {
        return retryCount;
    }

    public void retryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public ICookieStore cookieStore() {
        return cookieStore;
    }
}
