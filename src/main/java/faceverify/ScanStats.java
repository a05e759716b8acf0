/*
 * Keeps one shared count of user retries and a timer started when the class loads. logText renders
 * both, e.g. " retries=2 scanMs=3500", with a leading space for appending.
 */
package faceverify;

/**
 * Scan statistics of the running session, appended to the retry log.
 */
public class ScanStats {
    public static final ScanStats INSTANCE = new ScanStats();

    public int retries = 0;
    public long start = System.currentTimeMillis();

    /** Counts a user retry. */
    public void countRetry() {
        retries++;
    }

    public String logText() {
        return " retries=" + retries + " scanMs=" + (System.currentTimeMillis() - start);
    }

    /** Restarts the scan timer. */
    public void restartTimer() {
        start = System.currentTimeMillis();
    }
}
