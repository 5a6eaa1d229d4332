/*
 * Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView (not part of this
 * repo): the root view that the app's component runs in. Without the JavaScript side there are no
 * gestures to route, so it is a plain ReactRootView.
 */
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {

  public RNGestureHandlerEnabledRootView(Context context) {
    super(context);
  }
}
