/*
 * Stand-in for React Native's Callback (the React Native host is not part of this repo): a
 * JavaScript function that a module calls back with its answer.
 */
package com.facebook.react.bridge;

public interface Callback {

  void invoke(Object... args);
}
