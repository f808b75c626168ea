/*
 * Lays items out like a horizontal LinearLayoutManager, then rescales every attached child after
 * each layout pass and each scroll step, so the size follows position continuously. findCenterView
 * and getCenterOffset are package-level helpers that RecyclerCoverFlow uses to snap the nearest
 * cover to the centre.
 */
package com.garsalin.upen.view.RecyclerCoverFlow;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Horizontal row of covers; the further a cover is from the centre, the smaller it is drawn.
 */
public class CoverFlowLayoutManger extends LinearLayoutManager {

    public interface OnSelected {
        void onItemSelected(int position);
    }

    public CoverFlowLayoutManger(Context context) {
        super(context, HORIZONTAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrolled;
    }

    /**
     * @return the child whose centre is nearest the centre of the row, or null when empty
     */
    View findCenterView() {
        View center = null;
        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(getCenterOffset(child));
            // Strict < keeps the earlier child when two are equally near.
            if (distance < minDistance) {
                minDistance = distance;
                center = child;
            }
        }
        return center;
    }

    int getCenterOffset(View child) {
        // Negative left of the centre, positive right of it: a child spanning 100–300 in a 1000 px
        // row gives 200 − 500 = −300.
        return (child.getLeft() + child.getRight()) / 2 - getWidth() / 2;
    }

    private void scaleChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Shrinks linearly from 1 at the centre to 0.8 at a full row width away and stays 0.8
            // beyond; offset 250 in a 1000 px row gives 1 − 0.2 × 0.25 = 0.95. max(1, …) avoids
            // dividing by zero before the first layout.
            float scale = 1f - 0.2f * Math.min(1f, Math.abs(getCenterOffset(child)) / (float) Math.max(1, getWidth()));
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
