/*
 * Runs the server with a secret the app doesn't hold, so every request gets 401: the response
 * keeps that code with a null body, and getDefaultPrice gives null.
 */
package org.drareren.litecoinwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WrongSecretTest extends DataCacheTest {
	@Override
	String secret() {
		return "another secret";
	}

	@Test
	public void unauthorizedAnswerGivesNoPrice() {
		Downloaders downloaders = new Downloaders(RuntimeEnvironment.getApplication());
		assertEquals(401, downloaders.getServerCachedPrices("kraken", new Tradepair("btc_usd")).getResponseCode());
		assertNull(downloaders.getServerCachedPrices("kraken", new Tradepair("btc_usd")).getResponseString());
		assertNull(downloaders.getDefaultPrice(new Tradepair("btc_usd")));
	}
}
