/*
 * A React Native module that runs OpenID Connect login, token refresh and logout through the
 * AppAuth library, and also offers dialer, mail and maps intents and base64 file reading to
 * JavaScript. JavaScript calls fetch first to load the issuer's discovery configuration, then
 * login, checkSession or logout. Each of those stores its promise in currentPromise and sets
 * currentState. The outcome arrives later through onActivityResult or a token callback, and
 * respondOk or respondErr settle that stored promise and clear it. Token responses become a nested
 * map of tokens and discovery endpoints, and the latest id token is kept as the logout hint.
 */
package com.pridadex.sugarloafmountainresort;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

/**
 * Receives activity results and lifecycle events only after initialize registers it as a listener.
 */
public class AppAuthManager extends ReactContextBaseJavaModule implements ActivityEventListener,LifecycleEventListener {
  private final static  String LOGCAT= "APPAUTHMAN";
  private Activity reactActivity;
  /**
   * Null until fetch succeeds; authorize, checkSessionFn and unauthorize reject with
   * "nooauthconfg" while it is null.
   */
  private AuthorizationServiceConfiguration oauthConfig = null;
  /**
   * Built in fetch alongside oauthConfig; its authorization endpoint is the issuer's
   * end_session_endpoint, so a logout is sent as an authorization request to that page.
   */
  private AuthorizationServiceConfiguration oauthConfigUnauth = null;
  /**
   * These request codes let onActivityResult tell the login, logout, check and RC_VIEW results
   * apart.
   */
  private static final int RC_AUTH_LOGIN = 1100;
  private static final int RC_AUTH_LOGOUT = 1101;
  private static final int RC_AUTH_CHECK = 1102;
  private static final int RC_VIEW = 1050;
  private String kLoginText = "Logging in Pine Ridge";
  private String kWelcomeText = "Welcome to Pine Ridge!";
  private String kLogoutText = "See you soon!";
  private String kButtonText = "Let's go!";
  private String kIssuer = "https://login.example";
  private String kClientId = "YOUR_CLIENT_ID";
  private String kRedirectLogin = "com.pineridge.app://oauth2redirect";
  private String kRedirectLogout = "com.pineridge.app://oauth2redirect";
  /**
   * Overwritten after every successful code exchange or refresh, or directly by tokenId; sent as
   * id_token_hint by unauthorize.
   */
  private String kIdTokenHint = null;
  /**
   * Set by login, logout and checkSession, reset to STATE_NO_PROCESS by respondErr and, when a
   * promise is pending, by respondOk; only the RC_VIEW branch reads it.
   */
  private int currentState = STATE_NO_PROCESS;
  /**
   * Makes the RC_VIEW branch resume a pending login or logout only once per call; login, logout
   * and checkSession reset it to false.
   */
  private boolean currentStateRedirected = false;
  private static final int STATE_NO_PROCESS = 0;
  private static final int STATE_IN_LOGIN_PROCESS = 1;
  private static final int STATE_IN_LOGOUT_PROCESS = 2;
  private static final int STATE_IN_CHECK_PROCESS = 3;
  private final ReactApplicationContext reactContext;



  public AppAuthManager(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    Log.i(LOGCAT, "constructor");
  }

  @Override
  public String getName() {
    return "AppAuthManager";
  }

  @Override
  public void initialize()
  {
    Log.i(LOGCAT,"Initialize module");
    super.initialize();

    // Without this registration onActivityResult is never called, and a login or logout promise
    // would never settle.
    getReactApplicationContext().addActivityEventListener(this);

    getReactApplicationContext().addLifecycleEventListener(this);
  }

  @Override
  public void onCatalystInstanceDestroy()
  {
    Log.i(LOGCAT,"Cleanup module");
    // Listeners are removed before the superclass tears down, so no result reaches a destroyed
    // module.
    getReactApplicationContext().removeActivityEventListener(this);
    getReactApplicationContext().removeLifecycleEventListener(this);
    super.onCatalystInstanceDestroy();
  }


  @Override
  public void onHostResume()
  {
    // Activity `onResume`
    Log.i(LOGCAT, "@override () - on host resume");
  }

  @Override
  public void onHostPause()
  {
    // Activity `onPause`
    Log.i(LOGCAT, "@override () - on host pause");
  }

  @Override
  public void onHostDestroy()
  {
    // Activity `onDestroy`
  Log.i(LOGCAT, "@override () - on host destroy");
  }

  @Override
  public void onNewIntent(Intent intent)
  {
    Log.i(LOGCAT,String.format("On new intent %s",intent.getDataString()));
  }


  @Override
  public void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data)
  {
    Log.d(LOGCAT, String.format("My activity result request code %d resultCode %d", requestCode, resultCode));

    // An AppAuth error in the intent takes precedence; otherwise the authorization code is
    // exchanged in gettokens, which settles the promise later from its own callback.
    if (requestCode == RC_AUTH_LOGIN ) {
      if(data==null) {
        Log.d(LOGCAT, "no auth intent data");
        respondErr("authentication_error", "data intent is null");
        return;
      }
      AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
      AuthorizationException ex = AuthorizationException.fromIntent(data);
      if (ex != null) {
        Log.d(LOGCAT, "auth exception");
        respondErr("authentication_error", getErrorMessage(ex));
      } else {
        gettokens(response);

      }
      return;
    }


    // Handled exactly like the login result: error in the intent rejects, otherwise the code is
    // exchanged for tokens.
    if (requestCode == RC_AUTH_CHECK ) {
      if (data == null) {
        Log.d(LOGCAT, "no auth intent data");
        respondErr("authentication_error", "data intent is null");
        return;
      }
      AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
      AuthorizationException ex = AuthorizationException.fromIntent(data);
      if (ex != null) {
        Log.d(LOGCAT, "auth exception");
        respondErr("authentication_error", getErrorMessage(ex));
      } else {
        gettokens(response);

      }
      return;
    }


    // resultCode is not checked, so a cancelled logout page also resolves the promise with null.
    if (requestCode == RC_AUTH_LOGOUT ) {
      respondOk(null);
      return;
    }

    // The first RC_VIEW result resumes the pending login or logout; further ones are ignored until
    // the next call clears currentStateRedirected.
    if(requestCode == RC_VIEW) {
      if(currentStateRedirected) {
        return;
      }
      currentStateRedirected = true;
      if(currentState == STATE_IN_LOGIN_PROCESS) {
        authorize();
      } else if(currentState == STATE_IN_LOGOUT_PROCESS) {
        unauthorize();
      }
    }
  }

  /**
   * Prefers errorDescription and falls back to the error code only when the description is null,
   * so the result can be null when both are null.
   */
  private String getErrorMessage(AuthorizationException ex) {
      if(ex.errorDescription == null && ex.error != null) {
        return ex.error;
      }
      return ex.errorDescription;
  }

  /**
   * Missing discovery keys come back from getDocVal as "", so Uri.parse gets an empty string
   * instead of throwing.
   */
  private AuthorizationServiceConfiguration generateLogoutOauthConfiguration(AuthorizationServiceConfiguration currentConf) {
    String logoutEndpoint = getDocVal(currentConf.discoveryDoc.docJson,"end_session_endpoint");
    String tokenEndpoint = getDocVal(currentConf.discoveryDoc.docJson,"token_endpoint");
    return new AuthorizationServiceConfiguration(
      Uri.parse(logoutEndpoint), Uri.parse(tokenEndpoint));
  }

  /**
   * The dialog is static on MainActivity; setting it to null makes repeated calls, from hideSplash
   * and from each token exchange, do nothing.
   */
  private void dismissViewInstance() {
    // dismiss the splash dialog if shown
    if(MainActivity.mSplashDialog != null) {
      MainActivity.mSplashDialog.dismiss();
      MainActivity.mSplashDialog = null;
    }
  }

  /**
   * The value is milliseconds since the epoch, as the Date constructor expects; 0 formats as
   * "1970-01-01T00:00:00Z", always in UTC.
   */
  private String formatTimestamp(Long unixtime) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
      Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(new Date(unixtime));
  }

  /**
   * Any failure, such as a key absent from the discovery document, yields "" so callers never
   * handle a JSON exception.
   */
  private String getDocVal(JSONObject json, String key) {
    try {
      return json.getString(key);
    } catch (Exception e) {
      return "";
    }
  }

  private Uri getFileUri(String filepath) {
    Uri file = Uri.parse(filepath);
    if (file.getScheme() == null) {
      file = Uri.parse("file://" + filepath);
    }
    return file;
  }

  private InputStream getInputStream(String filepath) throws FileNotFoundException {
    Uri file = getFileUri(filepath);
    return reactContext.getContentResolver().openInputStream(file);
  }

  /**
   * Copies in 1024-byte chunks until read returns -1; it closes only its own buffer, so the caller
   * must close inputStream.
   */
  private static byte[] getInputStreamBytes(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    int bufferSize = 1024;
    byte[] buffer = new byte[bufferSize];
    int len = 0;
    try {
      while ((len = inputStream.read(buffer)) != -1) {
        byteBuffer.write(buffer, 0, len);
      }
    } finally {
      try {
        byteBuffer.close();
      } catch (IOException e) {
      }
    }
    return byteBuffer.toByteArray();
  }

  /**
   * Resolves with the whole file as base64 without line breaks; any exception, including a missing
   * file, rejects with code "readfile", and the stream is closed in finally either way.
   */
  @ReactMethod
  public void readFile(String filepath, Promise promise) {
    InputStream inputStream = null;
    try {
      inputStream = getInputStream(filepath);

      byte[] bytes = getInputStreamBytes(inputStream);
      String streamData = Base64.encodeToString(bytes, Base64.NO_WRAP);
      promise.resolve(streamData);

    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("readfile", e.getMessage());

    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
      }
    }
  }


  /**
   * Produces {token:{access,id,refresh,expires}, endpoints:{login,logout,userinfo,register}};
   * expires is left out when the server gave no expiry, and endpoints absent from discovery become
   * "". It reads oauthConfig, which the login and refresh paths have already checked for null.
   */
  private WritableMap mapResponse(TokenResponse response) {
    WritableMap root = Arguments.createMap();
    WritableMap auth = Arguments.createMap();
    WritableMap endpoints = Arguments.createMap();
    auth.putString("access",response.accessToken);
    auth.putString("id",response.idToken);
    auth.putString("refresh",response.refreshToken);
    if(response.accessTokenExpirationTime!=null){
      auth.putString("expires",formatTimestamp(response.accessTokenExpirationTime));
    }
    endpoints.putString("login",getDocVal(oauthConfig.discoveryDoc.docJson,"authorization_endpoint"));
    endpoints.putString("logout",getDocVal(oauthConfig.discoveryDoc.docJson,"end_session_endpoint"));
    endpoints.putString("userinfo",getDocVal(oauthConfig.discoveryDoc.docJson,"userinfo_endpoint"));
    endpoints.putString("register",getDocVal(oauthConfig.discoveryDoc.docJson,"registration_endpoint"));
    root.putMap("token",auth);
    root.putMap("endpoints",endpoints);
    return root;

  }

  /**
   * The exchange runs from a post to the main looper; its callback dismisses the splash first,
   * then settles the promise and disposes the service on both success and failure.
   */
  private void gettokens(final AuthorizationResponse response){

    // Create handler to run on UI thread.
    Handler mHandler = new Handler(Looper.getMainLooper());
    mHandler.post(new Runnable() {
      public void run() {
        // Created inside run and disposed only in the callback, because the request is still in
        // flight when run returns.
        final AuthorizationService authService = new AuthorizationService(reactContext);
        authService.performTokenRequest(
          response.createTokenExchangeRequest(),
          new AuthorizationService.TokenResponseCallback() {
            @Override
            public void onTokenRequestCompleted(
              TokenResponse response, AuthorizationException ex) {

              dismissViewInstance();
              if(response!=null) {
                Log.d(LOGCAT,"auth ok");
                kIdTokenHint = response.idToken;
                respondOk(mapResponse(response));
                authService.dispose();
              } else {
                Log.d(LOGCAT,"acces err");
                respondErr("token_echange_failed",getErrorMessage(ex));
                authService.dispose();
              }
            }
          });
      }
    });

  }

  /**
   * prompt=login asks the user to enter credentials again, and offline_access requests a refresh
   * token. On Lollipop and later the intent is started for RC_AUTH_LOGIN; on older versions
   * createPendingResult delivers the same code, so both paths end in onActivityResult. No browser
   * to handle the request rejects with "nobrowser".
   */
  private void authorize() {
    try {

      Activity activity = getCurrentActivity();

      if(oauthConfig==null) {
        respondErr("nooauthconfg", "nooauthconf");
        return;
      }
      AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
        oauthConfig, kClientId, ResponseTypeValues.CODE, Uri.parse(kRedirectLogin))
        .setScope("openid profile offline_access")
        .setPrompt("login")
        .build();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        AuthorizationService authService = new AuthorizationService(reactContext);
        Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);
        // The service is disposed as soon as the intent is built, since the browser flow continues
        // without it.
        authService.dispose();
        activity.startActivityForResult(authIntent, RC_AUTH_LOGIN);
      } else {
        AuthorizationService authService = new AuthorizationService(activity);

        authService.performAuthorizationRequest(
          authRequest,
          activity.createPendingResult(RC_AUTH_LOGIN, new Intent(), 0));
        authService.dispose();
      }

    } catch (ActivityNotFoundException noBrowser) {
      respondErr("nobrowser", "nobrowser");
    }
  }

  /**
   * Performs a refresh-token grant straight against the token endpoint, with no browser or
   * activity result; unlike gettokens, its callback does not dismiss the splash.
   */
  private void checkSessionFn(final String refresh) {
    try {

      Activity activity = getCurrentActivity();

      if(oauthConfig==null) {
        respondErr("nooauthconfg", "nooauthconf");
        return;
      }

      TokenRequest tokenReq = new TokenRequest.Builder(
        oauthConfig,
        kClientId)
        .setRefreshToken(refresh)
        .setRedirectUri(Uri.parse(kRedirectLogin))
        .setScope("openid profile offline_access")
        .build();



      AuthorizationService authService;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        authService = new AuthorizationService(reactContext);
      } else {
        authService = new AuthorizationService(activity);
      }

      // The callback settles the stored promise and disposes this service on both outcomes,
      // keeping the new id token as the logout hint.
      authService.performTokenRequest(
        tokenReq,
        new AuthorizationService.TokenResponseCallback() {
          @Override
          public void onTokenRequestCompleted(
            TokenResponse response, AuthorizationException ex) {
            if(response!=null) {
              Log.d(LOGCAT,"auth ok");
              kIdTokenHint = response.idToken;
              respondOk(mapResponse(response));
              authService.dispose();
            } else {
              Log.d(LOGCAT,"acces err");
              respondErr("token_echange_failed",getErrorMessage(ex));
              authService.dispose();
            }
          }
        });



    } catch (ActivityNotFoundException noBrowser) {
      respondErr("nobrowser", "nobrowser");
    }
  }


  /**
   * Opens the end-session page via oauthConfigUnauth with id_token_hint and
   * post_logout_redirect_uri, and prompt=none so no login screen appears. Only oauthConfig is
   * null-checked, which is enough because fetch sets both configurations together. The result
   * comes back as RC_AUTH_LOGOUT and resolves with null.
   */
  private void unauthorize() {
    try {
      Activity activity = getCurrentActivity();

      if(oauthConfig==null) {
        respondErr("nooauthconfg", "nooauthconf");
        return;
      }

      Map<String, String> additionalParameters = new HashMap<>();
      additionalParameters.put("id_token_hint", kIdTokenHint);
      additionalParameters.put("post_logout_redirect_uri",kRedirectLogout);

      AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
        oauthConfigUnauth, kClientId, ResponseTypeValues.CODE, Uri.parse(kRedirectLogout))
        .setScope("openid")
        .setPrompt("none")
        .setAdditionalParameters(additionalParameters)
        .build();

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        AuthorizationService authService = new AuthorizationService(reactContext);
        Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);
        authService.dispose();
        activity.startActivityForResult(authIntent, RC_AUTH_LOGOUT);
      } else {
        AuthorizationService authService = new AuthorizationService(activity);

        authService.performAuthorizationRequest(
          authRequest,
          activity.createPendingResult(RC_AUTH_LOGOUT, new Intent(), 0));
        authService.dispose();
      }
    } catch (ActivityNotFoundException noBrowser) {
      noBrowser.printStackTrace();
      respondErr("nobrowser", "nobrowser");
    }
  }



  /**
   * Settles the given promise on the main thread without touching currentPromise or currentState;
   * fetch, show and hide use this instead of respondOk.
   */
  private void respondLater(final Promise promise) {
    // Create handler to run on UI thread.
    Handler mHandler = new Handler(Looper.getMainLooper());
    mHandler.post(new Runnable() {
      public void run() {
        Log.e(LOGCAT,"respond later call");
        promise.resolve(null);
      }
    });
  }

  /**
   * The rejecting counterpart of respondLater, also independent of currentPromise.
   */
  private void rejectLater(final Promise promise, final String reason, final String error) {
    // Create handler to run on UI thread.
    Handler mHandler = new Handler(Looper.getMainLooper());
    mHandler.post(new Runnable() {
      public void run() {
        Log.e(LOGCAT,"reject later call");
        promise.reject(reason,error);
      }
    });
  }


  /**
   * Takes and clears currentPromise before posting, so a second result for the same call finds
   * null and is dropped. currentState is reset only when a promise was pending.
   */
  private void respondOk(final Object obj) {


    final Promise p = this.currentPromise;
    this.currentPromise = null;

    if(p==null) {
      return;
    }

    this.currentState = STATE_NO_PROCESS;

    // Create handler to run on UI thread.
    Handler mHandler = new Handler(Looper.getMainLooper());
    mHandler.post(new Runnable() {
      public void run() {
        p.resolve(obj);
      }
    });
  }

  /**
   * Unlike respondOk, this resets currentState even when there is no pending promise.
   */
  private void respondErr(final String code, final String message) {
    final Promise p = this.currentPromise;

    this.currentPromise = null;
    this.currentState = STATE_NO_PROCESS;

    if(p==null) {
      return;
    }
    // Create handler to run on UI thread.
    Handler mHandler = new Handler(Looper.getMainLooper());
    mHandler.post(new Runnable() {
      public void run() {
        p.reject(code, message);
      }
    });
  }

  private int createViewInstance(final String text) {
    return 1;
  }
  private int createViewWithoutResult(final String text) {
    return 1;
  }


  /**
   * Holds the promise of the running login, logout or checkSession; each new call overwrites it.
   */
  private Promise currentPromise;

  /**
   * ACTION_DIAL opens the dialer with the trimmed number filled in but does not place the call.
   */
  @ReactMethod
  public void launchPhoneApp(final String phone) {
    Intent intent = new Intent(Intent.ACTION_DIAL);
    intent.setData(Uri.parse("tel:"+phone.trim()));
    getCurrentActivity().startActivity(intent);
    return;
  }

  @ReactMethod
  public void launchMailApp(final String mail) {
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("mailto:"+ mail.trim()));
    // The chooser lets the user pick any app that handles mailto, with "Send feedback" as its
    // title.
    getCurrentActivity().startActivity(Intent.createChooser(intent,"Send feedback"));
  }


  /**
   * The intent is limited to the maps package named below; any exception, such as that app being
   * absent, is swallowed, so the call then does nothing.
   */
  @ReactMethod
  public void openMaps(String address)
  {
    Uri uri = Uri.parse("geo:"+address);
    Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
    mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mapIntent.setPackage("com.google.android.apps.maps");
    try
    {
      getCurrentActivity().startActivity(mapIntent);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Lets JavaScript supply the id token that the next logout sends as id_token_hint.
   */
  @ReactMethod
  public void tokenId(final String id) {
    Log.e(LOGCAT,"called set id token");
    kIdTokenHint = id;
  }

  @ReactMethod
  public void hideSplash() {
    // dismiss and kill splash on main react activity
    dismissViewInstance();

  }

  @ReactMethod
  public void showSplash() {
    return;
  }

  /**
   * Keys absent from options keep the previous issuer and client id, but both redirect URIs fall
   * back to "<package name>://oauth2redirect"; with null options nothing changes. It must run
   * before the first fetch, since fetch caches the discovery result and ignores later issuer
   * changes.
   */
  @ReactMethod
  public void config(final ReadableMap options, final ReadableMap labels) {
    this.reactActivity = getCurrentActivity();
    if(options!=null) {
      if(options.hasKey("issuer")) {
        this.kIssuer = options.getString("issuer");
      }
      if(options.hasKey("clientId")) {
        this.kClientId = options.getString("clientId");
      }
      if(options.hasKey("loginredirect")) {
        this.kRedirectLogin = options.getString("loginredirect");
      } else {
        this.kRedirectLogin = this.getReactApplicationContext().getPackageName()+"://oauth2redirect";
      }
      if(options.hasKey("logoutredirect")) {
        this.kRedirectLogout = options.getString("logoutredirect");
      } else {
        this.kRedirectLogout = this.getReactApplicationContext().getPackageName()+"://oauth2redirect";
      }
    }
    if(labels!=null) {
      if(labels.hasKey("login")) {
        this.kLoginText = labels.getString("login");
      }
      if(labels.hasKey("logout")) {
        this.kLogoutText = labels.getString("logout");
      }
      if(labels.hasKey("button")) {
        this.kButtonText = labels.getString("button");
      }
      if(labels.hasKey("welcome")) {
        this.kWelcomeText = labels.getString("welcome");
      }
    }
  }

  /**
   * Returns at once when a configuration is already cached. Otherwise AppAuth loads the issuer's
   * discovery document, and success stores both oauthConfig and the derived logout configuration
   * before resolving with null.
   */
  @ReactMethod
  public void fetch(final Promise promise) {


    if(this.oauthConfig!=null){
      respondLater(promise);
      return;
    }
    this.reactActivity = getCurrentActivity();


    AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(this.kIssuer),
      new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
        @Override
        public void onFetchConfigurationCompleted(
          AuthorizationServiceConfiguration serviceConfiguration,
          AuthorizationException ex) {
          if (serviceConfiguration != null) {
            oauthConfig = serviceConfiguration;
            oauthConfigUnauth = generateLogoutOauthConfiguration(serviceConfiguration);
            respondLater(promise);
          } else if(ex!=null){
            rejectLater(promise,"service_configuration_fetch_error", getErrorMessage(ex));
          } else {
            rejectLater(promise,"service_configuration_fetch_error", "unknown");
          }

        }
      });

  }

  /**
   * Both show and hide resolve with null and do nothing else.
   */
  @ReactMethod
  public void show(final String type, final Promise promise) {
    respondLater(promise);
    return;
  }

  @ReactMethod
  public void hide(final Promise promise) {
    respondLater(promise);
    return;
  }

  /**
   * The promise and state are stored before authorize runs, so an immediate rejection inside
   * authorize, such as a missing configuration, reaches this promise.
   */
  @ReactMethod
  public void login(final Promise promise) {
    Log.e(LOGCAT,"called login");
    this.reactActivity = getCurrentActivity();
    this.currentPromise = promise;
    this.currentState = STATE_IN_LOGIN_PROCESS;
    this.currentStateRedirected = false;

    Log.e(LOGCAT,"without view, log directly");
    authorize();
    return;
  }

  /**
   * Same setup as login, but the refresh happens over the network with no activity result
   * involved.
   */
  @ReactMethod
  public void checkSession(final String refreshtoken, final Promise promise) {
    this.reactActivity = getCurrentActivity();
    this.currentPromise = promise;
    this.currentState = STATE_IN_CHECK_PROCESS;
    this.currentStateRedirected = false;
    checkSessionFn(refreshtoken);
  }

  /**
   * Stores the promise before unauthorize, which rejects at once when fetch has not yet succeeded.
   */
  @ReactMethod
  public void logout(final Promise promise) {
    Log.e(LOGCAT,"called logout");

    this.reactActivity = getCurrentActivity();

    this.currentPromise = promise;
    this.currentState = STATE_IN_LOGOUT_PROCESS;
    this.currentStateRedirected = false;

    unauthorize();
  }


}
