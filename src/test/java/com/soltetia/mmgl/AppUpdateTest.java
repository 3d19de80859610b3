package com.soltetia.mmgl;

import android.app.Dialog;
import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.soltetia.mmgl.download.*;
import com.soltetia.mmgl.utils.FileUtil;
import com.soltetia.mmgl.webview.JsExtension;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import fi.iki.elonen.NanoHTTPD;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The update check on the version info the page stores, and the downloads behind "更新". */
public class AppUpdateTest extends AppTestBase {
    /**
     * Downloads land here under the URL's last segment, which url() builds as "t6_" + name.
     */
    static final String DIR = "/sdcard/mmgl/download/t6_";
    final byte[] data = new byte[50000];
    final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * slowAsked opens when slow.bin is requested; gate holds that response until the test releases
     * it or 10 s pass.
     */
    final CountDownLatch slowAsked = new CountDownLatch(1), gate = new CountDownLatch(1);
    NanoHTTPD server;
    File made;

    /**
     * Serves data at any path, from the Range start when one is asked (206); 404 for missing.bin, 202 for
     * wait.bin, and the whole data (200) for full.bin.
     */
    @Override
    protected void beforeStart() throws Exception {
        // restart() calls this again; the server and data from the first start are kept.
        if (server != null) return;
        // Records the topmost missing ancestor of the download folder so cleanUp removes only what
        // the test made.
        for (File f = new File(DIR).getParentFile(); !f.exists(); f = f.getParentFile()) made = f;
        // A missing /sdcard was already recorded by the walk above, so cleanUp removes it too.
        new File("/sdcard").mkdir();
        // The fixed seed makes the served bytes the same on every run.
        new Random(6).nextBytes(data);
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession s) {
                String range = s.getHeaders().get("range");
                // Stores path and Range header ("null" when absent) so tests can count and inspect
                // requests.
                asked.add(s.getUri() + " " + range);
                if (s.getUri().endsWith("slow.bin")) {
                    slowAsked.countDown();
                    // Only this request waits; NanoHTTPD serves each connection on its own thread.
                    try { gate.await(10, SECONDS); } catch (InterruptedException e) { }
                }
                if (s.getUri().endsWith("missing.bin")) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "none");
                }
                if (s.getUri().endsWith("wait.bin")) {
                    return newFixedLengthResponse(Response.Status.ACCEPTED, "text/plain", "");
                }
                // full.bin ignores Range and answers 200 with all 50000 bytes.
                if (s.getUri().endsWith("full.bin")) range = null;
                // Only N of "bytes=N-" is read; "bytes=20000-" sends the last 30000 bytes with
                // 206.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                return newFixedLengthResponse(range == null ? Response.Status.OK : Response.Status.PARTIAL_CONTENT,
                        "application/octet-stream", new ByteArrayInputStream(data, from, data.length - from), data.length - from);
            }
        };
        server.start();
    }

    @After
    public void cleanUp() {
        // Releases a still-held slow.bin request before the server stops.
        gate.countDown();
        server.stop();
        // The "_tmp" file is the partial download, renamed once complete.
        for (String n : new String[] {"app.apk", "bad.apk", "have.bin", "slow.bin", "part.bin", "full.bin"}) {
            new File(DIR + n).delete();
            new File(DIR + n + "_tmp").delete();
        }
        if (made != null) FileUtil.deleteRecursively(made);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getListeningPort() + "/t6_" + name;
    }

    JsExtension js() {
        return (JsExtension) page().getJavascriptInterface("JsExtension");
    }

    void info(String latest, String force, String file) {
        js().setSharedInfo("androidAppVersion", "{\"latestVersion\":\"" + latest + "\",\"forceUpdateVersion\":\""
                + force + "\",\"downloadUrl\":\"" + url(file) + "\",\"updateContent\":\"修复问题\"}");
    }

    void restart() throws Exception {
        stopApp();
        startApp();
    }

    void userCheck() {
        js().updateApp();
        ShadowLooper.idleMainLooper();
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    <T> T waitFor(Callable<T> c) throws Exception {
        T t = c.call();
        // Polls up to 200 times, 50 ms apart, treating null and false as "not yet"; the last value
        // is returned even if still unset.
        for (int i = 0; i < 200 && (t == null || Boolean.FALSE.equals(t)); i++, t = c.call()) {
            Thread.sleep(50);
            // Main-looper work posted by background threads only runs when idled here.
            ShadowLooper.idleMainLooper();
        }
        return t;
    }

    static class Rec implements DownloadListener {
        final BlockingQueue<String> q = new LinkedBlockingQueue<>();
        /**
         * Zero-count latches pass at once; tests swap in a count of 1 to stall onStart or
         * onSuccess.
         */
        CountDownLatch holdStart = new CountDownLatch(0);
        public void onStart() {
            q.add("start");
            try { holdStart.await(10, SECONDS); } catch (InterruptedException e) { }
        }
        public void onError(Bundle e) { q.add("error " + e.getInt("error_code")); }
        CountDownLatch hold = new CountDownLatch(0);
        public void onSuccess(String path, Bundle r) {
            q.add("ok " + path);
            try { hold.await(10, SECONDS); } catch (InterruptedException e) { }
        }
        public void onProgress(int p) { }
        /**
         * Gives null after 10 s without an event, which fails the assertion that reads it.
         */
        String next() throws InterruptedException { return q.poll(10, SECONDS); }
    }

    @Test
    public void latestNotAboveTellsOnlyTheUser() throws Exception {
        info("1.0.0", "", "app.apk");
        // The automatic check runs on start, and must not toast when there is nothing newer.
        restart();
        assertEquals(0, ShadowToast.shownToastCount());
        userCheck();
        assertEquals("当前已经是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void newerPromptsUntilCancelledThenOnlyOnRequest() throws Exception {
        info("1.0.1", "1.0.0", "app.apk");
        restart();
        Dialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("修复问题", ((TextView) d.findViewById(R.id.content)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.update_btn).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.cancel_btn).getVisibility());
        d.findViewById(R.id.cancel_btn).performClick();
        stopApp();
        open(); // a new activity in the same process gets its own dialog
        // The cancelled dialog is still the latest one, so no new prompt was shown on this start.
        assertSame(d, dialog());
        assertFalse(d.isShowing());
        userCheck();
        // An explicit check shows a fresh dialog even after cancelling.
        assertNotSame(d, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void forcedUpdateHidesCancelEvenAfterReminder() throws Exception {
        info("1.0.1", "1.0.0", "app.apk");
        userCheck();
        dialog().findViewById(R.id.cancel_btn).performClick();
        info("1.0.1", "1.0.1", "app.apk");
        restart();
        assertTrue(dialog().isShowing());
        // Forced because forceUpdateVersion 1.0.1 is above the installed 1.0.0; with 1.0.0, cancel
        // stayed visible.
        assertEquals(View.GONE, dialog().findViewById(R.id.cancel_btn).getVisibility());
    }

    @Test
    public void updateButtonDownloadsAndInstallsMatchingApk() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        PackageInfo apk = new PackageInfo();
        // Archive info for the downloaded app.apk; bad.apk gets none, which gives the parse-error
        // toast.
        apk.signatures = new Signature[] {new Signature("3082038130820269a0030201020204240ff5e1300d06092a864886f70d01010b05003071310f300d0603550406130635313830303031123010060355040813096775616e67646f6e673111300f060355040713087368656e7a68656e31153013060355040a130c636f6d2e636875372e636f6d310d300b060355040b1304636875373111300f060355040313086f64696e7a686f75301e170d3139303830353131313032385a170d3434303732393131313032385a3071310f300d0603550406130635313830303031123010060355040813096775616e67646f6e673111300f060355040713087368656e7a68656e31153013060355040a130c636f6d2e636875372e636f6d310d300b060355040b1304636875373111300f060355040313086f64696e7a686f7530820122300d06092a864886f70d01010105000382010f003082010a0282010100975bdc08f87e3f52e1c5f4158e1f60e4f6e77b009c26edb18055f9a8e811f2ccdd50fcbbed0c171da3aecae58c00cc9229d868034fed08c171a3c7d1e9862256dc0228c9b4f7a3a78fdac91d1f9f5b06f2b7d03e91141e20ede1ca0ff7865c6533c5571f646d51bf665917811a083f16b5c99e1496ca268e0d3910334cb627bf5fa01c2b2fe4848e1cc246737af801aa9365f774c835bcee04fbf5084e68cf18bb0f4a7d04d0a727b2de8b1ad827b602bae2a7a2172ee9d0c208d4a2565bfea7420c4d072fff5cb179c597eca28131a816b21e75edac28c4667db715c69d34ee14ccda50d422552f38a633cc7bc14844817d2a1e6b9e388a82640530dfa6e3250203010001a321301f301d0603551d0e04160414cb38f9cf9bcbc02d60844fe580653fc70579b993300d06092a864886f70d01010b05000382010100252651b76f5afd9b56d92987b7a4a1d2cc9d45b57f0df8014b4843fdf02cef1e097ff8c5b3d076e02790d8d88a189e1809075b9e4b250206ff3c1eaef1fde83880c689167cfc6460f4eed3d4e210d90c9ee98358d235dbd711a53fffbd1188224420468b7c88979fb1281c6c8afa6217f63ffc7fe52c356cecf92da03cf69013a48f8815e6d1e0a96f743fa84798b0f0814d987ef4d7c39cef542ed0ba68437f83593a8b58fcf141ad2d4d267b717cea70a7a743bb75a3cc28660f1ef73c67dc8a2b3a69c29156fbd7b92975e80c31d658311a8c0806ce156618906e81ab1b803dc614dd873cbc4439718249c838e53f69d53a017abd353982b15885fc41c21d")};
        // The shadow answers only for this exact path, where the download writes app.apk.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(DIR + "app.apk", apk);
        info("1.0.1", "", "app.apk");
        userCheck();
        dialog().findViewById(R.id.update_btn).performClick();
        Intent install = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Runs the toasts posted around the install before they are checked.
        ShadowLooper.idleMainLooper();
        for (String t : new String[] {"开始下载...", "已下载0%", "已下载100%"}) assertTrue(t, ShadowToast.showedToast(t));
        assertArrayEquals(data, Files.readAllBytes(Paths.get(DIR + "app.apk")));
        assertFalse(new File(DIR + "app.apk_tmp").exists());
    }

    @Test
    public void apkWithOtherSignatureIsDeletedNotInstalled() throws Exception {
        info("1.0.1", "", "bad.apk");
        userCheck();
        dialog().findViewById(R.id.update_btn).performClick();
        assertTrue(waitFor(() -> ShadowToast.showedToast("安装包解析错误，请重新尝试")));
        assertFalse(new File(DIR + "bad.apk").exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void downloadReportsExistingJoinsRunningAndResumes() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        Rec a = new Rec(), b = new Rec(), c = new Rec();
        Files.write(Paths.get(DIR + "have.bin"), data);
        manager.download(url("have.bin"), c);
        // A complete file already present is reported at once, on the calling thread, without a
        // start event.
        assertEquals("ok " + DIR + "have.bin", c.q.poll());
        // Holding a's onSuccess keeps slow.bin's listener calls busy while part.bin starts.
        a.hold = new CountDownLatch(1);
        manager.download(url("slow.bin"), a);
        assertTrue(slowAsked.await(10, SECONDS));
        manager.download(url("slow.bin"), b);
        gate.countDown();
        assertEquals("start", a.next());
        assertEquals("ok " + DIR + "slow.bin", a.next());
        // While slow.bin's listeners are still being told, another download starts: b still hears.
        Files.write(Paths.get(DIR + "part.bin_tmp"), Arrays.copyOf(data, 20000));
        manager.download(url("part.bin"), c);
        a.hold.countDown();
        assertEquals("ok " + DIR + "slow.bin", b.next());
        assertEquals("start", c.next());
        assertEquals("ok " + DIR + "part.bin", c.next());
        assertTrue(asked.contains("/t6_part.bin bytes=20000-"));
        assertArrayEquals(data, Files.readAllBytes(Paths.get(DIR + "part.bin")));
        assertEquals(1, asked.stream().filter(s -> s.startsWith("/t6_slow")).count());

        // One that joins while the first is told of the start hears of the end too.
        a.holdStart = new CountDownLatch(1);
        manager.download(url("app.apk"), a);
        assertEquals("start", a.next());
        manager.download(url("app.apk"), b);
        a.holdStart.countDown();
        assertEquals("ok " + DIR + "app.apk", a.next());
        assertEquals("ok " + DIR + "app.apk", b.next());
        // A server that ignores the Range sends the whole file, which replaces the part held.
        Files.write(Paths.get(DIR + "full.bin_tmp"), Arrays.copyOf(data, 20000));
        manager.download(url("full.bin"), c);
        assertEquals("start", c.next());
        assertEquals("ok " + DIR + "full.bin", c.next());
        assertArrayEquals(data, Files.readAllBytes(Paths.get(DIR + "full.bin")));
    }

    /**
     * A 404 gives error 2, as do 5 tries answered 202; no network error 0; once the network is back the
     * same URL downloads.
     */
    @Test
    public void downloadErrorsCarryTheirCodeAndAllowARetry() throws Exception {
        Rec a = new Rec();
        DownloadManager.getInstance().download(url("missing.bin"), a);
        assertEquals("start", a.next());
        assertEquals("error 2", a.next());
        DownloadManager.getInstance().download(url("wait.bin"), a);
        assertEquals("start", a.next());
        // Each retry waits in sleepBeforeRetry; interrupting those threads lets all 5 tries finish
        // within the loop's 5 s.
        for (int i = 0; i < 100 && a.q.isEmpty(); i++, Thread.sleep(50)) {
            // the waits between tries are cut short
            Thread.getAllStackTraces().forEach((t, st) -> {
                if (Arrays.toString(st).contains("sleepBeforeRetry")) t.interrupt();
            });
        }
        assertEquals("error 2", a.next());
        // All 5 tries were made before the error was reported.
        assertEquals(5, asked.stream().filter(s -> s.startsWith("/t6_wait")).count());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        DownloadManager.getInstance().download(url("part.bin"), a);
        assertEquals("error 0", a.next());
        Thread.sleep(200); // the downloader drops its listeners just after telling them
        shadowOf(cm).setActiveNetworkInfo(net);
        // The same URL after a failure starts a fresh download.
        DownloadManager.getInstance().download(url("part.bin"), a);
        assertEquals("start", a.next());
        assertEquals("ok " + DIR + "part.bin", a.next());
    }
}
