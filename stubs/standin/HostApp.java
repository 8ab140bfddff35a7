/*
 * Host Application for Robolectric runs (named in robolectric.properties): installs the Android
 * Keystore stand-in and starts the stand-in servers, once per JVM, so tests and the start command
 * get them alike.
 */
package standin;

import android.app.Application;

import java.security.Security;

public class HostApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        StubServer.startOnce();
    }
}
