package com.dorbefen.tslocationmanager;

/**
 * Hands the library's hidden strings back as they are written; no string is decoded here.
 */
public class Application {

    /**
     * Both return their argument unchanged, null included.
     */
    public static String decode(String s) {
        return s;
    }

    public static String l(String s) {
        return s;
    }
}
