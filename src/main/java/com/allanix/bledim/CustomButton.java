/*
 * Text view that paints itself as a color swatch. setParams or pushColor supply the colors. onDraw
 * fills the background with a horizontal gradient or with equal vertical blocks, chosen by the
 * color type. It then adds a frame and a centered label. A button with no colors or type None
 * shows the label "DIY" with a white outline, and selected() gives a green outline whatever the
 * colors are.
 */
package com.allanix.bledim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomButton extends TextView {

    /**
     * After setParams this is the caller's own list object, so pushColor appends to that shared
     * list.
     */
    private ArrayList<Integer> m_colors;
    private int m_colorType = CommonDef.ColorType_None;
    private String m_str = "";
    private int m_strColor;
    private boolean m_isSelected = false;
    final String TAG = "CustomButton";
    private final static int STROKE_SIZE = 5;

    public void setParams(ArrayList<Integer> colors, int type, String text) {
        // Clears the TextView's own text so that only m_str, painted in drawText, appears.
        setText("");
        m_colorType = type;
        m_colors = colors;
        m_str = text;
        // Null, empty or None-type colors force the label to DIY, whatever text was passed.
        if (isHasColor() == false) {
            m_str = "DIY";
        }
    }

    private boolean isHasColor() {
        if (m_colors != null && m_colors.size() >= 1 && m_colorType != CommonDef.ColorType_None) {
            return true;
        } else {
            return false;
        }
    }

    public void pushColor(int rgb) {
        // Creates the list on first use, so colors can be added one at a time after
        // setParams(null, ...).
        if (m_colors == null) {
            m_colors = new ArrayList<>();
        }
        m_colors.add(rgb);
        invalidate();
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

    public ArrayList<Integer> getColors() {
        return m_colors;
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_strColor = Color.parseColor("#AAAAAA");
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An exception while painting is printed and does not leave onDraw.
        try {

            if (m_colorType == CommonDef.ColorType_Linear) {
                drawLinear(canvas);
            } else if (CommonDef.ColorType_Rectangle == m_colorType) {
                drawRectangle(canvas);
            }
            drawFrame(canvas);
            drawText(canvas);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawLinear(Canvas canvas) {
        // An empty list draws nothing, so the frame and the DIY label still follow.
        if (!isHasColor()) {
            return;
        }
        int length = getWidth();
        int index = 0;
        // LinearGradient needs at least two colors, so a single color is repeated. For example,
        // [red] becomes [red, red], which is a solid fill.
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
        // With null positions the colors are spaced evenly from x 0 to the view width, and REPEAT
        // tiling covers anything beyond that.
        Shader mShader = new LinearGradient(0, 0, length, 0, colors, null, Shader.TileMode.REPEAT); // 一个材质,画完一个颜色之后再画另一个颜色
        p.setShader(mShader);
        canvas.drawRect(0, 0, length, getHeight(), p);
    }

    private void drawRectangle(Canvas canvas) {
        if (!isHasColor()) {
            return;
        }
        final int count = m_colors.size();
        // Integer division: a 302 px view with 3 colors gives 100 px blocks and leaves the last 2
        // px unpainted.
        final int width = getWidth() / count;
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
        // Adding 25, half the 50 px text size, lowers the baseline so the text sits near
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
        // An outline is drawn only when the button is selected (green) or has no colors (white),
        // so an unselected button with colors has no border.
        if (m_isSelected || !isHasColor()) {
            p.setStrokeWidth(STROKE_SIZE);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, getWidth(), getHeight(), p);
        }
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
