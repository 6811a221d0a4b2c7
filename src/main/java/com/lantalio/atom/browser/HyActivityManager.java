/*
 * Records the open web container activities of the process in one shared list, from the oldest to
 * the newest, each with the pages it holds. Callers add and remove an ActivityItem as a container
 * comes and goes. Lookups by page name scan that list from the newest end. backToWebViewByName
 * uses that scan to close every activity above the one holding the page, then hands the return
 * itself to that activity. Items are found by a random id or by the name of a page they contain.
 */
package com.lantalio.atom.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lantalio.atom.browser.model.PageInfo;
import com.lantalio.atom.browser.util.AnimationTool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps one ActivityItem per open HyWebBaseActivity, oldest first, with the pages each one shows.
 */
public class HyActivityManager {

    /**
     * Made eagerly when the class loads, so every caller sees the same list.
     */
    private static final HyActivityManager instance = new HyActivityManager();

    /**
     * Index 0 is the oldest activity. addActivityItem appends, so the order follows the order of
     * the add calls.
     */
    private List<ActivityItem> activityItems = new ArrayList<ActivityItem>();

    private HyActivityManager() {
    }

    public static HyActivityManager getInstance() {
        return instance;
    }

    /**
     * One web container activity and its pages, bottom page first.
     */
    public static class ActivityItem {

        /**
         * A fresh random UUID for each item, so ids never repeat. It is never null, which lets
         * getActivityItem call equals on it.
         */
        public String id = UUID.randomUUID().toString();

        public boolean isPause = false;

        public HyWebBaseActivity activity;

        /**
         * Holds the same PageInfo objects that HyActivityHelper pushes and pops, in the same
         * order.
         */
        public LinkedList<PageInfo> pageInfos = new LinkedList<PageInfo>();

        public LinkedList<PageInfo> getPageInfos() {
            return pageInfos;
        }
    }

    public void addActivityItem(ActivityItem item) {
        activityItems.add(item);
    }

    public void removeActivityItem(ActivityItem item) {
        activityItems.remove(item);
    }

    /**
     * Linear search by id. An unknown or null id gives null.
     */
    public ActivityItem getActivityItem(String id) {
        for (ActivityItem item : activityItems) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    public List<ActivityItem> getActivityItems() {
        return activityItems;
    }

    /**
     * Starts a web container for result with the bundle as its extras.
     */
    public void startActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, HyWebBaseActivity.class);
        intent.putExtras(bundle);
        // Started for a result with REQUEST_CODE, so the calling activity's onActivityResult
        // receives the answer.
        activity.startActivityForResult(intent, HyWebBaseActivity.REQUEST_CODE);
        AnimationTool.activityEnter(activity);
    }

    /**
     * The page of that name in any activity, the newest first, or null.
     */
    public PageInfo hasWebView(String name) {
        // Finds the newest activity that holds the name. Inside it, the loop below returns the
        // first match counted from that activity's bottom page.
        int index = indexOfItemWithPage(name);
        if (index < 0) {
            return null;
        }
        for (PageInfo pageInfo : activityItems.get(index).pageInfos) {
            if (TextUtils.equals(name, pageInfo.name)) {
                return pageInfo;
            }
        }
        return null;
    }

    /**
     * Closes the activities newer than the one holding the named page, then lets that activity go
     * back to the page with hydata, as an OPEN_TYPE_BACK intent would.
     */
    public void backToWebViewByName(HyWebBaseActivity act, String name, String hydata) {
        int index = indexOfItemWithPage(name);
        if (index < 0) {
            return;
        }
        // Finishes the activities from the newest down to the one just above the match. The
        // matching activity itself stays open.
        for (int i = activityItems.size() - 1; i > index; i--) {
            HyWebBaseActivity activity = activityItems.get(i).activity;
            activity.finish();
            AnimationTool.activityExit(activity);
        }
        activityItems.get(index).activity.backTo(name, hydata);
    }

    private int indexOfItemWithPage(String name) {
        // Scans activities from the newest down and returns the first index whose pages contain
        // the name, or -1. TextUtils.equals makes a null name match a page with a null name.
        for (int i = activityItems.size() - 1; i >= 0; i--) {
            for (PageInfo pageInfo : activityItems.get(i).pageInfos) {
                if (TextUtils.equals(name, pageInfo.name)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
