// Stand-in for the materialradio library's listener (not served by any registry): told which button of a MaterialRadioGroup is checked.
package net.soulwolf.widget.materialradio.listener;

import net.soulwolf.widget.materialradio.MaterialRadioGroup;

public interface OnCheckedChangeListener {

    void onCheckedChanged(MaterialRadioGroup group, int checkedId);
}
