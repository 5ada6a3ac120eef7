package com.dorbefen.tslocationmanager;

public final class Application {
    /**
     * Hands back the given string unchanged: the app's strings are kept as they are written.
     */
    public static String guFmnyE(String value) {
        return value;
    }

    /**
     * Both aliases return their value unchanged through guFmnyE.
     */
    public static String decode(String value) {
        return guFmnyE(value);
    }

    public static String decodeString(String value) {
        return guFmnyE(value);
    }
}
