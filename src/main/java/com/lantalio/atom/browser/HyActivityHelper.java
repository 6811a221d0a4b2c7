/*
 * Keeps the pages of one container activity as a stack of views laid over each other in a single
 * FrameLayout, with the last view on top and the only one meant to be seen. Every push and pop
 * changes three things in step: the hyViews list, the FrameLayout's children and the
 * ActivityItem's pageInfos list. That keeps index i of hyViews matching index i of pageInfos.
 * Pages hear of being covered or uncovered through onBeforeHide/onHide and onBeforeShow/onShow,
 * always called in that pair order. Only the page that goes on top or comes back to the top is
 * told.
 */
package com.lantalio.atom.browser;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lantalio.atom.browser.view.HyView;

import java.util.LinkedList;

/**
 * The stack of pages (HyViews) inside one HyWebBaseActivity. The top view is the current page;
 * each view's PageInfo is kept in the activity's ActivityItem in the same order.
 */
public class HyActivityHelper {

    private FrameLayout layout;
    private HyWebBaseActivity activity;
    /**
     * Bottom page first, top page last; getCurrentHyView reads the last element.
     */
    private LinkedList<HyView> hyViews = new LinkedList<HyView>();

    public HyActivityHelper(FrameLayout layout, HyWebBaseActivity activity) {
        this.layout = layout;
        this.activity = activity;
    }

    /**
     * Hides the current page and puts the new one on top.
     */
    public void add(HyView hyView) {
        // The old top page gets both hide callbacks before the new view exists in the layout. The
        // new page gets no show callbacks here.
        HyView current = getCurrentHyView();
        if (current != null) {
            current.onBeforeHide();
            current.onHide();
        }
        hyViews.add(hyView);
        // Each page fills the whole layout, and a later child draws over earlier ones, so the
        // newest page covers the rest.
        layout.addView(hyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Appending keeps pageInfos in the same order as hyViews.
        activity.getActivityItem().pageInfos.add(hyView.getPageInfo());
    }

    public HyView getCurrentHyView() {
        return hyViews.isEmpty() ? null : hyViews.getLast();
    }

    /**
     * Closes the top page and shows the one below it. False when there is no page below it.
     */
    public boolean back() {
        // The bottom page is never removed here, so the stack keeps at least one page and the
        // caller decides what a false result means.
        if (hyViews.size() <= 1) {
            return false;
        }
        // Show callbacks go only to the page that is now on top, after the old top is destroyed.
        removeTop();
        notifyBeforeShow();
        notifyShow();
        return true;
    }

    /**
     * Closes every page above the newest page of that name and shows that page.
     */
    public void backTo(String name) {
        // Searches from the top down, so the newest page with that name wins. TextUtils.equals
        // treats two nulls as equal. For example, with the stack [A, B, A, C], backTo("A") finds
        // index 2, removes C only, and shows the upper A.
        int index = -1;
        for (int i = hyViews.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(name, hyViews.get(i).getName())) {
                index = i;
                break;
            }
        }
        // If no page has that name, or the matching page is already on top, nothing is closed and
        // no show callbacks fire.
        if (index < 0 || index == hyViews.size() - 1) {
            return;
        }
        while (hyViews.size() > index + 1) {
            removeTop();
        }
        notifyBeforeShow();
        notifyShow();
    }

    /**
     * Detaches the top view, destroys it, then drops its PageInfo. PageInfo has no equals of its
     * own, so remove(Object) matches this exact object.
     */
    private void removeTop() {
        HyView hyView = hyViews.removeLast();
        layout.removeView(hyView);
        hyView.onDestroy();
        activity.getActivityItem().pageInfos.remove(hyView.getPageInfo());
    }

    /**
     * Destroys every page; the PageInfos stay with the ActivityItem.
     */
    public void destroy() {
        // Destroys the pages from the bottom up. The stack is empty afterwards, and
        // getCurrentHyView returns null.
        for (HyView hyView : hyViews) {
            hyView.onDestroy();
        }
        hyViews.clear();
    }

    public void notifyBeforeShow() {
        // Each notify method acts only on the top page and does nothing when the stack is empty.
        HyView hyView = getCurrentHyView();
        if (hyView != null) {
            hyView.onBeforeShow();
        }
    }

    public void notifyShow() {
        HyView hyView = getCurrentHyView();
        if (hyView != null) {
            hyView.onShow();
        }
    }

    public void notifyBeforeHide() {
        HyView hyView = getCurrentHyView();
        if (hyView != null) {
            hyView.onBeforeHide();
        }
    }

    public void notifyHide() {
        HyView hyView = getCurrentHyView();
        if (hyView != null) {
            hyView.onHide();
        }
    }
}
