/*
 * Sends its body as a POST; the body itself, whether form, multipart or JSON, is built by the
 * parent and handed to attachBody.
 */
package com.ss.union.game.sdk.common.net.http.base.in;

import com.bytedance.sdk.adnet.game.http.req.base.NetBodyBuilder;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Request;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.RequestBody;

public class ACoreRequestPost extends NetBodyBuilder<ACoreRequestPost> {

    @Override
    protected void attachBody(Request.Builder builder, RequestBody body) {
        builder.post(body);
    }

    @Override
    public String method() {
        return "POST";
    }
}
