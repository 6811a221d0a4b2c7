/*
 * Hosts a stack of hybrid web pages (HyView) in one activity, tracked by HyActivityManager through
 * an ActivityItem so a recreated activity can rebuild its pages. onCreate either restores the
 * pages of the item named by the saved "_id" or opens a first page from the JSON in the "params"
 * extra, and HyActivityHelper holds the page stack and gets show and hide notices from onStart and
 * onStop. Back presses go to web history first, then ask the page through "navigation.click" with
 * a BackEvent that closes the page after a 500 ms timeout or on a non-true answer. goBack pops one
 * page or finishes the activity with the page's JSON as result extras, and backTo pops to a named
 * page and forwards data to it.
 */
package com.lantalio.atom.browser;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.model.PageInfo;
import com.lantalio.atom.browser.util.AnimationTool;
import com.lantalio.atom.browser.util.BitmapHelper;
import com.lantalio.atom.browser.view.HyView;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.activity.QFragmentActivity;
import com.lantalio.hy.R;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.fragment.CheckFragment;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.util.CookieUtils;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.URLHelper;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.Map;

/**
 * Lifecycle callbacks keep activityItem.isPause in step: it is set false in onCreate on restore
 * and in onStart, and true in onSaveInstanceState.
 */
public class HyWebBaseActivity extends QFragmentActivity {

    /**
     * Extra key read by dealOpenType; only OPEN_TYPE_BACK leads to any action, and default or push
     * values do nothing there.
     */
    public static final String OPEN_TYPE = "open_type";

    public static final int OPEN_TYPE_DEFAULT = 0;

    public static final int OPEN_TYPE_BACK = 1;

    public static final int OPEN_TYPE_PUSH = 2;

    public static final int REQUEST_CODE = 520;

    /**
     * Record shared with HyActivityManager; its id goes into the saved state so a recreated
     * activity finds the same page list.
     */
    private HyActivityManager.ActivityItem activityItem;

    private FrameLayout layout;

    private TextView mTvFloat;

    /**
     * Saved state wins over intent extras; an empty Bundle replaces null so the getString calls
     * below need no null checks.
     */
    private Bundle myBundle;

    /**
     * Allows one BackEvent request at a time: cleared when a navigation.click carrying a BackEvent
     * is sent, set again by goBack or by a true answer from the page.
     */
    private boolean isCanFinish = true;

    private HyActivityHelper helper = null;

    /**
     * Raw screen position of the ACTION_DOWN on the debug button; isClick stays true until a move
     * goes past the touch slop.
     */
    private float firstX = 0;
    private float firstY = 0;
    private boolean isClick = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTool.i("TEST", "ActivityName=" + getClass().getName());
        // The title feature must be requested before setContentView, which comes later in this
        // method.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // From Lollipop on, content is laid out under the status bar, which is drawn as
        // semi-transparent black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#99000000"));
        }
        setContentView(R.layout.atom_browser_webactivity_layout);
        layout = (FrameLayout) findViewById(R.id.atom_browser_layout);
        helper = new HyActivityHelper(layout, this);

        // After recreation the saved state holds the "_id" written in onSaveInstanceState, so the
        // restore branch below runs instead of opening params again.
        myBundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if (myBundle == null) {
            myBundle = new Bundle();
        }

        // 检查是否再次调用
        String id = myBundle.getString("_id");
        if (!TextUtils.isEmpty(id)) {
            // An id with no record in the manager leaves nothing to restore, so the activity
            // closes.
            activityItem = HyActivityManager.getInstance().getActivityItem(id);
            if (activityItem != null) {
                activityItem.isPause = false;
                activityItem.activity = this;
                // 恢复Activity里的webview
                restoreWebviews(activityItem.pageInfos);
            } else {
                finish();
            }
        } else {

            // The new item is registered with the manager before the first page is built.
            activityItem = new HyActivityManager.ActivityItem();
            activityItem.activity = this;
            HyActivityManager.getInstance().addActivityItem(activityItem);

            // 取初始链接
            String params = myBundle.getString("params");
            if (!TextUtils.isEmpty(params)) {
                openWebView(params);
                // The first intent may also carry open_type back, handled the same way as in
                // onNewIntent.
                dealOpenType(myBundle);
            } else {
                finish();
            }
        }

        if(!GlobalEnv.getInstance().isRelease() && DebugSettingHelper.isDebugOpen()){
            addFloatingWindow();
        }
    }

    /**
     * 添加浮动窗
     */
    private void addFloatingWindow(){
        mTvFloat = new TextView(this);
        mTvFloat.setText("Debug");
        mTvFloat.setGravity(Gravity.CENTER);
        mTvFloat.setTextColor(Color.WHITE);
        mTvFloat.setAlpha(0.5f);
        mTvFloat.setBackgroundColor(getResources().getColor(R.color.atom_browser_common_color_green));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(BitmapHelper.dip2px(this, 60), BitmapHelper.dip2px(this, 60));
        // Starts at the bottom-right: with 60dp = 180 px on a 1080 x 1920 screen, leftMargin is
        // 900 and topMargin is 1920 - 360 = 1560.
        params.leftMargin = getWindowManager().getDefaultDisplay().getWidth() - BitmapHelper.dip2px(this, 60);
        params.topMargin = getWindowManager().getDefaultDisplay().getHeight() - BitmapHelper.dip2px(this, 60) * 2;
        layout.addView(mTvFloat,params);
        mTvFloat.setClickable(true);

        // Keeps the button drawn above new pages: when another child ends up last, the button is
        // removed and added again; that re-add fires this callback once more, but the button is
        // then last, so it stops.
        layout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (layout.getChildAt((layout.getChildCount() - 1)) != mTvFloat) {
                    layout.removeView(mTvFloat);
                    layout.addView(mTvFloat);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        mTvFloat.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //获取相对屏幕的坐标，即以屏幕左上角为原点
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        firstX = event.getRawX();
                        firstY = event.getRawY();
                        isClick = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Squared distance is compared to the squared slop, which avoids a square
                        // root; the move only applies while the button's centre stays half a
                        // button inside each screen edge, with the top edge lowered by the status
                        // bar height.
                        float mx = event.getRawX() - firstX;
                        float my = event.getRawY() - firstY;
                        ViewConfiguration vc = ViewConfiguration.get(HyWebBaseActivity.this);
                        int mTouchSlop = vc.getScaledTouchSlop();
                        if (mx * mx + my * my > mTouchSlop * mTouchSlop && event.getRawX() > mTvFloat.getMeasuredWidth() / 2
                                && event.getRawY() > mTvFloat.getMeasuredHeight() / 2 + getStatusBarHeight()
                                && event.getRawX() < getWindowManager().getDefaultDisplay().getWidth() - mTvFloat.getMeasuredWidth() / 2
                                && event.getRawY() < getWindowManager().getDefaultDisplay().getHeight() - mTvFloat.getMeasuredHeight() / 2) {
                            // Centres the button under the finger: rawX 500 with a 180 px width
                            // gives leftMargin 410; topMargin also subtracts the status bar height
                            // from the raw Y.
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTvFloat.getLayoutParams();
                            params.leftMargin = (int) (event.getRawX() - mTvFloat.getMeasuredWidth() / 2);
                            params.topMargin = (int) (event.getRawY() - mTvFloat.getMeasuredHeight() / 2 - getStatusBarHeight());
                            layout.updateViewLayout(mTvFloat, params);
                            isClick = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A drag clears isClick, so releasing after moving does not open the check
                        // page; a plain tap opens CheckFragment with the current page's hybridId
                        // under "hybrid". Returning false leaves the event to the view's own
                        // handling.
                        if (isClick){
                            Bundle bundle = new Bundle();
                            if (helper.getCurrentHyView() != null){
                                bundle.putString("hybrid",helper.getCurrentHyView().getPageInfo().hybridId);
                            }
                            startFragment(CheckFragment.class, bundle);
                        }
                        break;
                }
                return false;
            }

        });
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
     * found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // 保存id，在被系统恢复时候有用
    @Override
    public void onSaveInstanceState(Bundle outState) {
        activityItem.isPause = true;
        outState.putString("_id", activityItem.id);
        super.onSaveInstanceState(outState);
    }

    // 要恢复Activity里的webviews
    private void restoreWebviews(LinkedList<PageInfo> pageInfos) {
        // The loop reads from the copy, so it is unaffected by pageInfos being cleared or added
        // back to while pages are rebuilt in their stored order; no init data is set here, unlike
        // openWebView.
        LinkedList<PageInfo> copy = new LinkedList<PageInfo>();
        copy.addAll(pageInfos);
        int size = copy.size();
        pageInfos.clear();
        for (int i = 0; i < size; i++) {
            HyView hyView = new HyView(this);
            PageInfo pageInfo = copy.get(i);
            hyView.build(pageInfo);
            hyView.loadUrl();
            helper.add(hyView);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Null extras are ignored; otherwise only the open type decides whether anything happens.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            dealOpenType(bundle);
        }
    }

    private void dealOpenType(Bundle bundle) {
        int flag = bundle.getInt(OPEN_TYPE, OPEN_TYPE_DEFAULT);
        switch (flag) {
        case OPEN_TYPE_BACK:
            // Going back needs "name"; without it nothing happens, and a missing "hydata" is
            // passed on as null.
            if (bundle.containsKey("name")) {
                String hydata = null;
                if (bundle.containsKey("hydata")) {
                    hydata = bundle.getString("hydata");
                }
                backTo(bundle.getString("name"), hydata);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the item means a later restore with this id finds no record and finishes at
        // once.
        helper.destroy();
        HyActivityManager.getInstance().removeActivityItem(activityItem);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cookies are synced before pages are told they show; exceptions from page notices are
        // caught and printed so the lifecycle call still completes.
        HyWebSynCookieUtil.synCookie();
        activityItem.isPause = false;
        try {
            helper.notifyBeforeShow();
            helper.notifyShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cookies are saved for the URL of the page on top when the activity pauses.
        String url = helper.getCurrentHyView().getUrl();
        CookieUtils.saveCookies(url);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            helper.notifyBeforeHide();
            helper.notifyHide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the page on top receives activity results.
        HyView hyView = helper.getCurrentHyView();
        if (hyView != null) {
            hyView.onActivityResult(requestCode, resultCode, data);
        }

    }

    public void hideSoftInput() {
        try {
            //强制隐藏键盘
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // When nothing has focus, getCurrentFocus returns null and the empty catch swallows
            // the resulting exception, so the call does nothing.
            im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
        }
    }

    /**
     * When helper.back() returns false the activity finishes, returning data as the result; when
     * it returns true, the page now on top gets targetClosed with the data. isCanFinish is reset
     * so the next back press can send a BackEvent again.
     */
    public void goBack(JSONObject data) {
        LogTool.i("TEST", "onBackPressed goBack");
        LogTool.i("TEST", "onBackPressed goBack time=" + System.currentTimeMillis());
        hideSoftInput();
        isCanFinish = true;
        if (!helper.back()) {
            HyView hyView = helper.getCurrentHyView();
            if (hyView != null && data != null) {
                Intent intent = new Intent();
                // Example: {"ok":true,"n":1.5} gives a boolean extra "ok", a double extra "n" of
                // 1.5, and the whole JSON as "hydata".
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    // Integers, strings and booleans keep their type. A BigDecimal, which fastjson
                    // uses for decimal numbers, is passed as a double. Any other type is passed as
                    // its string form. A null value is left out, as it is from "hydata".
                    if (entry.getValue() == null) {
                        continue;
                    }
                    Class clazz=entry.getValue().getClass();
                    if(clazz==Integer.class) {
                        intent.putExtra(entry.getKey(), (Integer) entry.getValue());
                        LogTool.e("hy.result", "---------"+entry.getKey() + ":" + entry.getValue());
                    }else if(clazz==String.class) {
                        intent.putExtra(entry.getKey(), (String) entry.getValue());
                        LogTool.e("hy.result", "---------"+entry.getKey() + ":" + entry.getValue());
                    }else if(clazz==BigDecimal.class) {
                        intent.putExtra(entry.getKey(), ((BigDecimal) entry.getValue()).doubleValue());
                        LogTool.e("hy.result", "---------"+entry.getKey() + ":" + entry.getValue());
                    }else if(clazz==Boolean.class) {
                        intent.putExtra(entry.getKey(), (Boolean) entry.getValue());
                        LogTool.e("hy.result", "---------"+entry.getKey() + ":" + entry.getValue());
                    }else {
                        intent.putExtra(entry.getKey(), entry.getValue().toString());
                        LogTool.e("hy.result", "---------"+entry.getKey() + ":" + entry.getValue());
                    }
                }
                intent.putExtra("hydata", data.toJSONString());
                LogTool.e("hy.result", "---------hydata:" + (data.toJSONString()));
                // A result is set only when a page exists and data is not null, so goBack(null)
                // from BackEvent finishes without setting one.
                setResult(RESULT_OK, intent);
            }
            finish();
            AnimationTool.activityExit(this);
        } else {
            targetClosed(data);
        }
    }

    private void targetClosed(JSONObject data) {
        // The page on top first gets "webview.targetClosed" with no payload, then
        // "webview.onReceiveData" with the data, which may be null.
        HyView hyView = helper.getCurrentHyView();
        if (hyView != null) {
            hyView.sendTo(hyView.getHyPRWebView(), "webview.targetClosed", null);
            hyView.sendTo(hyView.getHyPRWebView(), "webview.onReceiveData", data);
        }
    }

    /**
     * 打开链接
     */
    public void openWebView(String params) {

        // params is a JSON object whose "url", "name" and "data" fields fill the PageInfo and the
        // page's init data; hybridId is derived from the url. Empty params adds no page.
        if (!TextUtils.isEmpty(params)) {
            PageInfo pageInfo = new PageInfo();
            pageInfo.params = params;

            JSONObject jsonObject = (JSONObject) JSONObject.parse(params);
            pageInfo.url = jsonObject.getString("url");
            pageInfo.hybridId = URLHelper.getHybridId(pageInfo.url);
            pageInfo.name = jsonObject.getString("name");

            String initData = jsonObject.getString("data");

            HyView hyView = new HyView(this);
            hyView.setInitData(initData);
            hyView.build(pageInfo);
            hyView.loadUrl();
            helper.add(hyView);
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key counts as a web back, so web history is tried first.
        onBackPressed(true);
    }

    public void onBackPressed(boolean isWeb) {
        LogTool.i("TEST", "onBackPressed");
        LogTool.i("TEST", "onBackPressed time=" + System.currentTimeMillis());
        final HyView hyView = helper.getCurrentHyView();

        HyPRWebView hyPRWebView = hyView.getHyPRWebView();
        // Past web history, the page is asked with navigation.click {"button":"left"}; only the
        // first request carries a BackEvent, and while isCanFinish is false further presses send
        // the click with no response handler, so one back press cannot close two pages.
        if (isWeb && hyView.canGoBack()) {
            hyPRWebView.goBack();
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("button", "left");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isCanFinish) {
                hyView.requestTo("navigation.click", hyPRWebView, new BackEvent(), jsonObject);
                isCanFinish = false;
            } else {
                hyView.requestTo("navigation.click", hyPRWebView, null, jsonObject);
            }

        }
    }

    public HyActivityManager.ActivityItem getActivityItem() {
        return activityItem;
    }

    /**
     * start schedules a 500 ms timeout. If the page answers first with "data" true, it has handled
     * the back itself; any other answer, or the timeout, calls goBack(null). An answer after the
     * timeout is ignored.
     */
    class BackEvent implements INativeResponse {
        /**
         * new Handler() binds to the looper of the thread that builds the BackEvent, here the
         * thread running onBackPressed.
         */
        private Handler mHandler = new Handler();
        private TimeoutRunnable timeoutRunnable = null;
        private boolean isTimeout = false;

        @Override
        public void start() {
            timeoutRunnable = new TimeoutRunnable();
            mHandler.postDelayed(timeoutRunnable, 500);
        }

        class TimeoutRunnable implements Runnable {

            @Override
            public void run() {
                isTimeout = true;
                // goBack runs in a further post on the same handler, after the timeout flag is
                // set.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        goBack(null);
                        LogTool.i("TEST", "onBackPressed-->receive");
                    }
                });
            }
        }

        @Override
        public void receive(JSONObject data) {
            if (!isTimeout) {
                // Cancels the timeout so it cannot close the page a second time.
                mHandler.removeCallbacks(timeoutRunnable);
                LogTool.i("TEST", "backbutton1:" + data);
                if (data != null && data.getBooleanValue("data")) {
                    isCanFinish = true;
                } else {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            goBack(null);
                            LogTool.i("TEST", "onBackPressed-->receive");
                        }
                    });
                }
            }

        }
    }

    public void backTo(String name, String hydata) {
        // Pops back to the page with the given name, then sends it the parsed hydata; an empty
        // hydata sends null.
        helper.backTo(name);
        JSONObject data = null;
        if (!TextUtils.isEmpty(hydata)) {
            data = JSON.parseObject(hydata);
        }
        targetClosed(data);
    }

}
