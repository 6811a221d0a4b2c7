/*
 * Gives a page a title bar that does nothing: every method is empty.
 */
package com.lantalio.atom.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

/**
 * The "navibar-none" bar: the page shows no title bar, so there is no view and nothing to draw.
 */
public class NonTitleView implements ITitleView {

    @Override
    public void setParam(Activity activity, JSONObject param, Typeface typeface) {
    }

    @Override
    public View getTitleView() {
        // Callers must accept null here and add no bar view to the page.
        return null;
    }

    @Override
    public void refresh(JSONObject param) {
    }

    @Override
    public void setTitleListener(TitleListener listener) {
    }

    @Override
    public void setVisibility(int visibility) {
    }
}
