/*
 * Adapts a list of component packages to a ListView with one inflated row per package. Android
 * recycles row views through convertView, so every call sets all three texts again and a reused
 * row never shows a previous item's values. The adapter holds the caller's list by reference.
 * Changes to that list show after notifyDataSetChanged. An item's position doubles as its id.
 */
package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantalio.hy.R;
import com.lantalio.hy.debug.fragment.bean.ComponetListInfo;

import java.util.List;

/**
 * The component packages, one per row: package name, version, and whether a downloaded online
 * package of it is present.
 */
public class ComponentListAdapter extends BaseAdapter {
    private Context mContext;
    private List<ComponetListInfo> mList;

    public ComponentListAdapter(Context context, List<ComponetListInfo> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated with attachToRoot false because the ListView adds the returned
            // view itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pub_hy_listview_item_component, parent, false);
        }
        ComponetListInfo info = mList.get(position);
        TextView tvPackage = (TextView) convertView.findViewById(R.id.pub_hy_tv_package_lvitem_com);
        TextView tvVersion = (TextView) convertView.findViewById(R.id.pub_hy_tv_version_lvitem_com);
        TextView tvOnline = (TextView) convertView.findViewById(R.id.pub_hy_tv_online_lvitem_com);
        tvPackage.setText(info.getPackageName());
        tvVersion.setText(info.getVersion());
        // A downloaded package shows the first label and a built-in one shows the second.
        tvOnline.setText(info.isOnLine() ? "线上包" : "内置包");
        return convertView;
    }
}
