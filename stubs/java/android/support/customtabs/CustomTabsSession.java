/*
 * Stand-in for the Android support library's CustomTabsSession (Google's repository is not
 * reachable here): a session with a browser. Telling the browser of a likely URL goes through its
 * own binder protocol, which is not here, so it is refused.
 */
package android.support.customtabs;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public final class CustomTabsSession {

    CustomTabsSession() {
    }

    public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return false;
    }
}
