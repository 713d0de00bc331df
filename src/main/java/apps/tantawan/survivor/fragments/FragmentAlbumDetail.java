/*
 * Shows the songs of one category, fetched as a JSON array, with an overflow menu on each song and
 * a search filter. onCreateView reads the category id and name from the arguments, sets up the
 * toolbar, list and retry buttons, then calls fetchData, whose success path fills the shared
 * radioList and calls addFavorite to attach the overflow listener. refreshData runs on
 * pull-to-refresh or either retry button; it clears the list and, after a delay, refetches if the
 * network is up. Menu actions and sharing go through showInterstitialAd, which counts calls in
 * shared preferences between interstitial ads.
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
import apps.tantawan.survivor.adapters.AdapterAlbumDetail;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.DatabaseHandler;
import apps.tantawan.survivor.utils.Tools;

import com.android.volley.toolbox.JsonArrayRequest;
import com.appodeal.ads.Appodeal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FragmentAlbumDetail extends Fragment {

    View lyt_empty, lyt_failed;
    String category_name, cid;
    Button btn_empty_retry, btn_failed_retry;
    SharedPreferences sharedPreferences;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout = null;
    Tools tools;
    SearchView searchView;

    /**
     * Backing list given to the adapter at creation; fetchData clears and refills this same
     * instance rather than replacing it, then calls notifyDataSetChanged.
     */
    private List<ItemSong> radioList;
    /**
     * Created anew each time an overflow menu opens (in addFavorite) and used by that menu's click
     * handler to add or remove the favorite.
     */
    private DatabaseHandler databaseHandler;
    /**
     * Title the favorite entry was given when its popup last opened; the click handler compares it
     * with the set and unset strings to choose between adding and removing.
     */
    private CharSequence charSequence = null;
    private MainActivity mainActivity;
    private AdapterAlbumDetail adapterCategoryDetail;
    private Toolbar toolbar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be a MainActivity; setupToolbar uses it to
        // install the toolbar as the action bar, and onCreateView runs only after this attach.
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_album_detail, container, false);

        // getArguments must be non-null and carry these keys; cid is appended to the request URL
        // in fetchData and category_name becomes the toolbar title.
        cid = getArguments().getString("category_id");
        category_name = getArguments().getString("category_name");

        // initialize Toolbar
        toolbar = rootView.findViewById(R.id.toolbar);
        setupToolbar();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tools = new Tools(getActivity());
        setHasOptionsMenu(true);

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        // The spinner shows from the start so the first load is visible; the success and error
        // callbacks in fetchData turn it off.
        showRefresh(true);

        lyt_empty = rootView.findViewById(R.id.lyt_empty);
        lyt_failed = rootView.findViewById(R.id.lyt_no_network);
        btn_empty_retry = rootView.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = rootView.findViewById(R.id.btn_failed_retry);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        radioList = new ArrayList<>();
        adapterCategoryDetail = new AdapterAlbumDetail(getActivity(), radioList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapterCategoryDetail);
        // The first load runs at once, with no network check or delay, unlike refreshData.
        fetchData();
        onRetry();

        //refresh data when user pull layout
        swipeRefreshLayout.setOnRefreshListener(() -> refreshData());

        // add ads
        setupAds();

        return rootView;
    }

    private void onRetry() {
        btn_empty_retry.setOnClickListener(v -> refreshData());
        btn_failed_retry.setOnClickListener(v -> refreshData());
    }

    /**
     * Clears the list and shows the spinner. After 1500 ms it either refetches or, when Tools
     * reports no network, stops the spinner and shows the failure layout with its retry button.
     */
    private void refreshData() {
        radioList.clear();
        showRefresh(true);
        new Handler().postDelayed(() -> {
            if (tools.isNetworkAvailable()) {
                fetchData();
            } else {
                showRefresh(false);
                lyt_failed.setVisibility(View.VISIBLE);
            }
        }, 1500);
    }

    private void fetchData() {
        // The category id is appended straight to the base URL; the request goes through the
        // app-wide Volley queue, which delivers both callbacks on the main thread so they can
        // touch views.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Constant.URL_RADIO_BY_CATEGORY + cid,
                response -> {
                    if (response == null) {
                        lyt_failed.setVisibility(View.VISIBLE);
                        return;
                    }

                    Gson gson = new Gson();
                    Type listSong = new TypeToken<List<ItemSong>>() {}.getType();
                    // The TypeToken keeps the element type, so Gson maps each JSON object in the
                    // array to an ItemSong rather than to a generic map.
                    List<ItemSong> list = gson.fromJson(response.toString(), listSong);

                    // An empty array shows the empty layout and leaves the current items in place;
                    // only a non-empty result replaces the list contents.
                    if (list.size() == 0) {
                        lyt_empty.setVisibility(View.VISIBLE);
                    } else {
                        radioList.clear();
                        radioList.addAll(list);
                        adapterCategoryDetail.notifyDataSetChanged();

                        // The overflow listener is attached only once data has arrived, so it is
                        // set again on each successful non-empty load.
                        addFavorite();
                        lyt_empty.setVisibility(View.GONE);
                    }
                    lyt_failed.setVisibility(View.GONE);
                    showRefresh(false);
                }, error -> {
            // Any Volley error, such as a timeout, no connection or an error status, shows the
            // failure layout and stops the spinner.
            lyt_failed.setVisibility(View.VISIBLE);
            showRefresh(false);
        });

        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    public void addFavorite() {
        // Each tap on a row's overflow button builds a fresh popup for that song (obj). Entries
        // with no content are hidden, and the favorite title is chosen from the database after the
        // popup is shown.
        adapterCategoryDetail.setOnItemOverflowClickListener((v, obj, position) -> {

            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());

            // lyrics item
            MenuItem lyricsItem = popupMenu.getMenu().findItem(R.id.menu_context_lyrics);
            // metadata item
            MenuItem metadataItem = popupMenu.getMenu().findItem(R.id.menu_context_metadata);

            // An empty lyrics string hides the Lyrics entry and an empty writer string hides the
            // Metadata entry, so neither screen is opened with nothing to show.
            if (obj.getSong_lyrics().equals("")) lyricsItem.setVisible(false);
            if (obj.getSong_writer().equals("")) metadataItem.setVisible(false);

            // set popup item click listener
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {

                    case R.id.menu_context_favorite:
                        // charSequence holds the title set below when this popup opened, so the
                        // action matches what the user saw: set-favorite stores a full copy of the
                        // song, unset removes it by id alone.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            databaseHandler.AddtoFavorite(new ItemSong(obj.getSong_id(), obj.getSong_name(), obj.getSong_artist(), obj.getSong_image(), obj.getSong_url(), obj.getSong_year(), obj.getSong_genre(), obj.getSong_label(), obj.getSong_writer(), obj.getSong_duration(), obj.getSong_lyrics(), obj.getAlbum_name()));
                            Toast.makeText(getActivity(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            databaseHandler.RemoveFav(new ItemSong(obj.getSong_id()));
                            Toast.makeText(getActivity(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        }
                        // One ad check for either choice.
                        showInterstitialAd();
                        return true;

                    case R.id.menu_context_lyrics:
                        Intent intent = new Intent(getContext(), ActivityLyrics.class);
                        intent.putExtra("song_name", obj.getSong_name());
                        intent.putExtra("song_lyrics", obj.getSong_lyrics());
                        intent.putExtra("song_image", obj.getSong_image());
                        intent.putExtra("song_writer", obj.getSong_writer());
                        startActivity(intent);
                        showInterstitialAd();
                        return true;

                    case R.id.menu_context_metadata:
                        Intent i = new Intent(getContext(), ActivityMetadata.class);
                        i.putExtra("song_year", obj.getSong_year());
                        i.putExtra("song_label", obj.getSong_label());
                        i.putExtra("song_image", obj.getSong_image());
                        i.putExtra("song_url", obj.getSong_url());
                        i.putExtra("song_duration", obj.getSong_duration());
                        i.putExtra("song_title", obj.getSong_name());
                        i.putExtra("song_album", obj.getAlbum_name());
                        i.putExtra("song_genre", obj.getSong_genre());
                        i.putExtra("song_writer", obj.getSong_writer());
                        startActivity(i);
                        showInterstitialAd();
                        return true;

                    case R.id.menu_context_share:
                        // Html.fromHtml strips markup from the song name and the share_content
                        // string; the text sent is the title, app name, share text and a store
                        // link ending in this app's package name.
                        String titleHtml = obj.getSong_name();
                        String subTitle = getResources().getString(R.string.app_name);
                        String shareHtml = getResources().getString(R.string.share_content);

                        String title = Html.fromHtml(titleHtml).toString();
                        String share = Html.fromHtml(shareHtml).toString();
                        String packageName = getActivity().getPackageName();

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);

                        shareIntent.putExtra(Intent.EXTRA_TEXT, title + " - " + subTitle + "\n\n" + share + "\n\nhttps://play.google.com/store/apps/details?id=" + packageName);

                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                        showInterstitialAd();
                        return true;

                    default:
                        break;
                }
                // Ids not handled above return false so the popup does not treat the click as
                // consumed.
                return false;
            });
            popupMenu.show();

            // changing favorite button
            databaseHandler = new DatabaseHandler(getActivity());
            // Runs after show() but before the user can tap an entry, so databaseHandler and
            // charSequence are set by the time the click listener above reads them.
            List<ItemSong> songFav = databaseHandler.getFavRow(obj.getSong_id());
            // No stored row means the song is not a favorite, so the entry offers to set it; a row
            // with the same id means it is one, so the entry offers to unset it.
            if (songFav.size() == 0) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else if (songFav.get(0).getSong_id().equals(obj.getSong_id())) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_search, menu);
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // An unbounded maximum width lets the expanded search field take the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both submit and each text change run the adapter's filter, so the list narrows
                // while typing; returning false leaves SearchView's default handling in place.
                adapterCategoryDetail.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                adapterCategoryDetail.getFilter().filter(query);
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar pops this fragment off the back stack at once.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // init toolbar
    private void setupToolbar() {
        toolbar.setTitle(" " + category_name);
        mainActivity.setSupportActionBar(toolbar);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showRefresh(boolean refresh) {
        if (refresh) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //add ads
    public void setupAds() {
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
    }

    private void showInterstitialAd() {
        // Counts calls between interstitials. With interval 3 and an ad loaded, counts 0, 1 and 2
        // step up to 3, and the next call shows the ad and resets to 0, so one call in four shows
        // it. With the default interval 0, every call shows a loaded ad.
        int count = sharedPreferences.getInt("ads_counter", 0);
        int interval = sharedPreferences.getInt("ads_interval", 0);
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            if (count >= interval) {
                //show interstitial ad
                Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
                sharedPreferences.edit().putInt("ads_counter", 0).apply();
            } else {
                sharedPreferences.edit().putInt("ads_counter", count + 1).apply();
            }
        } else {
            // While no interstitial is loaded the counter is left as it is, so those calls do not
            // move toward the next ad.
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }
        Log.d("eeee", "count: "+count);
    }

}
