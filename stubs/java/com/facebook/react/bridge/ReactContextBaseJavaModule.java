/*
 * Stand-in for React Native's ReactContextBaseJavaModule (the React Native host is not part of
 * this repo): a native module bound to the ReactApplicationContext it was created with.
 */
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

import javax.annotation.Nullable;

public abstract class ReactContextBaseJavaModule {

  private final ReactApplicationContext mReactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  public abstract String getName();

  public @Nullable Map<String, Object> getConstants() {
    return null;
  }

  public void initialize() {
  }

  public void onCatalystInstanceDestroy() {
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return mReactApplicationContext;
  }

  protected final @Nullable Activity getCurrentActivity() {
    return mReactApplicationContext.getCurrentActivity();
  }
}
