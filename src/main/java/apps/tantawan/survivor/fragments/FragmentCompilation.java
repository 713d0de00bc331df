/*
 * Shows compilation albums in a two-column grid, fetched as a JSON array whose order column and
 * direction come from shared preferences. onCreateView wires the list and retry actions and calls
 * fetchData. Each non-empty load attaches the item click listener, which opens a detail fragment
 * for the tapped album through the parent fragment's manager. The sort dialog writes choices to
 * staging "_set_" keys and copies them to the applied keys only on Sort, then calls refreshData so
 * fetchData rebuilds the URL. Search opens a search fragment the same way, and several actions
 * pass through a shared interstitial ad counter.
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
import apps.tantawan.survivor.adapters.AdapterCompilation;
import apps.tantawan.survivor.models.ItemAlbum;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.ItemOffsetDecoration;
import apps.tantawan.survivor.utils.Tools;

import com.android.volley.toolbox.JsonArrayRequest;
import com.appodeal.ads.Appodeal;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FragmentCompilation extends Fragment {

    View lyt_empty, lyt_failed;
    Button btn_empty_retry, btn_failed_retry;
    SharedPreferences sharedPreferences;
    RelativeLayout lyt_parent;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout = null;
    Tools tools;

    /**
     * Backing list for the adapter; it is cleared and refilled in place, never replaced.
     */
    private List<ItemAlbum> itemAlbum;
    private AdapterCompilation mAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.fragment_album, container, false);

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

        itemAlbum = new ArrayList<>();
        mAdapter = new AdapterCompilation(getActivity(), itemAlbum);
        // Two columns; the ItemOffsetDecoration below adds spacing between cells from the
        // item_offset dimension.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setHasFixedSize(true);

        // vertical RecyclerView
        if (null != getActivity()) {
            RecyclerView.ItemDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.item_offset);
            recyclerView.addItemDecoration(itemDecoration);
        }

        recyclerView.setAdapter(mAdapter);

        fetchData();
        onRetry();

        //refresh data when user pull layout
        swipeRefreshLayout.setOnRefreshListener(() -> refreshData());
        return view;
    }

    private void onRetry() {
        btn_empty_retry.setOnClickListener(v -> refreshData());
        btn_failed_retry.setOnClickListener(v -> refreshData());
    }

    /**
     * Unlike the first load, a refresh empties the grid and notifies the adapter at once. It then
     * shows the spinner, which also hides the empty and failure layouts, and after 1500 ms
     * refetches or, with no network, shows the failure layout.
     */
    private void refreshData() {
        itemAlbum.clear();
        mAdapter.notifyDataSetChanged();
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

        // get sort or order value
        String sortSongValue = sharedPreferences.getString("album_sort_song", "asc");
        // These are the applied values, ascending by album name until the sort dialog saves
        // others; for example, order c.album_year with sort desc puts
        // "&order=c.album_year&sort=desc" after the security key.
        String orderSongValue = sharedPreferences.getString("album_order_song", "c.album_name");

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Constant.URL_COMPILATION_SONG + Constant.SECURITY_KEY + "&order=" + orderSongValue + "&sort=" + sortSongValue,
                response -> {
                    if (response == null) {
                        lyt_failed.setVisibility(View.VISIBLE);
                        return;
                    }

                    Gson gson = new Gson();
                    Type listAlbum = new TypeToken<List<ItemAlbum>>() {
                    }.getType();
                    List<ItemAlbum> list = gson.fromJson(response.toString(), listAlbum);

                    // An empty array shows the empty layout and keeps the current items; a
                    // non-empty one replaces them and attaches the click listener again.
                    if (list.size() == 0) {
                        lyt_empty.setVisibility(View.VISIBLE);
                    } else {
                        itemAlbum.clear();
                        itemAlbum.addAll(list);
                        mAdapter.notifyDataSetChanged();
                        lyt_empty.setVisibility(View.GONE);
                        onClick();
                    }

                    lyt_failed.setVisibility(View.GONE);
                    showRefresh(false);
                }, error -> {
            lyt_failed.setVisibility(View.VISIBLE);
            showRefresh(false);
        });

        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    // item click listener
    public void onClick() {
        mAdapter.setOnItemClickListener((view, obj, position) -> {
            // Year and album name are saved before navigating; the id and name also go to the
            // detail fragment as arguments.
            sharedPreferences.edit().putString("key_compilation_year", obj.getAlbum_year()).apply();
            sharedPreferences.edit().putString("key_compilation_album", obj.getAlbum_name()).apply();

            // The transaction runs 250 ms after the tap, while showInterstitialAd below runs right
            // away.
            new Handler().postDelayed(() -> {

                FragmentManager fragmentManager = null;
                // The parent fragment supplies both the manager and the fragment to hide, so this
                // navigation needs this fragment to be nested in a parent.
                if (getParentFragment() != null) {
                    fragmentManager = getParentFragment().getFragmentManager();
                }

                FragmentCompilationDetail fragmentCompilationDetail = new FragmentCompilationDetail();
                fragmentCompilationDetail.setEnterTransition(new Slide(Gravity.BOTTOM));
                fragmentCompilationDetail.setExitTransition(new Slide(Gravity.TOP));

                final Bundle bundle = new Bundle();
                bundle.putString("category_id", obj.getCid());
                bundle.putString("category_name", obj.getAlbum_name());
                fragmentCompilationDetail.setArguments(bundle);

                // The parent is hidden and the detail added on top rather than replacing it, so
                // the parent stays alive; the back stack entry named after the album lets Back
                // remove the detail and show the parent again.
                final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.hide(getParentFragment());
                fragmentTransaction.add(R.id.fragment_container, fragmentCompilationDetail, obj.getAlbum_name());
                fragmentTransaction.addToBackStack(obj.getAlbum_name());
                fragmentTransaction.commit();

            }, 250);
            showInterstitialAd();
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_action, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Search uses the same hide-and-add steps in the parent's manager, tagged and stacked
        // under the menu_search string.
        if (id == R.id.search) {

            FragmentManager fragmentManager = getParentFragment().getFragmentManager();
            FragmentSearch fragmentSearch = new FragmentSearch();
            fragmentSearch.setEnterTransition(new Slide(Gravity.BOTTOM));
            fragmentSearch.setExitTransition(new Slide(Gravity.TOP));

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.hide(getParentFragment());
            fragmentTransaction.add(R.id.fragment_container, fragmentSearch, getString(R.string.menu_search));
            fragmentTransaction.addToBackStack(getString(R.string.menu_search));
            fragmentTransaction.commit();

            return true;
        }
        if (id == R.id.sort) {
            dialogSortArrayData();
            showInterstitialAd();
            return true;
        }
        return false;
    }

    private void dialogSortArrayData() {

        // Reads the applied direction and selected radio, defaulting to ascending by album.
        String sortValue = sharedPreferences.getString("album_sort_song", "asc");
        String checkValue = sharedPreferences.getString("album_check_song", "album");
        // The "_set_" keys start from the applied values, so Sort applies what the dialog shows.
        sharedPreferences.edit().putString("album_set_sort", sortValue).putString("album_set_check", checkValue)
                .putString("album_set_order", sharedPreferences.getString("album_order_song", "c.album_name")).apply();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.lyt_dialog_sort, null);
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

        // Album is checked before the listeners are attached, so this and the setChecked calls
        // below write no preferences; the year radio replaces it when the saved choice is year.
        rgOrder.check(R.id.album);
        // hide orders that don't apply to albums
        rbDef.setVisibility(View.GONE);
        rbTitle.setVisibility(View.GONE);

        if (checkValue.equals("album")) rbAlbum.setChecked(true);
        if (checkValue.equals("year")) rbYear.setChecked(true);

        if (sortValue.equals("asc")) rbAsc.setChecked(true);
        if (sortValue.equals("desc")) rbDesc.setChecked(true);


        // Each change stages both the column to order by and the radio to restore next time: album
        // maps to c.album_name, year to c.album_year.
        rgOrder.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.album) {
                sharedPreferences.edit().putString("album_set_order", "c.album_name").apply();
                sharedPreferences.edit().putString("album_set_check", "album").apply();
            }
            if (checkedId == R.id.year) {
                sharedPreferences.edit().putString("album_set_order", "c.album_year").apply();
                sharedPreferences.edit().putString("album_set_check", "year").apply();
            }
        });

        rgSort.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.asc) {
                sharedPreferences.edit().putString("album_set_sort", "asc").apply();
            }
            if (checkedId == R.id.desc) {
                sharedPreferences.edit().putString("album_set_sort", "desc").apply();
            }
        });

        // Copies the three staging values to the applied keys. The dialog wrote all staging keys
        // when it opened, so these defaults apply only if those keys are absent. Example: saved
        // ascending by year, the user picks Desc, Sort stores album_sort_song desc, and the
        // refresh requests order c.album_year with sort desc.
        dialogBuilder.setPositiveButton(getString(R.string.sort), (dialogInterface, i) -> {

            // take value from sharedPreferences
            String sort = sharedPreferences.getString("album_set_sort", "asc");
            String order = sharedPreferences.getString("album_set_order", "c.album_name");
            String check = sharedPreferences.getString("album_set_check", "def");

            // set value to sharedPreferences
            sharedPreferences.edit().putString("album_order_song", order).apply();
            sharedPreferences.edit().putString("album_check_song", check).apply();
            sharedPreferences.edit().putString("album_sort_song", sort).apply();

            dialogInterface.dismiss();
            refreshData();
            showInterstitialAd();
        });

        // Cancel leaves the applied keys untouched, and the next opening resets the staging keys
        // from them.
        dialogBuilder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private void showRefresh(boolean refresh) {
        // Starting a refresh also hides the empty and failure layouts, so a retry clears the
        // previous message.
        if (refresh) {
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
        // Stops the spinner when the fragment is destroyed.
        showRefresh(false);
        super.onDestroy();
    }

    private void showInterstitialAd() {
        // The ads_counter key is the same one FragmentAlbumDetail uses, so calls on either screen
        // advance one count. With interval 2 and an ad loaded, counts 0 and 1 step up, and the
        // third call shows the ad and resets to 0. Nothing changes while no ad is loaded.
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
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }
        Log.d("eeee", "count: "+count);
    }
}
