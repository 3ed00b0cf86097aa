/*
 * Decides whether the host app may use this library by reading a key from the app's manifest
 * meta-data and comparing it with a hex hash built from a marker string and the package name. The
 * marker is picked by probing for classes by name in a fixed order. isLicensed runs verifyLicense
 * only while checkDone is false and keeps the outcome in the static flags checkDone, licenseValid
 * and hasMetaKey. Failures are logged and shown through an ErrorNotifier posted to the main
 * thread, and a debuggable app counts as licensed whatever its key.
 */
package com.dorbefen.locationmanager.licensing;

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
import java.util.Arrays;
import java.util.List;

public class LicenseVerifier {

    /**
     * Created on the first getHandler call and bound to the main looper, so posted notifiers run
     * on the UI thread.
     */
    private static Handler mainHandler;

    private static final String textA = Application.decode("");
    private static final String textB = Application.decode("");
    private static final String textC = Application.decode("");
    private static final String textD = Application.decode("");
    private static final String textE = Application.decode("");
    private static final String textF = Application.decode("");
    private static final String textG = Application.decode("");
    private static final String textH = Application.decode("");
    private static final String textI = Application.decode("");
    private static final String textJ = Application.decode("");
    private static final String textK = Application.decode("");
    private static final String textL = Application.decode("");
    private static final String textM = Application.decode("");
    private static final String textN = Application.decode("");
    private static final String textO = Application.decode("");
    private static final String textP = Application.decode("");
    private static final String textQ = Application.decode("");
    private static final String textS = Application.decode("");
    private static final String textT = Application.decode("");
    private static final String textU = Application.decode("");
    private static final String textV = Application.decode("");

    // Package-name suffixes that may be stripped before the key is checked again
    private static final List<String> allowedSuffixes = Arrays.asList(
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode(""),
        Application.decode("")
    );

    /**
     * Set by markChecked before the key is examined; on a non-debuggable app the failure paths of
     * verifyLicense set it back to false so the next isLicensed call verifies again.
     */
    private static boolean checkDone = false;
    /**
     * Becomes true only when readLicenseKey finds a non-null key, and nothing here sets it back.
     */
    private static boolean hasMetaKey = false;
    private static boolean licenseValid = false;

    /**
     * Returns the same marker that verifyLicense hashes: the first probe that finds its class
     * decides, and the last option applies when no probe does.
     */
    public static String getMarker() {
        return Application.decode(hasPrimaryMarker() ? ""
                : hasMarkerClass() ? ""
                : hasCheckClasses() ? ""
                : hasSecondaryMarker() ? ""
                : hasTertiaryMarker() ? ""
                : "");
    }

    /**
     * Puts the separator only between neighbours, so three items give two separators and an empty
     * list gives an empty string.
     */
    private static String joinWithSeparator(List<String> list, String separator) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String item : list) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Logs a boxed block whose header holds the title and package name, adds one extra row only
     * for debuggable apps, then shows the same title and message through the main handler.
     */
    private static void reportError(Context ctx, String title, String message) {
        StringBuffer sb = new StringBuffer();
        String packageName = ctx.getPackageName();
        sb.append(TSLog.header(title + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(message));
        if (isDebuggable(ctx)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        getHandler().post(new ErrorNotifier(ctx, title, message));
    }

    /**
     * Class.forName also runs the class's static initializer when found; only
     * ClassNotFoundException maps to false.
     */
    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException x) {
            return false;
        }
    }

    /**
     * Hashes the marker, the input and fixed trailing strings joined in that order; a null digest
     * from any reflection failure counts as a mismatch.
     */
    private static boolean verifyHash(String input, String marker, String expected) {
        byte[] hashBytes = computeHash(marker + Application.decode("") + input + Application.decode("") + Application.decode(""));
        if (hashBytes != null) {
            // Hex-encode the hash, zero-padded to two digits per byte
            String hexHash = String.format(Application.decode("") + (hashBytes.length * 2) + Application.decode(""), new BigInteger(1, hashBytes));
            return hexHash.equalsIgnoreCase(expected);
        }
        return false;
    }

    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Returns true only when the package is found, the flag constant can be read and its bit is
     * set in the app's flags; any lookup failure yields false.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            int flags;
            int flagMask;
            try {
                // The flag constant is read by reflection
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagField.getInt(flagField);
                flags = info.flags;
                // For a static field, Field.getInt ignores its receiver argument.
                flagMask = flagField.getInt(flagField);
            } catch (NoSuchFieldException x) {
                TSLog.logger.error(TSLog.error(x.getMessage()));
                return false;
            } catch (IllegalAccessException x) {
                TSLog.logger.error(TSLog.error(x.getMessage()));
                return false;
            }
            return (flags & flagMask) != 0;
        } catch (PackageManager.NameNotFoundException x) {
            // no-op
        }
        return false;
    }

    /**
     * Loads a class by name, finds a factory method taking a String and a method taking a byte
     * array, calls the factory with no receiver and feeds the text's bytes in a named charset to
     * the second method. Every failure is logged and gives null.
     */
    private static byte[] computeHash(String text) {
        try {
            // The hashing class and its methods are resolved by reflection
            Class<?> hashClass = Class.forName(Application.decode(""));
            Method createMethod = hashClass.getMethod(Application.decode(""), String.class);
            Method hashMethod = hashClass.getMethod(Application.decode(""), byte[].class);
            Object instance = createMethod.invoke(hashClass, Application.decode(""));

            return (byte[]) hashMethod.invoke(instance, new Object[]{text.getBytes(Application.decode(""))});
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

    private static boolean hasMarkerClass() {
        return isClassPresent(Application.decode(""));
    }

    /**
     * isDebuggable is checked on every call, so a debuggable app passes even with no key or a
     * wrong one. Otherwise all three flags must hold, and a missing key leaves hasMetaKey false.
     */
    public static boolean isLicensed(Context context) {
        if (!checkDone) {
            licenseValid = verifyLicense(context);
        }
        return isDebuggable(context) || (checkDone && licenseValid && hasMetaKey);
    }

    /**
     * Runs verification only for its side effects, such as early error reports, and discards the
     * result.
     */
    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    private static boolean hasCheckClasses() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    /**
     * Tries one meta-data name, then a second. It returns null when the bundle is absent, neither
     * name is present, or the value isn't a String, since Bundle.getString returns null for other
     * types.
     */
    private static String readLicenseKey(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = appInfo.metaData;
            if (metaData == null) return null;

            String key = null;

            if (metaData.containsKey(Application.decode(""))) {
                key = metaData.getString(Application.decode(""));
            } else if (metaData.containsKey(Application.decode(""))) {
                key = metaData.getString(Application.decode(""));
            }

            if (key == null) {
                return null;
            }
            // Recorded here so isLicensed can tell a found key from a matching one.
            hasMetaKey = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            String errorMsg = e.getMessage();
            reportError(context, Application.decode(""), errorMsg);
            return null;
        }
    }

    private static boolean hasPrimaryMarker() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    /**
     * Builds the marker, reads the key, then tries the full package name and, failing that, the
     * name without its last segment when that segment is in allowedSuffixes.
     */
    private static boolean verifyLicense(Context context) {
        String marker = Application.decode(hasPrimaryMarker() ? ""
                : hasMarkerClass() ? ""
                : hasCheckClasses() ? ""
                : hasSecondaryMarker() ? ""
                : hasTertiaryMarker() ? ""
                : "");
        String packageName = context.getPackageName();
        String providedKey = readLicenseKey(context);
        boolean isDebug = isDebuggable(context);

        // Marking before the checks means that in a debuggable app a failure leaves checkDone
        // true, so isLicensed does not verify again.
        markChecked();

        if (providedKey == null) {
            reportError(context, Application.decode(""), Application.decode(""));
            if (!isDebug) checkDone = false;
            return false;
        }

        try {
            if (verifyHash(packageName, marker, providedKey)) {
                return true;
            }
            // String.split reads its argument as a regular expression. A name with segments p0, p1
            // and p2, where p2 is an allowed suffix, is retried as p0 and p1 joined.
            String[] parts = packageName.split(Application.decode(""));
            String suffix = parts[parts.length - 1];

            // Retry without a known suffix on the package name
            if (allowedSuffixes.contains(suffix) && verifyHash(joinWithSeparator(Arrays.asList(parts).subList(0, parts.length - 1), Application.decode("")), marker, providedKey)) {
                return true;
            }
        } catch (Exception e) {
            String message = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), message);
        }

        // The reported message carries the key exactly as it was read from the manifest.
        String errorMsg = Application.decode("") + providedKey;
        reportError(context, Application.decode(""), errorMsg);
        if (!isDebug) checkDone = false;
        return false;
    }

    /**
     * One of the probes, tried fifth, that choose the marker.
     */
    private static boolean hasTertiaryMarker() {
        return isClassPresent(Application.decode(""));
    }

    private static boolean hasSecondaryMarker() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    private static void markChecked() {
        checkDone = true;
    }
}
