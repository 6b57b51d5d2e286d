package com.allanix.bledim.music.recoding;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone into fileName (raw little-endian PCM, no
 * header) until stopRecording(), and passes the FFT of every buffer read to the handler.
 */
public class AudioRecordingThread extends Thread {
    private static final int SAMPLING_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final String fileName;
    private final AudioRecordingHandler handler;
    private volatile boolean isRecording = true;

    public AudioRecordingThread(String fileName, AudioRecordingHandler handler) {
        this.fileName = fileName;
        this.handler = handler;
    }

    /**
     * Asks the thread to end. It finishes the read in progress, then stops and releases the
     * recorder, closes the file and reports onRecordSuccess.
     */
    public void stopRecording() {
        isRecording = false;
    }

    @Override
    public void run() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, CHANNEL, ENCODING);
        if (bufferSize <= 0) {
            handler.onRecordingError();
            return;
        }
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE, CHANNEL, ENCODING,
                    bufferSize);
        } catch (IllegalArgumentException | SecurityException e) {
            handler.onRecordingError();
            return;
        }
        FileOutputStream out = null;
        boolean saved = false;
        try {
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                handler.onRecordingError();
                return;
            }
            try {
                out = new FileOutputStream(fileName);
            } catch (IOException e) {
                handler.onRecordSaveError();
                return;
            }
            try {
                record.startRecording();
            } catch (IllegalStateException e) {
                handler.onRecordingError();
                return;
            }
            // Two bytes per sample, so half as many shorts as the buffer has bytes.
            short[] samples = new short[bufferSize / 2];
            byte[] pcm = new byte[bufferSize];
            while (isRecording) {
                int read = record.read(samples, 0, samples.length);
                if (read < 0) {
                    handler.onRecordingError();
                    return;
                }
                for (int i = 0; i < read; i++) {
                    pcm[2 * i] = (byte) samples[i];
                    pcm[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                try {
                    out.write(pcm, 0, read * 2);
                } catch (IOException e) {
                    handler.onRecordSaveError();
                    return;
                }
                if (read >= 2) {
                    handler.onFftDataCapture(fft(samples, read));
                }
            }
            try {
                out.close();
                out = null;
            } catch (IOException e) {
                handler.onRecordSaveError();
                return;
            }
            saved = true;
        } finally {
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reported only once the recorder is released.
        if (saved) {
            handler.onRecordSuccess();
        }
    }

    /**
     * FFT of the largest power-of-two count of samples not above count, packed like
     * Visualizer.getFft. Bins are scaled by 127 / sqrt(n) of the sample range, so the mean of the
     * squared bytes follows the signal power: a full-scale tone clips at ±127, silence gives 0.
     */
    static byte[] fft(short[] samples, int count) {
        int n = Integer.highestOneBit(count);
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = samples[i] / 32768.0;
        }
        transform(re, im);
        double scale = 127 / Math.sqrt(n);
        byte[] bytes = new byte[n];
        bytes[0] = toByte(re[0] * scale);
        bytes[1] = toByte(re[n / 2] * scale);
        for (int k = 1; k < n / 2; k++) {
            bytes[2 * k] = toByte(re[k] * scale);
            bytes[2 * k + 1] = toByte(im[k] * scale);
        }
        return bytes;
    }

    private static byte toByte(double value) {
        long v = Math.round(value);
        return (byte) Math.max(-128, Math.min(127, v));
    }

    /**
     * In-place iterative radix-2 FFT; the length must be a power of two.
     */
    private static void transform(double[] re, double[] im) {
        int n = re.length;
        // Bit-reversal permutation.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) {
                j ^= bit;
            }
            j |= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
                t = im[i];
                im[i] = im[j];
                im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            double wRe = Math.cos(angle);
            double wIm = Math.sin(angle);
            for (int start = 0; start < n; start += len) {
                double curRe = 1;
                double curIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = start + k;
                    int b = a + len / 2;
                    double tRe = re[b] * curRe - im[b] * curIm;
                    double tIm = re[b] * curIm + im[b] * curRe;
                    re[b] = re[a] - tRe;
                    im[b] = im[a] - tIm;
                    re[a] += tRe;
                    im[a] += tIm;
                    double next = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = next;
                }
            }
        }
    }
}
