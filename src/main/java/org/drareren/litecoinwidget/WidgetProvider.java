/*
 * Drives a home-screen price widget. Update broadcasts and widget clicks reach onReceive, which
 * passes the ids to mainUpdate and then to updateOneWidget for each id. updateOneWidget finds the
 * widget's settings, checks the network, tells single clicks from double clicks and starts a
 * GetPriceTask. The task downloads the cached price, coin picture and conversion rates off the
 * main thread. onPostExecute then formats them with displayAmount and builds RemoteViews.
 * refreshWhenClicked attaches the click intent that sends a manual update back to onReceive, and
 * commits the views to the AppWidgetManager.
 */
package org.drareren.litecoinwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Currency;

/**
 * Abstract base for the size-specific providers, which inherit all update and display logic from
 * here.
 */
public abstract class WidgetProvider extends AppWidgetProvider {
	public WidgetProvider() {
	}

	@Override
	public void onDisabled(Context context) {
		// Android calls this when the last instance of this provider is removed; the work is
		// handed to Widget.cancelAllAlarms.
		Widget.cancelAllAlarms(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
							int[] appWidgetIds) {
		// Passes manual as false, so no toasts are shown and the double-click delay is skipped.
		mainUpdate(context, appWidgetIds, false);
	}

	private void dumpIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key: extras.keySet())
			{
				Object valobj = extras.get(key);
				C.loggit(String.format("%s %s (%s)", key,
						valobj.toString(), valobj.getClass().getName()));
			}
		}

	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without EXTRA_APPWIDGET_IDS end at mainUpdate's null check. Update broadcasts
		// skip the base class, whose onUpdate would run mainUpdate a second time.
		if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			super.onReceive(context, intent);
		}

		int[] appWidgetIds =
				intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		// manual updates (widget clicks) carry this flag
		boolean manualFlag = intent.getBooleanExtra("extra_is_manual_update", false);
		// Runs for every broadcast, including those the base class has already handled; the manual
		// flag is false when the extra is absent.
		mainUpdate(context, appWidgetIds, manualFlag);

	}


	private void toastIf(Context context, String message, boolean iftrue) {
		if (iftrue) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Looks up the widget's settings, then either only re-attaches the click intent (offline),
	 * delays a manual click to tell it from a double click, or starts a price download at once.
	 */
	public void updateOneWidget(Context context, int appWidgetId, boolean manualFlag) {

		// Tries the saved widget first, then builds one from the preferences stored for this id.
		Widget widget = Widget.getSavedWidget(appWidgetId);
		if (widget == null) {
			C.loggit("creating widget from saved prefs: " + appWidgetId);
			widget = Widget.createFromPrefsContext(context, appWidgetId);
		}
		
		// if it's still null, then we really should just exit
		if (widget == null) {
			C.loggit("widget is still null, dunno what to do");
			return;
		}

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A missing active network counts as disconnected.
		boolean connected = networkInfo != null && networkInfo.isConnected();

		if (!connected) {
			// No download is tried, and the toast only appears for a click. The views carry just
			// the click intent and are pushed as a partial update, so the last price stays shown
			// and a tap can retry.
			toastIf(context, "Digital Currency Widget: no network connection", manualFlag);
			RemoteViews views =
					new RemoteViews(
							context.getPackageName(),
							widget.getWidgetLayout().getLayout()
					);
			refreshWhenClicked(context, appWidgetId, views, true);
			return;
		}



		final RemoteViews remoteViews =
				new RemoteViews(
						context.getPackageName(),
						widget.getWidgetLayout().getLayout()
				);
		// The first click sets clickedOnce and schedules a check 1000 ms later. A second click
		// within that time finds clickedOnce true, clears it and opens MainActivity for this
		// widget instead, so the pending check sees false and does nothing.
		if (manualFlag) {
			// a second click within the delay opens the main activity
			if (widget.isClickedOnce()) {
				widget.setClickedOnce(false);
				Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// NEW_TASK is required because the activity is started from a broadcast context,
				// not from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intent);
				return;
			}
			widget.setClickedOnce(true);
			final Widget clickedWidget = widget;
			// A Handler made without a looper binds to the current thread, which for onReceive is
			// the main thread, so run executes there after the delay.
			Handler handler = new Handler();
			handler.postDelayed( new Runnable() {
				@Override
				public void run() {
					if (clickedWidget.isClickedOnce()) {
						remoteViews.setTextViewText(R.id.time, "refreshing...");
						remoteViews.setImageViewResource(R.id.widgetpic, R.drawable.refreshing);
						// A full update: fields not set here fall back to the layout's defaults
						// until the task finishes.
						refreshWhenClicked(context, appWidgetId, remoteViews, false);
						clickedWidget.setClickedOnce(false);

						new GetPriceTask().execute(new PriceTaskArgs(context, clickedWidget, manualFlag));
					}else {
						clickedWidget.setClickedOnce(false);
					}
				}
			}, 1000);
			return;
		}
		// Automatic updates attach the click intent as a partial update, so the current display
		// stays while the price downloads.
		refreshWhenClicked(context, appWidgetId, remoteViews, true);

		new GetPriceTask().execute(new PriceTaskArgs(context, widget, manualFlag));
	}

	private void mainUpdate(Context context, int[] appWidgetIds,
							boolean manualFlag) {
		// Broadcasts carrying no ids arrive here as null and update nothing.
		if (appWidgetIds == null || appWidgetIds.length < 1) {
			C.loggit("widgetIds is null or empty");
			return;
		}

		for (int appWidgetId : appWidgetIds) {
			updateOneWidget(context, appWidgetId, manualFlag);
		}



		
	}

	/**
	 * Builds a broadcast that, when the main layout is tapped, returns to onReceive as an update
	 * for this one id with the manual flag set. It attaches that broadcast to views, then commits
	 * views partially or fully.
	 */
	void refreshWhenClicked(Context context, int appWidgetId, RemoteViews views, boolean partial) {
		// clicking the widget sends an update intent right back to our
		// onReceive, flagged as a manual update.
		Intent intent = new Intent(context, WidgetProviderTwoByOne.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Update the current widget instance only.
		int[] ids = new int[1];
		ids[0] = appWidgetId;

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

		intent.putExtra("extra_is_manual_update", true);

		// we add data here so that each widget is given an individual pending intent;
		// without it, the pending intents of all widgets would be the same.
		intent.setData(Uri.parse("widget:" + appWidgetId));

		// FLAG_UPDATE_CURRENT reuses the pending intent matching this widget's data Uri and
		// refreshes its extras; FLAG_IMMUTABLE keeps its contents from being changed when it is
		// sent.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, flags);
		views.setOnClickPendingIntent(R.id.MainLayout, pendingIntent);

		
		final AppWidgetManager instance = AppWidgetManager.getInstance(context);
		// A full update pushes the whole RemoteViews, so callers set every field they want shown
		// before calling this method; a partial one adds its fields to what the widget shows.
		if (partial) {
			instance.partiallyUpdateAppWidget(appWidgetId, views);
		} else {
			instance.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * doInBackground downloads on a worker thread, and toast messages travel through Toaster to
	 * onProgressUpdate. onPostExecute applies the result on the main thread; a null result leaves
	 * the widget as it is.
	 */
	public class GetPriceTask extends AsyncTask<PriceTaskArgs, Toasty, PriceInfo>	// <Params, Progress, Result>
	{

		public class Toaster {
			public void toast(Toasty toasty) {
				// publishProgress hands the message to onProgressUpdate on the main thread, where
				// a Toast can be shown.
				publishProgress(toasty);
			}
		}

		@Override
		protected void onProgressUpdate(Toasty... progress) {
			// Only the first value of each publish is shown; Toaster always publishes exactly one.
			Toasty toasty = progress[0];
			Toast.makeText(toasty.mContext, toasty.mMsg, toasty.mLength).show();
		}

		@Override
		protected PriceInfo doInBackground( PriceTaskArgs... args) {

			PriceTaskArgs priceTaskArgs = args[0];
			Context context = priceTaskArgs.mContext;

			String exchange = priceTaskArgs.mWidget.getExchange();
			Tradepair tradepair = priceTaskArgs.mWidget.getTradepair();
			String owc = priceTaskArgs.mWidget.getOwc();
			Toaster toaster = null;
			// Only manual updates get a Toaster; automatic ones pass null to Downloaders.
			if (priceTaskArgs.mIsManualUpdate) {
				toaster = new Toaster();
			}

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			boolean useSpecialPort = preferences.getBoolean("global_pref_key_port", true);



			// The preference, true when unset, selects port 8096; otherwise port 80 is used.
			int port = useSpecialPort ? 8096 : 80;

			Downloaders downloaders = new Downloaders(context, port, toaster);


			// Read before any new price is saved, so it still holds the value from the previous
			// update.
			float prevPriceOWC = priceTaskArgs.mWidget.getPrevPrice();


			MyHttpResponse serverCachedPrices = downloaders.getServerCachedPrices(exchange, tradepair);

			// With no response at all the task returns null, and onPostExecute then leaves the
			// widget untouched.
			if (serverCachedPrices == null) {
				return null;
			}

			// The shown update time comes from the response's last-modified value, not from the
			// device clock.
			long updateTime = serverCachedPrices.getLastModified();
			String responseString = serverCachedPrices.getResponseString();


			Double priceTo = null;
			// Only a 200 with a numeric body yields a price; otherwise priceTo stays null.
			if (serverCachedPrices.getResponseCode() == 200 && responseString != null && !responseString.equals("")) {
				try {
					priceTo =
							new Double(Double.parseDouble(responseString));
				} catch (NumberFormatException e) {
					// no price, as with an error code
				}
			}


			// now download the bitmap
			Bitmap bitmap = downloaders.getCachedBitmap(tradepair.tfrom());


			Double priceOWC = null;
			boolean isEstimated = false;
			// Conversion only runs when a second currency is chosen and differs from the pair's
			// target. For example, pair ltc/btc with owc usd converts the btc price to usd, while
			// owc btc leaves priceOWC null and no ticker arrow is drawn.
			if (!owc.equals("none") && !owc.equals(tradepair.tto())) {
				priceOWC = WidgetProvider.convertFrom( tradepair.tto(), downloaders, priceTo, owc);
				isEstimated = true;
			}

			// Only a converted price is stored, so the ticker always compares converted values; a
			// failed conversion keeps the old stored price.
			if (priceOWC != null) {
				// save the price so the next update can compare against it
				priceTaskArgs.mWidget.setPrevPrice((float)priceOWC.doubleValue());
				priceTaskArgs.mWidget.saveToPrefsContext(context);
			}

			PriceInfo priceInfo = new PriceInfo(context, priceTaskArgs, tradepair, priceTo, priceOWC, isEstimated,
					prevPriceOWC, updateTime, bitmap);
			return priceInfo;
			
		}

		@Override
		protected void onPostExecute(PriceInfo priceInfo) {
			if (priceInfo == null) {
				return;
			}
			Context context = priceInfo.getContext();
			PriceTaskArgs priceTaskArgs = priceInfo.getPriceTaskArgs();
			final Widget widget = priceTaskArgs.mWidget;

			// Fresh views built from the layout; everything set below is committed at the end by
			// refreshWhenClicked.
			RemoteViews views = new RemoteViews(
					context.getPackageName(),
					widget.getWidgetLayout().getLayout()
			);

			final String exchange = priceTaskArgs.mWidget.getExchange();
			final Tradepair tradepair = priceInfo.getTradepair();

			Bitmap bitmap = priceInfo.getBitmap();
			// might be null
			setImage(bitmap, views);

			Double priceBTC = priceInfo.getPriceBTC();
			Double priceOWC = priceInfo.getPriceOWC();

			
			// With neither price, the price and time fields are left unset, and the final partial
			// update keeps what the widget already shows.
			if (priceBTC != null || priceOWC != null) {
				String price = "";
				String dp1 = "";

				if (priceBTC != null) {
					dp1 = displayAmount(priceBTC, tradepair.tto());
				}
				String dp2 = "";
				if (priceOWC != null) {
					dp2 = displayAmount(priceOWC, priceTaskArgs.mWidget.getOwc());
					if (priceInfo.isEstimatedPriceOWC()) {
						dp2 += "*";
					}
				}

				// For example, dp1 empty and dp2 "12.34*" give " \n12.34*" in the 1x1 layout,
				// keeping the converted price on the lower line.
				if (dp1.equals("")) {
					// dp1 is on the top
					dp1 = " ";
				}
				// The 1x1 layout stacks the two prices on two lines, and the 2x1 layout joins them
				// with a slash; any other label leaves price empty.
				if (widget.getWidgetLayout().getLabel().equals("1x1")) {

					if (dp2.equals("")) {
						price += dp1;
					}else{
						price += dp1 + "\n" + dp2;
					}


				}else if (widget.getWidgetLayout().getLabel().equals("2x1")) {
					if (dp2.equals("")) {
						price = price + dp1;
					}else{
						price = price + dp1 + "/"+ dp2;
					}

				}

				// note this only applies to jelly bean and better.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// RemoteViews.setTextViewTextSize exists from API 16, so older devices keep
					// the layout's sizes.
					views.setTextViewTextSize(R.id.priceBTC, TypedValue.COMPLEX_UNIT_DIP, widget.getTxtsize());
					views.setTextViewTextSize(R.id.exchange_name, TypedValue.COMPLEX_UNIT_DIP, widget.getTxtsize2());
					views.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_DIP, widget.getTxtsize3());
				}
				views.setTextViewText(R.id.priceBTC, price);
				long updateTime = priceInfo.getUpdateTime();
				int flags = DateUtils.FORMAT_SHOW_TIME;

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String fmt = preferences.getString("global_pref_key_timefmt", "default");

				// Any other value, including "default", leaves the choice between 12 and 24 hours
				// to the system setting.
				if (fmt.equals("24hour")) {
					flags |= DateUtils.FORMAT_24HOUR;
				}else if (fmt.equals("12hour")){
					flags |= DateUtils.FORMAT_12HOUR;
				}


				final String dateText = DateUtils.formatDateTime(context, updateTime, flags);
				final int widgetId = priceTaskArgs.mWidget.getId();
				// A manual refresh first shows "ok!" and a smiley. After 2000 ms, the same views
				// are pushed again with the update time and the coin picture restored.
				if (priceTaskArgs.mIsManualUpdate) {
					if (tradepair.tfrom().equals("doge")) {
						views.setTextViewText(R.id.time, C.randomDoge() + "!");
						views.setImageViewResource(R.id.widgetpic, R.drawable.dogewow);
					}else {

                        views.setTextViewText(R.id.time, "ok!");
                        views.setImageViewResource(R.id.widgetpic, R.drawable.smile);
                    }

					Handler handler = new Handler();
					// The runnable captures the same views object, so its full update also carries
					// the price, colours, background and click intent set below.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// after two seconds, we show them the time, and image
							views.setTextViewText(R.id.time, dateText);
							setImage(bitmap, views);
							AppWidgetManager instance = AppWidgetManager.getInstance(context);
							instance.updateAppWidget(widgetId, views);
						}
					}, 2000);
				}else {
					views.setTextViewText(R.id.time, dateText);
				}
			}
			
			// Set even when no price arrived, so the exchange and coin names always show.
			views.setTextViewText(R.id.exchange_name, exchange + "\n" + tradepair.tfrom());
			
		
			int txtcolor = priceTaskArgs.mWidget.getTxtcolor();
			views.setTextColor(R.id.exchange_name, txtcolor);
			views.setTextColor(R.id.priceBTC, txtcolor);
			views.setTextColor(R.id.time	, txtcolor );
			
			// A stored value of -1 is treated as no previous price, so no arrow is drawn.
			float prevPriceOWC = priceInfo.getPrevPriceOWC();
			priceOWC = priceInfo.getPriceOWC();
			// Equal prices leave the ticker image unchanged. The previous price is stored as a
			// float, so the new one is compared as a float too.
			if (prevPriceOWC != -1 && priceOWC != null) {
				if (prevPriceOWC > priceOWC.floatValue()) {
					views.setImageViewResource(R.id.ticker, R.drawable.godown);
				}else if (prevPriceOWC < priceOWC.floatValue()) {
					views.setImageViewResource(R.id.ticker, R.drawable.goup);
				}
			}
			// The background bitmap is redrawn from the saved colour on every result.
			views.setImageViewBitmap(R.id.BackgroundImageView, WidgetProvider.getBackground
					(context, priceTaskArgs.mWidget.getBgcolor()));
			
			// This also commits the views, so it must come after every setter above. Without a
			// price it is a partial update, so the price and time shown stay.
			WidgetProvider.this.refreshWhenClicked(context, priceTaskArgs.mWidget.getId(), views,
					priceBTC == null && priceOWC == null);



		}

		/**
		 * Falls back to the unknowncoin drawable when no coin picture could be downloaded.
		 */
		public void setImage(Bitmap bitmap, RemoteViews views) {
			if (bitmap == null) {
				views.setImageViewResource(R.id.widgetpic, R.drawable.unknowncoin);
			}else {
				views.setImageViewBitmap(R.id.widgetpic, bitmap);
			}
		}
	}

	/**
	 * Converts price from currency from to owc using cached rates: the direct rate if cached,
	 * otherwise a route through usd. For example, price 2.0 with no direct rate, from-to-usd 3.0
	 * and usd-to-owc 0.5 gives 3.0. Returns null when price is null or either usd leg is missing.
	 */
	static Double convertFrom( String from,  Downloaders downloaders,
							  Double price, String owc) {
		if (price == null) {
			return null;
		}

		Double conversion_rate =
				downloaders.getCachedRate(new Tradepair(from, owc));

		if (conversion_rate == null) {
			// try usd!
			Double sourceToUsd =
					downloaders.getCachedRate(new Tradepair(from, "usd"));
			Double usdToTarget =
					downloaders.getCachedRate(new Tradepair("usd", owc));
			if (sourceToUsd != null && usdToTarget != null) {
				return new Double(price * sourceToUsd * usdToTarget);
			}
			return null;
		}else{
			return new Double(price * conversion_rate);
		}

	}


	/**
	 * Formats a price for the widget. Currencies with a Java currency symbol get it as a prefix.
	 * btc, ltc, eth and codes Java does not know get a suffix instead, with u or m prefixes for
	 * small amounts.
	 */
	static String displayAmount(double price, String currency) {
		String dispcurr = currency;
		String symbol;
		try {
			if (currency.equals("btc") ||
				currency.equals("ltc") ||
				currency.equals("eth")
			) {
				symbol = null;
			}else{
				// Currency.getInstance throws IllegalArgumentException for a code it does not
				// know, such as doge. The code itself then becomes the suffix; for example, 150
				// gives 150.00doge.
				Currency currencyobj =  Currency.getInstance(currency.toUpperCase());
				symbol = currencyobj.getSymbol();
			}
		}catch (java.lang.IllegalArgumentException e) {
			symbol = null;
		}
		final DecimalFormat fourdecFormat = new DecimalFormat("#.0000");
		final DecimalFormat threeFormat = new DecimalFormat("#.000");
		final DecimalFormat twodecFormat = new DecimalFormat("#.00");
		final DecimalFormat onedecFormat = new DecimalFormat("#.0");
		final DecimalFormat zerodecFormat = new DecimalFormat("#");


		// For example, btc 0.000005 gives upart 5 and 5.00uB, and 0.005 gives mpart 5 and 5.000mB.
		// Likewise, 0.05 gives mpart 50 and .0500B, because the # pattern drops the leading zero.
		if (symbol == null) {
			if (currency.toLowerCase().equals("btc")) {
				dispcurr = "B";
			}else if (currency.toLowerCase().equals("ltc")) {
				dispcurr = "L";
			}else if (currency.toLowerCase().equals("eth")) {
				dispcurr = "E";
			}
			// no currency symbol: suffix with a letter, and micro/milli prefixes for small amounts
			if (price > 10000) {
				return zerodecFormat.format(price) + dispcurr;
			}else if (price > 1000) {
				return onedecFormat.format(price) + dispcurr;
			}else{
				double upart = price * 1000000;
				if (upart < 10) {
					return twodecFormat.format(upart) + "u" + dispcurr;
				}else {
					double mpart = price * 1000;
					if (mpart < 10) {
						return threeFormat.format(mpart) + "m" + dispcurr;
					}else if (price < 10) {
						return fourdecFormat.format(price) + dispcurr;
					}else {
						return twodecFormat.format(price) + dispcurr;
					}
				}
			}

		}else{
			// For example, 0.5 gives the symbol then .5000, 5 gives the symbol then 5.000, and
			// 12345.6 gives the symbol then 12346.
			if (price < 1) {
				return symbol + fourdecFormat.format(price);
			}else if (price < 10) {
				return symbol + threeFormat.format(price);
			}else if (price > 10000) {
				return symbol + zerodecFormat.format(price);
			}else if (price > 1000) {
				return symbol + onedecFormat.format(price);
			}else{
				return symbol + twodecFormat.format(price);
			}
		}



	}

	/**
	 * Returns a ShapeDrawable rounded with 8-pixel corners on all four sides and filled with
	 * color.
	 */
	public static Drawable getDrawable(Context context, int color) {
		float radius = 8.f;		// radius of corners
		float[] radii = {radius, radius, radius, radius,
				radius, radius, radius, radius };
		RectF inset = null;	// optional inset
		float[] innerRadii = radii;	// optional inner radius
		RoundRectShape roundRectShape = new RoundRectShape(radii, inset, innerRadii);
		ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
		Paint paint = shapeDrawable.getPaint();
		paint.setColor(color);
		return shapeDrawable;
	}

	/**
	 * Draws a 200 by 200 ARGB bitmap holding a rounded rectangle of radius 15 in bgcolor, leaving
	 * the corners transparent. Any exception during drawing returns null.
	 */
	public static Bitmap getBackground(Context context, int bgcolor) {
		try {
			int w = 200;
			int h = 200;
			Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(output);

			final RectF rectF = new RectF(0, 0, w, h);

			Paint paint = new Paint();
			paint.setColor(bgcolor);
			paint.setAlpha(Color.alpha(bgcolor));

			float radius = 15;
			canvas.drawRoundRect(rectF, radius, radius, paint);
			return output;
		}catch(Exception e) {
			return null;
		}

	}

}
