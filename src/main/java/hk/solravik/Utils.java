/*
 * Static helpers that read device and network facts from Android system services and Build fields
 * and return them as strings. None of them keeps state, so each call queries the system again.
 * Several report absence with a fixed string rather than null: an empty SSID or IP address, "Not
 * Reachable" when no network is connected, and "unknown" for an unrecognised property name.
 */
package hk.solravik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

    /**
     * Returns "" unless Wi-Fi is connected; otherwise returns the SSID as WifiInfo reports it,
     * which for a named network is normally wrapped in double quotes.
     */
    public static String getCurrentSSID(Context context) {
        String ssid = "";
        if (isWifiConnected(context)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
        }
        return ssid;
    }

    /**
     * Returns false when the connectivity service or the Wi-Fi network info is unavailable.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Maps the active network's type to a label; the network must be both available and connected,
     * otherwise the result is "Not Reachable".
     */
    @SuppressLint ("NewApi")
    public static String getNetworkConnectionType(Context context) {
        String result = null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    result = "WiFi";
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    result = "BlueTooth";
                    break;
                // All mobile subtypes collapse to one label, so an MMS-only connection also
                // reports "Mobile".
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    result = "Mobile";
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    result = "WiMax";
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    result = "Ethernet";
                    break;

                // Callers get this literal string for any type not listed above, for example
                // TYPE_VPN.
                default:
                    result = "Unknow";
                    break;
            }
        } else {
            result = "Not Reachable";
        }

        return result;
    }

    /**
     * Reads the ANDROID_ID secure setting through the content resolver.
     */
    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * getDeviceId needs the READ_PHONE_STATE permission; without it the call throws
     * SecurityException.
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info, with no check that Wi-Fi is connected.
     */
    public static String getWifiMAC(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        return wifiInfo.getMacAddress();
    }

    /**
     * Absolute path of the shared public Downloads directory; the directory is not created if it
     * is missing.
     */
    public static String getDownloadPath() {
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return file.getAbsolutePath();
    }

    /**
     * Matches name exactly and case-sensitively against a fixed set of keys, with compareTo == 0
     * acting as string equality. A null or unmatched name, e.g. "model", returns "unknown".
     */
    @SuppressLint ("NewApi")
    public static String getDeviceProperties(String name) {

        if (name != null) {
            if (name.compareTo("BOARD") == 0) {
                return Build.BOARD;
            }
            if (name.compareTo("BOOTLOADER") == 0) {
                return Build.BOOTLOADER;
            }
            if (name.compareTo("BRAND") == 0) {
                return Build.BRAND;
            }
            if (name.compareTo("CPU_ABI") == 0) {
                return Build.CPU_ABI;
            }
            if (name.compareTo("CPU_ABI2") == 0) {
                return Build.CPU_ABI2;
            }
            if (name.compareTo("DEVICE") == 0) {
                return Build.DEVICE;
            }
            if (name.compareTo("DISPLAY") == 0) {
                return Build.DISPLAY;
            }
            if (name.compareTo("FINGERPRINT") == 0) {
                return Build.FINGERPRINT;
            }
            if (name.compareTo("HARDWARE") == 0) {
                return Build.HARDWARE;
            }
            if (name.compareTo("HOST") == 0) {
                return Build.HOST;
            }
            if (name.compareTo("ID") == 0) {
                return Build.ID;
            }
            if (name.compareTo("MANUFACTURER") == 0) {
                return Build.MANUFACTURER;
            }
            if (name.compareTo("MODEL") == 0) {
                return Build.MODEL;
            }
            if (name.compareTo("PRODUCT") == 0) {
                return Build.PRODUCT;
            }
            if (name.compareTo("SERIAL") == 0) {
                return Build.SERIAL;
            }
            if (name.compareTo("TAGS") == 0) {
                return Build.TAGS;
            }
            if (name.compareTo("TYPE") == 0) {
                return Build.TYPE;
            }
            if (name.compareTo("USER") == 0) {
                return Build.USER;
            }
            // Unlike the other keys, this one contains a space; it reads the radio firmware
            // version at call time, which may be null.
            if (name.compareTo("RADIO VERSION") == 0) {
                return Build.getRadioVersion();
            }

            if (name.compareTo("CODENAME") == 0) {
                return Build.VERSION.CODENAME;
            }
            if (name.compareTo("RELEASE") == 0) {
                return Build.VERSION.RELEASE;
            }
            // The only numeric property, returned as its decimal string, e.g. 19 becomes "19".
            if (name.compareTo("SDK_INT") == 0) {
                return Integer.toString(Build.VERSION.SDK_INT);
            }
        }
        return "unknown";
    }

    /**
     * Walks every interface and address in enumeration order and returns the first non-loopback
     * address of the requested family. Returns "" if none is found or if enumeration throws.
     */
    public static String getLocalIP(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Textual IPv6 addresses always contain colons and IPv4 addresses never
                        // do, so the colon test decides the family.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                // E.g. "fe80::1a2b%wlan0" becomes "FE80::1A2B"; only IPv6 results
                                // are upper-cased.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
