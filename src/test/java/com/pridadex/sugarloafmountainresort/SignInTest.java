/*
 * Runs AppAuthManager's OAuth flows against the local server: discovery with fetch, browser login,
 * login's reject codes, resuming a login after result 1050, token refresh with checkSession, and
 * logout. Harness.browse plays the browser's part, turning the started authorization or
 * end-session page into an activity result for MainActivity. Every test starts a new activity, and
 * the tests that sign in must first install a browser and call fetch.
 */
package com.pridadex.sugarloafmountainresort;

import static com.pridadex.sugarloafmountainresort.Harness.fetch;
import static com.pridadex.sugarloafmountainresort.Harness.module;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.pridadex.sugarloafmountainresort.Harness.RecordingPromise;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

  private MainActivity activity;
  private AppAuthManager auth;

  @Before
  public void startApp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    auth = module(activity, AppAuthManager.class);
  }

  /**
   * login starts the flow, browse completes the browser round trip, and then the promise settles
   * through the looper. The page the browser is sent to must ask for prompt=login.
   */
  private RecordingPromise login() throws Exception {
    RecordingPromise login = new RecordingPromise();
    auth.login(login);
    Uri page = Harness.browse(activity);
    assertEquals("login", page.getQueryParameter("prompt"));
    return login.await();
  }

  /**
   * Fails the test on a rejection before reading the token map.
   */
  private static ReadableMap token(RecordingPromise promise) {
    assertNull(promise.code);
    return ((ReadableMap) promise.value).getMap("token");
  }

  @Test
  public void fetchReadsDiscoveryOnceAndLaterCallsResolveWithoutAsking() throws Exception {
    RecordingPromise first = fetch(auth);
    assertNull(first.code);
    assertNull(first.value);

    // Nothing listens on this port, yet the second fetch still succeeds, which shows the first
    // call's discovery result is reused.
    WritableMap nowhere = Arguments.createMap();
    nowhere.putString("issuer", "https://127.0.0.1:1");
    auth.config(nowhere, null);
    RecordingPromise second = new RecordingPromise();
    auth.fetch(second);
    assertNull(second.await().code);
  }

  @Test
  public void fetchFromAnIssuerWhereNothingAnswersRejects() {
    // With no fetch before it, discovery at a dead issuer fails.
    WritableMap nowhere = Arguments.createMap();
    nowhere.putString("issuer", "https://127.0.0.1:1");
    auth.config(nowhere, null);
    RecordingPromise fetched = new RecordingPromise();
    auth.fetch(fetched);
    assertEquals("service_configuration_fetch_error", fetched.await().code);
  }

  @Test
  public void loginSignsInThroughTheBrowserAndDismissesTheSplash() throws Exception {
    Dialog splash = MainActivity.mSplashDialog;
    Harness.installBrowser(activity);
    fetch(auth);

    RecordingPromise login = login();

    ReadableMap token = token(login);
    assertNotNull(token.getString("access"));
    // The id token must have at least two dot-separated parts, and the expiry must be a UTC
    // timestamp to the second.
    assertTrue(token.getString("id").split("\\.").length >= 2);
    assertNotNull(token.getString("refresh"));
    assertTrue(token.getString("expires").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    ReadableMap endpoints = ((ReadableMap) login.value).getMap("endpoints");
    String server = Harness.serverUrl();
    // These endpoints come from the local server's discovery.
    assertEquals(server + "/authorize", endpoints.getString("login"));
    assertEquals(server + "/logout", endpoints.getString("logout"));
    assertEquals(server + "/userinfo", endpoints.getString("userinfo"));
    assertEquals(server + "/register", endpoints.getString("register"));
    // A successful login also dismisses the splash and clears its static field.
    assertFalse(splash.isShowing());
    assertNull(MainActivity.mSplashDialog);
  }

  @Test
  public void loginRejectsEachFailureWithItsCode() throws Exception {
    // Order matters: each step removes the previous cause of failure, so the next reject has a new
    // reason.
    RecordingPromise unconfigured = new RecordingPromise();
    auth.login(unconfigured);
    assertEquals("nooauthconfg", unconfigured.await().code);

    fetch(auth);
    RecordingPromise noBrowser = new RecordingPromise();
    auth.login(noBrowser);
    assertEquals("nobrowser", noBrowser.await().code);

    Harness.installBrowser(activity);
    RecordingPromise noData = new RecordingPromise();
    auth.login(noData);
    // 1100 is login's request code; a cancelled result with no data rejects the login.
    activity.onActivityResult(1100, Activity.RESULT_CANCELED, null);
    assertEquals("authentication_error", noData.await().code);

    RecordingPromise refused = new RecordingPromise();
    auth.login(refused);
    // The error intent's error name comes back as the reject message.
    activity.onActivityResult(1100, Activity.RESULT_OK,
        AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent());
    assertEquals("authentication_error", refused.await().code);
    assertEquals("access_denied", refused.message);

    String server = Harness.serverUrl();
    // The response is built from a request with this client id and redirect, carrying that
    // request's state and a code the server never issued, so the token exchange fails with
    // invalid_grant.
    AuthorizationRequest request = new AuthorizationRequest.Builder(
        new AuthorizationServiceConfiguration(Uri.parse(server + "/authorize"), Uri.parse(server + "/token")),
        "sugarloaf-app", ResponseTypeValues.CODE, Uri.parse("com.pridadex.sugarloafmountainresort://oauth2redirect"))
        .build();
    RecordingPromise badCode = new RecordingPromise();
    auth.login(badCode);
    activity.onActivityResult(1100, Activity.RESULT_OK, new AuthorizationResponse.Builder(request)
        .setState(request.state).setAuthorizationCode("not-issued").build().toIntent());
    assertEquals("token_echange_failed", badCode.await().code);
    assertEquals("invalid_grant", badCode.message);
  }

  @Test
  public void aViewResultResumesAPendingLoginOnce() throws Exception {
    Harness.installBrowser(activity);
    fetch(auth);
    auth.login(new RecordingPromise());
    // Login started the authorization for a result; taking it here leaves the queue empty for the
    // checks below.
    assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

    // A 1050 result while the login waits starts its authorization again, with request code 1100.
    activity.onActivityResult(1050, Activity.RESULT_OK, null);
    assertEquals(1100, shadowOf(activity).getNextStartedActivityForResult().requestCode);

    // A second 1050 result starts nothing, because the pending login was already resumed once.
    activity.onActivityResult(1050, Activity.RESULT_OK, null);
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void checkSessionRefreshesTheTokensAndLogoutCarriesTheNewIdToken() throws Exception {
    Harness.installBrowser(activity);
    fetch(auth);
    ReadableMap signedIn = token(login());

    RecordingPromise refreshed = new RecordingPromise();
    auth.checkSession(signedIn.getString("refresh"), refreshed);
    ReadableMap renewed = token(refreshed.await());
    assertNotEquals(signedIn.getString("access"), renewed.getString("access"));

    RecordingPromise unknown = new RecordingPromise();
    // A refresh token the server never issued rejects with the same code as a failed exchange.
    auth.checkSession("not-issued", unknown);
    assertEquals("token_echange_failed", unknown.await().code);

    RecordingPromise logout = new RecordingPromise();
    auth.logout(logout);
    Uri page = Harness.browse(activity);
    // The logout page is the server's /logout. It carries the id token from the refresh rather
    // than the one from login, plus the app's redirect.
    assertEquals(Harness.serverUrl() + "/logout", page.buildUpon().clearQuery().build().toString());
    assertEquals(renewed.getString("id"), page.getQueryParameter("id_token_hint"));
    assertEquals("com.pridadex.sugarloafmountainresort://oauth2redirect",
        page.getQueryParameter("post_logout_redirect_uri"));
    assertNull(logout.await().code);
    assertNull(logout.value);
  }
}
