/*
 * Tests for the player screen after a tap on a Songs row, plus static helpers the other player
 * tests import. tapRow finds the song RecyclerView by its adapter, clicks a row, waits for the
 * spinner and then for waitPlaying, which polls the shared Constant.simpleExoPlayer until it is
 * ready and playing. The other helpers read MainActivity views by id: text, the resource id of an
 * icon, visibility, and the sliding panel's state. setUp resets AppHost and opens the main screen;
 * one test resets again to relaunch without a network.
 */
package apps.tantawan.survivor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.fragments.FragmentSong;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.DatabaseHandler;

import com.google.android.exoplayer2.Player;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the player screen, from a tap on a song row. Helpers here serve the other player tests. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Opened in setUp; collapsedPlayerAndStarWaitForASongList replaces it with an activity
     * launched offline.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        main = AppHost.openMain();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /** Taps the Songs tab row (default order: ids 2,4,8,6,10,1,7,9,3,5): the spinner shows, then it plays. */
    static void tapRow(MainActivity main, int row) {
        // The row must already be laid out, or findViewHolderForAdapterPosition gives null and
        // this throws. The click goes to the row's relativeLayout.
        songList(main.getWindow().getDecorView()).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.relativeLayout).performClick();
        // Waiting for the spinner first makes the later not-shown check meaningful: the spinner
        // appeared and then went away once playback began.
        AppHost.until(() -> shown(main, R.id.progress_bar));
        waitPlaying();
        assertFalse(shown(main, R.id.progress_bar));
    }

    static void waitPlaying() {
        // The player must exist, want to play and be in STATE_READY. The extra 20 ms run lets UI
        // listeners catch up.
        AppHost.until(() -> Constant.simpleExoPlayer != null && Constant.simpleExoPlayer.getPlayWhenReady()
                && Constant.simpleExoPlayer.getPlaybackState() == Player.STATE_READY);
        AppHost.run(20);
    }

    static RecyclerView songList(View view) {
        // The match is by identity against the static FragmentSong.adapterRadio, which sets the
        // Songs list apart from other lists. The search is depth-first through child views and
        // returns null if nothing matches.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() == FragmentSong.adapterRadio) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = songList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        AppHost.run(50);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static int icon(MainActivity main, int id) {
        // Robolectric's shadow reports the resource id the drawable was built from, so tests
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static SlidingUpPanelLayout.PanelState panel(MainActivity main) {
        return ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).getPanelState();
    }

    @Test
    public void tapPlaysSongAndPlayPauseSeekFollowIt() {
        tapRow(main, 1);
        assertEquals("I Can't Hold Back", text(main, R.id.txt_radio_name));
        assertEquals(R.drawable.ic_pause_white, icon(main, R.id.img_player_play));
        EqualizerView equalizer = main.findViewById(R.id.equalizer_view);
        assertTrue(equalizer.isAnimating());

        // After 2000 ms of looper time the elapsed label reads "0:02".
        AppHost.run(2000);
        assertEquals("0:02", text(main, R.id.txt_song_duration));
        SeekBar seek = main.findViewById(R.id.seek_bar_song);
        // Progress is a percent of the duration: 25 seeks to 1000 ms, so the track is 4000 ms
        // long. The seek happens on stop-tracking, which setProgress does not call, so the
        // listener is called directly.
        seek.setProgress(25);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(1000, Constant.simpleExoPlayer.getCurrentPosition());

        click(main, R.id.img_player_play);
        assertEquals(R.drawable.ic_play_arrow_white, icon(main, R.id.fab_play));
        assertFalse(equalizer.isAnimating());
        long paused = Constant.simpleExoPlayer.getCurrentPosition();
        AppHost.run(1000);
        // While paused, the position must not move over a further 1000 ms.
        assertEquals(paused, Constant.simpleExoPlayer.getCurrentPosition());
        click(main, R.id.fab_play);
        assertEquals(R.drawable.ic_pause_white, icon(main, R.id.img_player_play));
        // Progress is position*100/duration with integer division: a pause at 1000 ms gives
        // 1000*100/4000 = 25.
        assertEquals(paused * 100 / 4000, seek.getProgress());
        assertEquals("0:01", text(main, R.id.txt_song_duration));
        AppHost.run(500);
        assertTrue(Constant.simpleExoPlayer.getCurrentPosition() > paused);
    }

    @Test
    public void nextAndPreviousWrapAtQueueEnds() {
        // Row 0 is queue position 0, "American Heartbeat", which shows neither the lyrics nor the
        // metadata button.
        tapRow(main, 0);
        assertEquals("American Heartbeat", text(main, R.id.txt_radio_name));
        assertFalse(shown(main, R.id.img_lyrics));
        assertFalse(shown(main, R.id.img_metadata));
        click(main, R.id.img_player_previous);
        waitPlaying();
        // Previous from position 0 wraps to 9, the last of the ten songs. The next button at
        // img_next_expand then wraps from 9 back to 0.
        assertEquals(9, Constant.position);
        assertEquals("High on You", text(main, R.id.txt_radio_name));
        assertTrue(shown(main, R.id.img_lyrics));
        assertTrue(shown(main, R.id.img_metadata));
        click(main, R.id.img_next_expand);
        waitPlaying();
        assertEquals(0, Constant.position);
        assertEquals("American Heartbeat", text(main, R.id.txt_radio_name));
    }

    @Test
    public void collapsedPlayerAndStarWaitForASongList() throws Exception {
        // Resets again, dropping setUp's activity, and launches with no network so no song list
        // loads. The collapsed bar and the star must then save no favorite.
        AppHost.reset();
        ListUi.setNetwork(false);
        main = AppHost.launch(MainActivity.class, null);
        click(main, R.id.lyt_collapse);
        ListUi.setNetwork(true);
        click(main, R.id.img_favorite);
        assertEquals(0, new DatabaseHandler(main).getAllData().size());
    }

    @Test
    public void expandedPanelFavoriteShareAndVolume() {
        click(main, R.id.lyt_collapse);
        // Lets the sliding panel finish moving before its state is read.
        AppHost.settle(main.findViewById(R.id.sliding_layout));
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel(main));
        assertFalse(shown(main, R.id.lyt_collapse));

        DatabaseHandler db = new DatabaseHandler(main);
        click(main, R.id.img_favorite);
        // The first song in default order has id 2, so the star toggles that id in the database
        // and swaps the star icons.
        assertTrue(db.checkFav("2"));
        assertEquals(R.drawable.ic_star_white, icon(main, R.id.img_favorite));
        click(main, R.id.img_favorite);
        assertFalse(db.checkFav("2"));
        assertEquals(R.drawable.ic_star_outline, icon(main, R.id.img_favorite));

        main.findViewById(R.id.img_share).performClick();
        Intent share = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("American Heartbeat - "));

        click(main, R.id.img_volume);
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        SeekBar volume = popup.getContentView().findViewById(R.id.seek_bar_volume);
        // Slider progress maps straight to STREAM_MUSIC volume: 3 sets volume 3.
        volume.setProgress(3);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        popup.dismiss();

        click(main, R.id.img_collapse);
        AppHost.settle(main.findViewById(R.id.sliding_layout));
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel(main));
        assertTrue(shown(main, R.id.lyt_collapse));
    }
}
