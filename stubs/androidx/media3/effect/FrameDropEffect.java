// Stand-in for Media3, which can't be had here (see README).
package androidx.media3.effect;

/** Drops frames: the stand-in Transformer makes none, so this only names the effect. */
public final class FrameDropEffect {
    public static FrameDropEffect createDefaultFrameDropEffect(float targetFrameRate) { return new FrameDropEffect(); }
}
