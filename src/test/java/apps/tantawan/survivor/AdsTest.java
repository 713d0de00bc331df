/*
 * Robolectric tests of when the app shows Appodeal ads, counted through the types recorded in
 * Appodeal.shown, which AppHost.reset empties before each test. One test checks the banner count
 * rising as the main screen, the favorites screen and the feedback screen open. The other checks
 * that clicks on img_collapse raise the stored ads_counter and show an interstitial once it has
 * reached 3, but only after the app was started through the splash screen.
 */
package apps.tantawan.survivor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import apps.tantawan.survivor.activities.ActivityFeedback;
import apps.tantawan.survivor.activities.ActivitySplash;
import apps.tantawan.survivor.activities.MainActivity;

import com.appodeal.ads.Appodeal;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17: banner and interstitial calls. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /**
     * How many entries in Appodeal.shown equal the given ad type.
     */
    private static int shown(int type) {
        return Collections.frequency(Appodeal.shown, type);
    }

    private static int counter() {
        // -1 means the ads_counter preference has never been written.
        return StartupTest.prefs().getInt("ads_counter", -1);
    }

    @Test
    public void bannerOnScreensThatSetItUp() {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        AppHost.run(500);
        // The main screen, its tabs, and the Songs and Singles tabs.
        assertEquals(4, shown(Appodeal.BANNER_VIEW));
        DrawerTest.tap(main, R.id.drawer_favorite);
        AppHost.run(500);
        assertEquals(5, shown(Appodeal.BANNER_VIEW));
        AppHost.launch(ActivityFeedback.class, new Intent().putExtra("song_from", "feedback"));
        assertEquals(6, shown(Appodeal.BANNER_VIEW));
    }

    @Test
    public void interstitialPacedByCounterOnlyWhileLoaded() {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        main.findViewById(R.id.img_collapse).performClick();
        // Launched directly, without the splash, the click leaves the counter unwritten and shows
        // no interstitial.
        assertEquals(-1, counter());
        assertEquals(0, shown(Appodeal.INTERSTITIAL));

        // Starting through the splash opens a new MainActivity; the test waits until AppHost
        // records one other than the first.
        AppHost.launch(ActivitySplash.class, null);
        AppHost.until(() -> AppHost.last(MainActivity.class) != main);
        View collapse = AppHost.last(MainActivity.class).findViewById(R.id.img_collapse);
        // Clicks 1 to 3 each raise the stored counter by one and show nothing.
        for (int i = 1; i <= 3; i++) {
            collapse.performClick();
            assertEquals(i, counter());
        }
        assertEquals(0, shown(Appodeal.INTERSTITIAL));
        // The fourth click, with the counter at 3, shows the interstitial and resets the counter
        // to 0.
        collapse.performClick();
        assertEquals(1, shown(Appodeal.INTERSTITIAL));
        assertEquals(0, counter());
        // A counter already past 3, here 7, also triggers on the next click, so the threshold is
        // not an exact match.
        StartupTest.prefs().edit().putInt("ads_counter", 7).apply();
        collapse.performClick();
        assertEquals(2, shown(Appodeal.INTERSTITIAL));
        assertEquals(0, counter());
    }
}
