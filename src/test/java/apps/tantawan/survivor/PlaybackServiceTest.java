/*
 * Tests for the running playback service: its foreground notification, advancing at the end of a
 * track, a source that fails to load, media buttons, noisy and phone-state broadcasts, and audio
 * focus. Most tests open the main screen and start a song with PlayerTest.tapRow. They then drive
 * the service through notification PendingIntents, broadcasts, the recorded focus listener or
 * MediaButtonIntentReceiver, and check the shared Constant.simpleExoPlayer and the player's
 * controls. service, notification, stopped and press are package-visible statics for reuse.
 */
package apps.tantawan.survivor;

import static apps.tantawan.survivor.PlayerTest.icon;
import static apps.tantawan.survivor.PlayerTest.shown;
import static apps.tantawan.survivor.PlayerTest.tapRow;
import static apps.tantawan.survivor.PlayerTest.text;
import static apps.tantawan.survivor.PlayerTest.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.services.MediaButtonIntentReceiver;
import apps.tantawan.survivor.services.RadioPlayerService;
import apps.tantawan.survivor.utils.Constant;

import com.google.android.exoplayer2.Player;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Job 12: the playback service's notification, its end of track, a failing source and media buttons. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    /**
     * Each test sets this with openMain, because setUp only resets; focus() reads it for the
     * AudioManager.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /**
     * Returns null once no RadioPlayerService is running, which stopped() relies on.
     */
    static RadioPlayerService service() {
        return (RadioPlayerService) AppHost.service(RadioPlayerService.class);
    }

    /**
     * The notification most recently passed to startForeground by the service.
     */
    static Notification notification() {
        return shadowOf(service()).getLastForegroundNotification();
    }

    /**
     * One check for a fully stopped player: no service, player idle, both play buttons showing the
     * play icon, no spinner, and the collapsed bar visible.
     */
    static void stopped(MainActivity main) {
        assertNull(service());
        assertEquals(Player.STATE_IDLE, Constant.simpleExoPlayer.getPlaybackState());
        assertEquals(R.drawable.ic_play_arrow_white, icon(main, R.id.img_player_play));
        assertEquals(R.drawable.ic_play_arrow_white, icon(main, R.id.fab_play));
        assertFalse(shown(main, R.id.progress_bar));
        assertTrue(shown(main, R.id.lyt_play_collapse));
    }

    @Test
    public void notificationActionsPauseAndClose() throws Exception {
        main = AppHost.openMain();
        tapRow(main, 1);
        Notification.Action[] actions = notification().actions;
        // The actions come in a fixed order, so index 1 is play/pause and index 3 is close.
        assertEquals(4, actions.length);
        String[] titles = {"Previous", "Pause", "Next", "Close"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], actions[i].title.toString());
        assertEquals("I Can't Hold Back", notification().extras.getString(Notification.EXTRA_TITLE));

        // Sends the Pause PendingIntent as the system would, then runs the looper so the service
        // can handle it.
        actions[1].actionIntent.send();
        AppHost.run(50);
        assertFalse(Constant.simpleExoPlayer.getPlayWhenReady());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the pause, notification id 1 is posted again with its middle action titled Play.
        // The actions array taken earlier still holds working PendingIntents.
        assertEquals("Play", shadowOf(manager).getNotification(1).actions[1].title.toString());
        assertEquals(R.drawable.ic_play_arrow_white, icon(main, R.id.img_player_play));

        // Close uses the old notification's fourth action. It must stop the service and clear the
        // static instance.
        actions[3].actionIntent.send();
        AppHost.run(50);
        stopped(main);
        assertNull(RadioPlayerService.getInstance());
    }

    @Test
    public void endOfTrackPlaysNext() {
        main = AppHost.openMain();
        tapRow(main, 0);
        // Row 0 is queue position 0, so position turning 1 shows the track ended and the queue
        // advanced by itself.
        AppHost.until(() -> Constant.position == 1);
        waitPlaying();
        assertEquals("I Can't Hold Back", text(main, R.id.txt_radio_name));
    }

    @Test
    public void failingSourceStopsAndResetsControls() throws Exception {
        // AppHost.serve is given rebel_girl.mp3 and missing.mp3 before the screen opens. Skipping
        // from row 1 then loads the next song, Rebel Girl per the last assert, and that load
        // fails.
        AppHost.serve("rebel_girl.mp3", "missing.mp3");
        main = AppHost.openMain();
        tapRow(main, 1);
        main.findViewById(R.id.img_player_next).performClick();
        // Waits for the spinner first so the failure is seen after loading began, then waits for
        // the service to go away.
        AppHost.until(() -> shown(main, R.id.progress_bar));
        AppHost.until(() -> service() == null);
        AppHost.run(50);
        stopped(main);
        // After the failure the title stays on the song that failed.
        assertEquals("Rebel Girl", text(main, R.id.txt_radio_name));
    }

    @Test
    public void mediaButtonsToggleAndSkip() {
        main = AppHost.openMain();
        tapRow(main, 1);
        // PLAY_PAUSE pauses and HEADSETHOOK resumes, so both toggle. NEXT moves position 1 to 2,
        // and PREVIOUS returns to 1, "I Can't Hold Back".
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(Constant.simpleExoPlayer.getPlayWhenReady());
        assertEquals(R.drawable.ic_play_arrow_white, icon(main, R.id.img_player_play));
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(Constant.simpleExoPlayer.getPlayWhenReady());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitPlaying();
        assertEquals(2, Constant.position);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitPlaying();
        assertEquals("I Can't Hold Back", text(main, R.id.txt_radio_name));
    }

    @Test
    public void noisyAndCallPause() {
        main = AppHost.openMain();
        tapRow(main, 1);
        // The noisy broadcast pauses playback. PLAY_PAUSE then toggles it back on, so the ringing
        // broadcast is checked against a playing player.
        AppHost.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.run(50);
        assertFalse(Constant.simpleExoPlayer.getPlayWhenReady());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        AppHost.app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        AppHost.run(50);
        assertFalse(Constant.simpleExoPlayer.getPlayWhenReady());
    }

    @Test
    public void focusFollowsPlayState() {
        main = AppHost.openMain();
        tapRow(main, 1);
        // A duckable loss keeps playing below full volume. A transient loss followed by a gain
        // restores play at volume 1. Once the user has paused with the button, a later gain must
        // not resume.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(Constant.simpleExoPlayer.getPlayWhenReady() && Constant.simpleExoPlayer.getVolume() < 1);
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Constant.simpleExoPlayer.getPlayWhenReady() && Constant.simpleExoPlayer.getVolume() == 1);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(Constant.simpleExoPlayer.getPlayWhenReady());
    }

    @Test
    public void focusLossWhileBufferingPauses() {
        main = AppHost.openMain();
        // Clicks the row without tapRow's wait for READY, so the focus loss lands while
        // playWhenReady is true but the source may still be buffering.
        PlayerTest.songList(main.getWindow().getDecorView()).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.relativeLayout).performClick();
        AppHost.until(() -> Constant.simpleExoPlayer != null && Constant.simpleExoPlayer.getPlayWhenReady());
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(Constant.simpleExoPlayer.getPlayWhenReady());
    }

    /**
     * Calls the listener from the app's last focus request directly, as the system would, then
     * runs 50 ms so the effects apply.
     */
    void focus(int change) {
        shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        AppHost.run(50);
    }

    /**
     * Delivers a MEDIA_BUTTON intent carrying only an ACTION_DOWN key event to
     * MediaButtonIntentReceiver by class, through AppHost.deliver.
     */
    static void press(int key) {
        AppHost.deliver(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(AppHost.app(), MediaButtonIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }
}
