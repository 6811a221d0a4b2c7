/*
 * Lets other code add context to a crash report.
 */
package com.lantalio.crash;

/**
 * Adds a line of context (such as the page url) to a crash report.
 */
public interface CrashCallback {
    String onExceptionOccur(Throwable t);
}
