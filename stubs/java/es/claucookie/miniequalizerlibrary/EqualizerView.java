// Stand-in for claucookie's mini equalizer: three bars that jump while animateBars() runs and rest after stopBars().
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Random;

public class EqualizerView extends LinearLayout {

    private static final float[] REST = {0.3f, 0.6f, 0.45f};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setScaleY(0.15f + 0.85f * random.nextFloat());
            }
            handler.postDelayed(this, 150);
        }
    };
    private boolean animating;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (float scale : REST) {
            View bar = new View(context);
            // The bars are always white here and step every 150 ms, while the library reads its
            // foregroundColor and animDuration layout attributes, which this stub ignores.
            bar.setBackgroundColor(Color.WHITE);
            bar.setScaleY(scale);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(1, 0, 1, 0);
            addView(bar, params);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPivotY(h - getPaddingTop() - getPaddingBottom());
        }
    }

    public void animateBars() {
        if (animating) return;
        animating = true;
        handler.post(step);
    }

    public void stopBars() {
        animating = false;
        handler.removeCallbacks(step);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setScaleY(REST[i]);
        }
    }

    public boolean isAnimating() {
        return animating;
    }
}
