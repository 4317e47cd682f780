/*
 * Fetches exchange rates, exchange and currency lists, default settings and coin images from one
 * HTTP data cache, and keeps the rates and images in process-wide memory caches so each widget
 * does not query the server again. Every request builds its URL with mkurl, goes through
 * downloadReq or downloadBitmap, and is signed by setAuth with a Basic header whose password is a
 * SHA-512 hex digest of a secret plus the current GMT date. The getServerCached* methods turn
 * response bodies into doubles, strings or sorted lists and record failures in mLastError.
 * getCachedBitmap and getCachedRate serve cached values and refetch them when they are stale.
 */
package org.drareren.litecoinwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;

public class Downloaders {
  /**
   * Lookup table for appendHex; the index is a 4-bit value from 0 to 15.
   */
  private static final String HEX = "0123456789abcdef";
  /**
   * Combined with the GMT date in getToken, so the token both sides compute changes once per GMT
   * day.
   */
  private static final String SECRET = "YOUR_SHARED_SECRET";

  private Context mContext;
  private WidgetProvider.GetPriceTask.Toaster mToaster;
  /**
   * Never cleared on success, so after a successful call it may still describe an earlier failure.
   */
  private String mLastError; // set on error
  /**
   * When this is 80, mkurl leaves the port out of the URL.
   */
  final private int PORT;

  public String getLastError() {
    return mLastError;
  }

  public int getPort() {
    return PORT;
  }

  /* caches so that the server isn't queried again for every widget */

  class CacheEntry {
    public long lastUsed; // whenever anything is put in or read from cache
    public long lastUpdated; // when downloaded
    public Bitmap bitmap;

    public CacheEntry(long _lu, long _lud, Bitmap _b) {
      lastUsed = _lu;
      lastUpdated  = _lud;
      bitmap = _b;
    }
  }

  /**
   * Same timing fields as CacheEntry, in epoch milliseconds, holding one rate keyed by the
   * Tradepair string.
   */
  static class RateCacheEntry {
    public long lastUsed; // whenever anything is put in or read from cache
    public long lastUpdated; // when downloaded
    public double rate;

    public RateCacheEntry(long _lu, long _lud, double _r) {
      lastUsed = _lu;
      lastUpdated  = _lud;
      rate = _r;
    }
  }

  /**
   * Static, so every instance and every widget in the process shares these entries; bitmaps are
   * keyed by image name and rates by tp.toString().
   */
  public static HashMap<String, CacheEntry> bitmapCache =
    new HashMap<String, CacheEntry>();

  public static HashMap<String, RateCacheEntry> rateCache =
    new HashMap<String, RateCacheEntry>();

  /**
   * The only constructor that sets a toaster; with the other two, toastLong and toastShort show
   * nothing.
   */
  public Downloaders(Context context, int port, WidgetProvider.GetPriceTask.Toaster toaster) {
    PORT = port;
    mToaster = toaster;
    mContext = context;
  }

  public Downloaders(Context context, int port) {
    PORT = port;
    mToaster = null;
    mContext = context;
  }

  public Downloaders(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean useSpecialPort =
      prefs.getBoolean("global_pref_key_port", true);
    // The preference defaults to true, so 8096 is used unless the user turned it off.
    PORT = useSpecialPort ? 8096 : 80;
    mToaster = null;
    mContext = context;
  }

  public void
    toastLong(String str) {
    String stuff = "DigitalCurrencyWidget: " + str;

    // Messages are silently dropped when no toaster was given.
    if (mToaster != null)
      mToaster.toast(new Toasty(mContext, stuff, Toast.LENGTH_LONG));
  }

  public void
    toastShort(String str) {
    String stuff = "DigitalCurrencyWidget: " + str;

    if (mToaster != null)
      mToaster.toast(new Toasty(mContext, stuff, Toast.LENGTH_SHORT));
  }

  public Bitmap
    freshenBitmapCache(String name) {
    // Evicts entries unused for over a day before adding, so eviction only happens when some name
    // is refetched.
    cleanupBitmapCache();
    
    Bitmap bitmap = getServerCachedBitmap(name);
    long now = (new Date()).getTime();
    // On a failed download the old entry, if any, is left in place, and the caller still gets
    // null.
    if (bitmap != null)
      bitmapCache.put(name, new CacheEntry(now, now, bitmap));
    return bitmap;
  }

  public Bitmap
    getCachedBitmap(String name) {
    CacheEntry rv = bitmapCache.get(name);
    if (rv == null)
      return freshenBitmapCache(name);

    long now = (new Date()).getTime();
    // An image downloaded 25 hours ago is older than DAY_IN_MILLIS and is refetched; if that fetch
    // fails, null is returned even though the old bitmap is still cached.
    if ((now - rv.lastUpdated) > DateUtils.DAY_IN_MILLIS)
      return freshenBitmapCache(name);
    else
      rv.lastUsed = now; // update

    return rv.bitmap;
  }

  public void
    cleanupBitmapCache() {
    long now = (new Date()).getTime();
    Iterator<Map.Entry<String, CacheEntry>> it = bitmapCache.entrySet().iterator();
    while (it.hasNext()) {
      CacheEntry ce = it.next().getValue();
      // Eviction uses lastUsed, not lastUpdated, so an image read often survives while the refetch
      // of a stale one keeps failing.
      if ((now - ce.lastUsed) > DateUtils.DAY_IN_MILLIS) {
        it.remove();
      }
    }
  }

  public Double
    freshenRateCache(Tradepair tp) {
    cleanupRateCache();

    Double rate = getServerCachedRate(tp);
    long now = (new Date()).getTime();
    // Stored under tp.toString(), the same key getCachedRate looks up.
    if (rate != null)
      rateCache.put(tp.toString(), new RateCacheEntry(now, now, rate));
    return rate;
  }

  public Double
    getCachedRate(Tradepair tp) {
    RateCacheEntry rv = rateCache.get(tp.toString());
    if (rv == null)
      return freshenRateCache(tp);

    long now = (new Date()).getTime();
    // Rates go stale after an hour: an entry updated 90 minutes ago gives 90 > 60 minutes and
    // triggers freshenRateCache, and an entry 40 minutes old is returned and its lastUsed moved to
    // now.
    if ((now - rv.lastUpdated) > DateUtils.HOUR_IN_MILLIS)
      return freshenRateCache(tp);
    else
      rv.lastUsed = now; // update

    return new Double(rv.rate);
  }

  public void
    cleanupRateCache() {
    long now = (new Date()).getTime();
    Iterator<Map.Entry<String, RateCacheEntry>> it = rateCache.entrySet().iterator();
    while (it.hasNext()) {
      RateCacheEntry ce = it.next().getValue();
      if ((now - ce.lastUsed) > DateUtils.DAY_IN_MILLIS) {
        it.remove();
      }
    }
  }

  /**
   * Returns the lowercase hex SHA-512 of str, or null after a toast if the digest or UTF-8 is
   * unavailable; getToken passes that null on to setAuth.
   */
  public String
    SHA512(String str) {
    MessageDigest md = null;
    try{
      md = MessageDigest.getInstance("SHA-512");
    }catch(NoSuchAlgorithmException e){
      toastLong("SHA-512 not supported");
      C.loggit("SHA-512 not supported");
      return null;
    }

    try {
      md.update(str.getBytes("UTF-8"), 0, str.length());
    } catch (UnsupportedEncodingException e) {
      toastLong("UTF-8 not supported");
      C.loggit("UTF-8 not supported");
      return null;
    }

    // A SHA-512 digest is 64 bytes, so toHex yields a 128-character string.
    byte[] sha512hash = md.digest();
    return toHex(sha512hash);
  }

  public String
    toHex(byte[] bytes) {
    // Null input gives an empty string rather than null.
    if(bytes == null) return "";

    StringBuffer sb = new StringBuffer(bytes.length * 2);
    for(int i = 0; i < bytes.length; i++)
      appendHex(sb, bytes[i]);

    return sb.toString();
  }

  private void
    appendHex(StringBuffer sb, byte b) {
    // The mask after the shift undoes sign extension of negative bytes: byte 0xA3 (-93) gives
    // (b>>4)&0x0f = 10, which is 'a', and b&0x0f = 3, which is '3', so the result is "a3".
    sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
  }

  // the secret is this string and the date GMT
  private String
    getToken() {
    // The calendar and the formatter both use GMT, so the date part is the same on every device
    // whatever its local zone, and it turns over at midnight GMT.
    Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    c.setTime(new Date ());
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    sdf.setTimeZone(c.getTimeZone());

    String secret =
      SECRET +
      sdf.format(c.getTime());
    String sha512 = SHA512(secret);
    return sha512;
  }

  /**
   * Returns null when the URL is malformed, the request fails, the server answered with an error
   * code (content is null), the body is empty, or the body is not numeric; a body of "123.45"
   * gives 123.45.
   */
  public Double
    getServerCachedDouble(String urlstring) {
    URL url = null;
    try{
      url = new URL(urlstring);
    } catch(MalformedURLException e){
      mLastError = "malformed url: " + urlstring;
      return null;
    }

    MyHttpResponse res = downloadReq(url, true);
    if (res == null) {
      return null;
    } else {
      String thing = res.getResponseString();

      Double rv;
      if (thing == null || thing.equals("")) {
        return null;
      } else {
        try {
          rv = new Double(thing);
        } catch (NumberFormatException e) {
          mLastError = "not a number: " + thing;
          return null;
        }
        return rv;
      }
    }
  }

  /**
   * Unlike the other getters this returns the whole response, so the caller can read the status
   * code and the last-modified time as well as the body.
   */
  public MyHttpResponse
    getServerCachedResponse(String urlstring) {
      URL url = null;
      try{
        url = new URL(urlstring);
      } catch(MalformedURLException e){
        mLastError = "malformed url: " + urlstring;
        return null;
      }

      return downloadReq(url, true);
    }

  public String
    getServerCachedString(String urlstring) {
    String rv;
    URL url = null;
    try{
      url = new URL(urlstring);
    } catch(MalformedURLException e){
      mLastError = "malformed url: " + urlstring;
      return null;
    }
    MyHttpResponse resp = downloadReq(url, true);
    if (resp != null)
      rv = resp.getResponseString();
    else
      return null;
    return rv;
  }

  /**
   * Returns null for a malformed URL or unparseable JSON, but a one-element placeholder array when
   * there is no response, the body is empty, or the array is empty, so callers can tell the two
   * kinds of failure apart.
   */
  public String[]
    getServerCachedStringList(String urlstring) {
    /* assuming json here */

    String[] errpla = new String[1];
    errpla[0] = "error plz try again";

    URL url = null;
    try{
      url = new URL(urlstring);
    } catch(MalformedURLException e){
      mLastError = "malformed url: " + urlstring;
      return null;
    }

    MyHttpResponse resp = downloadReq(url, true);

    // downloadReq returns null only on connection or I/O errors; an HTTP error status has null
    // content and falls through to the empty-json branch.
    if (resp == null) {
      return errpla;
    } else {
      String moar = resp.getResponseString();
      if (moar != null && !moar.equals("")) {
        String[] bits;
        try {
          JSONArray outer = new JSONArray(moar);
          bits = new String[outer.length()];
          for (int i = 0; i < outer.length(); i++) {
            String it = outer.getString(i);
            bits[i] = it.toLowerCase();
          }
        } catch (JSONException e) {
          C.loggit("jsonException parsing: " + moar);
          mLastError = "json exn parsing: " + moar;
          return null;
        }

        // Lowercasing before the set removes case duplicates, and sorting gives a stable order:
        // ["BTC","btc","Ltc"] becomes ["btc","ltc"].
        Set<String> s = new HashSet<String>(Arrays.asList(bits));
        String[] set = s.toArray(new String[0]);
        Arrays.sort(set);

        if (set.length == 0) {
          mLastError = "getServerCachedStringList got 0 results";
          return errpla;
        }
        return set;
      } else {
        mLastError = "got empty json: " + urlstring;
        return errpla;
      }
    }
  }

  public String
    mkurl(String uri) {
    if (PORT == 80) {
      return "http://dcw.example/datacache/" + uri;
    } else {
      return "http://dcw.example:" + PORT + "/datacache/" + uri;
    }
  }

  public String[]
    getServerCachedTradepairs(String exch) {
    if (exch == null || exch.equals(""))
      return null;
    return
      getServerCachedStringList(
          mkurl(
            exch + "/pairs"
            )
          );
  }

  public MyHttpResponse
    getServerCachedPrices(String exch, Tradepair tp) {
    if (exch == null || exch.equals(""))
      return null;
    if (tp == null || tp.toString().equals(""))
      return null;

    return
      getServerCachedResponse(
          mkurl(
            exch + "/rates" + "/" + tp.toString()
            )
          );
  }

  private Bitmap
    getServerCachedBitmap(String name) {

    if (name == null || name.equals(""))
      return null;

    URL url = null;
    // An image name "btc" is requested as images/xhdpi/btc.png under the data cache.
    String urlstring = mkurl("images/xhdpi/" + name + ".png");
    try{
      url = new URL(urlstring);
    } catch(MalformedURLException e){
      return null;
    }

    return downloadBitmap(url);
  }

  public Double
    getServerCachedRate(Tradepair tp) {
    if (tp == null || tp.toString().equals(""))
      return null;

    // Only these three pairs against usd are read from the 00default prices; every other pair goes
    // to the openexchangerates path with tp's string as it stands, not lowercased.
    if (tp.tfrom().equals("btc") && tp.tto().equals("usd")) {
      return getDefaultPrice(tp);
    } else if (tp.tfrom().equals("ltc") && tp.tto().equals("usd")) {
      return getDefaultPrice(tp);
    } else if (tp.tfrom().equals("eth") && tp.tto().equals("usd")) {
      return getDefaultPrice(tp);
    }

    return
      getServerCachedDouble(
          mkurl(
            "openexchangerates/rates" + "/" + tp
            )
          );
  }

  public Double
    getDefaultPrice(Tradepair tp) {
    if (tp == null || tp.toString().equals(""))
      return null;
    // The pair string is lowercased here, so "BTC_USD" and "btc_usd" map to the same path.
    return
      getServerCachedDouble(
          mkurl(
            "00default" + "/" + tp.toString().toLowerCase()
            )
          );
  }

  /**
   * Fetches the exchange name stored beside the default price, at the same path with "_exchange"
   * appended.
   */
  public String
    getDefaultExchange(Tradepair tp) {
    if (tp == null || tp.toString().equals(""))
      return null;
    return
      getServerCachedString(
          mkurl(
            "00default" + "/" + tp.toString().toLowerCase() + "_exchange"
            )
          );
  }

  public String
    getServerCachedBitcoinExchange() {
    return getDefaultExchange(new Tradepair("btc_usd"));
  }

  public String
    getServerCachedLitecoinExchange() {
    return getDefaultExchange(new Tradepair("ltc_usd"));
  }

  public String[]
    getOldWorldCurrencies() {
    return
      getServerCachedStringList(
          mkurl("owcurrencies")
          );
  }

  public String[]
    getExchanges() {
    return
      getServerCachedStringList(
          mkurl("exchanges")
          );
  }

  public String
    getDefaultOWC(String exch) {
    if (exch == null || exch.toString().equals(""))
      return null;
    return
      getServerCachedString(
          mkurl(exch + "/default_owc")
          );
  }

  /**
   * If the token could not be computed, no Authorization header is set and the request still goes
   * out, so the server may answer 401.
   */
  public void setAuth(HttpURLConnection urlConnection) {
    String token = getToken();
    if (token == null) {
      toastLong("token is null! sha512 encryption not supported by device?");
    } else {
      String authpair = "android" +   ":" + token;
      // NO_WRAP keeps line breaks out of the encoded value, which must fit on a single header
      // line.
      byte[] bytesEncoded = Base64.encode(authpair.getBytes(), Base64.NO_WRAP);
      String authentication = "Basic " + new String(bytesEncoded);
      urlConnection.setRequestProperty ("Authorization", authentication);
    }
  }

  /**
   * Shares the auth and status handling of downloadReq but allows longer timeouts for image data
   * and records nothing in mLastError.
   */
  public Bitmap downloadBitmap(URL url) {
    /* returns null if there are errors */

    HttpURLConnection urlConnection = null;
    InputStream is = null;
    try {
      // A system property, so it turns off connection reuse for the whole process, including later
      // connections.
      System.setProperty("http.keepAlive", "false");

      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setReadTimeout(10000); /* milliseconds */
      urlConnection.setConnectTimeout(5000); /* milliseconds */
      urlConnection.setRequestMethod("GET");
      urlConnection.setDoInput(true);

      setAuth(urlConnection);

      // Starts the query
      urlConnection.connect();
      int response = urlConnection.getResponseCode();
      if (response == 401) {
        C.loggit("http 401 (not authorized) for " + url);
        return null;
      } else if (response == 404) {
        C.loggit("http 404 (not found) for " + url);
        return null;
      } else if (response == 403) {
        C.loggit("http 403 (forbidden) for " + url);
        return null;
      } else if (response != 200) {
        C.loggit("unrecognized http code: " + response + " for " + url);
        return null;
      }

      is = urlConnection.getInputStream();
      // The decoder returns null for data it cannot decode, so a 200 response with a bad body also
      // yields null.
      Bitmap bm = BitmapFactory.decodeStream(is);
      return bm;

    } catch (ConnectException e) {
      C.loggit("exception: " + e.toString() + " for " + url);
      return null;
    } catch (IOException e) {
      C.loggit("exception: " + e.toString() + " for " + url);
      return null;
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
  }

  /**
   * Returns null only on connection or I/O errors; for any status other than 200 it still returns
   * a response whose content is null, with mLastError set.
   */
  public MyHttpResponse downloadReq(URL url, boolean withAuth) {
    HttpURLConnection urlConnection = null;
    InputStream is = null;
    long lastModified = 0;

    try {
      System.setProperty("http.keepAlive", "false");

      String protocol = url.getProtocol();
      if (protocol.toLowerCase().equals("https")) {
        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        urlConnection = https;
      } else {
        urlConnection = (HttpURLConnection) url.openConnection();
      }

      // Short timeouts mean a slow server fails the call quickly instead of holding up the widget
      // update.
      urlConnection.setReadTimeout(1000); /* milliseconds */
      urlConnection.setConnectTimeout(2000); /* milliseconds */
      urlConnection.setRequestMethod("GET");
      urlConnection.setDoInput(true);

      if (withAuth) {
        setAuth(urlConnection);
      }

      // Starts the query
      urlConnection.connect();

      int response = urlConnection.getResponseCode();
      // Read from the Last-Modified header; it is 0 when the server sends none.
      lastModified = urlConnection.getLastModified();

      // on an error code the response is still returned, without content
      String contentAsString = null;
      if (response == 401) {
        mLastError = "401: " + url;
        C.loggit("http 401 (not authorized) for " + url);
      } else if (response == 404) {
        mLastError = "404: " + url;
        C.loggit("http 404 (not found) for " + url);
      } else if (response == 403) {
        mLastError = "403: " + url;
        C.loggit("http 403 (forbidden) for " + url);
      } else if (response != 200) {
        mLastError = response + ": " + url;
        C.loggit("unrecognized http code: " + response + " for " + url);
      } else {
        // Convert the InputStream into a string
        is = new BufferedInputStream(urlConnection.getInputStream());
        contentAsString = convertStreamToString(is);
      }

      MyHttpResponse obj = new MyHttpResponse(contentAsString, lastModified, response);
      return obj;
    } catch (ConnectException e) {
      mLastError = "connect exception: " + e.toString();
      C.loggit("exception: " + e.toString() + " for " + url);
      return null;
    } catch (IOException e) {
      mLastError = "io exception" + e.toString();
      C.loggit("exception: " + e.toString() + " for " + url);
      return null;
    } finally {
      // Disconnect and close are in the finally block so they run on every path; a close failure
      // is only logged and does not change the returned value.
      try {
        if (urlConnection != null)
          urlConnection.disconnect();
        if (is != null)
          is.close();
      } catch(IOException e) {
        C.loggit("exception while closing: " + e.toString() + " for " + url);
      }
    }
  }

  /**
   * readLine drops line terminators and the lines are joined with nothing between them, so "1.5\n"
   * becomes "1.5" and a multi-line body becomes one line; bytes are read with the platform default
   * charset.
   */
  public static String convertStreamToString(InputStream is)
    throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    StringBuilder sb = new StringBuilder();
    String line = null;
    while ((line = reader.readLine()) != null) {
      sb.append(line);
    }
    is.close();
    return sb.toString();
  }

/**
 * Asks for the platform's current default verifier on each call and returns its result.
 */
final static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
public boolean verify(String hostname, SSLSession session) {
return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
}
};

/**
* Use the platform's default certificate checks
*/
private static void useDefaultTrustManagers() {
    // Install the platform's default trust managers
    try {
        // Initialising the factory with a null KeyStore loads the system's default trust store;
        // the socket factory set on the last line applies to every later HTTPS connection in the
        // process, and any failure is only printed.
        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        final TrustManager[] defaultTrustManagers = tmf.getTrustManagers();
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, defaultTrustManagers, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {
        e.printStackTrace();
    }
}
}
