/*
 * Tests for the feedback activity. It is launched through AppHost with the same three extras each
 * time, and only song_from changes, which sets the screen's mode. send types into the subject and
 * message fields, taps Send, reads the chooser Robolectric recorded and unwraps the email inside
 * it. AppHost is reset before each test and finished after it.
 */
package apps.tantawan.survivor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import apps.tantawan.survivor.activities.ActivityFeedback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the feedback screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.finish();
    }

    /**
     * Song name and album are fixed, so the Report body can be predicted exactly in
     * reportModeNamesTheSong.
     */
    private ActivityFeedback open(String from) {
        Intent intent = new Intent(AppHost.app(), ActivityFeedback.class).putExtra("song_from", from)
                .putExtra("song_name", "Burning Heart").putExtra("song_album", "Rocky IV");
        return AppHost.launch(ActivityFeedback.class, intent);
    }

    /** Types and taps Send; gives the email offered to the chooser, or null. */
    private Intent send(ActivityFeedback screen, String subject, String message) {
        ((EditText) screen.findViewById(R.id.subject)).setText(subject);
        ((EditText) screen.findViewById(R.id.message)).setText(message);
        screen.findViewById(R.id.send).performClick();
        // The app starts a chooser around the email, so the real intent is its EXTRA_INTENT. When
        // validation stops the send, no activity starts and null is returned.
        Intent chooser = shadowOf(AppHost.app()).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sendsEmailWithWhatWasTyped() {
        ActivityFeedback screen = open("feedback");
        assertEquals("Feedback", screen.getSupportActionBar().getTitle());
        Intent email = send(screen, "Crash", "It stops");
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The typed subject gets the app name and version appended: "Crash" becomes "Crash -
        // Survivor 1.0.5".
        assertEquals("Crash - Survivor 1.0.5", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It stops", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void missingSubjectOrMessageIsToldAndNothingSent() {
        ActivityFeedback screen = open("feedback");
        // Each row holds subject, message and expected toast. Both empty has its own text,
        // separate from either field empty alone.
        String[][] cases = {{"", "", "Please enter subject and message!"}, {"", "Hi", "Please enter subject!"},
                {"Hi", "", "Please enter your message!"}};
        for (String[] c : cases) {
            // The same screen is reused across cases. A null result shows no chooser was started,
            // and the latest toast must be the matching message.
            assertNull(send(screen, c[0], c[1]));
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void reportModeNamesTheSong() {
        ActivityFeedback screen = open("Report");
        assertEquals("Report", screen.getSupportActionBar().getTitle());
        Intent email = send(screen, "Broken", "No sound");
        // In Report mode the body names the song first, as "Song: name - album", then a newline
        // and "Your Message: " before the typed text.
        assertEquals("Song: Burning Heart - Rocky IV\nYour Message: No sound", email.getStringExtra(Intent.EXTRA_TEXT));
    }
}
