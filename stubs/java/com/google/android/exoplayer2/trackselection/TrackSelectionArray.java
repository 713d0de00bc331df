// Stand-in for ExoPlayer 2.9's TrackSelectionArray (only named by the listener interface).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
