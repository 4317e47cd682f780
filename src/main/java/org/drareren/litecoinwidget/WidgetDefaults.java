/*
 * Holds the app-wide default colors, text sizes and refresh interval for widgets, stored in the
 * app's default shared preferences under the same keys each Widget uses in its own file.
 * defaultDefaults carries the built-in values. createFromPrefsContext builds a fresh object and
 * overwrites it with what the user saved, falling back per key to those same built-in values. Text
 * sizes are kept as strings in storage and as floats in memory.
 */
package org.drareren.litecoinwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WidgetDefaults {
    /**
     * Public and mutable: a change made through its setters is seen by every Widget created
     * afterwards, since Widget takes its starting values and load fallbacks from this object.
     */
    public static WidgetDefaults defaultDefaults = new WidgetDefaults();

    private int bgcolor;
    private int txtcolor;
    private int interval;
    private float txtsize;
    private float txtsize2;
    private float txtsize3;
    private int transparbar;

    private WidgetDefaults() {
        // Colors are ARGB ints; the background's alpha of 0xBB (187 of 255) leaves it partly
        // transparent.
        txtcolor = 0xFFC9C9C9;
        bgcolor = 0xBB494949;
        transparbar = 30;
        interval = 30;
        // Float.valueOf parses the text, so these equal 11f, 10f and 9f.
        txtsize = Float.valueOf("11");   // From String c'est con mais jsais pas comment faire autrement !
        txtsize2 = Float.valueOf("10");  // From String c'est con mais jsais pas comment faire autrement !
        txtsize3 = Float.valueOf("9");   // From String c'est con mais jsais pas comment faire autrement !
    }

    public static WidgetDefaults createFromPrefsContext(Context c) {
        WidgetDefaults defaults = new WidgetDefaults();
        defaults.loadFromPrefsContext(c);
        return defaults;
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

    public void setTransparbar(int transparbar) {
        this.transparbar = transparbar;
    }

    public void setTxtcolor(int color) {
        txtcolor = color;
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

    public float getTxtsize() {
        return txtsize;
    }

    /**
     * These string forms match what saveToPrefs writes, e.g. 11f gives 11.0.
     */
    public String getTxtsizeString() {
        return Float.toString(txtsize);
    }

    public float getTxtsize2() {
        return txtsize2;
    }

    public String getTxtsize2String() {
        return Float.toString(txtsize2);
    }

    public float getTxtsize3() {
        return txtsize3;
    }

    public String getTxtsize3String() {
        return Float.toString(txtsize3);
    }

    private void saveToPrefs(SharedPreferences pref) {
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt("pref_key_txtcolor", txtcolor);
        ed.putString("pref_key_txtsize", Float.toString(txtsize));   // As String
        ed.putString("pref_key_txtsize2", Float.toString(txtsize2)); // As String
        ed.putString("pref_key_txtsize3", Float.toString(txtsize3)); // As String
        ed.putInt("pref_key_bgcolor", bgcolor);
        ed.putInt("pref_key_transparbar", transparbar);
        ed.putInt("pref_key_interval", interval);
        ed.apply();
    }

    public void saveToPrefsContext(Context context) {
        // Writes the default preferences file, not any widget's own file, so saving here leaves
        // existing widgets unchanged.
        saveToPrefs(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private void loadFromPrefs(SharedPreferences pref) {
        // These fallbacks repeat the constructor's values, so the two places must be changed
        // together.
        txtcolor = pref.getInt("pref_key_txtcolor", 0xFFC9C9C9);
        bgcolor = pref.getInt("pref_key_bgcolor", 0xBB494949);

        ///// As String
        txtsize = Float.valueOf(pref.getString("pref_key_txtsize", "11"));
        // Stored sizes must parse as numbers, or Float.valueOf throws NumberFormatException.
        txtsize2 = Float.valueOf(pref.getString("pref_key_txtsize2", "10"));
        txtsize3 = Float.valueOf(pref.getString("pref_key_txtsize3", "9"));
        /////
        transparbar = pref.getInt("pref_key_transparbar", 30);
        interval = pref.getInt("pref_key_interval", 30);
    }

    private void loadFromPrefsContext(Context context) {
        loadFromPrefs(PreferenceManager.getDefaultSharedPreferences(context));
    }
}
