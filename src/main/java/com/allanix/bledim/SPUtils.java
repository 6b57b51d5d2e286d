package com.allanix.bledim;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small settings kept in one private SharedPreferences file. A value is read back in the type of
 * the default that is passed in.
 */
public class SPUtils {

    private static final String FILE_NAME = "share_data";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            editor.putString(key, String.valueOf(object));
        }
        editor.apply();
    }

    /**
     * An Integer default gives the stored int, a Boolean default the stored boolean, anything else
     * the stored string.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences preferences = getPreferences(context);
        if (defaultObject instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultObject);
        }
        return preferences.getString(key, String.valueOf(defaultObject));
    }
}
