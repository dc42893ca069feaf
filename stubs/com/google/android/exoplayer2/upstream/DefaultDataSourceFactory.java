// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: a local file (file: or no scheme) is opened as a file,
// with no duration known (C.TIME_UNSET); any other uri goes to the http factory it was given.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import com.google.android.exoplayer2.C;

import java.io.FileInputStream;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
                                    DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return uri -> {
            String scheme = uri.getScheme();
            if (scheme != null && !scheme.equals("file"))
                return baseDataSourceFactory.createDataSource().open(uri);
            new FileInputStream(uri.getPath()).close();
            return C.TIME_UNSET;
        };
    }
}
