// Stand-in for App Inventor's runtime, the host that loads this extension.
package com.google.appinventor.components.runtime;

public interface Component {
    /** The screen that holds the component and receives its events. */
    Form $form();
}
