// Stand-in for ExoPlayer 2.9's DefaultExtractorsFactory (the player stand-in reads MP3 headers itself).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
