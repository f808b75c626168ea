/*
 * Touch handling is split in two: onInterceptTouchEvent records the down point and takes the
 * gesture only for a downward drag past the touch slop while the child is at its top; onTouchEvent
 * then moves the child by half the finger travel and, on release, either holds it at the refresh
 * height or lets it spring back. mIsRefreshing blocks all dragging until the runnable posted by
 * finishRefreshing clears it.
 */
package com.garsalin.upen.view.CircleFresh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Pull-to-refresh around one child: dragging the child down past the threshold shows a spinning
 * circle above it and calls refreshing(); finishRefreshing() puts the child back and calls
 * completeRefresh() on the main thread.
 */
public class CircleRefreshLayout extends FrameLayout {

    public interface OnCircleRefreshListener {
        void refreshing();

        void completeRefresh();
    }

    /**
     * In dp; the constructor turns it into pixels, e.g. 64 at density 3 gives 192 px.
     */
    private static final int REFRESH_HEIGHT_DP = 64;

    private View mChild;
    private ProgressBar mCircle;
    private OnCircleRefreshListener onCircleRefreshListener;
    private float mTouchStartY;
    private float mTouchStartX;
    private boolean mIsRefreshing;
    private final int mTouchSlop;
    private final int mRefreshHeight;

    public CircleRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshHeight = (int) (REFRESH_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content is the first child, so it must be declared in XML; a layout filled in code
        // never sets mChild and ignores touches.
        mChild = getChildAt(0);
        mCircle = new ProgressBar(getContext());
        mCircle.setVisibility(GONE);
        // The circle is half the refresh height and sits a quarter down: at 192 px it is 96 px
        // with a 48 px margin, centred in the 192 px gap the child opens.
        LayoutParams params = new LayoutParams(mRefreshHeight / 2, mRefreshHeight / 2,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = mRefreshHeight / 4;
        // Index 0 draws it under the child, which hides it until dragged down.
        addView(mCircle, 0, params);
    }

    public void setOnRefreshListener(OnCircleRefreshListener listener) {
        this.onCircleRefreshListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mChild == null || mIsRefreshing) {
            // While refreshing, true intercepts and swallows every gesture, so the child gets no
            // touches.
            return mIsRefreshing;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = ev.getX();
                mTouchStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mTouchStartY;
                float dx = Math.abs(ev.getX() - mTouchStartX);
                // canScrollVertically(-1) false means the child is at its top; dy > dx leaves
                // sideways swipes to the child.
                if (dy > mTouchSlop && dy > dx && !mChild.canScrollVertically(-1)) {
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mChild == null || mIsRefreshing) {
            return mIsRefreshing;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Half the finger travel, clamped at 0 for upward moves: a 300 px drag moves the
                // child 150 px.
                float dy = Math.max(0, ev.getY() - mTouchStartY) / 2;
                mCircle.setVisibility(dy > 0 ? VISIBLE : GONE);
                // Capped at 1.5 times the refresh height, 288 px when that is 192 px.
                mChild.setTranslationY(Math.min(dy, mRefreshHeight * 1.5f));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a 192 px refresh height the finger has to travel at least 384 px to start a
                // refresh.
                if (mChild.getTranslationY() >= mRefreshHeight) {
                    mIsRefreshing = true;
                    // A drag that overshot is pulled back to exactly the refresh height while
                    // refreshing runs.
                    mChild.setTranslationY(mRefreshHeight);
                    if (onCircleRefreshListener != null) {
                        onCircleRefreshListener.refreshing();
                    }
                } else {
                    reset();
                }
                return true;
        }
        // true on ACTION_DOWN claims the rest of the gesture when no child took it.
        return true;
    }

    private void reset() {
        mChild.setTranslationY(0);
        mCircle.setVisibility(GONE);
    }

    /**
     * May be called from any thread.
     */
    public void finishRefreshing() {
        // Runs on the main thread even when called from it, so the reset happens later, not at
        // once.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mIsRefreshing = false;
                if (mChild != null) {
                    reset();
                }
                if (onCircleRefreshListener != null) {
                    // Called even when no refresh was running.
                    onCircleRefreshListener.completeRefresh();
                }
            }
        });
    }
}
