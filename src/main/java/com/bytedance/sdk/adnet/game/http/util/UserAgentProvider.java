/*
 * Reads the property on every call, so a change to it shows at once.
 */
package com.bytedance.sdk.adnet.game.http.util;

/**
 * The platform's user agent, as the system sets it in the "http.agent" property; null when unset.
 */
public class UserAgentProvider {

    public static String userAgent() {
        return System.getProperty("http.agent");
    }
}
