package com.syratec.foundation;

import java.util.Map;

/**
 * A section of the application settings: nested sections are maps, values are their text.
 */
public class SccAppConfig {

    private final Map<String, Object> settings;

    public SccAppConfig(Map<String, Object> settings) {
        this.settings = settings;
    }

    /**
     * Gets a nested section of the settings.
     *
     * @param key name of the section
     * @return the section, or null when there is no section under that name
     */
    @SuppressWarnings("unchecked")
    public SccAppConfig getHMObject(String key) {
        Object value = settings.get(key);
        return value instanceof Map ? new SccAppConfig((Map<String, Object>) value) : null;
    }

    /**
     * Gets an integer setting.
     *
     * @param key name of the setting
     * @param defaultValue returned when the setting is absent or not an integer
     * @return the setting's value or the default
     */
    public int getInt(String key, int defaultValue) {
        Object value = settings.get(key);
        try {
            return value != null ? Integer.parseInt(value.toString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
