/*
 * Receives media-button broadcasts, keeps only key-down events, maps the key code to one of four
 * RadioPlayerService action strings and starts the service with that action. Any other broadcast
 * action, a missing key event, a key-up or an unmapped key is ignored without starting anything.
 */
package apps.tantawan.survivor.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

// Turns media button presses (headset, Bluetooth) into RadioPlayerService actions.
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A single press is delivered as a down and then an up event; acting only on down keeps
        // one press from acting twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // Play, pause, play/pause and the headset hook all send the same toggle action, so
            // which of them was pressed is not passed on.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = RadioPlayerService.ACTION_TOGGLE;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = RadioPlayerService.ACTION_NEXT;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = RadioPlayerService.ACTION_PREVIOUS;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = RadioPlayerService.ACTION_STOP;
                break;
            default:
                return;
        }
        // An explicit class is named, so startService creates the service if it is not already
        // running and then hands it the action.
        context.startService(new Intent(context, RadioPlayerService.class).setAction(action));
    }
}
