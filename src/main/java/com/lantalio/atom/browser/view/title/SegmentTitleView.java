/*
 * Shows a title bar made of radio-button segments, reports the selected segment to a listener and
 * remembers it in shared preferences. setParam inflates the layout and finds the radio group and
 * its buttons. parseTitleInfo then fills the segment labels, checks any segment marked as checked
 * and installs a change listener. On each selection change the segment's name is sent to the
 * listener under "name" and saved under "tabIndex". setParam must run before refresh or
 * setVisibility, since both use the views it finds.
 */
package com.lantalio.atom.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.R;
import com.lantalio.hy.util.SPUtil;

/**
 * 首页带tabbar的statusbar
 *
 */
public class SegmentTitleView implements ITitleView
{
    private View titleView;
    private LinearLayout titletab;
    private RadioGroup group;
    private RadioButton rbleft;
    private RadioButton rbcenter_first;
    private RadioButton rbcenter_second;
    private RadioButton rbright;
    /**
     * Holds the view id, not the position, of the last segment found with "isChecked" during
     * parsing, or -1 before any.
     */
    private int index = -1;
    private final String checkedIndex = "tabIndex";
    private TitleListener listener;

    public SegmentTitleView()
    {
        titleView = null;
        group = null;
        rbleft = null;
        rbcenter_first = null;
        rbcenter_second = null;
        rbright = null;
        listener = null;
    }

    @Override
    public void setParam(final Activity activity, JSONObject param, Typeface myTypeface)
    {
        titleView = LayoutInflater.from(activity).inflate(R.layout.atom_browser_layout_title_segment, null);
        titletab = (LinearLayout) titleView.findViewById(R.id.browser_title_tab);
        group = (RadioGroup) titleView.findViewById(R.id.browser_rg);
        rbleft = (RadioButton) titleView.findViewById(R.id.browser_rb_left);
        rbcenter_first = (RadioButton) titleView.findViewById(R.id.browser_rb_center0);
        rbcenter_second = (RadioButton) titleView.findViewById(R.id.browser_rb_center1);
        rbright = (RadioButton) titleView.findViewById(R.id.browser_rb_right);

        parseTitleInfo(param);

    }

    /**
     * Unlike the other bars, this reports {"name": name} rather than a "button" key.
     */
    private void tabClick(String name)
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);

        if (listener != null)
            listener.onClick(jsonObject);
    }

    public void saveIndex(String index)
    {
        // Stores the segment name, not a number, under "tabIndex" in a preference file also named
        // "tabIndex", using the context from ProjectManager.
        new SPUtil(ProjectManager.getInstance().getContext(), "tabIndex").putString(checkedIndex, index);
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
        // refresh passes its object straight to parseTitleInfo, so it expects "title" at the top
        // level rather than under "data" as the other bars do.
        parseTitleInfo(param);
    }

    /**
     * 设置监听器
     * @param listener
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
        if (param.containsKey("title"))
        {
            JSONObject json = param.getJSONObject("title");
            JSONArray segmentList = json.getJSONArray("segments");
            int length = segmentList.size();

            // Only the left and right buttons are made visible here; the centre buttons keep the
            // visibility the layout gives them.
            rbleft.setVisibility(View.VISIBLE);
            rbright.setVisibility(View.VISIBLE);

            String centername = null;

            // The first segment fills the left button and the last fills the right. With one
            // segment both use the same entry, and an empty list makes getJSONObject(0) throw.
            JSONObject segment = segmentList.getJSONObject(0);
            rbleft.setText(segment.getString("title"));
            String leftname = segment.getString("name");
            // Only the presence of "isChecked" matters, not its value, so "isChecked":false still
            // checks the button. On the first parse the listener is not yet installed when these
            // checks run; on refresh the listener from the previous parse is still attached.
            if (segment.containsKey("isChecked"))
            {
                index = R.id.browser_rb_left;
                group.check(index);
            }

            segment = segmentList.getJSONObject(length - 1);
            rbright.setText(segment.getString("title"));
            String rightname = segment.getString("name");
            if (segment.containsKey("isChecked"))
            {
                index = R.id.browser_rb_right;
                group.check(index);
            }

            // Only exactly three segments fill the first centre button, and rbcenter_second is not
            // filled here. With two, or four or more, segments only the first and last are used.
            // If several segments carry "isChecked", the last checked in the order left, right,
            // centre wins.
            if (length == 3)
            {

                segment = segmentList.getJSONObject(1);
                rbcenter_first.setText(segment.getString("title"));
                centername = segment.getString("name");
                if (segment.containsKey("isChecked"))
                {
                    index = R.id.browser_rb_center0;
                    group.check(index);
                }
            }

            final String finalLeftname = leftname;
            final String finalCentername = centername;
            final String finalRightname = rightname;

            // Names are captured per parse, so each refresh replaces the listener with one holding
            // the new names. The centre name stays null unless there were three segments.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                    // Each change sends the name to the listener before saving it; a checked id
                    // other than these three buttons does nothing.
                    if (checkedId == R.id.browser_rb_left)
                    {
                        tabClick(finalLeftname);
                        saveIndex(finalLeftname);
                    }
                    else if (checkedId == R.id.browser_rb_center0)
                    {
                        tabClick(finalCentername);
                        saveIndex(finalCentername);
                    }
                    else if (checkedId == R.id.browser_rb_right)
                    {
                        tabClick(finalRightname);
                        saveIndex(finalRightname);
                    }
                }
            });

        }

    }
}
