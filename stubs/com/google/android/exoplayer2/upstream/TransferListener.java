// Stand-in for ExoPlayer 2's TransferListener: the stand-in data sources report no transfers.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
