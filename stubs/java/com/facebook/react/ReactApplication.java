/*
 * Stand-in for React Native's ReactApplication (the React Native host is not part of this repo).
 */
package com.facebook.react;

public interface ReactApplication {

  ReactNativeHost getReactNativeHost();
}
