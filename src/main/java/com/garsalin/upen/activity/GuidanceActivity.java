/*
 * Shows a three-page image guide in a ViewPager, using simplified Chinese, traditional Chinese or
 * English images chosen from the device locale. A launch counter kept in the "config" preferences
 * decides the mode. On the first run the pages can be swiped under a row of indicator dots, and
 * the page listener highlights the current dot and fades the enter button in only on the last
 * page. On later runs the pager opens on the last page with paging disabled, and ToHome runs after
 * two seconds. initView must run before initEvent, because initEvent uses the views that initView
 * looks up.
 */
package com.garsalin.upen.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsalin.upen.R;
import com.garsalin.upen.anim.ViewPagerScroller;
import com.garsalin.upen.view.CustomViewPager;

import java.util.Locale;

public class GuidanceActivity extends BaseActivity {

    private int NOTIFICATION_ID = 0x123;

    private Thread thread;

    private LinearLayout Tohome_btn;

    private int versionCode;

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor spEdit;

    /**
     * Read from preferences in onCreate and incremented on every pass through initEvent; 0 means
     * the guide has never been shown.
     */
    private int OpenNumber = 0;

    private int[] imageIdCN = {R.mipmap.page_1_cn, R.mipmap.page_2_cn, R.mipmap.page_3_cn};
    private int[] imageIdTW = {R.mipmap.page_1_tw, R.mipmap.page_2_tw, R.mipmap.page_3_tw};
    private int[] imageIdEN = {R.mipmap.page_1_en, R.mipmap.page_2_en, R.mipmap.page_3_en};

    private int[] imageId;


    private CustomViewPager mViewPager;


    private LinearLayout dotContainer;


    private Intent downloadIntent;


    private NotificationManager nm;

    private int CODE_ENTER_HOME;


    private static Message msg = new Message();

    private TextView tv;


    private String mDownloadUrl;

    private String mDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // Translucent status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// FLAG_TRANSLUCENT_STATUS状态栏透明
        }

        sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        spEdit = sharedPreferences.edit();

        // Read before initEvent runs, because initEvent branches on this value and writes the
        // incremented count back.
        OpenNumber = sharedPreferences.getInt("OpenNumber", 0);

        initView();
        initEvent();
    }


    private void initEvent() {
        Tohome_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToHome();
            }
        });

        // 切换语言版本
        //获取Locale对象
        Locale locale = getResources().getConfiguration().locale;
        //获取系统语言
        String language = locale.getLanguage();
        String lValue = locale.toString();
        // Any locale whose language is zh and whose string lacks zh_TW uses the simplified set:
        // zh_CN and zh_HK give imageIdCN, zh_TW gives imageIdTW, and en_US gives imageIdEN. The
        // two sets not chosen are nulled, and only imageId is read afterwards.
        if (language.endsWith("zh") && lValue.indexOf("zh_TW") == -1) {
            imageId = imageIdCN;
            imageIdEN = null;
            imageIdTW = null;
        } else if (lValue.indexOf("zh_TW") != -1) {
            imageId = imageIdTW;
            imageIdEN = null;
            imageIdCN = null;
        } else {
            imageId = imageIdEN;
            imageIdCN = null;
            imageIdTW = null;
        }

        mViewPager.setAdapter(new myCarouselAdapter());
        ViewPagerScroller scroller = new ViewPagerScroller(this);
        // The 500 ms duration is set here, before the scroller is passed to initViewPagerScroll at
        // the end of this method.
        scroller.setScrollDuration(500);    //设置每次滚动的时间

        // First run: the count goes from 0 to 1 and is written with commit(), so the next launch
        // takes the else branch.
        if (OpenNumber == 0) {
            OpenNumber++;
            spEdit.putInt("OpenNumber", OpenNumber);
            spEdit.commit();
            mViewPager.setCurrentItem(0);

            // ToHome按钮的展示与否的效果,
            ObjectAnimator alpha = ObjectAnimator.ofFloat(Tohome_btn, "alpha", 1f, 0f);
            alpha.setDuration(2000);
            alpha.setInterpolator(new DecelerateInterpolator());
            alpha.start();

            Tohome_btn.setVisibility(View.GONE);

            // Adds one dot per page, with the first drawn as selected; every dot after the first
            // gets a 10-pixel left margin from the one before it.
            for (int i = 0; i < imageId.length; i++) {
                ImageView img_item = new ImageView(this);
                img_item.setImageResource(R.drawable.un_select_other_icon);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i == 0) {
                    img_item.setImageResource(R.drawable.select_other_icon);
                }
                if (i != 0) {
                    lp.leftMargin = 10;    //设置每个小圆点距离左边的间距
                }
                img_item.setLayoutParams(lp);
                dotContainer.addView(img_item);
            }
        } else {
            // Repeat run: the pager opens on index 2, the last page of the three-image sets. The
            // dots and the button are hidden, swiping is turned off, and ToHome runs after 2000
            // ms.
            OpenNumber++;
            spEdit.putInt("OpenNumber", OpenNumber);
            spEdit.commit();
            mViewPager.setCurrentItem(2);
            dotContainer.setVisibility(View.GONE);
            Tohome_btn.setVisibility(View.GONE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(Tohome_btn, "scaleX", 1.0f, 1.1f, 1.0f);
            animator.setDuration(800);
            animator.setRepeatCount(2);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
            mViewPager.setPagingEnabled(false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToHome();
                }
            }, 2000);
        }

        // The page listener is attached only after setCurrentItem has been called above, so that
        // initial page choice never reaches onPageSelected.
        scroller.initViewPagerScroll(mViewPager);
        mViewPager.setOnPageChangeListener(new myCarouselListener());
    }


    /**
     * Keeps the indicator dots and the enter button in step with the selected page; only
     * onPageSelected does any work.
     */
    private class myCarouselListener implements ViewPager.OnPageChangeListener {

        private int mPreviousPos;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // 代表选中的效果,把对应的小圆点设置为选中状态
            ((ImageView) dotContainer.getChildAt(position)).setImageResource(R.drawable.select_other_icon);

            // Any page but the last (index imageId.length - 1, which is 2 for three images) fades
            // the button out and hides it. The last page shows it, fades it from 0 to 1 over 2000
            // ms and starts a 1.0-1.05-1.0 scaleX pulse; the later setRepeatCount(INFINITE) makes
            // that pulse endless.
            if (position != (imageId.length - 1)) {
                Tohome_btn.setVisibility(View.VISIBLE);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(Tohome_btn, "alpha", 1f, 0f);
                alpha.setDuration(2000);
                alpha.setInterpolator(new DecelerateInterpolator());
                alpha.start();
                Tohome_btn.setVisibility(View.GONE);
            } else {
                Tohome_btn.setVisibility(View.VISIBLE);
                ObjectAnimator alpha = ObjectAnimator.ofFloat(Tohome_btn, "alpha", 0f, 1f);
                alpha.setDuration(2000);
                alpha.setInterpolator(new DecelerateInterpolator());
                alpha.start();
                ObjectAnimator animator = ObjectAnimator.ofFloat(Tohome_btn, "scaleX", 1.0f, 1.05f, 1.0f);
                animator.setDuration(800);
                animator.setRepeatCount(2);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.start();
            }
            // 把其它的小圆点都设置为未选中状态,就是一个循环操作
            for (int i = 0; i < imageId.length; i++) {
                if (i != position) {
                    ((ImageView) dotContainer.getChildAt(i)).setImageResource(R.drawable.un_select_other_icon);
                }
            }
        }
    }

    /**
     * Builds one ImageView per imageId entry on demand. The view itself is returned as the page
     * key, which is why isViewFromObject compares by identity and destroyItem can cast the key
     * back to a View.
     */
    private class myCarouselAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageId.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView im = new ImageView(GuidanceActivity.this);
            // The picture is set as the background, which is drawn to fill the view's bounds;
            // FIT_CENTER applies only to a source drawable.
            im.setBackgroundResource(imageId[position]);
            im.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(im);
            return im;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    /**
     * Must run after setContentView and before initEvent, which dereferences Tohome_btn,
     * mViewPager and dotContainer.
     */
    public void initView() {
        Tohome_btn = findViewById(R.id.tohome_btn);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        tv = findViewById(R.id.tv_content);
        mViewPager = findViewById(R.id.mViewPager);
        dotContainer = findViewById(R.id.id_container_linear);
    }

    /**
     * 直接进入主页面
     */
    public void ToHome() {
        Intent intent = new Intent();
        intent.setClass(this, UpenActivity.class);
        startActivity(intent);
        //destroy current activity
        finish();
        // Set the transition animation between the views.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
            overridePendingTransition(R.anim.right_in_guidance, R.anim.left_out_guidance);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling and sends the whole task to the background with
        // moveTaskToBack(true).
        moveTaskToBack(true);
    }

    // 重新回到界面时让按钮再次做缩放动画
    protected void onRestart() {
        super.onRestart();
        ObjectAnimator animator = ObjectAnimator.ofFloat(Tohome_btn, "scaleX", 1.0f, 1.05f, 1.0f);
        animator.setDuration(800);
        animator.setRepeatCount(2);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }
}
