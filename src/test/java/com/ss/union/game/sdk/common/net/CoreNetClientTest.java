/*
 * Drives CoreNetClient end to end against a mock server: blocking GET, HEAD, TRACE and POST reads,
 * asynchronous callbacks with their thread and order, form, multipart and JSON bodies, downloads,
 * cancellation by tag and retry counts. Each test queues canned responses on server and then
 * inspects what the server recorded, so the order of requests matters. The client state lives in a
 * singleton, so params, headers and retry counts set here stay in the shared NetClient for as long
 * as nothing resets them.
 */
package com.ss.union.game.sdk.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.bytedance.sdk.adnet.game.http.NetClient;
import com.bytedance.sdk.adnet.game.http.cb.NetCallback;
import com.bytedance.sdk.adnet.game.http.cb.NetResponse;
import com.bytedance.sdk.adnet.game.http.req.OkDownloadBuilder;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestGet;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestPost;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class CoreNetClientTest extends NetTestBase {

    /**
     * Records each callback as "name" or "name:detail", and that it ran on the main thread.
     */
    static class Events {
        final List<String> names = new ArrayList<>();
        boolean offMain;

        void add(String name) {
            // With |= offMain stays true once any callback ran off the main thread, and later
            // main-thread calls cannot clear it.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            names.add(name);
        }

        /**
         * end is the last callback in every expected sequence, so the tests wait for it before
         * asserting.
         */
        boolean ended() {
            return names.contains("end");
        }
    }

    /**
     * Maps each hook to one event, with the data on success and the error code on failure, so one
     * assert checks both order and outcome.
     */
    static NetCallback<String, ACoreRequestGet> getCallback(final Events events) {
        return new NetCallback<String, ACoreRequestGet>() {
            @Override
            public void onNetStart(ACoreRequestGet builder) {
                events.add("start");
            }

            @Override
            public void onNetSuccess(ACoreRequestGet builder, NetResponse<String, ACoreRequestGet> response) {
                events.add("success:" + response.data);
            }

            @Override
            public void onNetError(ACoreRequestGet builder, NetResponse<String, ACoreRequestGet> response) {
                events.add("error:" + response.code);
            }

            @Override
            public void onNetEnd(ACoreRequestGet builder) {
                events.add("end");
            }
        };
    }

    @Test
    public void getReadsStringJsonAndJsonArray() throws Exception {
        // Three responses are queued in order, and the three GETs below take one each.
        server.enqueue(new MockResponse().setBody("plain"));
        server.enqueue(new MockResponse().setBody("{\"level\":3}"));
        server.enqueue(new MockResponse().setBody("[1,2]"));

        NetResponse<String, ACoreRequestGet> string = CoreNetClient.get(url("/s")).string();
        // 10000 is the library's success code, separate from httpCode, which carries the server's
        // 200.
        assertEquals(10000, string.code);
        assertEquals(200, string.httpCode);
        assertEquals("plain", string.data);
        assertEquals(3, CoreNetClient.get(url("/j")).json().data.getInt("level"));
        assertEquals(2, CoreNetClient.get(url("/a")).jsonArray().data.length());
    }

    @Test
    public void getSendsCommonParamsCommonHeadersAndEscapedUserAgent() throws Exception {
        // The property is process-wide, so it is saved here and restored in finally, which also
        // runs when the request throws.
        String agent = System.getProperty("http.agent");
        // The one char outside printable ASCII must arrive escaped, as checked below.
        System.setProperty("http.agent", "Game/1 (\u6d4b)");
        try {
            // The value holds a space to show that params are encoded in the query and decoded
            // back by queryParameter; it stays in the shared map after this test.
            CoreNetClient.commonParam("channel", "a b");
            CoreNetClient.commonHeader("X-Token", "t1");
            server.enqueue(new MockResponse());
            CoreNetClient.get(url("/p?x=1")).string();
        } finally {
            if (agent == null) {
                System.clearProperty("http.agent");
            } else {
                System.setProperty("http.agent", agent);
            }
        }
        RecordedRequest request = server.takeRequest();
        // The url's own query survives next to the common params.
        assertEquals("1", request.getRequestUrl().queryParameter("x"));
        // This test sets no app_id itself, so the assertion relies on app-1 already being a common
        // param when it runs.
        assertEquals("app-1", request.getRequestUrl().queryParameter("app_id"));
        assertEquals("a b", request.getRequestUrl().queryParameter("channel"));
        assertEquals("t1", request.getHeader("X-Token"));
        assertEquals("Game/1 (\\u6d4b)", request.getHeader("User-Agent"));
    }

    @Test
    public void asyncGetCallsBackOnMainLooperInOrder() throws Exception {
        server.enqueue(new MockResponse().setBody("hi"));
        final Events events = new Events();
        CoreNetClient.get(url("/async")).string(getCallback(events));
        // Callbacks are posted to the main looper, so the assertions wait until end has been
        // recorded.
        idleUntil(events::ended);
        assertEquals("[start, success:hi, end]", events.names.toString());
        assertFalse(events.offMain);
    }

    @Test
    public void headAndTraceSendTheirMethod() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // A HEAD response carries no body, yet reading it as a string still counts as a success.
        assertEquals(10000, CoreNetClient.head(url("/h")).string().code);
        assertEquals(10000, CoreNetClient.trace(url("/t")).string().code);
        assertEquals("HEAD", server.takeRequest().getMethod());
        // The server hands out requests in arrival order, and the blocking calls above ran one
        // after another, so the HEAD comes first.
        assertEquals("TRACE", server.takeRequest().getMethod());
    }

    @Test
    public void postSendsFormParamsWithCommonParams() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // A null String value is left out entirely rather than sent empty, as the assertFalse
        // below checks, while the int 3 is sent as its text.
        NetResponse<String, ACoreRequestPost> response = CoreNetClient.post(url("/form"))
                .param("name", "neo").param("level", 3).param("nick", (String) null).string();
        assertEquals("ok", response.data);
        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        assertEquals("POST", request.getMethod());
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // For a form POST the common params go into the body, and the next line shows they are not
        // also put in the query.
        assertTrue(body, body.contains("name=neo") && body.contains("level=3") && body.contains("app_id=app-1"));
        assertFalse(body, body.contains("nick"));
        assertEquals(null, request.getRequestUrl().queryParameter("app_id"));
    }

    @Test
    public void postSendsFileAsMultipartWithUploadProgress() throws Exception {
        File file = File.createTempFile("avatar", ".txt");
        Files.write(file.toPath(), "pixels".getBytes("UTF-8"));
        server.enqueue(new MockResponse().setBody("stored"));
        final Events events = new Events();
        final List<Float> progress = new ArrayList<>();
        // Adding a File switches the body from a form to multipart; the null param is again
        // dropped.
        CoreNetClient.post(url("/upload")).param("avatar", file).param("nick", (String) null).string(new NetCallback<String, ACoreRequestPost>() {
            @Override
            public void onNetSuccess(ACoreRequestPost builder, NetResponse<String, ACoreRequestPost> response) {
                events.add("success:" + response.data);
            }

            @Override
            public void onNetProgress(ACoreRequestPost builder, float current, float total, float fraction) {
                progress.add(fraction);
            }

            @Override
            public void onNetEnd(ACoreRequestPost builder) {
                events.add("end");
            }
        });
        idleUntil(events::ended);
        // No start event is expected, since this callback does not override onNetStart.
        assertEquals("[success:stored, end]", events.names.toString());
        // The last fraction reported must be exactly 1, compared with no tolerance.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        RecordedRequest request = server.takeRequest();
        String body = request.getBody().readUtf8();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        // The part is named by the param key and carries the file's own name as its filename.
        assertTrue(body, body.contains("name=\"avatar\"; filename=\"" + file.getName() + "\"") && body.contains("pixels"));
        // app_id arrives as a part of its own next to the file, and the null nick never appears.
        assertTrue(body, body.contains("name=\"app_id\"") && body.contains("text/plain") && !body.contains("nick"));
    }

    @Test
    public void upJsonSendsJsonAndPutsParamsInQuery() throws Exception {
        server.enqueue(new MockResponse());
        // upJson replaces the form body, so params that would have gone into the form move to the
        // query, common params included.
        CoreNetClient.post(url("/json")).param("k", "v").upJson(new JSONObject().put("a", 1)).string();
        RecordedRequest request = server.takeRequest();
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        // The content type must match exactly, charset included.
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        assertEquals("v", request.getRequestUrl().queryParameter("k"));
        assertEquals("app-1", request.getRequestUrl().queryParameter("app_id"));
    }

    @Test
    public void downloadWritesBodyToFileBlockingAndAsync() throws Exception {
        File dir = Files.createTempDirectory("dl").toFile();
        server.enqueue(new MockResponse().setBody("first"));
        // A blocking download returns the file it wrote as data once the whole body is stored.
        NetResponse<File, OkDownloadBuilder> blocking = CoreNetClient.download(url("/f1")).download(new File(dir, "f1"));
        assertEquals(10000, blocking.code);
        assertEquals("first", new String(Files.readAllBytes(blocking.data.toPath()), "UTF-8"));

        server.enqueue(new MockResponse().setBody("second file"));
        final Events events = new Events();
        CoreNetClient.download(url("/f2")).download(new File(dir, "f2"), new NetCallback<File, OkDownloadBuilder>() {
            @Override
            public void onNetSuccess(OkDownloadBuilder builder, NetResponse<File, OkDownloadBuilder> response) {
                events.add("success:" + response.data.getName());
            }

            @Override
            public void onNetProgress(OkDownloadBuilder builder, float current, float total, float progress) {
                events.add("progress:" + progress);
            }

            @Override
            public void onNetEnd(OkDownloadBuilder builder) {
                events.add("end");
            }
        });
        idleUntil(events::ended);
        // This short body gives exactly one progress event, at 1.0, and it arrives before success.
        assertEquals("[progress:1.0, success:f2, end]", events.names.toString());
        assertEquals("second file", new String(Files.readAllBytes(new File(dir, "f2").toPath()), "UTF-8"));
    }

    @Test
    public void cancelEndsTheCallWithThatTag() throws Exception {
        // NO_RESPONSE keeps the socket open without answering, so the call stays running until it
        // is cancelled.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        Events events = new Events();
        CoreNetClient.get(url("/held")).tag("screen-1").string(getCallback(events));
        // Waiting until the server has the request makes sure the call is running, not queued,
        // when cancel runs.
        server.takeRequest();
        // A different tag must leave the call alone, so only the second cancel may end it.
        CoreNetClient.cancel("other");
        CoreNetClient.cancel("screen-1");
        idleUntil(events::ended);
        // Cancellation is reported as error 10003 between start and end, with no success.
        assertEquals("[start, error:10003, end]", events.names.toString());
    }

    @Test
    public void cancelledQueuedCallIsNotRetried() throws Exception {
        // Retries are turned on so the test can show that a cancelled call is not sent again; the
        // setting stays on the shared singleton.
        NetClient.getInstance().retryCount(2);
        // Five held calls fill OkHttp's per-host limit, so the sixth waits in the queue.
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
            CoreNetClient.get(url("/held")).tag("held").string(getCallback(new Events()));
            server.takeRequest();
        }
        Events events = new Events();
        CoreNetClient.get(url("/queued")).tag("screen-1").string(getCallback(events));
        // Cancelled while still queued, before the held calls are released.
        CoreNetClient.cancel("screen-1");
        // Ending the held calls frees the per-host slots, which would let the queued call run had
        // it not already been cancelled.
        CoreNetClient.cancel("held");
        idleUntil(events::ended);
        assertEquals("[start, error:10003, end]", events.names.toString());
        // Only the five held requests reached the server; neither the queued call nor any retry of
        // it did.
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void failedRequestIsSentAgainRetryCountTimes() throws Exception {
        // With two retries a failing call is sent 1 + 2 = 3 times.
        NetClient.getInstance().retryCount(2);
        for (int i = 0; i < 4; i++) {
            // Four failures are queued, one more than needed, so a fourth attempt would also fail
            // and could be seen only in the request count.
            server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        }
        // After the last retry the result is 10003, the same code a cancel gives.
        assertEquals(10003, CoreNetClient.get(url("/flaky")).string().code);
        assertEquals(3, server.getRequestCount());
    }
}
