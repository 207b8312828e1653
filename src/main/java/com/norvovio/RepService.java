/*
 * Keeps a window overlay showing the stored route, direction and next stop, and rewrites it
 * whenever the "ljq" preferences change. onCreate adds the overlay, registers the service as a
 * change listener and calls that listener once so the text is filled at once. onDestroy
 * unregisters and removes the view. BGService also uses the static showOverlay and hideOverlay
 * pair.
 */
package com.norvovio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.TextView;

// Next-stop reminder: an overlay with the route, direction and next stop that the page stored.
public class RepService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	SharedPreferences mypreferencesLJQ;
	TextView overlay;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		overlay = showOverlay(this);
		mypreferencesLJQ = getSharedPreferences("ljq", Context.MODE_PRIVATE);
		mypreferencesLJQ.registerOnSharedPreferenceChangeListener(this);
		// The key is ignored by the handler, so null works for this first fill.
		onSharedPreferenceChanged(mypreferencesLJQ, null);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// A change to any key rebuilds the whole line. Route 33, direction A and stop M1 give "33
		// A M1", and a missing value is an empty string between the spaces.
		overlay.setText(prefs.getString("NXroute", "") + " " + prefs.getString("NXdir", "") + " " + prefs.getString("NXnextstopis", ""));
	}

	@Override
	public void onDestroy() {
		mypreferencesLJQ.unregisterOnSharedPreferenceChangeListener(this);
		hideOverlay(this, overlay);
		super.onDestroy();
	}

	static TextView showOverlay(Service service) {
		TextView view = new TextView(service);
		view.setBackgroundColor(0xCC000000);
		view.setTextColor(0xFFFFFFFF);
		// Uses the application-overlay window type from API 26 and the phone type before that. The
		// view does not take focus, so key input stays with the windows below it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).addView(view, params);
		return view;
	}

	static void hideOverlay(Service service, TextView view) {
		((WindowManager) service.getSystemService(Context.WINDOW_SERVICE)).removeView(view);
	}

}
