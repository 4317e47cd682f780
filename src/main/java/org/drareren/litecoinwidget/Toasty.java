/*
 * Carries a message, a display length and a context together as public fields set by the
 * constructor.
 */
package org.drareren.litecoinwidget;

import android.content.Context;

public class Toasty {
	public String mMsg;
	public int mLength;
	public Context mContext;

	public Toasty(Context c, String msg, int length) {
		this.mMsg = msg;
		this.mLength = length;
		this.mContext = c;
	}
}
