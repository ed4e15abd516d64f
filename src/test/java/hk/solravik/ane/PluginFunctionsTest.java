/*
 * Tests the device, network, file and WebView functions of PluginFunctions, and the Utils helpers
 * behind them, against the device facts set in AirHost.setUpDevice. Each test compares a
 * function's result with what the shadowed framework reports, or with the intents and WebView
 * settings it leaves behind. Some tests call Utils directly to try states that setUpDevice does
 * not create, such as a mobile or missing network.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import hk.solravik.Utils;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipFile;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PluginFunctionsTest extends AppHarness {
    @Test
    public void deviceFacts() throws Exception {
        // The property is looked up by its Build field name, so MODEL gives Build.MODEL.
        assertEquals(Build.MODEL, text("PluginFunctions getDeviceProperties MODEL"));
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                text("PluginFunctions getAndroidID"));
        assertEquals("356938035643809", text("PluginFunctions getIMEI"));
        // The Wi-Fi MAC is asserted to be this fixed value on the shadowed device.
        assertEquals("02:00:00:00:00:00", text("PluginFunctions getWifiMAC"));
        assertTrue(text("PluginFunctions getDownloadPath").endsWith("/Download"));
        JSONObject metrics = new JSONObject(text("PluginFunctions getDisplayMetrics"));
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, metrics.getInt("widthPixels"));
        // No keyboard is shown, so the height is 0.
        assertEquals(0, call("PluginFunctions getKeyboardHeight").getAsInt());
    }

    @Test
    public void devicePropertiesAreExactNames() {
        // Names must match exactly: "SDK_INT" and "RADIO VERSION" are known, while lowercase
        // "model" and null both give "unknown".
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), Utils.getDeviceProperties("SDK_INT"));
        assertEquals(Build.getRadioVersion(), Utils.getDeviceProperties("RADIO VERSION"));
        assertEquals("unknown", Utils.getDeviceProperties("model"));
        assertEquals("unknown", Utils.getDeviceProperties(null));
    }

    @Test
    public void networkFacts() throws Exception {
        assertEquals("true", text("PluginFunctions isWifiConnected"));
        // The SSID comes back with double quotes around it.
        assertEquals("\"HomeWiFi\"", text("PluginFunctions getCurrentSSID"));
        assertEquals("WiFi", text("PluginFunctions getNetworkConnectionType"));
        // true asks for an IPv4 address and false for IPv6. The v4 result must have no colon and
        // the v6 result no "%" scope suffix.
        String v4 = text("PluginFunctions getLocalIP true");
        String v6 = text("PluginFunctions getLocalIP false");
        assertFalse(v4.contains(":") || v6.contains("%"));
        for (String ip : new String[] {v4, v6}) {
            // An empty result is allowed when the machine running the test has no such address.
            // Otherwise the address must not be loopback and must belong to one of that machine's
            // interfaces.
            if (!ip.isEmpty()) {
                InetAddress address = InetAddress.getByName(ip);
                assertFalse(address.isLoopbackAddress());
                assertTrue(Collections.list(NetworkInterface.getByInetAddress(address).getInetAddresses()).contains(address));
            }
        }
    }

    @Test
    public void connectionTypesByNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // TYPE_MOBILE_HIPRI also counts as "Mobile".
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE_HIPRI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertEquals("Mobile", Utils.getNetworkConnectionType(app));
        // An active network that is disconnected gives "Not Reachable", and so does having no
        // active network at all.
        shadowOf(mobile).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertEquals("Not Reachable", Utils.getNetworkConnectionType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Not Reachable", Utils.getNetworkConnectionType(app));
        // When the Wi-Fi slot holds a mobile network, the SSID is empty.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, mobile);
        assertEquals("", Utils.getCurrentSSID(app));
    }

    @Test
    public void resizeImageSamplesDownToPngOrJpeg() throws Exception {
        File dir = app.getCacheDir();
        File source = new File(dir, "big.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Bounds larger than the 800x600 source give "no resize", and no file is written.
        assertEquals("no resize", text("PluginFunctions resizeImage " + source + " " + dir + "/same.png 1000 1000 80"));
        assertFalse(new File(dir, "same.png").exists());
        for (String name : new String[] {"small.jpg", "small.png"}) {
            // Scaling 800x600 into a 400x350 box is asserted to give a width of 400. The output
            // format follows the target's extension, and the first two bytes are checked against
            // the JPEG or PNG signature.
            assertEquals("success", text("PluginFunctions resizeImage " + source + " " + dir + "/" + name + " 400 350 80"));
            assertEquals(400, BitmapFactory.decodeFile(dir + "/" + name).getWidth());
            byte[] head = Arrays.copyOf(Files.readAllBytes(new File(dir, name).toPath()), 2);
            assertArrayEquals(name.endsWith(".jpg") ? new byte[] {-1, -40} : new byte[] {-119, 'P'}, head);
        }
    }

    @Test
    public void otherAppsAreStartedWithTheFile() throws Exception {
        call("PluginFunctions installApp /sdcard/update.apk");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.packageinstaller.PackageInstallerActivity", install.getComponent().getClassName());
        assertEquals("file:///sdcard/update.apk", install.getDataString());
        call("PluginFunctions openByOtherApp /sdcard/notes.pdf");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The type comes from the pdf mapping that setUpDevice added to MimeTypeMap.
        assertEquals("application/pdf", open.getType());
        call("PluginFunctions openPermissionSetting");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:air.hk.solravik.livelearnchi", settings.getDataString());
    }

    @Test
    public void assetsModifyDateIsTheApkEntryTime() throws Exception {
        try (ZipFile apk = new ZipFile(app.getApplicationInfo().sourceDir)) {
            // The expected date is the timestamp of the APK's zip entry, formatted to the minute
            // in the same default time zone the function uses.
            long time = apk.getEntry("AndroidManifest.xml").getTime();
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)),
                    text("PluginFunctions getAssetsModifyDate AndroidManifest.xml"));
        }
        // An asset that is not in the APK gives null.
        assertNull(call("PluginFunctions getAssetsModifyDate missing.txt"));
    }

    @Test
    public void webViewsOnTheStageAreSetUp() throws Exception {
        // The WebView sits inside a FrameLayout on the stage, so the functions must search nested
        // groups to find it.
        FrameLayout nested = new FrameLayout(entry);
        WebView web = new WebView(entry);
        nested.addView(web);
        stage().addView(nested);
        WebSettings settings = web.getSettings();
        // Each setting starts at the opposite of what the matching function sets, so every assert
        // below shows a change that the call made.
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(true);
        // Each of these functions returns 1 when it has run.
        assertEquals(1, call("PluginFunctions setAcceptThirdPartyCookies").getAsInt());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(1, call("PluginFunctions enableWebviewDebug").getAsInt());
        assertEquals(1, call("PluginFunctions allowWebviewMixedContent").getAsInt());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, settings.getMixedContentMode());
        // disableDisplayZoomControls turns built-in zoom on and hides the on-screen zoom controls.
        assertEquals(1, call("PluginFunctions disableDisplayZoomControls").getAsInt());
        assertTrue(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
    }
}
