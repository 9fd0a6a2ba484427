/*
 * Builds a TRACE request through the generic method call, as the request builder has no TRACE
 * shortcut; the body is null.
 */
package com.ss.union.game.sdk.common.net.http.base.in;

import com.bytedance.sdk.adnet.game.http.req.base.NetBuilder;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Request;

public class ACoreRequestTrace extends NetBuilder<ACoreRequestTrace> {

    @Override
    protected void configureRequest(Request.Builder builder) {
        builder.method(method(), null);
    }

    @Override
    public String method() {
        return "TRACE";
    }
}
