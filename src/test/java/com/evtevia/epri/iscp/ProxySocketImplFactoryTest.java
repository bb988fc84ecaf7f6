/*
 * Drives ProxySocketImplFactory against a loopback ServerSocket that plays the gateway, with the
 * test class itself as the callback. Log lines are collected and the stop is counted through
 * latches. The tests cover the connect and hello line, "acl" lines becoming the rule string and
 * local-port lookups, and WebViewProxyService serving that string on port 8123. They also cover
 * the connect rewrite done by the inner invocation handler, a disconnect started by the app, and a
 * failed connect that still restores a changed certificate file.
 */
package com.evtevia.epri.iscp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProxySocketImplFactoryTest implements ProxySocketImplFactoryCallback {
    /**
     * Filled from whichever thread delivers callbacks, and read only after a latch await.
     */
    private final List<String> logs = new ArrayList<>();
    /**
     * Each latch has count 1, so the first callback releases it and later calls change nothing.
     */
    private final CountDownLatch logged = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private Application app;
    private ProxySocketImplFactory factory;

    @Override
    public void onIscpLog(String msg) {
        logs.add(msg);
        logged.countDown();
    }

    @Override
    public void onIscpStop() {
        stopped.countDown();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        factory = new ProxySocketImplFactory();
        // A fresh factory per test, registered with this test as its callback.
        factory.init(app, this);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, then checks once more so that a timeout
     * fails the assertion.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void gatewayRulesLogAndStopReachTheApp() throws Exception {
        // Port 0 picks a free port; backlog 1; bound to loopback only.
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // 0 means success; status and proxy state are checked right after the call returns.
            assertEquals(0, factory.connectIscpServer("127.0.0.1", gateway.getLocalPort(), app, "app1"));
            assertEquals(ProxySocketImplFactory.kConnected, factory.getStatus());
            assertEquals(WebViewProxyService.psRunning,
                    WebViewProxyService.getInstance().getProxyServiceStatus());
            for (String name : new String[] {"ca.pem", "client.p12", "client.p12_enc"}) {
                assertTrue(new File(app.getFilesDir(), "iscp_ipv6/" + name).isFile());
            }
            try (Socket client = gateway.accept()) {
                String hello = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                // The first line the client sends must start with the device id, the app name and
                // "outNetIp="; the line itself is the failure message.
                assertTrue(hello, hello.startsWith(DeviceIdUtils.getUDID(app) + " app1 outNetIp="));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                out.println("acl 10.0.0.8 80 127.0.0.1 18080");
                out.println("acl 10.0.0.9 443 127.0.0.1 18443");
                out.println("gateway says hello");
                // The log line is sent after the rules, so awaiting it means the rules were read;
                // leaving the block then closes the gateway side.
                assertTrue(logged.await(5, TimeUnit.SECONDS));
            }
        }
        // The stop follows the gateway's close; the rules were read before the log line.
        assertEquals(List.of("gateway says hello"), logs);
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        waitFor(() -> WebViewProxyService.getInstance().getProxyServiceStatus() == WebViewProxyService.psStoped);
        // After the gateway closes, the rules are cleared to "" and the status falls back to
        // kNotConnected.
        assertEquals("", factory.getmAcl());
        assertEquals(ProxySocketImplFactory.kNotConnected, factory.getStatus());
    }

    @Test
    public void rulesAnswerLocalPortsAndReachTheProxy() throws Exception {
        factory.onAclItem("10.0.0.8", 80, "127.0.0.1", 18080);
        factory.onAclItem("10.0.0.9", 443, "127.0.0.1", 18443);
        String rules = "/10.0.0.8:80|18080;/10.0.0.9:443|18443;";
        assertEquals(rules, factory.getmAcl());
        assertEquals(18080, factory.queryLocalPort(InetAddress.getByName("10.0.0.8"), 80));
        assertEquals(18443, factory.queryLocalPort(InetAddress.getByName("10.0.0.9"), 443));
        // A lookup needs both address and port to match, so a known address on another port gives
        // -1.
        assertEquals(-1, factory.queryLocalPort(InetAddress.getByName("10.0.0.8"), 443));

        WebViewProxyService proxy = WebViewProxyService.getInstance();
        assertEquals(0, proxy.webViewProxyServiceStart(factory));
        // The config page's first line must be exactly the rule string.
        try (Scanner page = new Scanner(new URL("http://localhost:8123/polipo/config?").openStream())) {
            assertEquals(rules, page.nextLine());
        }
        proxy.webViewProxyServiceStop();
        assertEquals(WebViewProxyService.psStoped, proxy.getProxyServiceStatus());
        // After stopping, nothing may listen on 8123.
        assertFalse(ProxySocketImplFactory.isHostConnectable("127.0.0.1", 8123));
    }

    /** Plays the class that dexmaker generates on Android: callSuper lands in super$connect$void. */
    public static class RecordingSocketImpl {
        /**
         * Address and timeout of the last connect that was passed down.
         */
        Object[] connected;

        public void super$connect$void(SocketAddress address, int timeout) {
            connected = new Object[] {address, timeout};
        }
    }

    @Test
    public void connectToRuleAddressGoesToLocalPort() throws Throwable {
        // The handler is a private inner class, reached by reflection with the factory as its
        // outer instance.
        Constructor<?> constructor = Class.forName(ProxySocketImplFactory.class.getName()
                + "$ConnectInvocationHandler").getDeclaredConstructor(ProxySocketImplFactory.class);
        constructor.setAccessible(true);
        InvocationHandler handler = (InvocationHandler) constructor.newInstance(factory);
        factory.onAclItem("10.0.0.8", 80, "127.0.0.1", 18080);
        RecordingSocketImpl impl = new RecordingSocketImpl();
        java.lang.reflect.Method connect = SocketImpl.class.getDeclaredMethod("connect", SocketAddress.class, int.class);

        // A rule match replaces the target with the rule's local address and port, while the 5000
        // ms timeout passes through unchanged.
        handler.invoke(impl, connect, new Object[] {new InetSocketAddress("10.0.0.8", 80), 5000});
        assertEquals(new InetSocketAddress("127.0.0.1", 18080), impl.connected[0]);
        assertEquals(5000, impl.connected[1]);
        // Port 81 has no rule, so the original address is passed down.
        handler.invoke(impl, connect, new Object[] {new InetSocketAddress("10.0.0.8", 81), 5000});
        assertEquals(new InetSocketAddress("10.0.0.8", 81), impl.connected[0]);
    }

    @Test
    public void appDisconnectStopsTheConnection() throws Exception {
        try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(0, factory.connectIscpServer("127.0.0.1", gateway.getLocalPort(), app, "app1"));
            // The gateway never accepts here; the connection only waits in the backlog, and the
            // app's disconnect alone must still trigger onIscpStop.
            factory.disconnectIscpServer();
            assertTrue(stopped.await(5, TimeUnit.SECONDS));
            waitFor(() -> WebViewProxyService.getInstance().getProxyServiceStatus() == WebViewProxyService.psStoped);
            assertEquals(ProxySocketImplFactory.kNotConnected, factory.getStatus());
        }
    }

    @Test
    public void unreachableGatewayFailsAndChangedFileIsRewritten() throws Exception {
        File ca = new File(app.getFilesDir(), "iscp_ipv6/ca.pem");
        ca.getParentFile().mkdirs();
        // Gives ca.pem other content, so the connect must rewrite it.
        Files.write(ca.toPath(), "changed".getBytes());
        int closedPort;
        // Binding port 0 and closing at once yields a port that was just freed, so nothing should
        // be listening on it.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        assertNotEquals(0, factory.connectIscpServer("127.0.0.1", closedPort, app, "app1"));
        assertEquals(ProxySocketImplFactory.kNotConnected, factory.getStatus());
        // Even though the connect fails, ca.pem must hold "test ca\n" again.
        assertEquals("test ca\n", new String(Files.readAllBytes(ca.toPath())));
        assertFalse(ProxySocketImplFactory.isHostConnectable("127.0.0.1", closedPort));
        try (ServerSocket open = new ServerSocket(0)) {
            assertTrue(ProxySocketImplFactory.isHostConnectable("127.0.0.1", open.getLocalPort()));
        }
    }
}
