/*
 * Keeps a tracking configuration in static fields, each described by a Setting in
 * settingDefinitions with a key, a type code, a default, an optional minimum and an optional
 * method name. loadSettings takes values from a JSON object and loadDefaults takes them from the
 * defaults. Either way each value may pass through a static method of this class found by
 * reflection, is assigned to the static field whose name equals the key, and the raw value is
 * written to SharedPreferences. verifyAppSignature compares a digest built from the package name
 * with a manifest meta-data key and logs and posts a failure event on mismatch. preferences must
 * be assigned before any of this runs.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.licensing.LicenseVerifier;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager   {
    /**
     * Backing store for every read and write here; it must be non-null before any setter,
     * loadSettings, loadDefaults or buildSettingsJson runs, or those calls throw.
     */
    private static SharedPreferences preferences;

    public static final String serviceAction = Application.B("");
    public static final String configKey = Application.B("");
    public final static String storageKey = Application.B("");
    public final static String fileName = Application.B("");

    public static final String
        defaultHost       = "",
        defaultPath       = "",
        defaultScheme     = Application.B(""),
        defaultQuery      = "",
        defaultFormat     = "",
        defaultAgent      = Application.B(""),
        separator         = Application.B(""),
        prefixName        = "",
        suffixAlt         = "";

    private static final String suffix = Application.B("");

    public static final String tagPrefix = Application.B("");

    public static final float defaultThreshold = 100.0F;

    public static final boolean debugEnabled = false;
    public static final int batteryThresholdPercent = 75;
    public static final long defaultTimeoutMillis = 10000L;
    public static final boolean
            allowBackgroundStart = false,
            recordDrops = false;

    public static final int
        retryMaxAttempts = 5,
        retryMinAttempts = 3;

    public static final int defaultBatchSize = 25;
    public static final long secondsCheckThreshold = 5L;
    public static final boolean
            forceFullSync = false,
            wakeOnBoot = false,
            keepAlive = true,
            useStaticCache = false;
    public static final boolean useHttps = false;

    public static final boolean
        defaultEnabled  = true,
        defaultDisabled = false,
        defaultAutoStart = true;

    /**
     * Each entry's key must equal the name of a static field of this class, because setFieldByName
     * assigns by that name; entries are processed in list order.
     */
    public static ArrayList<Setting> settingDefinitions = new ArrayList<>();
    /**
     * Rebuilt by loadSettings: it holds the keys of the last JSON input that matched a setting
     * that is not internalOnly, including keys whose read later failed.
     */
    public static ArrayList<String> activeKeys = new ArrayList<>();

    /**
     * Read by shouldStart and hasStarted; only setStarted changes it.
     */
    private static boolean started = false;
    /**
     * Set by markInitialized inside verifyAppSignature once a digest algorithm is obtained,
     * whether or not the key then matches.
     */
    private static boolean loaded  = false;
    private static boolean dirty   = false;
    /**
     * When true, initDefaultsIfNeeded runs the signature check instead of loading defaults.
     */
    private static boolean forceReload = false;
    /**
     * Becomes true only when getMetaDataValue finds the meta-data string; initDefaultsIfNeeded
     * reads it.
     */
    private static boolean hasCustomKey = false;

    /**
     * Refreshed on each verifyAppSignature call; when true, reportFailure replaces its title and
     * message with fixed text.
     */
    private static boolean debuggable = false;
    /**
     * Set only at the end of loadSettings and exposed by isConfigured, so it stays false after
     * loadDefaults alone.
     */
    private static boolean applied    = false;

    public static final long
            zeroMillis = 0L;

    public static final long
            defaultSecondsMillis        = 1000L,
            oneSecondMillis             = 1000L,
            tenSecondsMillis            = 10000L;

    public static final int     noValue                 = -1;
    public static final int     unknownCode             = -1;
    public static final int     invalidId               = -1;

    public static final int     modeNone                = 0;
    public static final int     modeOn                  = 1;
    public static final int     defaultCount            = 0;

    public static final Float   defaultDistance         = 100.0F;
    public static final Float   defaultRadius           = 10.0F;
    public static final Integer defaultInterval         = 60;
    public static final Float   defaultScale            = 1.0F;
    public static final Integer defaultLimit            = 25;
    public static final Boolean defaultFlag             = false;
    public static final Integer defaultMode             = 0;
    public static final Integer oneMinuteMillis         = 60000;
    public static final Integer defaultTrackingMode     = defaultMode;
    public static final String  defaultString           = null;

    public static ArrayList<Integer> activityTypes;

    public static Boolean      enabled;
    public static Boolean      useBatchMode;
    public static Boolean      motionDetection;
    public static Boolean      stationaryMode;
    public static Boolean      stationaryEnabled;
    public static Boolean      batteryOptimized;
    public static Boolean      activityRecognitionEnabled;
    public static Boolean      canDeferLocation;
    public static Boolean      syncEnabled;
    public static Boolean      autoSync;
    public static Long         lastSyncTimestamp;
    public static Boolean      active;
    public static Boolean      subscribed;
    public static Boolean      syncOnly;
    public static Boolean      persistent;
    public static Boolean      headless;
    /**
     * Only this object field of the group starts non-null (false); the others stay null until a
     * load assigns them, and the getters below that unbox to primitives throw on null.
     */
    public static Boolean      stopOnTerminate = defaultFlag;
    public static Boolean      tracking;
    public static Boolean      debugLogging;
    public static Boolean      serviceActive;
    public static Boolean      hasMotion;
    public static Boolean      supportsForegroundService;
    public static Long         backoffMillis;
    public static Long         expiryTime;
    public static Long         timeoutMillis;

    public static Float        baseDistance;
    public static Float        scaleFactor;
    public static Float        accuracyRadius;
    public static Float        accuracyFactor;
    public static Integer      desiredAccuracy;
    public static Integer      desiredPriority;
    public static Integer      distanceFilter;
    public static String       activityName;
    public static Integer      priorityLevel;
    public static Integer      trackingMode;
    public static Long         intervalMillis;
    public static Long         updateIntervalMillis;

    public static String       urlRoot;
    public static String       baseUrl;
    public static String       hostname;
    public static String       userAgent;
    public static String       tag;
    public static String       environment;
    public static Boolean      notificationEnabled;

    public static Integer maxRecords;
    public static Integer maxAge;

    public static String accountId;
    public static String deviceId;
    public static String authToken;
    public static String apiKey;
    public static String sessionId;
    public static String applicationId;
    public static String appName;
    public static String deviceModel;

    public static JSONObject   extrasJson;
    public static JSONObject   settingsJson;
    public static JSONObject   defaultsJson;
    public static JSONArray    filtersJson;

    public static Integer retryCount;
    public static Integer sleepTimeout;
    public static Integer maxDelay;
    public static Integer maxBatchSize;
    public static Integer retryLimit;
    public static Integer heartbeatInterval;
    /**
     * logLevelDefault and historyDefault are passed to TSLog at the end of each loadSettings, so
     * their values at that moment take effect.
     */
    public static Integer logLevelDefault = 5;
    public static Integer historyDefault = 3;

    /**
     * On API 26 or later it also sets supportsForegroundService to true. On older devices it
     * reports the field's current value, and Boolean.TRUE.equals turns a null field into false
     * instead of throwing.
     */
    private static boolean isOreoOrNewer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            supportsForegroundService = true;
        }
        return Boolean.TRUE.equals(supportsForegroundService);
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static long getSyncTimestamp() {
        return lastSyncTimestamp;
    }

    /**
     * An empty id becomes null, so callers get null for both "unset" and "empty"; a null field
     * would throw here.
     */
    private static String getSessionId() {
        return !sessionId.isEmpty() ? sessionId : null;
    }

    private static JSONObject getSettingsJson() {
        return settingsJson;
    }

    private static String getDeviceId() {
        return deviceId;
    }

    private static Integer getSleepTimeout() {
        return sleepTimeout;
    }

    /**
     * A null hostname falls back to a fixed string; an empty one is returned as is.
     */
    private static String getHostname() {
        return hostname  != null ? hostname : Application.B("");
    }

    private static String getActivityName() {
        return activityName;
    }

    private static Integer getTrackingMode() {
        return trackingMode;
    }

    private static boolean isStationaryAllowed() {
        return hasMotion;
    }

    /**
     * An empty token is reported as null, the same as getSessionId.
     */
    private static String getAuthToken() {
        return !authToken.isEmpty() ? authToken : null;
    }

    private static Integer getMaxDelay() {
        return maxDelay;
    }

    private static long getTimeoutMillis() {
        return timeoutMillis;
    }

    /**
     * Accepts only two fixed values, compared ignoring case. Any other value is logged and
     * overwritten in the field with a fixed value, so the call changes state as well as reading
     * it.
     */
    private static String getEnvironment() {
        if (!environment.equalsIgnoreCase(Application.B("")) && !environment.equalsIgnoreCase(Application.B(""))) {
            TSLog.logger.warn(TSLog.warn(Application.B("") + environment));
            environment = Application.B("");
        }
        return environment;
    }

    private static int getLogLevel() {
        return logLevelDefault;
    }

    private static int getMaxHistory() {
        return historyDefault;
    }

    private static int getDesiredPriority() {
        return desiredPriority;
    }

    private static int getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static String getApiKey() {
        return apiKey;
    }

    private static String getApplicationId() {
        return applicationId;
    }

    private static String getDeviceModel() {
        return deviceModel;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    /**
     * When appName is empty, applicationId is returned instead, even if it is null.
     */
    private static String getAppName() {
        return !appName.isEmpty() ? appName : applicationId;
    }

    /**
     * Zero or negative input, or batch mode, gives baseDistance unchanged. Otherwise force/5 is
     * rounded half-up to a whole number, and the *5.0/5.0 cancels out, so force 12 gives
     * floor(2.4+0.5)=2 and the result is base + base*scale*2. With base 100 and scale 0.5 that
     * returns 200.
     */
    private static float scaleDistance(float force) {
        if (!(force <= 0) && !useBatchMode()) {
            // Round to the nearest multiple of 5 before scaling.
            float rounded = (float) (Math.floor(force / 5.0 + 0.5) * 5.0 / 5.0);
            float scaled = !(rounded < 0) ? rounded : 0f;
            return baseDistance + (baseDistance * scaleFactor * scaled);
        }
        return baseDistance;
    }

    private static long getExpiryTime() {
        return expiryTime;
    }

    private static Boolean containsActiveKey(String key) { return activeKeys.contains(key); }

    /**
     * Reads the stored value with the typed SharedPreferences getter for the setting's type code.
     * If the key holds a different type, or the default cannot be cast, the ClassCastException is
     * caught and the default is returned. Stored JSON that does not parse is logged and yields an
     * empty object or array, not the default. Unknown type codes give null.
     */
    private static Object readSetting(Setting setting) {
        try {
            // Setting types: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array.
            switch (setting.type) {
                case 0:
                    return preferences.getString(setting.key, setting.defaultValue != null ? setting.defaultValue.toString() : null);
                case 1:
                    return preferences.getInt(
                            setting.key, (Integer) setting.defaultValue);
                case 2:
                    return preferences.getFloat(
                            setting.key, (Float) setting.defaultValue);
                case 3:
                    return preferences.getBoolean(
                            setting.key, (Boolean) setting.defaultValue);
                case 4:
                    return preferences.getLong(
                            setting.key, (Long) setting.defaultValue);
                case 5:
                    try{
                        return new JSONObject(preferences.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.B("") + setting.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try{
                        return new JSONArray(preferences.getString(setting.key, setting.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.B("") + setting.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                default:
                    return null;
            }
        } catch(ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.B("") + setting.key
                + Application.B("")));
            return setting.defaultValue;
        }
    }

    /**
     * Passes the value, or the default when the value is null, through the static method named by
     * setting.methodName, found with a parameter type that matches the type code. With no method
     * name the value is returned untouched. Types 5 and 6, and unknown codes, find no method and
     * return the default, not the value. A missing method, an access failure or an exception
     * thrown inside the method is logged and gives null, which then becomes the field's value.
     */
    private static Object applyMethodValue(Object value, Setting setting) {
        Object object = value != null ? value : setting.defaultValue;
        String methodName = setting.methodName;

        if (methodName == null) {
            return object;
        } else {
            try {
                Class<SettingsManager> klass = SettingsManager.class;
                Method method = null;
                switch (setting.type) {
                    case 0:
                        method = klass.getDeclaredMethod(methodName, String.class);
                        break;
                    case 1:
                        method = klass.getDeclaredMethod(methodName, Integer.class);
                        break;
                    case 2:
                        method = klass.getDeclaredMethod(methodName, Float.class);
                        break;
                    case 3:
                        method = klass.getDeclaredMethod(methodName, Boolean.class);
                        break;
                    case 4:
                        method = klass.getDeclaredMethod(methodName, Long.class);
                        break;
                }

                if (method == null) {
                    return setting.defaultValue;
                }
                // The method is static, so the receiver argument is ignored.
                Object result = method.invoke(klass, object);
                // A setter answers nothing: the field takes the value it was given.
                return method.getReturnType() == void.class ? object : result;
            } catch(NoSuchMethodException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Precondition: the key is present, because get throws JSONException otherwise; loadSettings
     * checks has() first.
     */
    private static Object readFromJson(JSONObject jsonObject, Setting setting) throws JSONException {
        Object value = jsonObject.get(setting.key);
        Object clamped = null;

        // JSON null is read as JSONObject.NULL, which equals null, so an explicit null in the
        // input yields the setting's default.
        if (value.equals(null)) {
            return setting.defaultValue;
        }

        try {
            // Types 1 to 4 are re-read through the typed getters, which coerce numeric strings. A
            // value that cannot be converted, such as the text "abc" for an int, falls back to the
            // default with a warning. Types 0, 5 and 6 keep the raw object.
            switch (setting.type) {
                case 1:
                    value = jsonObject.getInt(setting.key);
                    break;
                case 2:
                    value = (float) jsonObject.getDouble(setting.key);
                    break;
                case 3:
                    value = jsonObject.getBoolean(setting.key);
                    break;
                case 4:
                    value = jsonObject.getLong(setting.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.B("") + setting.key + Application.B("") + value + Application.B("") + setting.defaultValue + Application.B("")));
            return setting.defaultValue;
        }

        if (setting.minValue == null) {
            return value;
        }

        // Values below the setting's minimum are replaced by the minimum.
        switch (setting.type) {
            case 1:
                if ((Integer) value < (Integer) setting.minValue) {
                    clamped = setting.minValue;
                }
                break;
            case 2:
                if ((Float) value < (Float) setting.minValue) {
                    clamped = setting.minValue;
                }
                break;
            case 4:
                if ((Long) value < (Long) setting.minValue) {
                    clamped = setting.minValue;
                }
                break;
        }

        if (clamped != null) {
            TSLog.logger.warn(TSLog.warn(Application.B("") + setting.key + Application.B("") + value + Application.B("") + clamped));
            value = clamped;
        }

        return value;
    }

    /**
     * Each setter in this style updates the field first and then persists it under a fixed key.
     * apply() writes asynchronously, so a read straight after sees the in-memory field rather than
     * a committed file.
     */
    private static void setExpiryTime(long expiryTime) {
        SettingsManager.expiryTime = expiryTime;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.B(""), expiryTime);
        editor.apply();
    }

    private static void setStationaryAllowed(Boolean hasMotion) {
        SharedPreferences.Editor editor = preferences.edit();
        SettingsManager.hasMotion = hasMotion;
        editor.putBoolean(Application.B(""), hasMotion);
        editor.apply();
    }

    private static void setScaleFactor(Float scaleFactor) {
        SettingsManager.scaleFactor = scaleFactor;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.B(""), SettingsManager.scaleFactor);
        editor.apply();
    }

    /**
     * Changes memory only; nothing is persisted, as with setUrlRoot and setBaseDistance.
     */
    private static void setMaxRecords(Integer max) {
        maxRecords = max;
    }

    /**
     * Writes into the caller's editor without applying, so the caller decides when the batch is
     * applied. JSON types are stored as their string form, which readSetting parses back. Unknown
     * type codes write nothing.
     */
    private static void writeSetting(Object value, Setting setting, SharedPreferences.Editor editor) {
        switch (setting.type) {
            case 0:
                editor.putString(setting.key, (value != null) ? value.toString() : null);
                break;
            case 1:
                editor.putInt(setting.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(setting.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(setting.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(setting.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(setting.key, value.toString());
                break;
        }
    }

    /**
     * The event is posted on the default EventBus after the box-formatted text is logged through
     * android.util.Log, so subscribers receive the same title and message as the log shows.
     */
    private static void reportFailure(String title, String message) {
         if (debuggable) {
            title = Application.B("");
            message = Application.B("");
        }
        StringBuffer str = new StringBuffer();
        str.append(TSLog.header(title));
        str.append(TSLog.boxRow(message));

        Log.i(Application.B(""), str.toString());

        EventBus.getDefault().post(new SettingsFailureEvent(title, message));
    }

    /**
     * For each definition that is not internalOnly and whose key is in the input, the JSON value
     * is validated and clamped, passed through the setting's method, and assigned to the field.
     * The clamped JSON value, not the method result, is what gets persisted. A JSONException skips
     * just that setting. Settings absent from the input keep their current field and stored
     * values. All writes share one editor that is applied once after the loop.
     */
    private static void loadSettings(JSONObject jsonObject) {
        activeKeys.clear();
        SharedPreferences.Editor prefsEditor = preferences.edit();
        for (int i = 0; i < settingDefinitions.size(); i++) {
            Setting setting = settingDefinitions.get(i);
            if (!setting.internalOnly && jsonObject.has(setting.key)) {
                try {
                    activeKeys.add(setting.key);
                    Object itemValue = readFromJson(jsonObject, setting);
                    Object value = applyMethodValue(itemValue, setting);
                    setFieldByName(value, setting);
                    writeSetting(itemValue, setting, prefsEditor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the loop so that TSLog receives the values the fields hold once loading is
        // done.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        prefsEditor.apply();
        // Marks the configuration as applied even if individual settings failed inside the loop.
        applied = true;
    }

    private static void setStarted(boolean started) {
        SettingsManager.started = started;
    }

    private static boolean verifyApp(Context context) {
        return verifyAppSignature(context);
    }

    private static String getUserAgent() {
        return userAgent;
    }

    /**
     * Maps input codes to output codes: -2, -1 and 0 give 100; 100 gives 104; 1000 and 3000 give
     * 105; 10 and any other value give 102. For example, 5 maps to 102.
     */
    private static Integer mapLocationPriority(Integer key) {
        switch (key) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 100:
                return 104;
            case 1000:
            case 3000:
                return 105;
            case 10:
            default:
                return 102;
        }
    }

    private static void setBaseDistance(float baseDistance) {
        SettingsManager.baseDistance = baseDistance;
    }

    /**
     * With forceReload set, only the signature check runs and no defaults are loaded. Otherwise
     * defaults load on a non-debuggable build whenever any of loaded, dirty or hasCustomKey is
     * still false; a debuggable build never loads them here.
     */
    private static void initDefaultsIfNeeded(Context context) {
        if (forceReload) {
            verifyAppSignature(context);
        } else if (!isAppDebuggable(context) && (!loaded || !dirty || !hasCustomKey)) {
            loadDefaults();
        }
    }

    // The field to assign is looked up by the setting's key.
    private static void setFieldByName(Object value, Setting setting) {
        try {
            Class<?> clazz = SettingsManager.class;
            Field declaredField = clazz.getDeclaredField(setting.key);
            // The field is static, so the object passed as the receiver is ignored. A value whose
            // type does not fit the field throws IllegalArgumentException, which is not caught
            // here.
            declaredField.set(declaredField, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.B("") + setting.key));
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            TSLog.logger.error(TSLog.error(Application.B("") + setting.key));
            e2.printStackTrace();
        }
    }

    private static void setBaseUrl(String url) {
        baseUrl = url;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.B(""), baseUrl);
        editor.apply();
    }

    private static void setPersistent(boolean persistent) {
        SettingsManager.persistent = persistent;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.B(""), persistent);
        editor.apply();
    }

    private static boolean isStationaryMode() {
        return stationaryMode;
    }

    private static String getTag() {
        return tag;
    }

    /**
     * Every input, in range or not, comes back unchanged; a null argument throws when it is
     * unboxed.
     */
    private static Integer normalizeStatus(Integer providerStatus) {
        int value = providerStatus;
        switch (value) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return value;
            default:
                return providerStatus;
        }
    }

    /**
     * A null is returned when the manifest has no meta-data bundle, the bundle lacks the key, or
     * the package cannot be found. Only a found string sets hasCustomKey, so the call matters for
     * initDefaultsIfNeeded as well as for its return value.
     */
    private static String getMetaDataValue(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData == null) {
                return null;
            }
            String string = metaData.getString(Application.B(""));
            if (string == null) {
                return null;
            }
            hasCustomKey = true;
            return string;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    private static void setUrlRoot(String url) {
        urlRoot = url;
    }

    private static void setSyncOnly(boolean syncOnly) {
        SettingsManager.syncOnly = syncOnly;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.B(""), syncOnly);
        editor.apply();
    }

    /**
     * True only when active is set and setStarted(true) has not been called; a null active throws
     * on unboxing.
     */
    private static boolean shouldStart() {
        return active && !started;
    }

    private static Float getAccuracyFactor() {
        return accuracyFactor;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    /**
     * A fixed pattern is removed from the input, the rest is split on a separator, and each token
     * is matched without regard to case against five names that give the codes 0, 1, 2, 8 and 7.
     * Unknown tokens are logged and dropped. Order and duplicates are kept, so an input of one
     * known token twice gives a list with two equal codes.
     */
    private static ArrayList<Integer> parseActivityTypes(String types) {
        String cleaned = types.replaceAll(Application.B(""), "");
        ArrayList<Integer> result = new  ArrayList<>();
        String[] split = cleaned.split(Application.B(""));

        for (String item : split) {
            if (item.equalsIgnoreCase(Application.B(""))) {
                result.add(0);
            } else if (item.equalsIgnoreCase(Application.B(""))) {
                result.add(1);
            } else if (item.equalsIgnoreCase(Application.B(""))) {
                result.add(2);
            } else if (item.equalsIgnoreCase(Application.B(""))) {
                result.add(8);
            } else if (item.equalsIgnoreCase(Application.B(""))) {
                result.add(7);
            } else {
                TSLog.logger.warn(TSLog.error(Application.B("") + item));
            }
        }
        return result;
    }

    /**
     * The flag mask is read by reflection from a static field of ApplicationInfo and ANDed with
     * the app's flags; any non-zero overlap means true. A missing field, an access failure or an
     * unknown package all give false, with no exception reaching the caller.
     */
    private static boolean isAppDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            Field field1 = ApplicationInfo.class.getDeclaredField(Application.B(""));
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);

            int singleField = applicationInfo.flags;
            // Static field, so the receiver argument is ignored.
            int flag = field1.getInt(field1);
            return (singleField & flag) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e2) {
            TSLog.logger.error(TSLog.error(e2.getMessage()));
            return false;
        } catch (PackageManager.NameNotFoundException e3) {
            return false;
        }
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    public static boolean isServiceAvailable(Context context) {
        return LicenseVerifier.isLicensed(context);
    }

    /**
     * Requires the distance filter to be non-zero as well; either field being null throws on
     * unboxing.
     */
    private static boolean isActivityRecognitionActive() {
        return activityRecognitionEnabled && distanceFilter.intValue() != 0;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    /**
     * The call is delegated entirely to LicenseVerifier.
     */
    public static void resetState(Context context) {
        LicenseVerifier.checkLicense(context);
    }

    private static JSONArray getFiltersJson() { return filtersJson; }

    private static String getAccountId() {
        return accountId;
    }

    // Compares a digest derived from the package name with the key found in the manifest meta-data.
    private static boolean verifyAppSignature(Context context) {
        // Recorded first because reportFailure, reached at the end on any failure, decides from
        // this flag whether to mask its text.
        debuggable = isAppDebuggable(context);
        String packageName = context.getPackageName();
        String licenseKey = getMetaDataValue(context);
        String string;

        // With no meta-data key, both the title and the package name shown in the failure report
        // are replaced with fixed strings.
        if (licenseKey == null) {
            string = Application.B("");
            packageName = Application.B("");
        } else {
            checkKey:
            {
                MessageDigest md;
                try {
                    md = MessageDigest.getInstance(Application.B(""));
                } catch (Exception ex) {
                    // If the digest algorithm is unavailable, the labelled break skips
                    // markInitialized and the comparison and goes straight to the failure report.
                    break checkKey;
                }
                markInitialized();
                try {
                    byte[] digest = md.digest((packageName + Application.B("") + Application.B("")).getBytes(Application.B("")));
                    // Signum 1 makes the number non-negative even when the first digest byte has
                    // its high bit set. The format width is two characters per digest byte, so a
                    // 16-byte digest gives a width of 32.
                    BigInteger number = new BigInteger(1, digest);
                    String hexString = String.format(Application.B("") + (digest.length * 2) + Application.B(""), number);
                    // Case is ignored, so a key written in upper-case hex still matches. A match
                    // returns true without reporting or posting anything.
                    if (hexString.equalsIgnoreCase(licenseKey)) {
                        return true;
                    }
                } catch (Exception ex) {
                    TSLog.logger.error(TSLog.error(Application.B("")));
                }
            }
            string = Application.B("");
        }
        reportFailure(string, packageName);
        return false;
    }

    private static boolean isSyncOnly() {
        return syncOnly;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean canDeferLocation() {
        return canDeferLocation;
    }

    private static long getUpdateIntervalMillis() {
        return updateIntervalMillis;
    }

    /**
     * Only keys already in preferences are included, so settings that were never written are left
     * out.
     */
    private static JSONObject buildSettingsJson() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < settingDefinitions.size(); i++) {
            Setting setting = settingDefinitions.get(i);
            if (preferences.contains(setting.key)) {
                Object itemValue = readSetting(setting);
                if (setting.type == 2) {
                    // Going through the string keeps the short decimal form. For example, 0.1f
                    // becomes 0.1, while widening the float directly would give
                    // 0.10000000149011612.
                    itemValue = Double.valueOf(itemValue.toString());
                }
                try {
                    json.put(setting.key, itemValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.B("") + setting.key + Application.B("")), e);
                }
            }
        }
        return json;
    }

    private static Integer getPriorityLevel() {
        return priorityLevel;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static float getAccuracyRadius() {
        return accuracyRadius;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static boolean hasStarted() {
        return started;
    }

    private static boolean isStationaryEnabled() {
        return stationaryEnabled;
    }

    private static boolean useBatchMode() {
        return useBatchMode;
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    private static boolean isMotionDetection() {
        return motionDetection;
    }

    private static long getBackoffMillis() {
        return backoffMillis;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static String getBaseUrl() {
        return baseUrl;
    }

    private static float getScaleFactor() {
        return scaleFactor;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isDebugLogging() {
        return debugLogging;
    }

    private static String getUrlRoot() {
        return urlRoot;
    }

    private static boolean isPersistent() {
        return persistent;
    }

    private static void reset() {}

    private static JSONObject getDefaultsJson() {
        return defaultsJson;
    }

    /**
     * True only after loadSettings has completed at least once; loadDefaults does not set it.
     */
    public static boolean isConfigured() {
        return applied;
    }

    private static long getIntervalMillis() {
        return intervalMillis;
    }

    /**
     * The comparison ignores case; a null baseUrl throws.
     */
    private static boolean isBaseUrlDefault() {
        return baseUrl.equalsIgnoreCase(Application.B(""));
    }

    private static boolean isServiceActive() {
        return serviceActive;
    }

    private static void logSettings() {
        StringBuffer stringBuffer = new StringBuffer(4096);
        stringBuffer.append(TSLog.header(Application.B("")));
        try {
            // Indents the JSON by two spaces. If the conversion fails, the header and trailer are
            // still logged without the body.
            stringBuffer.append(buildSettingsJson().toString(2));
        } catch (JSONException e) { e.printStackTrace(); }
        TSLog.logger.info(stringBuffer.append(Application.B("")).toString());
    }

    private static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    /**
     * Writes the default for each setting whose key is missing from preferences, or whose
     * keepExisting flag is false. A stored setting with keepExisting set is skipped completely, so
     * its field is not assigned here and stays as it was. The default, not the method's result, is
     * persisted, and all writes go through one editor applied at the end.
     */
    private static void loadDefaults() {
        SharedPreferences.Editor prefsEditor = preferences.edit();
        for (int i = 0; i < settingDefinitions.size(); i++) {
            Setting setting = settingDefinitions.get(i);
            if (!preferences.contains(setting.key) || !setting.keepExisting) {
                Object value = applyMethodValue(setting.defaultValue, setting);
                setFieldByName(value, setting);
                writeSetting(setting.defaultValue, setting, prefsEditor);
            }
        }

        prefsEditor.apply();
    }

    private static boolean isHeadless() {
        return headless;
    }

    /**
     * Called from verifyAppSignature before the digest is compared, so a later mismatch still
     * leaves loaded set.
     */
    private static void markInitialized() {
        loaded = true;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static boolean isTracking() {
        return tracking;
    }

    private static boolean isSubscribed() {
        return subscribed;
    }
}
