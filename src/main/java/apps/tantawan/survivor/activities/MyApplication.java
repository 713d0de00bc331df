/*
 * Keeps a static handle to the running Application, set in onCreate, and one Volley request queue
 * that addToRequestQueue creates on the first request. getInstance returns null until this
 * Application's onCreate has run.
 */
package apps.tantawan.survivor.activities;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApplication extends Application {

    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    // One Volley queue for the whole app, made on first use.
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // The application context is used so the queue outlives and holds no Activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
