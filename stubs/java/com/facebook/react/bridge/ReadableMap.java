/*
 * Stand-in for React Native's ReadableMap (the React Native host is not part of this repo): a
 * JavaScript object as a module reads it.
 */
package com.facebook.react.bridge;

public interface ReadableMap {

  boolean hasKey(String name);

  String getString(String name);

  ReadableMap getMap(String name);
}
