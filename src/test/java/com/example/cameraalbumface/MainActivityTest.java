/*
 * Drives the main activity's page switching and back-key handling. One check reads each tab
 * button's background colour to confirm that only the current page's button is green. The other
 * test sends back-key presses with a pause between them to show that a press counts as the second
 * one only soon after the first.
 */
package com.example.cameraalbumface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void assertGreenOnly(MainActivity activity, int page) {
        int[] ids = {R.id.btn_calcu_frag, R.id.btn_face_store_frag, R.id.btn_count_frag};
        for (int i = 0; i < ids.length; i++) {
            // The buttons' backgrounds must be plain ColorDrawables for this cast to succeed.
            int color = ((ColorDrawable) activity.findViewById(ids[i]).getBackground()).getColor();
            assertEquals(Color.parseColor(i == page ? "#1c783b" : "#cccccc"), color);
        }
    }

    @Test
    public void buttonsAndSwipesSwitchPagesAndMarkTheCurrentOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // Page 0 must be the score page.
        assertTrue(activity.fragmentList.get(0) instanceof CalcuFragment);
        assertGreenOnly(activity, 0);

        activity.findViewById(R.id.btn_count_frag).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertGreenOnly(activity, 2);
        activity.findViewById(R.id.btn_face_store_frag).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertGreenOnly(activity, 1);

        pager.setCurrentItem(0); // what a swipe to the left does
        assertGreenOnly(activity, 0);
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows a toast and keeps the activity alive.
        activity.dispatchKeyEvent(back);
        assertEquals("再按一次退出ai算颜值", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Thread.sleep(2100); // MainActivity reads the real clock
        activity.dispatchKeyEvent(back);
        // After more than two seconds, this press counts as a new first press again.
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(back);
        // A press right after the previous one finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
