/*
 * Stand-in for React Native's WritableNativeArray (the React Native host is not part of this
 * repo): a WritableArray kept in an ArrayList instead of native memory.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
}
