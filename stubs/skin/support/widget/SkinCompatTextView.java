// Stand-in for skin-support's TextView (skin-support is not served by any registry): an AppCompatTextView, whose colours follow the day/night resources.
package skin.support.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SkinCompatTextView extends AppCompatTextView {

    public SkinCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SkinCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
