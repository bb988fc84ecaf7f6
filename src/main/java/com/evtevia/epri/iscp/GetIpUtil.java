/*
 * Finds the device's addresses by scanning each interface that is up and not loopback. Each
 * address loses any "%zone" suffix and is then sorted: IPv4 site-local, or IPv6 link-local or
 * unique-local, goes to the local slot, and anything neither site-local nor link-local goes to the
 * out-net slot. Each slot keeps only the first address that reaches it. All methods lock the
 * single shared instance, so a getter waits for a running init() to finish.
 */
package com.evtevia.epri.iscp;

import android.content.Context;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's addresses, read from the interfaces that are up and not loopback: local ones
 * (site-local IPv4, link-local or unique-local IPv6) and out-net ones (global); "" where none.
 */
public class GetIpUtil {
    /**
     * Created eagerly when the class loads, so getInstance() needs no null check.
     */
    private static GetIpUtil instance = new GetIpUtil();
    private String outNetIpv4 = "";
    private String outNetIpv6 = "";
    private String localIpv4 = "";
    private String localIpv6 = "";

    public static synchronized GetIpUtil getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // Clearing first means each call rebuilds the result and drops addresses that have since
        // gone; if the scan throws, slots filled before the failure keep their values.
        outNetIpv4 = outNetIpv6 = localIpv4 = localIpv6 = "";
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    String ip = addr.getHostAddress();
                    // IPv6 host addresses can carry a zone, e.g. "fe80::1%wlan0" is cut to
                    // "fe80::1".
                    int scope = ip.indexOf('%');
                    if (scope >= 0) {
                        ip = ip.substring(0, scope);
                    }
                    boolean v4 = addr instanceof Inet4Address;
                    // Masking the first byte with 0xfe maps both 0xfc and 0xfd to 0xfc, which
                    // covers fc00::/7; e.g. fd12:: gives 0xfd & 0xfe = 0xfc.
                    boolean uniqueLocal = !v4 && (addr.getAddress()[0] & 0xfe) == 0xfc;
                    if (v4 ? addr.isSiteLocalAddress()
                            : addr.isLinkLocalAddress() || uniqueLocal) {
                        if (v4 && localIpv4.isEmpty()) localIpv4 = ip;
                        if (!v4 && localIpv6.isEmpty()) localIpv6 = ip;
                    } else if (!addr.isSiteLocalAddress() && !addr.isLinkLocalAddress()) {
                        if (v4 && outNetIpv4.isEmpty()) outNetIpv4 = ip;
                        if (!v4 && outNetIpv6.isEmpty()) outNetIpv6 = ip;
                    }
                }
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", which Log.e would otherwise reject.
            Log.e("GetIpUtil", String.valueOf(e.getMessage()));
        }
    }

    public synchronized String getOutNetIpv4() {
        return outNetIpv4;
    }

    public synchronized String getOutNetIpv6() {
        return outNetIpv6;
    }

    public synchronized String getLocalIpv4() {
        return localIpv4;
    }

    public synchronized String getLocalIpv6() {
        return localIpv6;
    }
}
