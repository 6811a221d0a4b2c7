/*
 * Lists component packages and lets a tester remove a downloaded online one. initData parses the
 * application's version-info JSON into ComponetListInfo entries. It then passes them, together
 * with the "data" folder under external files, to ComponentFileParser.parse, and the adapter
 * displays the result. Tapping a row whose entry reports isOnLine opens a confirm dialog.
 * Confirming deletes that entry's file, if it has one, and then ends the process.
 */
package com.lantalio.hy.debug.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.core.basectx.fragment.QFragment;
import com.lantalio.hy.R;
import com.lantalio.hy.debug.fragment.adapter.ComponentListAdapter;
import com.lantalio.hy.debug.fragment.bean.ComponetListInfo;
import com.lantalio.hy.debug.fragment.util.ComponentFileParser;

import java.io.File;
import java.util.List;

public class ComponetFragment extends QFragment {

    private View mRootView;
    private Context mContext;
    private List<ComponetListInfo> mListData;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.pub_hy_fragment_component, container, false);
        // Used both for the list adapter and for the delete dialog.
        mContext = inflater.getContext();
        // initView must find the ListView before initData sets its adapter, and setListener reads
        // the mListData that initData fills.
        initView();
        initData();
        setListener();
        return mRootView;
    }

    private void initView() {
        mListView = (ListView) mRootView.findViewById(R.id.pub_hy_lv_activity_component);
    }

    private void initData() {
        mListData = JSONArray.parseArray(QApplication.getVersionInfo(), ComponetListInfo.class);
        // The parser's result replaces the parsed list, and both the adapter and the click handler
        // read this list.
        mListData = ComponentFileParser.parse(mListData, new File(getActivity().getExternalFilesDir(null), "data"));
        mListView.setAdapter(new ComponentListAdapter(mContext, mListData));
    }

    private void setListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows that are not online do nothing when tapped.
                if (mListData.get(position).isOnLine()) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("删除")
                            .setMessage(
                                    "检测到有下载的线上包，是否删除？" + "包名：" + mListData.get(position).getPackageName() + "版本号：" + mListData.get(position).getVersion()).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("删除", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A null path skips the delete, but the exit below still runs.
                            if (mListData.get(position).getFilePath() != null) {
                                File file = new File(mListData.get(position).getFilePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            // Ends the whole process after the dialog is confirmed, whether or not
                            // a file was deleted.
                            System.exit(0);
                        }
                    }).show();

                }
            }
        });

    }
}
