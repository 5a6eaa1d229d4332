/*
 * Stand-in for the Android support library's CustomTabsServiceConnection (Google's repository is
 * not reachable here): hands a connected custom tabs service on as a CustomTabsClient.
 */
package android.support.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is dropped; the library's client wraps it to talk to the browser.
        onCustomTabsServiceConnected(name, new CustomTabsClient());
    }

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);
}
