/*
 * Stand-in for React Native's ReactMethod (the React Native host is not part of this repo): marks
 * a module method that JavaScript may call.
 */
package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
