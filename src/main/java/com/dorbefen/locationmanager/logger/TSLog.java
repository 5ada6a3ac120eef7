/*
 * Filters messages by a process-wide level, prints the ones that pass to android.util.Log under
 * one tag, and keeps their text with the time in an in-memory list. Each log call first drops
 * entries older than maxHistory days and then appends. uploadLog copies the entries a query
 * selects and POSTs them on BackgroundGeolocation's pool, and destroyLog empties the list. The
 * level, the history and its limit are static, shared by every caller in the process and lost when
 * the process ends. error and warn only build prefixed strings, which callers pass to logger.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.config.SettingsStore;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's log: writes to android.util.Log up to the set level and keeps those lines for maxHistory days,
 * for uploadLog to send and destroyLog to clear.
 */
public class TSLog {
    /**
     * Lower numbers are more severe; a message passes when its level is at or below logLevel.
     */
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARN = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;

    private static final String TAG = "TSLocationManager";
    private static final String LINE = "+" + "-".repeat(70) + "\n";

    public static final Logger logger = new Logger();

    /**
     * Guarded by synchronizing on the list itself; entries are appended in time order.
     */
    private static final List<Entry> history = new ArrayList<>();
    private static int logLevel = SettingsStore.DEFAULT_LOG_LEVEL;
    private static int maxHistory = SettingsStore.DEFAULT_MAX_HISTORY;

    private static class Entry {
        final long time;
        final String text;

        Entry(long time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    public static class Logger {
        public void error(String message) { log(LOG_LEVEL_ERROR, Log.ERROR, message, null); }
        public void error(String message, Throwable error) { log(LOG_LEVEL_ERROR, Log.ERROR, message, error); }
        public void warn(String message) { log(LOG_LEVEL_WARN, Log.WARN, message, null); }
        public void info(String message) { log(LOG_LEVEL_INFO, Log.INFO, message, null); }
        public void debug(String message) { log(LOG_LEVEL_DEBUG, Log.DEBUG, message, null); }
        public void debug(String message, Throwable error) { log(LOG_LEVEL_DEBUG, Log.DEBUG, message, error); }
    }

    private static void log(int level, int priority, String message, Throwable error) {
        // Example: with logLevel 2 (warn), info (3) and debug (4) return here, while error (1) and
        // warn (2) are printed and kept.
        if (level > logLevel) {
            return;
        }
        String text = (error == null) ? message : message + "\n" + Log.getStackTraceString(error);
        Log.println(priority, TAG, text);
        long now = System.currentTimeMillis();
        synchronized (history) {
            Iterator<Entry> entries = history.iterator();
            // Removes from the front only while entries are older than the cutoff, relying on time
            // order. It stops at the first newer entry, which next() has consumed but not removed.
            // Example: maxHistory 1 removes entries more than 86,400,000 ms old.
            while (entries.hasNext() && entries.next().time < now - TimeUnit.DAYS.toMillis(maxHistory)) {
                entries.remove();
            }
            history.add(new Entry(now, text));
        }
    }

    public static String header(String title) {
        // Yields a blank line, a rule of 70 dashes, "| title" and a second rule.
        return "\n" + LINE + boxRow(title) + LINE;
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    public static String error(String message) {
        return "[ERROR] " + message;
    }

    public static String warn(String message) {
        return "[WARN] " + message;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    public static void destroyLog() {
        synchronized (history) {
            history.clear();
        }
    }

    /**
     * POSTs the kept lines that the query selects to the url, off the calling thread.
     */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder body = new StringBuilder();
                // Matching lines are copied under the lock, so logging on other threads waits only
                // for the copy, not for the upload.
                synchronized (history) {
                    for (Entry entry : history) {
                        if (query.matches(entry.time)) {
                            body.append(entry.text).append('\n');
                        }
                    }
                }
                try {
                    // Sent as plain text, one entry per line; an empty selection still posts an
                    // empty body.
                    int status = BackgroundGeolocation.post(url, "text/plain", body.toString());
                    // Any 2xx status counts as success, as in sync; the callback runs on the pool
                    // thread, and uploaded entries stay in the history.
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("Log upload failed: HTTP " + status);
                    }
                } catch (IOException e) {
                    callback.onFailure("Log upload failed: " + e);
                }
            }
        });
    }
}
