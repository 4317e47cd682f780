/*
 * Runs a diagnostics screen: on first creation it shows a one-time notice guarded by a stored
 * flag, and on each resume it sets the layout. The public methods that take a View have the shape
 * of click callbacks. They open the global preferences, run a background web request, check
 * SHA-512 against a fixed expected hex string, or list every security provider's keys. Each result
 * is shown to the user in an AlertDialog.
 */
package org.drareren.litecoinwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;

public class GlobalActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag lives in the default preferences that the preferences screen clears on reset,
		// so a reset makes this notice appear again.
		if (!prefs.getBoolean("splash_viewed89", false)) {
            (new AlertDialog.Builder(this))
			.setTitle("New in version 89")
			.setMessage("Required Android SDK version increase -- no notable changes this version")
			.setPositiveButton("got it", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { /*dialog is dismissed already*/ }})
			.show();

			SharedPreferences.Editor prefsEdit = prefs.edit();
			prefsEdit.putBoolean("splash_viewed89", true);     // value to store
			// The flag is saved without waiting for the button, so the notice shows only once even
			// if the dialog is dismissed some other way.
			prefsEdit.apply();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		@SuppressWarnings("unused")
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Setting the layout here rather than in onCreate rebuilds the view each time the activity
		// returns to the foreground.
		setContentView(R.layout.global_activity);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void globalOptions(View view) {
		startActivity(new Intent(this, GlobalPreferencesActivity.class));
	}

	public void testWebRequest(View v) {
		// The request runs off the main thread, and its result comes back to the main thread
		// through onPostExecute.
		new TestWebRequestTask().execute();
	}

	public void testSha512(View v) {
		try {
		MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
		byte[] someBytes;
			someBytes = "foo bar baz".getBytes("UTF-8");
			// The length 11 is the UTF-8 byte count of the eleven ASCII characters, so changing
			// the test string means changing this count too.
			sha512.update(someBytes,0,11);  //"foo bar baz"
			byte[] result = sha512.digest();
			// The expected string is lowercase because toHex only emits characters from the
			// lowercase HEX table.
			if (toHex(result).equals(
					"bce50343a56f01dc7cf2d4c82127be4fff3a83ddb8b783b1a28fb" +
							"6574637ceb71ef594b1f03a8e9b7d754341831292bcad1a3cb8a1" +
							"2fd2ded7a57b1b173b3bf7")) {
				showDialog("sha512 works correctly");
			} else {
				showDialog("sha512 got wrong result!");
			}
		} catch(NoSuchAlgorithmException e) {
			showDialog("SHA-512 not supported");
		} catch(UnsupportedEncodingException e) {
			showDialog("UTF-8 not supported");
		}
	}

	public void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/** Turn a byte array into a hexadecimal String */
	public String toHex(byte[] bytes) {
		// A null array gives an empty string, and each byte gives exactly two characters: {0x0f,
		// (byte)0xa3} becomes "0fa3".
		if (bytes == null) return "";
		StringBuffer sb = new StringBuffer(2 * bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			appendHex(sb, bytes[i]);
		}
		return sb.toString();
	}

	private static final String HEX = "0123456789abcdef";

	/** Helper method -- appends a String representation of a byte to the end
    of an existing StringBuffer */
	private void appendHex(StringBuffer sb, byte b) {
		// The mask after the shift undoes sign extension: (byte)0xa3 is -93, -93 >> 4 is -6, -6 &
		// 0x0f is 10 ('a'), and -93 & 0x0f is 3 ('3').
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	public void showDigestMethods(View v) {
	      Provider[] myProviders = Security.getProviders();
	      String str="";
	      for(Provider p : myProviders) {
	          // Provider is a property table, so its keys include algorithm service entries along
	          // with other provider properties, each put on its own line.
	          Enumeration<Object> keys = p.keys();
	          while (keys.hasMoreElements()) {
	        	  str += "\n" + keys.nextElement();
	          }
	      }
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(str);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private class TestWebRequestTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... arg0) {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(GlobalActivity.this);
			// An unset preference defaults to true and gives port 8096; only an explicit false
			// gives 80.
			int port = (shared.getBoolean("global_pref_key_port", true)) ? 8096 : 80;

			Downloaders d = new Downloaders(GlobalActivity.this, port);
			C.loggit("test web request about to go");
			// Success means only that the fetch returned something non-null; the content is not
			// checked.
			return d.getServerCachedBitcoinExchange() == null ? false : true;
		}

		@Override
		protected void onPostExecute(Boolean b) {
			// Unboxing is safe here because doInBackground always returns true or false, never
			// null.
			if (b) {
				showDialog("web request successful");
			} else {
				showDialog("web request unsuccessful");
			}
		}

		@Override
		protected void onProgressUpdate(Void... arg0) {}
	}
}
