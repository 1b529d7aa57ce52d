/*
 * Drives MainActivity under Robolectric from JSON step lines, acting as both the page and the
 * phone. play builds the activity and the documents provider once. Then, for each line, it awaits
 * earlier runs, feeds any pick through the chrome client and the activity result, sets any cookie,
 * lets wait pass, and calls the named VideoPrep method on the bridge. android advances the app 100
 * ms at a time: it runs the main looper, runs the services the app starts and stops, and notes
 * notification changes. Every result, event and notification change is printed and kept in seen.
 * calls and answered tell await when all results are in.
 */
package app.syleria.saymylife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's start: MainActivity under Robolectric, this class playing the page and the phone from a
 * steps file of JSON lines (see README). Run: mvn -q test -Dtest=Start -Dsteps=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    // MediaMetadataRetriever's keys: video width, height, rotation, duration
    static final Map<String, Integer> METADATA = Map.of("width", 18, "height", 19, "rotation", 24, "duration", 9);

    /** All that was printed, in order: {"chosen"}, {"progress"}, {"notification"}, {method: result}. */
    final List<JSONObject> seen = new CopyOnWriteArrayList<>();
    /**
     * Created on the first play and then kept, so later play calls on the same instance continue
     * in the same app with its picks and documents.
     */
    MainActivity activity;
    private Documents documents;
    /**
     * Controllers of services that were started and not yet stopped, keyed by class name; await
     * keeps the app running while any remain.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * The last notification state as JSON text. It starts as {}, the text of an empty state, so
     * nothing is printed until a notification appears.
     */
    private String notification = "{}";
    /**
     * calls is raised before each bridge call and answered in each result callback; await runs
     * until answered catches up with calls.
     */
    private int calls;
    private final AtomicInteger answered = new AtomicInteger();

    @Test
    public void start() throws Exception {
        // The steps file's path comes from the steps system property; without it, Path.of gets
        // null and throws.
        play(Files.readString(Path.of(System.getProperty("steps"))));
    }

    void play(String steps) throws Exception {
        // Setup happens only once per instance, so the progress listener is added once and the
        // provider's file list keeps growing across plays.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            documents = Robolectric.setupContentProvider(Documents.class, "example.documents");
            activity.getBridge().addListener("VideoPrep", "progress", e -> print("progress", e));
        }
        for (String line : steps.split("\n")) {
            if (line.isBlank()) continue;
            // Each non-blank line must parse as one JSON object, or play throws and the remaining
            // steps are skipped.
            JSObject step = new JSObject(line);
            String method = step.optString("call");
            if (!method.equals("cancel")) await(); // a run is awaited unless a cancel follows it
            // A pick and a cookie are handled before any call on the same line, so one line can
            // pick and then run.
            if (step.has("pick")) pick(step.getJSONArray("pick"));
            if (step.has("cookie")) CookieManager.getInstance().setCookie(step.getString("url"), step.getString("cookie"));
            // Lines without a call end here, so their wait is ignored.
            if (method.isEmpty()) continue;
            // wait is milliseconds of app time, taken in 100 ms steps: wait 500 runs android five
            // times, at t = 0, 100, 200, 300 and 400.
            for (long t = 0; t < step.optLong("wait"); t += 100) android();
            // Counted before the call, so await also waits for a result that arrives later through
            // the callback.
            calls++;
            // A step without data sends an empty object.
            activity.getBridge().call("VideoPrep", method, new JSObject(step.has("data") ? step.getJSONObject("data").toString() : "{}"), r -> {
                print(method, r);
                answered.incrementAndGet();
            });
        }
        // The file's last call is awaited here, since no later step does it.
        await();
    }

    /** The system's picker: the files become documents with their metadata, and are all picked. */
    private void pick(JSONArray files) throws Exception {
        ClipData clip = null;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            // Ids number the provider's files so far, so Uris stay unique across picks: two picks
            // of one file each give /0 and then /1.
            Uri uri = Uri.parse("content://example.documents/" + documents.files.size());
            documents.files.put(uri.toString(), new File(file.getString("path")));
            for (String key : METADATA.keySet()) {
                // Only the keys the step names get metadata. Each is set as a string on the picked
                // Uri, where a MediaMetadataRetriever given that Uri finds it.
                if (file.has(key)) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, uri), METADATA.get(key), file.getString(key));
            }
            // The first file creates the ClipData and the rest are added in order. An empty list
            // leaves clip null, so the picker's result carries no clip data.
            if (clip == null) clip = new ClipData("picked", new String[]{"video/*"}, new ClipData.Item(uri));
            else clip.addItem(new ClipData.Item(uri));
        }
        WebView web = activity.getBridge().getWebView();
        // Opens the chooser as the page's multi-file input would. The chooser starts the picker
        // activity, which the lines below answer, and the page's callback prints the chosen Uris.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web,
            uris -> print("chosen", new JSObject().put("uris", new JSONArray(Arrays.stream(uris).map(Uri::toString).toList()))), new Params());
        Intent picked = new Intent();
        picked.setClipData(clip);
        // Answers the picker activity the chooser just started with RESULT_OK and the clip; the
        // result reaches the chrome client through the activity's onActivityResult.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
    }

    /** Runs Android's part until each call has its result and no service runs, for at most a minute. */
    private void await() throws Exception {
        // The minute is wall-clock time. On timeout await returns quietly and the steps go on,
        // leaving later checks to notice.
        long end = System.currentTimeMillis() + 60000;
        while ((answered.get() < calls || !services.isEmpty()) && System.currentTimeMillis() < end) android();
    }

    /** 100 ms of the app's time: its main looper, the services it starts and stops, its notification. */
    private void android() throws Exception {
        // Runs every main-looper task due within the next 100 ms of the paused clock, such as
        // delayed work the app posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Gives work on other threads a few real milliseconds between ticks.
        Thread.sleep(5);
        // Robolectric only records started services, so this code creates each one once and sends
        // every start intent to its onStartCommand.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!services.containsKey(name)) services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            services.get(name).withIntent(i).startCommand(0, 0);
        }
        // Stopped services are destroyed and dropped, so await sees them gone; a stop for a
        // service that never started is ignored.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStoppedService()) != null; ) {
            ServiceController<?> service = services.remove(i.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        JSObject now = new JSObject();
        // Text and progress are read from every posted notification, so when there are several,
        // the last one listed wins.
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            now.put("text", n.extras.getString(Notification.EXTRA_TEXT));
            if (n.extras.containsKey(Notification.EXTRA_PROGRESS)) now.put("progress", n.extras.getInt(Notification.EXTRA_PROGRESS));
        }
        // Printed only on change, so a steady notification appears once in seen, and its
        // disappearance shows as {}.
        if (!now.toString().equals(notification)) print("notification", now);
        notification = now.toString();
    }

    /**
     * Each entry is {what: value}, which VideoPrepTest filters by key.
     */
    private void print(String what, JSONObject value) {
        System.out.println(what + " " + value);
        seen.add(new JSObject().put(what, value));
    }

    /** The page's file input, for several files. */
    static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"video/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /** The phone's documents provider: answers a picked file's name and size, and opens it. */
    public static class Documents extends ContentProvider {
        /**
         * Maps Uri strings to files on disk; its size also numbers the next Uri.
         */
        final Map<String, File> files = new HashMap<>();

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            File file = files.get(uri.toString());
            MatrixCursor cursor = new MatrixCursor(columns);
            // Every column other than SIZE gets the file name: columns [_display_name, _size] for
            // a 2-byte file v1 give the row [v1, 2]. Only Uris added by pick have a file here.
            cursor.addRow(Arrays.stream(columns).map(c -> c.equals(OpenableColumns.SIZE) ? file.length() : file.getName()).toArray());
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the registered file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(files.get(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
