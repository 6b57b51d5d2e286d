/*
 * Shows a colour wheel and turns touches on it into colour picks and confirmations. Each touch
 * inside the bitmap reads the pixel under the finger. A non-zero pixel outside the centre square
 * becomes the marked pick, is passed to pickupColorCallback and sets AppManager's confirm flag. A
 * touch in the centre square while that flag is set clears the flag and hands AppManager's current
 * edit colour to sureToPickupColorCallback. Both paths use the stored callback, so
 * setPickupColorCallback must be called before the first touch.
 */
package com.allanix.bledim.color.channel1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

public class ColorPickerLayoutC1 extends RelativeLayout {
	private CustomView m_ivBg;
	private CustomCallback m_customCallback;
	public ColorPickerLayoutC1(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(
				R.layout.activity_color_picker_c1, this);
		m_ivBg = (CustomView) view.findViewById(R.id.cv_1);
		m_ivBg.setStrokeOutColor(Color.GRAY);
		// The bitmap is captured once and reused by every touch, so its width and height bound the
		// hit test.
		final Bitmap bitmap = Uimg.getBitmap(m_ivBg);

		//for effect
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		ImageView pointer = (ImageView) findViewById(R.id.iv_pointer_1);
		pointer.setAnimation(alphaAnimation);
		alphaAnimation.start();
		// for effect
		
		m_ivBg.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				int color = 0;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				boolean isInSpecialArea = false;
				// A touch outside the bitmap leaves color at 0 and the centre flag false, so
				// nothing below reacts to it.
				if (x >= 0 && y >= 0 && x < width && y < height) {
					color = bitmap.getPixel(x, y);
					// The centre square spans 6/16 to 11/16 of each side, bounds included; for a
					// width of 320 that is x from 120 to 220.
					if ((x >= width * 6.0 / 16.0 && x <= width * 11.0 / 16.0)
							&& (y >= height * 6.0 / 16.0 && y <= height * 11.0 / 16.0)) {
						isInSpecialArea = true;
					}
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					if (isInSpecialArea) {
						if (AppManager.getIsNeedConfirmColor()) {
							AppManager.setIsNeedConfirmColor(false);
							m_customCallback.sureToPickupColorCallback(AppManager.getCurEditColor());
						}
						break;
					} 
					// A pixel value of 0 (fully transparent black) is skipped, so it never
					// replaces the current pick.
					if (color != 0) {
						m_ivBg.setPickupColor(color);
						m_customCallback.pickupColorCallback(color);
						AppManager.setIsNeedConfirmColor(true);
						break;
					}
				}
				return true;
			}
		});
	}
	
	public void setColor(int color) {
		m_ivBg.setPickupColor(color);
	}
	
	public void setPickupColorCallback(CustomCallback callback) {
		m_customCallback = callback;
	}
}
