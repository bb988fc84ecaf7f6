/*
 * Uses the library as an app would, so that a person can read the printed results. It marks
 * storage mounted and grants storage permissions so the device id can be saved, then creates and
 * inits a factory with this class as callback. It connects on the port named by the gateway.port
 * system property. It then prints the rules, a local-port lookup, the status and the proxy's
 * config page, and finally disconnects and prints the status again.
 */
package com.evtevia.epri.iscp.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.evtevia.epri.iscp.DeviceIdUtils;
import com.evtevia.epri.iscp.ProxySocketImplFactory;
import com.evtevia.epri.iscp.ProxySocketImplFactoryCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetAddress;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does with the library, run under Robolectric against the gateway at 127.0.0.1 and
 * the port in the gateway.port setting (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp implements ProxySocketImplFactoryCallback {
    /**
     * Let run() wait for the first log line and for the stop, which arrive on callback threads.
     */
    private final CountDownLatch logged = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);

    @Override
    public void onIscpLog(String msg) {
        System.out.println("onIscpLog: " + msg);
        logged.countDown();
    }

    @Override
    public void onIscpStop() {
        System.out.println("onIscpStop");
        stopped.countDown();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With permissions granted, this call may also write the id files to the shadow external
        // storage.
        System.out.println("device id: " + DeviceIdUtils.getUDID(app));

        ProxySocketImplFactory factory = new ProxySocketImplFactory();
        factory.init(app, this);
        // gateway.port must be set; otherwise parseInt(null) throws NumberFormatException.
        int port = Integer.parseInt(System.getProperty("gateway.port"));
        System.out.println("connect: " + factory.connectIscpServer("127.0.0.1", port, app, "example-app"));
        // The gateway sends its rules before its log line.
        logged.await(10, TimeUnit.SECONDS);
        // The latch result is not checked, so after a 10 second timeout this may print "" if no
        // rules have arrived.
        System.out.println("rules: " + factory.getmAcl());
        System.out.println("local port for 10.0.0.8:80: "
                + factory.queryLocalPort(InetAddress.getByName("10.0.0.8"), 80));
        System.out.println("status: " + factory.getStatus());
        // Port 8123 is where the proxy's config page is reached; this open fails if the proxy is
        // not running after the connect.
        try (Scanner page = new Scanner(new URL("http://localhost:8123/polipo/config?").openStream())) {
            System.out.println("proxy config page: " + page.nextLine());
        }

        factory.disconnectIscpServer();
        // Waits up to 10 seconds; a timeout is not reported, so the status printed next may still
        // show the connection.
        stopped.await(10, TimeUnit.SECONDS);
        System.out.println("status after disconnect: " + factory.getStatus());
    }
}
