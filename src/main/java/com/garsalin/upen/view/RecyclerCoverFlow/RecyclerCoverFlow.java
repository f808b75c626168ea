/*
 * The constructor fixes a CoverFlowLayoutManger and adds a decoration that pads the first and last
 * items. Snapping takes two idle events: the first, after a user scroll, starts a smooth scroll by
 * the centre child's offset and sets mSnapping; the idle that ends that scroll clears the flag and
 * reports the centre position if it changed.
 */
package com.garsalin.upen.view.RecyclerCoverFlow;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Cover flow of books. After each scroll the nearest cover is brought to the centre, and a new
 * centre cover is reported to the OnSelected listener.
 */
public class RecyclerCoverFlow extends RecyclerView {

    private CoverFlowLayoutManger mLayoutManager;
    private CoverFlowLayoutManger.OnSelected mSelectedListener;
    /**
     * Starts at 0, so the first cover is not reported until another cover has been selected and it
     * comes back.
     */
    private int mSelectedPosition = 0;
    private boolean mSnapping;

    public RecyclerCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutManager = new CoverFlowLayoutManger(context);
        setLayoutManager(mLayoutManager);
        // Room before the first and after the last cover, so that each one can reach the centre.
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                int position = parent.getChildAdapterPosition(view);
                // With one item, position 0 is also last and gets padding on both sides.
                int last = state.getItemCount() - 1;
                if (position != 0 && position != last) {
                    return;
                }
                // A fixed width from the layout params is used as is; otherwise the view is
                // measured unconstrained, as wrap-content would be.
                int width = view.getLayoutParams().width;
                if (width <= 0) {
                    view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    width = view.getMeasuredWidth();
                }
                // Row 1000 px and cover 300 px give 350 px, so the cover's centre can reach 500.
                int edge = Math.max(0, (mLayoutManager.getWidth() - width) / 2);
                if (position == 0) {
                    outRect.left = edge;
                }
                if (position == last) {
                    outRect.right = edge;
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The edge room depends on the width.
        invalidateItemDecorations();
    }

    public void setOnItemSelectedListener(CoverFlowLayoutManger.OnSelected listener) {
        this.mSelectedListener = listener;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE) {
            return;
        }
        View center = mLayoutManager.findCenterView();
        if (center == null) {
            return;
        }
        int offset = mLayoutManager.getCenterOffset(center);
        // Tolerates 1 px of rounding from the integer halving in getCenterOffset; mSnapping makes
        // the idle after the snap accept any offset, so it cannot loop.
        if (!mSnapping && Math.abs(offset) > 1) {
            mSnapping = true;
            // A positive offset moves the content left, bringing a cover right of the centre onto
            // it.
            smoothScrollBy(offset, 0);
            return;
        }
        mSnapping = false;
        int position = getChildAdapterPosition(center);
        // NO_POSITION comes for a view being removed, which is then not reported.
        if (position != NO_POSITION && position != mSelectedPosition) {
            mSelectedPosition = position;
            if (mSelectedListener != null) {
                mSelectedListener.onItemSelected(position);
            }
        }
    }
}
