// Stand-in for ExoPlayer 2's DataSource: opens a uri to see that it can be read, and tells the duration the
// source states (C.TIME_UNSET if none). It reads no media.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    long open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
