/*
 * Adapts a fixed list of ready-made views to a ViewPager. Each view serves as its own page key, so
 * isViewFromObject is a plain identity check. A page's view is attached when the pager wants it
 * and detached when the pager drops it.
 */
package com.lantalio.hy.debug.fragment.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the debug screen: page i is the i-th view of the list.
 */
public class DePagerAdapter extends PagerAdapter {
    private List<View> mViews;

    public DePagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // The same View object is added again each time its page comes back. It must have no other
        // parent at that moment, or addView throws IllegalStateException.
        container.addView(view);
        // Returning the view itself as the key is what makes the identity check in
        // isViewFromObject work.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
