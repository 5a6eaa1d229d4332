/*
 * Answers whether the app's own process is at foreground importance, by scanning the processes
 * reported by ActivityManager for the one named after the package.
 */
package com.dorbefen.locationmanager.client;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Tells whether the app's UI is in the foreground, where it can take the library's events.
 */
public class ClientState {
    private static final ClientState instance = new ClientState();

    public static ClientState getInstance() {
        return instance;
    }

    public boolean isReady(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // A null list from the system counts as not ready.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name is checked; a process with a
            // suffixed name is skipped.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
