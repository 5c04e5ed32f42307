/*
 * Runs a sample screen under Robolectric that attaches an InternetConnection component and prints
 * the values of each Results event it sends. The test grants the network permissions, builds and
 * sets up the activity so that onCreate attaches the component, and then spends about five seconds
 * sleeping and draining the main looper so that anything queued there runs.
 */
package io.InternetConnection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (see README): mvn -B test -Dtest=ExampleApp */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    public static class Screen1 extends Form {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance is not kept; the screen only sees it through the events it dispatches
            // to this form.
            new InternetConnection(this);
        }

        // when InternetConnection1.Results
        @Override
        public void dispatchEvent(Component component, String eventName, Object... args) {
            if (eventName.equals("Results")) {
                // Reads four arguments in order, so a Results with fewer than four would throw
                // ArrayIndexOutOfBoundsException.
                System.out.println("Results: network status " + args[0] + ", IP address " + args[1]
                        + ", internet access " + args[2] + ", metered internet " + args[3]);
            }
        }
    }

    @Test
    public void run() throws InterruptedException {
        // Android grants these normal permissions at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        Robolectric.buildActivity(Screen1.class).setup();
        // There is no early exit: 50 rounds of 100 ms always make the run last about 5 s, and it
        // asserts nothing, only prints.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
