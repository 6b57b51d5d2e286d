/*
 * Button variant of the color swatch with the same gradient or block painting, but the view owns
 * its color list. setParams appends the given colors instead of keeping the caller's list, and
 * clear() empties it. The frame is always drawn 10 px wide, white or green when selected. The
 * label is shown exactly as given, with no DIY fallback.
 */
package com.allanix.bledim;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import java.util.ArrayList;

@SuppressLint("DrawAllocation")
public class MyButton extends Button {

    private ArrayList<Integer> m_colors = new ArrayList<>();
    private int m_colorType = CommonDef.ColorType_None;
    private String m_str = "";
    private int m_strColor = Color.rgb(85, 85, 85);
    private boolean m_isSelected = false;
    final String TAG = "MyButton";

    public void setParams(ArrayList<Integer> colors, int type, String text) {
        m_colorType = type;
        // addAll appends, so calling setParams twice without clear() accumulates colors. For
        // example, [a] and then [b] gives [a, b].
        m_colors.addAll(colors);
        m_str = text;
    }

    public void pushColor(int rgb) {
        if (m_colors == null) {
            m_colors = new ArrayList<>();
        }
        m_colors.add(rgb);
        invalidate();
    }

    public void clear() {
        // Does not call invalidate, so the old colors stay on screen until something else triggers
        // a redraw.
        m_colors.clear();
    }

    public void setStringColor(int color) {
        m_strColor = color;
        invalidate();
    }

    public void setColorType(int colorType) {
        m_colorType = colorType;
    }

    public int getColorType() {
        return m_colorType;
    }

    public int getType() {
        return m_colorType;
    }

    /**
     * Returns the internal list itself, so changes made through it affect later drawing.
     */
    public ArrayList<Integer> getColors() {
        return m_colors;
    }

    @TargetApi(11)
    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButton(Context context) {
        super(context);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Unlike CustomButton, this method has no try/catch, so an exception while drawing
        // propagates out of onDraw.
        if (m_colorType == CommonDef.ColorType_Linear) {
            drawLinear(canvas);
        } else if (CommonDef.ColorType_Rectangle == m_colorType) {
            drawRectangle(canvas);
        }
        drawFrame(canvas);
        drawText(canvas);
    }

    private void drawLinear(Canvas canvas) {
        if (m_colors == null || m_colors.size() < 1) {
            return;
        }
        int length = getWidth();
        int index = 0;
        // A single color is doubled because LinearGradient needs at least two. For example, [blue]
        // becomes [blue, blue].
        if (1 == m_colors.size()) {
            index = 1;
        }
        int colors[] = new int[m_colors.size() + index];
        for (int i = 0; i < m_colors.size(); i++) {
            colors[i] = m_colors.get(i);
        }

        if (1 == index) {
            colors[1] = m_colors.get(0);
        }
        Paint p = new Paint();
        Shader mShader = new LinearGradient(0, 0, length, 0, colors, null, Shader.TileMode.REPEAT); // 一个材质,画完一个颜色之后再画另一个颜色
        p.setShader(mShader);
        canvas.drawRect(0, 0, length, getHeight(), p);
    }

    private void drawRectangle(Canvas canvas) {
        if (m_colors == null || m_colors.size() < 1) {
            return;
        }
        final int count = m_colors.size();
        // Integer division: a 250 px view with 3 colors gives 83 px blocks, leaving 1 px on the
        // right unpainted.
        final int width = getWidth() / count;
        // Logs the color count at error level on every block draw.
        Log.e("drawRectangle", "m_colors.size=" + m_colors.size());
        Paint p = new Paint();
        for (int i = 0; i < count; i++) {
            p.setColor(m_colors.get(i));
            int left = width * i;
            int top = 0;
            canvas.drawRect(left, top, left + width, getHeight(), p);
        }
    }

    private void drawText(Canvas canvas) {
        Paint paintText = new Paint();
        paintText.setTextSize(50);
        paintText.setColor(m_strColor);// 字体颜色
        paintText.setTextAlign(Paint.Align.CENTER); //字体显示居中
        // The extra 25, half the 50 px text size, drops the baseline so the text sits near
        // mid-height.
        canvas.drawText(m_str, getWidth() / 2, getHeight() / 2 + 25, paintText); // 显示字符串
    }

    private void drawFrame(Canvas canvas) {
        Paint p = new Paint();
        if (m_isSelected == false) {
            p.setColor(Color.WHITE); // 设置白色
        } else {
            p.setColor(Color.GREEN);
        }
        // The frame is drawn every time, and because the stroke is centered on the view's edge,
        // half of its 10 px width is clipped.
        p.setStrokeWidth(10);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, getWidth(), getHeight(), p);
    }

    public void selected() {
        m_isSelected = true;
        invalidate();
    }

    public void unselected() {
        m_isSelected = false;
        invalidate();
    }
}
