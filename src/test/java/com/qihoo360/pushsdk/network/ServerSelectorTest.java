/*
 * Checks ServerSelector's retry timing against a local HTTP server whose server list endpoint
 * always answers 503. The first selectServer fails and returns null after two queries, a second
 * call within the retry period makes none, and once the looper's clock has passed that period the
 * next call queries again. The list URL is passed through the qhpush.server_list_url system
 * property.
 */
package com.qihoo360.pushsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ServerSelectorTest {
    @Test
    public void aFailedServerListQueryWaitsItsRetryPeriod() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port, which is read back to build the URL.
        HttpServer list = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        list.createContext("/servers", exchange -> {
            queries.incrementAndGet();
            // Status 503 with a length of -1 sends no body, so each query fails; the counter
            // records how many were made.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        list.start();
        System.setProperty("qhpush.server_list_url", "http://localhost:" + list.getAddress().getPort() + "/servers");
        try {
            ServerSelector selector = new ServerSelector();
            assertNull(selector.selectServer());
            // One call made two failing queries before giving up with null.
            assertEquals(2, queries.get());
            // The list server is down: the next query waits the second retry period (60 s).
            assertNull(selector.selectServer());
            assertEquals(2, queries.get());
            // Advancing the main looper's clock by 61 s takes it past the 60 s period.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertNull(selector.selectServer());
            // The new call queries twice again, bringing the count from 2 to 4.
            assertEquals(4, queries.get());
        } finally {
            // The property is cleared so later tests do not pick up this server's URL.
            System.clearProperty("qhpush.server_list_url");
            list.stop(0);
        }
    }
}
