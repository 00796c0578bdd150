/*
 * Saves the phone's audio settings before a call, switches to communication mode for it, and puts
 * the saved settings back afterwards. These methods share static state. saveAudioState must run
 * before restoreAudioState, since it is the only place that assigns audioManager and the saved
 * values.
 */
package com.selsafen.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;

import com.selsafen.ui2.MainActivity;

public final class AudioStateHelper {
    static AudioManager audioManager;
    static ToneGenerator toneGenerator = null;

    MediaPlayer mediaPlayer = null;

    static boolean previousSpeakerphoneOn;
    static int previousMode;
    static int previousRingerMode;

    public static void saveAudioState() {
        audioManager = (AudioManager) MainActivity.appContext
                .getSystemService(Context.AUDIO_SERVICE);
        previousMode = audioManager.getMode();
        previousRingerMode = audioManager.getRingerMode();
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn();
    }

    public static void restoreAudioState() {
        // Whatever was saved, the speakerphone is switched off here: true is reset to false and
        // false stays false.
        if (previousSpeakerphoneOn)
            previousSpeakerphoneOn = false;
        audioManager.setSpeakerphoneOn(previousSpeakerphoneOn);
        audioManager.setMode(previousMode);
        audioManager.setRingerMode(previousRingerMode);
    }

    public static void setInCallMode() {
        AudioManager audioManager = (AudioManager) MainActivity.appContext
                .getSystemService(Context.AUDIO_SERVICE);

        // Both branches pick MODE_IN_COMMUNICATION, so the manufacturer check does not change the
        // mode.
        if (!isSamsungDevice()) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    private static boolean isSamsungDevice() {
        try {

            final String build_Company = Build.MANUFACTURER.toLowerCase();
            // Matches any manufacturer name containing samsung after lowercasing, for example
            // Samsung Electronics; an exception counts as no match.
            if (build_Company.indexOf("samsung") != -1)
                return true;
        } catch (final Exception x) {
            return false;
        }
        return false;
    }

}
