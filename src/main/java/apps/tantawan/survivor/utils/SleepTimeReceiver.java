/*
 * Handles the sleep-timer broadcast: it clears any stored sleep-timer setting and then sends
 * RadioPlayerService an ACTION_STOP intent, so playback stops each time this receiver runs.
 */
package apps.tantawan.survivor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import apps.tantawan.survivor.services.RadioPlayerService;

public class SleepTimeReceiver extends BroadcastReceiver {

    SharedPref sharedPref;

    @Override
    public void onReceive(Context context, Intent intent) {
        sharedPref = new SharedPref(context);
        if (sharedPref.getIsSleepTimeOn()) {
            // Resets the stored timer to off with a zero time and zero value; the reset is skipped
            // when the timer is already off.
            sharedPref.setSleepTime(false, 0L, 0);
        }

        Intent stopServiceIntent = new Intent(context, RadioPlayerService.class);
        stopServiceIntent.setAction(RadioPlayerService.ACTION_STOP);
        // startService hands this intent to the service even when it is already running, which is
        // how the stop action reaches it.
        context.startService(stopServiceIntent);
    }
}
