/*
 * Bundles a context, a widget and a manual-update flag so they can be passed together as one
 * argument.
 */
package org.drareren.litecoinwidget;

import android.content.Context;

public class PriceTaskArgs {
	public Context mContext;
	public Widget mWidget;
	public boolean mIsManualUpdate;

	public PriceTaskArgs(Context c, Widget w, boolean manUpdate) {
		mContext = c;
		mWidget = w;
		mIsManualUpdate = manUpdate;
	}

}
