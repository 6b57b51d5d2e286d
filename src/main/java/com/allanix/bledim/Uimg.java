package com.allanix.bledim;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Image helpers for the colour pickers.
 */
public class Uimg {

    /**
     * The bitmap of the view's drawable itself, so its pixels are the image's own, unscaled.
     */
    public static Bitmap getBitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
