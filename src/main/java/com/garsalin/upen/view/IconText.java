/*
 * Text view that, once layout inflation finishes, switches its typeface to a font loaded from the
 * app's assets, so its text renders with that font's glyphs.
 */
package com.garsalin.upen.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import skin.support.widget.SkinCompatTextView;

public class IconText extends SkinCompatTextView {
    /**
     * Kept to reach the assets when the font is loaded.
     */
    private Context mContext;

    public IconText(Context context) {
        super(context, null);
        this.mContext = context;
    }

    public IconText(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.mContext = context;
    }

    public IconText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

    }

    /**
     * Android calls onFinishInflate only for views inflated from XML, so instances created in code
     * keep the default typeface.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setTypeface(getMyTypeFace());
    }

    private Typeface getMyTypeFace() {
        return Typeface.createFromAsset(mContext.getAssets(),  "fontawesome-webfont.ttf");
    }

    private int px2dp(int px){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics());
    }

    private int px2sp(int px){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, this.getResources().getDisplayMetrics());
    }
}
