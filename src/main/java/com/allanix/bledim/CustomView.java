/*
 * Image view that lays a color-picker marker over its image. It always outlines a circle just
 * inside its width. While AppManager reports a color awaiting confirmation, it also draws a ring
 * of fixed radius 120 and a filled disc in the last color given to setPickupColor.
 */
package com.allanix.bledim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomView extends ImageView {
    /**
     * Only type 1 draws the picker marker in onDraw.
     */
    private int m_type = 1; //默认颜色选择板
    private int m_pickupColor = Color.BLACK;
    private int strokeOutColor = Color.parseColor("#8B91B5");
    /**
     * Radius of the filled disc. The constructor replaces the default of 100 with the
     * pick_up_color_size dimension, which getDimension has already converted to pixels.
     */
    private int pickUpColorSize = 100;

    public void setStrokeOutColor(int color) {
        strokeOutColor = color;
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pickUpColorSize = (int) context.getResources().getDimension(R.dimen.pick_up_color_size);
    }

    private void drawCircle(Canvas canvas) {
        int[] location = new int[2];
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        getLocationOnScreen(location); //获取在屏幕上的绝对坐标
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        float bottom = getHeight();
        //第一步画一个内空的圆圈出来
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        paint.setColor(strokeOutColor);
        // The radius is half the width minus 2, which keeps the 5 px stroke mostly inside the
        // view. For example, a 300 px wide view gives a 148 px radius.
        canvas.drawCircle(centerX, centerY, getWidth() / 2 - 2, paint);

        // The ring and disc appear only between AppManager.setCurEditColor, which raises the flag,
        // and a later setIsNeedConfirmColor(false).
        if (AppManager.getIsNeedConfirmColor()) {
            //第二步画一个内空的圆圈
            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);
            paint.setColor(strokeOutColor);
            float radius = 120;
            canvas.drawCircle(centerX, centerY, radius, paint);

            //第三步画一个实心颜色的圆形
            Paint pt2 = new Paint();
            pt2.setStrokeWidth(10);
            pt2.setColor(m_pickupColor);
            canvas.drawCircle(centerX, centerY, pickUpColorSize, pt2);
        }
    }

    //设置实心圆颜色
    public void setPickupColor(int color) {
        // invalidate schedules onDraw so the disc repaints in the new color.
        m_pickupColor = color;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        super.onDraw(canvas);
        if (1 == m_type)  // 颜色选择板
        {
            drawCircle(canvas);
        }
    }
}
