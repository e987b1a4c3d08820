/*
 * Collects the device's WiFi state into a Tree once, during construction, and asTree returns that
 * same tree with no refresh afterwards. The constructor gets the connectivity and WiFi system
 * services, then calls fetchWifiConditionInfo. That method always records the MAC address. Only
 * when the WiFi network reports connected does it also add DHCP addresses and details under
 * "medium/" keys. If the current SSID also matches a saved configuration, it adds a security
 * summary built from that configuration's allowed-bit sets.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents WiFi-networking-related device conditions.
 */
public class WifiNetworkingCondition extends Condition {

    private static final String TAG = WifiNetworkingCondition.class
            .getSimpleName();

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private NetworkInfo networkInfo;

    /**
     * Written only while the constructor runs; holds keys such as "mac", "ip", "netmask",
     * "gateway" and "medium/…".
     */
    private Tree resultTree;

    @Override
    public Tree asTree() {
        return resultTree;
    }

    public WifiNetworkingCondition(Context context) {

        super(context);
        // The tree and both services must be assigned before fetchWifiConditionInfo runs, because
        // every fetch method writes into resultTree or reads the managers.
        resultTree = new Tree();
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        fetchWifiConditionInfo();
    }

    private void fetchWifiConditionInfo() {
        wifiInfo = wifiManager.getConnectionInfo();
        fetchMacAddress(wifiInfo);
        networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo gives null when the device has no WiFi network type, and disconnected
        // WiFi fails isConnected; in both cases only "mac" ends up in the tree.
        if (networkInfo != null && networkInfo.isConnected()) {
            fetchConnectedNetworkInfo();
        }
    }

    private void fetchMacAddress(WifiInfo wifiInfo) {
        resultTree.setValue("mac", wifiInfo.getMacAddress());
    }

    /**
     * Fetches network information basing on WiFI connection
     * state.
     */
    private void fetchConnectedNetworkInfo() {
        fetchDhcpInfo();
        String ssid = fetchWifiMediumInfo();
        WifiConfiguration wc = fetchWifiConfiguration(ssid);
        if (wc != null) {
            fetchWifiSecurityInfo(wc);
        }
    }

    private void fetchDhcpInfo() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // Formatter.formatIpAddress turns the packed int that DhcpInfo holds into dotted IPv4
        // text.
        resultTree.setValue("ip", Formatter.formatIpAddress(dhcpInfo.ipAddress));
        resultTree.setValue("netmask",
                Formatter.formatIpAddress(dhcpInfo.netmask));
        resultTree.setValue("gateway",
                Formatter.formatIpAddress(dhcpInfo.gateway));
    }

    private String fetchWifiMediumInfo() {
        String ssid = wifiInfo.getSSID();
        resultTree.setValue("medium/ssid", ssid);
        resultTree.setValue("medium/bssid", wifiInfo.getBSSID());
        // The hidden flag and the RSSI (dBm) are stored as a raw boolean and int, not as text.
        resultTree.setValue("medium/hidden", wifiInfo.getHiddenSSID());
        resultTree.setValue("medium/signal-level", wifiInfo.getRssi());
        // Link speed is reported in Mbps, so a speed of 54 is stored as "54Mbps".
        resultTree.setValue("medium/data-rate", new StringBuilder(Integer
                .toString(wifiInfo.getLinkSpeed())).append("Mbps").toString());
        return ssid;
    }

    private WifiConfiguration fetchWifiConfiguration(String ssid) {
        // Saved configurations usually keep the SSID in double quotes, so both the bare and the
        // quoted form are tried; for ssid MyNet, a config SSID of "MyNet" with quotes matches
        // through the second test. The first match wins, and null means no security entry is
        // written.
        for (WifiConfiguration wc : wifiManager.getConfiguredNetworks()) {
            if (wc.SSID.equals(ssid)
                    || wc.SSID.equals(new StringBuilder("\"").append(ssid)
                            .append("\"").toString())) {
                return wc;
            }
        }
        return null;
    }

    private void fetchWifiSecurityInfo(WifiConfiguration wc) {
        String[] algos = fetchAuthAlgorithms(wc);
        String[] protos = fetchProtocols(wc);
        String[] mans = fetchKeyManagements(wc);

        String secInfo = formatWifiSecurityInfo(algos, protos, mans);
        // Nothing is stored when all three bit sets are empty, so "medium/security" appears only
        // with content.
        if (!Strings.isEmptyString(secInfo)) {
            resultTree.setValue("medium/security", secInfo);
        }
    }

    private String[] fetchAuthAlgorithms(WifiConfiguration wc) {
        List<String> l = new ArrayList<String>();
        // Bit indices follow WifiConfiguration.AuthAlgorithm: 0 OPEN, 1 SHARED, 2 LEAP; output
        // order follows the checks.
        if (wc.allowedAuthAlgorithms.get(0)) {
            l.add("OPEN");
        }
        if (wc.allowedAuthAlgorithms.get(1)) {
            l.add("SHARED");
        }
        if (wc.allowedAuthAlgorithms.get(2)) {
            l.add("LEAP");
        }
        return l.toArray(new String[l.size()]);
    }

    private String[] fetchProtocols(WifiConfiguration wc) {
        List<String> l = new ArrayList<String>();
        // Indices follow WifiConfiguration.Protocol: 0 WPA, 1 RSN, which is listed here as WPA2.
        if (wc.allowedProtocols.get(0)) {
            l.add("WPA");
        }
        if (wc.allowedProtocols.get(1)) {
            l.add("WPA2");
        }
        return l.toArray(new String[l.size()]);
    }

    private String[] fetchKeyManagements(WifiConfiguration wc) {
        List<String> l = new ArrayList<String>();
        // Indices follow WifiConfiguration.KeyMgmt (0 NONE, 1 WPA_PSK, 2 WPA_EAP, 3 IEEE8021X),
        // but they are checked in the order EAP, PSK, 802.1X, none, which fixes the output order.
        if (wc.allowedKeyManagement.get(2)) {
            l.add("WPA-EAP");
        }
        if (wc.allowedKeyManagement.get(1)) {
            l.add("WPA-PSK");
        }
        if (wc.allowedKeyManagement.get(3)) {
            l.add("IEEE 802.1X");
        }
        if (wc.allowedKeyManagement.get(0)) {
            l.add("no key man.");
        }
        return l.toArray(new String[l.size()]);
    }

    private String formatWifiSecurityInfo(String[] algos, String[] protos,
            String[] mans) {
        // Each non-empty group adds one part, and an empty group adds none. For OPEN, WPA2 and
        // WPA-PSK the parts are "OPEN", "WPA2" and "(WPA-PSK)"; key managements alone are wrapped
        // in parentheses. The parts are then passed to Strings.join with a single space.
        List<String> securityDesc = new ArrayList<String>();
        if (algos.length > 0) {
            securityDesc.add(Strings.join(algos, "/"));
        }
        if (protos.length > 0) {
            securityDesc.add(Strings.join(protos, "/"));
        }
        if (mans.length > 0) {
            securityDesc.add(new StringBuilder("(")
                    .append(Strings.join(mans, " or ")).append(")").toString());
        }
        return Strings.join(securityDesc, " ");
    }
}
