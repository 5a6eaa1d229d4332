/*
 * Robolectric tests of the library's licence, plugin and settings checks and of its log levels.
 * Each test uses the test application's context. Results are read from ShadowLog, from ShadowToast
 * and from a list filled by an EventBus subscriber, which is registered only during the settings
 * test. Work posted to the main looper is run by idling it before toasts are counted.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.config.SettingEntry;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The licence, plugin and settings checks run to their end and refuse: the app has no key. */
@RunWith(RobolectricTestRunner.class)
public class KeyChecksTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by onFailure only while this test object is registered with the default EventBus.
     */
    private final List<SettingsFailureEvent> failures = new ArrayList<>();

    @Subscribe
    public void onFailure(SettingsFailureEvent event) {
        failures.add(event);
    }

    private static long errorLogs(String tag, String text) {
        // Counts error-level entries for a tag whose text contains the given string; an empty text
        // matches every error entry.
        return ShadowLog.getLogsForTag(tag).stream()
                .filter(log -> log.type == Log.ERROR && log.msg.contains(text)).count();
    }

    @Test
    public void theLicenceCheckRefusesWithoutAKeyAndTellsTheUser() {
        LicenseChecker.checkLicense(context);
        shadowOf(Looper.getMainLooper()).idle();
        // The header built from the package name must appear in exactly one error entry under the
        // empty tag.
        assertEquals(1, errorLogs("", TSLog.header(context.getPackageName())));
        assertEquals(1, ShadowToast.shownToastCount());

        assertFalse(LicenseChecker.isRestricted(context));
        shadowOf(Looper.getMainLooper()).idle();
        // The count rises from 1 to 2, so the isRestricted call posts a toast of its own.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void thePluginHelperStoresThePluginAndRefusesItsCheck() throws Exception {
        a.a().a(context, a.a);
        assertEquals(a.a, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(a.a().a(context));
        // Any error entry under TSLog passes, because every message contains the empty string.
        assertTrue(errorLogs("TSLog", "") > 0);

        a.a().a(context, new JSONObject().put("x", a.a));
        assertEquals(1, errorLogs("", "ClassNotFoundException"));
    }

    @Test
    public void theSettingsStoreLoadsItsPreferencesAndItsCheckPostsAFailure() {
        // Unregistered in finally, so the subscriber is removed even if a call throws and later
        // tests do not add events to this list.
        EventBus.getDefault().register(this);
        try {
            SettingsStore.applyContext(context);
            assertFalse(SettingsStore.checkContext(context));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(1, failures.size());
        // After the failed check, isLoaded is expected to be false even though applyContext ran
        // first.
        assertFalse(SettingsStore.isLoaded());
    }

    @Test
    public void aDefaultGoesThroughItsPrivateSetterAndIsKept() {
        SettingEntry entry = new SettingEntry();
        entry.key = "mode";
        entry.defaultValue = "tracking";
        entry.setterName = "setMode";
        // Added to the shared static list only for this call and removed in finally, so other
        // tests see the list unchanged.
        SettingsStore.settingEntries.add(entry);
        try {
            SettingsStore.applyContext(context);
        } finally {
            SettingsStore.settingEntries.remove(entry);
        }
        // Expects the default to reach the static mode field through the setter named setMode.
        assertEquals("tracking", SettingsStore.mode);
    }

    @Test
    public void theLogDropsWhatIsBelowItsLevel() {
        // Level 2 keeps error and warn, so only the warn call below logs; the level is static, so
        // finally puts it back to 5 for later tests.
        TSLog.setLogLevel(2);
        try {
            TSLog.logger.info("lift status");
            TSLog.logger.debug("lift status");
            TSLog.logger.warn("lift closed");
        } finally {
            TSLog.setLogLevel(5);
        }
        // Exactly one entry, because info (threshold 3) and debug (threshold 4) are dropped at
        // level 2.
        assertEquals(1, ShadowLog.getLogsForTag("TSLog").size());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("TSLog").get(0).type);
    }
}
