// Stand-in for Media3 (see README).
package androidx.media3.effect;

public final class FrameDropEffect {
    /**
     * Ignores the rate here; Media3's effect drops frames to it.
     */
    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) { return new FrameDropEffect(); }
}
