// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: handed to the data sources, which report no transfers.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements TransferListener<Object> {
}
