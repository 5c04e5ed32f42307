// Stand-in for App Inventor's runtime, the host that loads this extension.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    /**
     * Always forwards to the form; App Inventor's returns whether a handler ran.
     */
    public static void dispatchEvent(Component component, String eventName, Object... args) {
        component.$form().dispatchEvent(component, eventName, args);
    }
}
