// Stand-in for the download library's listener (package g.i.a): each callback does nothing until a
// subclass overrides it.
package g.i.a;

public abstract class m_2 {
    /** Pending: the task is about to connect. */
    protected void g(a task, int soFarBytes, int totalBytes) {
    }

    /** Connected: sumLen is the length that the server announced, -1 when it gave none. */
    protected void c(a task, String sumLen, boolean isSegmentDownloadEnable, int segmentIndex, int speed) {
    }

    /** Progress. */
    protected void h(a task, int soFarBytes, int totalBytes) {
    }

    /** Completed: the file is in place under task.P(). */
    protected void b(a task) {
    }

    /** Error: any failure; no partial file is left. */
    protected void d(a task, Throwable e) {
    }

    /** Paused: nothing pauses a task here, so it is never called. */
    protected void f(a task, int current, int count) {
    }
}
