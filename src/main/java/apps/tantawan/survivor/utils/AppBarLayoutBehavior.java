package apps.tantawan.survivor.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

// Keeps the app bar from being dragged by a touch on the bar itself; it still follows the
// scrolling content below it.
public class AppBarLayoutBehavior extends AppBarLayout.Behavior {

    /**
     * Both constructors block dragging. The two-argument one is used when the behavior is named in
     * a layout.
     */
    public AppBarLayoutBehavior() {
        blockDrag();
    }

    public AppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        blockDrag();
    }

    private void blockDrag() {
        setDragCallback(new DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                // Refused for every bar, whatever its scroll state.
                return false;
            }
        });
    }
}
