// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory: its sources send a GET with the user agent and take
// a 2xx answer as open; any other answer, or none within 8 s, fails. The duration is the answer's
// X-Content-Duration header (seconds), else C.TIME_UNSET. No body is read.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return uri -> {
            URLConnection connection = new URL(uri.toString()).openConnection();
            if (!(connection instanceof HttpURLConnection))
                throw new IOException("Not an http uri: " + uri);
            HttpURLConnection http = (HttpURLConnection) connection;
            http.setConnectTimeout(8000);
            http.setReadTimeout(8000);
            http.setRequestProperty("User-Agent", userAgent);
            try {
                int code = http.getResponseCode();
                if (code < 200 || code > 299)
                    throw new IOException("Response code: " + code);
                String stated = http.getHeaderField("X-Content-Duration");
                try {
                    return stated == null ? C.TIME_UNSET : (long) (Double.parseDouble(stated.trim()) * 1000);
                } catch (NumberFormatException e) {
                    return C.TIME_UNSET;
                }
            } finally {
                http.disconnect();
            }
        };
    }
}
