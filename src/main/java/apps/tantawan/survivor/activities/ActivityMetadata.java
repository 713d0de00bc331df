/*
 * Shows one song's metadata from intent extras, with a Picasso-loaded cover image fetched from the
 * admin panel's upload folder. For three specific titles the year and album come from fixed
 * values, or, when the stored "key_current_tab" is 3, from compilation values kept in default
 * shared preferences. It also holds a static byte-size formatter and an inner AsyncTask that tries
 * to open the song's remote audio with MediaMetadataRetriever and returns "1" or "0". The up arrow
 * and back both close the screen.
 */
package apps.tantawan.survivor.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import apps.tantawan.survivor.Config;
import apps.tantawan.survivor.R;

import com.appodeal.ads.Appodeal;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.HashMap;

public class ActivityMetadata extends AppCompatActivity {

    TextView tv_title, tv_year, tv_genre, tv_codec, tv_duration, tv_frequency, tv_label, tv_album, tv_writer, tv_bitrate, tv_artist;
    ImageView img_image, img_cover;
    /**
     * Filled from intent extras in onCreate; song_url is what MetadataTask reads, and song_image
     * names the cover file.
     */
    String song_url, song_title, song_genre, song_year, song_label, song_image, song_album, song_writer, song_duration;

    SharedPreferences sharedPreferences;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_metadata);
        // Default preferences shared with the rest of the app; they supply the current tab and
        // compilation values below.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Appodeal.show(ActivityMetadata.this, Appodeal.BANNER_VIEW);

        tv_title = findViewById(R.id.song_title);
        tv_year = findViewById(R.id.song_year);
        tv_genre = findViewById(R.id.song_genre);
        tv_label = findViewById(R.id.song_label);
        tv_writer = findViewById(R.id.song_writer);
        tv_artist = findViewById(R.id.song_artist);

        tv_frequency = findViewById(R.id.song_frequency);
        tv_bitrate = findViewById(R.id.song_bitrate);
        tv_codec = findViewById(R.id.song_codec);
        tv_duration = findViewById(R.id.song_duration);
        tv_album = findViewById(R.id.song_album);
        img_image = findViewById(R.id.song_image);
        img_cover = findViewById(R.id.img_cover);

        setupToolbar();

        Intent intent = getIntent();
        if (intent != null) {

            song_year = intent.getStringExtra("song_year");
            song_label = intent.getStringExtra("song_label");
            song_image = intent.getStringExtra("song_image");
            song_url = intent.getStringExtra("song_url");
            song_duration = intent.getStringExtra("song_duration");
            song_title = intent.getStringExtra("song_title");
            song_album = intent.getStringExtra("song_album");
            song_genre = intent.getStringExtra("song_genre");
            song_writer = intent.getStringExtra("song_writer");
        }

        // Defaults apply when nothing has been stored: tab 0 and empty compilation year and album.
        int getCurrentTab = sharedPreferences.getInt("key_current_tab", 0);
        String getCompilationYear = sharedPreferences.getString("key_compilation_year", "");
        String getCompilationAlbum = sharedPreferences.getString("key_compilation_album", "");

        tv_title.setText(song_title);
        tv_genre.setText(song_genre);
        tv_writer.setText(song_writer);
        tv_label.setText(song_label);
        tv_duration.setText(song_duration);

        // song_title must be present, because a switch on a null String throws
        // NullPointerException. Example: "Burning Heart" shows the compilation year when tab 3 is
        // current and "1985" on any other tab; an unlisted title shows the "song_year" extra.
        switch (song_title){
            case "The Moment of Truth":
                if (getCurrentTab == 3){
                    tv_year.setText(getCompilationYear);
                }else {
                    tv_year.setText("1984");
                }break;
            case "Burning Heart":
                if (getCurrentTab == 3){
                    tv_year.setText(getCompilationYear);
                }else {
                    tv_year.setText("1985");
                }break;
            case "Rebel Girl":
                if (getCurrentTab == 3){
                    tv_year.setText(getCompilationYear);
                }else {
                    tv_year.setText("1981");
                }break;
            default:
                tv_year.setText(song_year);
        }

        // Same three titles as the year switch, so both fields change together; other titles show
        // the "song_album" extra.
        switch (song_title){
            case "The Moment of Truth":
                if (getCurrentTab == 3){
                    tv_album.setText(getCompilationAlbum);
                }else {
                    tv_album.setText("The Karate Kid soundtrack");
                }break;
            case "Burning Heart":
                if (getCurrentTab == 3){
                    tv_album.setText(getCompilationAlbum);
                }else {
                    tv_album.setText("Rocky IV soundtrack");
                }break;
            case "Rebel Girl":
                if (getCurrentTab == 3){
                    tv_album.setText(getCompilationAlbum);
                }else {
                    tv_album.setText("Non-album single");
                }break;
            default:
                tv_album.setText(song_album);
        }

        // The image URL is the admin panel base, then "/upload/", then the file name from the
        // extra; the artwork placeholder shows while loading.
        Picasso.get().load(Config.ADMIN_PANEL_URL + "/upload/" + song_image)
                .placeholder(R.drawable.ic_artwork)
                .into(img_cover);
    }

    /**
     * Divides by 1024 at each step and picks the largest unit whose value is above 1;
     * DecimalFormat "00" rounds to a whole number of at least two digits. Example: 1536 gives kbs
     * 1.5 and returns "02 KB"; exactly 1024 gives kbs 1.0, which is not above 1, so it returns
     * "1024 Bytes"; 5 returns "05 Bytes".
     */
    public static String formatFileSize(long size) {
        long kb = 1024;
        double kbs = ((double) size) / kb;
        double mbs = (kbs / kb);
        double gb = (mbs / kb);
        double tb = gb / kb;
        String result;
        DecimalFormat format = new DecimalFormat("00");
        if (tb > 1) {
            result = format.format(tb);
            return result.concat(" TB");
        } else if (gb > 1) {
            result = format.format(gb);
            return result.concat(" GB");
        } else if (mbs > 1) {
            result = format.format(mbs);
            return result.concat(" MB");
        } else if (kbs > 1) {
            result = format.format(kbs);
            return result.concat(" KB");
        } else {
            result = format.format(size);
            return result.concat(" Bytes");
        }
    }

    /**
     * Inner non-static class, so doInBackground reads the enclosing activity's song_url; it must
     * be executed after onCreate has set that field.
     */
    public class MetadataTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Uses the URL-and-headers form of setDataSource with an empty header map; any
                // failure here returns "0".
                retriever.setDataSource(Config.ADMIN_PANEL_URL + "/upload/" + song_url, new HashMap<>());

                return "1";
            }catch (Exception e){
                e.printStackTrace();
                return "0";
            } finally {
                // Release runs on both success and failure paths, and its own exception is caught
                // so it cannot replace the returned result.
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            toolbar.setTitleTextAppearance(this, R.style.RobotoTextViewStyle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // Fixed title, independent of the song shown.
            getSupportActionBar().setTitle("Metadata");
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();  // close this activity as oppose to navigating up
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes the screen after the default back handling; the up arrow also ends here.
        finish();
    }
}
