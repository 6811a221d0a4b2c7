/*
 * Wraps another IFilter for debugging: URL overriding is delegated to the wrapped filter, while
 * request interception is disabled because this filter always returns null.
 */
package com.lantalio.hy.debug;

import android.view.View;

import com.lantalio.hy.debug.fragment.bean.OffLineUrlBean;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.util.QunarWebResourceResponse;

import java.util.ArrayList;
import java.util.List;

public class DebugDefaultFilter implements IFilter {
    IFilter baseFilter;

    public DebugDefaultFilter(IFilter filter) {
        baseFilter = filter;
    }


    @Override
    public boolean shouldOverrideUrlLoading(View view, String url) {
        return baseFilter.shouldOverrideUrlLoading(view, url);
    }


    /**
     * Because the list is static, one list is shared by every instance and lives as long as the
     * class.
     */
    public static List<OffLineUrlBean> mOfflineUrlList = new ArrayList<OffLineUrlBean>();

    @Override
    public QunarWebResourceResponse shouldInterceptRequest(View view, String url, String originalUrl) {
       // The wrapped filter is not consulted here.
       return null;
    }
}
