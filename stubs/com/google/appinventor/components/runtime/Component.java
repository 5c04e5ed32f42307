// Stand-in for App Inventor's runtime, the host that loads this extension.
package com.google.appinventor.components.runtime;

public interface Component {
    Form $form();
}
