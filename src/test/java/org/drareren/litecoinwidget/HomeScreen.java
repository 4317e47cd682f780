/*
 * Plays the host's part for widget tests and, when run alone, checks two widgets by hand and
 * prints what they show. place registers a provider for an id in the shadow AppWidgetManager.
 * configure opens MainActivity for that id, waits for each spinner to be filled by its background
 * task, selects the wanted items and clicks Save. view and text read the views left by the latest
 * update for the id. All waiting is done by idling the main looper, where downloaded lists and
 * prices are delivered.
 */
package org.drareren.litecoinwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home screen's part, with Robolectric as the host: places widgets, runs their configure step
 * and reads what they show. Run with the data cache stand-in already serving:
 * mvn test -Dtest=HomeScreen [-Dexchange=kraken -Dpair=btc_usd -Dowc=eur]
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	@Test
	public void run() {
		Robolectric.buildActivity(GlobalActivity.class).setup();
		String exchange = System.getProperty("exchange", "kraken");
		String pair = System.getProperty("pair", "btc_usd");
		String owc = System.getProperty("owc", "eur");
		int[] ids = {place(WidgetProviderTwoByOne.class, 1), place(WidgetProviderOneByOne.class, 2)};
		for (int id : ids) {
			configure(id, exchange, pair, owc);
			AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
			// Save sends the update broadcast, but the price arrives later, so this waits until
			// the widget has views and a non-empty price.
			waitFor(() -> shadowOf(manager).getViewFor(id) != null && !text(id, R.id.priceBTC).isEmpty());
			System.out.println("widget " + id + ": " + text(id, R.id.priceBTC).replace("\n", " | ")
					+ " | " + text(id, R.id.exchange_name).replace("\n", " ") + " | " + text(id, R.id.time));
		}
	}

	/** Binds a widget id to a receiver, as the home screen does when a widget is dropped. */
	static int place(Class<? extends WidgetProvider> provider, int id) {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, provider);
		shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
		return id;
	}

	/** Opens the configure step for the widget, picks the three items and presses Save. */
	static MainActivity configure(int id, String exchange, String pair, String owc) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The order matters: picking the exchange restarts the pair download, so the pair can only
		// be picked after it.
		pick(activity, R.id.exchangeSpinner, exchange);
		pick(activity, R.id.tradepairSpinner, pair);
		pick(activity, R.id.owcSpinner, owc);
		activity.findViewById(R.id.saveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Waits until the spinner lists the item, then selects it. */
	static void pick(MainActivity activity, int spinnerId, String item) {
		Spinner spinner = (Spinner) activity.findViewById(spinnerId);
		// A filled spinner always has a selected item, so both checks pass once the list arrives;
		// an item that never appears fails the test when waitFor times out.
		waitFor(() -> position(spinner, item) >= 0 && spinner.getSelectedItem() != null);
		spinner.setSelection(position(spinner, item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int position(Spinner spinner, String item) {
		// The null check covers a spinner whose list hasn't arrived yet, which then gives -1.
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
			if (item.equals(spinner.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** What the widget shows in one of its views. */
	static View view(int id, int viewId) {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(viewId);
	}

	static String text(int id, int viewId) {
		return ((TextView) view(id, viewId)).getText().toString();
	}

	/** Runs the main looper, where background tasks post their results, until done or 10 s. */
	static void waitFor(BooleanSupplier done) {
		// The condition is checked after every idle, so one that is already true returns without
		// sleeping. The 10 ms sleeps give work on other threads time to post its result.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
