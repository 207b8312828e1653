/*
 * Drives MainActivity under Robolectric through the bridge object the page knows as "android".
 * Each call is checked by the javascript: URL it loads into the main web view, by stored
 * preferences, or by the services it starts and stops. page() runs pending main-looper tasks
 * before reading the last loaded URL, so replies queued there are seen. Network feeds are files in
 * a temporary folder, served through a local HTTP proxy that feed() creates on first use and
 * stopProxy() shuts down after each test. serviceStartedBelowM() lowers the reported SDK level so
 * that a service starts without the overlay permission that later calls ask for.
 */
package com.norvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Holds files stored as host/path that the proxy returns. The folder is removed after each
	 * test.
	 */
	@Rule
	public TemporaryFolder feeds = new TemporaryFolder();

	ActivityController<MainActivity> controller;
	MainActivity activity;
	MainActivity.JsItf android;
	FeedProxy proxy;

	@Before
	public void start() {
		// setup() runs create, start and resume, so the first page load has already been
		// requested.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Looked up by the name the page scripts use, so calls made here are the same ones the
		// page makes.
		android = (MainActivity.JsItf) shadowOf(activity.myWebView).getJavascriptInterface("android");
	}

	@After
	public void stopProxy() {
		// Only set when feed() ran. Clearing the properties keeps later tests from routing HTTP
		// through a stopped port.
		if (proxy != null) {
			proxy.stop();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	String page() {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity.myWebView).getLastLoadedUrl();
	}

	void pageFinished(String url) {
		// Calls the client's onPageFinished by hand so a test can set which page the activity
		// treats as current.
		shadowOf(activity.myWebView).getWebViewClient().onPageFinished(activity.myWebView, url);
	}

	void feed(String hostAndPath, String body) throws Exception {
		// A key such as host/path becomes root/host/path, which matches the proxy's lookup from
		// the request's host and path.
		File file = new File(feeds.getRoot(), hostAndPath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
		// Started once per test. The two system properties send plain-HTTP URL connections through
		// it.
		if (proxy == null) {
			proxy = new FeedProxy(feeds.getRoot());
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(proxy.port()));
		}
	}

	String serviceStartedBelowM(Runnable call) {
		int level = Build.VERSION.SDK_INT;
		// API 22 is below M. The finally block restores the real level even if the call throws, so
		// later steps do not run at the lowered level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		try {
			call.run();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
		}
		return shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName();
	}

	Location fix(String provider, double lat, double lng, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Accuracy 20 reappears as "accu=20.00" and "20.0" in the location test. Elapsed nanos are
		// milliseconds times 1000000, so 100000 ms gives 100000000000 ns.
		location.setAccuracy(20);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000);
		return location;
	}

	@Test
	public void startOpensSavedLanguagePageAndHidesLaunchScreenOnFinish() throws Exception {
		// With no stored language the chooser page loads, and the tracker web view gets the blank
		// page.
		assertEquals("file:///android_asset/home/langchoose.html", page());
		assertEquals("file:///android_asset/blank.html", shadowOf(activity.trackerWebView).getLastLoadedUrl());
		// Opening the asset fails the test if the loaded page does not exist in the assets.
		activity.getAssets().open("home/langchoose.html").close();
		View launch = activity.findViewById(R.id.imageView1);
		assertEquals(View.VISIBLE, launch.getVisibility());
		pageFinished("file:///android_asset/home/langchoose.html");
		assertEquals(View.GONE, launch.getVisibility());
	}

	@Test
	public void languageIsStoredAndOpensOnNextStart() {
		android.lang("e_index");
		assertEquals("e_index", activity.getSharedPreferences("myPrefs", 0).getString("Lang", ""));
		// A second start() builds a new activity on the same preferences, which acts as a restart.
		start();
		assertEquals("file:///android_asset/home/e_index.html", page());
	}

	@Test
	public void nextStopDirectionAndRouteAreHandedBack() {
		android.setNextStop("M1");
		android.setNextDir("A");
		android.setNextRoute("33");
		// Each getter answers by loading a call such as getNextStop('M1') with the stored value.
		android.getNextStop();
		assertEquals("javascript:getNextStop('M1')", page());
		android.getNextDir();
		assertEquals("javascript:getNextDir('A')", page());
		android.getNextRoute();
		assertEquals("javascript:getNextRoute('33')", page());
	}

	@Test
	public void reminderAsksOverlayPermissionThenShowsAndFollowsTheNextStop() {
		// At API 22, repstartnow starts RepService directly. At the normal level, without overlay
		// permission, it opens the overlay settings screen instead.
		assertEquals(RepService.class.getName(), serviceStartedBelowM(() -> android.repstartnow()));
		android.repstartnow();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		ShadowSettings.setCanDrawOverlays(true);
		android.setNextRoute("33");
		android.setNextDir("A");
		android.setNextStop("M1");
		android.repstartnow();
		Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
		// The service is built from the recorded intent, because a start request is only recorded
		// here and not run.
		ServiceController<RepService> rep = Robolectric.buildService(RepService.class, intent).create();
		TextView overlay = rep.get().overlay;
		assertEquals("33 A M1", overlay.getText().toString());
		// RepService listens on the preferences, so this write changes the overlay at once, from
		// "33 A M1" to "33 A M2".
		android.setNextStop("M2");
		assertEquals("33 A M2", overlay.getText().toString());
		assertTrue(overlay.isAttachedToWindow());

		android.repcutnow();
		assertEquals(RepService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		// repcutnow only records a stop request. destroy() runs onDestroy, which detaches the
		// view.
		rep.destroy();
		assertFalse(overlay.isAttachedToWindow());
		android.getNextStop();
		// After repcutnow the stored next stop is empty.
		assertEquals("javascript:getNextStop('')", page());
	}

	@Test
	public void recordingAppendsGpsFixesAndHandsTheTrackToThePage() {
		// The apostrophe in the title is expected to reach the page escaped as \'.
		assertEquals(BGService.class.getName(), serviceStartedBelowM(() -> android.start("Tom's walk", "Tom's walk")));
		android.getsstatus("home");
		// load2 gets the page name passed in, 'T' after start and 'F' after end, and the track
		// file name.
		assertEquals("javascript:load2('home','T','Tom\\'s walk')", page());
		android.end();
		// end() is expected to queue two tasks. Running one at a time lets the save URL be read
		// before page() runs the next task, which loads end2().
		ShadowLooper.runMainLooperOneTask();
		ShadowLooper.runMainLooperOneTask();
		// save gets the title, "##", the recorded fixes (none here), the file name, and 'new'.
		assertEquals("javascript:save('Tom\\'s walk##','Tom\\'s walk','new')", shadowOf(activity.myWebView).getLastLoadedUrl());

		android.start("walk", "f1");
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		ShadowSettings.setCanDrawOverlays(true);
		// With overlay and fine-location permission granted, the start at the normal level goes
		// through, and BGService.onCreate registers for GPS.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		android.start("walk", "f1");
		ServiceController<BGService> bg = Robolectric.buildService(BGService.class, shadowOf(activity.getApplication()).getNextStartedService()).create();
		LocationManager locationManager = activity.getSystemService(LocationManager.class);
		// Two fixes, 100 s apart, each appended by BGService's listener.
		shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.1, 113.5, 100000));
		shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.2, 113.6, 200000));
		android.getsstatus("home");
		assertEquals("javascript:load2('home','T','f1')", page());

		android.end();
		assertEquals(BGService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		bg.destroy();
		ShadowLooper.runMainLooperOneTask();
		ShadowLooper.runMainLooperOneTask();
		// Shows the stored format: each fix at six decimals and ended by ";", after "walk##".
		assertEquals("javascript:save('walk##22.100000,113.500000;22.200000,113.600000;','f1','new')",
				shadowOf(activity.myWebView).getLastLoadedUrl());
		assertEquals("javascript:end2()", page());
		android.getsstatus("home");
		assertEquals("javascript:load2('home','F','f1')", page());
		android.goon();
		assertEquals(BGService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
		// goon starts BGService again and sets the status to "edit".
		assertEquals("edit", activity.getSharedPreferences("ljq", 0).getString("status", ""));
	}

	@Test
	public void trackFilesAreSavedListedOpenedImportedRenamedAndDeletedInsideTheirFolder() throws Exception {
		File outside = new File(Environment.getExternalStorageDirectory(), "keep.txt");
		Files.write(outside.toPath(), "x".getBytes());
		// Names containing ".." must not touch files outside the track folder. The unchanged "x"
		// and the unchanged page show that nothing was written, deleted or loaded.
		android.generateNoteOnSD("../keep.txt", "overwritten");
		android.deletefromsdcard("../keep.txt");
		android.gettrack("../keep.txt");
		assertEquals("x", new String(Files.readAllBytes(outside.toPath())));
		assertEquals("file:///android_asset/home/langchoose.html", page());

		android.generateNoteOnSD("Tom's.txt", "Tom's walk##1,2;");
		android.getfilelist();
		// File names come back comma-terminated, and an empty folder gives ''.
		assertEquals("javascript:reSort('Tom\\'s.txt,')", page());
		android.gettrack("Tom's.txt");
		assertEquals("javascript:input('Tom\\'s walk##1,2;','Tom\\'s.txt')", page());
		android.generateNoteOnSDForRename("Tom's", "run");
		android.importtrack("Tom's");
		// After the rename, importing by the old base name is expected to give the new name, "##",
		// then the stored content.
		assertEquals("javascript:impor('run##Tom\\'s walk##1,2;')", page());
		android.deletefromsdcard("Tom's.txt");
		android.getfilelist();
		assertEquals("javascript:reSort('')", page());
	}

	@Test
	public void weatherReadsTheFeedsAndMarksMacau() throws Exception {
		// The one non-ASCII character in the brief is expected back as an <i class="ou"></i>
		// element.
		feed("xml.smg.gov.mo/c_actual_brief.xml", "<b><WeatherStatus>Sunny</WeatherStatus>澳</b>");
		feed("xml.smg.gov.mo/c_actual_temperatureindex.xml", "<IconName>c01.jpg</IconName>");
		feed("xml.smg.gov.mo/c_rainstorm.xml", "<Status>R0</Status>");
		feed("xml.smg.gov.mo/c_stormsurge.xml", "<Status>S0</Status>");
		feed("xml.smg.gov.mo/c_typhoon.xml", "<Status>T1</Status>");
		feed("xml.smg.gov.mo/c_forecast.xml", "<f>F</f>");
		android.getxml("smg");
		// Order: status text, icon name without ".jpg", three status codes, then the rewritten
		// brief, the forecast and the three raw status documents. Quotes in the brief come back
		// escaped.
		assertEquals("javascript:returnXML('Sunny','c01','R0','S0','T1',"
				+ "'<b><WeatherStatus>Sunny</WeatherStatus><i class=\\\"ou\\\"></i></b>','<f>F</f>',"
				+ "'<Status>R0</Status>','<Status>S0</Status>','<Status>T1</Status>')", page());
	}

	@Test
	public void trafficNewsIsHandedQuotedAndNothingWhenTheFeedFails() throws Exception {
		feed("www.dsat.gov.mo/tc/pn_rss.aspx", "<rss>Taipa's news</rss>");
		android.getxml("dsat");
		assertEquals("javascript:returnXML('<rss>Taipa\\'s news</rss>')", page());
		// With the file gone the proxy answers 404, and the page is expected to be sent back in
		// its history.
		new File(feeds.getRoot(), "www.dsat.gov.mo/tc/pn_rss.aspx").delete();
		android.changename();
		android.getxml("dsat");
		assertEquals("javascript:window.history.back();", page());
	}

	@Test
	public void busPositionIsReadFromTheGivenAddress() throws Exception {
		feed("bus.test/pos", "M1|3");
		// The given URL is fetched through the proxy, so any host works if a folder with that name
		// exists.
		android.getBusCurrentPos("M1", "M9", "http://bus.test/pos");
		assertEquals("javascript:showBusCurrentPos('M1', 'M9', 'M1|3')", page());
	}

	@Test
	public void realtimeLinkUsesRouteZeroForStop90000104() {
		// Stop 90000104 is expected to use route 0 in the link, while other stops keep the route
		// they were given.
		android.getrealtime("5", "90000104", "", "", "33");
		assertTrue(page().contains("/i/90000104/r/0\">"));
		android.getrealtime("5", "M1", "", "", "33");
		assertTrue(page().contains("/i/M1/r/33\">"));
	}

	@Test
	public void locationFollowsPermissionsAndReachesThePageAndTrackerUntilQuit() {
		LocationManager locationManager = activity.getSystemService(LocationManager.class);
		// No updates are requested before any location permission is granted.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		start();
		// Coarse permission alone registers the network provider and not GPS.
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		android.firmuser("M7");
		// Marks the tracker page as loaded before the fix arrives.
		shadowOf(activity.trackerWebView).getWebViewClient().onPageFinished(activity.trackerWebView, "file:///android_asset/blank.html");
		shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 22.19, 113.54, 100000));
		ShadowLooper.idleMainLooper();
		// Latitude 22.19 is sent to six decimals and accuracy 20 to two, with the stored user M7.
		assertTrue(shadowOf(activity.trackerWebView).getLastLoadedUrl().endsWith("?whereLat=22.190000&whereLng=113.540000&user=M7&accu=20.00&new=truenew"));
		android.get_my_location();
		// The page gets the raw doubles, an accuracy of 20.0, a numeric field, and 'wifi' for a
		// network fix.
		assertTrue(page().matches("javascript:showlocation\\('22.19,113.54,20.0,[0-9,]+,wifi'\\)"));
		controller.pause();
		// Pausing removes every location listener.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		pageFinished("file:///android_asset/home/langchoose.html");
		// On the language page, back is expected to finish the activity without a dialog.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		android.changename();
		android.get_my_location();
		assertEquals("javascript:window.history.back();", page());
	}

	@Test
	public void userIdIsStoredAndHandedBack() {
		android.firmuser("M7");
		android.getuserid();
		assertEquals("javascript:firmuser('M7')", page());
	}

	@Test
	public void searchHistoryStartsFromTheDefaultAndAppends() {
		android.searchrecordinsert("M5");
		android.searchrecordget();
		// History starts from defrec, and each insert is added after a "#".
		assertEquals("javascript:searchrec('" + android.defrec + "#M5')", page());
	}

	@Test
	public void serverCheckVersionPageBackAndUploadOnlyOnWifi() {
		android.checkserver();
		assertEquals("javascript:checkserver(\"http://203.0.113.10/check.gif\");", page());
		android.getVersionCode("bus", "home", "index");
		// The three arguments are echoed back with Build.VERSION.RELEASE.
		assertEquals("javascript:trcuser_pro('bus','home','index','" + Build.VERSION.RELEASE + "')", page());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi disconnected, uploadhey goes back. Once it is connected, uploadhey calls
		// uplohey2().
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		android.changename();
		android.uploadhey();
		assertEquals("javascript:window.history.back();", page());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		android.uploadhey();
		assertEquals("javascript:uplohey2()", page());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void outsideLinksLeaveTheAppAndFailedPagesShow404() {
		WebViewClient client = shadowOf(activity.myWebView).getWebViewClient();
		// A non-asset link returns true and leaves through an ACTION_VIEW intent. An asset page
		// returns false and loads in place.
		assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "http://example.test/app.apk"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, "file:///android_asset/ptp/aindex.html"));
		// A load error is expected to send the web view to the 404 page.
		client.onReceivedError(activity.myWebView, WebViewClient.ERROR_FILE_NOT_FOUND, "", "file:///android_asset/ptp/x.html");
		assertEquals("file:///android_asset/home/404.html", page());
	}

	@Test
	public void backKeyFollowsTheRoutePlannerAndAsksBeforeQuittingInTheSavedLanguage() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		android.lang("e_index");
		pageFinished("file:///android_asset/ptp/ae_index2.html");
		// Back from the second route-planner page returns to its index, and the volume key changes
		// nothing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("file:///android_asset/ptp/ae_index.html", page());
		pageFinished("file:///android_asset/smg.html");
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("file:///android_asset/ptp/ae_index.html", page());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		// Elsewhere, back opens the home page of the saved language, here e_index.
		assertEquals("file:///android_asset/home/e_index.html", page());
		pageFinished("file:///android_asset/ptp/ae_index.html");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("file:///android_asset/home/e_index.html", page());

		pageFinished("file:///android_asset/home/404.html");
		shadowOf(activity.myWebView).setCanGoBack(true);
		// On the 404 page, back uses the web view's own history when it can go back.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(activity.myWebView).getGoBackInvocations());

		pageFinished("file:///android_asset/home/e_index.html");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// On the home page, back asks first, and the activity finishes only after the positive
		// button is pressed.
		assertEquals("Are you sure to quit?", shadowOf(dialog).getMessage());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
