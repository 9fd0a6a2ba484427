/*
 * Makes a new Handler bound to the main looper on every call, rather than sharing one.
 */
package com.bytedance.sdk.adnet.game.http.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Gives the handler through which NetBuilder posts its callbacks to the main thread.
 */
public class HandlerProvider {

    public static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
