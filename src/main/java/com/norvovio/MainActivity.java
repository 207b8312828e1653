/*
 * Runs a WebView app whose pages come from bundled HTML assets and exposes a bridge object named
 * "android" that page script calls to persist values, read and write track files in external
 * storage, fetch remote XML or RSS text, and start or stop background services. Bridge methods
 * return nothing; each reply reaches the page as a javascript: URL posted to the main WebView
 * through callWebviewUrl. Two location listeners, registered in onResume and removed in onPause,
 * write the latest fix into the "ljq" preferences, which get_my_location reads back later. A
 * hidden second WebView sends location reports for some users, and onKeyDown maps the back key to
 * page-specific navigation using the last finished URL.
 */
package com.norvovio;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

	String tag = "Testing";
	/**
	 * Set to true on each path in onKeyDown that calls finish; get_my_location checks it and stops
	 * replying once the activity is quitting.
	 */
	Boolean appQuited = false;
	/**
	 * Loaded from "myPrefs" in onCreate and overwritten by firmuser and getuserid;
	 * locationListener reads it on every fix to decide whether to report.
	 */
	String userid = "";
	/**
	 * Becomes true when the tracker WebView finishes its first page and is never reset, so every
	 * fix after that point can load a report URL.
	 */
	Boolean trackerWebViewFinished = false;
	/**
	 * Cleared after the first page finishes so hideLaunchScreen runs only once.
	 */
	Boolean launchShowing = true;
	/**
	 * language holds the "Lang" preference, which is also the file name of the home page;
	 * onKeyDown checks it for "e_" to choose English assets and dialog text.
	 */
	String language, stat, omg;
	LocationListener locationListener, gpsListener;
	LocationManager locationManager, gpsManager;
	WebView myWebView, views, trackerWebView;
	int PrevX = -1000;
	int PrevY = -1000;
	
	/**
	 * Marker string returned by catch_url_content when a fetch fails; callers compare against it
	 * and then skip the page callback.
	 */
	String network_failed = "network_failed";

	/**
	 * Registered in onCreate under the name "android". Page script calls its annotated methods on
	 * a thread other than the UI thread, so each reply is routed through callWebviewUrl instead of
	 * touching myWebView directly.
	 */
	public class JsItf {

		/**
		 * These are opened once, when the bridge is built in onCreate. "ljq" holds the next stop,
		 * direction and route, the track-recording session keys and the last location; the
		 * location listeners write to the same file.
		 */
		SharedPreferences mypreferencesLJQ = getSharedPreferences("ljq", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorLJQ = mypreferencesLJQ.edit();
		/**
		 * "myPrefs" holds the language, the user id and the search history.
		 */
		SharedPreferences mypreferences = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mypreferences.edit();
		/**
		 * Search history used until "SearchRec" is first written. Records are joined by '#'.
		 */
		String defrec = "#C655#M239#M172D#22.216053,113.549162---A0002#22.193604,113.539892---A0559#M134#M1#22.126673,113.558947---A1119#22.194419,113.553379---A0540#22.197478,113.540794---A0507";

		/**
		 * The three setters commit synchronously, so a getter called right afterwards sees the new
		 * value.
		 */
		@JavascriptInterface
		public void setNextStop(String str) {
			editorLJQ.putString("NXnextstopis", str);
			editorLJQ.commit();
		}

		@JavascriptInterface
		public void setNextDir(String str) {
			editorLJQ.putString("NXdir", str);
			editorLJQ.commit();
		}

		@JavascriptInterface
		public void setNextRoute(String str) {
			editorLJQ.putString("NXroute", str);
			editorLJQ.commit();
		}

		/**
		 * Sends the stored next stop to the page function of the same name. The value is empty if
		 * it was never set or after repcutnow has cleared it.
		 */
		@JavascriptInterface
		public void getNextStop() {
			String stop = mypreferencesLJQ.getString("NXnextstopis", "");
			callWebviewUrl("javascript:getNextStop('"+stop+"')");
		}

		@JavascriptInterface
		public void getNextDir() {
			String dir = mypreferencesLJQ.getString("NXdir", "");
			callWebviewUrl("javascript:getNextDir('"+dir+"')");
		}

		@JavascriptInterface
		public void getNextRoute() {
			String route = mypreferencesLJQ.getString("NXroute", "");
			callWebviewUrl("javascript:getNextRoute('"+route+"')");
		}

		/**
		 * route is fetched as a complete URL. Its content comes back already escaped by js_escape,
		 * so it can sit inside quotes; if the fetch fails, showBusCurrentPos is never called.
		 */
		@JavascriptInterface
		public void getBusCurrentPos(String curr, String end, String route) {
			String content = catch_url_content(route);

			if(!content.equals(network_failed)){
				callWebviewUrl("javascript:showBusCurrentPos('"+curr+"', '"+end+"', '"+content+"')");
			}
		}

		//------------------ DSAT & SMG ------------------//

		@JavascriptInterface
		public void getxml(String data){

			// content ends up as the complete argument list for returnXML. For "smg" that is ten
			// quoted arguments; for any other value it is the single quoted RSS text.
			String content = "";

			if(data.equals("smg")){
				content = catch_url_content("http://xml.smg.gov.mo/c_actual_brief.xml");

				// Only the brief fetch decides failure here. If one of the later fetches fails,
				// its argument carries the network_failed text instead.
				if(!content.equals(network_failed)){
					String ac = catch_url_content("http://xml.smg.gov.mo/c_actual_temperatureindex.xml");
					String re = catch_url_content("http://xml.smg.gov.mo/c_rainstorm.xml");
					String ss = catch_url_content("http://xml.smg.gov.mo/c_stormsurge.xml");
					String tp = catch_url_content("http://xml.smg.gov.mo/c_typhoon.xml");
					content = str_match(content, "WeatherStatus")+str_match(ac, "IconName").replace(".jpg", "")+str_match(re, "Status")+str_match(ss, "Status")+str_match(tp, "Status")+"'"+content+"',"+"'"+catch_url_content("http://xml.smg.gov.mo/c_forecast.xml")+"',"+"'"+re+"',"+"'"+ss+"',"+"'"+tp+"'";
					// The escaped quotes become \" inside the JavaScript single-quoted string, so
					// the page receives <i class="ou"></i> in place of each 澳.
					content = content.replace("澳", "<i class=\\\"ou\\\"></i>");
				}else{
					content = network_failed;
				}

			}else{

				content = catch_url_content("http://www.dsat.gov.mo/tc/pn_rss.aspx");

				if(!content.equals(network_failed)){
					// Wraps the RSS text in quotes so that it becomes one string argument.
					content = "'"+content+"'";
				}else{
					content = network_failed;
				}
			}

			if(!content.equals(network_failed)){
				callWebviewUrl("javascript:returnXML("+content+")");
			}
		}

		@JavascriptInterface
		public void changename(){
			callWebviewUrl("javascript:window.history.back();");
		}

		@JavascriptInterface
		public void uploadhey() {


			// Calls uplohey2 only when Wi-Fi is connected; on any other network the page gets no
			// reply.
			ConnectivityManager connManager = (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE); 

			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if(mWifi.isConnected()){
				callWebviewUrl("javascript:uplohey2()");
			}
		}
		
		/**
		 * On API levels below 23, or once the overlay permission is granted, this starts
		 * RepService. Otherwise it only opens the overlay permission screen for this package,
		 * without starting the service.
		 */
		@JavascriptInterface
		public void repstartnow() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(MainActivity.this)) {
				Intent intent = new Intent(MainActivity.this, RepService.class);
				startService(intent);
			} else {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 0);
			}
		}
		
		/**
		 * Stops RepService and clears the next stop, so getNextStop then returns an empty string.
		 */
		@JavascriptInterface
		public void repcutnow(){
			Intent intent = new Intent(MainActivity.this, RepService.class);
			stopService(intent);
			SharedPreferences mypreferencesLJQ = getSharedPreferences("ljq", Context.MODE_PRIVATE);
			mypreferencesLJQ.edit().putString("NXnextstopis", "").commit();
		}
		
		/**
		 * Echoes s back to load2 together with the recording flag ("T" or "F", defaulting to "F")
		 * and the last track file name, which is escaped.
		 */
		@JavascriptInterface
		public void getsstatus(String s) {
			String start = mypreferencesLJQ.getString("start", "F");
			String prevName = mypreferencesLJQ.getString("filename", "");
			callWebviewUrl("javascript:load2('" + s + "','"+ start + "','" + js_escape(prevName) + "')");
		}

		/**
		 * Commits the session keys before starting BGService: the path name with "##" appended,
		 * the file name, status "new" and start "T". The overlay-permission rule from repstartnow
		 * applies here too.
		 */
		@JavascriptInterface
		public void start(String pathname, String filename) {
			editorLJQ.putString("name", pathname + "##");
			editorLJQ.putString("filename", filename);
			editorLJQ.putString("status", "new");
			editorLJQ.putString("start", "T");
			editorLJQ.commit();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(MainActivity.this)) {

				Intent intent = new Intent(MainActivity.this, BGService.class);
				startService(intent);

			} else {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 0);
			}

		}

		/**
		 * Resumes a session. The stored name and file name are kept, the status becomes "edit" and
		 * start is set back to "T".
		 */
		@JavascriptInterface
		public void goon() {
			editorLJQ.putString("status", "edit");
			editorLJQ.putString("start", "T");
			editorLJQ.commit();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(MainActivity.this)) {

				Intent intent = new Intent(MainActivity.this, BGService.class);
				startService(intent);

			} else {
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 0);
			}
		}

		/**
		 * Stops BGService and clears the recording flag. After 50 ms it reads the name, file name
		 * and status back from "ljq", so any value written there in the meantime is included. It
		 * then posts save followed by end2; callWebviewUrl keeps that order.
		 */
		@JavascriptInterface
		public void end() {
			Intent intent = new Intent(MainActivity.this, BGService.class);
			stopService(intent);
			editorLJQ.putString("start", "F");
			editorLJQ.commit();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					String name = mypreferencesLJQ.getString("name", "");
					String filename = mypreferencesLJQ.getString("filename", "");
					String status = mypreferencesLJQ.getString("status", "");
					callWebviewUrl("javascript:save('" + js_escape(name) + "','"
							+ js_escape(filename) + "','" + status + "')");
					callWebviewUrl("javascript:end2()");
				}
			}, 50);

		}

		@JavascriptInterface
		public void getfilelist() {

			// The page receives a comma-terminated list; for example, files a.txt and b.txt give
			// "a.txt,b.txt,". If the folder is missing it is created and an empty list is sent.
			StringBuilder fileNames = new StringBuilder();

			fileNames.append("");

			File yourDir = new File(Environment.getExternalStorageDirectory(),
					"Locmacaupath");
			// listFiles returns null when the folder does not exist, which is why the loop checks
			// files only in the else branch.
			File[] files = yourDir.listFiles();
			if (!yourDir.exists()) {
				yourDir.mkdirs();
			} else if (files != null) {
				for (File f : files) {

					if (f.isFile()) {
						String name = f.getName();
						fileNames.append(js_escape(name) + ',');
					}

				}
			}
			callWebviewUrl("javascript:reSort('" + fileNames+ "')");
		}

		/**
		 * Lines are joined without newlines. A read error is swallowed, so whatever text was read
		 * so far, possibly none, is still sent to input along with the name.
		 */
		@JavascriptInterface
		public void gettrack(String Filename) {
			File dir = new File(Environment.getExternalStorageDirectory(),
					"Locmacaupath");
			File file = trackFile(dir, Filename);
			if (file != null && file.exists()) {

				StringBuilder text = new StringBuilder();

				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;

					while ((line = br.readLine()) != null) {
						text.append(line);
					}
					br.close();
				} catch (Exception e) {
					
				}
				callWebviewUrl("javascript:input('" + js_escape(text.toString()) + "','"+ js_escape(Filename) + "')");

			}

		}

		/**
		 * A name that resolves outside the folder gives null and nothing is deleted; the result of
		 * delete is ignored.
		 */
		@JavascriptInterface
		public void deletefromsdcard(String sFileName) {
			File root = new File(Environment.getExternalStorageDirectory(),"Locmacaupath");
			File file = trackFile(root, sFileName);
			if (file != null) {
				file.delete();
			}

		}

		@JavascriptInterface
		public void checkserver() {
			callWebviewUrl("javascript:checkserver(\"http://203.0.113.10/check.gif\");");
			return;

		}

		/**
		 * Updates the field as well as the stored value, so the next location fix already reports
		 * with the new id.
		 */
		@JavascriptInterface
		public void firmuser(String id) {

			SharedPreferences mypreferences = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mypreferences.edit();

			editor.putString("userid", id);
			editor.commit();

			userid = id;

		}

		/**
		 * Echoes the three arguments and appends the Android OS release string from
		 * Build.VERSION.RELEASE.
		 */
		@JavascriptInterface
		public void getVersionCode(String category, String page, String lang) {
			callWebviewUrl("javascript:trcuser_pro('"+category+"','"+page+"','"+lang+"','"+Build.VERSION.RELEASE+"')");
			return;

		}

		/**
		 * Reloads userid from storage, which refreshes the field that locationListener reads, and
		 * then sends it to firmuser.
		 */
		@JavascriptInterface
		public void getuserid() {
			
			SharedPreferences mypreferences = getApplicationContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

			userid = mypreferences.getString("userid", "");

			callWebviewUrl("javascript:firmuser('"+userid+"')");

		}

		@JavascriptInterface
		public void testing() {
		}

		/**
		 * Creates the folder if needed and overwrites the file, because append is false. Names
		 * outside the folder are ignored, and write errors are swallowed.
		 */
		@JavascriptInterface
		public void generateNoteOnSD(String sFileName, String sBody) {
			try {
				File root = new File(Environment.getExternalStorageDirectory(),"Locmacaupath");
				if (!root.exists()) {
					root.mkdirs();
				}
				File gpxfile = trackFile(root, sFileName);
				if (gpxfile == null) {
					return;
				}
				FileWriter writer = new FileWriter(gpxfile, false);
				writer.append(sBody);
				writer.flush();
				writer.close();
				
			} catch (Exception e) {
				
			}

		}

		/**
		 * Adds ".txt" to the name and rewrites the file with the new name prefixed. For example, a
		 * file holding "x" renamed to "Walk" becomes "Walk##x". Line breaks in the old text are
		 * lost because the lines are joined.
		 */
		@JavascriptInterface
		public void generateNoteOnSDForRename(String sFileName, String sNewName) {
			String Filen = sFileName + ".txt";
			File dir = new File(Environment.getExternalStorageDirectory(),"Locmacaupath");
			File file = trackFile(dir, Filen);
			if (file != null && file.exists()) {

				StringBuilder text = new StringBuilder();

				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;

					while ((line = br.readLine()) != null) {
						text.append(line);
					}
					br.close();
				} catch (Exception e) {
				
				}

				try {
					File gpxfile = new File(dir, Filen);
					FileWriter writer = new FileWriter(gpxfile, false);
					writer.append(sNewName + "##" + text);
					writer.flush();
					writer.close();
					
				} catch (Exception e) {
					
				}

			}

		}

		/**
		 * Works like gettrack, but adds ".txt" to the name and passes only the text to impor.
		 */
		@JavascriptInterface
		public void importtrack(String Filename) {
			String Filen = Filename + ".txt";
			File dir = new File(Environment.getExternalStorageDirectory(),"Locmacaupath");
			File file = trackFile(dir, Filen);
			if (file != null && file.exists()) {
				StringBuilder text = new StringBuilder();

				try {
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;

					while ((line = br.readLine()) != null) {
						text.append(line);
					}
					br.close();
				} catch (Exception e) {
					
				}
				callWebviewUrl("javascript:impor('" + js_escape(text.toString()) + "')");

			}

		}

		/**
		 * Persists the choice and updates the field onKeyDown uses. After 500 ms the WebView
		 * history is cleared, so the back key cannot return to pages loaded earlier.
		 */
		@JavascriptInterface
		public void lang(String name) {
			editor.putString("Lang", name);
			editor.commit();
			language = name;
			myWebView.postDelayed(new Runnable() {
				public void run() {
					myWebView.clearHistory();
				}
			}, 500);
		}

		/**
		 * Appends "#" plus the record each time; the first insert builds on defrec. Duplicates are
		 * kept and the history is never trimmed.
		 */
		@JavascriptInterface
		public void searchrecordinsert(String rec) {
			String orig = mypreferences.getString("SearchRec", defrec);
			editor.putString("SearchRec", orig+"#"+rec);
			editor.commit();
		}

		@JavascriptInterface public void searchrecordget() {
			String orig = mypreferences.getString("SearchRec", defrec);
			callWebviewUrl("javascript:searchrec('"+orig+"')");
			
		}

		/**
		 * The stored string is "lat,lng,accuracy,yyyy,MM,dd,HH,mm,ss,millis", with ",wifi"
		 * appended when the network listener wrote it. It is empty before the first fix.
		 */
		@JavascriptInterface public void get_my_location() {
			if(!appQuited) {
                Log.v(tag, "HAAAA___");
                String location = mypreferencesLJQ.getString("userlocation", "");
                callWebviewUrl("javascript:showlocation('"+location+"')");
			} else {
                Log.v(tag, "HAAAA___QUITED");
            }
		}
		
		@JavascriptInterface public void testingString(String location) {
			Log.v(tag, "HAAAA___TESTING"+location);
		}
		
		/**
		 * Stop id 90000104 forces route "0" in the link. Besides that, only stopid, routenumber
		 * and realtime reach the page.
		 */
		@JavascriptInterface
		public void getrealtime(String realtime, String stopid, String shortname, String chinesename, String routenumber) {
			if (stopid.equals("90000104")) {
				routenumber = "0";
			}

			callWebviewUrl("javascript:showbus('<a class=\"stop-realtimereport\" href=\"http://macaupublicbus.com/webapp.php/line/stations/i/"+stopid+"/r/"+routenumber+"\">到站資訊</a>', '"+realtime+"')");
		}

	}

	/**
	 * The last URL whose load finished. It stays empty until the first page finishes, which
	 * onKeyDown treats as a case to quit.
	 */
	String currentUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final SharedPreferences mypreferences = getApplicationContext().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
		// On first run the default "langchoose" loads the language-choice page, and onKeyDown
		// quits from that page.
		String lang = mypreferences.getString("Lang", "langchoose");
		language = lang;
		userid = mypreferences.getString("userid", "");
		// Both fields hold the same system service; they are kept separate only to pair each one
		// with its own listener.
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		gpsManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		// The blank page must finish loading before locationListener loads report URLs into this
		// view.
		trackerWebView = findViewById(R.id.webView2);
		trackerWebView.loadUrl("file:///android_asset/blank.html");
		
		trackerWebView.setWebViewClient(new WebViewClient(){
		        @Override
		        public void onPageFinished(WebView view, String url) {
		                trackerWebViewFinished = true;
		        }
		});

		locationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

				// Coordinates are formatted with six decimals, so 22.2160531 becomes "22.216053",
				// and accuracy with two.
				String lati = String.format("%.06f", location.getLatitude());
				String longi = String.format("%.06f", location.getLongitude());
				String accu = String.format("%.02f", location.getAccuracy());
				
				// Only user ids containing "M" are reported. Loading the URL into the hidden
				// WebView sends the fix as query parameters.
				if(userid.contains("M")){
					
					if(trackerWebViewFinished == true){
						trackerWebView.loadUrl("http://203.0.113.10/bus/threegtest.php?whereLat="+lati+"&whereLng="+longi+"&user="+ userid+ "&accu="+ accu + "&new=truenew");
					}
					
					
				}

				SimpleDateFormat s = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");
				Date date = new Date();
				String format = s.format(date);

				SharedPreferences sharedPreferences = getSharedPreferences("ljq",Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedPreferences.edit();

				// Raw double values and the ",wifi" tag are stored; the tag tells network fixes
				// apart from GPS fixes in the shared "userlocation" key.
				editor.putString("userlocation",location.getLatitude() + ","+ location.getLongitude() + ","+ location.getAccuracy() + "," + format + "," + date.getTime() +",wifi");

				editor.commit();

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

		};

		// GPS fixes overwrite the same key in the same format, minus the tag, and are never sent
		// to the server.
		gpsListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {

				SimpleDateFormat s = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");
				Date date = new Date();
				String format = s.format(date);

				SharedPreferences sharedPreferences = getSharedPreferences("ljq",Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedPreferences.edit();

				editor.putString("userlocation",location.getLatitude() + ","+ location.getLongitude() + ","+ location.getAccuracy() + "," + format + "," + date.getTime());

				editor.commit();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

		};

		myWebView = findViewById(R.id.webView1);
		WebSettings webSettings = myWebView.getSettings();
		// Caching is off, so every asset and remote page is loaded fresh; DOM storage and a
		// private database directory persist the page's own data.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		String databasePath = this.getApplicationContext()
				.getDir("database", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		myWebView.setWebViewClient(new MyWebViewClient());

		// Opens the home page named by the stored language, for example langchoose.html on first
		// run.
		myWebView.loadUrl("file:///android_asset/home/" + lang + ".html");

		myWebView.setScrollContainer(false);
		myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		myWebView.addJavascriptInterface(new JsItf(), "android");

	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// APK downloads and bus operator links open outside the app
			if (url.contains("apk") || url.contains("macaupublicbus")) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(browserIntent);
				return true;
			}
			return false;

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Records the URL for onKeyDown and removes the launch image when the first page
			// finishes.
			currentUrl = url;
			if (launchShowing == true) {
				hideLaunchScreen();
				launchShowing = false;
			}
		}
		
		@Override  
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
	    	// Only failed URLs containing ".html" switch the view to the bundled 404 page; other
	    	// failed resources are ignored.
	    	if(failingUrl.contains(".html")){
				view.loadUrl("file:///android_asset/home/404.html");
	    	}
	    }
	    
	    @TargetApi(Build.VERSION_CODES.M)
	    @Override  
	    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {  
	    	// Newer API levels call this overload; forwarding it applies the same ".html" rule on
	    	// every level.
	    	onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());  
	    } 
	}

	/**
	 * Resolves name inside dir and returns null if it lands elsewhere or canonicalization fails.
	 * For example, "../x" resolves outside the folder and gives null. The trailing separator stops
	 * a sibling folder like "Locmacaupath2" from passing.
	 */
	private File trackFile(File dir, String name) {
		try {
			File file = new File(dir, name);
			String base = dir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(base)) {
				return file;
			}
		} catch (IOException e) {
		}
		return null;
	}

	public void hideLaunchScreen() {
		// Called from onPageFinished, which runs on the UI thread.
		ImageView launch = findViewById(R.id.imageView1);
		launch.setVisibility(View.GONE);

	}

	public String str_match(String s, String tagName){
		String r = "";
		// Takes only the first match, and the value may not contain whitespace. For example,
		// "<Status>3</Status>" with tag Status gives "'3',", while no match gives "'',".
		Matcher m = Pattern.compile("<"+tagName+">(\\S+)</"+tagName+">").matcher(s);
		if (m.find()) {
			r = m.group(1);
		}
		return "'"+r+"',";
	}

	// Text put between '' in a javascript: URL, which is also percent-decoded before it runs
	public String js_escape(String s){
		// Backslashes are doubled first so the escapes added later are not doubled again. For
		// example, a'b%c becomes a\'b\x25c.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25");
	}

	// Returns the page's text escaped by js_escape, or network_failed
	public String catch_url_content(String url){
		// Lines are joined without separators. Any exception, including a malformed URL, returns
		// the network_failed marker instead of throwing.
		try{
			String outputLine = "";
			URL u = new URL(url);
			URLConnection urlConnection = u.openConnection();
			urlConnection.setUseCaches(false);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					urlConnection.getInputStream()));

			String inputLine;
			while ((inputLine = in.readLine()) != null) 
				outputLine += inputLine;
			in.close();

			return js_escape(outputLine);
		}catch(Exception e){
			return network_failed;
		}
	}

	/**
	 * Bridge methods run off the UI thread, so the script URL is posted to the WebView's own
	 * thread. Posts run in the order they were made, and the javascript: URL runs in the page that
	 * is currently loaded.
	 */
	public void callWebviewUrl(final String thisUrl) {
		myWebView.post(new Runnable() {
			public void run() {
				myWebView.loadUrl(thisUrl);
			}
		});
	}

	// Resume GPS
	protected void onResume() {
		super.onResume();

		// Network fixes are requested at least 60000 ms apart and GPS fixes 10000 ms apart, with
		// no minimum distance. Each provider is skipped if its permission is missing on API 23 or
		// later.
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 60000, 0, locationListener);

		}
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

			gpsManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 10000, 0, gpsListener);
		}

	}

	// Pause GPS
	protected void onPause() {
		super.onPause();

		// The same permission guards apply, so listeners stop writing locations while the activity
		// is not in the foreground.
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

			locationManager.removeUpdates(locationListener);

		}
		if((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

			gpsManager.removeUpdates(gpsListener);

		}

	}

	// Catch Back Button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first matching branch wins. With no finished page yet, or on the language-choice
		// page, the activity finishes.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && currentUrl.equals("")) {
			finish();
			appQuited = true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& currentUrl.contains("langchoose")) {

			finish();
			appQuited = true;

		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && currentUrl.contains("ptp")
				&& currentUrl.contains("index2")) {
			
			// From a ptp index2 page, back goes to the ptp index page in the current language.
			if(language.contains("e_")){
				myWebView.loadUrl("file:///android_asset/ptp/ae_index.html");
			}else{
				myWebView.loadUrl("file:///android_asset/ptp/aindex.html");
			}
			return true;
			
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && currentUrl.contains("ptp")
					&& (currentUrl.contains("result") || currentUrl.contains("map"))) {
			
			// From ptp result or map pages, back goes to index2.
			if(language.contains("e_")){
				myWebView.loadUrl("file:///android_asset/ptp/ae_index2.html");
			}else{
				myWebView.loadUrl("file:///android_asset/ptp/aindex2.html");
			}
			return true;
			
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& (currentUrl.contains("ptp")
					&& (currentUrl.contains("aindex.html") || currentUrl.contains("ae_index.html")) || currentUrl.contains("dsat") || currentUrl.contains("smg"))) {

			// Because && binds tighter than ||, this branch runs for ptp index pages or for any
			// URL containing "dsat" or "smg", and loads the home page.
			myWebView.loadUrl("file:///android_asset/home/" + language + ".html");
			return true;

		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& myWebView.canGoBack()
				&& (!currentUrl.contains("home") || !currentUrl.contains("index"))) {
			// go back
			myWebView.goBack();
			// The condition holds unless the URL contains both "home" and "index", so only the
			// home index page skips history navigation.
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (!currentUrl.contains("home") || !currentUrl.contains("index"))) {
			// With no history to go back to, any page other than the home index page returns home.
			myWebView.loadUrl("file:///android_asset/home/" + language + ".html");
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_MENU)) {

			
			// This branch is reached by back on the home index page or by the menu key. English
			// text is used when the language contains "e_"; Cancel just closes the dialog.
			String out, buty, butn;
			if (language.contains("e_")) {
				out = "Are you sure to quit?";
				buty = "OK";
				butn = "Cancel";
			} else {
				out = "你確定要離開?";
				buty = "確定";
				butn = "取消";
			}

			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(out)
					.setPositiveButton(buty,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									finish();
									appQuited = true;
								}
							}).setNegativeButton(butn, null).show();

		}
		// Branches that do not return true, and all other keys, reach the default handling here.
		return super.onKeyDown(keyCode, event);
	}

}
