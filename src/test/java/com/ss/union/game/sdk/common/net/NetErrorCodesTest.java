/*
 * Checks which numeric code CoreNetClient reports for each kind of failure, using the
 * MockWebServer from NetTestBase or a closed local port. Each test provokes one failure: a status
 * outside 2xx, a body that does not parse as JSON, a download into a missing folder, a refused
 * connection with and without an active network, and an async call on a malformed URL. Sync calls
 * return the NetResponse directly, while the async test records callback events and drives the
 * main looper until they end.
 */
package com.ss.union.game.sdk.common.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.bytedance.sdk.adnet.game.http.cb.NetResponse;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestGet;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;

public class NetErrorCodesTest extends NetTestBase {

    /**
     * Binding port 0 lets the system pick a free port, and closing the socket at once leaves
     * nothing listening there, so a connection to the returned URL is refused.
     */
    private static String refusedUrl() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    @Test
    public void statusOutside2xxIs10006WithErrorBody() {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        NetResponse<String, ACoreRequestGet> response = CoreNetClient.get(url("/gone")).string();
        // The failure code is 10006, yet httpCode and httpBody still carry the server's 404 and
        // its body text.
        assertEquals(10006, response.code);
        assertEquals(404, response.httpCode);
        assertEquals("missing", response.httpBody);
    }

    @Test
    public void bodyThatIsNotJsonIs10005() {
        server.enqueue(new MockResponse().setBody("not json"));
        NetResponse<JSONObject, ACoreRequestGet> response = CoreNetClient.get(url("/j")).json();
        // The status is 200, so the failure comes from the JSON conversion, and httpCode still
        // keeps the 200.
        assertEquals(10005, response.code);
        assertEquals(200, response.httpCode);
    }

    @Test
    public void downloadToUnwritableFileIs10004() throws Exception {
        server.enqueue(new MockResponse().setBody("data"));
        // The temp directory exists but its child folder is never created, so the file cannot be
        // opened for writing.
        File file = new File(Files.createTempDirectory("dl").toFile(), "no-such-folder/f");
        assertEquals(10004, CoreNetClient.download(url("/f")).download(file).code);
    }

    @Test
    public void failureWithoutNetworkIs10002AndWithNetworkIs10003() throws Exception {
        String url = refusedUrl();
        // The default active network is still in place here, so the refused connection gives
        // 10003. Clearing the network below turns the same failure into 10002, which is why this
        // order is needed.
        assertEquals(10003, CoreNetClient.get(url).string().code);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(10002, CoreNetClient.get(url).string().code);
    }

    @Test
    public void asyncRequestWithMalformedUrlIs10001() throws Exception {
        CoreNetClientTest.Events events = new CoreNetClientTest.Events();
        CoreNetClient.get("not a url").string(CoreNetClientTest.getCallback(events));
        // The callbacks may only run when the main looper is idled, so the test spins it until the
        // end event arrives; the expected list fixes the order as start, then error, then end.
        idleUntil(events::ended);
        assertEquals("[start, error:10001, end]", events.names.toString());
    }
}
