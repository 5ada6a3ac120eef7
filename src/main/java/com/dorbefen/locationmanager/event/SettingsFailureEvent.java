/*
 * An immutable pair of a heading and a message, both set once in the constructor.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    private final String heading;
    private final String message;

    public SettingsFailureEvent(String heading, String message) {
        this.heading = heading;
        this.message = message;
    }

    public String getHeading() {
        return heading;
    }

    public String getMessage() {
        return message;
    }
}
