// Stand-in for ExoPlayer 2.9's TrackGroupArray (only named by the listener interface).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
