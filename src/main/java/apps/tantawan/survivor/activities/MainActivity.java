/*
 * Runs the app's main screen: a navigation drawer that puts list fragments into one container, and
 * a sliding bottom panel that shows the current song with play, skip, seek, volume, favorite,
 * sleep-timer, share, lyrics and metadata controls. Playback goes through RadioPlayerService: the
 * activity writes the chosen index and source flag into the static fields of Constant, then starts
 * the service with a play, toggle, next, previous or stop action. The song list, current position,
 * player and playing flag are static state in Constant, and most handlers here read the song at
 * Constant.item_radio.get(Constant.position). Public methods such as changePlayPause, setBuffer,
 * changeText and seekBarUpdate redraw the panel from a given state. Favorites go to a local
 * database, the sleep timer to an alarm plus preference values, and most taps also feed a counter
 * that paces interstitial ads.
 */
package apps.tantawan.survivor.activities;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Slide;

import apps.tantawan.survivor.Config;
import apps.tantawan.survivor.R;
import apps.tantawan.survivor.fragments.FragmentFavorite;
import apps.tantawan.survivor.fragments.FragmentSong;
import apps.tantawan.survivor.fragments.FragmentTabLayout;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.services.RadioPlayerService;
import apps.tantawan.survivor.utils.AppBarLayoutBehavior;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.DatabaseHandler;
import apps.tantawan.survivor.utils.SharedPref;
import apps.tantawan.survivor.utils.SleepTimeReceiver;
import apps.tantawan.survivor.utils.StatusBarView;
import apps.tantawan.survivor.utils.Tools;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.appodeal.ads.Appodeal;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.labo.kaji.relativepopupwindow.RelativePopupWindow;
import com.makeramen.roundedimageview.RoundedImageView;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Registers itself as the drawer's item listener in onCreate, so every drawer tap arrives at
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    SlidingUpPanelLayout slidingUpPanelLayout;
    /**
     * Becomes true when the panel reaches fully open and false when it is fully closed. During a
     * slide it picks which fade branch runs. It starts as false, so unboxing it in onPanelSlide
     * never meets null.
     */
    Boolean isExpand = false;
    View lyt_music_screen;
    StatusBarView statusBarView;
    ImageView img_music_background;
    EqualizerView equalizerView;
    ProgressBar progressBar, progressBarCollapse;
    SeekBar seek_bar_song;
    ImageButton img_share, img_timer, img_lyrics, img_previous, img_previous_expand, img_next, img_next_expand, img_play, img_collapse, img_volume;
    ImageButton img_favorite, img_metadata;
    RoundedImageView img_player;
    TextView txt_song;
    TextView txt_name, txt_radio_expand, txt_song_expand, txt_radio_music_song, txt_duration, txt_total_duration;
    FloatingActionButton fab_play_expand;
    ImageView img_radio;
    LinearLayout lyt_player_expand, lyt_play_collapse, lyt_collapse_color;
    RelativeLayout lyt_collapse, lyt_seek_bar, lyt_expand;

    Tools tools;
    SharedPreferences sharedPreferences;

    /**
     * Bundle key under which onSaveInstanceState stores selectedIndex and from which onCreate
     * reads it back to check a drawer item.
     */
    private static final String SELECTED_TAG = "selected_index";
    /**
     * Static, so the value outlives a single activity instance. In this class it is only ever
     * assigned COLLAPSING_TOOLBAR (0), so a recreated activity checks drawer menu item 0.
     */
    private static int selectedIndex;
    private DrawerLayout drawerLayout;
    NavigationView navigationView;
    ActionBarDrawerToggle actionBarDrawerToggle;
    private static final int COLLAPSING_TOOLBAR = 0;
    private static final String COLLAPSING_TOOLBAR_FRAGMENT_TAG = "";
    /**
     * Assigned in initComponent and used by drawer navigation and back handling. The local of the
     * same name in onCreate hides it only inside that block.
     */
    FragmentManager fragmentManager;
    DatabaseHandler databaseHandler;
    SharedPref sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Setup Appodeal banner view **/
        Appodeal.setBannerViewId(R.id.appodealBannerView);
        // The banner view id is registered above before this layout is inflated, and setupAds
        // later shows the banner in that view.
        setContentView(R.layout.activity_main);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        /** Sets the Behavior class to our AppBarLayout **/
        AppBarLayout appBarLayout = findViewById(R.id.tab_appbar_layout);
        // The cast holds only while the app bar's direct parent is a CoordinatorLayout; any other
        // parent makes it throw ClassCastException at startup.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        layoutParams.setBehavior(new AppBarLayoutBehavior());

        // Static flag that other code can read to learn whether the main screen exists. onDestroy
        // sets it back to false.
        Constant.is_app_open = true;
        databaseHandler = new DatabaseHandler(this);
        sharedPref = new SharedPref(this);
        sharedPref.setCheckSleepTime();
        // tools, sharedPref and databaseHandler must exist before initComponent, because its
        // offline check, click handlers and setIfPlaying use them.
        tools = new Tools(this);

        /** Navigation Drawer setup **/
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        // On recreation, the FragmentManager restores the fragments itself, so the tab fragment is
        // added only on a fresh start. The saved index marks the drawer item.
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing, so an absent value still checks the
            // first drawer item.
            navigationView.getMenu().getItem(savedInstanceState.getInt(SELECTED_TAG)).setChecked(true);
        } else {
            selectedIndex = COLLAPSING_TOOLBAR;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Added without addToBackStack, so this fragment is the base layer that loadFrag's
            // pops and the back button return to.
            fragmentTransaction.add(R.id.fragment_container, new FragmentTabLayout(), COLLAPSING_TOOLBAR_FRAGMENT_TAG);
            fragmentTransaction.commit();
        }

        statusBarView = findViewById(R.id.statusBar);

        // Order matters: the banner is shown into the view registered above, initComponent binds
        // views that setIfPlaying then fills, and validate last fires a network request whose
        // answer may close the screen.
        setupAds();
        initComponent();
        validate();
    }

    /**
     * Binds every view of the player panel, fills it for the offline case, syncs it with a running
     * service through setIfPlaying, then wires the listeners. Must run after setContentView,
     * because each findViewById here looks up the inflated layout.
     */
    public void initComponent() {
        fragmentManager = getSupportFragmentManager();
        slidingUpPanelLayout = findViewById(R.id.sliding_layout);
        lyt_music_screen = findViewById(R.id.layout_music_player);
        img_music_background = findViewById(R.id.img_music_background);
        equalizerView = findViewById(R.id.equalizer_view);
        progressBar = findViewById(R.id.progress_bar);
        progressBarCollapse = findViewById(R.id.progress_bar_collapse);
        seek_bar_song = findViewById(R.id.seek_bar_song);
        img_share = findViewById(R.id.img_share);
        img_lyrics = findViewById(R.id.img_lyrics);
        img_metadata = findViewById(R.id.img_metadata);
        img_timer = findViewById(R.id.img_timer);
        img_player = findViewById(R.id.img_cover_small);
        img_previous = findViewById(R.id.img_player_previous);
        img_previous_expand = findViewById(R.id.img_previous_expand);
        img_next = findViewById(R.id.img_player_next);
        img_next_expand = findViewById(R.id.img_next_expand);
        img_play = findViewById(R.id.img_player_play);
        img_favorite = findViewById(R.id.img_favorite);
        img_volume = findViewById(R.id.img_volume);
        img_collapse = findViewById(R.id.img_collapse);
        txt_name = findViewById(R.id.txt_radio_name);
        txt_song = findViewById(R.id.txt_metadata);
        fab_play_expand = findViewById(R.id.fab_play);
        img_radio = findViewById(R.id.img_cover_large);
        txt_radio_expand = findViewById(R.id.txt_radio_name_expand);
        txt_radio_music_song = findViewById(R.id.txt_radio_music_expand);
        txt_song_expand = findViewById(R.id.txt_metadata_expand);
        txt_duration = findViewById(R.id.txt_song_duration);
        txt_total_duration = findViewById(R.id.txt_total_duration);
        lyt_player_expand = findViewById(R.id.lyt_player_expand);
        lyt_play_collapse = findViewById(R.id.lyt_play_collapse);
        lyt_seek_bar = findViewById(R.id.lyt_song_seek_bar);
        lyt_collapse = findViewById(R.id.lyt_collapse);
        lyt_collapse_color = findViewById(R.id.lyt_collapse_color);
        lyt_expand = findViewById(R.id.ll_expand);
        // The expanded header starts transparent, and onPanelSlide raises its alpha with the slide
        // offset.
        lyt_expand.setAlpha(0f);

        // With no network both title lines show the no-tracks text and the seek row is hidden.
        // setIfPlaying runs next, and when a song is listed changeText overwrites these texts and
        // shows the seek row again.
        if (!tools.isNetworkAvailable()) {
            txt_name.setText(getResources().getString(R.string.no_tracks));
            txt_radio_expand.setText(getResources().getString(R.string.no_tracks));
            txt_song.setText(getResources().getString(R.string.internet_not_connected));
            txt_song_expand.setText(getResources().getString(R.string.internet_not_connected));
            lyt_seek_bar.setVisibility(View.GONE);
        }

        setIfPlaying();
        // Tints the seek bar's track white so it reads on the panel's background.
        seek_bar_song.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        seek_bar_song.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens only when the finger lifts, not during the drag. The bar's 0–100
                // progress is mapped to a position through Tools.getSeekFromPercentage, against
                // the song's total time from Tools.calculateTime on its duration text. Any
                // exception, such as an empty list or a player not yet created, is caught and
                // printed, and the player then stays where it was.
                int progress = seekBar.getProgress();
                try {
                    int finalTime = Tools.calculateTime(Constant.item_radio.get(Constant.position).getSong_duration());
                    int currentPosition = (int) Tools.getSeekFromPercentage(progress, finalTime);
                    Constant.simpleExoPlayer.seekTo(currentPosition);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Tapping the collapsed header opens the panel. If a song is listed, it also hides the
        // lyrics button when that song's lyrics text is empty.
        lyt_collapse.setOnClickListener(v -> {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            if (Constant.item_radio.size() > 0)
                showSongLyrics(Constant.item_radio.get(Constant.position).getSong_lyrics());
        });
        lyt_expand.setOnClickListener(v -> {

        });
        // Limits dragging to the collapsed header, so touches on the open player's controls don't
        // move the panel.
        slidingUpPanelLayout.setDragView(lyt_collapse);
        slidingUpPanelLayout.setShadowHeight(0);
        slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Offset 0 means fully closed and 1 fully open. In between, both headers
                // cross-fade: at offset 0.3 the expanded header has alpha 0.3 and the collapsed
                // one 0.7. The first branch brings back the collapsed header that full opening
                // removed, and the second brings back the expanded header that full closing
                // removed.
                if (slideOffset == 0) {
                    isExpand = false;
                    lyt_expand.setVisibility(View.GONE);
                } else if (slideOffset > 0 && slideOffset < 1) {
                    if (isExpand) {
                        lyt_collapse.setVisibility(View.VISIBLE);
                        lyt_expand.setAlpha(slideOffset);
                        lyt_collapse.setAlpha(1 - slideOffset);
                    } else {
                        lyt_expand.setVisibility(View.VISIBLE);
                        lyt_expand.setAlpha(0 + slideOffset);
                        lyt_collapse.setAlpha(1 - slideOffset);
                    }
                } else {
                    // Offset 1: the panel is fully open, so the collapsed header leaves the layout
                    // and no longer takes touches.
                    isExpand = true;
                    lyt_collapse.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    Log.d("INFO", "Do nothing");
                }
            }
        });
        // Three outcomes. With no network a toast shows. While the title still equals the app
        // name, the no-selection toast shows. Otherwise clickPlay runs with the index and source
        // flag already stored in Constant. Only the last path counts toward the interstitial
        // pacing.
        img_play.setOnClickListener(v -> {
            if (!tools.isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            } else if (txt_name.getText().equals(getString(R.string.app_name))) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.no_radio_selected), Toast.LENGTH_SHORT).show();
            } else {
                clickPlay(Constant.position, Constant.radio_type);
                showInterstitialAd();
            }
        });
        // Same guards and actions as the mini player's play button, for the expanded panel's
        // button.
        fab_play_expand.setOnClickListener(v -> {
            if (!tools.isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
            } else if (txt_name.getText().equals(getString(R.string.app_name))) {
                Toast.makeText(MainActivity.this, getResources().getString(R.string.no_radio_selected), Toast.LENGTH_SHORT).show();
            } else {
                clickPlay(Constant.position, Constant.radio_type);
                showInterstitialAd();
            }
        });
        // Next and previous exist in both the collapsed and the expanded layout. Each pair calls
        // togglePlayPosition with the same direction.
        img_next.setOnClickListener(v -> {
            togglePlayPosition(true);
            showInterstitialAd();
        });
        img_next_expand.setOnClickListener(v -> {
            togglePlayPosition(true);
            showInterstitialAd();
        });
        img_previous.setOnClickListener(v -> {
            togglePlayPosition(false);
            showInterstitialAd();
        });
        img_previous_expand.setOnClickListener(v -> {
            togglePlayPosition(false);
            showInterstitialAd();
        });
        // With a timer already running, the countdown dialog with its stop button opens. Otherwise
        // the minute picker opens to set a new timer.
        img_timer.setOnClickListener(v -> {
            if (sharedPref.getIsSleepTimeOn()) {
                openTimeDialog();
            } else {
                openTimeSelectDialog();
            }
            showInterstitialAd();
        });
        // Passes the current item's fields as extras. Nothing happens when there is no network or no song.
        img_lyrics.setOnClickListener(v -> {
            if (tools.isNetworkAvailable() && Constant.item_radio.size() > 0) {
                Intent intent = new Intent(MainActivity.this, ActivityLyrics.class);
                intent.putExtra("song_name", Constant.item_radio.get(Constant.position).getSong_name());
                intent.putExtra("song_lyrics", Constant.item_radio.get(Constant.position).getSong_lyrics());
                intent.putExtra("song_writer", Constant.item_radio.get(Constant.position).getSong_writer());
                intent.putExtra("song_image", Constant.item_radio.get(Constant.position).getSong_image());
                startActivity(intent);
                showInterstitialAd();
            }
        });
        // Sends the current song's descriptive fields to the metadata screen, under the extra keys
        // that screen reads.
        img_metadata.setOnClickListener(v -> {
            if (tools.isNetworkAvailable() && Constant.item_radio.size() > 0) {
                Intent intent = new Intent(MainActivity.this, ActivityMetadata.class);
                intent.putExtra("song_year", Constant.item_radio.get(Constant.position).getSong_year());
                intent.putExtra("song_label", Constant.item_radio.get(Constant.position).getSong_label());
                intent.putExtra("song_image", Constant.item_radio.get(Constant.position).getSong_image());
                intent.putExtra("song_url", Constant.item_radio.get(Constant.position).getSong_url());
                intent.putExtra("song_duration", Constant.item_radio.get(Constant.position).getSong_duration());
                intent.putExtra("song_title", Constant.item_radio.get(Constant.position).getSong_name());
                intent.putExtra("song_album", Constant.item_radio.get(Constant.position).getAlbum_name());
                intent.putExtra("song_genre", Constant.item_radio.get(Constant.position).getSong_genre());
                intent.putExtra("song_writer", Constant.item_radio.get(Constant.position).getSong_writer());
                startActivity(intent);
                showInterstitialAd();
            }
        });
        // Html.fromHtml strips markup from the song name and from the share template. The text
        // becomes "name - app name", a blank line, the template, a blank line and a store link
        // built from this package name. Nothing happens with an empty list.
        img_share.setOnClickListener(v -> {
            if (Constant.item_radio.size() > 0) {
                String song_title = Html.fromHtml(Constant.item_radio.get(Constant.position).getSong_name()).toString() + " - " + getResources().getString(R.string.app_name);
                String share_content = Html.fromHtml(getResources().getString(R.string.share_content)).toString();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, song_title + "\n\n" + share_content + "\n\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
                intent.setType("text/plain");
                startActivity(intent);
                showInterstitialAd();
            }
        });
        // Closes the panel from the expanded view's button, the counterpart of tapping the
        // collapsed header.
        img_collapse.setOnClickListener(v -> {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            showInterstitialAd();
        });
        // Opens the volume popup anchored to this button.
        img_volume.setOnClickListener(v -> {
            changeVolume();
            showInterstitialAd();
        });
        // Only acts when a network is available and a song is listed, although the ad check runs in every case. With no
        // stored row for the current song id, the song is added and the star filled. If the first
        // stored row has the same id, the song is removed and the star outlined.
        img_favorite.setOnClickListener(v -> {
            showInterstitialAd();
            if (tools.isNetworkAvailable() && Constant.item_radio.size() > 0) {
                // Looks up stored favorite rows by the current song's id, and the size of the
                // result chooses add or remove.
                List<ItemSong> fav = databaseHandler.getFavRow(Constant.item_radio.get(Constant.position).getSong_id());
                if (fav.size() == 0) {
                    databaseHandler.AddtoFavorite(new ItemSong(Constant.item_radio.get(Constant.position).getSong_id(), Constant.item_radio.get(Constant.position).getSong_name(), Constant.item_radio.get(Constant.position).getSong_artist(), Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_url(), Constant.item_radio.get(Constant.position).getSong_year(), Constant.item_radio.get(Constant.position).getSong_genre(), Constant.item_radio.get(Constant.position).getSong_label(), Constant.item_radio.get(Constant.position).getSong_writer(), Constant.item_radio.get(Constant.position).getSong_duration(), Constant.item_radio.get(Constant.position).getSong_lyrics(), Constant.item_radio.get(Constant.position).getAlbum_name()));
                    Toast.makeText(getApplicationContext(), getString(R.string.favorite_added), Toast.LENGTH_SHORT).show();
                    img_favorite.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_star_white));
                } else {
                    // Only the first returned row is compared. A removal needs its id to equal the
                    // current song's id, otherwise nothing changes.
                    if (fav.get(0).getSong_id().equals(Constant.item_radio.get(Constant.position).getSong_id())) {
                        databaseHandler.RemoveFav(new ItemSong(Constant.item_radio.get(Constant.position).getSong_id()));
                        Toast.makeText(getApplicationContext(), getString(R.string.favorite_removed), Toast.LENGTH_SHORT).show();
                        img_favorite.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_star_outline));
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves selectedIndex so onCreate can re-check the same drawer item after recreation.
        outState.putInt(SELECTED_TAG, selectedIndex);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.drawer_timer:
                openTimeSelectDialog();
                showInterstitialAd();
                return false;
            case R.id.drawer_recent:
                // A new tab fragment goes on top through loadFrag under the tag "", and that tag
                // is what onBackPressed later reads for the toolbar title.
                loadFrag(new FragmentTabLayout(), fragmentManager, "");
                drawerLayout.closeDrawer(GravityCompat.START);
                hideKeyboard();
                showInterstitialAd();
                return false;
            case R.id.drawer_favorite:
                FragmentFavorite fragmentFavorite = new FragmentFavorite();
                // The favorites list slides in from the end edge and out toward the start edge.
                fragmentFavorite.setEnterTransition(new Slide(GravityCompat.END));
                fragmentFavorite.setExitTransition(new Slide(GravityCompat.START));
                loadFrag(fragmentFavorite, fragmentManager, "Favorite");
                drawerLayout.closeDrawer(GravityCompat.START);
                hideKeyboard();
                showInterstitialAd();
                return false;
            case R.id.drawer_rate:
                String appName = getPackageName();
                try {
                    // Tries the store app's market scheme first. If no app handles it,
                    // ActivityNotFoundException falls back to the web address of the same listing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
                }
                hideKeyboard();
                showInterstitialAd();
                return false;
            case R.id.drawer_feedback:
                Intent intent = new Intent(MainActivity.this, ActivityFeedback.class);
                // The "song_from" extra tells the feedback screen where it was opened from.
                intent.putExtra("song_from", "feedback");
                startActivity(intent);
                showInterstitialAd();
                return false;
            case R.id.drawer_share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                showInterstitialAd();
                return true;
        }
        return false;
    }

    /**
     * Links the drawer to a toolbar supplied by the caller, so the toolbar's navigation icon opens
     * and closes it. syncState after adding the listener makes the icon match the drawer's current
     * state. The overridden open and close callbacks only call super.
     */
    public void setupNavigationDrawer(Toolbar toolbar) {
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * Queues one pop for each back-stack entry, then queues a transaction that adds the new
     * fragment on top and records it under tag. The queued operations run in order, so with 2
     * entries both pops happen before the add and the stack ends with only the new entry above the
     * base fragment from onCreate. The fragment is added, not replaced, so the base fragment stays
     * beneath it.
     */
    public void loadFrag(Fragment fragment, FragmentManager fm, String tag) {
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; ++i) {
            fm.popBackStack();
        }
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(R.id.fragment_container, fragment);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * true sends ACTION_NEXT and false ACTION_PREVIOUS. If no service singleton exists yet, one is
     * created and initialised with the current song first, so the service has a station to step
     * from. With an empty list nothing happens.
     */
    private void togglePlayPosition(Boolean nextOrPrevious) {
        if (Constant.item_radio.size() > 0) {
            if (RadioPlayerService.getInstance() == null)
                RadioPlayerService.createInstance().initialize(this, Constant.item_radio.get(Constant.position));

            Intent intent = new Intent(this, RadioPlayerService.class);
            if (nextOrPrevious) {
                intent.setAction(RadioPlayerService.ACTION_NEXT);
            } else {
                intent.setAction(RadioPlayerService.ACTION_PREVIOUS);
            }
            this.startService(intent);
        }
    }

    /**
     * Stores the index and source flag in Constant, then picks the action. With no service
     * singleton, one is created, initialised with the song and sent PLAY. If the service has no
     * playing station, or a station with another id, it is re-initialised with the song and sent
     * PLAY. The same id sends TOGGLE. Example: with id "7" playing, tapping "7" toggles pause and
     * tapping "9" starts "9". position must be a valid index in Constant.item_radio.
     */
    public void clickPlay(int position, Boolean radioFromLocal) {
        Constant.radio_type = radioFromLocal;
        Constant.position = position;
        ItemSong currentRadio = Constant.item_radio.get(Constant.position);
        Intent intent = new Intent(this, RadioPlayerService.class);
        if (RadioPlayerService.getInstance() != null) {
            if (RadioPlayerService.getInstance().getPlayingRadioStation() != null) {
                if (!currentRadio.getSong_id().equals(RadioPlayerService.getInstance().getPlayingRadioStation().getSong_id())) {
                    RadioPlayerService.getInstance().initialize(this, currentRadio);
                    intent.setAction(RadioPlayerService.ACTION_PLAY);
                } else {
                    intent.setAction(RadioPlayerService.ACTION_TOGGLE);
                }
            } else {
                RadioPlayerService.getInstance().initialize(this, currentRadio);
                intent.setAction(RadioPlayerService.ACTION_PLAY);
            }
        } else {
            RadioPlayerService.createInstance().initialize(this, currentRadio);
            intent.setAction(RadioPlayerService.ACTION_PLAY);
        }
        // Each branch ends here: the chosen action reaches the service through onStartCommand by
        // way of startService.
        this.startService(intent);
    }

    /**
     * Records the flag in Constant.is_playing before redrawing, because changeText reads it. When
     * playing, the texts and star come from the service's current station and need a live service
     * instance. If the station is null, only the flag changes. When paused, the list item at the
     * current position is used if one exists, and the play icons and still equaliser are shown in
     * every paused case.
     */
    public void changePlayPause(Boolean isPlay) {
        Constant.is_playing = isPlay;
        if (isPlay) {
            ItemSong currentRadio = RadioPlayerService.getInstance().getPlayingRadioStation();
            if (currentRadio != null) {
                changeText(currentRadio);
                changeFav(currentRadio);
                img_play.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_pause_white));
                fab_play_expand.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_pause_white));
                equalizerView.animateBars();
            }
        } else {
            if (Constant.item_radio.size() > 0) {
                changeText(Constant.item_radio.get(Constant.position));
                changeFav(Constant.item_radio.get(Constant.position));
            }
            img_play.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_play_arrow_white));
            fab_play_expand.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_play_arrow_white));
            equalizerView.stopBars();
        }
    }

    public void changeFav(ItemSong radio) {
        checkFav(radio.getSong_id());
    }

    /**
     * A filled star when the database holds the id as a favorite, an outline star otherwise.
     */
    public void checkFav(String id) {
        if (databaseHandler.checkFav(id)) {
            img_favorite.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_white));
        } else {
            img_favorite.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_outline));
        }
    }

    /**
     * The title and subtitle are written several times: changeSongName first puts
     * Constant.metadata in the subtitle and the list item's name in the title, then the switch
     * replaces the subtitle with year and album, and the title is finally set from radio. Artwork
     * comes from the list item at Constant.position, while duration, year and album come from
     * radio.
     */
    public void changeText(ItemSong radio) {
        changeSongName(Constant.metadata, Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
        txt_song.setVisibility(View.VISIBLE);
        txt_song_expand.setVisibility(View.VISIBLE);
        img_timer.setVisibility(View.VISIBLE);
        lyt_seek_bar.setVisibility(View.VISIBLE);
        // The song list adapter is static, so it is refreshed here to redraw which row is current,
        // if the list screen has created it.
        if (FragmentSong.adapterRadio != null) {
            FragmentSong.adapterRadio.notifyDataSetChanged();
        }
        txt_total_duration.setText(radio.getSong_duration());
        // Clears the expanded music line on every change, so no text from the previous song
        // remains.
        txt_radio_music_song.setText("");

        /** Change Tracks Album Metadata if they had no static names come from server. **/
        // get the shared prefs
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from the default preferences with defaults 0 and "", so with nothing stored no
        // title matches the tab-3 branch and missing compilation values give " - ".
        int current_tab = settings.getInt("key_current_tab", 0);
        String compilation_year = settings.getString("key_compilation_year", "");
        String compilation_album = settings.getString("key_compilation_album", "");
        String title = radio.getSong_name();

        // Three exact titles get fixed year-and-album text, unless the stored tab equals 3, where
        // the stored compilation values are shown instead. Example: tab 3, year "1990" and album
        // "Hits" give "1990 - Hits". Any other title shows radio's year, " - " and album name.
        switch (title) {
            case "Burning Heart":
                if (current_tab == 3) {
                    txt_song.setText(compilation_year + " - " + compilation_album);
                    txt_song_expand.setText(compilation_year + " - " + compilation_album);
                } else {
                    txt_song.setText("1985 - Rocky IV soundtrack");
                    txt_song_expand.setText("1985 - Rocky IV soundtrack");
                }
                break;
            case "The Moment of Truth":
                if (current_tab == 3) {
                    txt_song.setText(compilation_year + " - " + compilation_album);
                    txt_song_expand.setText(compilation_year + " - " + compilation_album);
                } else {
                    txt_song.setText("1984 - The Karate Kid soundtrack");
                    txt_song_expand.setText("1984 - The Karate Kid soundtrack");
                }
                break;
            case "Rebel Girl":
                if (current_tab == 3) {
                    txt_song.setText(compilation_year + " - " + compilation_album);
                    txt_song_expand.setText(compilation_year + " - " + compilation_album);
                } else {
                    txt_song.setText("1981 - Non-album single");
                    txt_song_expand.setText("1981 - Non-album single");
                }
                break;
            default:
                txt_song.setText(radio.getSong_year() + " - " + radio.getAlbum_name());
                txt_song_expand.setText(radio.getSong_year() + " - " + radio.getAlbum_name());
                break;
        }

        // The title is set from radio after the switch, so it is the final value on both title
        // views.
        txt_name.setText(radio.getSong_name());
        txt_radio_expand.setText(radio.getSong_name());

        if (!Constant.is_playing) {
            switch (title) {
                case "Burning Heart":
                    if (current_tab == 3) {
                        txt_song.setText(compilation_year + " - " + compilation_album);
                        txt_song_expand.setText(compilation_year + " - " + compilation_album);
                    } else {
                        txt_song.setText("1985 - Rocky IV soundtrack");
                        txt_song_expand.setText("1985 - Rocky IV soundtrack");
                    }
                    break;
                case "The Moment of Truth":
                    if (current_tab == 3) {
                        txt_song.setText(compilation_year + " - " + compilation_album);
                        txt_song_expand.setText(compilation_year + " - " + compilation_album);
                    } else {
                        txt_song.setText("1984 - The Karate Kid soundtrack");
                        txt_song_expand.setText("1984 - The Karate Kid soundtrack");
                    }
                    break;
                case "Rebel Girl":
                    if (current_tab == 3) {
                        txt_song.setText(compilation_year + " - " + compilation_album);
                        txt_song_expand.setText(compilation_year + " - " + compilation_album);
                    } else {
                        txt_song.setText("1981 - Non-album single");
                        txt_song_expand.setText("1981 - Non-album single");
                    }
                    break;
                default:
                    txt_song.setText(radio.getSong_year() + " - " + radio.getAlbum_name());
                    txt_song_expand.setText(radio.getSong_year() + " - " + radio.getAlbum_name());
                    break;
            }
        }
        // Loads the list item's artwork into both cover views.
        loadSongDetails(Constant.item_radio.get(Constant.position).getSong_image());
    }

    /**
     * Stores song_artist in the static Constant.metadata so later calls can reuse it. Sets both
     * title views to name and both subtitle views to song_artist, then loads the artwork named by
     * url.
     */
    public void changeSongName(String song_artist, String url, String name) {
        Constant.metadata = song_artist;
        txt_name.setText(name);
        txt_radio_expand.setText(name);
        txt_song.setText(song_artist);
        txt_song_expand.setText(song_artist);
        loadSongDetails(url);
    }

    /**
     * An empty lyrics string hides the lyrics button and anything else shows it. The argument must
     * not be null, since equals is called on it.
     */
    public void showSongLyrics(String lyrics) {
        if (lyrics.equals(""))
            img_lyrics.setVisibility(View.GONE);
        else
            img_lyrics.setVisibility(View.VISIBLE);
    }

    /**
     * Same rule for the metadata button: an empty string hides it and any other value shows it.
     * The argument must not be null.
     */
    public void showSongMetadata(String metadata) {
        if (metadata.equals(""))
            img_metadata.setVisibility(View.GONE);
        else
            img_metadata.setVisibility(View.VISIBLE);
    }

    /**
     * Both cover views load the same address: the admin panel base URL, "/upload/", then the file
     * name given. The large cover gets 8 dp rounded corners. The small one is resized to the row
     * image dimension and center-cropped. Each shows the placeholder artwork until its load
     * finishes.
     */
    public void loadSongDetails(String url) {
        Transformation transformation = new RoundedTransformationBuilder()
                .cornerRadiusDp(8)
                .oval(false)
                .build();
        Picasso.get().load(Config.ADMIN_PANEL_URL + "/upload/" + url)
                .placeholder(R.drawable.ic_artwork)
                .transform(transformation)
                .into(img_radio);
        Picasso.get().load(Config.ADMIN_PANEL_URL + "/upload/" + url)
                .placeholder(R.drawable.ic_artwork)
                .resizeDimen(R.dimen.img_row_radio, R.dimen.img_row_radio)
                .centerCrop()
                .into(img_player);
    }

    /**
     * When a service singleton exists, it is first pointed at this activity through
     * initNewContext, then the panel is redrawn from its playing state and the seek loop starts.
     * Without a service, the paused state is drawn.
     */
    public void setIfPlaying() {
        if (RadioPlayerService.getInstance() != null) {
            RadioPlayerService.initNewContext(this);
            changePlayPause(RadioPlayerService.getInstance().isPlaying());
            // seekbar update
            seekBarUpdate();
        } else {
            changePlayPause(false);
        }
    }

    /**
     * Drives the one-second seek bar loop. Both handlers are created during field setup on the
     * main thread, so their posts run there.
     */
    private Handler seekHandler = new Handler();
    //Handler to update UI timer, progress bar etc,.
    Handler handler = new Handler();

    /**
     * Wraps seekBarUpdate for posting, and catches anything it throws so a failed tick cannot
     * crash the looper.
     */
    private Runnable run = () -> {
        try {
            seekBarUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Each tick sets the bar from the player's position against the song's total time, shows the
     * elapsed time, and uses the buffered percentage as secondary progress. While the service
     * reports playing, any queued tick is removed before a new one is posted one second later, so
     * at most one is pending. Once paused, nothing is reposted and the loop stops until something
     * calls this again. An exception also ends the loop for that round.
     */
    public void seekBarUpdate() {
        try {
            seek_bar_song.setProgress(Tools.getProgressPercentage(Constant.simpleExoPlayer.getCurrentPosition(), Tools.calculateTime(Constant.item_radio.get(Constant.position).getSong_duration())));
            txt_duration.setText(Tools.milliSecondsToTimer(Constant.simpleExoPlayer.getCurrentPosition()));
            Log.e("duration", Tools.milliSecondsToTimer(Constant.simpleExoPlayer.getCurrentPosition()) + "");
            seek_bar_song.setSecondaryProgress(Constant.simpleExoPlayer.getBufferedPercentage());
            if (RadioPlayerService.getInstance().isPlaying()) {
                seekHandler.removeCallbacks(run);
                seekHandler.postDelayed(run, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true shows both spinners and hides both control rows with INVISIBLE, which keeps their space
     * so the panel layout does not shift. false reverses all four.
     */
    public void setBuffer(Boolean show_buffer) {
        if (show_buffer) {
            progressBar.setVisibility(View.VISIBLE);
            lyt_player_expand.setVisibility(View.INVISIBLE);
            progressBarCollapse.setVisibility(View.VISIBLE);
            lyt_play_collapse.setVisibility(View.INVISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            lyt_player_expand.setVisibility(View.VISIBLE);
            progressBarCollapse.setVisibility(View.INVISIBLE);
            lyt_play_collapse.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a popup with a vertical bar whose range is the music stream's maximum volume and
     * whose start value is the current volume. The colours come from the two theme colours in
     * SharedPref. Each change sets the stream volume at once with no flags, so no system volume UI
     * appears. A focusable popup with a background is dismissed by touches outside it.
     */
    public void changeVolume() {
        final RelativePopupWindow popupWindow = new RelativePopupWindow(MainActivity.this);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View popupView = layoutInflater.inflate(R.layout.lyt_volume, null);
        ImageView max = popupView.findViewById(R.id.img_volume_max);
        ImageView min = popupView.findViewById(R.id.img_volume_min);
        max.setColorFilter(Color.BLACK);
        min.setColorFilter(Color.BLACK);
        VerticalSeekBar seekBarVolume = popupView.findViewById(R.id.seek_bar_volume);
        seekBarVolume.getThumb().setColorFilter(sharedPref.getFirstColor(), PorterDuff.Mode.SRC_IN);
        seekBarVolume.getProgressDrawable().setColorFilter(sharedPref.getSecondColor(), PorterDuff.Mode.SRC_IN);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The listener is attached after the initial setProgress, so opening the popup does not
        // write the volume back.
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setContentView(popupView);
        popupWindow.showOnAnchor(img_volume, 1, 0);
    }

    /**
     * Builds a 1 to 120 minute picker in code, starting at 1, and adds it to the dialog's frame.
     * The label follows the thumb while it moves. Set turns the choice into an absolute end time
     * and schedules a one-shot broadcast to SleepTimeReceiver at that moment. Cancel does nothing.
     */
    public void openTimeSelectDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.lyt_dialog_select_time, null);
        dialog.setView(dialogView);

        TextView tv_min = dialogView.findViewById(R.id.txt_minutes);
        tv_min.setText("1 " + getString(R.string.min));
        FrameLayout frameLayout = dialogView.findViewById(R.id.frameLayout);

        IndicatorSeekBar indicatorSeekBar = IndicatorSeekBar
                .with(this)
                .min(1)
                .max(120)
                .progress(1)
                .thumbColor(getResources().getColor(R.color.colorAccent))
                .indicatorColor(sharedPref.getFirstColor())
                .trackProgressColor(sharedPref.getFirstColor())
                .build();
        indicatorSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                tv_min.setText(seekParams.progress + " " + getString(R.string.min));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
            }
        });

        frameLayout.addView(indicatorSeekBar);

        dialog.setPositiveButton(getString(R.string.set), (dialogInterface, which) -> {
            showInterstitialAd();
            // Splits the minutes into zero-padded hours and minutes. Example: 95 gives "01:35" and
            // 5 gives "00:05". tools.convertToMilliSeconds turns that text into a length, and the
            // current wall-clock time is added to get the end time.
            String hours = String.valueOf(indicatorSeekBar.getProgress() / 60);
            String minutes = String.valueOf(indicatorSeekBar.getProgress() % 60);

            if (hours.length() == 1)
                hours = "0" + hours;
            if (minutes.length() == 1)
                minutes = "0" + minutes;

            String setTimer = hours + ":" + minutes;
            long timerInMs = tools.convertToMilliSeconds(setTimer) + System.currentTimeMillis();

            Random random = new Random();
            // Random request code from 0 to 99. It is stored with the end time so openTimeDialog
            // can rebuild the same PendingIntent to cancel it.
            int uniqueId = random.nextInt(100);

            sharedPref.setSleepTime(true, timerInMs, uniqueId);

            Intent intent = new Intent(MainActivity.this, SleepTimeReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), uniqueId, intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // From KitKat on, set may be delayed for batching, so setExact is used there to fire
            // at the chosen minute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, timerInMs, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, timerInMs, pendingIntent);
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> {

        });
        dialog.create().show();
    }

    /**
     * Shows the time left on a running timer. Stop rebuilds the PendingIntent from the same
     * receiver class and the stored request code, which matches the scheduled one, cancels both it
     * and the alarm, then clears the stored timer state. Cancel only closes the dialog.
     */
    public void openTimeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.lyt_dialog_time, null);
        dialog.setView(dialogView);

        TextView tv_time = dialogView.findViewById(R.id.txt_time);

        dialog.setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> {
        });
        dialog.setPositiveButton(getString(R.string.stop), (dialogInterface, which) -> {
            Intent intent = new Intent(MainActivity.this, SleepTimeReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.this, sharedPref.getSleepID(), intent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
            sharedPref.setSleepTime(false, 0, 0);
            showInterstitialAd();
        });

        // The first text is set before the dialog appears. Later ticks continue only while the
        // timer is on and tv_time is shown, so closing the dialog ends the loop.
        updateTimer(tv_time, sharedPref.getSleepTime());

        dialog.show();
    }

    /**
     * Shows the time left as hh:mm:ss and reschedules itself every second while the sleep timer is
     * on and the dialog is shown. Each tick reads the end time again from preferences. For example, 3,725,000 ms left
     * shows "01:02:05". Once the time left is 0 or less, the text is not updated and no new tick
     * is posted.
     */
    private void updateTimer(final TextView timerTextView, long endTime) {
        long timeLeftInMilliseconds = endTime - System.currentTimeMillis();
        if (timeLeftInMilliseconds > 0) {
            timerTextView.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(timeLeftInMilliseconds),
                    TimeUnit.MILLISECONDS.toMinutes(timeLeftInMilliseconds) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(timeLeftInMilliseconds) % TimeUnit.MINUTES.toSeconds(1)));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sharedPref.getIsSleepTimeOn() && timerTextView.isShown()) {
                        updateTimer(timerTextView, sharedPref.getSleepTime());
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sends a GET to Constant.URL_PACKAGE_NAME through the app's shared Volley queue and compares
     * the "package_name" field with this app's fixed package string. A mismatch shows a
     * non-cancelable dialog whose only button finishes the activity. A missing field or a network
     * error is only logged, and the screen stays usable.
     */
    private void validate() {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Constant.URL_PACKAGE_NAME, null,
                response -> {
                    try {
                        String package_name = response.getString("package_name");
                        if ("apps.tantawan.survivor".equals(package_name)) {
                            Log.d("PACKAGE_NAME", "Package Name Validated : " + package_name);
                        } else {
                            // Exit Application
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setTitle(getResources().getString(R.string.msg_oops));
                            builder.setMessage(getResources().getString(R.string.msg_validate));
                            builder.setPositiveButton(getResources().getString(R.string.option_ok), (dialog, which) -> finish());
                            builder.setCancelable(false);
                            builder.show();
                            Log.d("PACKAGE_NAME", "Package Name Refused");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("INFO", "Do Nothing");
                    }

                }, error -> Log.d("INFO", "Do Nothing"));
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (fragmentManager.getBackStackEntryCount() != 0) {
                getSupportActionBar().setTitle(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1).getTag());
                super.onBackPressed();
            } else {
                exitDialog();
            }
        }
    }

    /**
     * Quit finishes the activity and, if the player service is running, sends it ACTION_STOP.
     * Minimize goes to the home screen without finishing. Cancel closes the dialog with no other
     * effect.
     */
    public void exitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog);
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(getResources().getString(R.string.message));
        alertDialog.setPositiveButton(getResources().getString(R.string.quit),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish only schedules the activity to close, so the activity can still
                        // start the service below.
                        finish();

                        if (isServiceRunning(RadioPlayerService.class)) {
                            Intent startIntent = new Intent(MainActivity.this, RadioPlayerService.class);
                            startIntent.setAction(RadioPlayerService.ACTION_STOP);
                            MainActivity.this.startService(startIntent);
                            Log.d("RADIO_SERVICE", "Service Running");
                        } else {
                            Log.d("RADIO_SERVICE", "Service Not Running");
                        }
                    }
                });

        alertDialog.setNegativeButton(getResources().getString(R.string.minimize),
                (dialog, which) -> {
                    minimizeApp();
                }
        );

        alertDialog.setNeutralButton(getResources().getString(R.string.cancel),
                (dialog, which) -> {
                });
        alertDialog.show();
    }

    /**
     * Opens the launcher in a new task. This activity is not finished, so it stays in the back
     * stack with its state.
     */
    public void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onDestroy() {
        // Clears the app-open flag and removes any queued seek tick, so no seek update runs
        // against this activity after it is gone.
        Constant.is_app_open = false;
        seekHandler.removeCallbacks(run);
        super.onDestroy();
    }

    /**
     * Returns true at the first running service whose class name equals the given class's name,
     * and false when none matches.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the window to keep the keyboard hidden. When a focused view with a window token exists,
     * it also hides the open keyboard from that token. Exceptions are printed and ignored.
     */
    public void hideKeyboard() {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if (this.getCurrentFocus() != null && this.getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the banner in the view whose id was registered in onCreate before the layout was set.
     */
    public void setupAds() { /** This is where our Appodeal Ads lies... **/
        Appodeal.show(this, Appodeal.BANNER_VIEW);
    }

    /**
     * Paces interstitials with two values from the default preferences, both defaulting to 0. A
     * loaded ad shows only when the counter has reached the interval, and the counter then resets.
     * Otherwise the counter goes up by one. Example: with interval 3, calls raise it 0→1→2→3 and
     * the fourth call shows the ad. With interval 0, each call with a loaded ad shows one. When no
     * ad is loaded, the counter stays as it is.
     */
    private void showInterstitialAd() { /** This is for showing of Interstitial Ads. **/
        int count = sharedPreferences.getInt("ads_counter", 0);
        int interval = sharedPreferences.getInt("ads_interval", 0);

        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            if (count >= interval) {
                Appodeal.show(this, Appodeal.INTERSTITIAL);
                sharedPreferences.edit().putInt("ads_counter", 0).apply();
            } else {
                sharedPreferences.edit().putInt("ads_counter", count + 1).apply();
            }
        } else {
            Log.d("appodeal", "Interstitial ads wont't load yet.");
        }
        Log.d("eeee", "count: " + count);
    }
}
