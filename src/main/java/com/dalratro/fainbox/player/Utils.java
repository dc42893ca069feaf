/*
 * Logging helpers that prefix each message with the line number, simple class name and method name
 * read from frame 3 of the current stack trace, and log only while debugMode is set.
 */
package com.dalratro.fainbox.player;

import android.util.Log;

import com.dalratro.fainbox.BuildConfig;

import java.util.Arrays;

public class Utils {
    public static final String APP_TAG = "FainBox Jordan";
    public static boolean debugMode = BuildConfig.DEBUG;

    public static void debug(Object... s) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String fileName = stackTrace[3].getClassName();
        // Keeps the text after the last dot, e.g. "com.dalratro.fainbox.player.MyMediaPlayer"
        // becomes "MyMediaPlayer".
        fileName = fileName.substring(fileName.lastIndexOf('.') + 1);
        // The stack trace is read on every call; only the Log call depends on debugMode.
        if(debugMode) {
            // deepToString prints the arguments as a list, so debug("a", 1) logs "[a, 1]".
            Log.v(APP_TAG, stackTrace[3].getLineNumber() + ": " + fileName + "." + stackTrace[3].getMethodName() + " " + Arrays.deepToString(s));
        }
    }

    public static void error(Object... s) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String fileName = stackTrace[3].getClassName();
        fileName = fileName.substring(fileName.lastIndexOf('.') + 1);
        if(debugMode) {
            Log.e(APP_TAG, stackTrace[3].getLineNumber() + ": " + fileName + "." + stackTrace[3].getMethodName() + " " + Arrays.deepToString(s));
        }
    }
}
