/*
 * Holds one price result, built in a background step and read in the result step. Every field is
 * set only in the constructor and there are no setters. The prices are boxed Doubles, so readers
 * must allow for null, while the previous converted price is a primitive float.
 */
package org.drareren.litecoinwidget;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * What GetPriceTask.doInBackground hands to onPostExecute: the prices, the previous converted
 * price, the server's update time and the coin image, as given.
 */
public class PriceInfo {
	private Context mContext;
	private PriceTaskArgs mPriceTaskArgs;
	private Tradepair mTradepair;
	private Double mPriceBTC;
	private Double mPriceOWC;
	private boolean mIsEstimatedPriceOWC;
	/**
	 * A primitive, unlike the two prices, so it always has a value; it holds whatever earlier
	 * price the caller passed.
	 */
	private float mPrevPriceOWC;
	private long mUpdateTime;
	private Bitmap mBitmap;

	public PriceInfo(Context context, PriceTaskArgs priceTaskArgs, Tradepair tradepair, Double priceBTC,
					 Double priceOWC, boolean isEstimatedPriceOWC, float prevPriceOWC, long updateTime,
					 Bitmap bitmap) {
		mContext = context;
		mPriceTaskArgs = priceTaskArgs;
		mTradepair = tradepair;
		mPriceBTC = priceBTC;
		mPriceOWC = priceOWC;
		mIsEstimatedPriceOWC = isEstimatedPriceOWC;
		mPrevPriceOWC = prevPriceOWC;
		mUpdateTime = updateTime;
		mBitmap = bitmap;
	}

	public Context getContext() {
		return mContext;
	}

	public PriceTaskArgs getPriceTaskArgs() {
		return mPriceTaskArgs;
	}

	public Tradepair getTradepair() {
		return mTradepair;
	}

	public Double getPriceBTC() {
		return mPriceBTC;
	}

	public Double getPriceOWC() {
		return mPriceOWC;
	}

	public boolean isEstimatedPriceOWC() {
		return mIsEstimatedPriceOWC;
	}

	public float getPrevPriceOWC() {
		return mPrevPriceOWC;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
