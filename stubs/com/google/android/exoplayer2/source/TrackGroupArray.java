// Stand-in for ExoPlayer 2's TrackGroupArray: the stand-in player exposes no tracks.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
