/*
 * Adapts a list of strings to a ListView with one text per row. The caller's list is held by
 * reference, so changes show after notifyDataSetChanged. Recycled rows get their text set again on
 * every call.
 */
package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantalio.hy.R;

import java.util.List;

/**
 * A list of plain strings, one per row: the plugin handler names, or the log and message entries.
 */
public class DePluginAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mList;

    public DePluginAdapter(Context context, List<String> list) {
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pub_hy_listview_item_plugin_name, parent, false);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.pub_hy_tv_name_lvitem_plugin);
        // The string is shown as it is, without trimming or formatting.
        tvName.setText(mList.get(position));
        return convertView;
    }
}
