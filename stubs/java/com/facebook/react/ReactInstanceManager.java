/*
 * Stand-in for React Native's ReactInstanceManager (the React Native host is not part of this
 * repo): creates the ReactApplicationContext, registers and initializes each package's native
 * modules, and passes the host activity's lifecycle, new intents and results on to the context.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

public class ReactInstanceManager {

  private final ReactApplicationContext mReactContext;

  /**
   * Builds the context at once, so it is never null; React Native builds it in the background and
   * gives null until then.
   */
  public ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mReactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (ReactContextBaseJavaModule module : reactPackage.createNativeModules(mReactContext)) {
        mReactContext.registerNativeModule(module);
      }
    }
    for (ReactContextBaseJavaModule module : mReactContext.getNativeModules()) {
      module.initialize();
    }
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mReactContext;
  }

  public void onHostResume(Activity activity) {
    mReactContext.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    mReactContext.onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    mReactContext.onHostDestroy();
  }

  public void onNewIntent(Intent intent) {
    mReactContext.onNewIntent(intent);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    mReactContext.onActivityResult(activity, requestCode, resultCode, data);
  }
}
