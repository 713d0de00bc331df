package apps.tantawan.survivor.services.parser;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JSONParser {

    /**
     * One client for every call, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Blocking GET; call it off the main thread. Returns the response body, or null when the
     * request fails or the server answers with an error status.
     */
    public static String okHttpGET(String url) {
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            // The body can be read only once.
            return response.body().string();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
