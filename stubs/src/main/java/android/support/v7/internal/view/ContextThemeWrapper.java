/*
 * Replacement of the ContextThemeWrapper that only old, unserved appcompat-v7 releases held in this
 * package. It is Android's own android.view.ContextThemeWrapper under the old name.
 */
package android.support.v7.internal.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
