/*
 * Drives the global screens through Robolectric: the launcher activity's one-time notice and its
 * options button, its diagnostic buttons whose answers appear as alert dialogs, and the
 * preferences screen. It checks that the text size and time format settings reach newly configured
 * widgets and that the port setting changes the built URLs. Placed widgets load real HTTP
 * responses from the data cache that DataCacheTest starts.
 */
package org.drareren.litecoinwidget;

import static org.drareren.litecoinwidget.HomeScreen.configure;
import static org.drareren.litecoinwidget.HomeScreen.place;
import static org.drareren.litecoinwidget.HomeScreen.text;
import static org.drareren.litecoinwidget.HomeScreen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GlobalActivitiesTest extends DataCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private GlobalActivity launch() {
		return Robolectric.buildActivity(GlobalActivity.class).setup().get();
	}

	private static String dialogAfterClick(GlobalActivity activity, int buttonId) {
		// Resetting first keeps an earlier dialog from being read, and the dialog exists only
		// after the main looper runs the work the click posted.
		ShadowAlertDialog.reset();
		activity.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void launcherShowsNoticeOnceAndOpensOptions() {
		GlobalActivity activity = launch();
		assertEquals("New in version 89", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.reset();
		// A second launch shows no dialog, so the notice appears only on the first launch.
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		activity.findViewById(R.id.globalOptions).performClick();
		assertEquals(GlobalPreferencesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void testWebRequestSaysWhetherTheDataCacheAnswered() throws Exception {
		GlobalActivity activity = launch();
		// The first request fails because 00default/btc_usd_exchange is absent and the server
		// answers 404; once the file exists, the same button reports success.
		assertEquals("web request unsuccessful", dialogAfterClick(activity, R.id.testWebRequest));
		put("00default/btc_usd_exchange", "kraken");
		assertEquals("web request successful", dialogAfterClick(activity, R.id.testWebRequest));
	}

	@Test
	public void testSha512SaysItWorks() {
		assertEquals("sha512 works correctly", dialogAfterClick(launch(), R.id.testSha512));
	}

	@Test
	public void showDigestMethodsListsProviderKeys() {
		// The leading newline means the SHA-512 key sits on its own line after at least one other
		// line.
		assertTrue(dialogAfterClick(launch(), R.id.showDigestMethods).contains("\nMessageDigest.SHA-512"));
	}

	@Test
	public void preferencesShowSizesReachNewWidgetsAndReset() {
		GlobalPreferencesActivity activity = Robolectric.buildActivity(GlobalPreferencesActivity.class).setup().get();
		// 11.0 is the summary with nothing stored; after "14" is stored, the summary shows the
		// stored string as it is.
		assertEquals("11.0", activity.findPreference("pref_key_txtsize").getSummary());
		prefs.edit().putString("pref_key_txtsize", "14").commit();
		assertEquals("14", activity.findPreference("pref_key_txtsize").getSummary());

		int id = place(WidgetProviderTwoByOne.class, 201);
		configure(id, "kraken", "btc_usd", "none");
		// A widget configured after the change gets 14 as its text size, through the defaults that
		// MainActivity.save copies in.
		assertEquals(14f, ((TextView) view(id, R.id.priceBTC)).getTextSize(), 0.01f);

		Preference reset = activity.findPreference("pref_key_reset");
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		// Reset empties all default shared preferences and closes the screen.
		assertTrue(prefs.getAll().isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void portAndTimeFormatPreferencesApply() throws Exception {
		// With the port preference unset, URLs carry the 8096 port; false drops it. The preference
		// is set back to true before the widget steps below.
		assertEquals("http://dcw.example:8096/datacache/exchanges", new Downloaders(app).mkurl("exchanges"));
		prefs.edit().putBoolean("global_pref_key_port", false).commit();
		assertEquals("http://dcw.example/datacache/exchanges", new Downloaders(app).mkurl("exchanges"));
		prefs.edit().putBoolean("global_pref_key_port", true).commit();

		Calendar time = Calendar.getInstance();
		time.set(Calendar.HOUR_OF_DAY, 13);
		time.set(Calendar.MINUTE, 5);
		// The rate file's modification time becomes the server's Last-Modified, which the widget
		// shows; the 24hour format keeps 13:05 instead of 1:05.
		put("kraken/rates/btc_usd", "84.5").setLastModified(time.getTimeInMillis());
		prefs.edit().putString("global_pref_key_timefmt", "24hour").commit();
		int id = place(WidgetProviderTwoByOne.class, 202);
		configure(id, "kraken", "btc_usd", "none");
		assertEquals("13:05", text(id, R.id.time));
	}
}
