package faceverify;

/**
 * Scan statistics of the running session, appended to the retry log.
 */
public class c {
    public static final c k = new c();

    public int retries = 0;
    public long start = System.currentTimeMillis();

    /** Counts a user retry. */
    public void a() {
        retries++;
    }

    public String b() {
        return " retries=" + retries + " scanMs=" + (System.currentTimeMillis() - start);
    }

    /** Restarts the scan timer. */
    public void c() {
        start = System.currentTimeMillis();
    }
}
