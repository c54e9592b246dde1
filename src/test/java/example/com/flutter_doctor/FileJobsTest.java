/*
 * Runs the file methods of chatMessageChannel against an HTTP server on the loopback address and
 * checks their effects: files in the app's folders, rows inserted through the ContentResolver, and
 * the activity that was started. The FileDownloader library reaches its download service by
 * binding, so Robolectric is handed that service's binder before each test. Replies are awaited
 * with call, which idles the main looper while the library works, and each reply gives status as
 * the string 1 or 0.
 */
package example.com.flutter_doctor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import example.com.flutter_doctor.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The file jobs of the chat channel, downloading from an HTTP server on this machine. */
public class FileJobsTest extends ChannelTestCase {
    private HttpServer server;
    /**
     * Counts every request, including those answered with 404, so a test can tell whether a later
     * download went to the network.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private byte[] png;

    /**
     * The download library's service, made once: like the app's process, the library outlives a
     * test here. Android binds it when the app asks; Robolectric is handed its binder.
     */
    private static IBinder downloadService;

    @Before
    public void startServer() throws Exception {
        if (downloadService == null) {
            downloadService = Robolectric.setupService(FileDownloadService.SeparateProcessService.class).onBind(null);
        }
        // The binder is registered again for every test, because each test starts with a new
        // application while the binder is reused.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, FileDownloadService.SeparateProcessService.class), downloadService);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A real 4×4 PNG, served at /image.png; PNG is lossless, so the quality argument has no
        // effect.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        png = image.toByteArray();
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /files/NAME answers "content of NAME", /image.png a picture, anything else 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // substring(7) strips "/files/": "/files/page.html" gives the body "content of
            // page.html".
            byte[] body = path.startsWith("/files/") ? ("content of " + path.substring(7)).getBytes(StandardCharsets.UTF_8)
                    : path.equals("/image.png") ? png : null;
            hits.incrementAndGet();
            // A length of -1 tells HttpServer that there is no body, which is what a 404 gets.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Closing the body stream ends the exchange, so it is closed for the 404 case too.
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File downloads() {
        // Downloads from downloadHtml and downloadPdf land in a folder named currentFileName
        // inside the external Downloads files folder.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "currentFileName");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void openFile2StartsAViewActivity() {
        send("method", "openFile2", "fileUrl", "https://example.com/report.pdf");
        // Robolectric records the intent and starts no activity, so the test only inspects what
        // was asked for.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/report.pdf"), started.getData());
    }

    @Test
    public void downloadHtmlDownloadsOnceThenAnswersFromTheFileThere() throws Exception {
        Map<String, Object> first = call("method", "downloadHtml", "params", map("fileUrl", url("/files/page.html")));
        assertEquals("1", first.get("status"));
        assertEquals("page.html", first.get("name"));
        assertEquals("content of page.html", read(new File(downloads(), "page.html")));
        // The count after one download, however many requests the library made for it.
        int hitsOfOneDownload = hits.get();
        Map<String, Object> second = call("method", "downloadHtml", "params", map("fileUrl", url("/files/page.html")));
        assertEquals("1", second.get("status"));
        // With the file already there, the reply leaves out the name and no request is made, since
        // the count is unchanged.
        assertFalse(second.containsKey("name"));
        assertEquals(hitsOfOneDownload, hits.get());
    }

    @Test
    public void aFailedDownloadAnswersZeroAndLeavesNoFile() throws Exception {
        Map<String, Object> reply = call("method", "downloadHtml", "params", map("fileUrl", url("/missing/page.html")));
        assertEquals("0", reply.get("status"));
        // The folder either does not exist or is empty.
        assertFalse(downloads().exists() && downloads().list().length > 0);
    }

    @Test
    public void downloadPdfDownloadsIntoTheSameFolder() throws Exception {
        Map<String, Object> reply = call("method", "downloadPdf", "params", map("fileUrl", url("/files/report.pdf")));
        assertEquals("1", reply.get("status"));
        assertEquals("report.pdf", reply.get("name"));
        assertEquals("content of report.pdf", read(new File(downloads(), "report.pdf")));
    }

    @Test
    public void saveMessageFileDownloadsIntoTheMessageFileDir() throws Exception {
        // Unlike downloadHtml, the URL comes at the top level, not inside params.
        Map<String, Object> reply = call("method", "saveMessageFile", "fileUrl", url("/files/notes.txt"));
        assertEquals("1", reply.get("status"));
        assertEquals("content of notes.txt", read(new File(StoragePaths.getMessageFileDir(activity), "notes.txt")));
    }

    @Test
    public void saveVideoPutsARowInTheAlbumAndDeletesTheDownload() throws Exception {
        Map<String, Object> reply = call("method", "saveVideo", "fileUrl", url("/files/visit.mp4"));
        assertEquals("1", reply.get("status"));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Each test starts with a new resolver, so the video is the first insert.
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        // The row places the video in DCIM under the package name, through MediaStore's relative
        // path.
        assertEquals("DCIM/example.com.flutter_doctor", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("visit.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The size is the downloaded byte count: "content of visit.mp4" is 11 + 9 = 20 ASCII
        // bytes.
        assertEquals(Long.valueOf("content of visit.mp4".length()), row.getAsLong(MediaStore.MediaColumns.SIZE));
        // Once the copy is done, the download in the video folder is deleted.
        assertFalse(new File(StoragePaths.getVideoDir(activity), "visit.mp4").exists());
    }

    @Test
    public void saveVideoAnswersZeroWhenTheAlbumCannotTakeTheBytes() throws Exception {
        // The album's first row is number 1.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Every write fails, so copying into the row fails and the reply must be 0.
                throw new IOException("No space left on device");
            }
        });
        Map<String, Object> reply = call("method", "saveVideo", "fileUrl", url("/files/visit.mp4"));
        assertEquals("0", reply.get("status"));
    }

    @Test
    public void saveVideoBelowQCopiesIntoTheAppFolderInDcim() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to P selects the path used before Q; the finally block restores it even
        // if call throws, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            Map<String, Object> reply = call("method", "saveVideo", "fileUrl", url("/files/visit.mp4"));
            assertEquals("1", reply.get("status"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Below Q the file is copied into the public DCIM folder under the package name.
        assertEquals("content of visit.mp4", read(new File(dcim, "example.com.flutter_doctor/visit.mp4")));
    }

    @Test
    public void saveFileWritesTheBytesAndRejectsNamesOutsideItsFolder() throws Exception {
        byte[] data = {1, 2, 3};
        Map<String, Object> saved = call("method", "saveFile", "fileName", "a.txt", "fileData", data);
        assertEquals("1", saved.get("status"));
        assertArrayEquals(data, Files.readAllBytes(new File((String) saved.get("path")).toPath()));
        // The returned path is the file folder plus the name as given.
        assertEquals(new File(StoragePaths.getFileDir(activity), "a.txt").getPath(), saved.get("path"));
        // A parent step, an empty name and a subfolder are each refused with a reply that holds
        // only status 0.
        for (String name : new String[] {"../b.txt", "", "notes/b.txt"}) {
            assertEquals(map("status", "0"), call("method", "saveFile", "fileName", name, "fileData", data));
        }
        // Nothing was written beside the file folder by the ../ name.
        assertFalse(new File(new File(StoragePaths.getFileDir(activity)).getParentFile(), "b.txt").exists());
    }

    @Test
    public void saveImageStoresTheImageInTheAlbum() throws Exception {
        // The reply holds only the status, and the image goes into the Images table.
        assertEquals(map("status", "1"), call("method", "saveImage", "fileUrl", url("/image.png")));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
    }

    @Test
    public void saveImageAnswersZeroForAFailedUrl() throws Exception {
        // A 404 gives 0 and inserts no row.
        assertEquals(map("status", "0"), call("method", "saveImage", "fileUrl", url("/missing.png")));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
