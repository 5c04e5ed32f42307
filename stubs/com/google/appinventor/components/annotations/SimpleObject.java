// Stand-in for App Inventor's runtime, the host that loads this extension.
package com.google.appinventor.components.annotations;

public @interface SimpleObject {
    boolean external();
}
