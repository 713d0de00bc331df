/*
 * Startup screen that initializes ads, fetches remote settings in the background and then either
 * shows an update dialog or opens MainActivity. The settings address comes from the native
 * Settings method, whose library is loaded when the class initializes. The fetched JSON stores the
 * ad interval, update notes and app-open value in default preferences and sets updateApp when the
 * server's version number exceeds BuildConfig.VERSION_CODE; onPostExecute branches on that flag.
 */
package apps.tantawan.survivor.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import apps.tantawan.survivor.BuildConfig;
import apps.tantawan.survivor.R;
import apps.tantawan.survivor.services.parser.JSONParser;

import com.appodeal.ads.Appodeal;

import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity {

    /**
     * Implemented in the native library; the string it returns is the address passed to
     * JSONParser.okHttpGET.
     */
    public native static String Settings();

    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask makes background writes visible
     * to onPostExecute.
     */
    boolean updateApp = false;
    SharedPreferences sharedPreferences;

    static {
        // Runs once at class initialization, before onCreate can call Settings.
        System.loadLibrary("native-lib");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Appodeal.disableWriteExternalStoragePermissionCheck();
        // Initializes interstitial and banner ads here, before any later screen calls
        // Appodeal.show.
        Appodeal.initialize(this, getResources().getString(R.string.appodeal_app_key), Appodeal.INTERSTITIAL|Appodeal.BANNER, true);
        setContentView(R.layout.activity_splash);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        new SongSettings().execute(Settings());
    }

    public void mainActivity(){

            // The Handler posts to the main thread after 1500 ms; the guard skips starting
            // MainActivity if the splash has already closed.
            new Handler().postDelayed(() -> {
                if (isFinishing() || isDestroyed()) return;
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }, 1500);

    }

    public void appUpdate() {

        // Falls back to a built-in message when no notes have been stored.
        String updateNote = sharedPreferences.getString("update_notes", "A new update has been available. Please update your app to continue.");

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Update!");
        alertDialog.setIcon(R.drawable.ic_baseline_warning_24);
        alertDialog.setMessage(updateNote);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"UPDATE", (dialog, which) -> {
            final String appName = getPackageName();// application package name
            try {
                // Tries the market: scheme first and falls back to the web store page when no app
                // handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
            }
        });

        // EXIT only finishes the splash; MainActivity is not started from this dialog.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "EXIT", (dialog, which) -> ActivitySplash.this.finish());
        alertDialog.show();

    }

    private class SongSettings extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // Expects a top-level "getInfo" object; a missing key or a failed request throws,
                // and because every read comes before the writes, nothing is stored and "0" is
                // returned.
                JSONObject mainObj = new JSONObject(JSONParser.okHttpGET(params[0])).getJSONObject("getInfo");

                // Compared with the integer version code, e.g. a server value of 6 against
                // VERSION_CODE 5 sets updateApp.
                int versionName = mainObj.getInt("versionName");
                String updateNote = mainObj.getString("updateNotes");
                int adsInterval = mainObj.getInt("adsInterval");
                String appOpen = mainObj.getString("appOpen");

                // Each value uses its own editor and asynchronous apply, so the three writes are
                // saved separately.
                sharedPreferences.edit().putInt("ads_interval", adsInterval).apply();
                sharedPreferences.edit().putString("update_notes", updateNote).apply();
                sharedPreferences.edit().putString("app_open", appOpen).apply();

                if (versionName > BuildConfig.VERSION_CODE){
                    updateApp = true;
                    Log.d("aaaa", "UpdateApp is true");
                }
                return "1";

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "0";
        }


        @Override
        protected void onPostExecute(String result) {

            // Runs on the UI thread. The choice depends on updateApp alone, so a failed fetch
            // ("0") also leads to MainActivity. A splash closed or recreated meanwhile does neither.
            if (isFinishing() || isDestroyed()) return;
            if (updateApp){
                appUpdate();

            }else {
                mainActivity();
            }
            super.onPostExecute(result);

        }
    }



}
