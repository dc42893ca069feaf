/*
 * Builds the app-wide ContentManager, StreamManager and InternetUtils once at process start and
 * hands them out through getters, with a static reference for code that has no context. Also
 * supplies ExoPlayer data source factories sharing one user-agent string.
 */
package com.dalratro.fainbox;

import android.app.Application;
import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

public class ApplicationLauncher extends Application {

    // ExoPlayer fields
    protected String userAgent;

    private ContentManager contentManager;
    private StreamManager streamManager;
    private InternetUtils internetUtils;
    private static ApplicationLauncher instance;

    ///////////////////////////////////////////////////////////////////
    //
    // Methods used to handle request to/from server to get content information
    //
    ///////////////////////////////////////////////////////////////////

    public ContentManager getContentManager() {
        return contentManager;
    }

    ///////////////////////////////////////////////////////////////////
    //
    // Methods used to handle stream source to/from server to get content information
    //
    ///////////////////////////////////////////////////////////////////

    public StreamManager getStreamManager() {
        return streamManager;
    }

    ///////////////////////////////////////////////////////////////////
    //
    // Methods used to check internet connection status
    //
    ///////////////////////////////////////////////////////////////////

    public InternetUtils getInternetUtils() {
        return internetUtils;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns null until this line has run.
        instance = this;

        Context context = getApplicationContext();
        // Built from the application context so they are not tied to any activity's lifetime.
        contentManager = new ContentManager(context);
        streamManager = new StreamManager(context);
        internetUtils = new InternetUtils(context);

        // ExoPlayer
        userAgent = Util.getUserAgent(this, "ExoPlayer");
    }

    @Override
    public void onTerminate() {
        contentManager.terminate();
        streamManager.terminate();

        super.onTerminate();
    }

    public static ApplicationLauncher getInstance(){
        return instance;
    }

    // ExoPlayer
    public DataSource.Factory buildDataSourceFactory(TransferListener<? super DataSource> listener) {
        // DefaultDataSourceFactory yields sources that read local files, assets and content URIs
        // directly and pass network URIs to the HTTP factory below; both get the same listener.
        return new DefaultDataSourceFactory(this, listener,
                buildHttpDataSourceFactory(listener));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener<? super DataSource> listener) {
        return new DefaultHttpDataSourceFactory(userAgent, listener);
    }
}
