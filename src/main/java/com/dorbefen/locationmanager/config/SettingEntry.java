package com.dorbefen.locationmanager.config;

/**
 * One setting of the SettingsStore: its key, its type (0 string, 1 int, 2 float, 3 boolean,
 * 4 long, 5 JSON object, 6 JSON array), its default and how it is set and kept.
 */
public class SettingEntry {
    public String key;
    public int type;
    public Object defaultValue;
    /**
     * Names the method that takes the value; KeyChecksTest shows a default reaching
     * SettingsStore.mode through setMode.
     */
    public String setterName;
    public Object minValue;
    public boolean readOnly;
    public boolean keepStored;
}
