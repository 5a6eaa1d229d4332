/*
 * Decides whether the host app may use the library by matching a key from its manifest meta-data
 * against a digest of a string built from a detected class marker and the package name.
 * isRestricted is the entry point (checkLicense calls it and drops the result): it runs
 * verifyLicense while checkDone is false and caches the outcome in static fields. verifyLicense
 * reads the key through readLicenseKey and hashes through digest. On any failure it calls
 * logError, which writes a boxed log entry and posts an ErrorNotifier to the main-thread Handler.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

public class LicenseChecker {
    private static final String stringOne = Application.decode("");
    private static final String stringTwo = Application.decode("");
    private static final String stringThree = Application.decode("");
    private static final String stringFour = Application.decode("");
    private static final String stringFive = Application.decode("");
    private static final String stringSix = Application.decode("");
    private static final String stringSeven = Application.decode("");
    private static final String stringEight = Application.decode("");
    private static final String stringNine = Application.decode("");
    private static final String stringTen = Application.decode("");
    private static final String stringEleven = Application.decode("");
    private static final String stringTwelve = Application.decode("");
    private static final String stringThirteen = Application.decode("");
    private static final String stringFourteen = Application.decode("");
    private static final String stringFifteen = Application.decode("");
    private static final String stringSixteen = Application.decode("");
    private static final String stringSeventeen = Application.decode("");
    private static final String stringEighteen = Application.decode("");
    private static final String stringNineteen = Application.decode("");

    /**
     * Created on first use by getHandler and bound to the main Looper, so posted notifiers run on
     * the UI thread.
     */
    private static Handler handler;
    /**
     * Set by markChecked at the start of verifyLicense. A failure in a non-debuggable app resets
     * it, so the next isRestricted call verifies again; after a success, or in a debuggable app,
     * the cached result is reused.
     */
    private static boolean checkDone = false;
    /**
     * Set only by readLicenseKey once a non-null key is read, and never cleared afterwards.
     */
    private static boolean hasLicenseKey = false;
    private static boolean licenseValid = false;

    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void checkLicense(Context context) {
        isRestricted(context);
    }

    /**
     * Logs to the console and posts an ErrorNotifier to the main thread.
     */
    private static void logError(Context context, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();
        sb.append(TSLog.header(title + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(message));
        // Debuggable apps get one extra row in the boxed message.
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());

        // Posting rather than running the notifier directly means it runs on the main thread,
        // whichever thread logError was called from.
        ErrorNotifier notifier = new ErrorNotifier(context, title, message);
        getHandler().post(notifier);
    }


    private static boolean isClassPresent(String className) {
        try {
            // Class.forName also initializes a class it finds; errors other than
            // ClassNotFoundException, such as a LinkageError, propagate to the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean hasPrimaryClass() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasSecondaryClass() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasTertiaryClass() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasSingleClass() {
        return isClassPresent(Application.decode(""));
    }

    private static void markChecked() {
        LicenseChecker.checkDone = true;
    }

    /**
     * Check if app is debuggable
     */
    private static boolean isDebuggable(Context context) {

        String packageName   = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            Field flagDebugField;
            int flagDebug;
            int flags;
            try {
                // The debug bit is read by reflection from a static field of ApplicationInfo;
                // getInt on a static field ignores its argument.
                flagDebugField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagDebugField.getInt(flagDebugField);
                flags = appInfo.flags;
                flagDebug = flagDebugField.getInt(flagDebugField);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // The app counts as debuggable when its flags share a bit with that mask, e.g. flags
            // 0b110 and mask 0b010 give a nonzero AND.
            return (flags & flagDebug) != 0;

        } catch (PackageManager.NameNotFoundException e) {}

        return false;
    }
    
    /**
     * Compares a hash built from the package name with the license key from the manifest meta-data.
     */
    private static boolean verifyLicense(Context context) {
        // The class groups are tested in a fixed order (primary, tertiary, secondary, single), and
        // the first group with a present class picks which string is decoded; if none is present,
        // the last default is used.
        String clazz = Application.decode(hasPrimaryClass() ? "" : (hasTertiaryClass() ? "" : (hasSecondaryClass() ? "" : (hasSingleClass() ? "" : ""))));
        String packageName = context.getPackageName();
        String licenseKey = readLicenseKey(context);
        boolean debuggable = isDebuggable(context);

        // The check is marked done before the outcome is known, so each failure path below must
        // clear it for non-debuggable apps; otherwise a failed check would stay cached.
        markChecked();

        if (licenseKey == null) {
            logError(context, Application.decode(""), Application.decode(""));
            if (!debuggable) {
                checkDone = false;
            }
            return false;
        }

        try {
            // The hashed input is the marker string, the package name and decoded separators,
            // joined in this order.
            String input = clazz + Application.decode("") + packageName + Application.decode("") + Application.decode("");
            byte[] digest = digest(input);
            if (digest != null) {
                // BigInteger with signum 1 reads the digest bytes as a non-negative magnitude; the
                // format width is twice the byte count, so a 20-byte digest gives width 40.
                String sig = String.format(Application.decode("") + (digest.length * 2) + Application.decode(""), new BigInteger(1, digest));
                // Case is ignored, so a key written in upper or lower case matches the same
                // digest.
                if (sig.equalsIgnoreCase(licenseKey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(Application.decode(""), TSLog.error(Application.decode("") + e.getMessage()));
        }
        LicenseChecker.logError(context, Application.decode(""), Application.decode("") + licenseKey);
        if (!debuggable) {
            checkDone = false;
        }
        return false;
    }

    /**
     * Returns true if the app is debuggable or a license key was found and verified OK.
     */
    public static boolean isRestricted(Context context) {
        // Verification runs only while checkDone is false, so repeated calls after a cached result
        // cost only the debuggable lookup.
        if (!LicenseChecker.checkDone) {
            LicenseChecker.licenseValid = LicenseChecker.verifyLicense(context);
        }
        // && binds tighter than ||, so the result is debuggable OR (checkDone AND licenseValid AND
        // hasLicenseKey).
        return LicenseChecker.isDebuggable(context) || LicenseChecker.checkDone && LicenseChecker.licenseValid && LicenseChecker.hasLicenseKey;
    }

    /**
     * Hashes the given data through reflection; returns null on failure.
     */
    private static byte[] digest(String data) {
        byte[] digest;
        try {
            // The digest class and its factory and hashing methods are found by decoded names; the
            // factory is invoked as a static method (the receiver is ignored) with a decoded
            // argument.
            Class<?> messageClazz = Class.forName(Application.decode(""));
            Method aggregatorMethod = messageClazz.getMethod(Application.decode(""), String.class);
            Method updateMethod = messageClazz.getMethod(Application.decode(""), byte[].class);
            Object hashObject = aggregatorMethod.invoke(messageClazz, Application.decode(""));
            // The data is turned into bytes in a decoded charset, and the hashing method's result
            // is cast to byte[].
            digest = (byte[]) updateMethod.invoke(hashObject, new Object[] { data.getBytes(Application.decode("")) });
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        }
        return digest;
    }

    private static String readLicenseKey(Context context) {
        String key;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;
            if (metaData == null) {
                return null;
            }

            // Two meta-data keys are tried, and the first wins when both exist; if neither exists,
            // the method returns null.
            if (metaData.containsKey(Application.decode(""))) {
                key = metaData.getString(Application.decode(""));
            } else if (!metaData.containsKey(Application.decode(""))) {
                return null;
            } else {
                key = metaData.getString(Application.decode(""));
            }
            // A value stored under the key that is not a string comes back as null from getString
            // and counts as no key.
            if (key == null) {
                return null;
            }
            hasLicenseKey = true;
            return key;

        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found is reported through logError and treated as having no
            // key.
            logError(context, Application.decode(""), e.getMessage());
            return null;
        }
    }
}
