/*
 * Stores songs in a local SQLite database with two tables of identical schema, a favorite table
 * and a history table, and converts rows to and from ItemSong. SQLiteOpenHelper calls onCreate the
 * first time the database is opened, to build both tables, and calls onUpgrade when
 * DATABASE_VERSION rises, which drops and rebuilds them and discards their rows. Each favorite
 * method opens the database through getWritableDatabase and closes it before it returns, so no
 * connection is kept between calls. The shown methods read and write only the favorite table. The
 * nested DatabaseManager enum separately keeps one open writable database and a flag that tracks
 * whether it is closed.
 */
package apps.tantawan.survivor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import apps.tantawan.survivor.models.ItemSong;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "survivor_db";
    /**
     * The favorite and history tables share one column layout, so the row-reading code in
     * getAllData and getFavRow fits either table.
     */
    private static final String TABLE_FAVORITE = "tbl_favorite";
    private static final String TABLE_HISTORY = "tbl_history";

    /**
     * Declared INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert leaves it
     * out, as AddtoFavorite does, and each new row gets a larger id than the rows already present.
     */
    private static final String KEY_ID = "id";

    /**
     * The song id has no unique constraint, so adding the same song twice stores two rows, and
     * RemoveFav then deletes both of them.
     */
    private static final String KEY_SONG_ID = "song_id";
    private static final String KEY_SONG_NAME = "song_name";
    private static final String KEY_SONG_ARTIST = "song_artist";
    private static final String KEY_SONG_IMAGE = "song_image";
    private static final String KEY_SONG_URL = "song_url";
    private static final String KEY_SONG_YEAR = "song_year";
    private static final String KEY_SONG_GENRE = "song_genre";
    private static final String KEY_SONG_LABEL = "song_label";
    private static final String KEY_SONG_WRITER = "song_writer";
    private static final String KEY_SONG_DURATION = "song_duration";
    private static final String KEY_SONG_LYRICS = "song_lyrics";
    private static final String KEY_SONG_ALBUM_NAME = "album_name";

    /** Constructor */
    public DatabaseHandler(Context context) {
        // A null cursor factory selects the default cursors; the version passed here is what the
        // platform compares to decide whether onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The column order in these CREATE statements fixes the cursor indexes used when reading: 0 is
     * id, 1 is song_id, and so on up to 12 for album_name, so a new or reordered column must also
     * change every getString index.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creating Tables
        db.execSQL("CREATE TABLE " + TABLE_FAVORITE + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_SONG_ID + " TEXT,"
                + KEY_SONG_NAME + " TEXT," + KEY_SONG_ARTIST + " TEXT,"
                + KEY_SONG_IMAGE + " TEXT," + KEY_SONG_URL + " TEXT,"
                + KEY_SONG_YEAR + " TEXT," + KEY_SONG_GENRE + " TEXT,"
                + KEY_SONG_LABEL + " TEXT," + KEY_SONG_WRITER + " TEXT,"
                + KEY_SONG_DURATION + " TEXT," + KEY_SONG_LYRICS + " TEXT,"
                + KEY_SONG_ALBUM_NAME + " TEXT" + ")");

        // Creating Tables
        db.execSQL("CREATE TABLE " + TABLE_HISTORY + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_SONG_ID + " TEXT,"
                + KEY_SONG_NAME + " TEXT," + KEY_SONG_ARTIST + " TEXT,"
                + KEY_SONG_IMAGE + " TEXT," + KEY_SONG_URL + " TEXT,"
                + KEY_SONG_YEAR + " TEXT," + KEY_SONG_GENRE + " TEXT,"
                + KEY_SONG_LABEL + " TEXT," + KEY_SONG_WRITER + " TEXT,"
                + KEY_SONG_DURATION + " TEXT," + KEY_SONG_LYRICS + " TEXT,"
                + KEY_SONG_ALBUM_NAME + " TEXT" + ")");
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
        // Both tables are dropped before onCreate runs again, because onCreate issues plain CREATE
        // TABLE and would fail if either table still existed.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);

        // Create tables again
        onCreate(db);
    }

    /**
     * A single-constant enum, so INSTANCE is the only DatabaseManager and its database handle is
     * shared by every caller.
     */
    public enum DatabaseManager {

        INSTANCE;
        private SQLiteDatabase db;
        DatabaseHandler dbHelper;

        private boolean isDbClosed = true;

        /**
         * A new helper is built on every call, but the database is opened only while the flag says
         * closed, so calling init twice without closeDatabase keeps the database from the first
         * call.
         */
        public void init(Context context) {
            dbHelper = new DatabaseHandler(context);

            if (isDbClosed) {
                isDbClosed = false;
                db = dbHelper.getWritableDatabase();
            }
        }

        public boolean isDatabaseClosed() {
            return isDbClosed;
        }

        /**
         * Nothing happens when the flag already says closed or when db is null; otherwise the flag
         * is set before the database and helper are closed, so a later init opens them again.
         */
        public void closeDatabase() {

            if (!isDbClosed) {
                if (db != null) {
                    isDbClosed = true;
                    db.close();
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * KEY_ID is not put into the values, so SQLite assigns the next row id and newer favorites
     * sort first in getAllData.
     */
    public void AddtoFavorite(ItemSong song) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_SONG_ID, song.getSong_id());
        values.put(KEY_SONG_NAME, song.getSong_name());
        values.put(KEY_SONG_ARTIST, song.getSong_artist());
        values.put(KEY_SONG_IMAGE, song.getSong_image());
        values.put(KEY_SONG_URL, song.getSong_url());
        values.put(KEY_SONG_YEAR, song.getSong_year());
        values.put(KEY_SONG_GENRE, song.getSong_genre());
        values.put(KEY_SONG_LABEL, song.getSong_label());
        values.put(KEY_SONG_WRITER, song.getSong_writer());
        values.put(KEY_SONG_DURATION, song.getSong_duration());
        values.put(KEY_SONG_LYRICS, song.getSong_lyrics());
        values.put(KEY_SONG_ALBUM_NAME, song.getAlbum_name());
        // Inserting Row
        db.insert(TABLE_FAVORITE, null, values);
        //2nd argument is String containing nullColumnHack
        db.close(); // Closing database connection
    }

    /**
     * Returns every favorite, newest first, because the rows are ordered by the auto-assigned id
     * descending; an empty table gives an empty list, since moveToFirst returns false.
     */
    public List<ItemSong> getAllData() {
        List<ItemSong> songList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FAVORITE + " ORDER BY " + KEY_ID + " DESC";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ItemSong song = new ItemSong();
                // The id column is read as text and parsed back; an INTEGER PRIMARY KEY column
                // holds only integers, so the parse receives digits.
                song.setId(Integer.parseInt(cursor.getString(0)));
                song.setSong_id(cursor.getString(1));
                song.setSong_name(cursor.getString(2));
                song.setSong_artist(cursor.getString(3));
                song.setSong_image(cursor.getString(4));
                song.setSong_url(cursor.getString(5));
                song.setSong_year(cursor.getString(6));
                song.setSong_genre(cursor.getString(7));
                song.setSong_label(cursor.getString(8));
                song.setSong_writer(cursor.getString(9));
                song.setSong_duration(cursor.getString(10));
                song.setSong_lyrics(cursor.getString(11));
                song.setAlbum_name(cursor.getString(12));
                // Adding song to list
                songList.add(song);
            } while (cursor.moveToNext());
        }

        // return song list
        cursor.close();
        db.close(); // Closing database connection
        return songList;
    }

    /**
     * Returns every favorite row with this song id as a list, which is empty when none match and
     * has more than one entry when the song was added more than once.
     */
    public List<ItemSong> getFavRow(String songid) {
        List<ItemSong> songList = new ArrayList<>();
        // Select rows matching the song id

        String selectQuery = "SELECT * FROM " + TABLE_FAVORITE + " WHERE " + KEY_SONG_ID + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a query argument rather than joined into the SQL text; a null songid
        // becomes the text "null" through String.valueOf.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(songid)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ItemSong song = new ItemSong();
                song.setId(Integer.parseInt(cursor.getString(0)));
                song.setSong_id(cursor.getString(1));
                song.setSong_name(cursor.getString(2));
                song.setSong_artist(cursor.getString(3));
                song.setSong_image(cursor.getString(4));
                song.setSong_url(cursor.getString(5));
                song.setSong_year(cursor.getString(6));
                song.setSong_genre(cursor.getString(7));
                song.setSong_label(cursor.getString(8));
                song.setSong_writer(cursor.getString(9));
                song.setSong_duration(cursor.getString(10));
                song.setSong_lyrics(cursor.getString(11));
                song.setAlbum_name(cursor.getString(12));
                // Adding song to list
                songList.add(song);
            } while (cursor.moveToNext());
        }

        // return song list
        cursor.close();
        db.close(); // Closing database connection
        return songList;
    }

    /**
     * Deletes every favorite row whose song_id equals the song's id, and does nothing when no row
     * matches.
     */
    public void RemoveFav(ItemSong song) {
        SQLiteDatabase db = this.getWritableDatabase();

        // It's a good practice to use parameter ?, instead of concatenate string
        db.delete(TABLE_FAVORITE, KEY_SONG_ID + " = ?",
                new String[]{String.valueOf(song.getSong_id())});
        db.close(); // Closing database connection
    }

    /**
     * Counts the rows that match the song id instead of reading them; any count of one or more
     * gives true, so duplicates still report the song as a favorite.
     */
    public Boolean checkFav(String str_id) {
        String selectString = "SELECT * FROM " + TABLE_FAVORITE + " WHERE " + KEY_SONG_ID + " = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectString, new String[]{String.valueOf(str_id)});

        boolean hasObject = false;
        if (cursor != null && cursor.getCount() > 0) {
            hasObject = true;
        }
        cursor.close();
        db.close(); // Closing database connection
        return hasObject;
    }
}
