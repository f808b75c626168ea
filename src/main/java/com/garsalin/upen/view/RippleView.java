/*
 * Wraps the library ripple so its completion callback reports this subclass: the listener passed
 * to setOnRippleCompleteListener is adapted into the library's listener type and receives this
 * view, typed as the app's RippleView.
 */
package com.garsalin.upen.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ripple wrapper from the RippleEffect library. onComplete fires once the click ripple has played.
 */
public class RippleView extends com.andexert.library.RippleView {

    public interface OnRippleCompleteListener {
        void onComplete(RippleView rippleView);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRippleCompleteListener(final OnRippleCompleteListener listener) {
        super.setOnRippleCompleteListener(new com.andexert.library.RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(com.andexert.library.RippleView rippleView) {
                // Passes the outer instance rather than the library's argument, so callers need no
                // cast.
                listener.onComplete(RippleView.this);
            }
        });
    }
}
