/*
 * Shows a form that sends either general feedback or a song report by email, chosen by the
 * "song_from" intent extra: the value "Report" switches the toolbar title, the header text and the
 * email body, which then starts with the song name and album. onCreate reads the extras and binds
 * the views, then calls setupToolbar and sendMessage, and both of those read getFrom and
 * headerName.
 */
package apps.tantawan.survivor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import apps.tantawan.survivor.R;

import com.appodeal.ads.Appodeal;

public class ActivityFeedback extends AppCompatActivity {

    Button send;
    EditText subject, message;
    TextView headerName;
    /**
     * Filled once from intent extras in onCreate; getFrom is compared with equals in both
     * setupToolbar and the click handler, so callers must always supply "song_from".
     */
    String getFrom, getName, getAlbum;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        Appodeal.show(ActivityFeedback.this, Appodeal.BANNER_VIEW);

        getFrom = getIntent().getStringExtra("song_from");
        getName = getIntent().getStringExtra("song_name");
        getAlbum = getIntent().getStringExtra("song_album");

        headerName = findViewById(R.id.header_name);

        message = findViewById(R.id.message);
        subject = findViewById(R.id.subject);

        send = findViewById(R.id.send);

        // Must run after headerName is bound, because it writes the header text that matches the
        // mode.
        setupToolbar();
        // Only installs the click listener; the fields are read when the button is pressed, not
        // now.
        sendMessage();

    }

    public void sendMessage(){
        send.setOnClickListener(view -> {

            String edt_message, edt_subject;
            edt_message = message.getText().toString();
            edt_subject = subject.getText().toString();

            // Both-empty is checked first so the user gets one combined message, e.g. empty
            // subject and empty message gives "Please enter subject and message!" rather than the
            // subject-only prompt.
            if (edt_subject.equals("") && edt_message.equals("")) {
                Toast.makeText(ActivityFeedback.this, "Please enter subject and message!", Toast.LENGTH_SHORT).show();
            } else if (edt_subject.equals("")){
                Toast.makeText(ActivityFeedback.this, "Please enter subject!", Toast.LENGTH_SHORT).show();
            } else if (edt_message.equals("")){
                Toast.makeText(ActivityFeedback.this, "Please enter your message!", Toast.LENGTH_SHORT).show();

            } else{
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                // The subject is the typed subject, then " - ", then the app name and version
                // strings, so replies can be traced to the app build.
                email.putExtra(Intent.EXTRA_SUBJECT, edt_subject +" - "+ getString(R.string.app_name)+" "+getString(R.string.app_version));
                if (getFrom.equals("Report")){
                    // In report mode the song name and album from the extras come before the
                    // user's text, on separate lines.
                    email.putExtra(Intent.EXTRA_TEXT, "Song: " + getName + " - " + getAlbum + "\n" + "Your Message: " + edt_message);
                }else {
                    email.putExtra(Intent.EXTRA_TEXT, edt_message);
                }
                //need this to prompts email client only
                email.setType("message/rfc822");
                // The chooser lists the apps that accept this send intent so the user can pick
                // one.
                startActivity(Intent.createChooser(email, "Send Email Via:"));
            }
        });
    }

    public void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            toolbar.setTitleTextAppearance(this, R.style.RobotoTextViewStyle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            if (getFrom.equals("Report")){
                getSupportActionBar().setTitle("Report");
                headerName.setText("Use this form to report a song to the app developer (e.g. song won't play, wrong song content, lyrics, metadata, etc.)");
            }else {
                getSupportActionBar().setTitle("Feedback");
                headerName.setText("Give us your feedback or discuss your issues.");
            }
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
        // Calls finish explicitly after the default back handling, so both the up arrow and back
        // close this screen.
        finish();
    }
}
