package com.garsalin.upen.view.SlideMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a side menu (first child) under the content (second child). Opening slides the content
 * right by the menu's width so the menu shows.
 */
public class SlideSideMenuTransitionLayout extends FrameLayout {

    private View mSideMenu;
    private View mContent;
    private boolean mIsOpen;
    private int mAnimationDuration = 250;

    public SlideSideMenuTransitionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSideMenu = getChildAt(0);
        mContent = getChildAt(1);
        mSideMenu.setVisibility(INVISIBLE);
    }

    public void setAnimationDuration(int duration) {
        this.mAnimationDuration = duration;
    }

    public void toggle() {
        if (!closeSideMenu()) {
            mIsOpen = true;
            mSideMenu.setVisibility(VISIBLE);
            mContent.animate().translationX(mSideMenu.getWidth()).setDuration(mAnimationDuration).start();
        }
    }

    /**
     * @return true if the menu was open and is now closing
     */
    public boolean closeSideMenu() {
        if (!mIsOpen) {
            return false;
        }
        mIsOpen = false;
        mContent.animate().translationX(0).setDuration(mAnimationDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!mIsOpen) {
                    mSideMenu.setVisibility(INVISIBLE);
                }
            }
        }).start();
        return true;
    }
}
