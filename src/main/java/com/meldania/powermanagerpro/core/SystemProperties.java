package com.meldania.powermanagerpro.core;

import java.lang.reflect.Method;

/**
 * Reads a system property through the hidden android.os.SystemProperties. An absent property, or
 * a failed lookup, gives an empty string.
 */
public class SystemProperties {

    public static String get(String key) {
        try {
            Method mGet = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) mGet.invoke(null, key);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
