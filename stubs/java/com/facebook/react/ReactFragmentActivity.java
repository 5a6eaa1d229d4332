/*
 * Stand-in for React Native's ReactFragmentActivity (the React Native host is not part of this
 * repo): a plain Activity that hands its lifecycle, new intents and activity results to the
 * ReactActivityDelegate it creates.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import javax.annotation.Nullable;

public abstract class ReactFragmentActivity extends Activity {

  private final ReactActivityDelegate mDelegate;

  protected ReactFragmentActivity() {
    mDelegate = createReactActivityDelegate();
  }

  protected @Nullable String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDelegate.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    mDelegate.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Calls super every time; React Native calls it only when no React instance took the intent.
    super.onNewIntent(intent);
    mDelegate.onNewIntent(intent);
  }
}
