/*
 * Downloads a JSON document from the URL passed as the first execute argument and turns its
 * song_list array into ItemSong objects on a background thread. The listener's onStart runs on the
 * UI thread before the download, and onEnd runs there afterwards with "1" on success or "0" on any
 * exception, together with the list that was built. An AsyncTask instance runs only once, so each
 * load needs a new SongTask.
 */
package apps.tantawan.survivor.utils;

import android.os.AsyncTask;

import apps.tantawan.survivor.models.ItemSong;
import apps.tantawan.survivor.services.parser.JSONParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongTask extends AsyncTask<String, String, String> {

    /**
     * Filled during doInBackground and passed to onEnd only after the background work finishes, so
     * the listener never sees a list that is still being filled.
     */
    private ArrayList<ItemSong> arrayList;

    private SongListListener songListListener;

    public interface SongListListener {
        void onStart();

        void onEnd(String success, ArrayList<ItemSong> songList);
    }

    public SongTask(SongListListener mSongListListener) {
        this.songListListener = mSongListListener;
        arrayList = new ArrayList<>();
    }

    @Override
    protected void onPreExecute() {
        songListListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String responseStr;
        try {

            // A missing URL argument, a network failure or a body that is not a JSON object all
            // throw inside the try block and end with "0".
            JSONObject mainJson = new JSONObject(JSONParser.okHttpGET(strings[0]));
            JSONArray jsonArray = mainJson.getJSONArray("song_list");
            JSONObject objJson;
            for (int i = 0; i < jsonArray.length(); i++) {
                objJson = jsonArray.getJSONObject(i);

                // getString throws when any of these keys is missing, which stops the loop; songs
                // parsed before that point stay in arrayList and still reach onEnd alongside "0".
                ItemSong objItem = new ItemSong(objJson.getString("song_id"),
                        objJson.getString("song_name"),
                        objJson.getString("song_artist"),
                        objJson.getString("song_image"),
                        objJson.getString("song_url"),
                        objJson.getString("song_year"),
                        objJson.getString("song_genre"),
                        objJson.getString("song_label"),
                        objJson.getString("song_writer"),
                        objJson.getString("song_duration"),
                        objJson.getString("song_lyrics"),
                        objJson.getString("album_name"));
                arrayList.add(objItem);
            }
            responseStr = "1";
        } catch (Exception e) {
            e.printStackTrace();
            responseStr = "0";
        }
        return responseStr;
    }

    @Override
    protected void onPostExecute(String s) {
        songListListener.onEnd(s, arrayList);
        super.onPostExecute(s);
    }
}
