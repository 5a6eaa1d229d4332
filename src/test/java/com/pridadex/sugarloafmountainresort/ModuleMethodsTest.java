/*
 * Exercises AppAuthManager's helper methods that do not sign in: reading a file or content URI as
 * Base64, starting the dial, mail and map intents, and showing and hiding the splash. startApp
 * gives each test a new activity and module.
 */
package com.pridadex.sugarloafmountainresort;

import static com.pridadex.sugarloafmountainresort.Harness.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.pridadex.sugarloafmountainresort.Harness.RecordingPromise;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ModuleMethodsTest {

  private MainActivity activity;
  private AppAuthManager auth;

  @Before
  public void startApp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    auth = module(activity, AppAuthManager.class);
  }

  @Test
  public void readFileAnswersTheWholeFileInBase64AndRejectsAMissingOne() throws Exception {
    // Uses 3000 random bytes from a fixed seed; the answer must equal the encoding of all of them,
    // so a partial read would fail. readFile settles here without the looper running, since value
    // is read without await.
    byte[] bytes = new byte[3000];
    new Random(7).nextBytes(bytes);
    File file = File.createTempFile("trail-map", ".bin");
    Files.write(file.toPath(), bytes);

    RecordingPromise read = new RecordingPromise();
    auth.readFile(file.getPath(), read);
    assertEquals(Base64.getEncoder().encodeToString(bytes), read.value);

    RecordingPromise missing = new RecordingPromise();
    auth.readFile(file.getPath() + ".missing", missing);
    // A path that does not exist rejects with the code readfile.
    assertEquals("readfile", missing.code);

    // An array, so the anonymous stream can set the flag; the check shows that readFile closes a
    // content stream after reading it.
    boolean[] closed = {false};
    Uri content = Uri.parse("content://trail/map.bin");
    shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bytes) {
      @Override
      public void close() {
        closed[0] = true;
      }
    });
    // The promise is not checked; only the close matters here.
    auth.readFile(content.toString(), new RecordingPromise());
    assertTrue(closed[0]);
  }

  @Test
  public void theLaunchersStartTheDialMailAndMapsIntents() {
    ShadowActivity shadow = shadowOf(activity);

    // Spaces at the ends are trimmed while the inner space is kept, as the expected tel: string
    // shows.
    auth.launchPhoneApp(" 555 0100 ");
    Intent dial = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:555 0100", dial.getDataString());

    auth.launchMailApp(" snow@example.com ");
    // Mail is sent through a chooser that wraps a SENDTO intent with a mailto: address.
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:snow@example.com", mail.getDataString());

    auth.openMaps("1 Summit Road");
    Intent maps = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, maps.getAction());
    assertEquals("geo:1 Summit Road", maps.getDataString());
    assertEquals("com.google.android.apps.maps", maps.getPackage());
  }

  @Test
  public void theSplashCallsDoWhatTheySay() {
    // The dialog is kept here because hideSplash clears the static field.
    Dialog splash = MainActivity.mSplashDialog;
    auth.showSplash();
    assertTrue(splash.isShowing());

    auth.hideSplash();
    assertFalse(splash.isShowing());
    assertNull(MainActivity.mSplashDialog);

    RecordingPromise shown = new RecordingPromise();
    // show and hide are both awaited, which runs the looper; neither promise is rejected.
    auth.show("login", shown);
    RecordingPromise hidden = new RecordingPromise();
    auth.hide(hidden);
    assertNull(shown.await().code);
    assertNull(hidden.await().code);
  }
}
