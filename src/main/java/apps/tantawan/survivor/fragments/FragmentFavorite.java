/*
 * Lists the songs saved as favorites in the local database, plays the list when a row is tapped,
 * and offers the same overflow popup as the other song lists. onCreateView and onResume both read
 * all favorites through DatabaseHandler; onResume also builds a fresh adapter and sets the item
 * and overflow listeners on it, so they are attached again each time the screen returns. A tap
 * copies the favorites into the shared play queue Constant.item_radio and asks MainActivity to
 * play that position. Removing a favorite rebuilds the view through refreshFragment and updates
 * the player through updateFav, and each popup action counts toward an interstitial ad.
 */
package apps.tantawan.survivor.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.tantawan.survivor.R;
import apps.tantawan.survivor.activities.ActivityLyrics;
import apps.tantawan.survivor.activities.ActivityMetadata;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.adapters.AdapterSong;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.DatabaseHandler;

import com.appodeal.ads.Appodeal;

import java.util.ArrayList;
import java.util.List;

public class FragmentFavorite extends Fragment {

    private Toolbar toolbar;
    AdapterSong mAdapterFavorite;
    DatabaseHandler databaseHandler;
    LinearLayout linearLayout;
    /**
     * Favorite menu title set when a popup opens; the click handler compares it with the set and
     * unset strings.
     */
    CharSequence charSequence = null;
    /**
     * Replaced, not refilled, on each database read; item clicks copy the list the current adapter
     * was built from.
     */
    private List<ItemSong> data = new ArrayList<>();
    private MainActivity mainActivity;
    private SharedPreferences sharedPreferences;
    RecyclerView recyclerView;
    View root_view;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        root_view = inflater.inflate(R.layout.fragment_favorite, null);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Placeholder shown only when there are no favorites.
        linearLayout = root_view.findViewById(R.id.lyt_no_favorite);
        setHasOptionsMenu(true);

        toolbar = root_view.findViewById(R.id.toolbar);
        setupToolbar();

        recyclerView = root_view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        databaseHandler = new DatabaseHandler(getActivity());
        // The cast below needs getAllData to return an ArrayList instance, or it throws
        // ClassCastException.
        data = databaseHandler.getAllData();
        mAdapterFavorite = new AdapterSong(getActivity(), (ArrayList<ItemSong>) data);
        recyclerView.setAdapter(mAdapterFavorite);

        if (data.size() == 0) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.INVISIBLE);
        }

        setupAds();

        return root_view;
    }

    @Override
    public void onResume() {
        // Reloads the list so songs added or removed elsewhere show up on return; the new adapter
        // replaces the one from onCreateView, which is why the listeners are set here.
        data = databaseHandler.getAllData();
        mAdapterFavorite = new AdapterSong(getActivity(), (ArrayList<ItemSong>) data);
        recyclerView.setAdapter(mAdapterFavorite);

        // on item list clicked
        mAdapterFavorite.setOnItemClickListener((v, song, position) -> {
            // The queue gets the favorites in displayed order, so position points to the same song
            // in both.
            Constant.item_radio.clear();
            Constant.item_radio.addAll(data);
            // Skips playback if the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                ((MainActivity) getActivity()).clickPlay(position, true);
            }
        });

        addFavorite();

        if (data.size() == 0) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.INVISIBLE);
        }
        super.onResume();
    }

    /**
     * Sets the popup on the current adapter, so it must run after each new adapter is created.
     */
    public void addFavorite() {
        // show popup menu when menu button on right item list is clicked
        mAdapterFavorite.setOnItemOverflowClickListener((v, song, position) -> {
            PopupMenu popup = new PopupMenu(getActivity(), v);
            popup.getMenuInflater()
                    .inflate(R.menu.menu_popup, popup.getMenu());

            MenuItem lyrics = popup.getMenu().findItem(R.id.menu_context_lyrics);
            MenuItem metadata = popup.getMenu().findItem(R.id.menu_context_metadata);

            // The lyrics option is hidden when the lyrics string is empty, and the metadata option
            // is hidden when the writer string is empty.
            if (song.getSong_lyrics().equals("")) {
                lyrics.setVisible(false);
            }

            if (song.getSong_writer().equals("")) {
                metadata.setVisible(false);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_context_favorite:
                            // charSequence is set below, after popup.show(), before any tap can
                            // arrive. For example, for a song that is already a favorite the title
                            // is unset-favorite, so the tap removes it by id, rebuilds the list
                            // and updates the player's star.
                            if (charSequence.equals(getString(R.string.option_set_favorite))) {
                                databaseHandler.AddtoFavorite(new ItemSong(song.getSong_id(),
                                        song.getSong_name(),
                                        song.getSong_artist(),
                                        song.getSong_image(),
                                        song.getSong_url(),
                                        song.getSong_year(),
                                        song.getSong_genre(),
                                        song.getSong_label(),
                                        song.getSong_writer(),
                                        song.getSong_duration(),
                                        song.getSong_lyrics(),
                                        song.getAlbum_name()));
                                Toast.makeText(getActivity(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                                // Adding from this screen leaves the list as it is; only the
                                // player's star is refreshed.
                                updateFav();
                            } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                                databaseHandler.RemoveFav(new ItemSong(song.getSong_id()));
                                Toast.makeText(getActivity(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                                // The view is rebuilt before updateFav, so the removed song leaves
                                // the list.
                                refreshFragment();
                                updateFav();
                            }
                            showInterstitialAd();
                            return true;
                        case R.id.menu_context_lyrics:
                            Intent intent = new Intent(getContext(), ActivityLyrics.class);
                            intent.putExtra("song_name", song.getSong_name());
                            intent.putExtra("song_lyrics", song.getSong_lyrics());
                            intent.putExtra("song_image", song.getSong_image());
                            intent.putExtra("song_writer", song.getSong_writer());
                            startActivity(intent);
                            showInterstitialAd();
                            return true;
                        case R.id.menu_context_metadata:
                            Intent i = new Intent(getContext(), ActivityMetadata.class);
                            i.putExtra("song_year", song.getSong_year());
                            i.putExtra("song_label", song.getSong_label());
                            i.putExtra("song_image", song.getSong_image());
                            i.putExtra("song_url", song.getSong_url());
                            i.putExtra("song_duration", song.getSong_duration());
                            i.putExtra("song_title", song.getSong_name());
                            i.putExtra("song_album", song.getAlbum_name());
                            i.putExtra("song_genre", song.getSong_genre());
                            i.putExtra("song_writer", song.getSong_writer());
                            startActivity(i);
                            showInterstitialAd();
                            return true;
                        case R.id.menu_context_share:
                            // Html.fromHtml turns any markup in the name and share text into plain
                            // text for ACTION_SEND.
                            String shareSubject = Html.fromHtml(song.getSong_name()).toString() + " - " + getResources().getString(R.string.app_name);
                            String shareBody = Html.fromHtml(getResources().getString(R.string.share_content)).toString();

                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubject +
                                    "\n\n" + shareBody +
                                    "\n\nhttps://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                            shareIntent.setType("text/plain");
                            startActivity(shareIntent);
                            showInterstitialAd();
                            return true;
                        default:
                            return false;
                    }
                }
            });
            popup.show();

            // check list favorite if empty will display string 'set favorite', if not empty will display string 'unset favorite' on menu popup
            databaseHandler = new DatabaseHandler(getActivity());
            // The handler is created for each popup, and the favorite click above uses this same
            // field.
            List<ItemSong> itemDBS = databaseHandler.getFavRow(song.getSong_id());
            if (itemDBS.size() == 0) {
                popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else {
                // The title becomes unset-favorite when the first returned row has this song's id.
                if (itemDBS.get(0).getSong_id().equals(song.getSong_id())) {
                    popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                    charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setupToolbar() {
        // The toolbar gets the favorites title in the Roboto style and becomes the activity's
        // action bar.
        this.toolbar.setTitle(getString(R.string.drawer_favorite));
        this.toolbar.setTitleTextAppearance(getContext(), R.style.RobotoTextViewStyle);
        this.mainActivity.setSupportActionBar(toolbar);
        this.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow pops this fragment off the back stack at once.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Detach destroys this fragment's view and attach rebuilds it through onCreateView, so the
     * list and placeholder are read fresh from the database.
     */
    public void refreshFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A detach followed by attach recreates this fragment's view in place instead of replacing
        // the fragment. They go in two transactions: in one, the two cancel each other out.
        fragmentTransaction.detach(FragmentFavorite.this).commitNow();
        // commitNow finished the detach synchronously; this attach is committed normally and runs
        // afterwards on the main thread.
        fragmentManager.beginTransaction().attach(FragmentFavorite.this).commit();
    }

    final void updateFav() {
        // Refreshes the player's star for the song it shows, the one at Constant.position in the
        // shared play queue, when the queue has one.
        if (getActivity() != null && Constant.item_radio.size() > 0) {
            ((MainActivity) getActivity()).changeFav(Constant.item_radio.get(Constant.position));
        }
    }

    /**
     * A banner is requested on each onCreateView.
     */
    public void setupAds() {
        // banner ad type
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
    }

    /**
     * Uses the same counter rule and preference keys as the compilation screen, so actions on both
     * screens add to one counter. With ads_interval 2, the counter goes 0→1→2 over two actions,
     * and the third shows the ad and resets it to 0; with no ad loaded, the counter stays as it
     * is.
     */
    final void showInterstitialAd() {
        int count = sharedPreferences.getInt("ads_counter", 0);
        int limit = sharedPreferences.getInt("ads_interval", 0);

        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            if (count >= limit) {
                Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
                sharedPreferences.edit().putInt("ads_counter", 0).apply();
            } else {
                sharedPreferences.edit().putInt("ads_counter", count + 1).apply();
            }
        } else {
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }
        // Logs the counter as it was read, before any update.
        Log.d("eeee", "count: " + count);
    }
}
