/*
 * Groups helpers that need a Context (network check, toast, the sleep-timer time parser, stepping
 * through the play queue) with static helpers converting between duration text, milliseconds and
 * percentages. getPosition reads and writes Constant.position against Constant.item_radio, so the
 * queue should be filled before stepping through it.
 */
package apps.tantawan.survivor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.Locale;

public class Tools {

    private Context context;

    public Tools(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null; that case counts as offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which also counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Moves Constant.position one step forward (next) or back in the play queue, wrapping past
     * either end.
     */
    public void getPosition(boolean next) {
        int size = Constant.item_radio.size();
        // With an empty queue the backwards branch would set position to -1, so nothing is
        // changed.
        if (size == 0) {
            return;
        }
        if (next) {
            // With 3 songs, next from index 2 wraps to 0 and back from index 0 wraps to 2.
            Constant.position = Constant.position < size - 1 ? Constant.position + 1 : 0;
        } else {
            Constant.position = Constant.position > 0 ? Constant.position - 1 : size - 1;
        }
    }

    // "HH:MM" as built by the sleep timer dialog: 90 minutes is "01:30".
    public long convertToMilliSeconds(String time) {
        String[] parts = time.split(":");
        long hours = Long.parseLong(parts[0].trim());
        long minutes = Long.parseLong(parts[1].trim());
        // "01:30" gives (1 * 60 + 30) * 60 * 1000 = 5,400,000 ms; text without a colon throws on
        // parts[1], and non-digits throw NumberFormatException.
        return (hours * 60 + minutes) * 60 * 1000;
    }

    // "mm:ss" or "hh:mm:ss" to milliseconds.
    public static int calculateTime(String duration) {
        int seconds = 0;
        for (String part : duration.trim().split(":")) {
            // Each part multiplies the running total by 60 before adding itself: "1:02:03" gives
            // 3723 s, returned as 3,723,000 ms; a single part is read as seconds.
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds * 1000;
    }

    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        // A zero or negative total returns 0 instead of dividing by zero.
        if (totalDuration <= 0) {
            return 0;
        }
        // 30,000 of 120,000 ms gives 25; a current value past the total is clamped to 100 and a
        // negative one to 0.
        long percentage = currentDuration * 100 / totalDuration;
        return (int) Math.max(0, Math.min(100, percentage));
    }

    public static long getSeekFromPercentage(int percentage, long totalDuration) {
        // The inverse of getProgressPercentage: 25 % of 120,000 ms gives 30,000 ms; multiplying
        // before dividing keeps integer division from losing the fraction.
        return totalDuration * percentage / 100;
    }

    // "m:ss", or "h:mm:ss" from one hour on.
    public static String milliSecondsToTimer(long milliseconds) {
        // 3,723,000 ms gives "1:02:03", while 125,000 ms gives "2:05".
        long hours = milliseconds / (1000 * 60 * 60);
        long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (milliseconds % (1000 * 60)) / 1000;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }
}
