/*
 * Follows startup from ActivitySplash's settings fetch to MainActivity's package-name check, with
 * the local panel answering. Tests that need other answers call AppHost.serve before launching,
 * because both requests go out when the activity starts. dialog() waits until an alert is showing.
 * click() idles the main looper after a button press so that the press's effects are visible to
 * the next assert. prefs() reads the default preferences, where the splash stores the settings.
 */
package apps.tantawan.survivor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import apps.tantawan.survivor.activities.ActivitySplash;
import apps.tantawan.survivor.activities.MainActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Jobs 1 and 2: the splash's settings fetch and the package check. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    static AlertDialog dialog() {
        AppHost.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    @Test
    public void sameVersionStoresSettingsAndOpensMainAfterDelay() {
        ActivitySplash splash = AppHost.launch(ActivitySplash.class, null);
        // The app_open key appearing marks when the settings were saved. Main is still absent 1400
        // ms later and present after 300 ms more, so the splash waits between those two times
        // before opening it.
        AppHost.until(() -> prefs().contains("app_open"));
        AppHost.run(1400);
        assertNull(AppHost.last(MainActivity.class));
        AppHost.run(300);
        assertNotNull(AppHost.last(MainActivity.class));
        assertTrue(splash.isFinishing());
        assertEquals(3, prefs().getInt("ads_interval", 0));
        assertEquals("on", prefs().getString("app_open", null));
        assertEquals("A new version of the app is available. Please update to continue.", prefs().getString("update_notes", null));
    }

    @Test
    public void newerVersionAsksToUpdate() throws Exception {
        // versionName goes from 5 to 6 in the served data, so the panel reports a newer version.
        // The dialog shows the stored update_notes.
        AppHost.serve("\"versionName\": 5", "\"versionName\": 6");
        AppHost.launch(ActivitySplash.class, null);
        AlertDialog update = dialog();
        assertEquals("A new version of the app is available. Please update to continue.", text(update, android.R.id.message));
        click(update, DialogInterface.BUTTON_POSITIVE);
        // Update opens the store page, and main never opens, even 2000 ms later.
        assertEquals("market://details?id=apps.tantawan.survivor", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
        AppHost.run(2000);
        assertNull(AppHost.last(MainActivity.class));

        ActivitySplash splash = AppHost.launch(ActivitySplash.class, null);
        // Waits for a dialog other than the first one, so that the negative button closes the
        // second splash.
        AppHost.until(() -> ShadowDialog.getLatestDialog() != update);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertNull(AppHost.last(MainActivity.class));
    }

    @Test
    public void recreatedSplashOpensMainOnceAndAClosedOneNever() {
        // A recreated splash must not open main twice, and the final count covers this. Clearing
        // the preferences lets the next until detect the second splash's own save.
        Robolectric.buildActivity(ActivitySplash.class).setup().recreate();
        AppHost.until(() -> AppHost.last(MainActivity.class) != null);
        prefs().edit().clear().commit();
        // A splash closed with back right after launch must never open main, so the count stays at
        // 1 after 2000 ms.
        AppHost.launch(ActivitySplash.class, null).onBackPressed();
        AppHost.until(() -> prefs().contains("app_open"));
        AppHost.run(2000);
        assertEquals(1, AppHost.activities.stream().filter(a -> a instanceof MainActivity).count());
    }

    @Test
    public void failedFetchStillOpensMain() throws Exception {
        AppHost.serve("\"settings\"", "\"no_settings\"");
        AppHost.launch(ActivitySplash.class, null);
        AppHost.until(() -> AppHost.last(MainActivity.class) != null);
        assertFalse(prefs().contains("ads_interval"));
    }

    @Test
    public void otherPackageNameIsRefused() throws Exception {
        // When the panel answers with another package_name, the Oops dialog appears. Back does not
        // dismiss it, and its positive button finishes main.
        AppHost.serve("\"package_name\": \"apps.tantawan.survivor\"", "\"package_name\": \"com.copy.app\"");
        MainActivity main = AppHost.launch(MainActivity.class, null);
        AlertDialog oops = dialog();
        assertEquals("Oops!", text(oops, androidx.appcompat.R.id.alertTitle));
        oops.onBackPressed();
        assertTrue(oops.isShowing());
        click(oops, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }
}
