/*
 * Lets the container build any kind of title bar in the same way and hear presses on it.
 */
package com.lantalio.atom.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

/**
 * A title bar of the web container, built from the page's navigation JSON.
 */
public interface ITitleView {

    /**
     * Builds the bar from the page's navigation JSON, using the activity and a typeface for its
     * text.
     */
    void setParam(Activity activity, JSONObject param, Typeface typeface);

    /**
     * The bar's view, or null for a page without a bar.
     */
    View getTitleView();

    /**
     * Redraws an existing bar from new navigation JSON.
     */
    void refresh(JSONObject param);

    /**
     * Sets the one listener that gets the bar's press events.
     */
    void setTitleListener(TitleListener listener);

    void setVisibility(int visibility);
}
