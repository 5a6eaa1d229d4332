/*
 * Stand-in for React Native's WritableArray (the React Native host is not part of this repo): a
 * JavaScript array as a module builds it.
 */
package com.facebook.react.bridge;

public interface WritableArray {

  int size();
}
