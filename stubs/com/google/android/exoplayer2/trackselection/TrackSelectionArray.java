// Stand-in for ExoPlayer 2's TrackSelectionArray: the stand-in player exposes no track selections.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
