/*
 * Checks what widgets show and how they react, end to end. Each test places a widget, configures
 * it through MainActivity against the data cache's files, then reads its views from the shadow
 * AppWidgetManager. Later steps change a file and trigger an update by broadcast, alarm or tap,
 * then idle the main looper so the posted result is applied. Helpers read an image view's bitmap
 * or the drawable resource it was made from.
 */
package org.drareren.litecoinwidget;

import static org.drareren.litecoinwidget.HomeScreen.configure;
import static org.drareren.litecoinwidget.HomeScreen.place;
import static org.drareren.litecoinwidget.HomeScreen.text;
import static org.drareren.litecoinwidget.HomeScreen.view;
import static org.drareren.litecoinwidget.HomeScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class WidgetProviderTest extends DataCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Bitmap bitmap(int id, int viewId) {
		return ((BitmapDrawable) ((ImageView) view(id, viewId)).getDrawable()).getBitmap();
	}

	private static int resource(int id, int viewId) {
		return shadowOf(((ImageView) view(id, viewId)).getDrawable()).getCreatedFromResId();
	}

	private void update(int id, Class<?> provider) {
		// The explicit component sends the broadcast only to that provider; idling applies the
		// resulting view update.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, app, provider);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		// Clicks the widget's root view as the launcher would; idling runs what the click posts.
		view(id, R.id.MainLayout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void twoByOneShowsPriceExchangeTimeImageAndColours() throws Exception {
		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 13);
		time.set(Calendar.MINUTE, 5);
		put("kraken/rates/btc_usd", "84.5").setLastModified(time.getTimeInMillis());
		int id = place(WidgetProviderTwoByOne.class, 101);
		configure(id, "kraken", "btc_usd", "eur");

		// 84.5 usd times the usd_eur rate of 0.5 gives the €42.25 after the slash.
		assertEquals("$84.50/€42.25*", text(id, R.id.priceBTC));
		assertEquals("kraken\nbtc", text(id, R.id.exchange_name));
		// The rate file's time of 13:05 shows in 12-hour form by default, and startsWith allows
		// for anything after 1:05.
		assertTrue(text(id, R.id.time), text(id, R.id.time).startsWith("1:05"));
		// A pixel is sampled from the image served at images/xhdpi/btc.png, to tell the downloaded
		// picture from a built-in drawable.
		assertEquals(0xFFF7931A, bitmap(id, R.id.widgetpic).getPixel(24, 24));
		assertEquals(0xFFC9C9C9, ((TextView) view(id, R.id.priceBTC)).getCurrentTextColor());
		assertEquals(200, bitmap(id, R.id.BackgroundImageView).getWidth());
	}

	@Test
	public void oneByOneIsConfiguredAndShowsTwoLines() {
		int id = place(WidgetProviderOneByOne.class, 102);
		Activity activity = configure(id, "kraken", "ltc_usd", "eur");

		// Save must return RESULT_OK with the id so the host keeps the widget, and must store all
		// four choices in the widget's own preference file.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		SharedPreferences prefs = app.getSharedPreferences("widget" + id, Context.MODE_PRIVATE);
		assertEquals("kraken", prefs.getString("pref_key_exchange", null));
		assertEquals("ltc_usd", prefs.getString("pref_key_tradepair", null));
		assertEquals("eur", prefs.getString("pref_key_owc", null));
		assertEquals("1x1", prefs.getString("pref_key_layout", null));
		// The 1x1 layout puts the second price on its own line instead of after a slash.
		assertEquals("$84.50\n€42.25*", text(id, R.id.priceBTC));
		// No ltc image is served, so the widget falls back to the unknowncoin drawable.
		assertEquals(R.drawable.unknowncoin, resource(id, R.id.widgetpic));
	}

	@Test
	public void secondCurrencyGoesThroughUsdAndTrendFollowsIt() throws Exception {
		int id = place(WidgetProviderTwoByOne.class, 103);
		configure(id, "kraken", "doge_btc", "eur");
		// no btc_eur rate: 0.0000021 btc * 40000 usd/btc * 0.5 eur/usd
		assertEquals("2.10uB/€.0420*", text(id, R.id.priceBTC));

		// At 0.000003 the price shows as 3.00uB, and 0.000003 × 40000 × 0.5 gives €.0600; the up
		// arrow comes from that price being above the earlier €.0420.
		put("kraken/rates/doge_btc", "0.000003");
		update(id, WidgetProviderTwoByOne.class);
		assertEquals("3.00uB/€.0600*", text(id, R.id.priceBTC));
		assertEquals(R.drawable.goup, resource(id, R.id.ticker));

		put("kraken/rates/doge_btc", "0.000001");
		update(id, WidgetProviderTwoByOne.class);
		// 0.000001 gives €.0200, below the previous €.0600, so the arrow turns down.
		assertEquals(R.drawable.godown, resource(id, R.id.ticker));
	}

	@Test
	public void alarmRefreshesAndLastRemovalCancelsIt() throws Exception {
		int id = place(WidgetProviderOneByOne.class, 104);
		configure(id, "kraken", "btc_usd", "none");
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The widget's alarm is told apart by the action of its saved intent, which ends in the
		// widget id.
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (("org.drareren.litecoinwidget.widgetid." + id).equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				alarm = a;
			}
		}
		assertNotNull(alarm);
		// With the default interval, refreshes come 30 minutes apart.
		assertEquals(30 * 60 * 1000, alarm.getIntervalMs());

		put("kraken/rates/btc_usd", "90");
		// Firing the alarm fetches the new rate of 90, which then shows as $90.00.
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("$90.00", text(id, R.id.priceBTC));
		// a price that is no number, then a server that is down, leave the last price shown
		shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
		put("kraken/rates/btc_usd", "n/a");
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// With the server stopped, the next refresh fails on the connection.
		stopDataCache();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("$90.00", text(id, R.id.priceBTC));

		// The DISABLED broadcast, which comes when the last widget of a provider is removed, must
		// leave no alarm scheduled.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED, null, app, WidgetProviderOneByOne.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void tapShowsRefreshingThenOkThenTimeAndImage() {
		int id = place(WidgetProviderTwoByOne.class, 105);
		configure(id, "kraken", "btc_usd", "none");
		String time = text(id, R.id.time);
		List<Runnable> downloads = new ArrayList<>();
		// From here on, background tasks are queued instead of run, so the screen can be checked
		// while the download is pending.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
		tap(id);

		// The 1 s idle runs the steps the tap posted, which show the refreshing text and image
		// before the queued download runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("refreshing...", text(id, R.id.time));
		assertEquals(R.drawable.refreshing, resource(id, R.id.widgetpic));
		// The tap starts exactly one download.
		assertEquals(1, downloads.size());
		downloads.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ok!", text(id, R.id.time));
		assertEquals(R.drawable.smile, resource(id, R.id.widgetpic));
		// Two more seconds bring back the earlier time and the coin image, and the widget stays
		// tappable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(time, text(id, R.id.time));
		assertEquals(0xFFF7931A, bitmap(id, R.id.widgetpic).getPixel(24, 24));
		assertEquals("$84.50", text(id, R.id.priceBTC));
		assertTrue(view(id, R.id.MainLayout).hasOnClickListeners());
	}

	@Test
	public void tapOnDogePairShowsDogeWord() {
		int id = place(WidgetProviderTwoByOne.class, 106);
		configure(id, "kraken", "doge_btc", "none");
		tap(id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// For a doge pair the message is a phrase other than ok! that still ends in !, and the
		// image is dogewow.
		assertTrue(text(id, R.id.time).endsWith("!"));
		assertFalse(text(id, R.id.time).equals("ok!"));
		assertEquals(R.drawable.dogewow, resource(id, R.id.widgetpic));
	}

	@Test
	public void doubleTapOpensConfigurationAndSavingUpdates() {
		int id = place(WidgetProviderTwoByOne.class, 107);
		configure(id, "kraken", "btc_usd", "none");
		tap(id);
		tap(id);

		// Two taps in a row open MainActivity for this id; NEW_TASK is needed because the activity
		// is started from outside any activity.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The double tap must not leave the refreshing text on screen.
		assertFalse(text(id, R.id.time).equals("refreshing..."));

		// Saving again with another pair updates the widget straight away.
		configure(id, "kraken", "doge_btc", "none");
		assertEquals("kraken\ndoge", text(id, R.id.exchange_name));
	}

	@Test
	public void noNetworkTapToastsAndKeepsTapHandler() {
		int id = place(WidgetProviderTwoByOne.class, 108);
		configure(id, "kraken", "btc_usd", "none");
		shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
		// A null active network means there is no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(id);

		// With no connection, the tap only shows a toast; the click handler and the last price
		// stay.
		assertEquals("Digital Currency Widget: no network connection", ShadowToast.getTextOfLatestToast());
		assertTrue(view(id, R.id.MainLayout).hasOnClickListeners());
		assertEquals("$84.50", text(id, R.id.priceBTC));
	}
}
