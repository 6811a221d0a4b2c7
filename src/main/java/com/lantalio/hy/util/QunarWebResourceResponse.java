/*
 * Mime type, encoding and body are fixed in the constructor and have no setters. Headers are added
 * later through their setter.
 */
package com.lantalio.hy.util;

import java.io.InputStream;
import java.util.Map;

/**
 * A response a filter serves instead of the network: mime type, encoding, body and headers.
 */
public class QunarWebResourceResponse {
    private String mimeType;
    private String encoding;
    /**
     * The stream is kept as given, neither read nor copied, so whoever serves the response reads
     * it once.
     */
    private InputStream data;
    /**
     * Null until setResponseHeaders is called, because the constructor leaves it unset.
     */
    private Map<String, String> responseHeaders;

    public QunarWebResourceResponse(String mimeType, String encoding, InputStream data) {
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.data = data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public InputStream getData() {
        return data;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
}
