/*
 * Shows the songs of one compilation, picked by the id and name in the fragment arguments, as a
 * searchable list with pull-to-refresh. onCreateView builds the list and calls fetchData, which
 * requests a JSON array, parses it with Gson into ItemSong objects and swaps them into the list
 * the adapter shares, switching the empty and failed layouts. Pull-to-refresh and both retry
 * buttons go through refreshData, which clears the list and fetches again after a delay if the
 * network is up. Once songs arrive, each row's overflow button opens a popup to set or unset a
 * favorite, open lyrics or metadata, or share, and every action counts toward an interstitial ad.
 */
package apps.tantawan.survivor.fragments;

import android.app.SearchManager;
import android.content.Context;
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import apps.tantawan.survivor.R;
import apps.tantawan.survivor.activities.ActivityLyrics;
import apps.tantawan.survivor.activities.ActivityMetadata;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.activities.MyApplication;
import apps.tantawan.survivor.adapters.AdapterCompilationDetail;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.DatabaseHandler;
import apps.tantawan.survivor.utils.Tools;

import com.android.volley.toolbox.JsonArrayRequest;
import com.appodeal.ads.Appodeal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class FragmentCompilationDetail extends Fragment {

    /**
     * lyt_empty shows when the server returns an empty array; lyt_failed shows when the request
     * fails or when refreshData finds no network.
     */
    View lyt_empty, lyt_failed;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout = null;
    private AdapterCompilationDetail adapterCategoryDetail;
    /**
     * The adapter is built on this same list instance, which is only cleared and refilled, never
     * replaced, so notifyDataSetChanged is enough for the adapter to see new rows.
     */
    private List<ItemSong> radioList;
    private Toolbar toolbar;
    SharedPreferences sharedPreferences;
    private MainActivity mainActivity;
    Tools tools;
    Button btn_empty_retry, btn_failed_retry;
    String cid, category_name;
    /**
     * Title the favorite menu item got when its popup opened; the menu click compares it with the
     * set and unset strings to decide whether to add or remove the song.
     */
    private CharSequence charSequence = null;
    /**
     * Created in each overflow click before that popup's items can be tapped, so the favorite
     * action finds it set.
     */
    private DatabaseHandler databaseHandler;
    SearchView searchView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast must succeed, because setupToolbar uses MainActivity methods; onAttach runs
        // before onCreateView, so the field is set by the time the toolbar is set up.
        this.mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_album_detail, container, false);
        // The arguments must be present; the id is appended to the request URL and the name
        // becomes the toolbar title.
        cid = getArguments().getString("category_id");
        category_name = getArguments().getString("category_name");
        toolbar = rootView.findViewById(R.id.toolbar);
        setupToolbar();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tools = new Tools(getActivity());
        setHasOptionsMenu(true);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        // The spinner is on from the start because fetchData is called below; the response and
        // error handlers turn it off.
        showRefresh(true);

        lyt_empty = rootView.findViewById(R.id.lyt_empty);
        lyt_failed = rootView.findViewById(R.id.lyt_no_network);
        btn_empty_retry = rootView.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = rootView.findViewById(R.id.btn_failed_retry);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        radioList = new ArrayList<>();
        adapterCategoryDetail = new AdapterCompilationDetail(getActivity(), radioList);

        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapterCategoryDetail);

        // The first load goes out without the network check that refreshData makes; if it fails,
        // the error handler shows lyt_failed.
        fetchData();
        onRetry();
        swipeRefreshLayout.setOnRefreshListener(this::refreshData);

        setupAds();

        return rootView;
    }

    /**
     * Both buttons go through refreshData, so a retry clears the list and waits for the same delay
     * and network check as a pull-to-refresh.
     */
    private void onRetry() {
        //retry click function for failed load data
        btn_empty_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });

        btn_failed_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });
    }

    private void refreshData() {
        // The rows leave the screen at once, so none is shown or tapped while the reload is pending.
        radioList.clear();
        adapterCategoryDetail.notifyDataSetChanged();
        showRefresh(true);
        // After 1500 ms the network is checked; with none, the spinner stops and lyt_failed shows
        // over the list that was already cleared above.
        new Handler().postDelayed(() -> {
            if (tools.isNetworkAvailable()) {
                fetchData();
            } else {
                showRefresh(false);
                lyt_failed.setVisibility(View.VISIBLE);
            }
        }, 1500L);
    }

    private void fetchData() {
        // request the song list of this compilation
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Constant.URL_RADIO_BY_COMPILATION + cid, response -> {
            if (response == null) {
                lyt_failed.setVisibility(View.VISIBLE);
                return;
            } else {
                Gson gson = new Gson();
                // The TypeToken keeps the generic List<ItemSong> type that erasure would lose, so
                // Gson builds ItemSong objects and not maps.
                List<ItemSong> list = gson.fromJson(response.toString(), new TypeToken<List<ItemSong>>() {
                }.getType());

                // An empty array leaves the list as it was and shows lyt_empty; after a refresh
                // the list is already empty, so nothing shows behind it.
                if (list.size() == 0) {
                    lyt_empty.setVisibility(View.VISIBLE);
                } else {
                    radioList.clear();
                    radioList.addAll(list);
                    adapterCategoryDetail.notifyDataSetChanged();
                    // The overflow listener is set only after a non-empty load, and again after
                    // each one.
                    addFavorite();
                    lyt_empty.setVisibility(View.GONE);
                }
                // Any parsed response, empty or not, hides a failed layout left over from an
                // earlier attempt.
                lyt_failed.setVisibility(View.GONE);
            }
            showRefresh(false);
        }, error -> {
            // Network and parse errors land here, and the list keeps whatever rows it had.
            lyt_failed.setVisibility(View.VISIBLE);
            showRefresh(false);
        });

        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Sets up the whole overflow popup for each row: the listener builds the menu, shows it, and
     * then reads the database to title the favorite item.
     */
    public void addFavorite() {
        adapterCategoryDetail.setOnItemOverflowClickListener((v, song, position) -> {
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

            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_context_favorite:
                        // charSequence is set below, after popup.show(), so it holds this popup's
                        // title by the time an item is tapped. For example, a song not yet in
                        // favorites gets the set-favorite title, and a tap stores a full copy of
                        // its fields.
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
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            databaseHandler.RemoveFav(new ItemSong(song.getSong_id()));
                            Toast.makeText(getActivity(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        }
                        // Every handled action (favorite, lyrics, metadata or share) calls
                        // showInterstitialAd, so each one counts toward the ad interval.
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
                        // Html.fromHtml turns any markup in the song name and share text into
                        // plain text before they go into the ACTION_SEND text.
                        String shareSubject = Html.fromHtml(song.getSong_name()).toString() + " - " + this.getResources().getString(R.string.app_name);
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
            });

            popup.show();

            // getFavRow looks up saved rows for this song id; an empty result means the song is
            // not a favorite, and the title set here decides what the favorite action does.
            databaseHandler = new DatabaseHandler(getActivity());
            List<ItemSong> itemDBS = databaseHandler.getFavRow(song.getSong_id());
            if (itemDBS.size() == 0) {
                popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else {
                if (itemDBS.get(0).getSong_id().equals(song.getSong_id())) {
                    popup.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                    charSequence = popup.getMenu().findItem(R.id.menu_context_favorite).getTitle();
                }
            }
        });
    }

    /**
     * Each keystroke and each submit runs the adapter's filter on the query text.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // The SearchView takes its searchable configuration from the hosting activity's component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted
                adapterCategoryDetail.getFilter().filter(query);
                // Returning false lets the SearchView go on with its default submit handling after
                // the list has been filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycler view when text is changed
                adapterCategoryDetail.getFilter().filter(query);
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow pops this fragment off the back stack at once instead of finishing the
        // activity.
        if (id == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setupToolbar() {
        this.toolbar.setTitle(" " + category_name);
        // The fragment's own toolbar becomes the activity's action bar, so the search menu and up
        // arrow appear on it.
        this.mainActivity.setSupportActionBar(toolbar);
        this.mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showRefresh(boolean show) {
        if (show) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            swipeRefreshLayout.setRefreshing(false);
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
     * Shows an interstitial on every (interval + 1)th action while one is loaded. With
     * ads_interval 3, the stored counter goes 0→1→2→3 over three actions; the fourth reads 3 >= 3,
     * shows the ad and resets the counter to 0. With no ad loaded, the counter does not change;
     * with the default interval of 0, every action that finds an ad loaded shows it.
     */
    private void showInterstitialAd() {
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
