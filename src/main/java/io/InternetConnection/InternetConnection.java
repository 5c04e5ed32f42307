/*
 * Watches the device's network connection on a background timer and reports it to the app once a
 * second through the Results event. Each timer run reads the active network and fills the shared
 * fields: a status (Wi-Fi SSID, "mobile" or "disconnected"), a local IPv4 address, whether a ping
 * succeeds and whether the network is metered. It then copies these and posts the event to the UI
 * thread. The constructor asks for network permissions, remembering a grant in TinyDB, then starts
 * the timer and cancels it when the form is destroyed.
 */
package io.InternetConnection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.TinyDB;
import com.google.appinventor.components.runtime.util.BulkPermissionRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@DesignerComponent(version = 1,description = "Internet Connection extension" + "<br>" + "<br>" + "<a href='https://downloads.example/internetconnection' target='pramabTAB'>Download</a>&emsp;&emsp;<a href='https://forum.example/internetconnection-help' target='pramanTAB'>How to use ?</a>"+ "<br>" + "<br>" +"It is created by Jordan Reed, India."
,category = ComponentCategory.EXTENSION,nonVisible = true, iconName = "https://images.example/internetconnection-icon.png",helpUrl = "https://forum.example/internetconnection-help")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.INTERNET, android.permission.ACCESS_NETWORK_STATE, android.permission.ACCESS_WIFI_STATE")
public class InternetConnection extends AndroidNonvisibleComponent implements Component {

    /**
     * Set in the constructor from the container. The casts require the container to be an
     * Activity, since runOnUiThread is later called on it.
     */
    private Context context;
    private Activity activity;
    private ComponentContainer container;

    /**
     * Only the timer thread writes these four fields, and they keep their values between runs, so
     * a case that a run does not set leaves the previous result in place.
     */
    boolean meteredInternet;
    boolean internetAccess;
    String networkStatus;
    String ipAddress;

    public InternetConnection(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        context = (Context) this.container;
        activity = (Activity) context;
        // The timer starts right after this call and does not wait for the user to answer the
        // permission request.
        GetPermission();

        //Check the connection every second
        long startTime = 0;
        long timeInterval = 1000;

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                // This runs on the Timer's own thread, not the UI thread, so the blocking ping
                // below is allowed here, but the event must be posted back to the UI thread.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // getActiveNetworkInfo returns null when no network is active, so the null check
                // must come before the other calls.
                boolean connected = (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected());

                if (connected) {

                    //Code to get Wifi Name and Local IP Address
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        networkStatus = wifiInfo.getSSID(); //Name of the ssid
                        // Android reports the SSID wrapped in double quotes, so "HomeNet" with
                        // quotes becomes HomeNet.
                        networkStatus = networkStatus.replace("\"", "");
                        int ipNumber= wifiInfo.getIpAddress();
                        // getIpAddress packs the address with the first octet in the lowest byte,
                        // so the bytes are read from low to high: 0x0101A8C0 gives 192.168.1.1.
                        // Masking with 0xff after each shift drops the sign bits that a negative
                        // int would carry in.
                        ipAddress = String.format("%d.%d.%d.%d", (ipNumber & 0xff), (ipNumber >> 8 & 0xff), (ipNumber >> 16 & 0xff), (ipNumber >> 24 & 0xff));
                    }

                    //Code to get Mobile network and Local IP Address
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        networkStatus = "mobile"; //connected via mobile data
                        try {
                            // Scans every interface for an address that is not loopback and has no
                            // colon, which marks it as IPv4. The break leaves only the address
                            // loop of the current interface.
                            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                            for (NetworkInterface intf : interfaces) {
                                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                                for (InetAddress addr : addrs) {
                                    if (!addr.isLoopbackAddress()) {
                                        String sAddr = addr.getHostAddress();
                                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                                        if (isIPv4) {
                                            ipAddress= sAddr; //Local IP address
                                        break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            // On failure the status is still "mobile", and ipAddress keeps its
                            // value from an earlier run.
                            ex.printStackTrace();
                        }
                    }

                    //Code to get Internet status
                    try {
                        // Sends a single ping packet, and an exit code of 0 means a reply arrived.
                        // waitFor blocks this timer thread, so a slow ping holds back later runs,
                        // which then follow in quick succession to keep the fixed rate.
                        Process pingProcess = Runtime.getRuntime().exec("ping -c 1 www.google.com");
                        int exitValue = pingProcess.waitFor();
                        pingProcess.destroy();
                        if (exitValue == 0){
                            internetAccess = true;
                        } else {
                            internetAccess = false;
                        }
                    } catch (Exception e) {
                        // If starting the ping or waiting for it fails, internetAccess keeps its
                        // value from the previous run.
                        e.printStackTrace();
                    }

                    // Read for every connected network type, not only Wi-Fi or mobile.
                    meteredInternet = connectivityManager.isActiveNetworkMetered();

                } else {
                    networkStatus = "disconnected"; //disconnected from wifi and mobile data
                    // These values are what the Results event description promises for a
                    // disconnected device.
                    ipAddress = "0.0.0.0";
                    internetAccess = false;
                    meteredInternet = false;
                }

                //Code to update UI from background thread
                // A copy, so that the next run can't change what this one reports.
                final String status = networkStatus, address = ipAddress;
                final boolean access = internetAccess, metered = meteredInternet;
                // The event must be dispatched on the UI thread, so each run posts a Runnable
                // instead of calling Results directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Results(status, address, access, metered);
                    }
                });

            }
        };
        // The first run starts at once and then repeats every 1000 ms until the screen is destroyed.
        timer.scheduleAtFixedRate(timerTask, startTime,timeInterval);
        form.registerForOnDestroy(new OnDestroyListener() {
            public void onDestroy() {
                // Cancelling stops further runs. Without it the timer thread would keep posting
                // events after the screen is gone.
                timer.cancel();
            }
        });
    }

    @SimpleEvent(description = "Event to run commands with Internet Connection Results >>\n"
            + "Network Status  : ssid, mobile or disconnected\nIP Address      : Local IP Address or 0.0.0.0(if disconnected)\n"
            + "Internet Access : true or false\nMetered Internet: true or false")
    public void Results(String networkStatus, String ipAddress, boolean internetAccess, boolean meteredInternet){
        // Passes the four values to the App Inventor event system, which runs the Results block in
        // the user's app.
        EventDispatcher.dispatchEvent(this, "Results", networkStatus, ipAddress, internetAccess, meteredInternet);
    }

    public void GetPermission () {
        TinyDB tinyDB = new TinyDB(container);
        // The flag defaults to false, so the request is made on every launch until a grant has
        // been stored.
        boolean state = (boolean) tinyDB.GetValue("NetworkPermission", false);
        if (!state) {
            form.askPermission(new BulkPermissionRequest(this, "GetIPaddress",
                    "android.permission.INTERNET",
                    "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.ACCESS_WIFI_STATE") {
                @Override
                public void onGranted() {
                    // Storing true makes later launches skip the request. The recursive call then
                    // reads the flag as true and returns without asking again.
                    tinyDB.StoreValue("NetworkPermission", true);
                    GetPermission();
                }
            });

        }
    }
}
