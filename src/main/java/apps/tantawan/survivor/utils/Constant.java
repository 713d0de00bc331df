/*
 * Static state shared by every screen and service in the process: the admin panel API addresses
 * built from Config.ADMIN_PANEL_URL, the key suffix for them, and the current play queue with its
 * position, playback flags, metadata text and the player instance. Values persist for the whole
 * process, so tests reset them by hand between runs.
 */
package apps.tantawan.survivor.utils;

import apps.tantawan.survivor.Config;
import apps.tantawan.survivor.models.ItemSong;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;

public class Constant {

    public static final String URL_RECENT_SONG = Config.ADMIN_PANEL_URL + "/api/songs?type=recent";
    public static final String URL_RECENT_SINGLE = Config.ADMIN_PANEL_URL + "/api/songs?type=single";
    public static final String URL_ALBUM_SONG = Config.ADMIN_PANEL_URL + "/api/albums?type=album";
    public static final String URL_COMPILATION_SONG = Config.ADMIN_PANEL_URL + "/api/albums?type=compilation";
    /**
     * These end in "id=" or "q=" so the album id or search text is appended directly, followed by
     * SECURITY_KEY: an id of 5 gives .../api/album_songs?id=5&api_key=... .
     */
    public static final String URL_RADIO_BY_CATEGORY = Config.ADMIN_PANEL_URL + "/api/album_songs?id=";
    public static final String URL_RADIO_BY_COMPILATION = Config.ADMIN_PANEL_URL + "/api/compilation_songs?id=";
    public static final String URL_RADIO_SEARCH = Config.ADMIN_PANEL_URL + "/api/search?q=";
    public static final String URL_PACKAGE_NAME = Config.ADMIN_PANEL_URL + "/api/package_name";
    // Appended after an address or after the search text, so it carries its own '&'.
    public static final String SECURITY_KEY = "&api_key=survivor";

    // The play queue and the index of the song being played in it.
    public static ArrayList<ItemSong> item_radio = new ArrayList<>();
    /**
     * Indexes item_radio; Tools.getPosition moves it one step at a time and wraps within the
     * queue's size.
     */
    public static int position = 0;
    public static Boolean radio_type = false;
    public static Boolean is_playing = false;
    public static Boolean is_app_open = false;
    public static String metadata = "";
    /**
     * Null until a player is created elsewhere, so readers check for null before use, as
     * AppHost.finish does.
     */
    public static SimpleExoPlayer simpleExoPlayer;
}
