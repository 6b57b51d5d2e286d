/*
 * Activity base whose setColor hook does nothing unless a subclass overrides it.
 */
package com.allanix.bledim.color;

import android.app.Activity;

public class BaseChannelActivity extends Activity {

	public void setColor(int type) {

	}
}
