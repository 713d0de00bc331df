/*
 * A spacer view whose height equals the top system window inset, which is usually the status bar
 * height. It asks for a fullscreen layout so that insets are dispatched to it, records the top
 * inset, and measures itself to that height with the full width it is offered.
 */
package apps.tantawan.survivor.utils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

public class StatusBarView extends View {
    private int mStatusBarHeight;

    public StatusBarView(Context context) {
        this(context, null);
    }

    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The fullscreen layout flag lets content draw behind the status bar, and it is the
            // reason the window passes insets to onApplyWindowInsets.
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mStatusBarHeight = insets.getSystemWindowInsetTop();
            // The consumed insets are returned, which stops further views from receiving and
            // applying the same system window insets.
            insets = insets.consumeSystemWindowInsets();
        }
        return insets;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec from the parent is ignored; before any insets arrive, or below Lollipop,
        // the stored height is 0, so the view takes no vertical space.
        setMeasuredDimension(w, mStatusBarHeight);
    }
}
