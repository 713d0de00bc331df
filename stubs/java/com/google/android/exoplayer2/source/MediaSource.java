// Stand-in for ExoPlayer 2.9's MediaSource, simplified: an address and the data source to read it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {

    Uri getUri();

    DataSource createDataSource();
}
