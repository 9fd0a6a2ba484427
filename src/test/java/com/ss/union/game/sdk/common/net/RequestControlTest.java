/*
 * Checks two per-request options of CoreNetClient against the mock server. A read timeout set on
 * one request does not carry over to the next, and enableGzip sends a compressed body. Both tests
 * also check that the headers named h_out_time_rwc and h_gzip_control never reach the server.
 */
package com.ss.union.game.sdk.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

public class RequestControlTest extends NetTestBase {

    @Test
    public void readTimeoutAppliesToThatRequestOnly() throws Exception {
        // Both responses wait 3 s. The first request, limited to 1 s, gives up with 10003. The
        // second uses the default timeout and receives "late", which shows the 1 s setting stayed
        // with its own request.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS));
        assertEquals(10003, CoreNetClient.get(url("/slow")).timeoutReadSecond(1).string().code);
        // This is the request that timed out, which is still the first in the server's queue.
        assertNull(server.takeRequest().getHeader("h_out_time_rwc"));
        assertEquals("late", CoreNetClient.get(url("/slow")).string().data);
    }

    @Test
    public void gzipSendsTheBodyCompressed() throws Exception {
        server.enqueue(new MockResponse());
        CoreNetClient.post(url("/zip")).enableGzip(true).upString("hello hello hello").string();
        RecordedRequest request = server.takeRequest();
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        assertNull(request.getHeader("h_gzip_control"));
        // Inflating the recorded body with GzipSource proves it was compressed and that it
        // round-trips to the original text.
        Buffer body = request.getBody();
        assertEquals("hello hello hello", Okio.buffer(new GzipSource(body)).readUtf8());
    }
}
