// Stand-in for Media3 (see README).
package androidx.media3.transformer;

public final class Composition {}
