/*
 * Builds a GET request; method() names the same verb that configureRequest sets, and the two must
 * agree.
 */
package com.ss.union.game.sdk.common.net.http.base.in;

import com.bytedance.sdk.adnet.game.http.req.base.NetBuilder;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Request;

public class ACoreRequestGet extends NetBuilder<ACoreRequestGet> {

    @Override
    protected void configureRequest(Request.Builder builder) {
        builder.get();
    }

    @Override
    public String method() {
        return "GET";
    }
}
