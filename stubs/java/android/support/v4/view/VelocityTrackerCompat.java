// Stand-in for support-library 26's VelocityTrackerCompat (called by SlidingUpPanel 3.4.0): hands on to VelocityTracker.
package android.support.v4.view;

import android.view.VelocityTracker;

public final class VelocityTrackerCompat {

    private VelocityTrackerCompat() {
    }

    public static float getXVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getXVelocity(pointerId);
    }

    public static float getYVelocity(VelocityTracker tracker, int pointerId) {
        return tracker.getYVelocity(pointerId);
    }
}
