/*
 * Starts MainActivity fully under Robolectric and checks what the launch leaves behind and where
 * an activity result goes. The first test expects a splash dialog that cannot be cancelled, a
 * gesture-handler React root for the Zentaro module, and both native modules registered. The
 * second sends a cancelled result with request code 1101 while a logout is pending.
 */
package com.pridadex.sugarloafmountainresort;

import static com.pridadex.sugarloafmountainresort.Harness.fetch;
import static com.pridadex.sugarloafmountainresort.Harness.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;
import com.zentaro.WearlynxModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void startShowsTheSplashOverTheReactRootAndRegistersTheModules() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // By the time setup returns, the activity has been created and made visible, so the static
    // reference must already be set.
    assertEquals(activity, MainActivity.mActivity);

    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    assertFalse(shadowOf(splash).isCancelable());
    assertEquals(splash, MainActivity.mSplashDialog);

    // The React root is expected as the first child of the content view.
    ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(root instanceof RNGestureHandlerEnabledRootView);
    assertEquals("Zentaro", root.getJSModuleName());

    assertNotNull(module(activity, AppAuthManager.class));
    assertNotNull(module(activity, WearlynxModule.class));
  }

  @Test
  public void anActivityResultReachesAppAuthManagerAndTheCallbackManager() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Harness.installBrowser(activity);
    AppAuthManager auth = module(activity, AppAuthManager.class);
    // Discovery runs against the local server and tokenId supplies an id token, both before the
    // logout starts.
    fetch(auth);
    auth.tokenId("id-token");
    Harness.RecordingPromise logout = new Harness.RecordingPromise();
    auth.logout(logout);

    // After this cancelled 1101 result, the pending logout resolves with no value, and the
    // CallbackManager tag logs the request code.
    activity.onActivityResult(1101, Activity.RESULT_CANCELED, null);

    assertNull(logout.await().code);
    assertNull(logout.value);
    assertTrue(ShadowLog.getLogsForTag("CallbackManager").get(0).msg.contains("1101"));
  }
}
