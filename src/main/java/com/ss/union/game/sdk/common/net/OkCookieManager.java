/*
 * Reads and edits cookies in the store that the NetClient singleton exposes, turning each URL
 * string into an HttpUrl with HttpUrl.parse before the store call. Each method looks the store up
 * again, so none keep state; when there is no store, reads return null, removals return false and
 * saves do nothing.
 */
package com.ss.union.game.sdk.common.net;

import com.bytedance.sdk.adnet.game.http.NetClient;
import com.bytedance.sdk.adnet.game.http.cookie.ICookieStore;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Cookie;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.HttpUrl;

import java.util.List;

public class OkCookieManager {

    public static List<Cookie> getAllCookie() {
        // A null store means none is available, which callers see as a null result rather than an
        // empty list.
        ICookieStore store = NetClient.getInstance().cookieStore();
        if (store != null) {
            return store.getAllCookie();
        }
        return null;
    }

    public static List<Cookie> getCookie(String url) {
        ICookieStore store = NetClient.getInstance().cookieStore();
        if (store != null) {
            // HttpUrl.parse gives null for a string that is not a valid http or https URL, and
            // that value is handed to the store unchanged.
            return store.getCookie(HttpUrl.parse(url));
        }
        return null;
    }

    public static List<Cookie> loadCookie(String url) {
        ICookieStore store = NetClient.getInstance().cookieStore();
        if (store != null) {
            return store.loadCookie(HttpUrl.parse(url));
        }
        return null;
    }

    public static boolean removeAllCookie() {
        ICookieStore store = NetClient.getInstance().cookieStore();
        if (store != null) {
            return store.removeAllCookie();
        }
        return false;
    }

    public static boolean removeCookie(String url) {
        ICookieStore store = NetClient.getInstance().cookieStore();
        if (store != null) {
            return store.removeCookie(HttpUrl.parse(url));
        }
        return false;

    }

    /**
     * Passes the given cookie along with the URL, unlike removeCookie(url), which passes only the
     * URL.
     */
    public static boolean removeCookie(String url, Cookie cookie) {
        ICookieStore store = NetClient.getInstance().cookieStore();
        if (store != null) {
            return store.removeCookie(HttpUrl.parse(url), cookie);
        }
        return false;

    }

    public static void saveCookie(String url, Cookie cookie) {
        ICookieStore store = NetClient.getInstance().cookieStore();
        if (store != null) {
            store.saveCookie(HttpUrl.parse(url), cookie);
        }
    }

    public static void saveCookie(String url, List<Cookie> cookies) {
        ICookieStore store = NetClient.getInstance().cookieStore();
        if (store != null) {
            store.saveCookie(HttpUrl.parse(url), cookies);
        }
    }
}
