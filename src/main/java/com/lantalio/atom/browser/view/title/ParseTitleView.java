/*
 * Chooses and configures a title bar implementation from a page's JSON options, or returns null
 * when no bar should be built. start loads a custom typeface from assets and passes it to setParam
 * on the chosen view. The no-argument start feeds in default options that produce a normal bar
 * with only a left icon.
 */
package com.lantalio.atom.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * 解析titlebar,解析json数据，返回titleBar用于处理title模块
 *
 */
public class ParseTitleView
{
    private Typeface myTypeface;

    public ParseTitleView()
    {
        myTypeface = null;
    }

    /**
     * 开始解析
     */
    public ITitleView start(Activity activity, JSONObject param)
    {
        // The font is reloaded from assets on every start call and handed to the built view for
        // its icon text.
        myTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/atom_browser-app.ttf");
        ITitleView iTitleView = null;
        String type = param.getString("type");
        // A missing or empty "type" is treated as "navibar-normal".
        if (TextUtils.isEmpty(type))
        {
            type = "navibar-normal";
        }

        if ("navibar-none".equals(type))
        {// 不显示titlebar
            // NonTitleView is returned without a setParam call, unlike the normal and transparent
            // cases.
            iTitleView = new NonTitleView();
        }
        else if ("navibar-normal".equals(type))
        {// 默认titlebar
            JSONObject barOptions = param.getJSONObject("navigation");
            // Without a "navigation" object, the normal type returns null instead of a bar.
            if (barOptions == null)
            {
                iTitleView = null;
            }
            else
            {
                if (barOptions.containsKey("title"))
                {
                    JSONObject titleJson = barOptions.getJSONObject("title");
                    if (titleJson.containsKey("style"))
                    {
                        // 判断title中的style类型是不是segment
                        if (titleJson.getString("style").equalsIgnoreCase("segment"))
                        {
                            iTitleView = new SegmentTitleView();
                        }
                        else
                        {
                            iTitleView = new NormalTitleView();
                        }
                    }
                    else
                    {
                        iTitleView = new NormalTitleView();
                    }
                }
                else
                {
                    iTitleView = new NormalTitleView();
                }
                iTitleView.setParam(activity, barOptions, myTypeface);
            }

        }
        else if ("full-transparent".equals(type))
        {// 全透明titlebar
            // full-transparent returns null, as does any unrecognised type, because iTitleView
            // keeps its initial null.
            iTitleView = null;
        }
        else if ("navibar-transparent".equals(type))
        {
            iTitleView = new RightsTitleView();
            JSONObject barOptions = param.getJSONObject("navigation");
            // RightsTitleView reads "left" and "right" as arrays, so the navigation object for
            // this type must use arrays rather than the single objects the normal bar reads.
            iTitleView.setParam(activity, barOptions, myTypeface);
        }
        return iTitleView;
    }

    public ITitleView start(Activity activity)
    {
        return start(activity, getDefaultTitleInfo());
    }

    /**
     * Produces {"navigation":{"left":{"style":"icon","icon":...}}} with no "type", which start
     * resolves to a NormalTitleView with only the left button filled.
     */
    private JSONObject getDefaultTitleInfo()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            JSONObject left = new JSONObject();
            left.put("style", "icon");
            left.put("icon", "\uf07d");

            JSONObject navigationJson = new JSONObject();
            navigationJson.put("left", left);

            jsonObject.put("navigation", navigationJson);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
