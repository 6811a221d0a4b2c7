/*
 * Builds a five-page debug screen: a ViewPager holding a settings view, three ListViews and a
 * config view, kept in step with a TopNavigation tab bar. onCreateView inflates the root layout,
 * then initView builds the pages and their adapters, then setListener links the tab bar and the
 * pager both ways. Tapping a row in the resource list opens a confirm dialog, and confirming
 * deletes that package file and its row. The plugin list comes from the project whose id is passed
 * in the hosting activity's intent extra "hybrid".
 */
package com.lantalio.hy.debug.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantalio.core.basectx.fragment.QFragment;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.R;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.LaxinSettingHelper;
import com.lantalio.hy.debug.fragment.adapter.DeHyNameAdapter;
import com.lantalio.hy.debug.fragment.adapter.DeOffLineUrlAdapter;
import com.lantalio.hy.debug.fragment.adapter.DePagerAdapter;
import com.lantalio.hy.debug.fragment.adapter.DePluginAdapter;
import com.lantalio.hy.debug.fragment.view.TopNavigation;
import com.lantalio.hy.util.LogTool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CheckFragment extends QFragment {
    private ViewPager mViewPager;
    private List<View> mListData;
    private TopNavigation mNavigation;
    private ListView mLvOffUrl;
    private ListView mLvPlugin;
    private ListView mLvResource;
    /**
     * Kept as a field because the resource-row click handler reads and edits this adapter's list.
     */
    private DeHyNameAdapter mHyInfoAdapter;
    private View mConfigView;
    private View mCheckLinear;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment returns this view and the framework attaches
        // it.
        mRootView = inflater.inflate(R.layout.pub_hy_fragment_check, container, false);
        // initView must run before setListener, because the listeners are attached to the views it
        // creates.
        initView(inflater);
        setListener();
        // Keeps the soft keyboard hidden when the screen first shows.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return mRootView;
    }

    private void initView(LayoutInflater inflater) {
        mViewPager = (ViewPager) mRootView.findViewById(R.id.pub_hy_vp_fragment_check);
        // These ListViews are built in code rather than inflated, because they only serve as pager
        // pages.
        mLvOffUrl = new ListView(getActivity());
        mLvPlugin = new ListView(getActivity());
        mLvResource = new ListView(getActivity());
        // Inflated with a null parent; DePagerAdapter hosts these views later.
        mCheckLinear = inflater.inflate(R.layout.pub_hy_debug_setting, null);
        mConfigView = inflater.inflate(R.layout.atom_laxin_debug_setting, null);
        mNavigation = (TopNavigation) mRootView.findViewById(R.id.pub_hy_top_navigation);
        // The helper receives the config view before it is added as the last pager page.
        LaxinSettingHelper.getInstance().initView(mConfigView);

        // The titles line up by index with the five views added to mListData below, so tab n
        // matches page n.
        mNavigation.setViewTitle(new String[]{"设置", "离线url", "插件", "hy资源包", "拉新配置"});
        mListData = new ArrayList<View>();
        mListData.add(mCheckLinear);
        mListData.add(mLvOffUrl);
        mListData.add(mLvPlugin);
        mListData.add(mLvResource);
        mListData.add(mConfigView);
        mHyInfoAdapter = new DeHyNameAdapter(getActivity());
        mLvOffUrl.setAdapter(new DeOffLineUrlAdapter(getActivity()));
        // The plugin names come from the project looked up by the intent's "hybrid" id.
        mLvPlugin.setAdapter(new DePluginAdapter(getActivity(), getPluginName(getActivity().getIntent().getStringExtra("hybrid"))));
        mLvResource.setAdapter(mHyInfoAdapter);

        mViewPager.setAdapter(new DePagerAdapter(mListData));
        // The helper is given the settings page and this fragment; no reference to it is kept.
        new DebugSettingHelper(mCheckLinear, this);

    }

    private void setListener() {
        mNavigation.setOnTopItemClickListener(new TopNavigation.TopItemClickListener() {

            @Override
            public void onTopItemClickListener(int position) {
                // Tabs 0 to 4 select the page with the same index; any other position is ignored.
                switch (position) {
                    case 0:
                        mViewPager.setCurrentItem(0);
                        break;
                    case 1:
                        mViewPager.setCurrentItem(1);
                        break;
                    case 2:
                        mViewPager.setCurrentItem(2);
                        break;
                    case 3:
                        mViewPager.setCurrentItem(3);
                        break;
                    case 4:
                        mViewPager.setCurrentItem(4);
                        break;
                    default:
                        break;
                }
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in sync when the user swipes between pages.
                mNavigation.setCurrentPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mLvResource.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // The row position indexes the adapter's own list, so fileName is the package
                // shown on the tapped row.
                final String fileName = mHyInfoAdapter.getHyBridNameInfoList().get(position).fileName;
                new AlertDialog.Builder(getActivity()).setTitle("删除").setMessage("是否删除Hy离线资源包:" + fileName + "?")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (fileName != null) {
                            // The package file is looked up under the "hybrid" folder of the app's
                            // external files directory.
                            File file = new File(getActivity().getExternalFilesDir(null) + "/hybrid", fileName);
                            // The row is removed only when the file existed. If the file is
                            // already gone, the row stays listed.
                            if (file.exists()) {
                                file.delete();
                                // Removes by the position captured at click time, then redraws the
                                // list.
                                mHyInfoAdapter.getHyBridNameInfoList().remove(position);
                                mHyInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }).show();
            }
        });
    }

    private List<String> getPluginName(String hybrid) {
        // Logs the incoming id before the project lookup.
        LogTool.i("DebugSetting", "hybridid = " + hybrid);
        return ProjectManager.getInstance().getProject(hybrid).getPluginManager().getHanderNameInfo();
    }


}
