/*
 * Takes a video the user picked in a file chooser, finds it again by size and name, and POSTs it
 * to a caller-given URL, first re-encoding it on the device when its shorter displayed side is
 * over 720. remember records each picked Uri in a shared, bounded list, and run matches the
 * request against that list. run then probes the video's dimensions and either uploads the source
 * directly or posts startTransformer to the main thread, whose listener passes the result on to
 * upload, which runs on its own thread. cancel sets a volatile flag that the listeners and the
 * upload loop check, cancels the Transformer on the main thread and disconnects the live
 * connection.
 */
package app.syleria.saymylife;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 视频整备插件：视频短边超过 720 时，先用 Media3 Transformer 在本机压成短边 720、
 * H.264、约 1.5Mbps，再流式上传；不需要压的直接传原文件。
 * 上传时带上 WebView 里该 URL 的 cookie，进度通过 "progress" 事件汇报给前端。
 */
@CapacitorPlugin(name = "VideoPrep")
public class VideoPrepPlugin extends Plugin {

    /**
     * The Transformer is built, started, polled and canceled only through this main-thread
     * handler, because getProgress must be read on the thread that created it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    static final int SHORT = 720; // 压缩后的短边
    static final int BPS = 1_500_000; // 目标码率 1.5Mbps

    // 选文件回调时记下的 (Uri, 名字, 大小)，run 时按大小（和名字）认回对应的 Uri。
    // 只保留最近 10 条。
    static final List<Picked> picked = Collections.synchronizedList(new ArrayList<>());
    /**
     * When the ContentResolver query fails or returns no row, name stays "" and size stays -1.
     * That -1 equals run's default size, so such an entry matches a request that gives no size.
     */
    static class Picked {
        Uri uri;
        String name;
        long size;
    }

    /** 选文件回调里记一笔。 */
    static void remember(Context ctx, Uri[] uris) {
        // A null array, such as from a dismissed chooser, records nothing.
        if (uris == null) return;
        for (Uri u : uris) {
            Picked e = new Picked();
            e.uri = u;
            e.name = "";
            e.size = -1;
            // content:// 要走 ContentResolver query，名字和大小一次问完
            try (android.database.Cursor c = ctx.getContentResolver().query(u,
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME,
                                 android.provider.OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    e.name = c.getString(0);
                    if (!c.isNull(1)) e.size = c.getLong(1);
                }
            } catch (Exception ignored) {}
            android.util.Log.d("VideoPrep", "picked " + u + " name=" + e.name + " size=" + e.size);
            picked.add(e);
            while (picked.size() > 10) picked.remove(0);
        }
    }

    /** 报告插件可用和版本；给了 url 时顺带报告 WebView 里有没有它的 cookie。 */
    @PluginMethod
    public void available(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", true);
        r.put("version", 1);
        String u = call.getString("url");
        if (u != null) {
            // signedIn only reports whether any cookie exists for the URL, not whether it is a
            // valid session.
            String cookie = CookieManager.getInstance().getCookie(u);
            r.put("signedIn", cookie != null);
        }
        call.resolve(r);
    }

    /**
     * Written by the upload thread and read by cancel, so it is volatile. It is cleared in
     * upload's finally block.
     */
    private volatile HttpURLConnection conn; // cancel 从另一线程 disconnect 这根
    private Transformer transformer;
    /**
     * pending and pendingOut let cancel resolve the run call and delete the output file while
     * compression is still in progress.
     */
    private PluginCall pending;
    private File pendingOut;
    private volatile boolean canceled;

    /** 取消：停压缩、断上传、删临时文件。 */
    @PluginMethod
    public void cancel(PluginCall call) {
        // The flag is set before anything else, so the listener callbacks and the upload loop see
        // the cancellation even when no Transformer exists.
        canceled = true;
        main.post(() -> {
            // The run call is resolved here only while compression is running. During upload, the
            // upload thread resolves it with canceled instead.
            if (transformer != null) {
                try { transformer.cancel(); } catch (Exception ignored) {}
                transformer = null;
                if (pendingOut != null) pendingOut.delete();
                if (pending != null) finishCanceled(pending);
            }
        });
        // The volatile field is copied once. Disconnecting makes the blocked write or read in
        // upload throw, and upload's catch reports that as canceled rather than as an error.
        final HttpURLConnection c = conn;
        if (c != null) {
            new Thread(() -> c.disconnect()).start();
        }
        // The cancel call itself resolves at once. The run call gets its own {canceled:true}
        // result.
        call.resolve();
    }

    /**
     * 处理+上传。options:
     *   name (String)   原文件名——有记录名字时用来核对
     *   size (number)   原文件大小——必须一致，否则 notFound
     *   start/end       秒：片段。本机压缩时直接剪；传原文件时才转发 X-Clip 头
     *   url (String)    上传端点
     *   headers (JSObject) 附加请求头
     * 事件 "progress" → {stage:"compress"|"upload"|"note", p:0-1, note?}。
     * 结果 {status, body, compressed, mb, prep?}；出错 {status:0, error}；另有 {notFound} / {canceled}。
     */
    @PluginMethod
    public void run(PluginCall call) {
        String name = call.getString("name", "");
        // Read from the raw data with a -1 default, so it can match entries whose size was unknown
        // when picked.
        long size = call.getData().optLong("size", -1L);

        // 大小必须一致，记录里有名字就再核对名字；从最近一次选择往前找。
        Picked p = null;
        synchronized (picked) {
            // Searches newest first. Size must match exactly, and the name is compared only when
            // one was recorded. For example, a record ("a.mp4", 5000000) matches ("a.mp4",
            // 5000000) but not ("b.mp4", 5000000).
            for (int i = picked.size() - 1; i >= 0; i--) {
                Picked e = picked.get(i);
                if (e.size != size) continue;
                if (e.name != null && !e.name.isEmpty() && !e.name.equals(name)) continue;
                p = e;
                break;
            }
        }
        // No keep-alive service has been started yet, so there is nothing to stop on this path.
        if (p == null) {
            android.util.Log.d("VideoPrep", "not found: " + name + " " + size + " among " + picked.size());
            JSObject r = new JSObject();
            r.put("notFound", true);
            call.resolve(r);
            return;
        }

        // Resets the flag so that a cancel from an earlier run does not abort this one.
        canceled = false;
        Context ctx = getContext();
        // Stopped again in upload's finally block or in finishCanceled.
        KeepAliveService.start(ctx, "正在准备视频");

        // 探源尺寸/时长，先判断需不需要压。
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        int w = 0, h = 0; long durMs = 0;
        try {
            // Any probe failure leaves w, h and durMs at 0, which makes needTranscode false, so
            // the original file is uploaded.
            mmr.setDataSource(ctx, p.uri);
            w = parse(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            h = parse(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // 旋转 90/270 读出来是横过来的，换过算真实展示尺寸
            String rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // A 1920x1080 recording with rotation 90 becomes w=1080, h=1920. A missing rotation
            // parses to 0 and causes no swap.
            if (parse(rot) % 180 != 0) { int t = w; w = h; h = t; }
            durMs = parse(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ignored) {
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }

        JSObject opts = call.getData();
        final Double clipStart = opts.has("start") ? opts.optDouble("start") : null;
        final Double clipEnd = opts.has("end") ? opts.optDouble("end") : null;
        // A clip needs both bounds with end after start. Otherwise the whole file is used, and
        // upload drops any X-Clip header.
        final boolean clip = clipStart != null && clipEnd != null && clipEnd > clipStart;
        final long durFinal = durMs; // lambda 需要 effectively final 的副本
        final int wFinal = w, hFinal = h;

        // For 1920x1080 the short side is 1080, which is over 720, so the video is compressed. For
        // 1280x720 the short side is exactly 720, so the file is sent as is.
        boolean needTranscode = Math.min(w, h) > SHORT && w != 0;

        if (!needTranscode) {
            // 不用压：原文件直接传，不过 cache（零临时文件）
            upload(call, p.uri, -1, clip, null);
        } else {
            // The output goes to the cache dir. It is deleted on cancel, on error, on fallback, or
            // by upload once the upload ends.
            File out = new File(ctx.getCacheDir(), "prep-" + System.currentTimeMillis() + ".mp4");
            final long t0 = System.currentTimeMillis();
            final Picked pFinal = p; // lambda 需要 effectively final 的副本
            // Seconds become milliseconds, truncated, so a start of 1.5 becomes 1500. A value of
            // -1 means no clipping.
            main.post(() -> startTransformer(call, ctx, pFinal, out, wFinal, hFinal, durFinal,
                clip ? (long)(clipStart * 1000) : -1,
                clip ? (long)(clipEnd * 1000) : -1, t0));
        }
    }

    /**
     * Runs on the main thread. Any exception while building or starting falls back to uploading
     * the original.
     */
    private void startTransformer(PluginCall call, Context ctx, Picked p, File out,
                                  int w, int h, long durMs, long clipStartMs, long clipEndMs, long t0) {
        try {
            MediaItem.Builder mib = new MediaItem.Builder().setUri(p.uri);
            if (clipStartMs >= 0) {
                mib.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(clipStartMs).setEndPositionMs(clipEndMs).build());
            }
            // No audio processors are added. The video is scaled so its short side is 720 and
            // frames are dropped to aim for 30 fps.
            EditedMediaItem item = new EditedMediaItem.Builder(mib.build())
                .setEffects(new Effects(
                    Collections.emptyList(),
                    List.of(Presentation.createForShortSide(SHORT),
                            FrameDropEffect.createDefaultFrameDropEffect(30f))))
                .build();
            // Fallback lets the encoder factory adjust the requested format or bitrate when the
            // device encoder cannot meet them.
            transformer = new Transformer.Builder(ctx)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setEncoderFactory(new DefaultEncoderFactory.Builder(ctx)
                    .setEnableFallback(true)
                    .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                        .setBitrate(BPS).build())
                    .build())
                .addListener(new Transformer.Listener() {
                    @Override public void onCompleted(Composition c, ExportResult r) {
                        transformer = null;
                        double sec = (System.currentTimeMillis() - t0) / 1000.0;
                        // Expected size is the clip's share of the original. For a 100 MB file of
                        // 300 s with a 60 s clip, that is 20 MB, so an output of 18 MB or more is
                        // discarded.
                        long expectPart = clipStartMs >= 0 && durMs > 0
                            ? p.size * (clipEndMs - clipStartMs) / durMs : p.size;
                        if (canceled) { out.delete(); finishCanceled(call); return; }
                        // 压出来没明显变小（≥ 预期大小的 90%）就改传原文件
                        if (p.size > 0 && out.length() >= expectPart * 0.9) {
                            out.delete();
                            // 原文件没剪过：有片段就带 X-Clip 交给服务端切
                            upload(call, p.uri, -1, clipStartMs >= 0, null);
                        } else {
                            JSObject prep = new JSObject();
                            prep.put("by", "phone"); prep.put("codec", "avc"); prep.put("native", 1);
                            // Bytes become MB with one decimal. For example, 123456789 / 1e5 =
                            // 1234.57, which rounds to 1235 and gives 123.5.
                            prep.put("of_mb", Math.round(p.size / 1e5) / 10.0);
                            prep.put("w", w); prep.put("h", h); prep.put("secs", Math.round(sec * 10) / 10.0);
                            // Clip length in seconds with one decimal. For example, 60000 ms / 100
                            // = 600, which gives 60.0.
                            if (clipStartMs >= 0) prep.put("part", Math.round((clipEndMs - clipStartMs) / 100.0) / 10.0);
                            // The output is already trimmed, so clipped is false and upload drops
                            // X-Clip. knownSize enables fixed-length streaming.
                            upload(call, Uri.fromFile(out), out.length(), false, prep);
                        }
                    }
                    @Override public void onError(Composition c, ExportResult r, ExportException e) {
                        transformer = null;
                        // Removes the partial output before falling back or finishing.
                        out.delete();
                        // 取消了就别再上传
                        if (canceled) { finishCanceled(call); return; }
                        // 压缩失败就退回原文件上传
                        emit("note", 0, "compress failed: " + e.getErrorCodeName());
                        upload(call, p.uri, -1, clipStartMs >= 0, null); // 剪辑不能丢：带 X-Clip 给服务端切
                    }
                })
                .build();
            pending = call;
            pendingOut = out;
            transformer.start(item, out.getAbsolutePath());
            // 进度：getProgress 要在创建 Transformer 的主线程上读，所以在主线程轮询
            pollProgress(call);
        } catch (Exception e) {
            transformer = null;
            emit("note", 0, "compress failed: " + e);
            upload(call, p.uri, -1, clipStartMs >= 0, null); // 剪辑不能丢：带 X-Clip 给服务端切
        }
    }

    /**
     * Re-posts itself every 400 ms and stops once transformer is null after completion, error or
     * cancel. Media3 progress is 0 to 100, so 45 is emitted as p=0.45.
     */
    private void pollProgress(PluginCall call) {
        main.postDelayed(new Runnable() {
            @Override public void run() {
                Transformer t = transformer;
                if (t == null) return;
                ProgressHolder ph = new ProgressHolder();
                if (t.getProgress(ph) == Transformer.PROGRESS_STATE_AVAILABLE) {
                    emit("compress", ph.progress / 100.0, null);
                    KeepAliveService.update(getContext(), "正在压缩视频 " + ph.progress + "%", ph.progress);
                }
                main.postDelayed(this, 400);
            }
        }, 400);
    }

    /** 上传 + Cookie 带登录态。compressed/prep 放进结果给前端。 */
    private void upload(PluginCall call, Uri uri, long knownSize, boolean clipped, JSObject prep) {
        new Thread(() -> {
            Context ctx = getContext();
            File leftover = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
            try {
                if (canceled) { finishCanceled(call); return; }
                // When the size cannot be found, sizeOf returns -1, which selects chunked
                // streaming.
                long size = knownSize >= 0 ? knownSize : sizeOf(ctx, uri);
                String urlStr = call.getString("url");
                HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
                // Published so cancel can disconnect this connection from another thread.
                conn = c;
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(30000);
                c.setReadTimeout(120000);
                // A size of 0 also falls through to chunked mode with 256 KiB chunks.
                if (size > 0) c.setFixedLengthStreamingMode(size);
                else c.setChunkedStreamingMode(256 * 1024);

                // 登录态：带上 WebView 里该 URL 的 cookie
                String cookie = CookieManager.getInstance().getCookie(urlStr);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                c.setRequestProperty("Content-Type", "application/octet-stream");
                // Caller headers are applied after Cookie and Content-Type, and setRequestProperty
                // replaces values, so the caller can override both.
                JSObject hs = call.getObject("headers", new JSObject());
                java.util.Iterator<String> it = hs.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    // 只有原文件带片段时才转发 X-Clip；本机已剪好的文件不发，免得服务端再切一次
                    if (!clipped && k.equalsIgnoreCase("X-Clip")) continue;
                    c.setRequestProperty(k, hs.getString(k));
                }
                if (prep != null) {
                    // 压缩摘要随请求头发给服务端
                    c.setRequestProperty("X-Prep", prep.toString());
                    // Set after the caller's headers, so for compressed uploads it wins over any
                    // caller-supplied X-Filename.
                    c.setRequestProperty("X-Filename", "video-720p.mp4");
                }

                // 流式：输入流 → 输出流，进度边写边报
                KeepAliveService.update(ctx, "正在上传视频", 0);
                try (InputStream src = ctx.getContentResolver().openInputStream(uri);
                     OutputStream os = c.getOutputStream()) {
                    byte[] buf = new byte[128 * 1024];
                    long sent = 0, lastNotify = 0;
                    int n;
                    // The loop stops when read returns -1 at end of stream.
                    while ((n = src.read(buf)) > 0) {
                        // 每块看一眼取消——抛出后落进 catch，按 canceled 处理而不当错误
                        if (canceled) throw new java.io.InterruptedIOException("canceled");
                        os.write(buf, 0, n);
                        sent += n;
                        long now = System.currentTimeMillis();
                        // Events are throttled to at most one per 300 ms and only sent when the
                        // total is known. For example, 9,000,000 of 18,000,000 bytes gives p=0.5
                        // and 50%.
                        if (now - lastNotify > 300 && size > 0) {
                            emit("upload", (double) sent / size, null);
                            // 通知栏同步显示进度
                            KeepAliveService.update(ctx, "正在上传视频 " + (int) (100L * sent / size) + "%",
                                (int) (100L * sent / size));
                            lastNotify = now;
                        }
                    }
                }
                // Read only after the whole body is written and the output stream is closed by the
                // try block.
                int status = c.getResponseCode();
                // Status 400 and above is read from the error stream, which can be null, leaving
                // body empty.
                InputStream body = status < 400 ? c.getInputStream() : c.getErrorStream();
                String bodyStr = "";
                if (body != null) {
                    bodyStr = new String(readAll(body), "UTF-8");
                    body.close();
                }
                JSObject r = new JSObject();
                r.put("status", status);
                r.put("body", bodyStr);
                r.put("compressed", prep != null);
                // Same rounding as of_mb. An unknown size of -1 rounds to 0.0.
                r.put("mb", Math.round(size / 1e5) / 10.0);
                if (prep != null) r.put("prep", prep);
                call.resolve(r);
            } catch (Exception e) {
                // A disconnect caused by cancel, or the InterruptedIOException thrown in the loop,
                // ends here as canceled rather than as an error.
                if (canceled) { finishCanceled(call); return; }
                JSObject r = new JSObject();
                r.put("status", 0);
                // Failures resolve with status 0 instead of rejecting the call, so the front end
                // handles them like a response.
                r.put("error", String.valueOf(e.getMessage()));
                call.resolve(r);
            } finally {
                conn = null;
                if (leftover != null) leftover.delete(); // 本地文件（压缩产物）传完即删
                // Runs after both success and failure. On cancel, finishCanceled has already
                // stopped it.
                KeepAliveService.stop(ctx); // 无论成败都停保活服务
            }
        }).start();
    }

    /** 停保活服务，并以 {canceled:true} 完成调用。 */
    private void finishCanceled(PluginCall call) {
        // Shared by the cancel handler, the Transformer listeners and the upload thread.
        KeepAliveService.stop(getContext());
        JSObject r = new JSObject();
        r.put("canceled", true);
        call.resolve(r);
    }

    /**
     * Payload shape is {stage, p, note?}. The note key is omitted when note is null.
     */
    private void emit(String stage, double p, String note) {
        JSObject d = new JSObject();
        d.put("stage", stage);
        d.put("p", p);
        if (note != null) d.put("note", note);
        notifyListeners("progress", d);
    }

    // ── helpers ──
    private static int parse(String s) {
        // Null or non-numeric text gives 0, and " 90 " gives 90. A result of 0 stands for unknown
        // width, height, rotation or duration.
        if (s == null) return 0;
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }
    private static long sizeOf(Context ctx, Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).length();
        try (android.database.Cursor c = ctx.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception ignored) {}
        return -1; // 分块上传
    }
    /**
     * Reads the whole response into memory in 8 KiB reads until end of stream.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        return bo.toByteArray();
    }
}
