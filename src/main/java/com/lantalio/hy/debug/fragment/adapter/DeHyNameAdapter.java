/*
 * Adapts the files in the app's hybrid resource folder to a list. The constructor scans the folder
 * once and records the name, size and last change time of each regular file. Later changes on disk
 * do not show until a new adapter is made. Rows are recycled through convertView, and each call
 * rewrites all three fields.
 */
package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantalio.hy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The hy resource packages: the files in the "hybrid" folder of the app's external files dir, read
 * once when the adapter is made. Each row shows the file's name, size and last change.
 */
public class DeHyNameAdapter extends BaseAdapter {
    private Context mContext;
    private List<HyBridNameInfo> mList = new ArrayList<HyBridNameInfo>();

    public DeHyNameAdapter(Context context) {
        mContext = context;
        // listFiles gives null when the folder does not exist, and the list stays empty.
        File[] files = new File(context.getExternalFilesDir(null), "hybrid").listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are skipped. Only regular files get a row.
                if (file.isFile()) {
                    HyBridNameInfo info = new HyBridNameInfo();
                    info.fileName = file.getName();
                    // length() is the size in bytes and lastModified() is milliseconds since the
                    // epoch. Both are 0 if the file disappears before they are read.
                    info.size = file.length();
                    info.time = file.lastModified();
                    mList.add(info);
                }
            }
        }
    }

    /**
     * The adapter's own list: a row removed from it is gone after notifyDataSetChanged.
     */
    public List<HyBridNameInfo> getHyBridNameInfoList() {
        return mList;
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pub_hy_listview_item_hybrid_name, parent, false);
        }
        HyBridNameInfo info = mList.get(position);
        TextView tvName = (TextView) convertView.findViewById(R.id.pub_hy_tv_name_lvitem_hy);
        TextView tvSize = (TextView) convertView.findViewById(R.id.pub_hy_tv_version_lvitem_hy);
        TextView tvTime = (TextView) convertView.findViewById(R.id.pub_hy_tv_time_lvitem_hy);
        tvName.setText(info.fileName);
        // The raw byte count, with no unit scaling. For example, a 2048-byte file shows "2048 B".
        tvSize.setText(info.size + " B");
        // Uses the device's default time zone and locale. A new formatter is made for each row.
        tvTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(info.time)));
        return convertView;
    }

    /**
     * One resource package file.
     */
    public static class HyBridNameInfo {
        public String fileName;
        public long size;
        public long time;
    }
}
