package apps.tantawan.survivor.models;

// Filled by Gson from the admin panel's album objects, so fields are named as the JSON keys.
public class ItemAlbum {

    private String cid;
    private String album_name;
    /**
     * A file name that the adapters join to the panel's /upload/ path.
     */
    private String album_image;
    /**
     * Kept as text, as the JSON gives it.
     */
    private String album_year;

    public String getCid() {
        return cid;
    }

    public String getAlbum_name() {
        return album_name;
    }

    public String getAlbum_image() {
        return album_image;
    }

    public String getAlbum_year() {
        return album_year;
    }
}
