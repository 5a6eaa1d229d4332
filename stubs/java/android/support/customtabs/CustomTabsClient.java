/*
 * Stand-in for the Android support library's CustomTabsClient (Google's repository is not
 * reachable here), the part that AppAuth 0.7.1 calls. It binds a browser's custom tabs service;
 * that service speaks the browser's own binder protocol, which is not here, so warming it up is
 * refused and a session tells the browser nothing.
 */
package android.support.customtabs;

import android.content.Context;
import android.content.Intent;

public class CustomTabsClient {

    CustomTabsClient() {
    }

    public static boolean bindCustomTabsService(Context context, String packageName,
                                                CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        intent.setPackage(packageName);
        return context.bindService(intent, connection,
                Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    public boolean warmup(long flags) {
        return false;
    }

    /**
     * Never null here; the library returns null when the browser refuses a session.
     */
    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return new CustomTabsSession();
    }
}
