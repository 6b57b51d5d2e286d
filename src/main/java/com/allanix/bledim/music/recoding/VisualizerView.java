package com.allanix.bledim.music.recoding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the latest FFT bytes through its renderers. Call its methods on the UI thread.
 */
public class VisualizerView extends View {
    private final List<BarGraphRenderer> renderers = new ArrayList<>();
    private final Rect rect = new Rect();
    private byte[] fftBytes;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(BarGraphRenderer renderer) {
        renderers.add(renderer);
    }

    /**
     * Keeps the array itself, not a copy, and redraws.
     */
    public void updateVisualizerFFT(byte[] bytes) {
        fftBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fftBytes == null) {
            return;
        }
        rect.set(0, 0, getWidth(), getHeight());
        for (BarGraphRenderer renderer : renderers) {
            renderer.render(canvas, fftBytes, rect);
        }
    }
}
