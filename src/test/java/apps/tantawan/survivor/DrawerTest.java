/*
 * Robolectric tests for the navigation drawer: each opens the main activity through AppHost, fires
 * drawer items by id, and checks the fragment that ends up on top, the timer dialog or the intent
 * that was started. setUp resets AppHost before launching and tearDown finishes it, so every test
 * starts from a fresh app. tap is a package-visible static so other tests can reuse it.
 */
package apps.tantawan.survivor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import apps.tantawan.survivor.activities.ActivityFeedback;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.fragments.FragmentFavorite;
import apps.tantawan.survivor.fragments.FragmentTabLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the navigation drawer's items. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The store path has no scheme, so one constant serves both the https share text and the http
     * web fallback for Rate.
     */
    private static final String STORE = "play.google.com/store/apps/details?id=apps.tantawan.survivor";
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        main = AppHost.launch(MainActivity.class, null);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /**
     * Opens the drawer with no animation (false), then performs the menu action with flags 0, as a
     * user's choice would. It does not wait, so callers run AppHost.run when the result is
     * asynchronous.
     */
    static void tap(MainActivity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Reads the last fragment in the manager's list as the newest one. It throws on an empty list.
     */
    private Fragment top() {
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /**
     * Each call consumes one activity start recorded by Robolectric's shadow application, and
     * gives null when none is left.
     */
    private static Intent next() {
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    @Test
    public void itemsOpenTheirScreens() {
        Fragment tabs = top();
        tap(main, R.id.drawer_favorite);
        // Runs the looper for 500 ms so the fragment transaction finishes before top() is read.
        AppHost.run(500);
        assertTrue(top() instanceof FragmentFavorite);
        tap(main, R.id.drawer_recent);
        AppHost.run(500);
        assertTrue(top() instanceof FragmentTabLayout);
        // Recent must show a new FragmentTabLayout, not the one present at launch. The count check
        // then pins that only two fragments remain after both switches.
        assertNotSame(tabs, top());
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());
        tap(main, R.id.drawer_timer);
        // The timer item shows its dialog at once, with no looper run, and the minutes label
        // starts at "1 min".
        assertEquals("1 min", ((TextView) StartupTest.dialog().findViewById(R.id.txt_minutes)).getText().toString());
    }

    @Test
    public void rateFeedbackAndShareSendTheirIntents() {
        tap(main, R.id.drawer_rate);
        Intent rate = next();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Robolectric is not checking activities here, so the market: URI is recorded as started
        // even though nothing resolves it.
        assertEquals("market://details?id=apps.tantawan.survivor", rate.getDataString());
        tap(main, R.id.drawer_feedback);
        Intent feedback = next();
        assertEquals(ActivityFeedback.class.getName(), feedback.getComponent().getClassName());
        // The feedback screen takes its mode from the song_from extra, and "feedback" is the value
        // FeedbackTest uses for plain feedback.
        assertEquals("feedback", feedback.getStringExtra("song_from"));
        tap(main, R.id.drawer_share);
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://" + STORE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensWebStoreWhenNoStoreApp() {
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + STORE));
        // With checkActivities(true), Robolectric starts only intents that resolve. Only the http
        // store intent gets a ResolveInfo, so the started intent must be that web URL.
        shadowOf(AppHost.app()).checkActivities(true);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        tap(main, R.id.drawer_rate);
        assertEquals(web.getDataString(), next().getDataString());
    }
}
