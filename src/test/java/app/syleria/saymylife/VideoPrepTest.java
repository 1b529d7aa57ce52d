/*
 * Runs each job through a fresh Start against a local upload server that stores uploads in a
 * temporary folder, then checks the recorded output. Steps are written with ' for " and with URL
 * for the server's upload address; play replaces both. pick writes a zero-filled file of a given
 * size and returns its pick step, run builds a run call, and has checks for a substring of the
 * JSON text. setUp clears VideoPrepPlugin.picked, which is static and so survives from one test to
 * the next.
 */
package app.syleria.saymylife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import upload.UploadServer;

/** The jobs through MainActivity, the bridge and the upload server, played as README's steps with ' for ". */
@RunWith(RobolectricTestRunner.class)
public class VideoPrepTest {
    /**
     * Metadata for a 1080 by 1920 source with rotation 90 and duration 10000;
     * runCompressesAShortSideOver720 expects it reported as 1920 by 1080.
     */
    static final String HD = ",'width':1080,'height':1920,'rotation':90,'duration':10000";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new test instance for each test, so each test gets its own Start and app.
     */
    final Start app = new Start();
    File uploads;
    HttpServer server;

    @Before public void setUp() throws Exception {
        VideoPrepPlugin.picked.clear();
        uploads = tmp.newFolder();
        server = UploadServer.start(0, uploads);
    }

    /** Plays the steps and answers what the page saw of that kind. */
    List<JSONObject> play(String steps, String seen) throws Exception {
        // Every ' becomes ", so steps cannot hold a literal apostrophe. URL is replaced
        // everywhere, so URLx becomes the server address followed by /uploadx.
        app.play(steps.replace('\'', '"').replace("URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload"));
        // seen covers every play on this Start so far, in order.
        return app.seen.stream().filter(o -> o.has(seen)).map(o -> o.optJSONObject(seen)).toList();
    }

    /** A pick of a made-up video of that many bytes, with the phone's metadata. */
    String pick(String name, int bytes, String metadata) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), new byte[bytes]);
        // metadata is appended as is, so it must either start with a comma or be empty.
        return "{'pick':[{'path':'" + tmp.getRoot() + "/" + name + "'" + metadata + "}]}\n";
    }

    static String run(String name, int size, String more) {
        // size is the size the page claims. url stays as URL for play to replace, and more is
        // appended as is inside data.
        return "{'call':'run','data':{'name':'" + name + "','size':" + size + ",'url':'URL'" + more + "}}\n";
    }

    static void has(Object seen, String part) {
        // Matching is done on the JSON text, so key order and spacing matter; a List prints its
        // items separated by a comma and a space.
        assertTrue(seen.toString(), seen.toString().contains(part.replace('\'', '"')));
    }

    void noneLeft() {
        // Zero prep- files in the cache means the plugin removed its temporary outputs.
        assertEquals(0, app.activity.getCacheDir().list((dir, name) -> name.startsWith("prep-")).length);
    }

    @Test public void availableReportsVersionAndCookie() throws Exception {
        // The cookie is set for the server's URL. So only the first call, to that URL, is signed
        // in, the second is not, and a call without url gets no signedIn at all.
        has(play("{'cookie':'sid=1','url':'URL'}\n{'call':'available','data':{'url':'URL'}}\n"
            + "{'call':'available','data':{'url':'http://example.com/'}}\n{'call':'available'}", "available"),
            "[{'ok':true,'version':1,'signedIn':true}, {'ok':true,'version':1,'signedIn':false}, {'ok':true,'version':1}]");
    }

    @Test public void pickRecordsNameAndSizeOfTheLatestTen() throws Exception {
        String picks = pick("v0", 1, "");
        // Eleven picks, v0 to v10, of 1 to 11 bytes. Ten are kept, so v0 goes and the oldest left
        // is v1 of 2 bytes, while the eleventh chosen list matches the newest kept.
        for (int i = 1; i <= 10; i++) picks += pick("v" + i, i + 1, "");
        List<JSONObject> chosen = play(picks, "chosen");
        assertEquals(10, VideoPrepPlugin.picked.size());
        assertEquals("v1 2", VideoPrepPlugin.picked.get(0).name + " " + VideoPrepPlugin.picked.get(0).size);
        assertEquals(VideoPrepPlugin.picked.get(9).uri.toString(), chosen.get(10).getJSONArray("uris").get(0));
    }

    @Test public void runSendsTheOriginalWithCookieAndOnlyAValidClip() throws Exception {
        // a is 1280 by 720, short side 720, and is sent uncompressed as 0.3 MB. b's clip ends
        // before it starts, so the server must see no clip.
        List<JSONObject> r = play(pick("a", 300000, ",'width':1280,'height':720") + pick("b", 2000, "") + "{'cookie':'sid=1','url':'URL'}\n"
            + run("a", 300000, ",'headers':{'X-Clip':'1-2'},'start':1,'end':2") + run("b", 2000, ",'headers':{'X-Clip':'2-1'},'start':2,'end':1"), "run");
        has(r.get(0), "'status':200,");
        has(r.get(0), "'compressed':false,'mb':0.3}");
        has(r.get(0).getString("body"), "'bytes':300000,'cookie':'sid=1','clip':'1-2'");
        has(r.get(1).getString("body"), "'clip':null");
        // The stored upload must equal the zero-filled original byte for byte.
        assertArrayEquals(new byte[300000], Files.readAllBytes(new File(uploads, new JSONObject(r.get(0).getString("body")).getString("file")).toPath()));
        has(app.seen, "{'progress':{'stage':'upload'");
    }

    @Test public void runAnswersNotFoundUnreachableAnd404() throws Exception {
        // A size of 999 against a 1000-byte pick and a name that was never picked both give
        // notFound. Port 1 gives status 0 with an error, and the path /uploadx gives a 404.
        List<JSONObject> r = play(pick("a", 1000, "") + run("a", 999, "") + run("b", 1000, "")
            + run("a", 1000, "").replace("URL", "http://127.0.0.1:1/") + run("a", 1000, "").replace("URL", "URLx"), "run");
        has(r.subList(0, 2), "[{'notFound':true}, {'notFound':true}]");
        has(r.get(2), "{'status':0,'error':");
        // org.json escapes the slash in the body text, hence the \/ in the expected part.
        has(r.get(3), "{'status':404,'body':'not found: \\/uploadx'");
    }

    @Test public void runCompressesAShortSideOver720() throws Exception {
        String clip = ",'headers':{'X-Clip':'2-5'},'start':2,'end':5";
        // The encoder writes 187500 bytes per second of source: big's full 10000 ms gives 1875000
        // bytes, and its clip from 2 to 5 s lasts 3 s, so 562500 bytes. mid, 1000000 bytes with
        // the same metadata, is sent whole with its clip header.
        List<JSONObject> r = play(pick("big", 4000000, HD) + pick("mid", 1000000, HD)
            + run("big", 4000000, "") + run("big", 4000000, clip) + run("mid", 1000000, clip), "run");
        JSONObject prep = r.get(0).getJSONObject("prep");
        has(r.get(0), "'compressed':true,");
        has(prep, "'w':1920,'h':1080");
        JSONObject sent = new JSONObject(r.get(0).getString("body"));
        assertEquals("1875000 video-720p.mp4 " + prep, sent.getInt("bytes") + " " + sent.getString("filename") + " " + sent.getString("prep"));
        has(r.get(1), "'part':3}");
        has(r.get(1).getString("body"), "'bytes':562500,'cookie':null,'clip':null");
        has(r.get(2), "'compressed':false");
        has(r.get(2).getString("body"), "'bytes':1000000,'cookie':null,'clip':'2-5'");
        // At least one compress progress of 0.2 must have been reported.
        has(app.seen, "{'progress':{'stage':'compress','p':0.2}}");
        noneLeft();
    }

    @Test public void cancelDuringCompressionUploadsNothing() throws Exception {
        // The cancel waits 500 ms of app time, well inside compression. Compression copies one
        // second of the 10 s video every 200 ms and so takes about 2000 ms.
        has(play(pick("big", 4000000, HD) + run("big", 4000000, "") + "{'call':'cancel','wait':500}", "run"), "[{'canceled':true}]");
        // No uploaded file may appear.
        assertEquals(0, uploads.list().length);
        noneLeft();
    }

    @Test public void keepAliveShowsTheRunUntilItEnds() throws Exception {
        // While compressing, the notification must have shown 40%; once the run ends, none may be
        // left.
        has(play(pick("big", 4000000, HD) + run("big", 4000000, ""), "notification"), "{'text':'正在压缩视频 40%','progress':40}");
        assertTrue(shadowOf(app.activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
