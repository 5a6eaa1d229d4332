/*
 * Supplies a React Native module whose bridge methods do no work. Setup and display methods have
 * empty bodies. The data queries at once call the success callback with an empty array or map and
 * never call the error callback. The constructor hands only the React context to the base class
 * and keeps neither the Application nor the Activity.
 */
package com.zentaro;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Disabled stand-in for the Wearlynx bridge: every method answers with empty data or does nothing.
 */
public class WearlynxModule extends ReactContextBaseJavaModule  {

    public WearlynxModule(final ReactApplicationContext reactContext,
                          final Application application,
                          final Activity activity) {
        super(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        HashMap<String, Object> constants = new HashMap<>();
        // JavaScript receives this single constant, whose value equals its key.
        constants.put("DISABLED", "DISABLED");

        return constants;
    }

    @ReactMethod
    public void configure() {
    }

    @ReactMethod
    public void setToken(final String token) {
    }

    /**
     * Neither callback is ever invoked, so script code waiting on a reply receives none.
     */
    @ReactMethod
    public void register(final String firstName,
                         final String lastName,
                         final String email,
                         final String wearlynxId,
                         final Callback callback,
                         final Callback errorCallback) {
    }

    @ReactMethod
    public void showSkiTracking() {
    }

    @ReactMethod
    public void showSkiTrackingMessages() {
    }

    @ReactMethod
    public void getAllGroups(final Callback callback, final Callback errorCallback) {
        // The success callback runs synchronously with an empty array, so each call gets exactly
        // one reply.
        callback.invoke(Arguments.createArray());
    }

    @ReactMethod
    public void getTodayData(final Callback callback, final Callback errorCallback) {
        // An empty map stands for no data; getSeasonData answers the same way.
        callback.invoke(new WritableNativeMap());
    }

    @ReactMethod
    public void getSeasonData(final Callback callback, final Callback errorCallback) {
        callback.invoke(new WritableNativeMap());
    }


    /**
     * @return the name of this module. This will be the name used to {@code require()} this module
     * from javascript.
     */
    @Override
    public String getName() {
        return "";
    }
}
