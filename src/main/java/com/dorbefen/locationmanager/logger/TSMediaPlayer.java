/*
 * Beeps once per debug call, but only while TSConfig's debug setting is on. One shared instance
 * keeps a single ToneGenerator, which is made on the first beep and reused afterwards.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays a short tone for an event when the debug setting is on.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;
    private ToneGenerator toneGenerator;

    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    public void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // The generator is created lazily, so nothing is allocated while debug stays off.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
