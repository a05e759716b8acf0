/*
 * Writes one log line per event through a shared instance, joining the variable arguments as
 * key=value pairs after the event name.
 */
package com.alipay.face.log;

import android.util.Log;

/**
 * Records the session's events as "event key=value ..." lines in the Android log, tag "Toyger".
 */
public class RecordService {

    public static final String TAG = "Toyger";

    private static final RecordService INSTANCE = new RecordService();

    public static RecordService getInstance() {
        return INSTANCE;
    }

    public void recordEvent(RecordLevel level, String event, String... keyValues) {
        StringBuilder line = new StringBuilder(event);
        // Arguments are read two at a time, so an odd trailing key is dropped: event "e" with "a",
        // "1", "b" logs "e a=1". A null value prints as null.
        for (int index = 0; index + 1 < keyValues.length; index += 2) {
            line.append(' ').append(keyValues[index]).append('=').append(keyValues[index + 1]);
        }
        Log.println(level == RecordLevel.LOG_ERROR ? Log.ERROR : Log.INFO, TAG, line.toString());
    }
}
