/*
 * Provides a song search screen: the user types a query in the toolbar field and submits it from
 * the keyboard, which fetches JSON results in a background task and fills a list. SongTask clears
 * the shared itemSongs list, downloads the response through JSONParser, parses each result into an
 * ItemSong, then rebuilds the adapter and attaches the row and overflow listeners. Tapping a row
 * copies the results into Constant.item_radio and asks MainActivity to play that position. The
 * overflow menu adds or removes a favorite, opens the lyrics or metadata screen, or shares the
 * song. These actions also advance a saved counter that paces Appodeal interstitials, and a banner
 * is shown when the view is built.
 */
package apps.tantawan.survivor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import apps.tantawan.survivor.R;
import apps.tantawan.survivor.activities.ActivityLyrics;
import apps.tantawan.survivor.activities.ActivityMetadata;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.adapters.AdapterSong;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.services.parser.JSONParser;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.DatabaseHandler;
import apps.tantawan.survivor.utils.SharedPref;
import apps.tantawan.survivor.utils.Tools;

import com.appodeal.ads.Appodeal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSearch extends Fragment {

    /**
     * Title of the favorite menu item as set when the last overflow popup opened. The popup's
     * click handler compares it with the set and unset strings to decide whether to add or remove
     * the song.
     */
    private CharSequence charSequence = null;
    private Toolbar toolbar;
    private MainActivity mainActivity;
    private EditText et_search;
    private ImageButton bt_clear;
    /**
     * Created inside the overflow listener each time a popup opens, so it is null until the first
     * overflow tap.
     */
    private DatabaseHandler databaseHandler;
    /**
     * Default preferences, read and written only for the ad counter and ad interval keys.
     */
    SharedPreferences sharedPreferences;

    AdapterSong adapterRadio;
    ProgressBar progressBar;
    View lyt_empty, lyt_failed;
    Button btn_empty_retry, btn_failed_retry;
    RecyclerView recyclerView;
    SharedPref sharedPref;
    /**
     * One list shared by SongTask, the adapter and the row click handler. Each new search clears
     * it in place rather than replacing it.
     */
    ArrayList<ItemSong> itemSongs;
    Tools tools;

    TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the trimmed length counts, so a field holding just spaces keeps the clear
            // button hidden.
            if (s.toString().trim().length()==0) {
                bt_clear.setVisibility(View.GONE);
            }else {
                bt_clear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity. setupToolbar relies on this reference,
        // and onAttach always runs before onCreateView.
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        setHasOptionsMenu(true);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();

        et_search = view.findViewById(R.id.et_search);
        // Focusing the field here, together with showKeyboard below, lets the user start typing as
        // soon as the screen opens.
        et_search.requestFocus();
        et_search.setFocusable(true);


        bt_clear = view.findViewById(R.id.bt_clear);
        bt_clear.setVisibility(View.GONE);


        et_search.addTextChangedListener(textWatcher);

        bt_clear.setOnClickListener(v -> et_search.setText(""));

        // Only the keyboard's search action triggers a search. Returning true consumes it, while
        // any other action is left to the default handling.
        et_search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKeyboard(getActivity());
                searchAction();
                return true;
            }
            return false;
        });

        if (getActivity() != null) {
            sharedPref = new SharedPref(getActivity());
        }
        tools = new Tools(getActivity());

        itemSongs = new ArrayList<>();

        progressBar = view.findViewById(R.id.progressBar);
        lyt_empty = view.findViewById(R.id.lyt_empty);
        lyt_failed = view.findViewById(R.id.lyt_no_network);
        btn_empty_retry = view.findViewById(R.id.btn_empty_retry);
        btn_failed_retry = view.findViewById(R.id.btn_failed_retry);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);


        // Both retry buttons simply re-run searchAction with whatever is currently in the field.
        btn_empty_retry.setOnClickListener(view1 -> searchAction());

        btn_failed_retry.setOnClickListener(view1 -> searchAction());

        showKeyboard(getActivity());

        //Menampilkan Banner Ads Appodeal
        setupAds();
        return view;
    }

    /**
     * Searches only on a non-blank trimmed query. The query is URL-encoded and placed between
     * URL_RADIO_SEARCH and SECURITY_KEY. Starting the task after 250 ms lets the keyboard
     * hide before the progress bar replaces the list.
     */
    private void searchAction() {
        if (tools.isNetworkAvailable()) {
            String query = et_search.getText().toString().trim();
            if (!query.equals("")) {
                new Handler().postDelayed(() -> new SongTask().execute(Constant.URL_RADIO_SEARCH + Uri.encode(query) + Constant.SECURITY_KEY), 250);
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.msg_search_input), Toast.LENGTH_SHORT).show();
            }
        } else {
            // When offline, no task starts and the failed layout is shown over the current state.
            // A retry checks the network again.
            lyt_failed.setVisibility(View.VISIBLE);
        }
    }

    public void setAdapterToRecyclerView() {
        // A new adapter is built over the shared list on every search, so any listeners must be
        // attached again afterwards, as addFavorite does.
        adapterRadio = new AdapterSong(getActivity(), itemSongs);
        recyclerView.setAdapter(adapterRadio);
        setEmpty();

        adapterRadio.setOnItemClickListener((view, obj, position) -> {
            // The whole result list is copied into the global play queue, so the clicked position
            // indexes into the same order that is shown on screen.
            Constant.item_radio.clear();
            Constant.item_radio.addAll(itemSongs);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).clickPlay(position, true);
            }
            showInterstitialAd();
        });
    }

    public void addFavorite() {
        // Replaces the overflow listener on the current adapter. It must be called after
        // setAdapterToRecyclerView so that it targets the adapter now shown.
        adapterRadio.setOnItemOverflowClickListener((v, obj, position) -> {
            PopupMenu popupMenu = new PopupMenu(getActivity(), v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());
            MenuItem menuItemLyrics = popupMenu.getMenu().findItem(R.id.menu_context_lyrics);
            MenuItem menuItemMetadata = popupMenu.getMenu().findItem(R.id.menu_context_metadata);
            // A song with empty lyrics hides the lyrics entry, and a song with an empty writer
            // hides the metadata entry.
            if (obj.getSong_lyrics().equals("")){
                menuItemLyrics.setVisible(false);
            }
            if (obj.getSong_writer().equals("")){
                menuItemMetadata.setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.menu_context_favorite:
                        // charSequence is filled in after popupMenu.show() but before any item can
                        // be tapped, so it reflects this song's favorite state.
                        if (charSequence.equals(getString(R.string.option_set_favorite))) {
                            databaseHandler.AddtoFavorite(new ItemSong(obj.getSong_id(), obj.getSong_name(), obj.getSong_artist(),
                                    obj.getSong_image(), obj.getSong_url(), obj.getSong_year(), obj.getSong_genre(),obj.getSong_label(),
                                    obj.getSong_writer(), obj.getSong_duration(), obj.getSong_lyrics(), obj.getAlbum_name()));
                            Toast.makeText(getActivity(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                        } else if (charSequence.equals(getString(R.string.option_unset_favorite))) {
                            databaseHandler.RemoveFav(new ItemSong(obj.getSong_id()));
                            Toast.makeText(getActivity(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        }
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
                        return true;
                    case R.id.menu_context_share:
                        String append_header_title = getResources().getString(R.string.app_name);
                        String append_footer_title = getResources().getString(R.string.share_content);
                        // Example: a song named "A &amp; B" shares as "A & B - " followed by the
                        // app name, then a blank line, the share text, another blank line and the
                        // store link built from this package name.
                        String share_title = Html.fromHtml(obj.getSong_name()) + " - " + append_header_title;
                        String share_content = Html.fromHtml(append_footer_title).toString();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, share_title + "\n\n" + share_content + "\n\nhttps://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                        showInterstitialAd();
                        return true;
                    default:
                        break;
                }
                return false;
            });
            popupMenu.show();

            // The database lookup runs after the popup is shown and sets the favorite title in
            // place. An empty result means the song is not yet a favorite.
            databaseHandler = new DatabaseHandler(getActivity());
            List<ItemSong> fav = databaseHandler.getFavRow(obj.getSong_id());
            if (fav.size() == 0) {
                popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_set_favorite);
                charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
            } else {
                // An existing row switches the item to the remove option only when its id matches
                // the tapped song.
                if (fav.get(0).getSong_id().equals(obj.getSong_id())) {
                    popupMenu.getMenu().findItem(R.id.menu_context_favorite).setTitle(R.string.option_unset_favorite);
                    charSequence = popupMenu.getMenu().findItem(R.id.menu_context_favorite).getTitle();
                }
            }
        });
    }


    /**
     * Always hides the progress bar. It then shows either the list or the empty layout, depending
     * only on whether itemSongs has any entries.
     */
    public void setEmpty() {
        progressBar.setVisibility(View.GONE);
        if (itemSongs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            lyt_empty.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            lyt_empty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void setupToolbar() {
        toolbar.setTitle(getResources().getString(R.string.menu_search));
        toolbar.setTitleTextAppearance(getContext(), R.style.RobotoTextViewStyle);
        mainActivity.setSupportActionBar(toolbar);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow pops this fragment off the back stack at once, returning to
            // the previous screen.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SongTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Clearing the list before the request ensures results from an earlier query never mix
            // with the new ones.
            itemSongs.clear();
            lyt_empty.setVisibility(View.GONE);
            lyt_failed.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... url) {
            // Runs on a background thread. The first URL argument is the full search URL built by
            // searchAction.
            return JSONParser.okHttpGET(url[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // When the fragment is no longer attached, the response is dropped and no views are
            // touched.
            if (getActivity() != null) {
                if (response != null && response.length() != 0) {
                    try {
                        JSONObject mainJson = new JSONObject(response);
                        // The response must be an object holding a "search_result" array. If it is
                        // missing, getJSONArray throws and control goes to the catch below.
                        JSONArray jsonArray = mainJson.getJSONArray("search_result");
                        ItemSong objItem;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objJson = jsonArray.getJSONObject(i);

                            // getString throws when any of these twelve keys is absent. Songs
                            // parsed before the failing entry stay in the list.
                            final String songId = objJson.getString("song_id");
                            final String songName = objJson.getString("song_name");
                            final String songArtist = objJson.getString("song_artist");
                            final String songImage = objJson.getString("song_image");
                            final String songUrl = objJson.getString("song_url");
                            final String songYear = objJson.getString("song_year");
                            final String songGenre = objJson.getString("song_genre");
                            final String songLabel = objJson.getString("song_label");
                            final String songWriter = objJson.getString("song_writer");
                            final String songDuration = objJson.getString("song_duration");
                            final String songLyrics = objJson.getString("song_lyrics");
                            final String albumName = objJson.getString("album_name");

                            objItem = new ItemSong(songId, songName, songArtist, songImage, songUrl, songYear,
                                    songGenre, songLabel, songWriter, songDuration, songLyrics, albumName);
                            itemSongs.add(objItem);
                        }
                        // This only sets a default. setEmpty, called from setAdapterToRecyclerView
                        // just below, hides the empty layout again whenever at least one song was
                        // parsed.
                        lyt_empty.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        lyt_failed.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }
                    // Runs after both success and a parse error, so the list and its listeners
                    // always reflect whatever was added.
                    setAdapterToRecyclerView();
                    addFavorite();
                } else {
                    // For an empty or null response the adapter is not rebuilt. Only the spinner
                    // is removed and the empty layout is shown.
                    progressBar.setVisibility(View.GONE);
                    lyt_empty.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public static void hideKeyboard(Context context) {
        try {
            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (((Activity) context).getCurrentFocus() != null && ((Activity) context).getCurrentFocus().getWindowToken() != null)
                ((InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            // A context that is not an Activity fails the cast and is only logged, so the search
            // still proceeds.
            e.printStackTrace();
        }
    }

    public static void showKeyboard(Context ctx) {
        InputMethodManager iMgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, opening it when it is closed.
        iMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
    }

    public void setupAds() {
        Appodeal.show(getActivity(), Appodeal.BANNER_VIEW);
    }

    private void showInterstitialAd() {
        // Both values default to 0 when unset. With an interval of 0, every qualifying action
        // shows an interstitial as soon as one is loaded.
        int count = sharedPreferences.getInt("ads_counter", 0);
        int adInterval = sharedPreferences.getInt("ads_interval", 0);

        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)){
            // Example with an interval of 3: the counter goes 0→1→2→3 over three actions, and on
            // the fourth (count 3 ≥ 3) the ad shows and the counter resets to 0. The counter only
            // changes while an interstitial is loaded.
            if (count >= adInterval){
                Appodeal.show(getActivity(), Appodeal.INTERSTITIAL);
                sharedPreferences.edit().putInt("ads_counter", 0).apply();
            } else {
                sharedPreferences.edit().putInt("ads_counter", count+1).apply();
            }
        }
        else {
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }
        // Logs the counter value as it was read, before any update made above.
        Log.d("eeee", "count: " + count);
    }
}
