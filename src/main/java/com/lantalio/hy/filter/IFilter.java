/*
 * Hooks a web view calls for each navigation and each resource request. An Intercepter keeps the
 * implementations of one view in a list.
 */
package com.lantalio.hy.filter;

import android.view.View;

import com.lantalio.hy.util.QunarWebResourceResponse;

/**
 * A filter the web view asks before loading a url (true: the filter handled it) and before each
 * request (a non-null response is served instead of the network).
 */
public interface IFilter {
    boolean shouldOverrideUrlLoading(View view, String url);

    QunarWebResourceResponse shouldInterceptRequest(View view, String url, String sourceUrl);
}
