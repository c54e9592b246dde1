// Stand-in for the download library that the app carries under the obfuscated package g.i.a (no
// registry serves it): r_2 is the downloader, and c(url) makes a new download task.
package g.i.a;

public class r_2 {
    private static final r_2 instance = new r_2();

    public static r_2 d() {
        return instance;
    }

    public a c(String url) {
        return new a(url);
    }
}
