// Stand-in for Media3 (see README).
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    int bitrate;

    public static final class Builder {
        private final VideoEncoderSettings s = new VideoEncoderSettings();

        public Builder setBitrate(int bitrate) { s.bitrate = bitrate; return this; }
        /**
         * Returns the builder's single object, which later setBitrate calls still change, unlike
         * Media3, which builds a new immutable one.
         */
        public VideoEncoderSettings build() { return s; }
    }
}
