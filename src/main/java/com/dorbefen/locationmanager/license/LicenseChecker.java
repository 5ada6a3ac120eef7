/*
 * Decides whether the app is licensed by comparing a hash built from its package name with a value
 * stored in its manifest metadata, and reports failures in the log and on screen. isLicensed runs
 * verifyLicense once and caches the outcome in static flags. verifyLicense picks a salt according
 * to which of several classes can be loaded, reads the metadata, and tries the full package name
 * and then, for some names, the name without its last segment. A debuggable build is always
 * reported as licensed, and a failed check on any other build is run again on the next call.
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
import com.dorbefen.locationmanager.util.ErrorDisplayTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker {
    private static final String markerA = Application.decode("");
    private static final String markerB = Application.decode("");
    private static final String markerC = Application.decode("");
    private static final String markerD = Application.decode("");
    private static final String markerE = Application.decode("");
    private static final String markerF = Application.decode("");
    private static final String markerG = Application.decode("");
    private static final String markerH = Application.decode("");
    private static final String markerI = Application.decode("");
    private static final String markerJ = Application.decode("");
    private static final String markerK = Application.decode("");
    private static final String markerL = Application.decode("");
    private static final String markerM = Application.decode("");
    private static final String markerN = Application.decode("");
    private static final String markerO = Application.decode("");
    private static final String markerP = Application.decode("");
    private static final String markerQ = Application.decode("");
    private static final String markerS = Application.decode("");
    private static final String markerT = Application.decode("");
    private static final String markerU = Application.decode("");
    private static final String markerV = Application.decode("");

    private static final List<String> knownPackageParts = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    /**
     * Created by getMainHandler on first use and kept for the life of the process.
     */
    private static Handler mainHandler;
    /**
     * Set before the metadata is checked and cleared again after a failure unless the app is
     * debuggable, so only a failing non-debuggable build runs the check again.
     */
    private static boolean verified = false;
    /**
     * Set by readLicenseMetadata once a value is found and never cleared.
     */
    private static boolean metadataFound = false;
    private static boolean licensed = false;

    public static void checkLicense(Context context) {
        isLicensed(context);
    }
    /**
     * Walks the same six-way chain of class checks as verifyLicense, in the same order, so it
     * returns the salt that verifyLicense would use in the same process.
     */
    public static String getVerificationKey() {
        String environment;
        if (hasEmulatorMarkers()) {
            environment = "";
        } else if (hasStubClass()) {
            environment = "";
        } else if (hasPackageMarkers()) {
            environment = "";
        } else if (hasHookMarkers()) {
            environment = "";
        } else if (hasRootMarkers()) {
            environment = "";
        } else {
            environment = "";
        }
        return Application.decode(environment);
    }

    /**
     * A debuggable app passes even when verifyLicense failed. Otherwise all three flags must be
     * true, and a failed check leaves verified false so the next call runs verifyLicense again.
     */
    public static boolean isLicensed(Context context) {
        if (!verified) {
            licensed = verifyLicense(context);
        }
        return isDebuggable(context) || (verified && licensed && metadataFound);
    }

    private static boolean verifyLicense(Context context) {
        String environment;
        if (hasEmulatorMarkers()) {
            environment = "";
        } else if (hasStubClass()) {
            environment = "";
        } else if (hasPackageMarkers()) {
            environment = "";
        } else if (hasHookMarkers()) {
            environment = "";
        } else if (hasRootMarkers()) {
            environment = "";
        } else {
            environment = "";
        }
        // The first class check that succeeds chooses the salt, so the order of the chain sets
        // which salt wins when several of these classes can be loaded.
        String salt = Application.decode(environment);

        String packageName = context.getPackageName();
        String licenseData = readLicenseMetadata(context);
        boolean debuggable = isDebuggable(context);
        // Set before the checks below so that a debuggable build keeps verified true after a
        // failure and is not checked again.
        markVerified();

        if (licenseData == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            if (!debuggable) {
                verified = false;
            }
            return false;
        }

        try {
            if (matchesDigest(packageName, salt, licenseData)) {
                return true;
            }

            // Retry without the last package segment when it is one of the known suffixes
            String[] segments = packageName.split(Application.decode(""));
            // split takes a regular expression, and a name with no delimiter gives one segment,
            // the whole name.
            String lastSegment = segments[segments.length - 1];
            if (knownPackageParts.contains(lastSegment)) {
                // For example, three segments whose last is in knownPackageParts leave the first
                // two, which are joined back with the decoded delimiter.
                String[] trimmed = Arrays.copyOf(segments, segments.length - 1);
                if (matchesDigest(join(Arrays.asList(trimmed), Application.decode("")), salt, licenseData)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception during matching is logged, and control then falls through to the
            // failure report below.
            String msg = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), msg);
        }

        // The failure message includes the stored metadata value so that it shows up in the log
        // and in the on-screen error.
        String errorMessage = Application.decode("") + licenseData;
        reportError(context, Application.decode(""), errorMessage);
        if (!debuggable) {
            verified = false;
        }
        return false;
    }

    private static void markVerified() {
        verified = true;
    }

    private static String readLicenseMetadata(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData == null) {
                return null;
            }

            String licenseValue = null;
            // The first key found wins. If that key holds no string, getString gives null and the
            // second key is not tried.
            if (metaData.containsKey(Application.decode(""))) {
                licenseValue = metaData.getString(Application.decode(""));
            } else if (metaData.containsKey(Application.decode(""))) {
                licenseValue = metaData.getString(Application.decode(""));
            }

            // metadataFound stays false when neither key gives a string value.
            if (licenseValue == null) {
                return null;
            }

            metadataFound = true;
            return licenseValue;
        } catch (PackageManager.NameNotFoundException e) {
            // Reports the error and returns null, which verifyLicense treats the same as missing
            // metadata.
            reportError(context, Application.decode(""), e.getMessage());
            return null;
        }
    }

    /**
     * Puts the delimiter only between items, so an empty list gives an empty string and a single
     * item comes back unchanged.
     */
    private static String join(List<String> items, String delimiter) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (first) {
                first = false;
            } else {
                builder.append(delimiter);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Builds a boxed text block, adding one more row for debuggable builds, and writes it to the
     * error log. The on-screen display is posted to the main looper so that it runs on the UI
     * thread whichever thread reported the error.
     */
    private static void reportError(Context context, String title, String message) {
        StringBuffer buffer = new StringBuffer();
        String packageName = context.getPackageName();
        buffer.append(TSLog.header(title + Application.decode("") + packageName));
        buffer.append(TSLog.boxRow(message));
        if (isDebuggable(context)) {
            buffer.append(TSLog.boxRow(Application.decode("")));
        }
        buffer.append(Application.decode(""));
        Log.e(Application.decode(""), buffer.toString());
        getMainHandler().post(new ErrorDisplayTask(context, title, message));
    }

    /**
     * Any failure to look up the package or the flag field counts as not debuggable.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                // The flag constant is read by reflection from ApplicationInfo
                Field flagsField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagsField.getInt(flagsField);
                // The field's value is used as a bit mask against the application's flags, and any
                // set bit means debuggable.
                return (appInfo.flags & flagsField.getInt(flagsField)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Class.forName also initializes the class it finds. Only ClassNotFoundException is caught
     * here, so any other error propagates to the caller.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Compares the hex digest of the salted package name with the stored value
    private static boolean matchesDigest(String packageName, String salt, String stored) {
        // The salt, the package name and three decoded pieces are joined in a fixed order, and any
        // change to that order changes the digest.
        String input = salt + Application.decode("") + packageName + Application.decode("") + Application.decode("");
        byte[] hash = computeHash(input);
        // A null hash means computeHash failed, which counts as no match.
        if (hash == null) {
            return false;
        }

        // Twice the byte count is the number of hex digits, so a 32-byte hash gives a width of 64
        // and leading zero bytes are kept as zeros.
        String format = Application.decode("") + hash.length * 2 + Application.decode("");
        // The signum of 1 makes BigInteger read the bytes as a positive magnitude, so a hash whose
        // first byte has its high bit set does not print as negative.
        String computedHex = String.format(format, new BigInteger(1, hash));
        return computedHex.equalsIgnoreCase(stored);
    }

    /**
     * Loads the hashing class, looks up its instance factory and digest methods, and runs them
     * through reflection on the input encoded with a decoded charset name. Any failure is logged
     * and gives null.
     */
    private static byte[] computeHash(String input) {
        try {
            Class<?> digestClass = Class.forName(Application.decode(""));
            Method getInstance = digestClass.getMethod(Application.decode(""), new Class[]{ String.class });
            Method digest = digestClass.getMethod(Application.decode(""), new Class[]{ byte[].class });
            // The factory is called as a static method, so the target object passed to invoke is
            // ignored.
            Object instance = getInstance.invoke(digestClass, Application.decode(""));
            return (byte[]) digest.invoke(instance, new Object[]{ input.getBytes(Application.decode("")) });
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
        }
        return null;
    }

    /**
     * Each has…Markers check below only tests whether one or two classes, named by decoded
     * strings, can be loaded.
     */
    private static boolean hasStubClass() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasPackageMarkers() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasEmulatorMarkers() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static boolean hasRootMarkers() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasHookMarkers() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    /**
     * The handler is created on the first call, bound to the main looper, and reused after that.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }
}
