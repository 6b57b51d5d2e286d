package com.allanix.bledim.music;

import android.app.Activity;
import android.widget.PopupWindow;

/**
 * Colour selection popup. The dialogs only create it and never show it, so it has no content.
 */
public class ColorSelectPPW extends PopupWindow {

    public ColorSelectPPW(Activity activity) {
        super(activity);
    }
}
