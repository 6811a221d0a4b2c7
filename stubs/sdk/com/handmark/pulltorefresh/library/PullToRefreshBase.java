/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of the pull-to-refresh
 * widget library, which no registry here serves. Only its listener interface is used.
 */
package com.handmark.pulltorefresh.library;

import android.view.View;

/**
 * A pull-to-refresh container around a view of type T; here only the home of OnRefreshListener.
 */
public abstract class PullToRefreshBase<T extends View> {

    /**
     * Told when the user pulls the container to refresh it.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }
}
