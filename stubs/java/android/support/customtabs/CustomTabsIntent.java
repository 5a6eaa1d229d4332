/*
 * Stand-in for the Android support library's CustomTabsIntent (Google's repository is not
 * reachable here), the part that AppAuth 0.7.1 calls: the VIEW intent that opens a page in a
 * browser.
 */
package android.support.customtabs;

import android.content.Intent;

import javax.annotation.Nullable;

public final class CustomTabsIntent {

    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public static final class Builder {

        /**
         * Ignores the session; the library puts it into the intent's extras.
         */
        public Builder(@Nullable CustomTabsSession session) {
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
