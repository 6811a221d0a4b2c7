/*
 * Sends title bar presses to one listener as JSON.
 */
package com.lantalio.atom.browser.view.title;

import com.alibaba.fastjson.JSONObject;

/**
 * Receives the presses on a title bar, as the JSON the page gets with navigation.click.
 */
public interface TitleListener {

    void onClick(JSONObject info);
}
