/*
 * Plays a list of songs from a remote server inside an Android service and keeps a foreground
 * media notification in step with playback. A play intent runs LoadSong, which shows the buffering
 * state and captions in MainActivity, builds an ExoPlayer source whose data factory reads ICY
 * stream metadata, and prepares the shared player held in Constant.simpleExoPlayer. The player
 * listener builds or refreshes the notification once playback is ready and moves to the next item
 * when a track ends. Notification buttons, the phone-state receiver and other callers all send
 * intents that arrive through onStartCommand. State is shared through static fields and Constant
 * (activity context, current item, Constant.item_radio, Constant.position), so initialize or
 * initNewContext must receive a MainActivity before the service is created.
 */
package apps.tantawan.survivor.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import apps.tantawan.survivor.Config;
import apps.tantawan.survivor.R;
import apps.tantawan.survivor.activities.MainActivity;
import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.utils.Constant;
import apps.tantawan.survivor.utils.SharedPref;
import apps.tantawan.survivor.utils.Tools;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;

import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory;

public class RadioPlayerService extends Service {

    /**
     * Intent actions dispatched by onStartCommand. The notification buttons and the phone-state
     * receiver send these same strings, so changing one value changes every sender and the switch
     * together.
     */
    public static final String ACTION_PLAY = "apps.tantawan.survivor.action.PLAY";
    public static final String ACTION_STOP = "apps.tantawan.survivor.action.STOP";
    public static final String ACTION_TOGGLE = "apps.tantawan.survivor.action.TOGGLE_PLAYPAUSE";
    public static final String ACTION_PREVIOUS = "apps.tantawan.survivor.action.PREVIOUS";
    public static final String ACTION_NEXT = "apps.tantawan.survivor.action.NEXT";

    /**
     * Singleton reference set only by createInstance and cleared by stop; isPlaying reports false
     * whenever it is null, whatever the player is doing.
     */
    private static RadioPlayerService service = null;
    /**
     * Static activity context that every UI callback casts to MainActivity; onCreate also builds
     * its helpers from it, so it must be set before the service starts.
     */
    private static Context context = null;
    private static final int NOTIFICATION_ID = 1;
    static NotificationManager mNotificationManager;
    /**
     * Item whose name, album and URL are used by LoadSong and the first notification; next and
     * previous replace it with the entry at Constant.position.
     */
    static ItemSong itemRadio;
    /**
     * Latest downloaded artwork, written on a background thread by getBitmapFromURL and read in
     * onPostExecute; a failed download leaves the earlier value in place, which is null before the
     * first success.
     */
    Bitmap bitmap;
    RemoteViews smallViews;
    RemoteViews bigViews;
    NotificationCompat.Builder mBuilder;
    MediaSessionCompat mMediaSession;
    ComponentName componentName;
    /**
     * When set, the next ready-and-playing state stops the player instead of showing it, and the
     * flag is cleared so that only one ready state is swallowed.
     */
    private Boolean isCanceled = false;
    /**
     * True only when a focus loss paused playback that was running, so regaining focus resumes it
     * and leaves a pause made by the user alone.
     */
    private Boolean isFocusPaused = false;
    AudioManager mAudioManager;
    LoadSong loadSong;
    SharedPref sharedPref;
    SharedPreferences sharedPreferences;
    Tools tools;

    /**
     * Player callbacks that drive the UI and the notification from ExoPlayer state changes rather
     * than from the calls that requested them.
     */
    Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        // Ready with playWhenReady means audio is actually playing, so this is where buffering
        // ends and the notification first appears; the first time mBuilder is null, so the
        // notification is created, and later ready states only refresh it.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if ((playbackState == Player.STATE_READY) && playWhenReady) {
                if (!isCanceled) {
                    ((MainActivity) context).seekBarUpdate();
                    ((MainActivity) context).setBuffer(false);
                    if (mBuilder == null) createNotification();
                    else updateNotification();
                    changePlayPause(true);
                } else {
                    isCanceled = false;
                    stopExoPlayer();
                }
            }
            // A finished track advances automatically through the same path as the next button,
            // but without the network check that onStartCommand applies.
            if (playbackState == Player.STATE_ENDED) {
                next();
            }
        }

        // The teardown is posted to the main looper so that the service calls and the MainActivity
        // view updates run on the UI thread; the delay of 0 only queues it.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                stopExoPlayer();
                stopForeground(true);
                stopSelf();
                ((MainActivity) context).setBuffer(false);
                ((MainActivity) context).changePlayPause(false);
            }, 0);


        }
    };

    /**
     * Pauses when a call starts ringing or goes off-hook, by sending ACTION_TOGGLE back through
     * onStartCommand. Because it acts only while playing, the toggle always pauses here, and the
     * idle state after a call is ignored, so playback stays paused.
     */
    BroadcastReceiver onCallIncome = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (isPlaying()) {
                if (state != null && (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) || state.equals(TelephonyManager.EXTRA_STATE_RINGING))) {
                    Intent pauseIntent = new Intent(context, RadioPlayerService.class);
                    pauseIntent.setAction(ACTION_TOGGLE); // togglePlayPause
                    startService(pauseIntent);
                }
            }
        }
    };

    /**
     * Reacts to the becoming-noisy broadcast, such as audio output moving off headphones. It tests
     * the shared Constant.is_playing flag, not the player, and togglePlayPause then pauses if the
     * player still has playWhenReady set.
     */
    BroadcastReceiver onHeadPhoneDetect = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constant.is_playing) {
                togglePlayPause();
            }
        }
    };

    /**
     * Full or transient loss pauses only if playing, and remembers that it did. Regaining focus
     * restores the volume and resumes only what a loss paused. Ducking only lowers the volume.
     */
    AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = focusChange -> {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Constant.simpleExoPlayer.setVolume(1f);
                if (isFocusPaused && !isPlaying()) togglePlayPause();
                isFocusPaused = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Volume is reset to full before pausing so that a duck that came just before the
                // loss does not leave the player at 0.2 when it resumes.
                Constant.simpleExoPlayer.setVolume(1f);
                isFocusPaused = isPlaying();
                if (isPlaying()) togglePlayPause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Constant.simpleExoPlayer.setVolume(0.2f);
                break;
            default:
                break;
        }
    };

    /**
     * Data source factory shared by every LoadSong. Its metadata listener fires whenever the
     * stream sends ICY metadata and refreshes the captions from the item at Constant.position; the
     * stream title itself is only tested for emptiness.
     */
    public IcyHttpDataSourceFactory icy = new IcyHttpDataSourceFactory.Builder(
            new OkHttpClient.Builder()
                    .build()
    ).setUserAgent(getUserAgent()).setIcyHeadersListener(
            icyHeaders -> {
            }
    ).setIcyMetadataChangeListener(icyMetadata -> {
        // The try covers only the scheduling; anything thrown inside the posted runnable happens
        // later on the main thread, outside this catch.
        try {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Both branches set the same caption, lyrics and writer. Three album names get
                // fixed caption text, and any other album shows year and album, e.g. year 1990 and
                // album "Live" give "1990 - Live". Only a non-empty stream title also creates or
                // refreshes the notification.
                if (icyMetadata.getStreamTitle().equals("")) {
                    if (Constant.item_radio.get(Constant.position).getAlbum_name().equals("Burning Heart")) {
                        ((MainActivity) context).changeSongName("1985 - Rocky IV soundtrack", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    } else if (Constant.item_radio.get(Constant.position).getAlbum_name().equals("The Moment of Truth")) {
                        ((MainActivity) context).changeSongName("1984 - The Karate Kid soundtrack", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    } else if (Constant.item_radio.get(Constant.position).getAlbum_name().equals("Rebel Girl")) {
                        ((MainActivity) context).changeSongName("1981 - Non-album single", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    } else {
                        ((MainActivity) context).changeSongName(Constant.item_radio.get(Constant.position).getSong_year() + " - " + Constant.item_radio.get(Constant.position).getAlbum_name(), Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    }
                    ((MainActivity) context).showSongLyrics(Constant.item_radio.get(Constant.position).getSong_lyrics());
                    ((MainActivity) context).showSongMetadata(Constant.item_radio.get(Constant.position).getSong_writer());
                } else {
                    if (Constant.item_radio.get(Constant.position).getAlbum_name().equals("Burning Heart")) {
                        ((MainActivity) context).changeSongName("1985 - Rocky IV soundtrack", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    } else if (Constant.item_radio.get(Constant.position).getAlbum_name().equals("The Moment of Truth")) {
                        ((MainActivity) context).changeSongName("1984 - The Karate Kid soundtrack", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    } else if (Constant.item_radio.get(Constant.position).getAlbum_name().equals("Rebel Girl")) {
                        ((MainActivity) context).changeSongName("1981 - Non-album single", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    } else {
                        ((MainActivity) context).changeSongName(Constant.item_radio.get(Constant.position).getSong_year() + " - " + Constant.item_radio.get(Constant.position).getAlbum_name(), Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    }
                    ((MainActivity) context).showSongLyrics(Constant.item_radio.get(Constant.position).getSong_lyrics());
                    ((MainActivity) context).showSongMetadata(Constant.item_radio.get(Constant.position).getSong_writer());
                    if (mBuilder == null) createNotification();
                    else updateNotification();
                }
            }, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }).build();

    /**
     * Must be called with a MainActivity before the service is started, because onCreate and every
     * UI callback read the static context set here.
     */
    public void initialize(Context activityContext, ItemSong radio) {
        context = activityContext;
        itemRadio = radio;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Rebinds the static context and notification manager, for example to a recreated activity,
     * without touching the current item or the player.
     */
    public static void initNewContext(Context newContext) {
        context = newContext;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static RadioPlayerService getInstance() {
        return service;
    }

    /**
     * Lazily creates the singleton with the constructor and returns the same object on every later
     * call until stop clears it.
     */
    public static RadioPlayerService createInstance() {
        if (service==null){
            service = new RadioPlayerService();
        }
        return service;
    }

    /**
     * Reports the requested play state (playWhenReady), which is already true while the stream is
     * still buffering, and false when no singleton or no player exists.
     */
    public Boolean isPlaying() {
        if (service == null){
            return false;
        }else {
            if (Constant.simpleExoPlayer != null) {
                return Constant.simpleExoPlayer.getPlayWhenReady();
            }
        }
        return false;

    }

    /**
     * Every helper is built from the static activity context, not from this service, so initialize
     * must have run first. Focus is requested once here for the life of the service, and the
     * player is created here and stored in Constant so the activity can reach it.
     */
    @Override
    public void onCreate() {
        sharedPref = new SharedPref(context);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        tools = new Tools(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Routes hardware media buttons to MediaButtonIntentReceiver; stop and onDestroy
        // unregister the same componentName.
        componentName = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(componentName);

        // Registered on the service's context, so these receivers get the system's phone-state and
        // becoming-noisy broadcasts.
        registerReceiver(onCallIncome, new IntentFilter("android.intent.action.PHONE_STATE"));

        registerReceiver(onHeadPhoneDetect, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // An adaptive selector fed by a bandwidth meter; for a single audio stream it only affects
        // which track ExoPlayer picks.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        Constant.simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector);
        // The listener must be attached before any prepare call, or the first ready state would
        // never create the notification.
        Constant.simpleExoPlayer.addListener(eventListener);
    }

    /**
     * A null intent or a null action throws inside the try (a switch on a null String throws
     * NullPointerException) and is only logged. START_NOT_STICKY means the system does not restart
     * the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String action = intent.getAction();
            switch (action) {
                case ACTION_TOGGLE:  // togglePlayPause
                    togglePlayPause();
                    break;
                case ACTION_PLAY:
                    newPlay();
                    break;
                case ACTION_STOP:
                    stop(intent);
                    break;
                case ACTION_NEXT:
                    // Next and previous are refused without a network, because they load a new
                    // stream; toggle checks the network itself, and only when resuming.
                    if (tools.isNetworkAvailable())
                        next();
                    else
                        tools.showToast(getString(R.string.internet_not_connected));
                    break;
                case ACTION_PREVIOUS:
                    if (tools.isNetworkAvailable())
                        previous();
                    else
                        tools.showToast(getString(R.string.internet_not_connected));
                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns null, so the service is only started with intents, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds a Dalvik-style user agent for the stream requests. With VM version 2.1.0, release 9,
     * model M1 and build id ABC it gives "Dalvik/2.1.0 (Linux; U; Android 9; M1 Build/ABC)". An
     * empty release becomes "1.0", and the model appears only when the codename is "REL".
     */
    private String getUserAgent() {
        StringBuilder result = new StringBuilder(64);
        result.append("Dalvik/");
        result.append(System.getProperty("java.vm.version"));
        result.append(" (Linux; U; Android ");

        String version = Build.VERSION.RELEASE;
        result.append(version.length() > 0 ? version : "1.0");

        // add the model for the release build
        if ("REL".equals(Build.VERSION.CODENAME)) {
            String model = Build.MODEL;
            if (model.length() > 0) {
                result.append("; ");
                result.append(model);
            }
        }
        String id = Build.ID;
        if (id.length() > 0) {
            result.append(" Build/");
            result.append(id);
        }
        result.append(")");
        return result.toString();
    }

    /**
     * Casts the static context, so it needs the MainActivity given to initialize or
     * initNewContext.
     */
    private void changePlayPause(Boolean isPlay) {
        ((MainActivity) context).changePlayPause(isPlay);
    }

    /**
     * Pausing always works, but resuming needs a network; without one the user gets a toast and
     * the player stays paused.
     */
    private void togglePlayPause() {
        if (Constant.simpleExoPlayer.getPlayWhenReady()) {
            pause();
        } else {
            if (tools.isNetworkAvailable())
                play();
            else
                tools.showToast(getString(R.string.internet_not_connected));
        }
    }

    /**
     * Updates the player, the activity button and the notification icon together so that all three
     * agree.
     */
    private void pause() {
        Constant.simpleExoPlayer.setPlayWhenReady(false);
        changePlayPause(false);
        updateNotificationPlay(false);
    }

    /**
     * Re-seeks to the window and position the player already holds, then refreshes the activity
     * button, the notification action and the seek bar.
     */
    private void play() {
        Constant.simpleExoPlayer.setPlayWhenReady(true);
        Constant.simpleExoPlayer.seekTo(
                Constant.simpleExoPlayer.getCurrentWindowIndex(),
                Constant.simpleExoPlayer.getCurrentPosition());
        changePlayPause(true);
        updateNotificationPlay(true);
        ((MainActivity) context).seekBarUpdate();
    }

    /**
     * Each call starts a new LoadSong; the field keeps only the newest task.
     */
    private void newPlay() {
        loadSong = new LoadSong();
        loadSong.execute();
    }

    /**
     * Relies on tools.getPosition having moved Constant.position forward, then loads the item at
     * that position.
     */
    private void next() {
        tools.getPosition(true);
        itemRadio = Constant.item_radio.get(Constant.position);
        newPlay();
    }

    /**
     * Same as next but with false, so tools.getPosition moves Constant.position the other way
     * before loading.
     */
    private void previous() {
        tools.getPosition(false);
        itemRadio = Constant.item_radio.get(Constant.position);
        newPlay();
    }

    /**
     * Does nothing without a player. Unregistering is wrapped in try because a second
     * unregisterReceiver call throws IllegalArgumentException, and onDestroy repeats the same
     * calls. Clearing service makes isPlaying return false from then on.
     */
    public void stop(Intent intent) {
        if (Constant.simpleExoPlayer != null) {
            try {
                mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
                unregisterReceiver(onCallIncome);
                unregisterReceiver(onHeadPhoneDetect);
                mAudioManager.unregisterMediaButtonEventReceiver(componentName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            changePlayPause(false);
            stopExoPlayer();
            service = null;
            stopService(intent);
            stopForeground(true);
        }
    }

    public void stopExoPlayer() {
        if (Constant.simpleExoPlayer != null) {
            Constant.simpleExoPlayer.stop();
            Constant.simpleExoPlayer.addListener(eventListener);
        }
    }

    /**
     * Builds the notification and promotes the service to the foreground. All four service
     * PendingIntents use request code 0 and differ only by action, which keeps them distinct;
     * close uses FLAG_CANCEL_CURRENT so its intent is recreated each time.
     */
    private void createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent previousIntent = new Intent(this, RadioPlayerService.class);
        previousIntent.setAction(RadioPlayerService.ACTION_PREVIOUS);
        PendingIntent previousPendingIntent = PendingIntent.getService(this, 0, previousIntent, 0);

        Intent pauseIntent = new Intent(this, RadioPlayerService.class);
        pauseIntent.setAction(RadioPlayerService.ACTION_TOGGLE); // togglePlayPause
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        Intent nextIntent = new Intent(this, RadioPlayerService.class);
        nextIntent.setAction(RadioPlayerService.ACTION_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent closeIntent = new Intent(this, RadioPlayerService.class);
        closeIntent.setAction(RadioPlayerService.ACTION_STOP);
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The same channel id is used for the builder and for the channel created below on API 26
        // and newer; the two must match or the notification has no channel there.
        mBuilder = new NotificationCompat.Builder(context, "your_radio_app_channel_001")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setTicker(itemRadio.getSong_name())
                .setContentTitle(itemRadio.getSong_name())
                .setContentText(itemRadio.getAlbum_name())
                .setContentIntent(mainPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_radio_notif)
                .setChannelId("your_radio_app_channel_001")
                .setOnlyAlertOnce(true);

        // Android 8.0 (API 26) and newer need the channel and get a MediaStyle notification. The
        // actions are added in the order previous, play/pause, next, close at indexes 0 to 3, and
        // the compact view shows 0, 1 and 2. updateNotificationPlay depends on play/pause staying
        // at index 1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("your_radio_app_channel_001", name, importance);
            mNotificationManager.createNotificationChannel(mChannel);

            mMediaSession = new MediaSessionCompat(context, getString(R.string.app_name));
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(mMediaSession.getSessionToken())
                    .setShowCancelButton(true)
                    .setShowActionsInCompactView(0, 1, 2)
                    .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_noti_previous, "Previous", previousPendingIntent))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_noti_pause, "Pause", pausePendingIntent))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_noti_next, "Next", nextPendingIntent))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_noti_close, "Close", closePendingIntent));
        } else {
            // Older versions use custom layouts: the large one carries all four buttons, and the
            // small one only a collapse view that sends the close intent.
            bigViews = new RemoteViews(getPackageName(), R.layout.lyt_notification_large);
            smallViews = new RemoteViews(getPackageName(), R.layout.lyt_notification_small);

            bigViews.setOnClickPendingIntent(R.id.img_notification_play, pausePendingIntent);
            bigViews.setOnClickPendingIntent(R.id.img_notification_next, nextPendingIntent);
            bigViews.setOnClickPendingIntent(R.id.img_notification_previous, previousPendingIntent);
            bigViews.setOnClickPendingIntent(R.id.img_notification_close, closePendingIntent);
            smallViews.setOnClickPendingIntent(R.id.status_bar_collapse, closePendingIntent);

            bigViews.setImageViewResource(R.id.img_notification_play, android.R.drawable.ic_media_pause);
            // This chooses the caption by song name, while the ICY listener chooses it by album
            // name. Any other song shows year and album, e.g. "1990 - Live".
            if (Constant.item_radio.get(Constant.position).getSong_name().equals("Burning Heart")) {
                bigViews.setTextViewText(R.id.txt_notification_name, Constant.item_radio.get(Constant.position).getSong_name());
                bigViews.setTextViewText(R.id.txt_notification_category, "1985 - Rocky IV soundtrack");
                smallViews.setTextViewText(R.id.status_bar_track_name, Constant.item_radio.get(Constant.position).getSong_name());
                smallViews.setTextViewText(R.id.status_bar_artist_name, "1985 - Rocky IV soundtrack");
            } else if (Constant.item_radio.get(Constant.position).getSong_name().equals("The Moment of Truth")) {
                bigViews.setTextViewText(R.id.txt_notification_name, Constant.item_radio.get(Constant.position).getSong_name());
                bigViews.setTextViewText(R.id.txt_notification_category, "1984 - The Karate Kid soundtrack");
                smallViews.setTextViewText(R.id.status_bar_track_name, Constant.item_radio.get(Constant.position).getSong_name());
                smallViews.setTextViewText(R.id.status_bar_artist_name, "1984 - The Karate Kid soundtrack");
            } else if (Constant.item_radio.get(Constant.position).getSong_name().equals("Rebel Girl")) {
                bigViews.setTextViewText(R.id.txt_notification_name, Constant.item_radio.get(Constant.position).getSong_name());
                bigViews.setTextViewText(R.id.txt_notification_category, "1981 - Non-album single");
                smallViews.setTextViewText(R.id.status_bar_track_name, Constant.item_radio.get(Constant.position).getSong_name());
                smallViews.setTextViewText(R.id.status_bar_artist_name, "1981 - Non-album single");
            } else {
                bigViews.setTextViewText(R.id.txt_notification_name, Constant.item_radio.get(Constant.position).getSong_name());
                bigViews.setTextViewText(R.id.txt_notification_category, Constant.item_radio.get(Constant.position).getSong_year() + " - " + Constant.item_radio.get(Constant.position).getAlbum_name());
                smallViews.setTextViewText(R.id.status_bar_track_name, Constant.item_radio.get(Constant.position).getSong_name());
                smallViews.setTextViewText(R.id.status_bar_artist_name, Constant.item_radio.get(Constant.position).getSong_year() + " - " + Constant.item_radio.get(Constant.position).getAlbum_name());
            }
            bigViews.setImageViewResource(R.id.img_notification, R.mipmap.ic_launcher);
            smallViews.setImageViewResource(R.id.status_bar_album_art, R.mipmap.ic_launcher);

            mBuilder.setCustomContentView(smallViews);
            mBuilder.setCustomBigContentView(bigViews);
        }

        // Shown with the launcher icon first; updateNotificationImage swaps in the artwork once it
        // has downloaded.
        startForeground(NOTIFICATION_ID, mBuilder.build());
        updateNotificationImage();
    }

    /**
     * Downloads the artwork for the item at Constant.position in the background, then reposts the
     * notification on the main thread with the new bitmap.
     */
    private void updateNotificationImage() {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... url) {
                try {
                    getBitmapFromURL(Config.ADMIN_PANEL_URL + "/upload/" + Constant.item_radio.get(Constant.position).getSong_image());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // The builder is only edited and built on the main thread, where the play/pause
                // action is replaced. API 26 and newer puts the artwork in the large icon. Older
                // versions put it into both custom layouts.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
                    mBuilder.setLargeIcon(bitmap);
                } else {
                    bigViews.setImageViewBitmap(R.id.img_notification, bitmap);
                    smallViews.setImageViewBitmap(R.id.status_bar_album_art, bitmap);
                }
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                super.onPostExecute(result);
            }

        };
        task.execute();
    }

    /**
     * Refreshes the text for the item at Constant.position, then starts a new artwork download and
     * reapplies the play/pause state, which also reposts the notification. Needs mBuilder, and on
     * older versions the layouts, from createNotification.
     */
    private void updateNotification() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            mBuilder.setContentTitle(Constant.item_radio.get(Constant.position).getSong_name());
            mBuilder.setContentText(Constant.item_radio.get(Constant.position).getAlbum_name());
        } else {
            // Uses the same song-name caption rules as createNotification, so a change to one must
            // be made in both.
            if (Constant.item_radio.get(Constant.position).getSong_name().equals("Burning Heart")) {
                bigViews.setTextViewText(R.id.txt_notification_name, Constant.item_radio.get(Constant.position).getSong_name());
                bigViews.setTextViewText(R.id.txt_notification_category, "1985 - Rocky IV soundtrack");
                smallViews.setTextViewText(R.id.status_bar_track_name, Constant.item_radio.get(Constant.position).getSong_name());
                smallViews.setTextViewText(R.id.status_bar_artist_name, "1985 - Rocky IV soundtrack");
            } else if (Constant.item_radio.get(Constant.position).getSong_name().equals("The Moment of Truth")) {
                bigViews.setTextViewText(R.id.txt_notification_name, Constant.item_radio.get(Constant.position).getSong_name());
                bigViews.setTextViewText(R.id.txt_notification_category, "1984 - The Karate Kid soundtrack");
                smallViews.setTextViewText(R.id.status_bar_track_name, Constant.item_radio.get(Constant.position).getSong_name());
                smallViews.setTextViewText(R.id.status_bar_artist_name, "1984 - The Karate Kid soundtrack");
            } else if (Constant.item_radio.get(Constant.position).getSong_name().equals("Rebel Girl")) {
                bigViews.setTextViewText(R.id.txt_notification_name, Constant.item_radio.get(Constant.position).getSong_name());
                bigViews.setTextViewText(R.id.txt_notification_category, "1981 - Non-album single");
                smallViews.setTextViewText(R.id.status_bar_track_name, Constant.item_radio.get(Constant.position).getSong_name());
                smallViews.setTextViewText(R.id.status_bar_artist_name, "1981 - Non-album single");
            } else {
                bigViews.setTextViewText(R.id.txt_notification_name, Constant.item_radio.get(Constant.position).getSong_name());
                bigViews.setTextViewText(R.id.txt_notification_category, Constant.item_radio.get(Constant.position).getSong_year() + " - " + Constant.item_radio.get(Constant.position).getAlbum_name());
                smallViews.setTextViewText(R.id.status_bar_track_name, Constant.item_radio.get(Constant.position).getSong_name());
                smallViews.setTextViewText(R.id.status_bar_artist_name, Constant.item_radio.get(Constant.position).getSong_year() + " - " + Constant.item_radio.get(Constant.position).getAlbum_name());
            }
        }

        updateNotificationImage();
        updateNotificationPlay(Constant.simpleExoPlayer.getPlayWhenReady());
    }

    /**
     * On API 26 and newer, removing and then inserting at index 1 keeps the action order that the
     * compact view's indexes 0, 1, 2 rely on; only the icon and label change, and the intent stays
     * ACTION_TOGGLE. Older versions only swap the play button image.
     */
    private void updateNotificationPlay(Boolean isPlay) {
        // Nothing to update until the first ready state has built the notification.
        if (mBuilder == null) return;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            // replace the play/pause action at index 1
            mBuilder.mActions.remove(1);
            Intent pauseIntent = new Intent(this, RadioPlayerService.class);
            pauseIntent.setAction(RadioPlayerService.ACTION_TOGGLE); // togglePlayPause
            PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
            if (isPlay) {
                mBuilder.mActions.add(1, new NotificationCompat.Action(R.drawable.ic_noti_pause, "Pause", pausePendingIntent));
            } else {
                mBuilder.mActions.add(1, new NotificationCompat.Action(R.drawable.ic_noti_play, "Play", pausePendingIntent));
            }
        } else {
            if (isPlay) {
                bigViews.setImageViewResource(R.id.img_notification_play, android.R.drawable.ic_media_pause);
            } else {
                bigViews.setImageViewResource(R.id.img_notification_play, android.R.drawable.ic_media_play);
            }
        }
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public ItemSong getPlayingRadioStation() {
        return itemRadio;
    }

    /**
     * Spaces are encoded before the URL is built, e.g. "my song.jpg" becomes "my%20song.jpg";
     * other special characters are passed through unchanged. Only IOException is caught here, and
     * anything else falls through to the catch in doInBackground.
     */
    private void getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL.replace(" ", "%20"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is released here, so any later use of Constant.simpleExoPlayer needs a new
     * instance from onCreate. If stop already unregistered the receivers, the repeated calls throw
     * and are only logged.
     */
    @Override
    public void onDestroy() {
        try {
            Constant.simpleExoPlayer.stop();
            Constant.simpleExoPlayer.release();
            Constant.simpleExoPlayer.removeListener(eventListener);
            try {
                mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
                unregisterReceiver(onCallIncome);
                unregisterReceiver(onHeadPhoneDetect);
                mAudioManager.unregisterMediaButtonEventReceiver(componentName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The session exists only if a notification was built on API 26 or newer, hence the null
        // check.
        if (mMediaSession != null) mMediaSession.release();
        super.onDestroy();
    }

    /**
     * Loads one song: captions on the main thread before the work, source construction in the
     * background, and prepare back on the main thread.
     */
    private class LoadSong extends AsyncTask<String, Void, Boolean> {
        MediaSource mediaSource;

        @Override
        protected void onPreExecute() {
            // On tab 3, the three special albums take their caption from the saved compilation
            // year and album, e.g. year "2001" and album "Hits" give "2001 - Hits". On other tabs
            // they get their fixed caption, and every other album always shows its own year and
            // album.
            int tab = sharedPreferences.getInt("key_current_tab", 0);
            String compilation_year = sharedPreferences.getString("key_compilation_year", "");
            String compilation_album = sharedPreferences.getString("key_compilation_album", "");
            ((MainActivity) context).setBuffer(true);
            switch (Constant.item_radio.get(Constant.position).getAlbum_name()) {
                case "Rebel Girl":
                    if (tab == 3)
                        ((MainActivity) context).changeSongName(compilation_year + " - " + compilation_album, Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    else
                        ((MainActivity) context).changeSongName("1981 - Non-album single", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    break;
                case "Burning Heart":
                    if (tab == 3)
                        ((MainActivity) context).changeSongName(compilation_year + " - " + compilation_album, Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    else
                        ((MainActivity) context).changeSongName("1985 - Rocky IV soundtrack", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    break;
                case "The Moment of Truth":
                    if (tab == 3)
                        ((MainActivity) context).changeSongName(compilation_year + " - " + compilation_album, Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    else
                        ((MainActivity) context).changeSongName("1984 - The Karate Kid soundtrack", Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
                    break;
                default:
                    ((MainActivity) context).changeSongName(Constant.item_radio.get(Constant.position).getSong_year() + " - " + Constant.item_radio.get(Constant.position).getAlbum_name(), Constant.item_radio.get(Constant.position).getSong_image(), Constant.item_radio.get(Constant.position).getSong_name());
            }
            ((MainActivity) context).showSongLyrics(Constant.item_radio.get(Constant.position).getSong_lyrics());
            ((MainActivity) context).showSongMetadata(Constant.item_radio.get(Constant.position).getSong_writer());
        }

        /**
         * Builds the source from itemRadio, not from Constant.position, so next and previous must
         * set itemRadio first, as they do. Going through the icy factory is what makes the
         * metadata listener fire for this stream.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                String streamUrl = Config.ADMIN_PANEL_URL + "/upload/" + itemRadio.getSong_url();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), null, icy);
                mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(new DefaultExtractorsFactory())
                        .createMediaSource(Uri.parse(streamUrl));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Sets playWhenReady before prepare so that playback starts as soon as the player reaches
         * the ready state, which the listener then reports to the UI. On failure the buffering
         * indicator is cleared and an error toast is shown.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (context != null) {
                Constant.simpleExoPlayer.setPlayWhenReady(true);
                Constant.simpleExoPlayer.seekTo(
                        Constant.simpleExoPlayer.getCurrentWindowIndex(),
                        Constant.simpleExoPlayer.getCurrentPosition());
                Constant.simpleExoPlayer.prepare(mediaSource);
                super.onPostExecute(result);

                if (!result) {
                    ((MainActivity) context).setBuffer(false);
                    tools.showToast(getString(R.string.error_loading_radio));
                }
            }
        }
    }
}
