/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in SDK, not part of this repo). The app
 * registers no callbacks with it, so it handles no activity result: it logs each one it is asked
 * about and answers false.
 */
package com.facebook;

import android.content.Intent;
import android.util.Log;

public interface CallbackManager {

  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  class Factory {

    public static CallbackManager create() {
      return (requestCode, resultCode, data) -> {
        Log.d("CallbackManager", "no callback for request code " + requestCode);
        return false;
      };
    }
  }
}
