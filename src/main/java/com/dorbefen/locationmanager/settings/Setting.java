package com.dorbefen.locationmanager.settings;

/** One setting that SettingsManager reads, applies and stores. */
public class Setting {
    /** 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array. */
    public int type;
    public String key;
    public Object defaultValue;
    /** A SettingsManager method that the value is passed through, or null. */
    public String methodName;
    /** Values below it are raised to it, or null. */
    public Object minValue;
    public boolean internalOnly;
    public boolean keepExisting;
}
