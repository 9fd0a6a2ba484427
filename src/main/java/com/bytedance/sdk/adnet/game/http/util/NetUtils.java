/*
 * Network helpers that read global state: the user agent escaper works on any string, while the
 * availability check needs NetClient to have been given a context.
 */
package com.bytedance.sdk.adnet.game.http.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bytedance.sdk.adnet.game.http.NetClient;

import java.util.Locale;

public class NetUtils {

    /**
     * OkHttp refuses header values with characters outside printable ASCII, so each such
     * character is written as a \\uXXXX escape. Gives "" for null or empty.
     */
    public static String encodeUserAgent(String userAgent) {
        if (TextUtils.isEmpty(userAgent)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < userAgent.length(); i++) {
            char c = userAgent.charAt(i);
            if (c >= ' ' && c <= '~') {
                builder.append(c);
            } else {
                // Locale.US keeps the hex digits ASCII under any default locale; a char above
                // U+FFFF is written as two escapes, one for each UTF-16 unit.
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }

    /**
     * Whether the active network is connected, asked through NetClient's context. Gives fallback
     * when NetClient has no context or the check throws.
     */
    public static boolean isNetworkAvailable(boolean fallback) {
        Context context = NetClient.getInstance().context();
        if (context == null) {
            return fallback;
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one that is present but not connected, gives false, not the
            // fallback.
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return fallback;
        }
    }
}
