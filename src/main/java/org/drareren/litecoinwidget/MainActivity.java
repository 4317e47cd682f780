/*
 * Configuration flow for one widget instance. It reads the widget id from the launching intent,
 * loads that widget's settings and fills three spinners from lists downloaded off the main thread.
 * Each pick of an exchange starts a fresh download of that exchange's trade pairs, so the pair
 * spinner refills after every exchange choice. save copies the spinner choices, the layout that
 * matches the bound provider class and the global defaults into the Widget, stores it, reloads it
 * and broadcasts an update to that provider. It then returns RESULT_OK with the id.
 */
package org.drareren.litecoinwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * The widget's configuration screen: the home screen opens it when a widget is placed, and a
 * double tap on a widget opens it again. Save stores the choices and updates the widget.
 */
public class MainActivity extends Activity {
	private int mAppWidgetId;
	private Widget mWidget;
	private Spinner mExchangeSpinner;
	private Spinner mTradepairSpinner;
	private Spinner mOwcSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The home screen drops the widget if the user backs out before saving.
		setResult(RESULT_CANCELED);

		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		// Without an id there is no widget to configure, so the RESULT_CANCELED set above stays as
		// the result.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// When getSavedWidget gives null, the widget is built from this id's stored preferences
		// instead.
		mWidget = Widget.getSavedWidget(mAppWidgetId);
		if (mWidget == null) {
			mWidget = Widget.createFromPrefsContext(this, mAppWidgetId);
		}

		setContentView(R.layout.main_activity);
		mExchangeSpinner = (Spinner) findViewById(R.id.exchangeSpinner);
		mTradepairSpinner = (Spinner) findViewById(R.id.tradepairSpinner);
		mOwcSpinner = (Spinner) findViewById(R.id.owcSpinner);

		mExchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final String exchange = (String) parent.getItemAtPosition(position);
				// The current pair is preselected only if the newly chosen exchange lists it; with
				// no pair stored yet, nothing is preselected.
				String tradepair = mWidget.getTradepair() == null ? null : mWidget.getTradepair().toString();
				new ListTask(mTradepairSpinner, tradepair) {
					@Override
					protected String[] doInBackground(Void... args) {
						return new Downloaders(MainActivity.this).getServerCachedTradepairs(exchange);
					}
				}.execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		new ListTask(mExchangeSpinner, mWidget.getExchange()) {
			@Override
			protected String[] doInBackground(Void... args) {
				return new Downloaders(MainActivity.this).getExchanges();
			}
		}.execute();

		new ListTask(mOwcSpinner, mWidget.getOwc()) {
			@Override
			protected String[] doInBackground(Void... args) {
				// "none" heads the list so that a widget can have no second currency; the tests
				// configure with exactly that item.
				String[] owcs = new Downloaders(MainActivity.this).getOldWorldCurrencies();
				String[] list = new String[owcs.length + 1];
				list[0] = "none";
				System.arraycopy(owcs, 0, list, 1, owcs.length);
				return list;
			}
		}.execute();
	}

	public void save(View v) {
		String tradepair = (String) mTradepairSpinner.getSelectedItem();
		// getSelectedItem is null while the pair list is still loading or is empty, so Save does
		// nothing then and no widget is stored without a pair.
		if (tradepair == null) {
			return;
		}
		mWidget.setExchange((String) mExchangeSpinner.getSelectedItem());
		mWidget.setTradepair(new Tradepair(tradepair));
		mWidget.setOwc((String) mOwcSpinner.getSelectedItem());

		String provider = AppWidgetManager.getInstance(this).getAppWidgetInfo(mAppWidgetId).provider.getClassName();
		// Matches the bound provider's class name against each layout's provider class. If several
		// match, the last one wins; if none matches, the layout stays as it was.
		for (WidgetLayout layout : WidgetLayout.getMap().values()) {
			if (layout.getWidgetProviderClass().getName().equals(provider)) {
				mWidget.setWidgetLayout(layout.getLabel());
			}
		}

		// Colours, sizes, interval and bar setting are overwritten from the global defaults on
		// every save, so values set earlier for this widget don't survive it.
		WidgetDefaults defaults = WidgetDefaults.createFromPrefsContext(this);
		mWidget.setTxtcolor(defaults.getTxtcolor());
		mWidget.setBgcolor(defaults.getBgcolor());
		mWidget.setTxtsize(defaults.getTxtsize());
		mWidget.setTxtsize2(defaults.getTxtsize2());
		mWidget.setTxtsize3(defaults.getTxtsize3());
		mWidget.setInterval(defaults.getInterval());
		mWidget.setTransparbar(defaults.getTransparbar());
		mWidget.saveToPrefsContext(this);

		// Reloads the cached widget and its alarm from what was just saved.
		Widget widget = Widget.createFromPrefsContext(this, mAppWidgetId);

		// The update goes only to the provider class of the reloaded widget's layout, and only for
		// this id.
		Intent update = new Intent(this, widget.getWidgetLayout().getWidgetProviderClass());
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{mAppWidgetId});
		sendBroadcast(update);

		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Downloads one list off the main thread, then fills its spinner and selects the given item
	 * when it is listed.
	 */
	private abstract class ListTask extends AsyncTask<Void, Void, String[]> {
		private Spinner mSpinner;
		private String mSelected;

		ListTask(Spinner spinner, String selected) {
			mSpinner = spinner;
			mSelected = selected;
		}

		@Override
		protected void onPostExecute(String[] list) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this,
					android.R.layout.simple_spinner_item, list);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(adapter);
			// indexOf gives -1 for a null mSelected or one not in the list, so the spinner then
			// keeps its first item.
			int position = Arrays.asList(list).indexOf(mSelected);
			if (position >= 0) {
				mSpinner.setSelection(position);
			}
		}
	}
}
