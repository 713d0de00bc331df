/*
 * Covers the main screen's four tabs against the local panel: lists in the order saved in
 * preferences, the sort dialog, the empty and no-network layouts with their retries, pull to
 * refresh, and the album and compilation detail screens. Saved order values such as "n.song_name"
 * reach the panel as order and sort parameters. The panel then sorts rows case-insensitively by
 * the column named after the dot. NAME and names() turn song ids into expected name lists.
 * AdminPanel.lastQuery shows which request a step sent.
 */
package apps.tantawan.survivor;

import static apps.tantawan.survivor.ListUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apps.tantawan.survivor.activities.ActivityMetadata;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.fragments.FragmentAlbum;
import apps.tantawan.survivor.fragments.FragmentAlbumDetail;
import apps.tantawan.survivor.fragments.FragmentCompilation;
import apps.tantawan.survivor.fragments.FragmentCompilationDetail;
import apps.tantawan.survivor.fragments.FragmentSingle;
import apps.tantawan.survivor.fragments.FragmentSong;
import apps.tantawan.survivor.fragments.FragmentTabLayout;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import adminpanel.AdminPanel;

/** The four tabs: Songs, Albums, Singles, Compilations. */
@RunWith(RobolectricTestRunner.class)
public class TabListsTest {

    // Song names by id 1..10.
    private static final String[] NAME = {null, "Eye of the Tiger", "American Heartbeat", "Caught in the Game",
            "I Can't Hold Back", "High on You", "The Search Is Over", "Is This Love", "Rebel Girl",
            "The Moment of Truth", "Burning Heart"};

    /**
     * Default preferences, where each tab saves its order and sort keys. Tests write these keys
     * before openMain so that the first load already uses them.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /**
     * For example, names(6, 9) gives "The Search Is Over" and "The Moment of Truth". Slot 0 of
     * NAME is null, so ids must be 1 to 10.
     */
    private static List<String> names(int... ids) {
        String[] out = new String[ids.length];
        for (int i = 0; i < ids.length; i++) out[i] = NAME[ids[i]];
        return Arrays.asList(out);
    }

    private static void selectTab(int i) {
        FragmentTabLayout.tabLayout.getTabAt(i).select();
        AppHost.run(300);
    }

    @Test
    public void songsTabListsRecentSongsInSavedOrderAndShowsTheFirstInThePlayer() {
        prefs.edit().putString("recent_order_song", "n.song_name").putString("recent_sort_song", "desc").apply();
        MainActivity main = AppHost.openMain();

        // Sorting by name, descending and ignoring case, puts "Is This Love" before "I Can't Hold
        // Back", because the space sorts below "s". The player shows the first row, The Search Is
        // Over, with its year and album.
        assertEquals(names(6, 9, 8, 7, 4, 5, 1, 3, 10, 2), songs(frag(main, FragmentSong.class)));
        assertEquals("The Search Is Over", text(main, R.id.txt_radio_name));
        assertEquals("1984 - Vital Signs", text(main, R.id.txt_metadata));
    }

    private static AlertDialog openSort(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.sort);
        // Takes the newest dialog right after the click, so the sort menu item must show its
        // dialog during the click.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the year order and cancels, then reopens the dialog and sorts without a change. */
    private static void sortAfterACancelledYearOrder(MainActivity main) {
        AlertDialog dialog = openSort(main);
        dialog.findViewById(R.id.year).performClick();
        StartupTest.click(dialog, DialogInterface.BUTTON_NEGATIVE);
        StartupTest.click(openSort(main), DialogInterface.BUTTON_POSITIVE);
    }

    private static boolean checked(AlertDialog dialog, int id) {
        return ((RadioButton) dialog.findViewById(id)).isChecked();
    }

    @Test
    public void songsSortDialogSortAppliesTheChoiceAndCancelKeepsThePrevious() {
        MainActivity main = AppHost.openMain();
        FragmentSong songs = frag(main, FragmentSong.class);
        assertEquals(names(2, 4, 8, 6, 10, 1, 7, 9, 3, 5), songs(songs));

        AlertDialog dialog = openSort(main);
        assertTrue(checked(dialog, R.id.def) && checked(dialog, R.id.asc));
        dialog.findViewById(R.id.title).performClick();
        dialog.findViewById(R.id.desc).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button, the test waits a fixed 1100 ms and then for all ten rows. The
        // request carries order=n.song_name and sort=desc, taken from the title and desc buttons.
        AppHost.run(1100);
        AppHost.until(() -> songs(songs).size() == 10);
        assertEquals("type=recent&api_key=survivor&order=n.song_name&sort=desc", AdminPanel.lastQuery.get("/api/songs"));
        assertEquals(names(6, 9, 8, 7, 4, 5, 1, 3, 10, 2), songs(songs));

        // Clearing lastQuery lets the null check below prove that cancelling sent no request.
        AdminPanel.lastQuery.clear();
        dialog = openSort(main);
        assertTrue(checked(dialog, R.id.title) && checked(dialog, R.id.desc));
        dialog.findViewById(R.id.year).performClick();
        dialog.findViewById(R.id.asc).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(1500);
        assertNull(AdminPanel.lastQuery.get("/api/songs"));
        assertEquals(names(6, 9, 8, 7, 4, 5, 1, 3, 10, 2), songs(songs));
        // Cancel discarded the year and asc picks: reopening shows title and desc again, and
        // confirming sends the same query as before.
        dialog = openSort(main);
        assertTrue(checked(dialog, R.id.title) && checked(dialog, R.id.desc));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(1100);
        AppHost.until(() -> AdminPanel.lastQuery.get("/api/songs") != null);
        assertEquals("type=recent&api_key=survivor&order=n.song_name&sort=desc", AdminPanel.lastQuery.get("/api/songs"));
    }

    /** Pulls to refresh; the rows leave the screen while the reload waits. */
    private static void pull(Fragment f) throws ReflectiveOperationException {
        // Calls onRefresh on the listener the layout keeps in its private mListener field, as a
        // swipe would. setRefreshing(true) does not call the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(f, R.id.swipeRefreshLayout))).onRefresh();
        AppHost.run(100);
        assertEquals(0, list(f).getChildCount());
    }

    private static void noSongs() throws Exception {
        // The replacement closes the songs array empty and moves its entries under "old", so song
        // lists come back empty.
        AppHost.serve("\n  \"songs\": [", "\n  \"songs\": [], \"old\": [");
    }

    @Test
    public void songsEmptyPanelRetryAndPullToRefreshReloadFromThePanel() throws Exception {
        noSongs();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        FragmentSong songs = frag(main, FragmentSong.class);
        AppHost.until(() -> shown(songs, R.id.lyt_empty));
        assertEquals(0, songs(songs).size());

        // Reading the data file again restores the songs for the retry.
        AdminPanel.load("stubs/admin-panel/data.json");
        view(songs, R.id.btn_empty_retry).performClick();
        // Two quick retries must not double the rows. Once the count reaches ten, 300 ms more lets
        // any second load finish before the exact count of 10 is checked.
        view(songs, R.id.btn_empty_retry).performClick();
        AppHost.run(1000);
        AppHost.until(() -> songs(songs).size() >= 10);
        AppHost.run(300);
        assertEquals(10, songs(songs).size());
        assertFalse(shown(songs, R.id.lyt_empty));
        // In the default order, the first song is American Heartbeat, and it goes to the player.
        assertEquals("American Heartbeat", text(main, R.id.txt_radio_name));

        pull(songs);
        // The data is emptied only after the pull has started, and the reload still comes back
        // empty. So the reload is answered after this point.
        noSongs();
        AppHost.until(() -> shown(songs, R.id.lyt_empty));
        assertEquals(0, songs(songs).size());
    }

    @Test
    public void songsNoNetworkPanelRetriesUntilTheNetworkIsBack() {
        setNetwork(false);
        MainActivity main = AppHost.launch(MainActivity.class, null);
        FragmentSong songs = frag(main, FragmentSong.class);
        // Without network, the no-network layout shows at once, and the player shows the no_tracks
        // text.
        assertTrue(shown(songs, R.id.lyt_no_network));
        assertEquals(main.getString(R.string.no_tracks), text(main, R.id.txt_radio_name));

        view(songs, R.id.btn_failed_retry).performClick();
        // Retry hides the layout while it tries. With the network still off, the layout shows
        // again within 1200 ms and no rows load.
        assertFalse(shown(songs, R.id.lyt_no_network));
        AppHost.run(1200);
        assertTrue(shown(songs, R.id.lyt_no_network));
        assertEquals(0, songs(songs).size());

        setNetwork(true);
        view(songs, R.id.btn_failed_retry).performClick();
        AppHost.run(1000);
        AppHost.until(() -> songs(songs).size() == 10);
        assertFalse(shown(songs, R.id.lyt_no_network));
    }

    @Test
    public void albumsTabShowsAlbumsInSavedOrderAndATapOpensTheAlbumsSongs() throws Exception {
        // Order c.album_year with desc sorts the albums by their year strings, newest first.
        prefs.edit().putString("album_order_song", "c.album_year").putString("album_sort_song", "desc").apply();
        MainActivity main = AppHost.openMain();
        selectTab(1);
        FragmentAlbum albums = frag(main, FragmentAlbum.class);
        AppHost.until(() -> rows(albums, R.id.album_name).size() == 4);
        assertEquals(Arrays.asList("When Seconds Count", "Vital Signs", "Caught in the Game", "Eye of the Tiger"),
                rows(albums, R.id.album_name));
        pull(albums);
        AppHost.until(() -> list(albums).getChildCount() == 4);

        // Row 3 is Eye of the Tiger, whose cid is 1. The detail requests album_songs with id=1 and
        // lists songs 1 and 2, and the tab layout stays hidden while the detail shows.
        row(albums, 3).performClick();
        AppHost.until(() -> frag(main, FragmentAlbumDetail.class) != null);
        FragmentAlbumDetail detail = frag(main, FragmentAlbumDetail.class);
        AppHost.until(() -> songs(detail).size() > 0);
        assertEquals(names(1, 2), songs(detail));
        assertEquals("id=1", AdminPanel.lastQuery.get("/api/album_songs"));
        assertTrue(frag(main, FragmentTabLayout.class).isHidden());
    }

    @Test
    public void singlesTabListsOnlySinglesInItsOwnSavedOrder() throws Exception {
        // Singles have their own keys: single_order_song sorts only the singles, while the songs
        // tab, with no saved order, keeps the panel's order.
        prefs.edit().putString("single_order_song", "n.song_name").putString("single_sort_song", "desc").apply();
        MainActivity main = AppHost.openMain();
        FragmentSingle singles = frag(main, FragmentSingle.class);
        AppHost.until(() -> songs(singles).size() > 0);
        assertEquals(names(9, 8, 7, 4, 1, 10), songs(singles));
        assertEquals(names(2, 4, 8, 6, 10, 1, 7, 9, 3, 5), songs(frag(main, FragmentSong.class)));

        selectTab(2);
        pull(singles);
        sortAfterACancelledYearOrder(main);
        // The cancelled year pick must leave the saved single order unchanged.
        assertEquals("n.song_name", prefs.getString("single_order_song", null));
    }

    /** On tab 3, the player and the metadata screen give the three fixed titles the opened compilation. */
    @Test
    public void compilationsTabOpensACompilationWhoseYearAndNameThePlayerAndMetadataShow() throws Exception {
        MainActivity main = AppHost.openMain();
        selectTab(3);
        FragmentCompilation compilations = frag(main, FragmentCompilation.class);
        AppHost.until(() -> rows(compilations, R.id.album_name).size() == 2);
        assertEquals(Arrays.asList("Greatest Hits", "Ultimate Survivor"), rows(compilations, R.id.album_name));
        pull(compilations);
        sortAfterACancelledYearOrder(main);
        // Compilations save their order under album_order_song. After the cancelled year pick,
        // that key holds c.album_name.
        assertEquals("c.album_name", prefs.getString("album_order_song", null));
        AppHost.until(() -> list(compilations).getChildCount() == 2);

        // Each case is a compilation row, a song, a year and a compilation name. The first two
        // cases open the same compilation for different songs.
        String[][] cases = {{"0", "Burning Heart", "1989", "Greatest Hits"}, {"0", "The Moment of Truth", "1989", "Greatest Hits"},
                {"1", "Rebel Girl", "2004", "Ultimate Survivor"}};
        // Before each case, any detail left open by the previous case is popped, so the
        // compilation list is on screen to tap.
        for (String[] c : cases) {
            while (frag(main, FragmentCompilationDetail.class) != null) main.getSupportFragmentManager().popBackStackImmediate();
            row(compilations, Integer.parseInt(c[0])).performClick();
            AppHost.until(() -> frag(main, FragmentCompilationDetail.class) != null);
            FragmentCompilationDetail detail = frag(main, FragmentCompilationDetail.class);
            AppHost.until(() -> songs(detail).size() > 0);
            // Only the first case pulls, which checks that the detail reloads its songs after its
            // rows are cleared.
            if (c == cases[0]) {
                pull(detail);
                AppHost.until(() -> songs(detail).size() > 0);
            }
            // The row is found by name because compilation songs come back in the compilation's
            // listed order.
            int position = songs(detail).indexOf(c[1]);

            row(detail, position).performClick();
            AppHost.until(() -> c[1].equals(text(main, R.id.txt_radio_name)));
            assertEquals(c[2] + " - " + c[3], text(main, R.id.txt_metadata));

            pick(rowMenu(detail, position, R.id.menu_context_metadata));
            AppHost.run(100);
            ActivityMetadata metadata = AppHost.last(ActivityMetadata.class);
            assertEquals(c[1], text(metadata, R.id.song_title));
            assertEquals(c[2], text(metadata, R.id.song_year));
            assertEquals(c[3], text(metadata, R.id.song_album));
        }
    }
}
