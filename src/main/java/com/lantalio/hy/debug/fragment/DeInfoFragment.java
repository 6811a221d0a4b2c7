/*
 * Shows a titled list of debug strings for one type. The type comes from the hosting activity's
 * TYPE intent extra (DE_LOG or DE_MESSAGE), or -1 when that extra is absent. addString and
 * setTitle store the strings and titles in static maps keyed by type, so they outlive any one
 * fragment instance. onCreateView shows whatever has been collected for that type at that moment.
 */
package com.lantalio.hy.debug.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lantalio.core.basectx.fragment.QFragment;
import com.lantalio.hy.R;
import com.lantalio.hy.debug.fragment.adapter.DePluginAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeInfoFragment extends QFragment {
    public static final String TYPE = "type";
    public static final int DE_LOG = 0;
    public static final int DE_MESSAGE = 1;
    private View mRootView;
    private int mType;
    private TextView mTvTilte;
    private ListView mLvContent;
    /**
     * Each type's list is capped at 200 entries by addString, which drops the oldest first.
     */
    private static Map<Integer, List<String>> sMapContent = new HashMap<Integer, List<String>>();
    private static Map<Integer, String> sMapTitle = new HashMap<Integer, String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mType = getActivity().getIntent().getIntExtra(TYPE, -1);
        mRootView = inflater.inflate(R.layout.pub_hy_fragment_debug_info, container, false);
        mTvTilte = (TextView) mRootView.findViewById(R.id.pub_hy_tv_fra_debug_info);
        mLvContent = (ListView) mRootView.findViewById(R.id.pub_hy_lv_fra_debug_info);
        initData();

        return mRootView;
    }

    private void initData() {
        // The title is set only when a non-empty one is stored; otherwise the layout's own text
        // stays.
        if (!TextUtils.isEmpty(sMapTitle.get(mType))) {
            mTvTilte.setText(sMapTitle.get(mType));
        }
        List<String> list = sMapContent.get(mType);
        // A type with no entries yet gets an empty list, so the adapter is never given null.
        if (list == null) {
            list = new ArrayList<String>();
        }
        mLvContent.setAdapter(new DePluginAdapter(getActivity(), list));
    }

    public static void addString(int type, String content) {
        // This new list is used only when the type has no list yet.
        List<String> list = new ArrayList<String>();
        if (sMapContent.containsKey(type)) {
            list = sMapContent.get(type);
            list.add(content);
            // Example: a list holding 200 entries gets a 201st, so index 0 is removed, leaving the
            // 200 newest.
            while (list.size() > 200) {
                list.remove(0);
            }
        } else {
            list.add(content);
            sMapContent.put(type, list);
        }
    }

    public static void setTitle(int type, String titleName) {
        // Null or empty titles are ignored, so any earlier title for that type is kept.
        if (!TextUtils.isEmpty(titleName)) {
            sMapTitle.put(type, titleName);
        }
    }
}
