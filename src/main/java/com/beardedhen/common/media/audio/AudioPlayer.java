package com.beardedhen.common.media.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A class to manage audio playback. Use in conjunction with {@link AudioRecorder}.
 */
public class AudioPlayer {

    private MediaPlayer player;

    /**
     * After release() the field still refers to the released player, so this object should not be
     * used again.
     */
    public AudioPlayer() {
        player = new MediaPlayer();
    }

    /**
     * Play the given audio file.
     * @param audioFilePath the absolute path to the audio file
     * @param listener a completion listener (optional)
     * @throws IOException if playback encounters errors from the invalid source file
     */
    public void startPlayback(String audioFilePath, MediaPlayer.OnCompletionListener listener)
            throws IOException {
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // setDataSource needs the player in its idle state. That holds for a new player, or after
        // the reset() in stopPlayback.
        player.setDataSource(audioFilePath);
        player.setOnCompletionListener(listener);

        // prepare() blocks until the source is ready and throws IOException for an unreadable
        // file.
        player.prepare();
        player.start();
    }

    /**
     * Stop any currently playing audio.
     */
    public void stopPlayback() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            // Also after a file played to its end or failed to prepare, so the next file can be set
            player.reset();
        }
    }

    /**
     * Used for memory management only. For one-shot player objects.
     */
    public void release() {
        if (player != null) {
            player.release();
        }
    }

    /**
     * Exposes the underlying {@link MediaPlayer}
     * @return a {@link MediaPlayer}
     */
    public MediaPlayer getRawPlayer() {
        return player;
    }
}
