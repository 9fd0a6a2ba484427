/*
 * Applies per-call settings that travel as private request headers, so builders can vary timeouts
 * and compression on one shared client.
 */
package com.bytedance.sdk.adnet.game.http;

import com.bytedance.sdk.adnet.game.ok3.okhttp3.Interceptor;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.MediaType;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Request;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.RequestBody;
import com.bytedance.sdk.adnet.game.ok3.okhttp3.Response;
import com.bytedance.sdk.adnet.game.ok3.okio.BufferedSink;
import com.bytedance.sdk.adnet.game.ok3.okio.GzipSink;
import com.bytedance.sdk.adnet.game.ok3.okio.Okio;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Reads the control headers that the builders set and takes them off before the request leaves:
 * h_out_time_rwc ("read_write_connect" seconds, -1 where unset) sets this call's timeouts, and
 * h_gzip_control 1 sends the body gzipped.
 */
class RequestControlInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The control headers are dropped from the outgoing copy before anything else, so they
        // never reach the server, whether or not they are used.
        Request.Builder builder = request.newBuilder()
                .removeHeader("h_out_time_rwc")
                .removeHeader("h_gzip_control");

        String timeouts = request.header("h_out_time_rwc");
        if (timeouts != null) {
            // For example, "10_-1_5" gives a read timeout of 10 s, leaves the write timeout
            // unchanged and gives a connect timeout of 5 s; a value of 0 or less keeps the
            // client's own timeout.
            String[] rwc = timeouts.split("_");
            int read = Integer.parseInt(rwc[0]);
            int write = Integer.parseInt(rwc[1]);
            int connect = Integer.parseInt(rwc[2]);
            if (read > 0) {
                // withReadTimeout returns a new chain rather than changing this one, so the result
                // must be kept and used for proceed.
                chain = chain.withReadTimeout(read, TimeUnit.SECONDS);
            }
            if (write > 0) {
                chain = chain.withWriteTimeout(write, TimeUnit.SECONDS);
            }
            if (connect > 0) {
                chain = chain.withConnectTimeout(connect, TimeUnit.SECONDS);
            }
        }

        // Without a body there is nothing to compress, so GET and HEAD pass unchanged even when
        // the flag is set.
        if ("1".equals(request.header("h_gzip_control")) && request.body() != null) {
            builder.header("Content-Encoding", "gzip").method(request.method(), gzip(request.body()));
        }
        return chain.proceed(builder.build());
    }

    private static RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // Unknown until compressed, so the body goes chunked.
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Closing the gzip sink finishes the deflater and writes the gzip trailer, so the
                // body would be incomplete without it.
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }
        };
    }
}
