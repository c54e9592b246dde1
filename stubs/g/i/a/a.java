// Stand-in for the download library's task (package g.i.a): start() downloads the URL through
// java.net.URLConnection on a thread of its own and tells the listener how it goes.
package g.i.a;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class a {
    private final String url;
    private String path;
    private boolean pathAsDirectory;
    private int progressTimes;
    private int minIntervalMillis;
    private m_2 listener;

    a(String url) {
        this.url = url;
    }

    /** Where the file goes: into the folder path when pathAsDirectory, else to path itself. */
    public a y(String path, boolean pathAsDirectory) {
        this.path = path;
        this.pathAsDirectory = pathAsDirectory;
        return this;
    }

    /** At most this many progress callbacks. */
    public a K(int progressTimes) {
        this.progressTimes = progressTimes;
        return this;
    }

    /** At least this many milliseconds between two progress callbacks. */
    public a g(int minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
        return this;
    }

    public a Q(m_2 listener) {
        this.listener = listener;
        return this;
    }

    /** The file's name: the last segment of the URL's path. */
    public String P() {
        String urlPath = URI.create(url).getPath();
        return urlPath.substring(urlPath.lastIndexOf('/') + 1);
    }

    public void start() {
        new Thread(this::download).start();
    }

    private void download() {
        File file = pathAsDirectory ? new File(path, P()) : new File(path);
        File part = new File(file.getPath() + ".part");
        try {
            listener.g(this, 0, 0);
            URLConnection connection = URI.create(url).toURL().openConnection();
            file.getParentFile().mkdirs();
            // An HTTP status of 400 or more makes getInputStream throw.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int total = connection.getContentLength();
                listener.c(this, String.valueOf(total), false, 0, 0);
                byte[] buffer = new byte[8192];
                int soFar = 0;
                int calls = 0;
                long last = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    soFar += n;
                    long now = System.currentTimeMillis();
                    if (calls < progressTimes && now - last >= minIntervalMillis) {
                        calls++;
                        last = now;
                        listener.h(this, soFar, total);
                    }
                }
            }
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            part.delete();
            listener.d(this, e);
            return;
        }
        listener.b(this);
    }
}
