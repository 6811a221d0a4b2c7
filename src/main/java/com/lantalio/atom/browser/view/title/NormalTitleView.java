/*
 * Builds a three-part title bar (left button, centre title with optional arrow, right button) from
 * a JSON options object and reports taps to a listener. setParam must run first: it inflates the
 * layout, looks up the views, fills them through the parse helpers and attaches click handlers,
 * and refresh, setVisibility and the parse helpers all rely on those views being set. A left tap
 * goes straight to the activity's back handling. Title and right taps build a small JSON object
 * with a "button" key and pass it to the listener if one has been set. rightAction is shared:
 * parseRightInfo may overwrite it and the right click handler reads it at tap time.
 */
package com.lantalio.atom.browser.view.title;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.R;
import com.lantalio.hy.util.ParseColorTool;

/**
 * 默认的titlebar
 *
 */
public class NormalTitleView implements ITitleView
{
    private View titleView;
    private TextView leftText;
    private TextView titleText;
    private TextView rightText;
    private ImageView arrow;
    private Typeface mTypeface;

    private TitleListener listener;

    /**
     * Value sent as "button" on a right tap. It starts as "right" and changes only when an
     * icon-style right entry has an "action" key, so it keeps its last value across refreshes that
     * omit one.
     */
    private String rightAction = "right";

    public NormalTitleView()
    {
        titleView = null;
        leftText = null;
        titleText = null;
        rightText = null;
        arrow = null;
        mTypeface = null;
        listener = null;
    }

    @Override
    public void setParam(final Activity activity, JSONObject param, Typeface myTypeface)
    {

        mTypeface = myTypeface;
        // Inflated with a null parent, so the caller gets the view through getTitleView and
        // attaches it itself.
        titleView = LayoutInflater.from(activity).inflate(R.layout.atom_browser_layout_title_normal, null);
        // findViewById
        titleText = (TextView) titleView.findViewById(R.id.browser_title_text);
        arrow = (ImageView) titleView.findViewById(R.id.browser_iv_arrow);

        // The title click handler is attached only when the first options contain "title"; a title
        // added later through refresh is shown but is not clickable.
        if (param.containsKey("title"))
        {
            parseTitleInfo(param);
            LinearLayout titleLayout = (LinearLayout) titleView.findViewById(R.id.browser_title);
            titleLayout.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    titleClick();
                }
            });
        }

        leftText = (TextView) titleView.findViewById(R.id.browser_left_text);
        // The left text is made visible on every path, since parseLeftInfo either applies the
        // "left" entry or falls back to a default string.
        leftText.setVisibility(View.VISIBLE);
        parseLeftInfo(param);
        LinearLayout leftLayout = (LinearLayout) titleView.findViewById(R.id.browser_left);
        leftLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Left taps never reach the listener; they call the activity's back handling
                // directly.
                activity.onBackPressed();
            }
        });

        rightText = (TextView) titleView.findViewById(R.id.browser_right_text);
        // 处理右侧按钮类型
        parseRightInfo(param);
        LinearLayout rightLayout = (LinearLayout) titleView.findViewById(R.id.browser_right);
        rightLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // rightAction is read when the tap happens, so a value changed later by refresh is
                // the one reported.
                rightClick(rightAction);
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
    public void refresh(JSONObject param)
    {
        // refresh expects the new options nested under "data", unlike setParam, which receives
        // them directly. For example {"data":{"title":{...}}} updates the title and hides the
        // right button because "right" is absent.
        JSONObject barOptions = param.getJSONObject("data");
        if (barOptions.containsKey("title"))
        {
            // 处理重绘title
            parseTitleInfo(barOptions);
        }
        else
        {
            // 处理当没有title时的异常
            titleText.setVisibility(View.INVISIBLE);
            arrow.setVisibility(View.INVISIBLE);
        }
        // A missing "left" leaves the left button as it was, whereas a missing title or right
        // button is hidden.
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
     * 私有方法，处理title数据
     * 
     * @param param
     */
    private void parseTitleInfo(JSONObject param)
    {
        // Only a title with a "style" key is applied; without one nothing changes, not even the
        // text. Style "location" (case ignored) shows the arrow, and any other style removes it
        // from the layout with GONE.
        JSONObject titleJson = param.getJSONObject("title");
        if (titleJson.containsKey("style"))
        {
            // 判断title中的style类型是不是location
            String style = titleJson.getString("style");
            if (style.equalsIgnoreCase("location"))
            {
                // 显示中间的可点击箭头
                arrow.setVisibility(View.VISIBLE);
            }
            else
            {
                // 隐藏中间的可点击箭头
                arrow.setVisibility(View.GONE);
            }
            // 设置中间标题文字
            String titleString = titleJson.getString("text");
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(titleString);
        }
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
            JSONObject leftJson = json.getJSONObject("left");
            String style = leftJson.getString("style");
            // Styles other than "text" and "icon" leave the left text unchanged. The text style
            // sets an 18 dip size but does not reset the typeface, so a typeface set by an earlier
            // icon entry stays.
            if (style.equalsIgnoreCase("text"))
            {
                String leftString = leftJson.getString("text");
                leftText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                leftText.setText(leftString);
            }
            else if (style.equalsIgnoreCase("icon"))
            {
                leftText.setTypeface(mTypeface);
                String leftString = leftJson.getString("icon");
                leftText.setText(leftString);
            }
        }
        else
        {
            // With no "left" key, the custom typeface and a fixed default string are used.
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
        if (json.containsKey("right"))
        {
            JSONObject rightJson = json.getJSONObject("right");
            String style = rightJson.getString("style");
            // The right text is made visible for any style, even one that is neither "text" nor
            // "icon", in which case its earlier content stays.
            rightText.setVisibility(View.VISIBLE);

            if (style.equalsIgnoreCase("text"))
            {
                String rightString = rightJson.getString("text");
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                rightText.setText(rightString);
            }
            else if (style.equalsIgnoreCase("icon"))
            {
                rightText.setTypeface(mTypeface);
                String rightString = rightJson.getString("icon");
                rightText.setText(rightString);
                if (rightJson.containsKey("foregroundColor"))
                {
                    String foregroundColor = rightJson.getString("foregroundColor");
                    // The colour string goes through ParseColorTool before Color.parseColor, which
                    // throws IllegalArgumentException if the result is not a colour format it
                    // accepts.
                    foregroundColor = ParseColorTool.parseColor(foregroundColor);
                    rightText.setTextColor(Color.parseColor(foregroundColor));
                }
                if (rightJson.containsKey("action"))
                {
                    rightAction = rightJson.getString("action");
                }
            }
        }
        else
        {
            // 隐藏
            rightText.setVisibility(View.INVISIBLE);
        }
    }

    private void titleClick()
    {
        // Builds {"button":"title"}; when no listener has been set, the event is dropped.
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("button", "title");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onClick(jsonObject);
    }

    /**
     * Sends {"button": action}, where action is rightAction at tap time, for example
     * {"button":"right"} by default.
     */
    private void rightClick(String action)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("button", action);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        if (listener != null)
            listener.onClick(jsonObject);
    }
}
