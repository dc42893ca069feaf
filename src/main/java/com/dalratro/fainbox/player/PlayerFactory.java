/*
 * Maps a backend name to a new player instance; the names match each backend's getType value, and
 * any other name yields null.
 */
package com.dalratro.fainbox.player;

import android.content.Context;

public class PlayerFactory {
    public static final String EXOPLAYER = "EXOPLAYER";
    public static final String MEDIAPLAYER = "MEDIAPLAYER";

    public static MyPlayer getPlayer(String type, Context context) {
        switch (type) {
            case (EXOPLAYER):
                return new MyExoPlayer(context);
            case (MEDIAPLAYER):
                return  new MyMediaPlayer(context);
            default:
                return null;
        }
    }
}
