/*
 * Decides whether one plugin is enabled for the running app, and loads plugin classes by
 * reflection. The enable path stores a plugin id in TSConfig, reads it back, maps it to a
 * meta-data key, hashes that key with the app's package name and compares the digest text with the
 * value stored under the key in the app's meta-data. If that check fails, a debuggable app is
 * enabled anyway. Both answers are cached on the one shared instance: a true result is never
 * re-checked, while a false one is checked again on each call.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for verifying whether or not a plugin is available.
 */
public class a {
    /**
     * The only plugin id the code acts on; it is also the sole key put into map b.
     */
    public static final int a = 1;
    private static final String c = Application.l("");
    private static final String d = Application.l("");
    private static final String e = Application.l("");

    /**
     * Shared instance, created on first use by a() through b().
     */
    private static a f;

    /**
     * Maps plugin ids to the class names that c() loads; the static block fills it once with a
     * single entry for id 1.
     */
    private static final Map<Integer,String> b;

    /**
     * Cached enabled state; once true, a(Context) returns it without running any check.
     */
    private Boolean g = false;
    /**
     * Three-state cache for the debuggable check: null means not yet computed, after which the
     * first answer is kept.
     */
    private Boolean h = null;

    static {
        b = new HashMap<Integer,String>();
        b.put(1, Application.l(""));
    }

    /**
     * The null test here is unsynchronized; b() is synchronized and tests again, so concurrent
     * first calls still produce a single instance.
     */
    public static a a() {
        if (f == null) {
            f = b();
        }
        return f;
    }

    private void a(String name, String pkg) {
        TSLog.logger.error(TSLog.error(name + Application.l("") + pkg));
    }

    /**
     * Returns true only when the meta-data value for pkg matches, ignoring case, the digest text
     * computed below; every failure logs through a(String, String) and returns false.
     */
    private boolean a(Context context, String pkg) {
        String packageName   = context.getPackageName();

        // Null covers a missing meta-data bundle, a missing key or a failed package lookup, so no
        // hashing is tried.
        String encoded = b(context, pkg);
        if (encoded == null) {
            a(Application.l("") + pkg, Application.l("") + pkg + Application.l(""));
            return false;
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.l(""));
        } catch (Exception e) {a(Application.l("") + pkg, packageName);
            return false;
        }

        // Hash the key together with the package name and compare it with the meta-data value.
        try {
            // The key, the package name and fixed parts are joined in this order; changing the
            // order or any part changes the digest, so existing meta-data values would stop
            // matching.
            String checksum = pkg + Application.l("") + packageName + Application.l("") + Application.l("");
            byte[] digest   = md.digest(checksum.getBytes(Application.l("")));
            // BigInteger(1, digest) reads the bytes as a positive number, so a high first byte
            // can't make it negative; the width part is two characters per byte, e.g. 64 for a
            // 32-byte digest.
            String computed = String.format(Application.l("") + (digest.length * 2) + Application.l(""), new BigInteger(1, digest));
            if (computed.equalsIgnoreCase(encoded)) {
// Signature encoded in the AndroidManifest.xml meta-data matches computed value.
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.l("")));
        }
        a(Application.l("") + pkg, packageName);
        return false;
    }
    private static synchronized a b() {
        if (f == null) {
            f = new a();
        }
        return f;
    }

    /**
     * Looks up the string under key pkg in this app's own meta-data.
     */
    private String b(Context context, String pkg) {
        String encoded;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData == null) return null;
            encoded = applicationInfo.metaData.getString(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (encoded == null) {
// no meta-data value for this key
            return null;
        }
        return encoded;
    }

    /**
     * Tests the app's flags against an int read by reflection from a static field of
     * ApplicationInfo; lookup errors count as not debuggable and are cached just like a real
     * answer.
     */
    private boolean b(Context context) {
        if (h != null) { return h; }
        String packageName = context.getPackageName();
        try {
            Field FLAG_DEBUGGABLE = ApplicationInfo.class.getDeclaredField(Application.l(""));
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            // For a static field the getInt argument is ignored, so passing the Field itself
            // works.
            int flags = FLAG_DEBUGGABLE.getInt(FLAG_DEBUGGABLE);
            // Any shared bit gives true, e.g. flags 0x3 with bit 0x2 gives 0x2, which is nonzero.
            h = (appInfo.flags & flags) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            h = false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            h = false;
        } catch (PackageManager.NameNotFoundException e) {
            h = false;
        }
        return h;
    }

    /**
 * Call a plugin via reflection.
  */
    private void c(Context context, String pluginClassname) {
        // A null class name, as b.get returns for an unknown id, makes Class.forName throw
        // NullPointerException, which the last catch logs and swallows.
        try {
            Class pluginClazz = Class.forName(pluginClassname);
            Class[] parameterTypeClasses = { Context.class };
            Method getInstanceMethod = pluginClazz.getMethod(Application.l(""), parameterTypeClasses);
            Method initMethod = pluginClazz.getMethod(Application.l(""));
            Object[] args = { context };
            // The class object is passed as the receiver; for a static method Java ignores it, and
            // the returned instance then receives the no-argument call.
            Object instance = getInstanceMethod.invoke(pluginClazz, args);
            initMethod.invoke(instance);
        } catch (ClassNotFoundException e) {
            Log.e(Application.l(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.l(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.l(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.l(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.l(""), e.toString());
        }
    }

    /**
 * Stores the plugin for the passed-in id in the config and checks whether it is enabled.
  * @param context
  * @param plugin
  */
    public void a(Context context, int plugin) {
        // Any other id is ignored: nothing is stored and no check runs.
        if (plugin == a) {
            TSConfig config = TSConfig.getInstance(context);
            config.setPluginForEvent(plugin, Application.l(""));
            // Runs the check at once; its result is not returned here but stays cached in g.
            this.a(context);
        }
    }

    public void a(Context context, JSONObject plugins) {
        Iterator<String> it = plugins.keys();
        while(it.hasNext()) {
            String key = it.next();
            try {
                // A value that isn't an int throws, is logged, and the loop goes on with the next
                // key.
                Integer pluginId = plugins.getInt(key);
                c(context, b.get(pluginId));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean a(Context context) {
        if (!g) {
            TSConfig config = TSConfig.getInstance(context);

            // A stored id of zero or less skips the meta-data check and leaves only the debug
            // fallback.
            int plugin = config.getPluginForEvent(Application.l(""));

            if (plugin > 0) {
                String pkg = null;
                if (plugin == a) {
                    pkg = Application.l("");
                }
                if (pkg != null) {
                    this.g = this.a(context, pkg);
                }
            }

// If not enabled and in developer debug-mode, enable anyway.
            if (!g && this.b(context)) {
                g = true;
            }
        }

        return g;
    }
}
