/*
 * Builds a list of DNS server address strings from three sources in a fixed order: two hard-coded
 * public resolver addresses, the net.dns entries printed by the getprop command, and the DNS
 * fields of the wifi DHCP lease. All state is static; setWifiManager stores the WifiManager and
 * Context that the wifi lookup reads, so it has to run before getDnsServers.
 */
package com.obsatro.mydrive.distributedsocksserver.socks;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import nl.sylevia.commons.logging.Log;
import nl.sylevia.commons.logging.Logger;
import nl.sylevia.commons.net.NetworkUtils;

/**
 * Collects DNS servers from the Google defaults, the system properties and the wifi DHCP info.
 */
@Log(tag = "DnsUtil")
public abstract class DnsServerFinder {

    private final static String IPV4_ADDRESS_REGEX =
            "^\\d+(\\.\\d+){3}$";

    /**
     * Lower-case hex only, with a hex group at each end and at least two colons, so upper-case hex
     * does not match.
     */
    private final static String IPV6_ADDRESS_REGEX =
            "^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$";

    private static WifiManager mWifiManager;

    private static Context mContext;

    private DnsServerFinder() {
        // Empty private constructor: this is a utility class.
    }

    public static void setWifiManager(WifiManager wifiManager, Context context) {
        mWifiManager = wifiManager;
        mContext = context;
    }

    /**
     * Concatenates the three sources without removing duplicates across them, so an address
     * reported by both getprop and wifi appears twice; the fixed pair always comes first.
     */
    public static String[] getDnsServers() {
        LinkedList<String> dnsServers = new LinkedList<String>();

        // use google to resolve os related domains and hostnames
        dnsServers.addAll(Arrays.asList(useGoogleDns()));

        // try to find local dns servers by using get prop
        dnsServers.addAll(Arrays.asList(findDnsByGetProp()));

        // try to find local dns serves by using wifi manager
        dnsServers.addAll(Arrays.asList(findDnsByWifi()));

        String[] dnsServersArray = dnsServers.toArray(new String[0]);

        Logger.d("Returning %d dns servers", dnsServersArray.length);

        return dnsServersArray;
    }

    private static String[] useGoogleDns() {
        String googleDns1 = "8.8.8.8";
        String googleDns2 = "8.8.4.4";
        Logger.d("Google DNS servers (%d):\n%s\n%s", 2, googleDns1, googleDns2);
        return new String[]{googleDns1, googleDns2};
    }

    static String[] findDnsByWifi() {
        String[] dnsServersArray;
        if (!mWifiManager.isWifiEnabled() || !NetworkUtils.isWifiConnected(mContext)) {
            dnsServersArray = new String[0];
        } else {
            dnsServersArray = new String[0];
            if (mWifiManager != null) {
                DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
                List<String> dnsServersList = Lists.newArrayList();
                // A zero field means the lease carries no such server, so it is skipped; the
                // result holds zero, one or two entries.
                if (dhcpInfo.dns1 != 0) {
                    dnsServersList.add(intToIp(dhcpInfo.dns1));
                }
                if (dhcpInfo.dns2 != 0) {
                    dnsServersList.add(intToIp(dhcpInfo.dns2));
                }
                dnsServersArray = dnsServersList.toArray(new String[dnsServersList.size()]);
            }
            Logger.d("Wifi DNS servers (%d):", dnsServersArray.length);
            for (String dnsServer : dnsServersArray) {
                Logger.v(dnsServer);
            }
        }
        return dnsServersArray;
    }

    private static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    static String[] findDnsByGetProp() {
        try {
            List<String> lserver = Lists.newArrayList();
            Process p = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = p.getInputStream();
            InputStreamReader inStrRead = new InputStreamReader(inputStream);
            BufferedReader buff = new BufferedReader(inStrRead);
            String line;
            while ((line = buff.readLine()) != null) {
                StringTokenizer stringTokenizer = new StringTokenizer(line, ":");
                String token = stringTokenizer.nextToken();
                if (token.indexOf("net.dns") > -1) {
                    String dns = stringTokenizer.nextToken().replaceAll("[ \\[\\]]", "");

                    // Only values matching one of the address patterns are kept, and contains()
                    // drops repeats within the getprop output.
                    if ((dns.matches(IPV4_ADDRESS_REGEX) || dns.matches(IPV6_ADDRESS_REGEX))
                            && !lserver.contains(dns)) {
                        lserver.add(dns);
                    }
                }
            }
            Logger.d("Getprop DNS servers (%d):", lserver.size());
            for (String dnsServer : lserver) {
                Logger.d(dnsServer);
            }
            return lserver.toArray(new String[lserver.size()]);
        } catch (Exception e) {
            Logger.w(e, "Failed finding DNS");
            return new String[0];
        }
    }

}
