/*
 * A Runnable that shows the title and message as one long toast, with the title on the first line.
 * It needs a thread with a Looper, such as the main thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an error's title and message to the user.
 */
public class ErrorDisplayTask implements Runnable {
    private final Context context;
    private final String title;
    private final String message;

    public ErrorDisplayTask(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + message, Toast.LENGTH_LONG).show();
    }
}
