/*
 * Stand-in for React Native's WritableMap (the React Native host is not part of this repo): a
 * JavaScript object as a module builds it.
 */
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {

  void putString(String key, String value);

  void putMap(String key, WritableMap value);
}
