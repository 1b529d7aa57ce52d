// Stand-in for Media3 (see README).
package androidx.media3.transformer;

import java.util.List;

public final class Effects {
    public Effects(List<?> audioProcessors, List<?> videoEffects) {}
}
