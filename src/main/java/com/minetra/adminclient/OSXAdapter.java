/*
 * Works out once, when the class loads, whether the JVM reports Mac OS X as its os.name. A missing
 * property counts as not Mac.
 */
package com.minetra.adminclient;

/**
 * Mac OS X specifics of the admin client.
 */
public final class OSXAdapter {

    /** True when running on Mac OS X. */
    public static final boolean IS_MAC_OS_X = System.getProperty("os.name", "").toLowerCase().startsWith("mac os x");

    private OSXAdapter() {
    }
}
