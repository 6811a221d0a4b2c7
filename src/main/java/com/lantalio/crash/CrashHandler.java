/*
 * Collects crash callbacks in one shared list, kept for the process's lifetime.
 */
package com.lantalio.crash;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the callbacks that add context to a crash report.
 */
public class CrashHandler {
    private static final CrashHandler crashHandler = new CrashHandler();

    /**
     * Keeps the callbacks in the order they were registered. The same callback can be added twice.
     */
    private List<CrashCallback> callbacks = new ArrayList<CrashCallback>();

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return crashHandler;
    }

    public void registCallback(CrashCallback callback) {
        callbacks.add(callback);
    }
}
