package com.beardedhen.common.media.audio;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * A class to manage audio recordings. Use in conjunction with {@link AudioPlayer}.
 */
public class AudioRecorder {

    private MediaRecorder recorder;

    public AudioRecorder() {
        recorder = new MediaRecorder();
    }

    /**
     * Begin recording audio to the given file path as 3gp audio.
     * @param audioFilePath the absolute path of the audio file to create
     * @throws IOException if the recording fails
     */
    public void startRecording(String audioFilePath) throws IOException {
        // MediaRecorder requires this order: source, output format, output file, encoder, then
        // prepare and start. Reordering these throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(audioFilePath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        recorder.prepare();
        recorder.start();
    }

    /**
     * Stop the current recording.
     */
    public void stopRecording() {
        if (recorder != null) {
            // reset() returns the recorder to idle, so startRecording can configure it again.
            recorder.stop();
            recorder.reset();
        }
    }

    /**
     * Used for memory management only. For one-shot recorder objects.
     */
    public void release() {
        // After release() the field still refers to the released recorder, so this object should
        // not be used again.
        if (recorder != null) {
            recorder.release();
        }
    }

    /**
     * Exposes the underlying {@link MediaRecorder}
     * @return a {@link MediaRecorder}
     */
    public MediaRecorder getRawRecorder() {
        return recorder;
    }
}
