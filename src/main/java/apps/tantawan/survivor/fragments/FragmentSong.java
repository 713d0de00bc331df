/*
 * Shows songs fetched from the network in a pull-to-refresh list, ordered by sort settings kept in
 * shared preferences. onCreateView builds the views and starts a load when a network is reachable;
 * refreshData empties the list and, after a one-second delay, starts a new load. Each load that
 * returns songs puts a fresh adapter on the list, seeds the shared playlist in Constant.item_radio
 * if it is still empty, and wires song clicks to playback in MainActivity and overflow clicks to a
 * popup for lyrics, metadata, favorites and sharing. The sort dialog writes staging preference
 * keys that become the applied keys only when Sort is pressed, which then reloads. Many user
 * actions also step an interstitial-ad counter kept in preferences.
 */
package apps.tantawan.survivor.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apps.tantawan.survivor.R;
import apps.tantawan.survivor.activities.ActivityLyrics;
import apps.tantawan.survivor.activities.ActivityMetadata;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.adapters.AdapterSong;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.DatabaseHandler;
import apps.tantawan.survivor.utils.SongTask;
import apps.tantawan.survivor.utils.Tools;

import com.appodeal.ads.Appodeal;

import java.util.ArrayList;
import java.util.List;

public class FragmentSong extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    RecyclerView recyclerView;
    /**
     * Public and static, and reassigned by every load that returns songs, so a reference taken
     * earlier can point at an adapter no longer attached to the list.
     */
    public static AdapterSong adapterRadio;
    /**
     * Holds the load in flight so the SongTask() method can cancel it before starting another.
     */
    SongTask SongTask;
    Tools tools;
    SharedPreferences sharedPreferences;
    View lyt_empty;
    View lyt_failed;
    Button btn_empty_retry;
    Button btn_failed_retry;
    RelativeLayout lyt_parent;

    private DatabaseHandler databaseHandler;
    /**
     * Title of the favorite popup entry, as set when a popup was last opened; the favorite click
     * compares it with the add and remove strings to pick the action.
     */
    private CharSequence charSequence = null;
    /**
     * Backing list for every adapter created here; loads clear and refill this same instance
     * instead of replacing it.
     */
    ArrayList<ItemSong> itemSong;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_song, container, false);
        lyt_parent = rootView.findViewById(R.id.lyt_parent);

        tools = new Tools(getActivity());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        itemSong = new ArrayList<>();

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange,
                R.color.green,
                R.color.blue);

        lyt_empty = rootView.findViewById(R.id.lyt_empty);
        lyt_failed = rootView.findViewById(R.id.lyt_no_network);
        btn_empty_retry = rootView.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = rootView.findViewById(R.id.btn_failed_retry);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        // An adapter over the still-empty list is attached at once, so the RecyclerView has one
        // before any load finishes; onEnd later swaps in a fresh one.
        adapterRadio = new AdapterSong(getActivity(), itemSong);
        recyclerView.setAdapter(adapterRadio);

        // Without a network no load is tried; the failure layout is shown, and its retry button
        // goes through refreshData.
        if (tools.isNetworkAvailable()) {
            SongTask();
        } else {
            lyt_failed.setVisibility(View.VISIBLE);
            showRefresh(false);
        }

        btn_empty_retry.setOnClickListener(v -> refreshData());

        btn_failed_retry.setOnClickListener(v -> refreshData());

        swipeRefreshLayout.setOnRefreshListener(() -> refreshData());

        setupAds();
        // Needed for onCreateOptionsMenu and onOptionsItemSelected below to be called for this
        // fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Used by both retry buttons, the swipe gesture and the sort dialog. The list is emptied and
     * the spinner shown at once, and the network is checked again after 1000 ms. The notify calls
     * after SongTask() run before the asynchronous load ends, so they see the list as it is at
     * that moment; the real refill happens in onEnd.
     */
    private void refreshData() {
        showRefresh(true);
        itemSong.clear();
        adapterRadio.notifyDataSetChanged();
        new Handler().postDelayed(() -> {
            if (tools.isNetworkAvailable()) {
                SongTask();
                adapterRadio.notifyDataSetChanged();
                adapterRadio.notifyItemRangeInserted(0, itemSong.size());
            } else {
                lyt_failed.setVisibility(View.VISIBLE);
                showRefresh(false);
            }
        }, 1000);
    }

    private void SongTask() {
        // Applied settings, defaulting to ascending on n.song_lyrics; both are written only by the
        // Sort button of the dialog below.
        String sort = sharedPreferences.getString("recent_sort_song", "asc");
        String orderby = sharedPreferences.getString("recent_order_song", "n.song_lyrics");
        // A load still running is cancelled, so only the newest one fills the list.
        if (SongTask != null) SongTask.cancel(true);
        // Both listener callbacks check getActivity(), so a result arriving after the fragment is
        // detached changes nothing.
        SongTask = new SongTask(new SongTask.SongListListener() {
            @Override
            public void onStart() {
                if (getActivity() != null) {
                    itemSong.clear();
                    showRefresh(true);
                }
            }

            @Override
            public void onEnd(String success, final ArrayList<ItemSong> songList) {
                if (getActivity() != null) {
                    // onStart emptied itemSong, so after this append it holds exactly this load's
                    // result.
                    itemSong.addAll(songList);
                    showRefresh(false);
                    // An empty result shows the empty layout with its retry button and leaves the
                    // previous adapter in place.
                    if (songList.size() > 0) {
                        // A new adapter is built each time, so its overflow listener has to be
                        // installed again by addFavorite below.
                        adapterRadio = new AdapterSong(getActivity(), itemSong);
                        recyclerView.setAdapter(adapterRadio);

                        // Only while the shared playlist in Constant is still empty is it filled
                        // from this list and its first song passed to MainActivity.changeText;
                        // later loads leave it as it is.
                        if (Constant.item_radio.size() == 0) {
                            Constant.item_radio.addAll(itemSong);
                            ((MainActivity) getActivity()).changeText(Constant.item_radio.get(0));
                        }

                        // A click replaces the shared playlist with this load's songList before
                        // calling clickPlay, so the position passed matches the list it indexes.
                        adapterRadio.setOnItemClickListener((view, obj, position) -> {
                            Constant.item_radio.clear();
                            Constant.item_radio.addAll(songList);
                            ((MainActivity) getActivity()).clickPlay(position, true);
                            showInterstitialAd();
                        });

                        addFavorite();
                        lyt_empty.setVisibility(View.GONE);
                    } else {
                        lyt_empty.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // The request is the recent-song endpoint plus the key, with order and sort added as query
        // parameters; with the defaults the tail reads &order=n.song_lyrics&sort=asc.
        SongTask.execute(Constant.URL_RECENT_SONG + Constant.SECURITY_KEY + "&order=" + orderby + "&sort=" + sort);
        // Hiding the failure layout here covers both the first load and every retry.
        lyt_failed.setVisibility(View.GONE);
    }

    /**
     * Installs the overflow handler on the current adapter and must run after each adapter
     * replacement. Each click builds a new popup, hides entries that have nothing to show, sets
     * the favorite entry's title from the favorites table, and routes the chosen entry to a
     * screen, the database or a share intent.
     */
    public void addFavorite() {
        adapterRadio.setOnItemOverflowClickListener((view, obj, position) -> {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            popup.getMenuInflater().inflate(R.menu.menu_popup, popup.getMenu());
            MenuItem itemLyrics = popup.getMenu().findItem(R.id.menu_context_lyrics);
            MenuItem itemWriter = popup.getMenu().findItem(R.id.menu_context_metadata);
            // An empty lyrics string hides the lyrics entry; only the writer string decides
            // whether the metadata entry appears.
            if (obj.getSong_lyrics().equals("")) {
                itemLyrics.setVisible(false);
            }
            if (obj.getSong_writer().equals("")) {
                itemWriter.setVisible(false);
            }
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_context_lyrics:
                        // ActivityLyrics receives name, lyrics, image and writer as string extras
                        // under these keys.
                        Intent intent = new Intent(getContext(), ActivityLyrics.class);
                        intent.putExtra("song_name", obj.getSong_name());
                        intent.putExtra("song_lyrics", obj.getSong_lyrics());
                        intent.putExtra("song_image", obj.getSong_image());
                        intent.putExtra("song_writer", obj.getSong_writer());
                        startActivity(intent);
                        showInterstitialAd();
                        return true;
                    case R.id.menu_context_metadata:
                        Intent intentDetail = new Intent(getContext(), ActivityMetadata.class);
                        intentDetail.putExtra("song_year", obj.getSong_year());
                        intentDetail.putExtra("song_label", obj.getSong_label());
                        intentDetail.putExtra("song_image", obj.getSong_image());
                        intentDetail.putExtra("song_url", obj.getSong_url());
                        intentDetail.putExtra("song_duration", obj.getSong_duration());
                        // The song name travels under song_title here, while the lyrics intent
                        // uses song_name.
                        intentDetail.putExtra("song_title", obj.getSong_name());
                        intentDetail.putExtra("song_album", obj.getAlbum_name());
                        intentDetail.putExtra("song_genre", obj.getSong_genre());
                        intentDetail.putExtra("song_writer", obj.getSong_writer());
                        startActivity(intentDetail);
                        showInterstitialAd();
                        return true;
                    case R.id.menu_context_favorite:
                        // charSequence was set when this popup opened: the add title when the song
                        // had no favorite row, the remove title when it had a matching one.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            databaseHandler.AddtoFavorite(new ItemSong(
                                    obj.getSong_id(),
                                    obj.getSong_name(),
                                    obj.getSong_artist(),
                                    obj.getSong_image(),
                                    obj.getSong_url(),
                                    obj.getSong_year(),
                                    obj.getSong_genre(),
                                    obj.getSong_label(),
                                    obj.getSong_writer(),
                                    obj.getSong_duration(),
                                    obj.getSong_lyrics(),
                                    obj.getAlbum_name()
                            ));

                            Toast.makeText(getActivity(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                            updateFav();
                        } else {
                            if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                                // Removal needs only the id, so an ItemSong built from the id
                                // alone is passed.
                                databaseHandler.RemoveFav(new ItemSong(
                                        obj.getSong_id()
                                ));

                                Toast.makeText(getActivity(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                                updateFav();
                            }
                        }
                        showInterstitialAd();
                        return true;
                    case R.id.menu_context_share:
                        // Html.fromHtml strips markup from the song name and the share text before
                        // they go into a plain-text message.
                        String name = Html.fromHtml(obj.getSong_name()).toString() + " - " + getResources().getString(R.string.app_name);
                        String text = Html.fromHtml(getResources().getString(R.string.share_content)).toString();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        // The message is the name, the share text and a store link built from this
                        // app's package name, separated by blank lines.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, name + "\n\n" + text + "\n\nhttps://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                        showInterstitialAd();
                        return true;
                    default:
                        return false;
                }
            });
            popup.show();

            // The favorite entry's title tells the click handler whether to add or remove
            databaseHandler = new DatabaseHandler(getActivity());
            // Rows matching this id; an empty list means the song is not a favorite.
            List<ItemSong> data = databaseHandler.getFavRow(obj.getSong_id());
            if (data.size() == 0) {
                popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else {
                // With a row present, the title switches to remove only if the row's id equals the
                // clicked id; otherwise charSequence keeps its earlier value.
                if (data.get(0).getSong_id().equals(obj.getSong_id())) {
                    popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                    charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items already in the menu from stacking with the search and sort
        // actions.
        menu.clear();
        inflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            showInterstitialAd();
            // Search opens in the parent's fragment manager: the parent fragment is hidden,
            // FragmentSearch is added to fragment_container, and the back-stack entry lets Back
            // bring the parent back.
            FragmentManager fragmentManager = (getParentFragment() != null) ? getParentFragment().getFragmentManager() : null;
            FragmentSearch fragment = new FragmentSearch();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.hide(getParentFragment());
            ft.add(R.id.fragment_container, fragment, getString(R.string.menu_search));
            ft.addToBackStack(getString(R.string.menu_search));
            ft.commit();
            return true;
        } else {
            if (item.getItemId() == R.id.sort) {
                dialogSortArrayData();
                showInterstitialAd();
                return true;
            }
        }
        // Items other than search and sort are left to other handlers.
        return false;
    }

    /**
     * Shows a dialog with one radio group for the column and one for the direction. Each pick is
     * written to a recent_set_* staging key as it is clicked; only the Sort button copies them to
     * the recent_*_song keys and reloads, and Cancel leaves the applied keys untouched.
     */
    private void dialogSortArrayData() {
        String sort = sharedPreferences.getString("recent_sort_song", "asc");
        // recent_check_song holds the short label for the column (def, title, album or year), kept
        // beside the column name in recent_order_song.
        String order = sharedPreferences.getString("recent_check_song", "def");
        // The staging keys start from the applied ones, so Sort applies what the dialog shows.
        sharedPreferences.edit().putString("recent_set_sort", sort).putString("recent_set_check", order)
                .putString("recent_set_order", sharedPreferences.getString("recent_order_song", "n.song_lyrics")).apply();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.lyt_dialog_sort, null);
        builder.setView(dialogView);
        builder.setCancelable(false);

        final RadioButton rbDef = dialogView.findViewById(R.id.def);
        final RadioButton rbTitle = dialogView.findViewById(R.id.title);
        final RadioButton rbAlbum = dialogView.findViewById(R.id.album);
        final RadioButton rbYear = dialogView.findViewById(R.id.year);
        final RadioButton rbAsc = dialogView.findViewById(R.id.asc);
        final RadioButton rbDesc = dialogView.findViewById(R.id.desc);

        // Each stored label checks its radio button; a value other than these four leaves the
        // group with nothing checked.
        if (order.equals("def")) {
            rbDef.setChecked(true);
        }

        if (order.equals("title")) {
            rbTitle.setChecked(true);
        }

        if (order.equals("album")) {
            rbAlbum.setChecked(true);
        }

        if (order.equals("year")) {
            rbYear.setChecked(true);
        }

        if (sort.equals("asc")) {
            rbAsc.setChecked(true);
        }

        if (sort.equals("desc")) {
            rbDesc.setChecked(true);
        }

        final RadioGroup rgSort = dialogView.findViewById(R.id.sortRadioGroup);
        final RadioGroup rgOrder = dialogView.findViewById(R.id.orderRadioGroup);

        // Each column pick stores the column name used in the request together with its label;
        // picking Album stores c.album_name and album.
        rgOrder.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.def) {
                sharedPreferences.edit().putString("recent_set_order", "n.song_lyrics").apply();
                sharedPreferences.edit().putString("recent_set_check", "def").apply();
            }

            if (checkedId == R.id.title) {
                sharedPreferences.edit().putString("recent_set_order", "n.song_name").apply();
                sharedPreferences.edit().putString("recent_set_check", "title").apply();
            }

            if (checkedId == R.id.album) {
                sharedPreferences.edit().putString("recent_set_order", "c.album_name").apply();
                sharedPreferences.edit().putString("recent_set_check", "album").apply();
            }

            if (checkedId == R.id.year) {
                sharedPreferences.edit().putString("recent_set_order", "n.song_year").apply();
                sharedPreferences.edit().putString("recent_set_check", "year").apply();
            }
        });

        rgSort.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.asc) {
                sharedPreferences.edit().putString("recent_set_sort", "asc").apply();
            }

            if (checkedId == R.id.desc) {
                sharedPreferences.edit().putString("recent_set_sort", "desc").apply();
            }
        });

        // The reload's SongTask reads recent_order_song and recent_sort_song, which apply() has
        // already updated in memory, so the new order takes effect on this reload.
        builder.setPositiveButton(getString(R.string.sort), (dialog, which) -> {
            String newSort = sharedPreferences.getString("recent_set_sort", "asc");
            String newOrder = sharedPreferences.getString("recent_set_order", "n.song_lyrics");
            String check = sharedPreferences.getString("recent_set_check", "def");
            sharedPreferences.edit().putString("recent_order_song", newOrder).apply();
            sharedPreferences.edit().putString("recent_check_song", check).apply();
            sharedPreferences.edit().putString("recent_sort_song", newSort).apply();
            dialog.dismiss();
            refreshData();
            showInterstitialAd();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Showing the spinner also hides the empty and failure layouts; hiding it leaves them as they
     * are, so callers set them afterwards.
     */
    private void showRefresh(final boolean show) {
        if (show) {
            swipeRefreshLayout.setRefreshing(true);
            lyt_failed.setVisibility(View.GONE);
            lyt_empty.setVisibility(View.GONE);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Stops the spinner before the fragment goes away.
        showRefresh(false);
        super.onDestroy();
    }

    /**
     * Passes the first song of the shared playlist to MainActivity.changeFav after a favorite was
     * added or removed.
     */
    private void updateFav() {
        ((MainActivity) getActivity()).changeFav(Constant.item_radio.get(0));
    }

    public void setupAds() {
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
    }

    /**
     * Counts ad-eligible actions in the ads_counter preference, which FragmentTabLayout also
     * writes. With an interstitial loaded and the counter at or above ads_interval, the ad is
     * shown and the counter reset to 0; otherwise it goes up by one. With an interval of 3 the
     * counter runs 0, 1, 2, 3, so every fourth action shows an ad; with the default of 0 every
     * action does. When no ad is loaded the counter does not change.
     */
    private void showInterstitialAd() {
        int mCounter = sharedPreferences.getInt("ads_counter", 0);
        int mInterval = sharedPreferences.getInt("ads_interval", 0);

        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            if (mCounter >= mInterval) {
                Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
                sharedPreferences.edit().putInt("ads_counter", 0).apply();
            } else {
                sharedPreferences.edit().putInt("ads_counter", (mCounter + 1)).apply();
            }
        } else {
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }

        // Logs the counter as read, before this call updated it.
        Log.d("eeee", "count: " + mCounter);
    }
}
