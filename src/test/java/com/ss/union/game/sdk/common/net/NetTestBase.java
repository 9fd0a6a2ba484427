/*
 * Gives every network test a fresh MockWebServer and resets the process-wide CoreNetClient state
 * before each test, so that no common parameter, header, retry setting or cookie left by one test
 * reaches the next. After each test it cancels outstanding requests before stopping the server.
 * idleUntil lets tests with callbacks wait on the main looper.
 */
package com.ss.union.game.sdk.common.net;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.sdk.adnet.game.http.NetClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockWebServer;

/**
 * Starts a MockWebServer for each test and sets the shared client up as a screen would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetTestBase {
    /**
     * java.util.logging holds loggers only weakly, so this static reference keeps the logger, and
     * its OFF level, from being collected and reset.
     */
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    protected MockWebServer server;

    static {
        SERVER_LOG.setLevel(Level.OFF);
    }

    @Before
    public void setUpClient() throws Exception {
        server = new MockWebServer();
        server.start();
        // Common parameters and headers are reached through static calls and outlive a single
        // test, so they are emptied before init.
        CoreNetClient.commonUrlParams().clear();
        CoreNetClient.commonHeaders().clear();
        NetClient.getInstance().retryCount(0);
        OkCookieManager.removeAllCookie();
        CoreNetClient.init(RuntimeEnvironment.getApplication(), "app-1");
    }

    @After
    public void tearDownServer() throws Exception {
        // Cancelling first means no request from this test is still running when the server stops.
        CoreNetClient.cancelAll();
        server.shutdown();
    }

    protected String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Runs the main looper until the condition holds, as the screen's main thread would.
     */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The limit is ten seconds. fail throws and ends the loop, and the 10 ms sleep gives
        // request threads time to run between looper drains.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
