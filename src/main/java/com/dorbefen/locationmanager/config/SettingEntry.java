package com.dorbefen.locationmanager.config;

/**
 * One setting of the SettingsStore: its type (0 string, 1 int, 2 float, 3 boolean, 4 long, 5 object,
 * 6 array), key, default, converter method name, and whether it is read-only, bounded below or kept
 * across launches.
 */
public class SettingEntry {
    public int type;
    public String key;
    public Object defaultValue;
    public String converter;
    /**
     * Public and mutable; nothing here checks that defaultValue fits type.
     */
    public boolean readOnly;
    public Object minValue;
    public boolean persistent;
}
