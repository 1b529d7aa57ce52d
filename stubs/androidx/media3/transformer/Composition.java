// Stand-in for Media3, which can't be had here (see README).
package androidx.media3.transformer;

public final class Composition {}
