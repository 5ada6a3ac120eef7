package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    public static final int c = 1;

    // Plugin class names by event id; the classes are loaded via reflection.
    private static final Map<Integer, String> d = new HashMap<>();

    private static final String e = Application.guFmnyE("");
    private static final String f = Application.guFmnyE("");
    private static final String g = Application.guFmnyE("");

    private static final List<String> i = Arrays.asList(
            Application.guFmnyE(""),
            Application.guFmnyE(""),
            Application.guFmnyE(""),
            Application.guFmnyE(""),
            Application.guFmnyE(""),
            Application.guFmnyE(""),
            Application.guFmnyE("")
    );

    static {
        d.put(c, Application.guFmnyE(""));
    }

    private static a h;

    /**
     * Cached result of the application flag check.
     **/
    private Boolean b = null;

    /**
     * Result of the plugin check; once true it is kept.
     */
    private Boolean a = false;

    public static a a() {
        if (h == null) {
            h = b();
        }

        return h;
    }

    /**
     * Read application metadata by a given key.
     *
     * @param context      Application context
     * @param InfoFlagMeta metadata key
     * @return metadata value
     */
    private String a(Context context, String InfoFlagMeta) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String value = (bundle == null) ? null : bundle.getString(InfoFlagMeta);

            if (value == null) {
                return null;
            }

            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Join a List of strings using a delimiting character.
     *
     * @param pieces    List of strings to join.
     * @param delimiter delimiting character.
     * @return joined string.
     */
    private static String a(List<String> pieces, String delimiter) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String piece : pieces) {
            if (first) {
                first = false;
            } else {
                builder.append(delimiter);
            }
            builder.append(piece);
        }
        return builder.toString();
    }

    /**
     * Log an error.
     *
     * @param pluginID String describing the plugin in question.
     * @param appID    further detail, usually the app id.
     */
    private void a(String pluginID, String appID) {
        TSLog.logger.error(TSLog.error(pluginID + Application.guFmnyE("") + appID));
    }

    /**
     * Verify a plugin digest.
     *
     * @param appID          String identifying the app or app variant.
     * @param metaKey        metadata key of the plugin in question.
     * @param providedDigest hex digest read from the metadata.
     * @return true on a match, otherwise false.
     */
    private boolean a(String appID, String metaKey, String providedDigest) {
        MessageDigest encoder;
        try {
            encoder = MessageDigest.getInstance(Application.guFmnyE(""));
        } catch (Exception e) {
            a(Application.guFmnyE("") + metaKey, appID);

            return false;
        }

        try {
            byte[] hash = encoder.digest((metaKey + Application.guFmnyE("") + appID + Application.guFmnyE("") + Application.guFmnyE("")).getBytes(Application.guFmnyE("")));
            final String exactAppAPIKey = String.format(Application.guFmnyE("") + hash.length * 2 + Application.guFmnyE(""), new BigInteger(1, hash));
            if (exactAppAPIKey.equalsIgnoreCase(providedDigest)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.guFmnyE("")));
        }

        return false;
    }

    /**
     * Creates the singleton instance under synchronization.
     */
    private static synchronized a b() {
        if (h == null) {
            h = new a();
        }

        return h;
    }

    /**
     * Load a given plugin class, obtain an instance from its static Context factory method
     * and invoke a no-argument method on that instance.
     *
     * @param context Application context.
     * @param name    Fully qualified name of the plugin class.
     */
    private void b(Context context, String name) {
        try {
            Class<?> plugin = Class.forName(name);

            Method factory = plugin.getMethod(Application.guFmnyE(""), new Class[]{Context.class});

            String instanceMethodName = Application.guFmnyE("");

            Method instanceMethod = plugin.getMethod(instanceMethodName);

            Object pluginInstance = factory.invoke(plugin, context);

            instanceMethod.invoke(pluginInstance);
        } catch (ClassNotFoundException e) {
            Log.e(Application.guFmnyE(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.guFmnyE(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.guFmnyE(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.guFmnyE(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.guFmnyE(""), e.toString());
        }
    }

    /**
     * Checks the application's flags against a flag constant read reflectively
     * from ApplicationInfo. The result is cached.
     *
     * @param context app context.
     * @return true if the flag is set, otherwise false.
     */
    private boolean b(Context context) {
        if (b != null) {
            return b;
        }

        ApplicationInfo application = null;
        int appFlags = 0;
        String appId = context.getPackageName();
        try {
            Field flags = ApplicationInfo.class.getDeclaredField(Application.guFmnyE(""));
            application = context.getPackageManager().getApplicationInfo(appId, 0);
            appFlags = flags.getInt(flags);
        } catch (PackageManager.NameNotFoundException ex) {
            b = false;
            return b;
        } catch (NoSuchFieldException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
            b = false;
            return b;
        } catch (IllegalAccessException ex) {
            TSLog.logger.error(TSLog.error(ex.getMessage()));
            b = false;
            return b;
        }

        boolean result = (application.flags & appFlags) != 0;

        b = result;

        return b;
    }

    /**
     * Checks the digest stored in the application metadata under the given key
     * against the package name, also without a known trailing suffix.
     *
     * @param context Application context.
     * @param name    metadata key of the plugin.
     * @return true on a match, otherwise false.
     */
    private boolean c(Context context, String name) {
        String appID = context.getPackageName();
        String metaKey = a(context, name);

        if (metaKey == null) {
            a(Application.guFmnyE("") + name, Application.guFmnyE("") + name + Application.guFmnyE(""));
            return false;
        }

        try {
            if (a(appID, name, metaKey)) {
                return true;
            }

            String[] appVariants = appID.split(Application.guFmnyE(""));
            String suffix = appVariants[appVariants.length - 1];
            if (i.contains(suffix)) {
                appID = a(Arrays.asList(Arrays.copyOf(appVariants, appVariants.length - 1)), Application.guFmnyE(""));

                if (a(appID, name, metaKey)) {
                    return true;
                }
            }

        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.guFmnyE("")));
        }

        a(Application.guFmnyE("") + name, appID);

        return false;
    }

    /**
     * Records the plugin for the given event in the config and re-runs the plugin check.
     *
     * @param context Application context.
     * @param event event that triggers a plugin.
     */
    public void a(Context context, int event) {
        if (event == c) {
            TSConfig config = TSConfig.getInstance(context);
            config.setPluginForEvent(c, Application.guFmnyE(""));
            a(context);
        }
    }

    /**
     * Attempt to load a given list of plugins.
     *
     * @param context Application context.
     * @param list plugins identified by the event ids mapped to plugin class names.
     */
    public void a(Context context, JSONObject list) {
        Iterator<String> keys = list.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                int value = list.getInt(key);
                b(context, d.get(value));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the plugin check for the configured event, falling back to the application flag check.
     *
     * @param context Application context.
     * @return true if a check passed, otherwise false.
     */
    public boolean a(Context context) {
        if (!a) {
            int event = TSConfig.getInstance(context).getPluginForEvent(Application.guFmnyE(""));
            String plugin = null;
            if (event > 0) {
                switch (event) {
                    case 1:
                        plugin = Application.guFmnyE("");
                        break;
                }

                if (plugin != null) {
                    a = c(context, plugin);
                }
            }

            if (!a && b(context)) {
                a = true;
            }
        }

        return a;
    }
}
