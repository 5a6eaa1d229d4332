/*
 * Hosts the React Native app and shows a non-cancelable splash dialog while the root view is
 * created. The dialog is kept in static mSplashDialog so AppAuthManager can dismiss it after a
 * token exchange or on hideSplash. Activity results go first to the React superclass and then to
 * MainApplication's callback manager, each in its own try block so that one failure does not keep
 * the other from running.
 */
package com.pridadex.sugarloafmountainresort;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactFragmentActivity;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

public class MainActivity extends ReactFragmentActivity {

  /**
   * Static so AppAuthManager can reach it without an activity reference; set here and cleared on
   * dismissal.
   */
  public static Dialog mSplashDialog;
  public static MainActivity mActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    mActivity = this;
    super.onCreate(savedInstanceState);
  }


  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      Log.d("ReactNative", String.format("onActivityResult request code %d resultCode %d", requestCode, resultCode));
      try
      {
        // The React superclass passes the result on to modules registered as activity event
        // listeners, such as AppAuthManager.
        super.onActivityResult(requestCode, resultCode, data);
      }
      catch (Exception e)
      {
        Log.d("ReactNative", String.format("onActivityResult request code %d resultCode %d", requestCode, resultCode));
        Log.d("ReactNative", "super on activity result exception...");
        e.printStackTrace();
      }
      try
      {
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
      }
      catch (Exception e)
      {
        Log.d("ReactNative", "callback manager onactivityresult exception");
        e.printStackTrace();
      }

  }



  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Zentaro";
  }

  /**
   * Returns the {@link ReactActivityDelegate}, whose root view creation also shows the splash
   * dialog.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        try {

          // here we set splash screen
          mSplashDialog = new Dialog(MainActivity.this,  R.style.SplashTheme);
          mSplashDialog.setContentView(R.layout.launch_screen);
          mSplashDialog.setCancelable(false);
          mSplashDialog.show();

        } catch (Exception e) {}

        // If the gesture-handler root view cannot be built, a plain React root view is used
        // instead.
        try {
          return new RNGestureHandlerEnabledRootView(MainActivity.this);
        } catch (Exception e) {
          return super.createRootView();
        }
      }
    };
  }
}
