// Stand-in for ExoPlayer 2's MediaCodecUtil: only its decoder query failure type, never raised by the stand-in.
package com.google.android.exoplayer2.mediacodec;

public final class MediaCodecUtil {
    public static class DecoderQueryException extends Exception {
    }
}
