// Stand-in for App Inventor's runtime, the host that loads this extension.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.appinventor.components.runtime.util.BulkPermissionRequest;

import java.util.ArrayList;
import java.util.List;

/** An app's screen: an Activity that holds its components and receives their events. */
public class Form extends Activity implements ComponentContainer {
    // Requests that wait for Android's answer; the index is the request code.
    private final List<BulkPermissionRequest> waiting = new ArrayList<>();
    private final List<OnDestroyListener> onDestroyListeners = new ArrayList<>();

    @Override
    public Form $form() {
        return this;
    }

    /** Calls onGranted() once Android has granted every permission of the request. */
    public void askPermission(BulkPermissionRequest request) {
        List<String> missing = new ArrayList<>();
        for (String permission : request.getPermissions()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            request.onGranted();
            return;
        }
        waiting.add(request);
        requestPermissions(missing.toArray(new String[0]), waiting.size() - 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty answer means the request was cancelled.
        if (grantResults.length == 0) {
            return;
        }
        // A denial just returns; App Inventor's Form reports it through the request's onDenied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        waiting.get(requestCode).onGranted();
    }

    public void registerForOnDestroy(OnDestroyListener listener) {
        onDestroyListeners.add(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (OnDestroyListener listener : onDestroyListeners) {
            listener.onDestroy();
        }
    }

    /** Receives every event of the screen's components; an app's screen overrides it to handle them. */
    public void dispatchEvent(Component component, String eventName, Object... args) {
    }
}
