/*
 * Stores cookies in a host-keyed map of lists, where a cookie is filed under the host of the url
 * it came from, not under its own domain attribute. Saving replaces cookies of the same identity
 * within that host's list. Loading walks every host, so a domain cookie set through one host can
 * still match another, and expired entries are pruned only during loads. Every public method takes
 * the store's lock, so the lists that getters return are consistent snapshots.
 */
package com.bytedance.sdk.adnet.game.http.cookie;

import com.bytedance.sdk.adnet.game.ok3.okhttp3.Cookie;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps cookies in memory, by the host of the url they were saved under. Synchronized, because
 * OkHttp reads and writes it from its own threads.
 */
public class MemoryCookieStore implements ICookieStore {

    /**
     * A host's list is never removed when it becomes empty; entries leave the map only through
     * removeCookie(url) or removeAllCookie.
     */
    private final Map<String, List<Cookie>> cookies = new HashMap<>();

    @Override
    public synchronized void saveCookie(HttpUrl url, List<Cookie> cookies) {
        // Each call re-enters the same lock, which Java monitors allow.
        for (Cookie cookie : cookies) {
            saveCookie(url, cookie);
        }
    }

    @Override
    public synchronized void saveCookie(HttpUrl url, Cookie cookie) {
        if (url == null) {
            return;
        }
        List<Cookie> hostCookies = cookies.get(url.host());
        if (hostCookies == null) {
            hostCookies = new ArrayList<>();
            cookies.put(url.host(), hostCookies);
        }
        // Removing before adding keeps at most one cookie per name, domain and path in a host's
        // list; for example, saving sid twice for the same domain and path leaves only the second.
        removeSame(hostCookies, cookie);
        hostCookies.add(cookie);
    }

    @Override
    public synchronized List<Cookie> loadCookie(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        if (url == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        // Every host is scanned, not just url.host(), because Cookie.matches checks the cookie's
        // own domain and path against the url.
        for (List<Cookie> hostCookies : cookies.values()) {
            Iterator<Cookie> iterator = hostCookies.iterator();
            while (iterator.hasNext()) {
                Cookie cookie = iterator.next();
                // Expiry is compared in milliseconds against the wall clock; a cookie that expires
                // exactly at now is still kept and sent.
                if (cookie.expiresAt() < now) {
                    iterator.remove();
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<Cookie> getCookie(HttpUrl url) {
        List<Cookie> hostCookies = url != null ? cookies.get(url.host()) : null;
        // Returns a copy, so callers can change it without touching the store.
        return hostCookies != null ? new ArrayList<>(hostCookies) : new ArrayList<Cookie>();
    }

    @Override
    public synchronized List<Cookie> getAllCookie() {
        List<Cookie> result = new ArrayList<>();
        for (List<Cookie> hostCookies : cookies.values()) {
            result.addAll(hostCookies);
        }
        return result;
    }

    @Override
    public synchronized boolean removeCookie(HttpUrl url) {
        List<Cookie> removed = url != null ? cookies.remove(url.host()) : null;
        // An empty list left behind by earlier removals counts as nothing removed.
        return removed != null && !removed.isEmpty();
    }

    @Override
    public synchronized boolean removeCookie(HttpUrl url, Cookie cookie) {
        List<Cookie> hostCookies = url != null ? cookies.get(url.host()) : null;
        return hostCookies != null && removeSame(hostCookies, cookie);
    }

    @Override
    public synchronized boolean removeAllCookie() {
        // Counted before clearing, so an empty map, or one holding only empty lists, gives false.
        boolean removed = !getAllCookie().isEmpty();
        cookies.clear();
        return removed;
    }

    /**
     * Removes the cookies with the same name, domain and path as the given one.
     */
    private static boolean removeSame(List<Cookie> hostCookies, Cookie cookie) {
        boolean removed = false;
        Iterator<Cookie> iterator = hostCookies.iterator();
        while (iterator.hasNext()) {
            Cookie saved = iterator.next();
            // Only these three fields identify a cookie, so a cookie with a new value or expiry
            // still replaces the saved one.
            if (saved.name().equals(cookie.name()) && saved.domain().equals(cookie.domain()) && saved.path().equals(cookie.path())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }
}
