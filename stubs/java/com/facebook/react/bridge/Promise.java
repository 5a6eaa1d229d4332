/*
 * Stand-in for React Native's Promise (the React Native host is not part of this repo): how a
 * module settles the JavaScript promise of a call.
 */
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface Promise {

  void resolve(@Nullable Object value);

  void reject(String code, String message);
}
