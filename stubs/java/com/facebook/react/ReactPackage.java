/*
 * Stand-in for React Native's ReactPackage (the React Native host is not part of this repo): hands
 * the host the native modules it registers.
 */
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

public interface ReactPackage {

  List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext);
}
