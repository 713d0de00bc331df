/*
 * Loads a song list from a server URL built from saved sort preferences and shows it in a
 * RecyclerView, with swipe-to-refresh plus empty and no-network panels. SongTask() starts each
 * load, and its listener refills arrayList_radio_latest, binds a new AdapterSong, seeds the shared
 * Constant.item_radio playlist and routes row taps to MainActivity playback. Each row's overflow
 * menu, wired by addFavorite, toggles favourites through DatabaseHandler, opens lyrics or metadata
 * screens, or shares. The sort dialog stages choices under "single_set_*" keys and copies them to
 * the "single_*_song" keys that the next load reads, and many actions pass through
 * showInterstitialAd, which counts them in preferences.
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

public class FragmentSingle extends Fragment {

    RecyclerView recyclerView;
    /**
     * Static, and replaced with a new instance on every non-empty load, so a reference taken
     * earlier no longer shows later results.
     */
    public static AdapterSong adapterRadio;
    /**
     * Backing list for the adapter: refreshData and onStart clear it and onEnd appends to it, so
     * it holds only the newest load's songs.
     */
    ArrayList<ItemSong> arrayList_radio_latest;
    SharedPreferences sharedPreferences;
    /**
     * The last load started, kept so the next call to SongTask() can cancel it.
     */
    SongTask SongTask;
    RelativeLayout lyt_parent;

    private SwipeRefreshLayout swipeRefreshLayout;
    View lyt_empty, lyt_failed;
    Button btn_empty_retry, btn_failed_retry;

    Tools tools;
    /**
     * Title of the favourite item, captured when a row's overflow menu opens; the favourite click
     * compares it with the two option strings to decide between adding and removing.
     */
    private CharSequence charSequence = null;
    /**
     * Created inside the overflow handler, so it stays null until a row's menu has been opened
     * once.
     */
    private DatabaseHandler databaseHandler;

    public FragmentSingle() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_song, container, false);
        lyt_parent = v.findViewById(R.id.lyt_parent);
        tools = new Tools(getActivity());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        arrayList_radio_latest = new ArrayList<>();

        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);

        lyt_empty = v.findViewById(R.id.lyt_empty);
        lyt_failed = v.findViewById(R.id.lyt_no_network);
        btn_empty_retry = v.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = v.findViewById(R.id.btn_failed_retry);

        recyclerView = v.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Row changes never resize the RecyclerView itself, so layout passes can skip measuring it
        // again.
        recyclerView.setHasFixedSize(true);

        // Bound to the still-empty list so the RecyclerView has an adapter before any data
        // arrives.
        adapterRadio = new AdapterSong(getActivity(), arrayList_radio_latest);
        recyclerView.setAdapter(adapterRadio);

        // The first load starts only with a network; otherwise the failed panel shows and the
        // spinner is stopped.
        if (tools.isNetworkAvailable()) {
            SongTask();
        } else {
            lyt_failed.setVisibility(View.VISIBLE);
            showRefresh(false);
        }

        btn_empty_retry.setOnClickListener(view -> refreshData());
        btn_failed_retry.setOnClickListener(view -> refreshData());
        swipeRefreshLayout.setOnRefreshListener(() -> refreshData());
        setupAds();

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be called.
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Empties the list and shows the spinner at once, then waits 1000 ms before checking the
     * network and loading again; with no network it ends on the failed panel.
     */
    private void refreshData() {
        showRefresh(true);
        arrayList_radio_latest.clear();
        adapterRadio.notifyDataSetChanged();

        // The Handler binds to the calling thread's looper, which is the main thread for the
        // button, swipe and dialog callers here.
        new Handler().postDelayed(() -> {
            if (tools.isNetworkAvailable()) {
                SongTask();
                adapterRadio.notifyDataSetChanged();
                adapterRadio.notifyItemRangeInserted(0, arrayList_radio_latest.size());
            } else {
                lyt_failed.setVisibility(View.VISIBLE);
                showRefresh(false);
            }
        }, 1000);
    }

    private void SongTask() {
        // Until the sort dialog has saved a choice, loads use ascending order on n.song_lyrics.
        String single_sort_song = sharedPreferences.getString("single_sort_song", "asc");
        String single_order_song = sharedPreferences.getString("single_order_song", "n.song_lyrics");

        // A load still running is cancelled, so only the newest one fills the list.
        if (SongTask != null) SongTask.cancel(true);
        SongTask = new SongTask(new SongTask.SongListListener() {
            @Override
            public void onStart() {
                // The fragment may have been detached by the time the callback fires, so UI work
                // is skipped when there is no activity.
                if (getActivity() != null) {
                    arrayList_radio_latest.clear();
                    showRefresh(true);
                }
            }

            @Override
            public void onEnd(String success, final ArrayList<ItemSong> arrayList_radio) {
                if (getActivity() != null) {
                    arrayList_radio_latest.addAll(arrayList_radio);
                    showRefresh(false);
                    // The size check is on this load's result: an empty result leaves the list
                    // empty and shows the empty panel instead of a new adapter.
                    if (arrayList_radio.size() > 0) {
                        // A fresh adapter per load means the click and overflow listeners below
                        // must be attached again, which is why addFavorite runs after each
                        // replacement.
                        adapterRadio = new AdapterSong(getActivity(), arrayList_radio_latest);
                        recyclerView.setAdapter(adapterRadio);
                        // Only the first successful load fills the shared playlist and shows its
                        // first song in MainActivity; later loads leave an existing playlist alone
                        // until a row is tapped.
                        if (Constant.item_radio.size() == 0) {
                            Constant.item_radio.addAll(arrayList_radio_latest);
                            ((MainActivity) getActivity()).changeText(Constant.item_radio.get(0));
                        }

                        // A tap replaces the shared playlist with this load's songs and starts
                        // playback at the tapped index, which matches because onStart cleared the
                        // adapter's list before these songs were added.
                        adapterRadio.setOnItemClickListener((view, obj, position) -> {
                            Constant.item_radio.clear();
                            Constant.item_radio.addAll(arrayList_radio);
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
        // Query string is the base URL and key followed by the stored order and sort, joined as
        // they are; for example order "n.song_name" and sort "desc" append
        // "&order=n.song_name&sort=desc".
        SongTask.execute(Constant.URL_RECENT_SINGLE + Constant.SECURITY_KEY + "&order=" + single_order_song + "&sort=" + single_sort_song);
        // A running load replaces any earlier no-network state.
        lyt_failed.setVisibility(View.GONE);
    }

    /**
     * Attaches the overflow handler to whatever adapter adapterRadio holds at call time, so it
     * must run after each adapter replacement.
     */
    public void addFavorite() {
        adapterRadio.setOnItemOverflowClickListener((v, obj, position) -> {
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());

            MenuItem lyrics = popupMenu.getMenu().findItem(R.id.menu_context_lyrics);
            MenuItem metadata = popupMenu.getMenu().findItem(R.id.menu_context_metadata);

            // Lyrics and metadata entries are hidden when the song's lyrics or writer is an empty
            // string, so those screens open only with content.
            if (obj.getSong_lyrics().equals("")) {
                lyrics.setVisible(false);
            }

            if (obj.getSong_writer().equals("")) {
                metadata.setVisible(false);
            }

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {

                    case R.id.menu_context_favorite:
                        // Chooses add or remove by the label given to the menu when it opened, not
                        // by a new database lookup.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            databaseHandler.AddtoFavorite(new ItemSong(obj.getSong_id(),
                                    obj.getSong_name(),
                                    obj.getSong_artist(),
                                    obj.getSong_image(), obj.getSong_url(), obj.getSong_year(), obj.getSong_genre(),
                                    obj.getSong_label(), obj.getSong_writer(), obj.getSong_duration(), obj.getSong_lyrics(), obj.getAlbum_name()));

                            Toast.makeText(getActivity(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                            // updateFav refreshes MainActivity with the first song of the shared
                            // playlist, whichever row was changed.
                            updateFav();
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            databaseHandler.RemoveFav(new ItemSong(obj.getSong_id()));
                            Toast.makeText(getActivity(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                            updateFav();
                        }
                        showInterstitialAd();
                        return true;

                    case R.id.menu_context_lyrics:
                        Intent i = new Intent(getContext(), ActivityLyrics.class);
                        i.putExtra("song_name", obj.getSong_name());
                        i.putExtra("song_lyrics", obj.getSong_lyrics());
                        i.putExtra("song_image", obj.getSong_image());
                        i.putExtra("song_writer", obj.getSong_writer());
                        startActivity(i);
                        showInterstitialAd();
                        return true;

                    case R.id.menu_context_metadata:
                        Intent intentDetail = new Intent(getContext(), ActivityMetadata.class);
                        intentDetail.putExtra("song_year", obj.getSong_year());
                        intentDetail.putExtra("song_label", obj.getSong_label());
                        intentDetail.putExtra("song_image", obj.getSong_image());
                        intentDetail.putExtra("song_url", obj.getSong_url());
                        intentDetail.putExtra("song_duration", obj.getSong_duration());
                        intentDetail.putExtra("song_title", obj.getSong_name());
                        intentDetail.putExtra("song_album", obj.getAlbum_name());
                        intentDetail.putExtra("song_genre", obj.getSong_genre());
                        intentDetail.putExtra("song_writer", obj.getSong_writer());
                        startActivity(intentDetail);
                        showInterstitialAd();
                        break;

                    case R.id.menu_context_share:
                        // Html.fromHtml strips markup, and the shared text is "name - app name", a
                        // blank line, the share text, a blank line and the store link built from
                        // this package name.
                        String song_name = Html.fromHtml(obj.getSong_name()).toString() + " - " + getResources().getString(R.string.app_name);
                        String text_share = Html.fromHtml(getResources().getString(R.string.share_content)).toString();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, song_name + "\n\n" + text_share + "\n\n" + "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                        showInterstitialAd();
                        return true;
                }
                return false;
            });
            popupMenu.show();

            // These steps run after show() but before the user can tap, so the favourite entry
            // already carries the right label and charSequence is set for the click.
            databaseHandler = new DatabaseHandler(getActivity());
            List<ItemSong> data = databaseHandler.getFavRow(obj.getSong_id());

            // No stored row means the song is not a favourite; a row whose id matches means it is,
            // and the title switches to the remove option.
            if (data.size() == 0) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else {
                if (data.get(0).getSong_id().equals(obj.getSong_id())) {
                    popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                    charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items placed by other fragments, so only the search and sort
        // actions remain.
        menu.clear();
        inflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search is added to fragment_container through the parent fragment's manager with the
        // parent hidden, and the named back stack entry lets Back reveal the parent again.
        if (item.getItemId() == R.id.search) {
            FragmentManager fm = null;
            if (getParentFragment() != null) {
                fm = getParentFragment().getFragmentManager();
            }
            FragmentTransaction fragmentTransaction = null;
            FragmentSearch fragment = new FragmentSearch();
            fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.hide(getParentFragment());
            fragmentTransaction.add(R.id.fragment_container, fragment, getString(R.string.menu_search));
            fragmentTransaction.addToBackStack(getString(R.string.menu_search));
            fragmentTransaction.commit();
            return true;
        }
        if (item.getItemId() == R.id.sort) {
            dialogSortArrayData();
            showInterstitialAd();
            return true;
        }
        return false;
    }

    private void dialogSortArrayData() {
        String getSort = sharedPreferences.getString("single_sort_song", "asc");
        // "def" is the radio tag for the default order column, n.song_lyrics.
        String getRadio = sharedPreferences.getString("single_check_song", "def");
        // The staging keys start from the applied ones, so Sort applies what the dialog shows.
        sharedPreferences.edit().putString("single_set_sort", getSort).putString("single_set_check", getRadio)
                .putString("single_set_order", sharedPreferences.getString("single_order_song", "n.song_lyrics")).apply();

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.lyt_dialog_sort, null);
        dialogBuilder.setView(dialogView);
        // Not cancelable, so only the Sort or Cancel button closes the dialog.
        dialogBuilder.setCancelable(false);

        RadioButton rbDef = dialogView.findViewById(R.id.def);
        RadioButton rbTitle = dialogView.findViewById(R.id.title);
        RadioButton rbAlbum = dialogView.findViewById(R.id.album);
        RadioButton rbYear = dialogView.findViewById(R.id.year);
        RadioButton rbAsc = dialogView.findViewById(R.id.asc);
        RadioButton rbDesc = dialogView.findViewById(R.id.desc);

        // Preselects the radio buttons from the applied values; a stored value matching no tag
        // leaves that group unchecked.
        if (getRadio.equals("def"))
            rbDef.setChecked(true);
        if (getRadio.equals("title"))
            rbTitle.setChecked(true);
        if (getRadio.equals("album"))
            rbAlbum.setChecked(true);
        if (getRadio.equals("year"))
            rbYear.setChecked(true);
        if (getSort.equals("asc"))
            rbAsc.setChecked(true);
        if (getSort.equals("desc"))
            rbDesc.setChecked(true);

        RadioGroup rgSort = dialogView.findViewById(R.id.sortRadioGroup);
        RadioGroup rgOrder = dialogView.findViewById(R.id.orderRadioGroup);
        // These listeners fire only on a change, so an unchanged choice keeps the applied value.
        rgOrder.setOnCheckedChangeListener((group, checkedId) -> {
            // Each choice stages both an order column and its radio tag: def to n.song_lyrics,
            // title to n.song_name, album to c.album_name, year to n.song_year.
            if (checkedId == R.id.def) {
                sharedPreferences.edit().putString("single_set_order", "n.song_lyrics").apply();
                sharedPreferences.edit().putString("single_set_check", "def").apply();
            }
            if (checkedId == R.id.title) {
                sharedPreferences.edit().putString("single_set_order", "n.song_name").apply();
                sharedPreferences.edit().putString("single_set_check", "title").apply();
            }
            if (checkedId == R.id.album) {
                sharedPreferences.edit().putString("single_set_order", "c.album_name").apply();
                sharedPreferences.edit().putString("single_set_check", "album").apply();
            }
            if (checkedId == R.id.year) {
                sharedPreferences.edit().putString("single_set_order", "n.song_year").apply();
                sharedPreferences.edit().putString("single_set_check", "year").apply();
            }
        });
        rgSort.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.asc)
                sharedPreferences.edit().putString("single_set_sort", "asc").apply();
            if (checkedId == R.id.desc)
                sharedPreferences.edit().putString("single_set_sort", "desc").apply();
        });

        // Sort copies the three staged values to the applied keys and reloads through refreshData;
        // Cancel changes nothing applied, and its staged values are reset the next time the dialog
        // opens.
        dialogBuilder.setPositiveButton(getString(R.string.sort), (dialog, id) -> {
            String set_sort = sharedPreferences.getString("single_set_sort", "asc");
            String set_order = sharedPreferences.getString("single_set_order", "n.song_lyrics");
            String set_radio = sharedPreferences.getString("single_set_check", "def");
            sharedPreferences.edit().putString("single_order_song", set_order).apply();
            sharedPreferences.edit().putString("single_check_song", set_radio).apply();
            sharedPreferences.edit().putString("single_sort_song", set_sort).apply();
            dialog.dismiss();
            refreshData();
            showInterstitialAd();
        });
        dialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Showing the spinner hides both panels so it appears alone; hiding it only stops the spinner
     * and leaves the panels as the caller set them.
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
        // Stops the spinner so it is not left running while the fragment is torn down.
        showRefresh(false);
        super.onDestroy();
    }

    private void updateFav() {
        // Skipped when detached, since the cast needs the hosting MainActivity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).changeFav(Constant.item_radio.get(0));
        }
    }

    public void setupAds() {
        // The banner is shown through the hosting activity rather than a view in this fragment's
        // layout.
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
    }

    /**
     * Counts qualifying actions in "ads_counter" and shows an interstitial when the count equals
     * "ads_interval" (default 3), then resets it to 1; with counter 0 and interval 3 the calls go
     * 0→1, 1→2, 2→3, then the fourth call shows the ad and stores 1, so later ads come on every
     * third call. While no interstitial is loaded, the counter is left unchanged.
     */
    private void showInterstitialAd() {
        int ins_counter = sharedPreferences.getInt("ads_counter", 0);
        int ins_interval = sharedPreferences.getInt("ads_interval", 3);
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            if (ins_counter == ins_interval) {
                Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
                sharedPreferences.edit().putInt("ads_counter", 1).apply();
            } else {
                sharedPreferences.edit().putInt("ads_counter", ins_counter + 1).apply();
            }
        } else {
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }
        // Logs the count read before this call's update.
        Log.d("eeee", "count: " + ins_counter);
    }

}
