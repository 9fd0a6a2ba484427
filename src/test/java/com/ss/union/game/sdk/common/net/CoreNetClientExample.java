/*
 * Shows three blocking uses (a JSON GET, a form POST and a file download) and then one
 * asynchronous GET, printing the code and data of each without asserting anything. The common
 * header is set once, before the requests, and goes out with all of them.
 */
package com.ss.union.game.sdk.common.net;

import com.bytedance.sdk.adnet.game.http.cb.NetCallback;
import com.bytedance.sdk.adnet.game.http.cb.NetResponse;
import com.ss.union.game.sdk.common.net.http.base.in.ACoreRequestGet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * An example caller, run under Robolectric against stubs/EchoServer.java; a plain `mvn test`
 * leaves it out. The server's address comes from -Decho.server, 127.0.0.1:8080 when unset.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreNetClientExample {

    @Test
    public void run() throws Exception {
        String base = "http://" + System.getProperty("echo.server", "127.0.0.1:8080");
        CoreNetClient.init(RuntimeEnvironment.getApplication(), "example-app");
        CoreNetClient.commonHeader("X-Example", "1");

        print("GET json", CoreNetClient.get(base + "/hello").json());
        print("POST form", CoreNetClient.post(base + "/form").param("name", "neo").string());
        // The temp file is made before the request and is the target that the body is written
        // into.
        print("download", CoreNetClient.download(base + "/file").download(File.createTempFile("echo", ".json")));

        // A one-element array, because the anonymous callback can change the contents of a final
        // variable but cannot assign to a local.
        final NetResponse<?, ?>[] async = new NetResponse<?, ?>[1];
        CoreNetClient.get(base + "/async").string(new NetCallback<String, ACoreRequestGet>() {
            @Override
            public void onNetSuccess(ACoreRequestGet builder, NetResponse<String, ACoreRequestGet> response) {
                async[0] = response;
            }

            @Override
            public void onNetError(ACoreRequestGet builder, NetResponse<String, ACoreRequestGet> response) {
                async[0] = response;
            }
        });
        // Either callback meets the condition, so an error ends the wait just as a success does.
        NetTestBase.idleUntil(() -> async[0] != null);
        print("async GET", async[0]);
    }

    private static void print(String what, NetResponse<?, ?> response) {
        System.out.println(what + ": code=" + response.code + " data=" + response.data);
    }
}
