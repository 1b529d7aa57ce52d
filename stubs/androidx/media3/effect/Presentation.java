// Stand-in for Media3, which can't be had here (see README).
package androidx.media3.effect;

/** Scales frames: the stand-in Transformer makes none, so this only names the effect. */
public final class Presentation {
    public static Presentation createForShortSide(int shortSide) { return new Presentation(); }
}
