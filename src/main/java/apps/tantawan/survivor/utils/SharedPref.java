package apps.tantawan.survivor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import apps.tantawan.survivor.R;

public class SharedPref {

    private Context context;
    private SharedPreferences sharedPreferences;

    public SharedPref(Context context) {
        this.context = context;
        // Every key in this class lives in the one private file "survivor_pref".
        sharedPreferences = context.getSharedPreferences("survivor_pref", Context.MODE_PRIVATE);
    }

    // The sleep timer: whether it runs, its end time (wall clock, ms) and its alarm request code.
    public void setSleepTime(Boolean isOn, long sleepTime, int id) {
        // One apply writes all three keys together. It returns before the write reaches disk.
        sharedPreferences.edit()
                .putBoolean("sleep_time_on", isOn)
                .putLong("sleep_time", sleepTime)
                .putInt("sleep_id", id)
                .apply();
    }

    public Boolean getIsSleepTimeOn() {
        return sharedPreferences.getBoolean("sleep_time_on", false);
    }

    public long getSleepTime() {
        return sharedPreferences.getLong("sleep_time", 0);
    }

    public int getSleepID() {
        return sharedPreferences.getInt("sleep_id", 0);
    }

    // A timer whose end time has passed (e.g. while the app was closed) is turned off.
    public void setCheckSleepTime() {
        // With <=, a timer ending this very millisecond counts as expired. A timer already off is
        // left as stored.
        if (getIsSleepTimeOn() && getSleepTime() <= System.currentTimeMillis()) {
            // The id is reset to 0 as well.
            setSleepTime(false, 0, 0);
        }
    }

    /**
     * Both colours come from resources, not from the stored preferences.
     */
    public int getFirstColor() {
        return ContextCompat.getColor(context, R.color.colorPrimary);
    }

    public int getSecondColor() {
        return ContextCompat.getColor(context, R.color.colorAccent);
    }
}
