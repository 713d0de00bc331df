/*
 * Checks album detail filtering, song search, the song row menu and favorites by driving
 * MainActivity under Robolectric while the local JSON panel answers its requests. Screens load
 * asynchronously, so each step waits with AppHost.until for a condition or with AppHost.run for a
 * fixed time before it asserts. Playback is checked through the service intent a tap starts,
 * together with Constant.item_radio and Constant.position, which hold the queue that tap built.
 * The favorites tests write rows through DatabaseHandler before opening the screen, so the list
 * the fragment shows is known in advance.
 */
package apps.tantawan.survivor;

import static apps.tantawan.survivor.ListUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import apps.tantawan.survivor.activities.ActivityLyrics;
import apps.tantawan.survivor.activities.ActivityMetadata;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.fragments.FragmentAlbum;
import apps.tantawan.survivor.fragments.FragmentAlbumDetail;
import apps.tantawan.survivor.fragments.FragmentFavorite;
import apps.tantawan.survivor.fragments.FragmentSearch;
import apps.tantawan.survivor.fragments.FragmentSong;
import apps.tantawan.survivor.fragments.FragmentTabLayout;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.services.RadioPlayerService;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.DatabaseHandler;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import adminpanel.AdminPanel;

/** Album detail, search, the song row menu, favorites and their database. */
@RunWith(RobolectricTestRunner.class)
public class SongScreensTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /**
     * Song names in Constant.item_radio order, which is the queue a tap hands to the player.
     * Comparing it with the shown rows proves which list was queued, not just which song plays.
     */
    private static List<String> queue() {
        List<String> out = new ArrayList<>();
        for (ItemSong s : Constant.item_radio) out.add(s.getSong_name());
        return out;
    }

    /** The service intent a tap just sent, before the host takes it. */
    private static void assertPlays(String name) {
        // Only the action is checked here. The song is read from Constant.item_radio at
        // Constant.position, so the tap must set both before it starts the service. If no service
        // was started, the intent is null and the test fails on getAction.
        Intent intent = shadowOf(AppHost.app()).peekNextStartedService();
        assertEquals(RadioPlayerService.ACTION_PLAY, intent.getAction());
        assertEquals(name, Constant.item_radio.get(Constant.position).getSong_name());
    }

    private static ItemSong song(String id, String name) {
        // Only the id and the name vary, so favorites built here differ by id alone, and
        // duplicates of one id are easy to make.
        return new ItemSong(id, name, "Survivor", "i.png", "s.mp3", "1984", "Rock", "L", "W", "00:04", "Ly", "A");
    }

    private static List<String> ids(List<ItemSong> songs) {
        List<String> out = new ArrayList<>();
        for (ItemSong s : songs) out.add(s.getSong_id());
        return out;
    }

    @Test
    public void albumDetailFiltersByNamePlaysATappedRowFromTheShownRowsAndUpReturns() {
        MainActivity main = AppHost.openMain();
        // Tab 1 is Albums. The row is looked up by name only after all four album rows have
        // appeared, so the test does not depend on their order.
        FragmentTabLayout.tabLayout.getTabAt(1).select();
        FragmentAlbum albums = frag(main, FragmentAlbum.class);
        AppHost.until(() -> rows(albums, R.id.album_name).size() == 4);
        row(albums, rows(albums, R.id.album_name).indexOf("Vital Signs")).performClick();
        AppHost.until(() -> frag(main, FragmentAlbumDetail.class) != null);
        FragmentAlbumDetail detail = frag(main, FragmentAlbumDetail.class);
        AppHost.until(() -> songs(detail).size() > 0);
        // Vital Signs holds these three songs. The toolbar title is the album name with a leading
        // space.
        assertEquals(Arrays.asList("I Can't Hold Back", "High on You", "The Search Is Over"), songs(detail));
        assertEquals(" Vital Signs", ((Toolbar) view(detail, R.id.toolbar)).getTitle().toString());

        MenuItem search = ((Toolbar) view(detail, R.id.toolbar)).getMenu().findItem(R.id.search);
        // Typing upper-case "SEARCH" still keeps "The Search Is Over", so the filter ignores case.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("SEARCH", false);
        AppHost.until(() -> songs(detail).size() == 1);
        assertEquals(Arrays.asList("The Search Is Over"), songs(detail));

        // Row 0 of the filtered list is the tapped song, and the queue holds only the shown row,
        // not the album's three songs.
        row(detail, 0).performClick();
        assertPlays("The Search Is Over");
        assertEquals(Arrays.asList("The Search Is Over"), queue());
        ((SearchView) search.getActionView()).setQuery("", false);
        AppHost.until(() -> songs(detail).size() == 3);

        // Up pops the detail fragment and shows the tab layout again; that layout stays hidden
        // while a detail is open.
        shadowOf(main).clickMenuItem(android.R.id.home);
        AppHost.run(100);
        assertNull(frag(main, FragmentAlbumDetail.class));
        assertFalse(frag(main, FragmentTabLayout.class).isHidden());
    }

    @Test
    public void searchQueriesThePanelOnTheSearchActionWithToastClearAndNoNetworkPanel() throws Exception {
        MainActivity main = AppHost.openMain();
        shadowOf(main).clickMenuItem(R.id.search);
        AppHost.run(100);
        FragmentSearch search = frag(main, FragmentSearch.class);
        EditText box = (EditText) view(search, R.id.et_search);

        // With an empty box, the search action shows the input toast and sends nothing to the
        // panel, so /api/search has no recorded query.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.run(500);
        assertEquals(main.getString(R.string.msg_search_input), ShadowToast.getTextOfLatestToast());
        assertNull(AdminPanel.lastQuery.get("/api/search"));

        box.setText("heart");
        assertTrue(shown(search, R.id.bt_clear));
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.until(() -> list(search).getAdapter() != null && songs(search).size() > 0);
        // The request carries the text as q, plus the api_key. The panel lowercases both sides and
        // keeps every song name that contains "heart", in its own song order.
        assertEquals("q=heart&api_key=survivor", AdminPanel.lastQuery.get("/api/search"));
        assertEquals(Arrays.asList("American Heartbeat", "Burning Heart"), songs(search));

        view(search, R.id.bt_clear).performClick();
        assertEquals("", box.getText().toString());
        assertFalse(shown(search, R.id.bt_clear));

        // With the network off, the no-network layout shows at once, with no wait. The typed
        // "love" stays in the box, so the retry after the network returns searches for it and
        // finds only "Is This Love".
        setNetwork(false);
        box.setText("love");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(shown(search, R.id.lyt_no_network));
        setNetwork(true);
        view(search, R.id.btn_failed_retry).performClick();
        AppHost.until(() -> songs(search).size() == 1);
        assertEquals(Arrays.asList("Is This Love"), songs(search));
        assertFalse(shown(search, R.id.lyt_no_network));

        // After this replacement the served data has no "songs" array, so the panel's search loop
        // fails and it answers 500. The screen must still end on the empty layout with the
        // progress bar hidden.
        AppHost.serve("\n  \"songs\": [", "\n  \"nosongs\": [");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.until(() -> shown(search, R.id.lyt_empty));
        assertFalse(shown(search, R.id.progressBar));
    }

    @Test
    public void rowMenuOpensLyricsAndMetadataTogglesTheFavoriteAndShares() {
        MainActivity main = AppHost.openMain();
        FragmentSong songs = frag(main, FragmentSong.class);
        // Row 0 hides the lyrics and metadata items, while row 1 shows them. In the default order,
        // row 1 is id 4, "I Can't Hold Back", the song the rest of this test uses.
        assertFalse(rowMenu(songs, 0, R.id.menu_context_lyrics).isVisible());
        assertFalse(rowMenu(songs, 0, R.id.menu_context_metadata).isVisible());

        pick(rowMenu(songs, 1, R.id.menu_context_lyrics));
        AppHost.run(100);
        ActivityLyrics lyrics = AppHost.last(ActivityLyrics.class);
        assertEquals("I Can't Hold Back", text(lyrics, R.id.song_title));
        assertTrue(text(lyrics, R.id.song_lyrics).startsWith("Placeholder lyrics"));
        assertTrue(text(lyrics, R.id.song_writer).startsWith("Jim Peterik"));

        pick(rowMenu(songs, 1, R.id.menu_context_metadata));
        AppHost.run(100);
        ActivityMetadata metadata = AppHost.last(ActivityMetadata.class);
        assertEquals("I Can't Hold Back", text(metadata, R.id.song_title));
        assertEquals("1984", text(metadata, R.id.song_year));
        assertEquals("Vital Signs", text(metadata, R.id.song_album));
        assertEquals("Scotti Brothers", text(metadata, R.id.song_label));

        DatabaseHandler db = new DatabaseHandler(main);
        MenuItem favorite = rowMenu(songs, 1, R.id.menu_context_favorite);
        // The favorite item's title follows the database: it reads set before the first pick and
        // unset after it. The stored row keeps the album name, so getFavRow("4") returns Vital
        // Signs.
        assertEquals(main.getString(R.string.option_set_favorite), favorite.getTitle().toString());
        pick(favorite);
        assertEquals("Vital Signs", db.getFavRow("4").get(0).getAlbum_name());
        assertEquals(main.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        // The menu is read again to pick up the changed title, and the second pick removes id 4.
        favorite = rowMenu(songs, 1, R.id.menu_context_favorite);
        assertEquals(main.getString(R.string.option_unset_favorite), favorite.getTitle().toString());
        pick(favorite);
        assertFalse(db.checkFav("4"));

        pick(rowMenu(songs, 1, R.id.menu_context_share));
        // The share is a plain-text ACTION_SEND. Its text is "name - artist", then the
        // share_content string, then the store link for this package, with a blank line between
        // each part.
        Intent share = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("I Can't Hold Back - Survivor\n\n" + main.getString(R.string.share_content)
                + "\n\nhttps://play.google.com/store/apps/details?id=apps.tantawan.survivor", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void favoritesListsStoredSongsNewestFirstPlaysATapAndRemovingRefreshes() {
        DatabaseHandler db = new DatabaseHandler(AppHost.app());
        // Id 1 is added before id 9, so a list that shows 9 first proves favorites come newest
        // first.
        db.AddtoFavorite(song("1", "Eye of the Tiger"));
        db.AddtoFavorite(song("9", "The Moment of Truth"));
        MainActivity main = AppHost.openMain();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_favorite, 0);
        AppHost.run(300);
        FragmentFavorite favorites = frag(main, FragmentFavorite.class);
        assertEquals(Arrays.asList("The Moment of Truth", "Eye of the Tiger"), songs(favorites));

        // Tapping row 1 queues the whole favorites list in its shown order with position 1, so Eye
        // of the Tiger plays.
        row(favorites, 1).performClick();
        assertPlays("Eye of the Tiger");
        assertEquals(Arrays.asList("The Moment of Truth", "Eye of the Tiger"), queue());

        // Removing row 0 through its menu must refresh the list at once. The player's favorite
        // icon is then the white star.
        pick(rowMenu(favorites, 0, R.id.menu_context_favorite));
        AppHost.run(100);
        assertEquals(Arrays.asList("Eye of the Tiger"), songs(favorites));
        assertEquals(R.drawable.ic_star_white, PlayerTest.icon(main, R.id.img_favorite));
        pick(rowMenu(favorites, 0, R.id.menu_context_favorite));
        AppHost.run(100);
        assertEquals(0, songs(favorites).size());
        assertTrue(shown(favorites, R.id.lyt_no_favorite));
    }

    @Test
    public void favoritesRemoveBeforeAnySongIsQueued() {
        new DatabaseHandler(AppHost.app()).AddtoFavorite(song("1", "Eye of the Tiger"));
        // The network is off and MainActivity is launched directly instead of through openMain, so
        // no song list loads before the favorite is removed. Removing it must still empty the
        // list.
        setNetwork(false);
        MainActivity main = AppHost.launch(MainActivity.class, null);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_favorite, 0);
        AppHost.run(300);
        FragmentFavorite favorites = frag(main, FragmentFavorite.class);
        pick(rowMenu(favorites, 0, R.id.menu_context_favorite));
        AppHost.run(100);
        assertEquals(0, songs(favorites).size());
    }

    @Test
    public void databaseKeepsFavoritesNewestFirstAndRemovesEveryRowOfASong() {
        DatabaseHandler db = new DatabaseHandler(AppHost.app());
        db.AddtoFavorite(song("5", "High on You"));
        db.AddtoFavorite(song("6", "The Search Is Over"));
        db.AddtoFavorite(song("5", "High on You"));
        db.AddtoFavorite(song("7", "Is This Love"));
        // Adding id 5 twice stores two rows, because AddtoFavorite keeps duplicates. getAllData
        // returns rows newest first, which gives 7, 5, 6, 5.
        assertEquals(Arrays.asList("7", "5", "6", "5"), ids(db.getAllData()));
        assertTrue(db.checkFav("6"));
        assertFalse(db.checkFav("8"));

        // An ItemSong that holds only the id is enough for RemoveFav. It removes both rows with id
        // 5, leaving 7 and 6.
        db.RemoveFav(new ItemSong("5"));
        assertEquals(Arrays.asList("7", "6"), ids(db.getAllData()));
        assertFalse(db.checkFav("5"));

        db.onUpgrade(db.getWritableDatabase(), 1, 2);
        assertEquals(0, db.getAllData().size());
    }
}
