/*
 * Runs the app end to end under Robolectric in a single test that prints its results instead of
 * asserting them. It launches MainActivity and prints the splash state, the React root view and
 * each registered native module. It then installs the browser through Harness, calls
 * AppAuthManager's fetch and login, and prints the login result. Last it hides the splash and
 * calls a method on the other module with two printing callbacks.
 */
package com.pridadex.sugarloafmountainresort;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.pridadex.sugarloafmountainresort.Harness.RecordingPromise;
import com.zentaro.WearlynxModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as Android would, prints what the screen shows and which native
 * modules are registered, then plays the JavaScript's part once (config at the local server,
 * fetch, login, hideSplash, a Wearlynx call) and the browser's part of the sign-in.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    // setup runs create, start, postCreate, resume and visible, in the order Android uses when
    // launching an activity.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("== " + activity.getApplication().getClass().getSimpleName() + " started "
        + activity.getClass().getSimpleName());
    printSplash();
    // The first child of the content frame is cast to ReactRootView; the cast throws if the
    // activity set any other view.
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("content view: " + content.getClass().getSimpleName()
        + " running component \"" + ((ReactRootView) content).getJSModuleName() + "\"");
    for (ReactContextBaseJavaModule module : ((ReactApplication) activity.getApplication())
        .getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getNativeModules()) {
      System.out.println("native module: " + module.getClass().getName() + " named \"" + module.getName() + "\"");
    }

    System.out.println("== JavaScript: config, fetch, login");
    Harness.installBrowser(activity);
    AppAuthManager auth = Harness.module(activity, AppAuthManager.class);
    print("fetch", Harness.fetch(auth));
    RecordingPromise login = new RecordingPromise();
    auth.login(login);
    System.out.println("browser opened " + Harness.browse(activity));
    print("login", login.await());
    printSplash();

    System.out.println("== JavaScript: hideSplash, Wearlynx.getAllGroups");
    auth.hideSplash();
    printSplash();
    Harness.module(activity, WearlynxModule.class).getAllGroups(
        args -> System.out.println("Wearlynx.getAllGroups answered " + args[0]),
        args -> System.out.println("Wearlynx.getAllGroups failed"));
  }

  private static void printSplash() {
    // A static field on MainActivity; null is printed as dismissed, and otherwise the dialog's
    // showing and cancelable state are read.
    Dialog splash = MainActivity.mSplashDialog;
    System.out.println(splash == null ? "splash: dismissed"
        : "splash: " + (splash.isShowing() ? "showing" : "hidden")
            + (shadowOf(splash).isCancelable() ? ", cancelable" : ", not cancelable"));
  }

  private static void print(String call, RecordingPromise promise) {
    // A null code means the promise resolved; otherwise the rejection's code and message are
    // printed.
    System.out.println(call + (promise.code == null ? " resolved " + promise.value
        : " rejected " + promise.code + ": " + promise.message));
  }
}
