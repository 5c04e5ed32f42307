// Stand-in for App Inventor's runtime, the host that loads this extension.
package com.google.appinventor.components.runtime.util;

import com.google.appinventor.components.runtime.Component;

/** A request for several permissions at once; onGranted() runs when all of them are granted. */
public abstract class BulkPermissionRequest {
    private final String[] permissions;

    /**
     * Source and caller are dropped here; App Inventor's keeps them.
     */
    protected BulkPermissionRequest(Component source, String caller, String... permissions) {
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public abstract void onGranted();
}
