/*
 * Builds a title bar with a left button and up to two right buttons, where each side is described
 * by a JSON array rather than a single object. setParam inflates the layout, fills the views
 * through the parse helpers and attaches click handlers. Parse errors during that first setup are
 * printed and ignored, so the bar is still returned. Left taps go to the activity's back handling,
 * and each right tap sends that button's stored name to the listener under "button". rightName and
 * rightName2 are written by parseRightInfo and read by the click handlers at tap time.
 */
package com.lantalio.atom.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.R;

public class RightsTitleView implements ITitleView
{
    private View titleView;
    private TextView leftText;
    private TextView rightText;
    private TextView rightText2;

    private Typeface mTypeface;
    private TitleListener listener;

    private String leftButtonName = "left";
    /**
     * Names reported by the first and second right buttons. They stay empty until parseRightInfo
     * handles at least one entry, and a missing or empty "name" becomes "right".
     */
    private String rightName = "";
    private String rightName2 = "";

    public RightsTitleView()
    {
        titleView = null;
        mTypeface = null;
        leftText = null;
        rightText = null;
        listener = null;
    }

    @Override
    public void setParam(final Activity activity, JSONObject param, Typeface myTypeface)
    {

        mTypeface = myTypeface;
        titleView = LayoutInflater.from(activity).inflate(R.layout.atom_browser_layout_title_rights, null);

        leftText = (TextView) titleView.findViewById(R.id.browser_left_text);
        leftText.setVisibility(View.VISIBLE);
        // The first parse is wrapped, unlike in refresh, so a malformed left or right entry leaves
        // that side partly or wholly unset instead of aborting setup.
        try
        {
            parseLeftInfo(param);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        LinearLayout leftLayout = (LinearLayout) titleView.findViewById(R.id.browser_left);
        leftLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                activity.onBackPressed();
            }
        });

        rightText = (TextView) titleView.findViewById(R.id.browser_right_text);
        rightText2 = (TextView) titleView.findViewById(R.id.browser_right_text2);
        // 处理右侧按钮类型
        try
        {
            parseRightInfo(param);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Handlers go on the text views themselves rather than on wrapping layouts, and each reads
        // its name field at tap time.
        rightText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rightClick(rightName);
            }
        });

        rightText2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rightClick(rightName2);
            }
        });
    }

    /**
     * 返回titlebar的view
     */
    @Override
    public View getTitleView()
    {
        return titleView;
    }

    /**
     * 重绘页面的接口，titlebar数据改变之后重绘
     */
    @Override
    public void refresh(JSONObject dataJson)
    {
        // New options are read from "data", and parse errors here reach the caller. A missing
        // "right" hides both right buttons, while a missing "left" leaves the left button
        // unchanged.
        JSONObject barOptions = dataJson.getJSONObject("data");
        if (barOptions.containsKey("left"))
        {
            // 处理重绘左侧按钮
            parseLeftInfo(barOptions);
        }
        if (barOptions.containsKey("right"))
        {
            // 处理重绘右侧按钮
            parseRightInfo(barOptions);
        }
        else
        {
            rightText.setVisibility(View.INVISIBLE);
            rightText2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置监听器
     */
    @Override
    public void setTitleListener(TitleListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility)
    {
        titleView.setVisibility(visibility);
    }

    /**
     * 
     * 处理左侧按钮的数据
     * 
     * @param json
     */
    private void parseLeftInfo(JSONObject json)
    {
        if (json.containsKey("left"))
        {
            // Only the first element of the "left" array is used; an empty array makes
            // getJSONObject(0) throw.
            JSONObject leftJson = json.getJSONArray("left").getJSONObject(0);
            String style = leftJson.getString("style");
            if (style.equalsIgnoreCase("text"))
            {
                String leftString = leftJson.getString("text");
                leftText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                leftText.setText(leftString);
            }
            else if (style.equalsIgnoreCase("icon"))
            {
                leftText.setTypeface(mTypeface);
                String leftString = leftJson.getString("icon");
                if (!TextUtils.isEmpty(leftString))
                {
                    // An icon equal to the fixed default string is drawn as a background drawable
                    // instead of text. Any other non-empty icon is shown as text in the custom
                    // typeface, and an empty icon falls back to the default string.
                    if (leftString.equals("\uf07d"))
                    {
                        leftText.setBackgroundResource(R.drawable.atom_browser_title_back);
                    }
                    else
                    {
                        leftText.setText(leftString);
                    }
                }
                else
                {
                    leftText.setText("\uf07d");
                }

            }
            String name = leftJson.getString("name");
            if (!TextUtils.isEmpty(name))
            {
                leftButtonName = name;
            }
        }
        else
        {
            // With no "left" key, the default string is shown in the custom typeface.
            leftText.setTypeface(mTypeface);
            leftText.setText("\uf07d");
        }
    }

    /**
     * 处理右侧按钮的数据
     * 
     * @param json
     */
    private void parseRightInfo(JSONObject json)
    {
        // hide right buttons
        rightText.setVisibility(View.INVISIBLE);
        // Both right buttons are hidden first, so a refresh with fewer entries does not leave an
        // earlier second button visible.
        rightText2.setVisibility(View.INVISIBLE);
        // right buttons
        JSONArray jsonArray = json.getJSONArray("right");
        int jsonArraySize = jsonArray.size();
        // Arrays of size 0, or larger than 2, leave both buttons hidden; for example, three
        // entries show nothing rather than the first two.
        if (jsonArraySize == 1 || jsonArraySize == 2)
        {
            JSONObject rightJson = jsonArray.getJSONObject(0);
            String style = rightJson.getString("style");
            rightText.setVisibility(View.VISIBLE);
            // A missing or empty name falls back to "right", so two unnamed buttons both report
            // "right".
            String name = rightJson.getString("name");
            if (TextUtils.isEmpty(name))
            {
                name = "right";
            }
            rightName = name;
            if (style.equalsIgnoreCase("text"))
            {
                String rightString = rightJson.getString("text");
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                rightText.setText(rightString);
            }
            else if (style.equalsIgnoreCase("icon"))
            {
                rightText.setTypeface(mTypeface);
                String icon = rightJson.getString("icon");
                // A button named "favourite" gets one of two drawables, chosen by comparing its
                // icon with two fixed strings. Any other icon for that name sets neither drawable
                // nor text. Buttons with other names show the icon string as text.
                if ("favourite".equals(name))
                {
                    if ("\uf066".equals(icon))
                    {
                        rightText.setBackgroundResource(R.drawable.atom_browser_icon_favorite_off);
                    }
                    else if ("\uf035".equals(icon))
                    {
                        rightText.setBackgroundResource(R.drawable.atom_browser_icon_favorite_on);
                    }
                }
                else
                {
                    rightText.setText(icon);
                }
            }

            // The second entry is handled the same way, except that its special name is "share",
            // which always uses its drawable whatever the icon is.
            if (jsonArraySize == 2)
            {
                rightText2.setVisibility(View.VISIBLE);
                rightJson = jsonArray.getJSONObject(1);
                style = rightJson.getString("style");
                name = rightJson.getString("name");
                if (TextUtils.isEmpty(name))
                {
                    name = "right";
                }
                rightName2 = name;
                if (style.equalsIgnoreCase("text"))
                {
                    String rightString = rightJson.getString("text");
                    rightText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    rightText2.setText(rightString);
                }
                else if (style.equalsIgnoreCase("icon"))
                {
                    rightText2.setTypeface(mTypeface);
                    String icon = rightJson.getString("icon");
                    if ("share".equals(name))
                    {
                        rightText2.setBackgroundResource(R.drawable.atom_browser_icon_share);
                    }
                    else
                    {
                        rightText2.setText(icon);
                    }
                }
            }
        }
    }

    /**
     * Sends {"button": name}; when no listener is set, the tap is dropped.
     */
    private void rightClick(String name)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("button", name);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onClick(jsonObject);
    }
}
