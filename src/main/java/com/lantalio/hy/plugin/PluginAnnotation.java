/*
 * Kept at run time and allowed only on methods, with one required string, so reflection can read
 * the handler names from a plugin method.
 */
package com.lantalio.hy.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin method with the handler names it serves. Several names are separated by '|'.
 * PluginInfoUtil reads it at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginAnnotation {
    /**
     * For example, "a.b|a.c" makes one method serve both names.
     */
    String name();
}
