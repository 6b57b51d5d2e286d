package com.allanix.bledim.music.recoding;

/**
 * Callbacks of AudioRecordingThread. All of them arrive on the recording thread, not the UI
 * thread.
 */
public interface AudioRecordingHandler {

    /**
     * One FFT per buffer read, in the byte layout of Visualizer.getFft: byte 0 is the real part of
     * DC, byte 1 the real part of Fs/2, then the real and imaginary parts of bins 1..n/2-1.
     */
    void onFftDataCapture(byte[] bytes);

    /**
     * The recording file could not be opened or written.
     */
    void onRecordSaveError();

    /**
     * Recording stopped and the file was saved.
     */
    void onRecordSuccess();

    /**
     * The microphone could not be opened or a read failed.
     */
    void onRecordingError();
}
