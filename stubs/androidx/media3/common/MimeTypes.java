// Stand-in for Media3, which can't be had here (see README).
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
}
