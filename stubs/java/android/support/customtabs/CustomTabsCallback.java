/*
 * Stand-in for the Android support library's CustomTabsCallback (Google's repository is not
 * reachable here): what a browser reports of a session; AppAuth registers none.
 */
package android.support.customtabs;

/**
 * Has none of the library's callback methods, such as onNavigationEvent.
 */
public class CustomTabsCallback {
}
