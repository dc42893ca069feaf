/*
 * Wraps the platform connectivity and Wi-Fi services to switch Wi-Fi on, report the connected
 * network type and local IP address, list nearby access points and join one. Joining first stores
 * the SSID and password in fields, because the security-specific configuration step reads the
 * password back through its getter. A saved configuration with the same quoted SSID is updated and
 * re-enabled; otherwise a new one is added, enabled and saved.
 */
package com.dalratro.fainbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InternetUtils {

    /**
     * Derived from a scan result's capabilities text by getWifiSecurityType; UNKNOWN is configured
     * with no key management, like OPEN.
     */
    enum WifiSecurityType {
        OPEN, // No security
        WPA,
        WEP,
        EAP,
        UNKNOWN;
    }

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    /**
     * Set by connectToWifiAccessPoint and read back when building WPA, WEP or EAP credentials.
     */
    private String wifiPassword;
    private String wifiSSID;

    public String getWifiSSID() { return wifiSSID; }
    public String getWifiPassword() { return  wifiPassword; }
    public ConnectivityManager getConnectivityManager() { return connectivityManager; }
    public WifiManager getWifiManager() { return wifiManager; }

    public InternetUtils(Context context) {
        connectivityManager= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Requests Wi-Fi on when the state is disabled, disabling or unknown, requests again if it
     * still reports off, then returns the state read right after, which may not yet be enabled
     * because the change is not waited for.
     */
    public int openWifi() {
        int currentState = wifiManager.getWifiState();
        if (currentState == WifiManager.WIFI_STATE_DISABLED ||
            currentState == WifiManager.WIFI_STATE_DISABLING ||
            currentState == WifiManager.WIFI_STATE_UNKNOWN) {
                wifiManager.setWifiEnabled(true);
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        return wifiManager.getWifiState();
    }

    /**
     * Returns the type of the first network reported as CONNECTED, or -1 when the manager is null,
     * it reports no networks, or none is connected.
     */
    public int getConnectedNetworkType() {
        if (connectivityManager != null) {
            NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos)
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return info.getType();
                    }
            }
        }
        return -1;
    }

    /**
     * Walks every interface's non-loopback addresses and returns the first of the wanted family,
     * telling IPv6 apart by a colon in its text. IPv6 results lose any zone after '%' and are
     * upper-cased, so fe80::1%wlan0 gives FE80::1. Returns an empty string when nothing matches or
     * enumeration throws.
     */
    public String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        boolean isIPv4;
                        String sAddr = addr.getHostAddress();
                        if (sAddr.indexOf(':')>=0)
                            isIPv4 = false;
                        else
                            isIPv4 = true;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("BoxFain", "Get IP Address error: " + ex);
        }
        return "";
    }

    /**
     * Keeps results with a non-empty SSID that are not ad-hoc (IBSS), then sorts strongest first:
     * comparing sr2 to sr1 puts a level of -40 before -70.
     */
    public ArrayList<ScanResult> getWifiAccessPointList(){
        ArrayList<ScanResult> listAP = (ArrayList<ScanResult>)wifiManager.getScanResults();
        ArrayList<ScanResult> listResult = new ArrayList<>();
        for (ScanResult sr : listAP) {

            if (sr.SSID != null && sr.SSID.length() != 0 && !sr.capabilities.contains("[IBSS]"))
                listResult.add(sr);
        }

        Collections.sort(listResult, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult sr1, ScanResult sr2) {
                return Integer.valueOf(sr2.level).compareTo(sr1.level);
            }
        });
        return listResult;
    }

    /**
     * The fields must be set before getConfigByWifiSecurityType runs, since it reads the password
     * through the getter.
     */
    public void connectToWifiAccessPoint( ScanResult ap, String password) {
        wifiPassword = password;
        wifiSSID = ap.SSID;
        WifiSecurityType securityType = getWifiSecurityType(ap);

        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        WifiConfiguration config = getSavedWifiConfig(ap.SSID, existingConfigs);

        int networkId;
        if (config == null) {
            config = new WifiConfiguration();

            config.SSID = convertToQuotedString( ap.SSID );
            config = getConfigByWifiSecurityType(config, securityType);
            config.status = WifiConfiguration.Status.ENABLED;

            // addNetwork returns the id of the new network, which is then enabled with the flag
            // that asks the system to connect to it.
            networkId = wifiManager.addNetwork(config);
            wifiManager.enableNetwork(networkId, true);
            wifiManager.saveConfiguration();
        } else {
            config.status = WifiConfiguration.Status.ENABLED;
            config = getConfigByWifiSecurityType(config, securityType);
            wifiManager.updateNetwork(config);
            wifiManager.enableNetwork(config.networkId,true);
            wifiManager.saveConfiguration();
        }
    }

    /**
     * Order matters: WPA wins only when EAP is absent, so a WPA-EAP point falls through to EAP,
     * and "[WPA2-PSK-CCMP]" gives WPA before WEP is checked. Null capabilities count as open; text
     * with none of the markers is UNKNOWN.
     */
    public WifiSecurityType getWifiSecurityType(ScanResult ap) {
        if (ap.capabilities == null) {
            return WifiSecurityType.OPEN;
        } else if (ap.capabilities.contains("WPA") && !ap.capabilities.contains("EAP")) {
            return WifiSecurityType.WPA;
        } else if (ap.capabilities.contains("WEP")) {
            return WifiSecurityType.WEP;
        } else if (ap.capabilities.contains("EAP")) {
            return WifiSecurityType.EAP;
        }
        return WifiSecurityType.UNKNOWN;
    }

    private WifiConfiguration getSavedWifiConfig(String SSID, List<WifiConfiguration> existingConfigs) {
        // The list is null while Wi-Fi is off: nothing is saved to reuse.
        if (existingConfigs == null)
            return null;
        // Saved configurations hold the SSID in double quotes, so the scanned SSID is quoted
        // before comparing.
        for (WifiConfiguration config : existingConfigs)
            if (config.SSID.equals(convertToQuotedString(SSID)))
                return config;
        return null;
    }

    /**
     * Mutates and returns the same config; set only adds bits, so a reused saved config keeps any
     * key-management or auth bits it already had.
     */
    private WifiConfiguration getConfigByWifiSecurityType(WifiConfiguration config, WifiSecurityType securityType) {
        // set the config based on the type of security
        switch (securityType) {
            case OPEN: // Open network
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case WPA: // WPA Network
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

                config.preSharedKey = convertToQuotedString(getWifiPassword());
                break;

            case WEP: // WEP network
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                String password = getWifiPassword();
                int length = password.length();
                // hex keys of 10, 26 or 58 digits are used as is, anything else is quoted
                if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*"))
                    config.wepKeys[0] = password;
                else
                    config.wepKeys[0] = "\"" + password + "\"";
                break;

            case EAP: // WPA-EAP Network
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.preSharedKey = convertToQuotedString(getWifiPassword());
                break;

            default: // Treat this as OPEN
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        return config;
    }

    /**
     * Wraps a value in double quotes, the form WifiConfiguration expects for SSIDs and
     * passphrases; null becomes a pair of quotes.
     */
    private String convertToQuotedString(String string) {
        if (string != null) {
            return "\"" + string + "\"";
        } else {
            return "\"\"";
        }
    }
}
