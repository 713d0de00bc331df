/*
 * Shows albums in a two-column grid, loaded from the server with Volley and parsed with Gson, and
 * lets the user sort, search or open an album. Sort choices live in the default SharedPreferences.
 * fetchData builds its URL from the committed "album_order_song" and "album_sort_song" keys, while
 * the sort dialog edits staged "album_set_*" keys and copies them over only when Sort is pressed.
 * refreshData is reached from a swipe, the retry buttons and the dialog, and it clears the grid
 * and refetches after a delay. Opening an album or search hides the parent fragment and adds the
 * new fragment to the back stack. Opening albums and sorting also advance a saved counter that
 * paces interstitial ads.
 */
package apps.tantawan.survivor.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.Slide;

import apps.tantawan.survivor.R;
import apps.tantawan.survivor.activities.MyApplication;
import apps.tantawan.survivor.adapters.AdapterAlbum;
import apps.tantawan.survivor.models.ItemAlbum;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.ItemOffsetDecoration;
import apps.tantawan.survivor.utils.Tools;

import com.android.volley.toolbox.JsonArrayRequest;
import com.appodeal.ads.Appodeal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class FragmentAlbum extends Fragment {

    private List<ItemAlbum> itemAlbum;
    private AdapterAlbum mAdapter;
    Tools tools;

    SwipeRefreshLayout swipeRefreshLayout = null;
    RecyclerView recyclerView;
    RelativeLayout lyt_parent;
    View lyt_empty, lyt_failed;
    Button btn_empty_retry, btn_failed_retry;
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_album, container, false);
        lyt_parent = view.findViewById(R.id.lyt_parent);
        setHasOptionsMenu(true);
        tools = new Tools(getActivity());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);

        lyt_empty = view.findViewById(R.id.lyt_empty);
        lyt_failed = view.findViewById(R.id.lyt_no_network);
        btn_empty_retry = view.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = view.findViewById(R.id.btn_failed_retry);

        recyclerView = view.findViewById(R.id.recyclerView);
        // The adapter holds this same list, so later loads change it in place and notify the
        // adapter instead of building a new one.
        itemAlbum = new ArrayList<>();
        mAdapter = new AdapterAlbum(getActivity(), itemAlbum);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setHasFixedSize(true);

        // The offset decoration is added only while a host activity is present.
        if (getActivity() != null) {
            ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
            recyclerView.addItemDecoration(itemDecoration);
        }

        recyclerView.setAdapter(mAdapter);
        // The first load calls fetchData directly, without the spinner, delay or network check
        // that refreshData adds.
        fetchData();
        onRetry();

        swipeRefreshLayout.setOnRefreshListener(this::refreshData);

        return view;
    }

    private void onRetry() {
        btn_empty_retry.setOnClickListener(view -> refreshData());
        btn_failed_retry.setOnClickListener(view -> refreshData());
    }

    private void refreshData() {
        // Clearing first empties the grid, so old albums are not shown during the delay.
        itemAlbum.clear();
        mAdapter.notifyDataSetChanged();
        showRefresh(true);
        // After 1500 ms on the main thread, data is fetched only if the network is available.
        // Otherwise the spinner stops and the failed layout with its retry button is shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (tools.isNetworkAvailable()) {
                    fetchData();
                } else {
                    showRefresh(false);
                    lyt_failed.setVisibility(View.VISIBLE);
                }
            }
        }, 1500);
    }

    private void fetchData() {

        // With nothing saved, the defaults give ascending order by c.album_name. Choosing year and
        // descending in the dialog produces "&order=c.album_year&sort=desc".
        String sort = sharedPreferences.getString("album_sort_song", "asc");
        String order = sharedPreferences.getString("album_order_song", "c.album_name");
        String url = Constant.URL_ALBUM_SONG + Constant.SECURITY_KEY + "&order=" + order + "&sort=" + sort;

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, response -> {
            if (response == null) {
                lyt_failed.setVisibility(View.VISIBLE);
                return;
            }
            // The TypeToken gives Gson the element type of the list, so each JSON object becomes
            // an ItemAlbum.
            List<ItemAlbum> responses = new Gson().fromJson(response.toString(),
                    new TypeToken<List<ItemAlbum>>() {
                    }.getType());
            // An empty array shows the empty layout and leaves the list untouched; on a refresh,
            // refreshData has already cleared it.
            if (responses.size() == 0) {
                lyt_empty.setVisibility(View.VISIBLE);
            } else {
                itemAlbum.clear();
                itemAlbum.addAll(responses);
                mAdapter.notifyDataSetChanged();
                lyt_empty.setVisibility(View.GONE);
                // Each successful load sets the album tap listener again, replacing the one set
                // before.
                onClick();
            }
            lyt_failed.setVisibility(View.GONE);
            showRefresh(false);
        }, error -> {
            // Any Volley error shows the failed layout and stops the spinner.
            lyt_failed.setVisibility(View.VISIBLE);
            showRefresh(false);
        });
        // The request goes on the app-wide queue. Volley delivers both callbacks on the main
        // thread.
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Sets the album tap handler. The tap opens the detail fragment 250 ms later and also counts
     * toward the interstitial ad.
     */
    public void onClick() {
        mAdapter.setOnItemClickListener((view, obj, position) -> {
            // open the album detail fragment
            new Handler().postDelayed(() -> {
                // The transaction runs on the parent fragment's manager, which hides the parent
                // and adds the detail fragment into fragment_container.
                FragmentManager fm = null;
                if (getParentFragment() != null) {
                    fm = getParentFragment().getFragmentManager();
                }
                Fragment fragmentDetail = new FragmentAlbumDetail();
                fragmentDetail.setEnterTransition(new Slide(Gravity.BOTTOM));
                fragmentDetail.setExitTransition(new Slide(Gravity.TOP));
                Bundle bundle = new Bundle();
                // The detail fragment gets the album's cid and name under the keys category_id and
                // category_name. The name also tags the fragment and its back-stack entry.
                bundle.putString("category_id", obj.getCid());
                bundle.putString("category_name", obj.getAlbum_name());
                fragmentDetail.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.hide(getParentFragment());
                fragmentTransaction.add(R.id.fragment_container, fragmentDetail, obj.getAlbum_name());
                fragmentTransaction.addToBackStack(obj.getAlbum_name());
                fragmentTransaction.commit();
            }, 250);
            // This runs right after the delayed open is scheduled, so the ad check happens before
            // the detail fragment appears.
            showInterstitialAd();
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {

            // Search opens the same way as an album: the parent is hidden, FragmentSearch is
            // added, and the change is pushed on the back stack so Back returns to the parent.
            FragmentManager fm = getParentFragment().getFragmentManager();
            Fragment fragmentSearch = new FragmentSearch();
            fragmentSearch.setEnterTransition(new Slide(Gravity.BOTTOM));
            fragmentSearch.setExitTransition(new Slide(Gravity.TOP));

            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.hide(getParentFragment());
            fragmentTransaction.add(R.id.fragment_container, fragmentSearch, getString(R.string.menu_search));
            fragmentTransaction.addToBackStack(getString(R.string.menu_search));
            fragmentTransaction.commit();
            return true;

        } else if (id == R.id.sort) {

            dialogSortArrayData();
            // Opening the sort dialog counts toward the interstitial ad, and pressing Sort counts
            // once more.
            showInterstitialAd();
            return true;
        }
        // Items not handled here return false, so the host activity or other fragments may handle
        // them.
        return false;
    }

    private void dialogSortArrayData() {

        // The staged keys start as copies of the committed ones, so pressing Sort without changes
        // commits the same values again.
        String sortValue = sharedPreferences.getString("album_sort_song", "asc");
        String checkValue = sharedPreferences.getString("album_check_song", "album");
        sharedPreferences.edit().putString("album_set_sort", sortValue).putString("album_set_check", checkValue)
                .putString("album_set_order", sharedPreferences.getString("album_order_song", "c.album_name")).apply();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        final View dialogView = getLayoutInflater().inflate(R.layout.lyt_dialog_sort, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final RadioButton rbDef = dialogView.findViewById(R.id.def);
        final RadioButton rbTitle = dialogView.findViewById(R.id.title);
        final RadioButton rbAlbum = dialogView.findViewById(R.id.album);
        final RadioButton rbYear = dialogView.findViewById(R.id.year);
        final RadioButton rbAsc = dialogView.findViewById(R.id.asc);
        final RadioButton rbDesc = dialogView.findViewById(R.id.desc);
        RadioGroup rgSort = dialogView.findViewById(R.id.sortRadioGroup);
        RadioGroup rgOrder = dialogView.findViewById(R.id.orderRadioGroup);

        // The order group starts on album, and a saved "year" choice overrides it below. The
        // default and title buttons are hidden, which leaves album and year as the order choices.
        rgOrder.check(R.id.album);
        rbDef.setVisibility(View.GONE);
        rbTitle.setVisibility(View.GONE);

        if (checkValue.equals("album")) {
            rbAlbum.setChecked(true);
        }
        if (checkValue.equals("year")) {
            rbYear.setChecked(true);
        }

        if (sortValue.equals("asc")) {
            rbAsc.setChecked(true);
        }
        if (sortValue.equals("desc")) {
            rbDesc.setChecked(true);
        }

        // These listeners are attached after the initial checks above, so setting up the dialog
        // writes no staged keys; only the user's changes do.
        rgOrder.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.album) {
                sharedPreferences.edit().putString("album_set_order", "c.album_name").apply();
                sharedPreferences.edit().putString("album_set_check", "album").apply();
            }
            if (checkedId == R.id.year) {
                sharedPreferences.edit().putString("album_set_order", "c.album_year").apply();
                sharedPreferences.edit().putString("album_set_check", "year").apply();
            }
        });

        rgSort.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.asc) {
                sharedPreferences.edit().putString("album_set_sort", "asc").apply();
            }
            if (checkedId == R.id.desc) {
                sharedPreferences.edit().putString("album_set_sort", "desc").apply();
            }
        });

        dialogBuilder.setPositiveButton(getString(R.string.sort), (dialog, whichButton) -> {

            String getSetSort = sharedPreferences.getString("album_set_sort", "asc");
            String getSetOrder = sharedPreferences.getString("album_set_order", "c.album_name");
            // The "def" default is used only if the staged check key is missing. It was written
            // when the dialog opened.
            String getSetCheck = sharedPreferences.getString("album_set_check", "def");

            // The staged values are copied to the committed keys before refreshData, so fetchData
            // reads the new order and sort.
            sharedPreferences.edit().putString("album_order_song", getSetOrder).apply();
            sharedPreferences.edit().putString("album_check_song", getSetCheck).apply();
            sharedPreferences.edit().putString("album_sort_song", getSetSort).apply();

            dialog.dismiss();
            // refresh_data
            refreshData();
            showInterstitialAd();
        });
        // Cancel leaves the committed keys alone; the next dialog starts its "album_set_*" keys
        // from them again.
        dialogBuilder.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> {
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Showing the spinner also hides the empty and failed layouts. Hiding it leaves them as they
     * are, so callers set them themselves.
     */
    private void showRefresh(boolean show) {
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
        // Stops any running spinner when the fragment is destroyed.
        showRefresh(false);
        super.onDestroy();
    }

    private void showInterstitialAd() {
        // ads_counter counts ad-eligible actions since the last interstitial was shown. With
        // ads_interval 3 and an ad loaded, calls that read 0, 1 and 2 only increment it, and the
        // fourth call reads 3, shows the ad and resets it to 0. With the default interval of 0,
        // every call shows an ad while one is loaded.
        int count = sharedPreferences.getInt("ads_counter", 0);
        int adsInterval = sharedPreferences.getInt("ads_interval", 0);

        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            if (count >= adsInterval) {
                Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
                sharedPreferences.edit().putInt("ads_counter", 0).apply();
            } else {
                sharedPreferences.edit().putInt("ads_counter", count + 1).apply();
            }

        } else {
            // While no interstitial is loaded, the counter stays unchanged.
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }
        // Logs the count as it was read, before this call updated it.
        Log.d("eeee", "count: " + count);
    }
}
