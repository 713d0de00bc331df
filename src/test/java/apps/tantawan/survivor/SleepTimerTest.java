/*
 * Tests for the sleep timer opened from the player's timer button. Setting minutes schedules an
 * exact RTC_WAKEUP alarm; the dialog then shows a countdown whose button cancels the timer; a
 * fired alarm stops playback; and a stored end time in the past reads as off. openTimer taps the
 * button and takes the latest dialog. Which layout it shows, the slider in frameLayout or the
 * countdown in txt_time, tells whether a timer is set.
 */
package apps.tantawan.survivor;

import static apps.tantawan.survivor.PlayerTest.icon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.services.RadioPlayerService;
import apps.tantawan.survivor.utils.SharedPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the sleep timer, from the player's timer button. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    MainActivity main;
    /**
     * Robolectric's shadow of AlarmManager, taken after each reset in setUp.
     */
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        alarms = shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /**
     * Runs the looper 50 ms after the tap so the dialog exists before the latest dialog is read.
     */
    AlertDialog openTimer() {
        main.findViewById(R.id.img_timer).performClick();
        AppHost.run(50);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Drags the select dialog's slider to the minutes and presses Set; returns the end time it should have. */
    long set(int minutes) {
        AlertDialog dialog = openTimer();
        // The slider is found by position, as the first child of frameLayout.
        SeekBar slider = (SeekBar) ((FrameLayout) dialog.findViewById(R.id.frameLayout)).getChildAt(0);
        slider.setProgress(minutes);
        assertEquals(minutes + " min", ((TextView) dialog.findViewById(R.id.txt_minutes)).getText().toString());
        // Computed before Set is pressed: 90 minutes gives now + 5,400,000 ms, and the alarm's
        // check allows 2000 ms of slack.
        long end = System.currentTimeMillis() + minutes * 60000L;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(50);
        return end;
    }

    @Test
    public void timerSetsExactAlarmCountsDownAndStops() throws Exception {
        main = AppHost.openMain();
        long end = set(90);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - end) < 2000);

        AlertDialog dialog = openTimer();
        TextView time = dialog.findViewById(R.id.txt_time);
        String shown = time.getText().toString();
        // Just after setting 90 minutes, the countdown shows "01:30:00" or "01:29:" followed by
        // the seconds already elapsed.
        assertTrue(shown, shown.startsWith("01:29:") || shown.equals("01:30:00"));
        // Both real time and looper time must pass before the shown text changes.
        Thread.sleep(1100);
        AppHost.run(1000);
        assertNotEquals(shown, time.getText().toString());

        // While a timer is set, the positive button cancels it: the alarm is removed and reopening
        // shows the slider again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(50);
        assertNull(alarms.peekNextScheduledAlarm());
        assertNotNull(openTimer().findViewById(R.id.frameLayout));
    }

    @Test
    public void firedTimerStopsPlayer() {
        main = AppHost.openMain();
        PlayerTest.tapRow(main, 1);
        set(1);
        // Delivers the alarm PendingIntent's saved intent as if it fired. It must stop the
        // service, clear its instance, reset the play icon and turn off the stored timer flag.
        AppHost.deliver(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        assertNull(AppHost.service(RadioPlayerService.class));
        assertNull(RadioPlayerService.getInstance());
        assertEquals(R.drawable.ic_play_arrow_white, icon(main, R.id.img_player_play));
        assertFalse(new SharedPref(main).getIsSleepTimeOn());
    }

    @Test
    public void passedTimerReadsOffAfterRestart() {
        // Stores a timer marked on whose end was 1 s ago, before the app opens. The dialog must
        // then show the slider, as if no timer were set.
        new SharedPref(AppHost.app()).setSleepTime(true, System.currentTimeMillis() - 1000, 7);
        main = AppHost.openMain();
        assertNotNull(openTimer().findViewById(R.id.frameLayout));
    }
}
