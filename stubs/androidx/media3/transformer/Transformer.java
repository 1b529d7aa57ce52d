// Stand-in for Media3 (see README).
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes as the phone would at the requested bitrate: the output is the source's leading bitrate/8
 * bytes a second of the item (the clip, else the source's duration, else all), never more than the
 * source. It works on the builder's looper, a second of video each 200 ms, and calls listeners there.
 */
public final class Transformer {
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    public interface Listener {
        void onCompleted(Composition composition, ExportResult exportResult);
        void onError(Composition composition, ExportResult exportResult, ExportException exportException);
    }

    private final Handler handler = new Handler(Looper.myLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private Context context;
    private int bytesPerSecond;
    private InputStream in;
    private OutputStream out;
    private long total, written;

    public void start(EditedMediaItem item, String path) {
        MediaItem.ClippingConfiguration clip = item.mediaItem.clippingConfiguration;
        long ms = clip != null ? clip.endPositionMs - clip.startPositionMs : 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (clip == null) {
                mmr.setDataSource(context, item.mediaItem.uri);
                ms = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            }
        } catch (RuntimeException ignored) {
        } finally {
            try { mmr.release(); } catch (IOException ignored) {}
        }
        // Unlike Media3, which encodes, the output here is bytes per second times length: at
        // 187500 bytes a second, 10000 ms gives 1875000 bytes.
        total = ms > 0 ? bytesPerSecond * ms / 1000 : Long.MAX_VALUE;
        try {
            in = context.getContentResolver().openInputStream(item.mediaItem.uri);
            out = new FileOutputStream(path);
            handler.post(this::step);
        } catch (IOException e) {
            fail(e);
        }
    }

    /** Stops the work and calls no listener. */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        close();
    }

    public int getProgress(ProgressHolder holder) {
        if (in == null) return 0; // not started, or ended
        holder.progress = (int) (100 * written / total);
        return PROGRESS_STATE_AVAILABLE;
    }

    private void step() {
        try {
            byte[] buf = new byte[(int) Math.min(bytesPerSecond, total - written)];
            int n = buf.length > 0 ? in.read(buf) : -1;
            if (n > 0) {
                out.write(buf, 0, n);
                written += n;
                handler.postDelayed(this::step, 200);
                return;
            }
            close();
            for (Listener l : listeners) l.onCompleted(new Composition(), new ExportResult());
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(IOException e) {
        close();
        ExportException x = new ExportException(e instanceof FileNotFoundException ? "ERROR_CODE_IO_FILE_NOT_FOUND" : "ERROR_CODE_IO_UNSPECIFIED", e);
        handler.post(() -> { for (Listener l : listeners) l.onError(new Composition(), new ExportResult(), x); });
    }

    private void close() {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException ignored) {}
        in = null;
        out = null;
    }

    public static final class Builder {
        private final Transformer t = new Transformer();

        public Builder(Context context) { t.context = context; }
        /**
         * The type is ignored, so the output keeps the source's bytes rather than being H.264 as
         * Media3 would write it.
         */
        public Builder setVideoMimeType(String mimeType) { return this; }
        public Builder setEncoderFactory(DefaultEncoderFactory f) { t.bytesPerSecond = f.settings.bitrate / 8; return this; }
        public Builder addListener(Listener listener) { t.listeners.add(listener); return this; }
        public Transformer build() { return t; }
    }
}
