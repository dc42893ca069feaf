/*
 * Static helpers for keyboard focus in forms and for blocking file and HTTP I/O.
 * setMaxLengthNextFocus and addCircleFocus set up focus movement between views, using focusableOf
 * to find the view that actually takes focus. loadFileAsString, sendHttpPost and downloadFile read
 * bytes in 8192-byte chunks, and both HTTP helpers open their connection through open so they
 * share the same timeouts. Failures come back as null or false instead of exceptions, and the HTTP
 * connection is disconnected in a finally block on every path.
 */
package com.dalratro.fainbox;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class CommonMethod {

    /**
     * Called once for each chunk written, with the running byte count and the length the server
     * gave for the whole body.
     */
    public interface OnFileProgressListener {
        void onProgress(int progress, int total);
    }

    /**
     * Caps the field at max characters and moves focus to next once the text reaches that length;
     * setFilters replaces any input filters already on editText.
     */
    public static void setMaxLengthNextFocus(final EditText editText, final int max, final View next) {
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked after every change, deletions included; the length filter stops the text
                // from passing max, so this fires each time an edit leaves the field full.
                if (s.length() >= max) {
                    next.requestFocus();
                }
            }
        });
    }

    /**
     * Makes focus wrap around at the ends of the layout, so moving past the last child lands on
     * the first and moving back from the first lands on the last; layouts with zero or one child
     * are left unchanged.
     */
    public static void addCircleFocus(LinearLayout layout) {
        if (layout.getChildCount() > 1) {
            // Children may be containers, so the wrap links go on the first view inside each end
            // child that can take focus.
            View firstChild = focusableOf(layout.getChildAt(0));
            View lastChild = focusableOf(layout.getChildAt(layout.getChildCount() - 1));

            // Next-focus links point at view ids, so each end view is given its hash code as its
            // id, replacing any id it already had.
            firstChild.setId(firstChild.hashCode());
            lastChild.setId(lastChild.hashCode());

            // Horizontal layouts wrap on the left and right keys, vertical layouts on up and down.
            if (layout.getOrientation() == LinearLayout.HORIZONTAL) {
                firstChild.setNextFocusLeftId(lastChild.getId());
                lastChild.setNextFocusRightId(firstChild.getId());
            } else {
                firstChild.setNextFocusUpId(lastChild.getId());
                lastChild.setNextFocusDownId(firstChild.getId());
            }
        }
    }

    /** The view that takes focus in an item: the item itself, or its first focusable descendant. */
    private static View focusableOf(View item) {
        ArrayList<View> focusables = new ArrayList<View>();
        item.addFocusables(focusables, View.FOCUS_DOWN, View.FOCUSABLES_ALL);
        // An item with nothing focusable falls back to the item itself.
        return focusables.isEmpty() ? item : focusables.get(0);
    }

    /**
     * Reads the whole file and decodes it as UTF-8; any IOException, including a missing file,
     * gives null.
     */
    public static String loadFileAsString(String path) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                // Closing in finally releases the file handle even when reading or decoding fails.
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Posts params as a form to url, with the session token in the "Token" header when given.
     * Returns the reply text, or null when the server can't be reached or refuses.
     */
    public static String sendHttpPost(String url, String params, String token) {
        HttpURLConnection connection = null;
        try {
            // open applies the shared timeouts, so a server that stalls ends in an IOException
            // here and the method returns null.
            connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // With a null token, no Token header is sent at all.
            if (token != null) {
                connection.setRequestProperty("Token", token);
            }
            // The body is written and closed before the reply is read; getInputStream throws an
            // IOException for an error status, which the catch turns into null.
            OutputStream out = connection.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            try {
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.d("BoxFain", "sendHttpPost fail: " + url + ", " + e);
            return null;
        } finally {
            // connection is still null when open itself failed, hence the check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads url into file, reporting the bytes so far against the length the server gives.
     * A failed download leaves no file behind.
     */
    public static boolean downloadFile(String url, File file, OnFileProgressListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // getContentLength is -1 when the server sends no length, and that value reaches the
            // listener unchanged as total.
            int total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int progress = 0;
                int length;
                // Each chunk goes straight to the file, so memory use stays at the buffer size;
                // for example, a 20000-byte body read in full buffers reports progress 8192, 16384
                // and then 20000.
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    progress += length;
                    if (listener != null) {
                        listener.onProgress(progress, total);
                    }
                }
            } finally {
                // Both streams are closed here before the catch below deletes a partly written
                // file.
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.d("BoxFain", "downloadFile fail: " + url + ", " + e);
            // Deleting the partial file means an existing file stays a sign of a complete
            // download, which addHttpImage in ContentManager relies on when it skips the download.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * openConnection does not connect yet; the connection is made by the first call that needs it.
     * The timeouts are 10 s to connect and 15 s to wait between reads.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        return connection;
    }

    /**
     * Reads to the end of the stream with no size limit; an empty body gives a zero-length array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
