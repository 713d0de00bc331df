/*
 * Holds one song's details as strings, plus an int id that has a setter but no getter in this
 * class. The no-argument constructor leaves every field null and id at 0, ready to be filled from
 * JSON; the one-argument constructor sets only song_id; the full constructor sets all twelve
 * string fields but not id. Each string field has a getter and a setter, so code can build a song
 * field by field after construction.
 */
package apps.tantawan.survivor.models;

// Fields are named as the admin panel's JSON keys so that Gson fills them; id is the favorites row id.
public class ItemSong {

    private int id;
    private String song_id;
    private String song_name;
    private String song_artist;
    private String song_image;
    private String song_url;
    private String song_year;
    private String song_genre;
    private String song_label;
    private String song_writer;
    /**
     * Kept as text, not a number; any conversion to milliseconds happens in the code that reads
     * it.
     */
    private String song_duration;
    private String song_lyrics;
    private String album_name;

    public ItemSong() {
    }

    /**
     * Every other string field stays null and id stays 0, so code reading a name or URL from this
     * object gets null.
     */
    public ItemSong(String song_id) {
        this.song_id = song_id;
    }

    /**
     * Parameters follow the field order from song_id to album_name; id is not among them and stays
     * 0 until setId is called.
     */
    public ItemSong(String song_id, String song_name, String song_artist, String song_image,
                    String song_url, String song_year, String song_genre, String song_label,
                    String song_writer, String song_duration, String song_lyrics, String album_name) {
        this.song_id = song_id;
        this.song_name = song_name;
        this.song_artist = song_artist;
        this.song_image = song_image;
        this.song_url = song_url;
        this.song_year = song_year;
        this.song_genre = song_genre;
        this.song_label = song_label;
        this.song_writer = song_writer;
        this.song_duration = song_duration;
        this.song_lyrics = song_lyrics;
        this.album_name = album_name;
    }

    /**
     * The only place id is written; a song built by any constructor keeps 0 until this runs.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getSong_id() {
        return song_id;
    }

    /**
     * The setters replace the value with no check, so null and empty strings are stored as given.
     */
    public void setSong_id(String song_id) {
        this.song_id = song_id;
    }

    public String getSong_name() {
        return song_name;
    }

    public void setSong_name(String song_name) {
        this.song_name = song_name;
    }

    public String getSong_artist() {
        return song_artist;
    }

    public void setSong_artist(String song_artist) {
        this.song_artist = song_artist;
    }

    public String getSong_image() {
        return song_image;
    }

    public void setSong_image(String song_image) {
        this.song_image = song_image;
    }

    public String getSong_url() {
        return song_url;
    }

    public void setSong_url(String song_url) {
        this.song_url = song_url;
    }

    public String getSong_year() {
        return song_year;
    }

    public void setSong_year(String song_year) {
        this.song_year = song_year;
    }

    public String getSong_genre() {
        return song_genre;
    }

    public void setSong_genre(String song_genre) {
        this.song_genre = song_genre;
    }

    public String getSong_label() {
        return song_label;
    }

    public void setSong_label(String song_label) {
        this.song_label = song_label;
    }

    public String getSong_writer() {
        return song_writer;
    }

    public void setSong_writer(String song_writer) {
        this.song_writer = song_writer;
    }

    public String getSong_duration() {
        return song_duration;
    }

    public void setSong_duration(String song_duration) {
        this.song_duration = song_duration;
    }

    public String getSong_lyrics() {
        return song_lyrics;
    }

    public void setSong_lyrics(String song_lyrics) {
        this.song_lyrics = song_lyrics;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public void setAlbum_name(String album_name) {
        this.album_name = album_name;
    }
}
