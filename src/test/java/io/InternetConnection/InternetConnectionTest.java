/*
 * Checks the InternetConnection component on Robolectric screens whose Screen subclass records the
 * arguments of every Results event and counts permission requests. Each test shapes the shadow
 * ConnectivityManager, WifiManager or granted permissions, then attaches the component to a
 * freshly set-up screen. Some tests check the flag stored in TinyDB and the permission requests.
 * Others poll the main looper until the first Results arrives and compare its four values: network
 * name, IP address, internet access and metered. One test checks that Results stop after the
 * screen is destroyed.
 */
package io.InternetConnection;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.TinyDB;
import com.google.appinventor.components.runtime.util.BulkPermissionRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InternetConnectionTest {
    /**
     * Order matters: the missing-permissions test compares this array element by element with the
     * request Android receives.
     */
    private static final String[] PERMISSIONS = {"android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE"};

    /** Records the Results and the permission requests of its components. */
    public static class Screen extends Form {
        /**
         * One entry per Results event, each holding its arguments in order; firstResults reads
         * index 0.
         */
        final List<List<Object>> results = new ArrayList<>();
        /**
         * Counted before the base Form decides whether Android must be asked, so it counts every
         * call, even already-granted ones.
         */
        int asks;

        @Override
        public void askPermission(BulkPermissionRequest request) {
            asks++;
            // Delegating keeps the real behaviour: onGranted runs at once when all are granted,
            // otherwise Android is asked.
            super.askPermission(request);
        }

        @Override
        public void dispatchEvent(Component component, String eventName, Object... args) {
            if (eventName.equals("Results")) {
                results.add(Arrays.asList(args));
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static Screen screen() {
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    /** Puts the component on a new screen and returns the first Results that it reports. */
    private static List<Object> firstResults() throws InterruptedException {
        Screen screen = screen();
        new InternetConnection(screen);
        // Polls at most 100 times at 50 ms, about 5 s, and stops as soon as one Results is
        // recorded; each idle() runs whatever the main looper has queued so far.
        for (int i = 0; i < 100 && screen.results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no Results within 5 s", screen.results.isEmpty());
        return screen.results.get(0);
    }

    private void setActiveNetwork(int type, NetworkInfo.State state) {
        // An available network of the given type and state, with no detailed state and subtype 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    @Test
    public void grantedPermissionsAreStoredAndNotAskedAgain() {
        // With all three granted up front, Form.askPermission calls onGranted at once, so the flag
        // is stored during construction.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Screen screen = screen();
        new InternetConnection(screen);
        assertEquals(true, new TinyDB(screen).GetValue("NetworkPermission", false));
        assertEquals(1, screen.asks);

        // The second screen reads the same SharedPreferences file, so the stored flag lets the
        // component skip askPermission and asks stays 0.
        Screen second = screen();
        new InternetConnection(second);
        assertEquals(0, second.asks);
    }

    @Test
    public void checksStopWhenTheScreenIsDestroyed() throws Exception {
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        new InternetConnection(controller.get());
        controller.destroy();
        // Real time passes so any repeated check can come due; at most one Results, from before
        // the destroy, is tolerated.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().results.size() <= 1);
    }

    @Test
    public void missingPermissionsAreAskedFromAndroidUntilGranted() {
        Screen screen = screen();
        new InternetConnection(screen);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        TinyDB tinyDB = new TinyDB(screen);

        // One denial makes Form return without calling onGranted, so nothing is stored and the
        // default false is read.
        screen.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals(false, tinyDB.GetValue("NetworkPermission", false));

        // Both the app's grants and Android's answer now report all three granted; only then does
        // the flag read back true.
        shadowOf(app).grantPermissions(PERMISSIONS);
        screen.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
                new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(true, tinyDB.GetValue("NetworkPermission", false));
    }

    @Test
    public void wifiReportsSsidWithoutQuotesAndIpLowByteFirst() throws Exception {
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("HomeNet");
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 1}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        List<Object> results = firstResults();
        assertEquals("HomeNet", results.get(0));
        assertEquals("192.168.0.1", results.get(1));
    }

    /**
     * No network is set here, so the shadow ConnectivityManager's default active network is used,
     * which the test expects to be reported as "mobile".
     */
    @Test
    public void mobileReportsAnIpv4OfThisMachine() throws Exception {
        List<String> addresses = new ArrayList<>();
        // Collects every non-loopback IPv4 address of the machine running the test; the reported
        // IP must be one of these.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                    addresses.add(addr.getHostAddress());
                }
            }
        }
        List<Object> results = firstResults();
        assertEquals("mobile", results.get(0));
        assertTrue(results.get(1) + " is not one of " + addresses, addresses.contains(results.get(1)));
        assertEquals("metered", true, results.get(3));
    }

    @Test
    public void disconnectedReportsFixedValues() throws Exception {
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        assertEquals(Arrays.asList("disconnected", "0.0.0.0", false, false), firstResults());
    }

    @Test
    public void noInternetAccessWherePingGetsNoReply() throws Exception {
        // So that false comes from ping's exit value and not from a failed start.
        boolean pingFound = false;
        // Looks for an executable named ping in each PATH directory; if PATH is unset, getenv
        // returns null and split throws NullPointerException.
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            pingFound |= new File(dir, "ping").canExecute();
        }
        assertTrue("ping is not installed", pingFound);
        // Index 2 is internet access, expected false because ping gets no reply in this
        // environment.
        assertEquals(false, firstResults().get(2));
    }
}
