package com.garsalin.upen.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round avatar image; the drawing comes from the CircleImageView library.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
