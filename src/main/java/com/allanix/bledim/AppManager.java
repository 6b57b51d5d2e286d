/*
 * Static, process-wide color-editing state: the color being edited, a flag that it awaits
 * confirmation, the layout type for colors, and the activity that shows the edit.
 * setEditColorActivity must run before setCurEditColor, because the activity field starts null and
 * setCurEditColor calls it directly.
 */
package com.allanix.bledim;

import com.allanix.bledim.color.BaseChannelActivity;

public class AppManager {

    static boolean s_isNeedConfirmColor = false;
    static int s_colorType = CommonDef.ColorType_Rectangle;
    static int s_curEditColor = 0;
    static BaseChannelActivity s_editColorActivity;

    /**
     * Stores the color, raises the confirm flag and forwards the color to the registered activity
     * in that order.
     */
    public static void setCurEditColor(int color) {
        s_curEditColor = color;
        s_isNeedConfirmColor = true;
        s_editColorActivity.setColor(color);
    }

    public static int getCurEditColor() {
        return s_curEditColor;
    }

    public static void setIsNeedConfirmColor(boolean flag) {
        s_isNeedConfirmColor = flag;
    }

    public static boolean getIsNeedConfirmColor() {
        return s_isNeedConfirmColor;
    }

    public static void setEditColorActivity(BaseChannelActivity activity) {
        s_editColorActivity = activity;
    }
    public static void setColorType(int type)
    {
        s_colorType = type;

    }
    public static int getColorType()
    {
        return s_colorType;
    }


}
