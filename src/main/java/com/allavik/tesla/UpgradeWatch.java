/*
 * Read by the accessibility service on connect only to load this class.
 */
package com.allavik.tesla;

public final class UpgradeWatch {
    public static int state;

    private UpgradeWatch() {}
}
