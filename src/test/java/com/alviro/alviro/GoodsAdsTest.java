/*
 * Checks the ad bar, the full-screen ad and the licence sheet that GoodsAds adds to MainActivity,
 * using the real activity under Robolectric. Each test opens the screen through bar(), which waits
 * for the banner, then drives the views by child position, so a change in the order in which
 * GoodsAds builds its views breaks these tests. Dialogs are found through ShadowDialog.
 */
package com.alviro.alviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The ads and the licence sheet, through the goods_ads stand-in, as MainActivity starts them. */
@RunWith(RobolectricTestRunner.class)
public class GoodsAdsTest {

    /**
     * Kept so tests can drive the lifecycle after bar() returns.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    /** Opens the screen and waits for its ad bar to show a banner. */
    private ViewGroup bar() throws Exception {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The bar is the last child of the content view, added after the layout.
        ViewGroup bar = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        Wait.until(() -> bar.getVisibility() == View.VISIBLE);
        return bar;
    }

    private static ViewGroup content(Dialog d) {
        // The first child of the dialog's content, which holds its views.
        return (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void theBarShowsTheDownloadedBanner() throws Exception {
        // The banner is the bar's first child; a drawable means the image was loaded.
        assertNotNull(((ImageView) bar().getChildAt(0)).getDrawable());
    }

    @Test public void closingTheScreenEndsTheBannerRefresh() throws Exception {
        bar();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After a minute, no task is scheduled beyond the current time, so the destroyed screen is
        // no longer re-posting banner refreshes.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                <= SystemClock.uptimeMillis());
    }

    @Test public void theFifthUseShowsAFullScreenAd() throws Exception {
        bar();
        // With 4 uses stored, the click on run (a start) counts the fifth.
        activity.getSharedPreferences("goods_ads", 0).edit().putInt("uses", 4).apply();
        activity.findViewById(R.id.run).performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        assertNotNull(((ImageView) content(full).getChildAt(0)).getDrawable());
    }

    @Test public void theLicenceSheetShowsTheRefusal() throws Exception {
        ViewGroup bar = bar();
        // The bar's third child opens the licence sheet.
        bar.getChildAt(2).performClick();   // "Remove ads"
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup col = (ViewGroup) content(sheet).getChildAt(0);
        ((EditText) col.getChildAt(4)).setText("me@example.com");
        ((EditText) col.getChildAt(6)).setText("123456");
        // Children 4 and 6 are the address and code fields, 7 the button and 8 the note that
        // receives the answer.
        col.getChildAt(7).performClick();   // "Turn on my license"
        TextView note = (TextView) col.getChildAt(8);
        Wait.until(() -> note.getText().toString().equals("The licence service is not available."));
        assertTrue(sheet.isShowing());
        // A refused licence leaves the sheet open and the ads on.
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
