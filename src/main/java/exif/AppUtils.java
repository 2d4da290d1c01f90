/*
 * Static helpers shared across the app: a dialog builder, an HTTP GET that returns a UTF-8 body or
 * null, a background update check, a process restart, locale and region tests, file copying and
 * hex conversion of strings. checkForUpdates reads and writes the app's private preferences,
 * reaches the UI only by sending message codes to DailyShow.uiHandler, and gets the remote version
 * file through fetchText. The static forceCheck flag is set by checkForUpdates before its thread
 * starts and read inside that thread, so a second call can change it for a thread still running.
 */
package exif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.meldadex.flickrdailyshow.DailyShow;
import com.meldadex.flickrdailyshow.FlickrImage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class AppUtils {
	// check for updates even if the last check is recent
	static boolean forceCheck;

	/**
	 * Parses the API level from the string Build.VERSION.SDK; if parsing throws, the result stays
	 * at CUPCAKE.
	 */
	static int sdkVersion() {
		int version = Build.VERSION_CODES.CUPCAKE;
		try {
			version = Integer.parseInt(Build.VERSION.SDK);
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * Tries the plain one-argument constructor first and falls back only when that throws: above
	 * HONEYCOMB it looks up the (Context, int) constructor by reflection and passes
	 * THEME_TRADITIONAL. Returns null when every attempt fails, so callers must check.
	 */
	public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
		AlertDialog.Builder builder = null;
		try {
			builder = new AlertDialog.Builder(context);
		} catch (Exception e) {
		}
		if (builder == null) {
			try {
				if (AppUtils.sdkVersion() > Build.VERSION_CODES.HONEYCOMB)
					builder = (AlertDialog.Builder) AlertDialog.Builder.class
							.getConstructor(
									new Class[] { Context.class, int.class })
							.newInstance(new Object[] { context, AlertDialog.THEME_TRADITIONAL });
				else
					builder = new AlertDialog.Builder(context);
			} catch (Exception e) {
			}
		}
		return builder;
	}

	/**
	 * Returns the whole body decoded as UTF-8, or null on a non-200 status or any exception, which
	 * is printed. Connect and read timeouts are 5000 ms each, and the connection manager is shut
	 * down in finally on every path, so each call uses a new client.
	 */
	public static String fetchText(String url) {
		String result = null;
		ClientConnectionManager conManager = null;
		try {
			HttpGet httpUriRequest = new HttpGet(url);
			httpUriRequest.setHeader("Accept-Encoding", "gzip");
			BasicHttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpClient = FlickrImage.createHttpClient(httpParams);
			conManager = httpClient.getConnectionManager();
			HttpResponse httpResponse = httpClient.execute(httpUriRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				InputStream instream = null;
				Header[] headers = httpResponse.getHeaders("Content-Encoding");
				// gzip is requested above, but the stream is unwrapped only when the first
				// Content-Encoding header says gzip, ignoring case.
				if (headers != null && headers.length > 0
						&& headers[0].getValue().equalsIgnoreCase("gzip"))
					instream = new GZIPInputStream(is);
				else
					instream = is;
				Reader reader = new InputStreamReader(instream, "UTF-8");
				char[] buffer = new char[1024];
				StringBuilder sb = new StringBuilder();
				int l;
				// read returns -1 at end of stream, which ends the loop; a return of 0 would also
				// end it.
				while ((l = reader.read(buffer)) > 0)
					sb.append(buffer, 0, l);
				result = sb.toString();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (conManager != null)
				conManager.shutdown();
		}
		return result;
	}

	/**
	 * Starts a new DailyShow activity, finishes this one, then ends the whole process with status
	 * 0, so no caller code after this call runs.
	 */
	public static void restartApp(Activity activity) {
		activity.startActivity(new Intent(activity, DailyShow.class));
		activity.finish();
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Does its work on a new thread and uses DailyShow.activity as its Context, so that field must
	 * be set before the call. It runs three stages in order: record a changed versionCode, check
	 * the remote version file, and post device details once per versionCode. Any exception ends
	 * the thread silently.
	 */
	public static void checkForUpdates(boolean force) {
		AppUtils.forceCheck = force;
		new Thread() {
			public void run() {
				Context context = DailyShow.activity;
				SharedPreferences preferences = context
						.getSharedPreferences(
								"com.meldadex.flickrdailyshow_preferences",
								Context.MODE_PRIVATE);
				PackageManager manager = context.getPackageManager();
				PackageInfo info;
				try {
					info = manager.getPackageInfo(context.getPackageName(), 0);
					// A stored versionCode that differs from the installed one (or is missing,
					// read as 0) sends message 0 once, then saves the new code so later calls
					// don't send it again.
					if (info.versionCode != preferences
							.getInt("versionCode", 0)) {
						DailyShow.uiHandler.sendEmptyMessage(0);
						preferences.edit()
								.putInt("versionCode", info.versionCode)
								.commit();
					}
					Date today = new Date();
					// 259200000 ms is 72 hours; the remote file is fetched only when forced or
					// when the last saved uptime is older than that.
					if (forceCheck
							|| (today.getTime() > preferences.getLong("uptime",
									0) + 259200000)) {
						try {
							String s = AppUtils
									.fetchText("http://www.appmaker.example/android/FlickrDailyShow.ver");
							// The first line must hold an integer version code; a null body or an
							// unparsable line throws, is swallowed, and leaves uptime unchanged,
							// so the next call checks again.
							String[] ss = s.split("\n");
							int v = Integer.parseInt(ss[0]);
							// Example: installed 12 and remote 13 sends message 1 and doesn't save
							// uptime, so the check repeats on each call; remote 12 saves today as
							// uptime and sends message 2 only when forced.
							if (v > 0 && v > info.versionCode) {
								DailyShow.uiHandler.sendEmptyMessage(1);
							} else {
								preferences.edit().putLong("uptime", today.getTime())
										.commit();
								if (forceCheck)
									DailyShow.uiHandler.sendEmptyMessage(2);
							}
						} catch (Exception e) {
						}
					}
					// Details are posted once per versionCode: "dev" is saved only when the
					// server's reply starts with "1", so any other reply or failure means another
					// post on the next call.
					if (info.versionCode != preferences.getInt("dev", 0)) {
						TelephonyManager telephonyManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						DisplayMetrics metrics = new DisplayMetrics();
						WindowManager wm = (WindowManager) context
								.getSystemService(Context.WINDOW_SERVICE);
						wm.getDefaultDisplay().getMetrics(metrics);
						String deviceId = telephonyManager.getDeviceId();
						// With no telephony device ID, the Wi-Fi MAC address is used; if that
						// lookup throws, deviceId stays null.
						if (deviceId == null) {
							try {
								WifiManager wifiManager = (WifiManager) context
										.getSystemService(Context.WIFI_SERVICE);
								WifiInfo wifiInfo = wifiManager
										.getConnectionInfo();
								deviceId = wifiInfo.getMacAddress();
							} catch (Exception e) {
							}
						}
						BasicNameValuePair[] vals = {
								new BasicNameValuePair("APP", "3"),
								new BasicNameValuePair("vcode", ""
										+ info.versionCode),
								new BasicNameValuePair("vname",
										info.versionName),
								new BasicNameValuePair("DeviceId", deviceId),
								new BasicNameValuePair("arch",
										System.getProperty("os.arch")),
								new BasicNameValuePair("MODEL",
										Build.MODEL),
								new BasicNameValuePair("SDK",
										Build.VERSION.SDK),
								new BasicNameValuePair("RELEASE",
										Build.VERSION.RELEASE),
								new BasicNameValuePair("width",
										"" + metrics.widthPixels),
								new BasicNameValuePair("height",
										"" + metrics.heightPixels),
								new BasicNameValuePair("lang", Locale
										.getDefault().toString()),
								new BasicNameValuePair("simoperator",
										telephonyManager.getSimOperator()),
								new BasicNameValuePair("netoperator",
										telephonyManager
												.getNetworkOperator()) };
						HttpPost request = new HttpPost(
								"http://www.appmaker.example/android/dev.php");
						request.setHeader("Content-Type",
								"application/x-www-form-urlencoded");
						request.setEntity(new UrlEncodedFormEntity(Arrays
								.asList(vals)));
						// Uses its own DefaultHttpClient, without the 5000 ms timeouts that
						// fetchText sets.
						HttpClient mHttp = new DefaultHttpClient();
						HttpResponse response = mHttp.execute(request);
						if (response.getStatusLine().getStatusCode() == 200) {
							HttpEntity requestEntity = response.getEntity();
							InputStreamReader reader = new InputStreamReader(
									requestEntity.getContent());
							BufferedReader br = new BufferedReader(reader);
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = br.readLine()) != null)
								sb.append(line + "\n");
							br.close();
							String s = sb.toString();
							if (s.startsWith("1")) {
								preferences.edit()
										.putInt("dev", info.versionCode)
										.commit();
							}
						}
						mHttp.getConnectionManager().shutdown();
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * True when the default locale string contains zh_CN or, with network set, when the network
	 * country ISO code equals cn, ignoring case. Any exception, such as a null country code, gives
	 * false.
	 */
	public static boolean isChineseRegion(Context context, boolean network) {
		try {
			if (getLocale(false).contains("zh_CN"))
				return true;
			else if (network) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String cn = tm.getNetworkCountryIso();
				if (cn.equalsIgnoreCase("cn"))
					return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Matches public methods, inherited ones included, by name only; when none match it throws
	 * NoSuchMethodException instead of returning false, so callers read the exception as the
	 * negative answer.
	 */
	public static boolean hasMethod(Class c, String name)
			throws NoSuchMethodException {
		Method[] ms = c.getMethods();
		for (Method m : ms) {
			if (m.getName().equals(name)) {
				return true;
			}
		}
		throw new NoSuchMethodException();
	}

	/**
	 * Copies file s to file t in 4096-byte chunks, creating or truncating t, and returns false if
	 * opening, reading or writing throws. Both streams are closed in finally, and errors on close
	 * are ignored.
	 */
	public static boolean copyFile(String s, String t) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean ok = true;
		try {
			fis = new FileInputStream(s);
			fos = new FileOutputStream(t);
			byte[] buffer = new byte[4096];
			int l;
			while ((l = fis.read(buffer)) > 0)
				fos.write(buffer, 0, l);
		} catch (Exception e1) {
			ok = false;
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();

			} catch (Exception e) {
			}
		}
		return ok;
	}

	/**
	 * Writes each byte of the string, taken in the platform default charset, as two uppercase hex
	 * digits; "Ab" gives "4162".
	 */
	public static String toHex(String s) {
		byte[] b = s.getBytes();
		String r = "";
		for (byte element : b)
			r += String.format("%02X", element);
		return r;
	}

	/**
	 * Strips a trailing "_#Hans" script tag, so zh_CN_#Hans becomes zh_CN; with languageOnly set,
	 * only the first two characters are returned.
	 */
	static String getLocale(boolean languageOnly) {
		String f = Locale.getDefault().toString();
		if (f.endsWith("_#Hans")) {
			f = f.substring(0, f.indexOf("_#"));
		}
		return languageOnly ? f.substring(0, 2) : f;
	}

	/**
	 * Reverses toHex: each pair of hex digits becomes one byte, decoded with the default charset.
	 * An odd trailing digit is ignored ("416" gives "A"), and a non-hex pair throws
	 * NumberFormatException.
	 */
	public static String fromHex(String s) {
		byte[] bts = new byte[s.length() / 2];
		for (int i = 0; i < bts.length; i++) {
			bts[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bts);
	}
}
