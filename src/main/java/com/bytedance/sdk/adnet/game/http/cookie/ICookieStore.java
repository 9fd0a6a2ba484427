/*
 * Defines storage for cookies keyed by url, read and written by the shared client's cookie jar and
 * open to callers for inspection and removal.
 */
package com.bytedance.sdk.adnet.game.http.cookie;

import com.bytedance.sdk.adnet.game.ok3.okhttp3.Cookie;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.HttpUrl;

import java.util.List;

/**
 * The cookies of the shared client. A null url finds and removes nothing.
 */
public interface ICookieStore {

    /**
     * Saves each cookie, replacing one of the same name, domain and path.
     */
    void saveCookie(HttpUrl url, List<Cookie> cookies);

    /**
     * Works as the list form does, for a single cookie.
     */
    void saveCookie(HttpUrl url, Cookie cookie);

    /**
     * The unexpired cookies that match the url, as sent with a request to it. Expired cookies are
     * dropped.
     */
    List<Cookie> loadCookie(HttpUrl url);

    /**
     * All cookies saved for the url's host.
     */
    List<Cookie> getCookie(HttpUrl url);

    List<Cookie> getAllCookie();

    /**
     * Removes those of the url's host; true when something was removed.
     */
    boolean removeCookie(HttpUrl url);

    /**
     * Removes the cookie saved under the url's host with the same name, domain and path; true when
     * one was removed.
     */
    boolean removeCookie(HttpUrl url, Cookie cookie);

    /**
     * True when the store held any cookie before it was cleared.
     */
    boolean removeAllCookie();
}
