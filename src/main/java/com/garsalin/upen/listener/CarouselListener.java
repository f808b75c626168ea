/*
 * Keeps a carousel's title text and dot indicators in step with the selected ViewPager page. Only
 * onPageSelected does any work. It reduces the position modulo the image count, so a pager with
 * more pages than images wraps around: position 7 with 3 images selects index 1. It then shows
 * that title, marks that dot selected and resets every other dot. titles and the dot container's
 * children need at least as many entries as imageIds.
 */
package com.garsalin.upen.listener;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsalin.upen.R;

public class CarouselListener implements ViewPager.OnPageChangeListener{

    // 得到图片ID
    private int[] mImageIds;

    // 存放小圆点的容器
    private LinearLayout mDotContainer;

    // 上一次的小圆点
    private int mPreviousPos;

    // 标题
    private TextView tv;

    // 标题名称
    private String[] titles;

    public CarouselListener(int[] imageIds, LinearLayout dotContainer, TextView tv, String[] titles){
        mImageIds = imageIds;
        mDotContainer = dotContainer;
        this.tv = tv;
        this.titles = titles;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tv.setText("");
        // 对图片数组长度求余，得到每一个小圆点的ID。
        int pos = position % mImageIds.length;
        tv.setText(titles[pos]);
        ImageView iv = (ImageView) mDotContainer.getChildAt(pos);
        // 改变当前页码
        iv.setImageResource(R.drawable.select_icon);
        // 还原上一个选中的
        for (int i = 0; i < mImageIds.length; i++) {
            if (i != pos)
                ((ImageView) mDotContainer.getChildAt(i))
                        .setImageResource(R.drawable.un_select_icon)
                ;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
