/*
 * Shows the shared static list of offline URLs, one per row. Every call reads
 * DebugDefaultFilter.mOfflineUrlList again instead of keeping a copy, so the list view follows
 * that list once notified.
 */
package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantalio.hy.R;
import com.lantalio.hy.debug.DebugDefaultFilter;

/**
 * The offline URLs of DebugDefaultFilter.mOfflineUrlList, one per row. It reads the shared list
 * directly, so a change shows after notifyDataSetChanged.
 */
public class DeOffLineUrlAdapter extends BaseAdapter {
    private Context mContext;

    public DeOffLineUrlAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        // The count is read live, so a list that shrinks without notifyDataSetChanged can leave
        // the ListView asking for positions that no longer exist.
        return DebugDefaultFilter.mOfflineUrlList.size();
    }

    @Override
    public Object getItem(int position) {
        return DebugDefaultFilter.mOfflineUrlList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pub_hy_listview_item_off_url, parent, false);
        }
        TextView tvUrl = (TextView) convertView.findViewById(R.id.pub_hy_tv_url_lvitem_off);
        // Shows only the url field of each OffLineUrlBean.
        tvUrl.setText(DebugDefaultFilter.mOfflineUrlList.get(position).url);
        return convertView;
    }
}
