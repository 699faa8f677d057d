/*
 * Breadcrumb bar that shows one TabView per FileItem in a horizontally scrolling strip. mTabs and
 * the children of mHsvInnerLayout are kept parallel: addTab appends to both, while clear, onClick
 * and back2Parent remove from both. As a result, index i in mTabs always matches child view i.
 * After every layout the strip scrolls to its end, so the newest tab is visible.
 */
package com.allarel.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allarel.R;
import com.calberio.nassdk.file.FileItem;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends RelativeLayout implements View.OnClickListener {

    private HorizontalScrollView mHsv;
    private LinearLayout mHsvInnerLayout;
    private List<FileItem> mTabs;
    private onTabClickListener mOnTabClickListener;

    /**
     * onTabClick is fired from onClick before the trailing tabs are removed.
     */
    public interface onTabClickListener {
        void onTabClick(FileItem tab);
        void onBackParent(FileItem tab);
    }


    /**
     * Appending to the list and the layout together keeps the two indexes aligned.
     */
    public void addTab(FileItem file) {
        mTabs.add(file);
        mHsvInnerLayout.addView(getTabView(file));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Asking for an x equal to the full inner width is clamped to the maximum scroll, which
        // shows the rightmost tab.
        mHsv.smoothScrollTo(mHsvInnerLayout.getWidth(),0);
    }

    private View getTabView(FileItem tab){
        View view = View.inflate(getContext(), R.layout.item_file_tag, null);
        TabView tv = (TabView) view.findViewById(R.id.item_tag);
        tv.setTab(tab.getName());
        // The FileItem is stored as the tag on the clickable TabView, so onClick can recover it
        // from the clicked view.
        tv.setTag(tab);
        tv.setTextColor(getTabColorStateList());
        tv.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Runs from the three-argument constructor, which the other two constructors delegate to.
     */
    private void init() {
        mTabs = new ArrayList<FileItem>();
        setGravity(Gravity.CENTER_HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.TabBackGroundColor));
        initHSV();

    }

    private void initHSV() {
        mHsv = new HorizontalScrollView(getContext());
        mHsv.setHorizontalScrollBarEnabled(false);
        RelativeLayout.LayoutParams mHsvParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // A 50-pixel right margin keeps the scrolling strip clear of the bar's right edge.
        mHsvParams.rightMargin = 50;

        mHsvInnerLayout = new LinearLayout(getContext());
        // Wrap-content width lets the inner row grow with each tab beyond the scroll view's width,
        // which is what makes it scrollable.
        RelativeLayout.LayoutParams mHsvInnerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mHsvInnerLayout.setGravity(Gravity.CENTER_VERTICAL);
        mHsv.addView(mHsvInnerLayout, mHsvInnerLayoutParams);

        this.addView(mHsv, mHsvParams);
    }


    public FlowLayout(Context context) {
        this(context,null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private ColorStateList getTabColorStateList(){
        // The pressed state is listed first because the first matching state wins. The negated
        // entry means "not pressed", so pressed tabs show black and all others show gray.
        int[][] states = {
                {  android.R.attr.state_pressed},
                {  -android.R.attr.state_pressed}
        };
        int[] colors = new int[]{Color.BLACK, Color.GRAY};
        ColorStateList csl = new ColorStateList(states, colors);
        return csl;
    }

    public void setOnTabClickListener(onTabClickListener l){
        mOnTabClickListener = l;
    }

    @Override
    public void onClick(View v) {
        // Views without a FileItem tag are ignored.
        FileItem tab = (FileItem) v.getTag();
        if(tab==null){
            return;
        }
        if(mOnTabClickListener!=null){
            mOnTabClickListener.onTabClick(tab);
        }
        // indexOf matches by equals. An unknown tab, or a click on the last tab, removes nothing,
        // but the listener has already been told.
        int index = mTabs.indexOf(tab);
        int size = mTabs.size();
        if(index==-1||index==size-1){
            return;
        }
        // Removes from the end backwards so lower indexes stay valid. For example, with 5 tabs and
        // a click on index 1, children 4, 3 and 2 are removed, leaving tabs 0 and 1.
        for (int i = size-1; i >index; i--) {
            mHsvInnerLayout.removeViewAt(i);
            mTabs.remove(i);
        }
    }

    public void clear(){
        mHsvInnerLayout.removeAllViews();
        mTabs.clear();
    }


    /**
     * Linear search by equals, which gives the same result as mTabs.indexOf.
     */
    private int getFileItemIndex(FileItem tab){
        for(int i = 0 ; i < mTabs.size() ; i++){
            FileItem fileItem = mTabs.get(i);
            if(tab.equals(fileItem)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Trims every tab after the given one, like onClick, but without notifying the listener. If
     * the tab is already last, the loop simply does not run.
     */
    public void back2Parent(FileItem tab){
        int index = getFileItemIndex(tab);
        int size = mTabs.size();
        if(index==-1){
            return;
        }
        for (int i = size-1; i >index; i--) {
            mHsvInnerLayout.removeViewAt(i);
            mTabs.remove(i);
        }
    }
}
