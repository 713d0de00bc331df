// Stand-in for ExoPlayer 2.9's TransferListener (only named; the app passes null).
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
