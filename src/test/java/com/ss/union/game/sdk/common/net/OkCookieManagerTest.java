/*
 * Checks that CoreNetClient sends cookies from the store OkCookieManager manages, whether they
 * were set by a response or saved by hand. Removing or expiring a cookie changes the Cookie header
 * of the next request. NetTestBase empties the store before each test, so every test starts with
 * no cookies.
 */
package com.ss.union.game.sdk.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.sdk.adnet.game.ok3.okhttp3.Cookie;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.HttpUrl;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;

public class OkCookieManagerTest extends NetTestBase {

    /**
     * Parses the Set-Cookie text as if it came from the mock server's root URL, so the cookie's
     * domain matches the later requests.
     */
    private Cookie cookie(String setCookie) {
        return Cookie.parse(HttpUrl.get(url("/")), setCookie);
    }

    /**
     * Returns the Cookie header the server saw on a fresh GET, or null when no cookie was sent.
     */
    private String cookieHeaderOfNextRequest() throws Exception {
        server.enqueue(new MockResponse());
        CoreNetClient.get(url("/next")).string();
        return server.takeRequest().getHeader("Cookie");
    }

    @Test
    public void setCookieFromServerIsSentBackAndListed() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/"));
        CoreNetClient.get(url("/login")).string();
        // Removes the /login request from the server's queue, so the next takeRequest reads the
        // /next request.
        server.takeRequest();
        assertEquals("sid=abc", cookieHeaderOfNextRequest());
        assertEquals("sid", OkCookieManager.getCookie(url("/")).get(0).name());
        assertEquals(1, OkCookieManager.getAllCookie().size());
    }

    @Test
    public void savedAndRemovedCookiesChangeWhatIsSent() throws Exception {
        OkCookieManager.saveCookie(url("/"), cookie("a=1"));
        // Saving "a" a second time replaces the earlier value instead of adding another cookie, so
        // the header is "a=2; b=3".
        OkCookieManager.saveCookie(url("/"), cookie("a=2"));
        OkCookieManager.saveCookie(url("/"), cookie("b=3"));
        assertEquals("a=2; b=3", cookieHeaderOfNextRequest());

        assertTrue(OkCookieManager.removeCookie(url("/"), cookie("a=2")));
        assertEquals("b=3", cookieHeaderOfNextRequest());

        // A string that is not a URL gives false and an empty list instead of throwing.
        assertFalse(OkCookieManager.removeCookie("not a url"));
        assertEquals(0, OkCookieManager.getCookie("not a url").size());
        // Removing by URL alone drops every cookie for that URL. It returns true the first time
        // and false once nothing is left, and after that no Cookie header is sent.
        assertTrue(OkCookieManager.removeCookie(url("/")));
        assertFalse(OkCookieManager.removeCookie(url("/")));
        assertNull(cookieHeaderOfNextRequest());
    }

    @Test
    public void expiredCookieIsNotSentAndIsDropped() throws Exception {
        // The Expires date is in the past, so "old" is never sent and getAllCookie counts only
        // "new".
        OkCookieManager.saveCookie(url("/"), cookie("old=1; Expires=Thu, 01 Jan 2015 00:00:00 GMT"));
        OkCookieManager.saveCookie(url("/"), cookie("new=2; Max-Age=3600"));
        assertEquals("new=2", cookieHeaderOfNextRequest());
        assertEquals(1, OkCookieManager.getAllCookie().size());
    }
}
