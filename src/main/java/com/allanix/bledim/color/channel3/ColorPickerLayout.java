/*
 * Loads the picker layout, makes its pointer image pulse, and turns touches on the background view
 * into colour choices. A touch on a non-transparent pixel outside the central square reports that
 * pixel through the callback and sets the AppManager confirm flag. A later touch inside the
 * square, while that flag is set, clears it and confirms AppManager's current edit colour.
 * setColor only changes the colour shown on the background view.
 */
package com.allanix.bledim.color.channel3;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allanix.bledim.AppManager;
import com.allanix.bledim.CustomCallback;
import com.allanix.bledim.CustomView;
import com.allanix.bledim.R;
import com.allanix.bledim.Uimg;

public class ColorPickerLayout extends RelativeLayout
{
	/*
	 * 显示颜色 无圆盘
	 */
	private CustomView m_ivBg;
	
	/**
	 * Must be set through setPickupColorCallback before the first touch, because the touch handler
	 * calls it without a null check.
	 */
	private CustomCallback m_customCallback;

	
	public ColorPickerLayout(final Context context, AttributeSet attrs )
	{
        super(context, attrs);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.activity_color_picker, this);
        m_ivBg = (CustomView) layout.findViewById(R.id.cv_1);
        // The bitmap is taken once, here, and every later touch reads its pixels from this copy.
        final Bitmap bgBitmap = Uimg.getBitmap(m_ivBg);
        
        // Alpha goes from 0.1 to 1.0 in 500 ms and then reverses, repeating forever, so the
        // pointer fades out and in without stopping.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        ImageView pointer = (ImageView)findViewById(R.id.iv_pointer_1);
        pointer.setAnimation(alphaAnimation);
        alphaAnimation.start();
        
        
        m_ivBg.setOnTouchListener(new View.OnTouchListener()
        {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Touch coordinates are used as bitmap pixel indices as they are, with no scaling.
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				int width = bgBitmap.getWidth();
				int height = bgBitmap.getHeight();
				int pixel = 0;
				// 触点是否落在中心的确认区域
				boolean bInCenter = false;
				// A touch outside the bitmap leaves pixel at 0 and bInCenter false, so the switch
				// below does nothing.
				if (x >= 0 && y >= 0 && x < width && y < height) {
					pixel = bgBitmap.getPixel(x, y);
					// For a 160×160 bitmap the central square covers x and y from 60 to 110, edges
					// included.
					if (x >= width * 6.0/16 && x <= width * 11.0/16 && y >= height * 6.0/16 && y <= height * 11.0/16)
						bInCenter = true;
				}
				
				// Down, move and up are handled the same way, so dragging keeps picking or
				// confirming on every event.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
					case MotionEvent.ACTION_UP: {
						if (bInCenter) {
							// The flag makes a centre touch confirm once per pick; a drag that
							// stays in the centre does not confirm the same colour again.
							if (AppManager.getIsNeedConfirmColor())
							{
								AppManager.setIsNeedConfirmColor(false);
								m_customCallback.sureToPickupColorCallback(AppManager.getCurEditColor());
							}
						}
						else if (pixel != 0)
						{
							// Pixel value 0, fully transparent, is skipped, so only drawn parts of
							// the image give a colour.
							m_ivBg.setPickupColor(pixel);
							m_customCallback.pickupColorCallback(pixel);
							AppManager.setIsNeedConfirmColor(true);
						}
					} break;
				}
				
				//返回true表示该touch事件已处理
				return true;
			}
		});
    }
	
	/**
	 * Changes only the displayed colour; it does not call the callback or touch the confirm flag.
	 */
	public void setColor(int argb) {
		m_ivBg.setPickupColor(argb);
	}
	
	public void setPickupColorCallback(CustomCallback customCallback) {
		m_customCallback = customCallback;
	}

}
