/*
 * Drives GuidanceActivity along both start paths. With fresh preferences, its three-page guide
 * shows, and the button on the last page opens UpenActivity. Once the "config" preference
 * OpenNumber is 1, nothing starts at once, and UpenActivity follows after about two seconds of
 * fake time while the guide finishes.
 */
package com.garsalin.upen;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.garsalin.upen.activity.GuidanceActivity;
import com.garsalin.upen.activity.UpenActivity;
import com.garsalin.upen.view.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher's guide on a first launch, the 2 s splash later, then the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchShowsTheGuideAndItsHomeButtonOpensHome() throws Exception {
        GuidanceActivity guide = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        CustomViewPager pager = guide.findViewById(R.id.mViewPager);
        LinearLayout dots = guide.findViewById(R.id.id_container_linear);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        screen(guide, "1-guide");

        // Moves to the last of the three pages, then gives the page change a second of looper time
        // before the home button's visibility is checked.
        pager.setCurrentItem(2);
        idle(1000);
        View home = guide.findViewById(R.id.tohome_btn);
        assertEquals(View.VISIBLE, home.getVisibility());
        screen(guide, "2-guide-last-page");
        home.performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(UpenActivity.class.getName(), next.getComponent().getClassName());

        // The intent the button produced is started as the system would start it, and the result
        // is saved as a screenshot.
        screen(start(next), "3-home");
    }

    @Test
    public void laterLaunchOpensHomeAfterTwoSeconds() {
        // Stores the launch count a previous run would leave, before the activity is built, so
        // that its start sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("OpenNumber", 1).commit();
        GuidanceActivity guide = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        assertNull(shadowOf(guide).getNextStartedActivity());
        // 2100 ms goes just past the two-second delay, since idle advances in 50 ms steps.
        idle(2100);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(UpenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
