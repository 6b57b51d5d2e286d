package com.allanix.bledim.music.recoding;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws FFT bytes (Visualizer.getFft layout) as vertical bars, one for every divisions-th bin,
 * growing from the top or the bottom edge of the rect. Bar height follows the bin's magnitude on a
 * log scale, so quiet bins still show.
 */
public class BarGraphRenderer {
    /**
     * Largest magnitude a bin can have: both parts at -128.
     */
    private static final double MAX_MAGNITUDE = 128 * Math.sqrt(2);

    private final int divisions;
    private final Paint paint;
    private final boolean top;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        // A step below 1 would never advance.
        this.divisions = Math.max(1, divisions);
        this.paint = paint;
        this.top = top;
    }

    public void render(Canvas canvas, byte[] fft, Rect rect) {
        int bins = fft.length / 2;
        int bars = (bins + divisions - 1) / divisions;
        float step = (float) rect.width() / bars;
        for (int i = 0; i < bars; i++) {
            int k = i * divisions;
            double magnitude;
            if (k == 0) {
                magnitude = Math.abs(fft[0]);
            } else {
                magnitude = Math.hypot(fft[2 * k], fft[2 * k + 1]);
            }
            float height = (float) (rect.height() * Math.log10(1 + magnitude)
                    / Math.log10(1 + MAX_MAGNITUDE));
            if (height <= 0) {
                continue;
            }
            float x = rect.left + step * i + step / 2;
            if (top) {
                canvas.drawLine(x, rect.top, x, rect.top + height, paint);
            } else {
                canvas.drawLine(x, rect.bottom, x, rect.bottom - height, paint);
            }
        }
    }
}
