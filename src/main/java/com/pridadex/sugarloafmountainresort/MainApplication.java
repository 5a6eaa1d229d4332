/*
 * The Application class. It creates one ReactNativeHost whose single package supplies two native
 * modules, and it initializes an SDK in onCreate. The static CallbackManager is created once, when
 * the class loads, and is handed out through getCallbackManager.
 */
package com.pridadex.sugarloafmountainresort;

import android.app.Application;

import com.facebook.CallbackManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.zentaro.WearlynxInitializer;
import com.zentaro.WearlynxModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's native modules with React Native and owns the callback manager that
 * MainActivity hands each activity result to.
 */
public class MainApplication extends Application implements ReactApplication {

  /**
   * Static, so every caller shares this one manager for the life of the process.
   */
  private static final CallbackManager mCallbackManager = CallbackManager.Factory.create();

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Collections.<ReactPackage>singletonList(new ReactPackage() {
        @Override
        public List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext) {
          // getCurrentActivity is read when the modules are built and can be null if no Activity
          // is attached at that moment.
          return Arrays.<ReactContextBaseJavaModule>asList(
            new AppAuthManager(reactContext),
            new WearlynxModule(reactContext, MainApplication.this, reactContext.getCurrentActivity()));
        }
      });
    }
  };

  protected static CallbackManager getCallbackManager() {
    return mCallbackManager;
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    WearlynxInitializer.initializeWearlynxSDK(this, null);
  }
}
