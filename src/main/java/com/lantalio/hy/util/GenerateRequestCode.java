/*
 * One counter shared by the whole process, starting at 1.
 */
package com.lantalio.hy.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request and message codes, a new one on each call.
 */
public class GenerateRequestCode {
    private static final AtomicInteger code = new AtomicInteger(1);

    public static int getRequestCode() {
        // getAndIncrement is atomic, so callers on different threads never get the same code. Past
        // Integer.MAX_VALUE the counter wraps to negative values.
        return code.getAndIncrement();
    }
}
