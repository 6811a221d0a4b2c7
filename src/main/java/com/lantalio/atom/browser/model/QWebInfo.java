/*
 * Holds only the key that marks page params as a browser page.
 */
package com.lantalio.atom.browser.model;

/**
 * Marks a page as a plain browser page: page params holding JSON text under TAG open the url with
 * the browser bar instead of the hybrid title bars.
 */
public class QWebInfo {

    public static final String TAG = "qwebinfo";
}
