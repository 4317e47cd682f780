/*
 * Holds the settings of one home-screen widget, keeps each instance it creates in a static map by
 * widget id, and schedules that widget's periodic update broadcast. createFromPrefsContext builds
 * an instance from the built-in defaults and overwrites them with the values in the widget's own
 * preferences file. It then arms the repeating alarm and registers the instance, so getSavedWidget
 * later returns that same object. Setters change memory only, so callers must call
 * saveToPrefsContext for a change to survive a reload.
 */
package org.drareren.litecoinwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.HashMap;

public class Widget {
    /**
     * Appending the widget id gives each widget its own broadcast action, e.g. id 7 gives
     * org.drareren.litecoinwidget.widgetid.7. This keeps their PendingIntents apart, because
     * Android ignores extras when it compares intents.
     */
    private static final String ACTION_PREFIX = "org.drareren.litecoinwidget.widgetid.";

    /**
     * Registry shared by getSavedWidget and cancelAllAlarms; creating the same id twice keeps only
     * the newer object.
     */
    private static HashMap<Integer, Widget> widgetMap = new HashMap<Integer, Widget>();

    private int id;
    private String exchange;
    private Tradepair tradepair;
    private int bgcolor;
    private int txtcolor;
    private int interval;
    /**
     * Last price seen; -1 marks that no price has been stored yet, both here and as the load
     * fallback.
     */
    private float prevPrice;
    private float txtsize;
    private float txtsize2;
    private float txtsize3;
    private WidgetLayout layout;
    private String owc;
    private int transparbar;

    /**
     * Handle of the scheduled broadcast, kept so a later setAlarms or cancelAllAlarms can cancel
     * it; it is null until setAlarms has run.
     */
    private PendingIntent alarmIntent;
    private boolean clickedOnce;

    @Override
    public String toString() {
        return "widget:" + id + " " + exchange + " " + tradepair;
    }

    /**
     * Starts from the given defaults with exchange kraken, owc none, no tradepair and no layout;
     * loadFromPrefs then replaces these with stored values.
     */
    private Widget(int id, WidgetDefaults def) {
        this.id = id;
        exchange = "kraken";
        tradepair = null;
        owc = "none";
        txtcolor = def.getTxtcolor();
        bgcolor = def.getBgcolor();
        transparbar = def.getTransparbar();
        interval = def.getInterval();
        prevPrice = -1;
        txtsize = Float.valueOf(def.getTxtsize());
        txtsize2 = Float.valueOf(def.getTxtsize2());
        txtsize3 = Float.valueOf(def.getTxtsize3());
        layout = null;

        alarmIntent = null;
        clickedOnce = false;
    }

    public static Widget createFromPrefsContext(Context c, int id) {
        Widget newWidget = new Widget(id, WidgetDefaults.defaultDefaults);
        newWidget.loadFromPrefsContext(c);
        newWidget.setAlarms(c);
        // Registered last, after setAlarms, so entries added here carry their alarm handle.
        widgetMap.put(newWidget.getId(), newWidget);
        return newWidget;
    }

    public static Widget getSavedWidget(int id) {
        return widgetMap.get(id);
    }

    /**
     * The argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setClickedOnce(Boolean clickedOnce) {
        this.clickedOnce = clickedOnce;
    }

    public boolean isClickedOnce() {
        return clickedOnce;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setTradepair(Tradepair tp) {
        tradepair = tp;
    }

    public void setBgcolor(int color) {
        bgcolor = color;
    }

    public void setTxtsize(float size) {
        txtsize = size;
    }

    public void setTxtsize2(float size) {
        txtsize2 = size;
    }

    public void setTxtsize3(float size) {
        txtsize3 = size;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setOwc(String owc) {
        this.owc = owc;
    }

    public void setTransparbar(int transparbar) {
        this.transparbar = transparbar;
    }

    public void setTxtcolor(int color) {
        this.txtcolor = color;
    }

    public void setPrevPrice(float prevPrice) {
        this.prevPrice = prevPrice;
    }

    public int getBgcolor() {
        return bgcolor;
    }

    public int getInterval() {
        return interval;
    }

    public int getTxtcolor() {
        return txtcolor;
    }

    public int getTransparbar() {
        return transparbar;
    }

    public int getId() {
        return id;
    }

    public String getExchange() {
        return exchange;
    }

    public String getOwc() {
        return owc;
    }

    public Tradepair getTradepair() {
        return tradepair;
    }

    public float getPrevPrice() {
        return prevPrice;
    }

    /**
     * Name of this widget's own preferences file, e.g. id 12 uses widget12, so widgets never share
     * stored settings.
     */
    public String prefsName() {
        return "widget" + this.id;
    }

    public WidgetLayout getWidgetLayout() {
        return layout;
    }

    public float getTxtsize() {
        return txtsize;
    }

    public float getTxtsize2() {
        return txtsize2;
    }

    public float getTxtsize3() {
        return txtsize3;
    }

    public void setWidgetLayout(String layoutLabel) {
        // Only the labels 1x1 and 2x1 resolve; any other label leaves layout null, and saveToPrefs
        // then skips it.
        layout = WidgetLayout.getMap().get(layoutLabel);
    }

    private void saveToPrefs(SharedPreferences pref) {
        SharedPreferences.Editor ed = pref.edit();

        ed.putString("pref_key_exchange", exchange);
        // A null tradepair or layout is not written, so any older stored value stays in the file
        // untouched.
        if (tradepair != null) {
            ed.putString("pref_key_tradepair", tradepair.toString());
        }
        ed.putString("pref_key_owc", owc);
        if (layout != null) {
            ed.putString("pref_key_layout", layout.getLabel());
        }
        ed.putInt("pref_key_txtcolor", txtcolor);
        // Sizes are stored as text, e.g. 11f becomes 11.0, and loadFromPrefs reads them back with
        // getString; reading these keys with getFloat would throw ClassCastException.
        ed.putString("pref_key_txtsize", Float.toString(txtsize));   // As String
        ed.putString("pref_key_txtsize2", Float.toString(txtsize2)); // As String
        ed.putString("pref_key_txtsize3", Float.toString(txtsize3)); // As String
        ed.putInt("pref_key_bgcolor", bgcolor);
        ed.putInt("pref_key_transparbar", transparbar);
        ed.putInt("pref_key_interval", interval);
        ed.putFloat("pref_key_prevprice", prevPrice);
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new values when it returns.
        ed.apply();
    }

    public void saveToPrefsContext(Context context) {
        saveToPrefs(context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE));
    }

    private void loadFromPrefs(SharedPreferences pref) {
        WidgetDefaults defaults = WidgetDefaults.defaultDefaults;
        // Each missing key falls back to the built-in values in defaultDefaults, not to defaults
        // the user saved.
        exchange = pref.getString("pref_key_exchange", "kraken");

        String widgetTradepair = pref.getString("pref_key_tradepair", null);
        if (widgetTradepair != null) {
            // Left unchanged when the key is absent, so a fresh widget keeps a null tradepair.
            tradepair = new Tradepair(widgetTradepair);
        }

        owc = pref.getString("pref_key_owc", "none");
        txtcolor = pref.getInt("pref_key_txtcolor", defaults.getTxtcolor());
        bgcolor = pref.getInt("pref_key_bgcolor", defaults.getBgcolor());

        ////////// As String
        txtsize = Float.valueOf(pref.getString("pref_key_txtsize",
                Float.toString(defaults.getTxtsize())));
        // Like txtsize above, these parse stored text, so a non-numeric value makes Float.valueOf
        // throw NumberFormatException and stops the load.
        txtsize2 = Float.valueOf(pref.getString("pref_key_txtsize2",
                Float.toString(defaults.getTxtsize2())));
        txtsize3 = Float.valueOf(pref.getString("pref_key_txtsize3",
                Float.toString(defaults.getTxtsize3())));
        //////////
        transparbar = pref.getInt("pref_key_transparbar", defaults.getTransparbar());
        interval = pref.getInt("pref_key_interval", defaults.getInterval());
        prevPrice = pref.getFloat("pref_key_prevprice", -1);

        // A widget with no stored layout is treated as 2x1.
        String layoutLabel = pref.getString("pref_key_layout", "2x1");
        layout = WidgetLayout.getMap().get(layoutLabel);
    }

    private void loadFromPrefsContext(Context context) {
        loadFromPrefs(context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE));
    }

    private void setAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels this object's earlier alarm, so a repeated call leaves one schedule, not two.
        if (alarmIntent != null) {
            am.cancel(alarmIntent);
        }
        Intent intent = new Intent(context, WidgetProviderTwoByOne.class);
        intent.setAction(ACTION_PREFIX + getId());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{getId()});
        // The broadcast carries this widget's id as a one-element array plus a flag marking the
        // update as not manual.
        intent.putExtra("extra_is_manual_update", false);

        // FLAG_CANCEL_CURRENT drops any pending intent with the same action, so the new one
        // carries the current extras; FLAG_IMMUTABLE keeps the receiver from altering them.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // First trigger at the start of the current hour
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // RTC does not wake the device, so an alarm that falls due during sleep waits until it
        // wakes. The period converts minutes to milliseconds, e.g. 30 gives 30*60*1000 =
        // 1,800,000; the int product overflows above about 35,791 minutes.
        am.setInexactRepeating(AlarmManager.RTC,
                cal.getTime().getTime(),
                (interval * 60 * 1000),
                alarmIntent);
    }

    public static void cancelAllAlarms(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarms but keeps the map entries and their handles.
        for (Widget w : widgetMap.values()) {
            am.cancel(w.alarmIntent);
        }
    }
}
