/*
 * Adds only its own type to WebResourceResponse; the three arguments go straight to the platform
 * constructor.
 */
package com.lantalio.hy.hywebview.xwalk;

import android.webkit.WebResourceResponse;

import java.io.InputStream;

/**
 * A response HyCrossWebView serves to the Crosswalk view instead of the network.
 */
public class XWalkWebResourceResponse extends WebResourceResponse {
    public XWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
