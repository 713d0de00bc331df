/*
 * Displays the title, writer and lyrics of one song passed in as intent extras, under a toolbar
 * titled "Lyrics" whose up arrow behaves like back, with a banner ad shown on open.
 */
package apps.tantawan.survivor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import apps.tantawan.survivor.R;

import com.appodeal.ads.Appodeal;

public class ActivityLyrics extends AppCompatActivity{

    TextView tv_title, tv_lyrics, tv_writer;
    ImageView img_image;
    /**
     * Stay null when no intent is present, since they are only assigned inside the intent check.
     */
    String song_name, song_lyrics, song_writer, song_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lyrics);
        Appodeal.show(ActivityLyrics.this, Appodeal.BANNER_VIEW);

        tv_title = findViewById(R.id.song_title);
        tv_lyrics = findViewById(R.id.song_lyrics);
        tv_writer = findViewById(R.id.song_writer);
        img_image = findViewById(R.id.song_image);

        // The toolbar title is fixed, so this does not depend on the extras read below.
        setupToolbar();

        Intent intent = getIntent();
        if (intent != null) {
            song_name = intent.getStringExtra("song_name");
            song_lyrics = intent.getStringExtra("song_lyrics");
            song_writer = intent.getStringExtra("song_writer");
            song_image = intent.getStringExtra("song_image");

        }

        // Text is set once from the extras; nothing refreshes these views later.
        tv_title.setText(song_name);
        tv_writer.setText(song_writer);
        tv_lyrics.setText(song_lyrics);

    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            toolbar.setTitleTextAppearance(this, R.style.RobotoTextViewStyle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("Lyrics");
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
        // Closes the screen after the default back handling; onSupportNavigateUp routes here too.
        finish();
    }
}
