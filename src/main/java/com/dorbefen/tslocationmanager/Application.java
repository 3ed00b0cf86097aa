package com.dorbefen.tslocationmanager;

/**
 * Gives the library's hidden literals back as they are written: it decodes nothing.
 */
public class Application {
    /**
     * Returns its argument unchanged; null stays null.
     */
    public static String B(String text) {
        return text;
    }

    public static String decode(String text) {
        return text;
    }
}
