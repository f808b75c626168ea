// Stand-in for the materialradio library's radio group (not served by any registry): an android.widget.RadioGroup with the library's listener type.
package net.soulwolf.widget.materialradio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class MaterialRadioGroup extends RadioGroup {

    public MaterialRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The plain name would mean RadioGroup's own listener type here, so it is written out. */
    public void setOnCheckedChangeListener(
            final net.soulwolf.widget.materialradio.listener.OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                listener.onCheckedChanged(MaterialRadioGroup.this, checkedId);
            }
        });
    }
}
