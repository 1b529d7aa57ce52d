// Stand-in for Media3 (see README).
package androidx.media3.common;

import android.net.Uri;

/** A source to edit: its Uri and, when clipped, the part to keep. */
public final class MediaItem {
    public Uri uri;
    public ClippingConfiguration clippingConfiguration;

    public static final class Builder {
        private final MediaItem item = new MediaItem();

        public Builder setUri(Uri uri) { item.uri = uri; return this; }
        public Builder setClippingConfiguration(ClippingConfiguration c) { item.clippingConfiguration = c; return this; }
        public MediaItem build() { return item; }
    }

    public static final class ClippingConfiguration {
        /**
         * An unset end stays 0 in this stub, unlike Media3, where it defaults to the end of the
         * source.
         */
        public long startPositionMs, endPositionMs;

        public static final class Builder {
            private final ClippingConfiguration c = new ClippingConfiguration();

            public Builder setStartPositionMs(long ms) { c.startPositionMs = ms; return this; }
            public Builder setEndPositionMs(long ms) { c.endPositionMs = ms; return this; }
            public ClippingConfiguration build() { return c; }
        }
    }
}
