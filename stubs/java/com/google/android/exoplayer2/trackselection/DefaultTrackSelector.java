// Stand-in for ExoPlayer 2.9's DefaultTrackSelector (no track selection here).
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }
}
