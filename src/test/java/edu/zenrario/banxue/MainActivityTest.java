/*
 * Checks that a started MainActivity uses AppTheme and loads the portal origin in its WebView.
 */
package edu.zenrario.banxue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnThePortal() {
        // setup runs create, start and resume, and closing the controller destroys the activity at
        // the end of the block.
        try (var controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            var activity = controller.get();
            assertEquals(R.style.AppTheme, (int) shadowOf(activity).callGetThemeResId());
            assertEquals(BuildConfig.WEB_ORIGIN, shadowOf(LocalHosts.web(activity)).getLastLoadedUrl());
        }
    }
}
