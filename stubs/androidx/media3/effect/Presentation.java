// Stand-in for Media3 (see README).
package androidx.media3.effect;

public final class Presentation {
    /**
     * Ignores shortSide here; Media3 scales frames to it.
     */
    public static Presentation createForShortSide(int shortSide) { return new Presentation(); }
}
