/*
 * Base class for tests that need the data cache. Before each test it makes AsyncTasks run at once
 * on the calling thread and empties Downloaders' rate and bitmap caches so no value carries over
 * from an earlier test. It then writes a small fixed data set and the coin image under a temporary
 * root and starts DataCacheServer on that root. After each test it stops the server. Subclasses
 * override secret to make the server expect a different token.
 */
package org.drareren.litecoinwidget;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import datacache.DataCacheServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the data cache stand-in on this test's own data, and runs background tasks in line so
 * that their results wait only for the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DataCacheTest {
	@Rule
	public TemporaryFolder root = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startDataCache() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Downloaders.rateCache.clear();
		Downloaders.bitmapCache.clear();
		put("exchanges", "[\"kraken\", \"bitstamp\"]");
		put("owcurrencies", "[\"eur\", \"gbp\"]");
		put("kraken/pairs", "[\"btc_usd\", \"ltc_usd\", \"doge_btc\"]");
		// Worked values the tests rely on: 84.5 usd at the usd_eur rate of 0.5 gives 42.25 eur,
		// and the 40000 default btc_usd price lets doge_btc reach usd.
		put("kraken/rates/btc_usd", "84.5");
		put("kraken/rates/ltc_usd", "84.5");
		put("kraken/rates/doge_btc", "0.0000021");
		put("openexchangerates/rates/usd_eur", "0.5");
		put("00default/btc_usd", "40000");
		File image = new File(root.getRoot(), "images/xhdpi/btc.png");
		image.getParentFile().mkdirs();
		Files.copy(Paths.get("stubs/sample/images/xhdpi/btc.png"), image.toPath());
		server = DataCacheServer.start(root.getRoot(), DataCacheServer.PORT, secret());
	}

	@After
	public void stopDataCache() {
		server.stop(0);
	}

	/** The secret that the stand-in checks the app's token against. */
	String secret() {
		return DataCacheServer.SECRET;
	}

	File put(String path, String content) throws IOException {
		File file = new File(root.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
