// Stand-in for ExoPlayer 2's MediaSource: a uri and the data source factory that opens it. It loads no media
// and reports no load events.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public class MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    // Opens the source and returns the duration it states, or C.TIME_UNSET. Blocks; not for the main thread.
    public long open() throws IOException {
        return dataSourceFactory.createDataSource().open(uri);
    }
}
