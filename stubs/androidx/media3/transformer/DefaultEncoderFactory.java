// Stand-in for Media3 (see README).
package androidx.media3.transformer;

import android.content.Context;

/** The encoder's settings: the stand-in Transformer encodes at their bitrate. */
public final class DefaultEncoderFactory {
    VideoEncoderSettings settings;

    public static final class Builder {
        private final DefaultEncoderFactory f = new DefaultEncoderFactory();

        public Builder(Context context) {}
        /**
         * Ignored here; Media3 uses it to allow other encoder settings.
         */
        public Builder setEnableFallback(boolean enableFallback) { return this; }
        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings s) { f.settings = s; return this; }
        public DefaultEncoderFactory build() { return f; }
    }
}
