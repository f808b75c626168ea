package com.garsalin.upen.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Bottom tab bar bound to a ViewPager: child i stands for page i. A click on a child shows its
 * page, and the child of the selected page is checked.
 */
public class WechatRadioGroup extends RadioGroup implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;

    public WechatRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds this bar as one more page listener, so listeners the pager already has keep working.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
        }
        checkPage(mViewPager.getCurrentItem());
    }

    private void checkPage(int position) {
        View child = getChildAt(position);
        if (child instanceof RadioButton) {
            ((RadioButton) child).setChecked(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        checkPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
