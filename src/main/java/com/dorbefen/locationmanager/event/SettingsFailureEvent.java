/*
 * Holds an error and its details, unchanged, for subscribers to read; KeyChecksTest expects
 * exactly one after a failed check.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings store's check fails.
 */
public class SettingsFailureEvent {
    private final String error;
    private final String details;

    public SettingsFailureEvent(String error, String details) {
        this.error = error;
        this.details = details;
    }

    public String getError() {
        return error;
    }

    public String getDetails() {
        return details;
    }
}
