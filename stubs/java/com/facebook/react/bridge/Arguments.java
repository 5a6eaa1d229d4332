/*
 * Stand-in for React Native's Arguments (the React Native host is not part of this repo): makes
 * the maps and arrays that modules hand to JavaScript.
 */
package com.facebook.react.bridge;

public class Arguments {

  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }
}
