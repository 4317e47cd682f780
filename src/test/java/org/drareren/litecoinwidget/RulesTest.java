/*
 * Checks single rules against fixed inputs: how amounts are formatted per currency, when
 * conversion gives null, how trade pairs are parsed, how widget settings round-trip through
 * SharedPreferences, how downloaded string lists are cleaned, and that the request token uses the
 * GMT date. The HTTP cases use the data set from DataCacheTest.
 */
package org.drareren.litecoinwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends DataCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Downloaders downloaders = new Downloaders(app);

	@Test
	public void displayAmountPicksDecimalsAndSuffixByCurrency() {
		// The expected strings fix the rules. A leading zero is dropped (0.5 gives $.5000). Fewer
		// decimals are shown as the integer part grows (5 gives $5.000, 1234.56 gives $1234.6).
		// Small coin amounts take a unit prefix (0.000005 btc gives 5.00uB, 0.005 ltc gives
		// 5.000mL).
		assertEquals("$.5000", WidgetProvider.displayAmount(0.5, "usd"));
		assertEquals("$5.000", WidgetProvider.displayAmount(5, "usd"));
		assertEquals("$12346", WidgetProvider.displayAmount(12345.6, "usd"));
		assertEquals("$1234.6", WidgetProvider.displayAmount(1234.56, "usd"));
		assertEquals("€84.50", WidgetProvider.displayAmount(84.5, "eur"));
		assertEquals("5.00uB", WidgetProvider.displayAmount(0.000005, "btc"));
		assertEquals("5.000mL", WidgetProvider.displayAmount(0.005, "ltc"));
		assertEquals(".0500E", WidgetProvider.displayAmount(0.05, "eth"));
		assertEquals("50.00B", WidgetProvider.displayAmount(50, "btc"));
		assertEquals("1234.5B", WidgetProvider.displayAmount(1234.5, "btc"));
		assertEquals("12345B", WidgetProvider.displayAmount(12345, "btc"));
		assertEquals("2.10udoge", WidgetProvider.displayAmount(0.0000021, "doge"));
	}

	@Test
	public void convertFromGivesNullWithoutPriceOrRate() throws Exception {
		// 2.0 usd at the stored usd_eur rate of 0.5 gives 1.0. A missing gbp file, a null price
		// and a rate that is not a number each give null.
		assertEquals(1.0, WidgetProvider.convertFrom("usd", downloaders, 2.0, "eur"), 1e-9);
		assertNull(WidgetProvider.convertFrom("usd", downloaders, 2.0, "gbp"));
		assertNull(WidgetProvider.convertFrom("usd", downloaders, null, "eur"));
		put("openexchangerates/rates/usd_chf", "n/a");
		assertNull(WidgetProvider.convertFrom("usd", downloaders, 2.0, "chf"));
	}

	@Test
	public void tradepairNeedsExactlyTwoParts() {
		// Input is lower-cased, and anything that the underscore doesn't split into exactly two
		// parts prints as ???_???.
		assertEquals("ltc_usd", new Tradepair("LTC_USD").toString());
		assertEquals("???_???", new Tradepair("ltc").toString());
		assertEquals("???_???", new Tradepair("a_b_c").toString());
	}

	@Test
	public void widgetSavesSizesAsStringsAndLoadsThem() {
		Widget widget = Widget.createFromPrefsContext(app, 301);
		widget.setTxtsize2(9.5f);
		widget.saveToPrefsContext(app);
		// Sizes are stored as strings in a per-widget file named "widget" plus the id, and a pair
		// that was never set loads as null.
		assertEquals("9.5", app.getSharedPreferences("widget301", Context.MODE_PRIVATE).getString("pref_key_txtsize2", null));
		Widget loaded = Widget.createFromPrefsContext(app, 301);
		assertEquals(9.5f, loaded.getTxtsize2(), 0f);
		assertNull(loaded.getTradepair());
	}

	@Test
	public void stringListsAreLowerCasedUniqueAndSorted() throws Exception {
		put("exchanges", "[\"Kraken\", \"bitstamp\", \"kraken\"]");
		// Names that differ only in case collapse into one, and the result is sorted. An empty
		// list or a 404 gives a one-item error list, while a body that isn't JSON gives null.
		assertArrayEquals(new String[]{"bitstamp", "kraken"}, downloaders.getExchanges());
		put("owcurrencies", "[]");
		assertArrayEquals(new String[]{"error plz try again"}, downloaders.getOldWorldCurrencies());
		assertArrayEquals(new String[]{"error plz try again"}, downloaders.getServerCachedTradepairs("nowhere"));
		put("kraken/pairs", "not json");
		assertNull(downloaders.getServerCachedTradepairs("kraken"));
	}

	@Test
	public void tokenUsesTheGmtDateInAnyTimeZone() {
		// The default zone is restored in finally, so later tests keep their own zone.
		TimeZone zone = TimeZone.getDefault();
		// a zone whose date differs from GMT's at this hour
		boolean morning = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) < 12;
		// Etc/GMT+12 is UTC-12, so in the GMT morning its date is the day before; Etc/GMT-14 is
		// UTC+14, so in the GMT afternoon its date is already the next day.
		TimeZone.setDefault(TimeZone.getTimeZone(morning ? "Etc/GMT+12" : "Etc/GMT-14"));
		try {
			// The 40000 default price is read only if the token carries the GMT date that the
			// server checks.
			assertEquals(40000.0, downloaders.getDefaultPrice(new Tradepair("btc_usd")), 1e-9);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
