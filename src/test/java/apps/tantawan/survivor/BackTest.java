package apps.tantawan.survivor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.services.RadioPlayerService;
import apps.tantawan.survivor.utils.Constant;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: Back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        main = AppHost.launch(MainActivity.class, null);
        AppHost.until(() -> !Constant.item_radio.isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /**
     * Presses Back, checks that the exit dialog appeared with its question, and returns it so the
     * caller can press one of its buttons.
     */
    private AlertDialog back() {
        main.onBackPressed();
        AlertDialog exit = StartupTest.dialog();
        assertEquals("Quit the app, or keep it playing in the background?", StartupTest.text(exit, android.R.id.message));
        return exit;
    }

    @Test
    public void closesDrawerThenPanelThenScreen() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Drawer and panel only move as the looper runs and computeScroll is called, so settle is
        // needed before their state is checked.
        AppHost.settle(drawer);
        main.onBackPressed();
        AppHost.settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        // Tapping the collapsed player bar expands the panel, which the next assertion confirms.
        main.findViewById(R.id.lyt_collapse).performClick();
        AppHost.settle(panel);
        assertEquals(PanelState.EXPANDED, panel.getPanelState());
        main.onBackPressed();
        AppHost.settle(panel);
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());

        FragmentManager fragments = main.getSupportFragmentManager();
        // Opening favorites from the drawer pushes one back-stack entry, which Back then pops
        // without showing the exit dialog.
        DrawerTest.tap(main, R.id.drawer_favorite);
        AppHost.settle(drawer);
        assertEquals(1, fragments.getBackStackEntryCount());
        main.onBackPressed();
        AppHost.run(500);
        assertEquals(0, fragments.getBackStackEntryCount());
        // Only the fragment that was under favorites remains.
        assertEquals(1, fragments.getFragments().size());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void recreatedScreenStillAnswersBack() {
        // A new activity, set up and then recreated as on a configuration change, replaces the one
        // from setUp; back() checks that Back still opens the dialog.
        main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        back();
    }

    @Test
    public void exitDialogCancelsMinimizesOrQuits() {
        // Neutral cancels: the activity keeps running and nothing is started.
        StartupTest.click(back(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // Negative starts a home-screen intent while the activity keeps running.
        StartupTest.click(back(), DialogInterface.BUTTON_NEGATIVE);
        Intent home = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());

        // Play asks for RadioPlayerService; AppHost creates it once it sees that request, which
        // until waits for.
        main.findViewById(R.id.img_player_play).performClick();
        AppHost.until(() -> AppHost.service(RadioPlayerService.class) != null);
        // Positive finishes the activity, and the next service request carries ACTION_STOP.
        StartupTest.click(back(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals(RadioPlayerService.ACTION_STOP, shadowOf(AppHost.app()).peekNextStartedService().getAction());
        // Running the looper lets AppHost hand the stop request to the service and destroy it, so
        // no service is listed afterwards.
        AppHost.run(100);
        assertNull(AppHost.service(RadioPlayerService.class));
    }
}
