/*
 * Returns the current wall-clock time in milliseconds through one shared instance.
 */
package com.elvotra.siju;

public class Clock {
    public static final Clock instance = new Clock();

    protected Clock() { }

    public long now() {
        return System.currentTimeMillis();
    }
}
