/*
 * Stand-in for React Native's LifecycleEventListener (the React Native host is not part of this
 * repo).
 */
package com.facebook.react.bridge;

public interface LifecycleEventListener {

  void onHostResume();

  void onHostPause();

  void onHostDestroy();
}
