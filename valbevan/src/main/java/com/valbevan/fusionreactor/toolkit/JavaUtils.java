package com.valbevan.fusionreactor.toolkit;

/**
 * Facts about the running Java.
 */
public class JavaUtils {

    public static boolean isAtLeastJava8() {
        // feature() is the major release number, for example 17 on Java 17.
        return Runtime.version().feature() >= 8;
    }
}
