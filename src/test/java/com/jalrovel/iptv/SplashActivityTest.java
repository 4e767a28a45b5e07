/*
 * Builds SplashActivity, checks that its layout shows a logo, then moves the main looper two
 * seconds to see it start MainActivity and finish.
 */
package com.jalrovel.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test public void splashOpensMainActivityAndFinishes() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = c.get();
        ViewGroup root = splash.findViewById(android.R.id.content);
        // The logo is the first child of the first view under the content root.
        ImageView logo = (ImageView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertNotNull(logo.getDrawable());
        // Two seconds on the looper clock run the delayed hand-off without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
