/*
 * Stores a package name in a static field through its only setter.
 */
package com.m2.motusdk.utils;

/**
 * Holds the host app's package name, set once at init.
 */
public class PackageUtils {

    private static String packageName = "";

    public static void setPackageName(String name) {
        packageName = name;
    }
}
