// Stand-in for warkiz's IndicatorSeekBar: a SeekBar with progress in min..max (no indicator bubble drawn),
// built with IndicatorSeekBar.with(context)...build(); every progress change reaches onSeeking.
package com.warkiz.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

/**
 * The library's IndicatorSeekBar is a custom View that draws its own track, thumb and indicator,
 * while this stub reuses the platform SeekBar and so draws the platform's standard bar.
 */
public class IndicatorSeekBar extends SeekBar {

    private OnSeekChangeListener listener;

    IndicatorSeekBar(Context context) {
        super(context);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener == null) return;
                SeekParams params = new SeekParams(IndicatorSeekBar.this);
                params.progress = progress;
                params.fromUser = fromUser;
                listener.onSeeking(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    public static class Builder {

        private final Context context;
        private int min;
        private int max = 100;
        private int progress;
        private Integer thumbColor;
        private Integer trackProgressColor;

        Builder(Context context) {
            this.context = context;
        }

        public Builder min(int min) {
            this.min = min;
            return this;
        }

        public Builder max(int max) {
            this.max = max;
            return this;
        }

        public Builder progress(int progress) {
            this.progress = progress;
            return this;
        }

        public Builder thumbColor(int color) {
            this.thumbColor = color;
            return this;
        }

        /** Accepted for the caller; this stand-in draws no indicator bubble. */
        public Builder indicatorColor(int color) {
            return this;
        }

        public Builder trackProgressColor(int color) {
            this.trackProgressColor = color;
            return this;
        }

        public IndicatorSeekBar build() {
            IndicatorSeekBar seekBar = new IndicatorSeekBar(context);
            seekBar.setMax(max);
            seekBar.setMin(min);
            seekBar.setProgress(progress);
            if (thumbColor != null) seekBar.setThumbTintList(ColorStateList.valueOf(thumbColor));
            if (trackProgressColor != null) seekBar.setProgressTintList(ColorStateList.valueOf(trackProgressColor));
            return seekBar;
        }
    }
}
