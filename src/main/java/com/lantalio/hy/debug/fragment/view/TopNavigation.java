/*
 * Builds a segmented tab bar: setViewTitle turns a title array into equal-width TextViews inside
 * an inflated container, styled differently at the left end, the middle and the right end, then
 * highlights one. Tapping an item calls setCurrentPosition, which restores the old item's green
 * style, gives the new one a white background and green text, and then reports the index to the
 * listener. setViewTitle must run before setCurrentPosition, which reads mList.
 */
package com.lantalio.hy.debug.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.hy.R;

import java.util.ArrayList;
import java.util.List;

public class TopNavigation extends LinearLayout{
	private Context mContext;
	/** mTitleText 顶部item显示文字 */
	private String[] mTitleText;
	/** mViewNum 顶部item 数量 */
	private int mViewNum;
	/** mCurrentPosition 当前选中Item position */
	private int mCurrentPosition = 0;
	/** mList 顶部item集合 */
	private List<TextView> mList = new ArrayList<TextView>();
	/** mLinear 顶部LinearLayout容器 */
	private LinearLayout mLinear;
	/**
	 * Optional listener; while it is null, taps only move the highlight.
	 */
	private TopItemClickListener mListener;

    /**
     * Inflates the bar layout without a parent, adds it filling this view and keeps its inner
     * container in mLinear, where all items are placed.
     */
    public TopNavigation(Context context) {
        super(context);
        mContext = context;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        View rootView = inflate(context, R.layout.pub_hy_widget_ln_top_navigation, null);
        mLinear = (LinearLayout) rootView.findViewById(R.id.pub_hy_ln_top_navigation_content);
        addView(rootView, lp);
    }

    public TopNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        View rootView = inflate(context, R.layout.pub_hy_widget_ln_top_navigation, null);
        mLinear = (LinearLayout) rootView.findViewById(R.id.pub_hy_ln_top_navigation_content);
        addView(rootView, lp);
    }

	public void setOnTopItemClickListener(TopItemClickListener listener){
		mListener = listener;
	}
    /**
     * <p>Function: setViewTitle </p>
     * <p>Description: TopNavigation外部调用接口，参数为（String[]）</p>
     * @param titleText String[] 顶部显示文字数组
     */
    public void setViewTitle(String[] titleText){
        mTitleText = titleText;
        // With n titles the bar gets one first item, n-2 center items and one last item; for
        // example 4 titles give center items at indices 1 and 2.
        mViewNum = mTitleText.length;
        int centerCount = mViewNum - 2;
        // With one or two titles only the ends are built; a single title appears twice, since
        // index 0 and mViewNum - 1 are equal, and an empty array fails at mTitleText[0].
        if(centerCount < 1){
            addFirstView();
            addLastView();
        }else{
            addFirstView();
            for(int i = 0 ; i < centerCount ; i++){
                addCenterView(i);
            }
            addLastView();
        }
        // Items are appended, and mList and mLinear are never cleared, so a second call adds a
        // second set of items.
        setMyListener();
        setCurrentPosition(mCurrentPosition);
    }

    /**
     * <p>Function: addFirstView </p>
     * <p>Description: 该方法为内部方法，不能被外部调用，添加第一个Item</p>
     */
    private void addFirstView(){
        TextView bt =new TextView(mContext);
        // Zero width with weight 1 makes every item take an equal share of the bar's width.
        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        lp.gravity = Gravity.CENTER;
        bt.setLayoutParams(lp);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bt.setTextColor(getResources().getColor(R.color.pub_hy_white));
        bt.setGravity(Gravity.CENTER);
        bt.setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_left_green);
        bt.setText(mTitleText[0]);
        mLinear.addView(bt);
        mList.add(bt);
    }

    /**
     * <p>Function: addCenterView(int position) </p>
     * <p>Description: 添加两个Item之间的Item</p>
     * @param position Item位置
     */
    private void addCenterView(int position){
        TextView bt =new TextView(mContext);
        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        // The 1dp left margin leaves a gap before each item except the first.
        lp.setMargins(dp2px(mContext, 1), 0,0, 0);
        lp.weight = 1.0f;
        lp.gravity = Gravity.CENTER;
        bt.setLayoutParams(lp);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bt.setTextColor(getResources().getColor(R.color.pub_hy_white));
        bt.setGravity(Gravity.CENTER);
        bt.setBackgroundResource(R.color.pub_hy_main_green);
        bt.setText(mTitleText[position + 1]);
        mLinear.addView(bt);
        mList.add(bt);
    }
    /**
     * <p>Function: addLastView() </p>
     * <p>Description:添加最后一个Item </p>
     */
    private void addLastView(){
        TextView bt =new TextView(mContext);
        LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        lp.gravity = Gravity.CENTER;
        lp.setMargins(dp2px(mContext, 1), 0, 0, 0);
        bt.setLayoutParams(lp);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        bt.setTextColor(getResources().getColor(R.color.pub_hy_white));
        bt.setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_right_green);
        bt.setGravity(Gravity.CENTER);
        bt.setText(mTitleText[mViewNum - 1]);
        mLinear.addView(bt);
        mList.add(bt);
    }
    /**
     * <p>Function: setCurrentPosition(final int position) </p>
     * <p>Description: 设置当前选中项目，以及字体颜色，背景色等。</p>
     * @param position 顶部按钮位置
     */
    public void setCurrentPosition(final int position){
        //修改原来选中的Item
        mList.get(mCurrentPosition).setTextColor(getResources().getColor(R.color.pub_hy_white));
        // The previous item gets back its unselected look: left drawable at index 0, right
        // drawable at the end, plain green in between.
        if(mCurrentPosition == 0){
            mList.get(mCurrentPosition).setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_left_green);
        }else if(mCurrentPosition == mViewNum - 1){
            mList.get(mCurrentPosition).setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_right_green);
        }else{
            mList.get(mCurrentPosition).setBackgroundResource(R.color.pub_hy_main_green);
        }
        //修改想要选中的Item
        mCurrentPosition = position;
        // position is not range-checked, so it must index an existing item or get throws.
        mList.get(mCurrentPosition).setTextColor(getResources().getColor(R.color.pub_hy_main_green));
        if(mCurrentPosition == 0){
            mList.get(mCurrentPosition).setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_left_white);
        }else if(mCurrentPosition == mViewNum - 1){
            mList.get(mCurrentPosition).setBackgroundResource(R.drawable.pub_hy_bg_navigation_title_bt_right_white);
        }else{
            mList.get(mCurrentPosition).setBackgroundResource(R.color.pub_hy_white);
        }
    }

    /**
     * <p>Function: setMyListener() </p>
     * <p>Description: 给每个Item添加Listener</p>
     */
    private void setMyListener(){
        // The index is looked up from the clicked view at click time instead of captured from i;
        // it matches mList because both were filled in the same order.
        for(int i = 0 ; i < mList.size() ; i ++){
            mList.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentPosition(mLinear.indexOfChild(v));
                    if(mListener!=null){
						mListener.onTopItemClickListener(mLinear.indexOfChild(v));
                    }
                }
            });
        }
    }
	
	/**
	 * Receives the index of the tapped item after the highlight has already moved to it.
	 */
	public interface TopItemClickListener{
	    public void onTopItemClickListener(int position);
	}

    /**
     * Returns the stored array itself, so changes to it show here but do not rebuild the items.
     */
    public String[] getmTitleText() {
        return mTitleText;
    }


    private int dp2px(Context context, float dpValue) {
        // Multiplies by screen density and adds 0.5 before truncating to round; 1dp at density 1.5
        // gives (int)(1.5 + 0.5) = 2.
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }
}
