/*
 * Reports a host page's visibility changes and activity results.
 */
package com.lantalio.hy.context;

import android.content.Intent;

/**
 * Hears when the host's page is about to show, shown, about to hide, hidden, and activity results.
 */
public interface HyStatusListener {
    /**
     * Show and hide each come as a before/after pair, in that order.
     */
    void onBeforeShow();

    void onShow();

    void onBeforeHide();

    void onHide();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
