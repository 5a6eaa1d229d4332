package com.pridadex.sugarloafmountainresort;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the tests and the start share: the local server's process, the main looper, a promise
 * that records how it was settled, and the browser's part of a sign-in.
 */
public final class Harness {

  private Harness() {
  }

  /** The native module of the given class that the app registered with React Native. */
  public static <T extends ReactContextBaseJavaModule> T module(Activity activity, Class<T> moduleClass) {
    // Needs the React context to exist, so call it only after the activity has been set up.
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().getNativeModule(moduleClass);
  }

  /** Plays the JavaScript's config and fetch, with the issuer at the local server. */
  public static RecordingPromise fetch(AppAuthManager auth) throws IOException {
    WritableMap options = Arguments.createMap();
    options.putString("issuer", serverUrl());
    options.putString("clientId", "sugarloaf-app");
    auth.config(options, null);
    RecordingPromise fetched = new RecordingPromise();
    auth.fetch(fetched);
    // await runs the looper until the promise settles and returns the same promise, so callers can
    // read its code and value.
    return fetched.await();
  }

  /** Starts stubs/server/LocalServer.java once for this JVM and answers its base URL. */
  public static synchronized String serverUrl() throws IOException {
    // Kept as a system property, which every class in the JVM sees. Together with synchronized,
    // this starts at most one server.
    String url = System.getProperty("local.server.url");
    if (url != null) {
      return url;
    }
    // Runs the source file with the tests' own java, passing the keystore path from the
    // local.keystore property.
    Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/server/LocalServer.java", System.getProperty("local.keystore"))
        .redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // The server's first output line must be its https base URL. End of stream or any other line
    // means the start failed.
    url = out.readLine();
    if (url == null || !url.startsWith("https://")) {
      throw new IOException("the local server did not start: " + url);
    }
    // Echoes the rest of the output. This also keeps the pipe drained, so the server never blocks
    // on a full pipe.
    Thread echo = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null; ) {
          System.out.println("[server] " + line);
        }
      } catch (IOException ignored) {
      }
    });
    // A daemon thread doesn't keep the JVM alive, and the shutdown hook stops the server when the
    // JVM exits.
    echo.setDaemon(true);
    echo.start();
    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    System.setProperty("local.server.url", url);
    return url;
  }

  /** Runs the main looper until done answers true, as AppAuth's tasks post back to it. */
  public static void idleUntil(BooleanSupplier done) {
    // A 20-second wall-clock limit, since the work being waited on runs on real threads.
    long deadline = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out waiting on the main looper");
      }
      // idle() runs only what is already due and doesn't advance the clock. Anything posted with a
      // delay needs idleFor.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        // The short sleep lets background threads post their results back to the looper.
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Makes a browser known to the package manager, so that AppAuth has one to pick. */
  public static void installBrowser(Context context) {
    PackageInfo browser = new PackageInfo();
    browser.packageName = "org.local.browser";
    browser.versionName = "1.0";
    browser.signatures = new Signature[] {new Signature("0102")};
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = browser.packageName;
    info.activityInfo.name = "org.local.browser.Browser";
    // A VIEW filter that is BROWSABLE for http and https is what a browser query matches.
    info.filter = new IntentFilter(Intent.ACTION_VIEW);
    info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
    info.filter.addDataScheme("http");
    info.filter.addDataScheme("https");
    ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
    packageManager.installPackage(browser);
    // Registered for an http VIEW intent, so any query for a web browser resolves to this package.
    packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), info);
  }

  /**
   * Plays the browser for the page that the app last started for a result: AppAuth's management
   * activity opens it, the local server answers it with a redirect, and the redirect goes to
   * AppAuth's RedirectUriReceiverActivity, whose result is handed back to the activity. Answers
   * the page the browser was sent to.
   */
  public static Uri browse(MainActivity activity) throws IOException {
    ShadowActivity main = shadowOf(activity);
    // Requires the app to have just started an activity for a result.
    ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
    ActivityController<AuthorizationManagementActivity> management =
        Robolectric.buildActivity(AuthorizationManagementActivity.class, started.intent).setup();
    Intent page = main.getNextStartedActivity();
    // Skips started intents until the one that opens the page. If there is none, this ends in an
    // exception.
    while (!Intent.ACTION_VIEW.equals(page.getAction())) {
      page = main.getNextStartedActivity();
    }
    HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
    // The redirect is not followed. Its target is read from the Location header, because it leads
    // back into the app.
    connection.setInstanceFollowRedirects(false);
    String redirect = connection.getHeaderField("Location");
    connection.disconnect();
    ActivityController<RedirectUriReceiverActivity> receiver = Robolectric.buildActivity(
        RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create();
    // Pausing, delivering the receiver's intent and resuming is how the management activity comes
    // back from the browser and sets its result.
    management.pause().newIntent(shadowOf(receiver.get()).getNextStartedActivity()).resume();
    ShadowActivity result = shadowOf(management.get());
    // Hands the result back under the intent the app started, as the platform would.
    main.receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
    return page.getData();
  }

  /** A JavaScript promise: records how it was settled. */
  public static class RecordingPromise implements Promise {
    /**
     * settled is volatile and is written after value, code and message. A reader that sees true
     * therefore also sees those fields.
     */
    public volatile boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
      this.value = value;
      settled = true;
    }

    @Override
    public void reject(String code, String message) {
      this.code = code;
      this.message = message;
      settled = true;
    }

    /** Runs the main looper until the promise is settled. */
    public RecordingPromise await() {
      idleUntil(() -> settled);
      return this;
    }
  }
}
