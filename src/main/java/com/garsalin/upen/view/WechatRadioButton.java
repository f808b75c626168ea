package com.garsalin.upen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * One tab of the bottom bar (WechatRadioGroup).
 */
public class WechatRadioButton extends RadioButton {

    public WechatRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
