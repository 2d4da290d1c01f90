/*
 * Shows a grid of Flickr's interesting photos and holds app-wide settings and shared objects in
 * static fields that other screens read. onCreate loads settings, builds the Flickr client and a
 * UI handler, wires up the grid, then fetches the photo list on a worker thread. The adapter
 * parses the list, and the grid appends batches as the user scrolls to the end. Taps open the
 * viewer unless selection mode is on, where taps and long presses toggle selection. onResume
 * reloads settings and the proxy and marks the time, which onPause adds to a stored runtime total.
 */
package com.meldadex.flickrdailyshow;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.googlecode.flickrjandroid.Flickr;

import exif.AppUtils;
import exif.ImageGridAdapter;

import org.apache.http.HttpHost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: a grid of today's interesting photos from Flickr. Holds the settings that the
 * other screens read.
 */
public class DailyShow extends AppCompatActivity {
	/**
	 * fetchList fills %s with apiKey through String.format; one call asks for up to 500 photos,
	 * and nojsoncallback=1 with format=json asks for bare JSON.
	 */
	static final String LIST_URL = "https://api.flickr.com/services/rest/?method=flickr.interestingness.getList"
			+ "&api_key=%s&per_page=500&extras=owner_name&format=json&nojsoncallback=1";
	/**
	 * These are filled by loadSettings from the default shared preferences, so they match the
	 * stored values only after DailyShow's onCreate or onResume has run.
	 */
	public static boolean showNavigation, disableHardwareAcceleration, alwaysShowTitle,
			orientationPrompted, keepScreenOn, autoLoadImage, hideDidYouKnow, smallThumbs;
	public static String screenOrientation = "s", downloadImageSize = "a", savePath, appDataPath,
			oauthToken, oauthTokenSecret, apiKey;
	// in ticks of 100 ms
	public static int slideshowDelay = 50;
	/**
	 * The most recently created or resumed DailyShow; networkInfo and getMemoryCapacity get system
	 * services through it, so they need onCreate to have run.
	 */
	public static Activity activity;
	public static Handler uiHandler;
	public static long resumeTime;
	public static Flickr oauthConsumer;
	public static HttpHost proxy;
	ImageGridAdapter adapter;
	TextView statusView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		loadSettings(this);
		// Display density is stored before the grid or any image work starts.
		FlickrImage.scale = getResources().getDisplayMetrics().density;
		apiKey = getString(R.string.flickr_api_key);
		oauthConsumer = new Flickr(apiKey, getString(R.string.flickr_api_secret));
		// Created on the main thread, so every message runs on the UI thread: codes 0 to 2 show a
		// dialog and 3 redraws the grid.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: // installed version changed
					showMessageResId(activity, R.string.version_changed, false);
					break;
				case 1: // newer version published
					showMessageResId(activity, R.string.new_version, false);
					break;
				case 2: // no newer version
					showMessageResId(activity, R.string.no_new_version, false);
					break;
				case 3: // refresh the grid
					adapter.notifyDataSetChanged();
					break;
				}
			}
		};
		setContentView(R.layout.main);
		statusView = (TextView) findViewById(R.id.status);
		adapter = new ImageGridAdapter(this);
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// selectionMode stays true while any image is selected, so in that mode a plain
				// tap selects instead of opening the viewer.
				if (ImageGridAdapter.selectionMode) {
					toggleSelection(position);
					return;
				}
				// The viewer reads its start index from this static field, so it must be set
				// before startActivity.
				ImageGridAdapter.startIndex = position;
				startActivity(new Intent(activity, ViewActivity.class));
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				toggleSelection(position);
				return true;
			}
		});
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// the last row is in view: append the next batch
				if (total > 0 && first + visible >= total && total < adapter.parsedCount()) {
					adapter.loadNextBatch();
					adapter.notifyDataSetChanged();
				}
			}
		});
		// The list loads in the background while the orientation prompt may show over the status
		// text.
		fetchList();
		if (!orientationPrompted) {
			promptOrientation();
		}
		AppUtils.checkForUpdates(false);
	}

	void fetchList() {
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread; a null text from fetchText counts as failure, so
				// parseImages is only called on real text.
				String text = AppUtils.fetchText(String.format(LIST_URL, apiKey));
				final boolean ok = text != null && adapter.parseImages(text);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							statusView.setVisibility(View.GONE);
							// The reset and redraw run on the UI thread, and only after a
							// successful parse.
							adapter.reset();
							adapter.notifyDataSetChanged();
						} else {
							statusView.setText(R.string.fetch_list_failed);
						}
					}
				});
			}
		}.start();
	}

	void toggleSelection(int position) {
		FlickrImage image = adapter.getImage(position);
		// remove returns false when the image was not selected, so one call toggles it;
		// FlickrImage does not override equals, so membership is by identity.
		if (!ImageGridAdapter.selectedImages.remove(image)) {
			ImageGridAdapter.selectedImages.add(image);
		}
		// Deselecting the last image leaves selection mode.
		ImageGridAdapter.selectionMode = !ImageGridAdapter.selectedImages.isEmpty();
		adapter.notifyDataSetChanged();
	}

	// asked once: may pictures rotate the screen to fit?
	void promptOrientation() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is stored before the dialog shows, so dismissing it without an answer still
		// counts as asked; No keeps the stored orientation.
		orientationPrompted = true;
		preferences.edit().putBoolean("orientationPrompted", true).commit();
		new AlertDialog.Builder(this).setMessage(R.string.rotate_prompt)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						screenOrientation = "a";
						preferences.edit().putString("screenOrientation", "a").commit();
					}
				}).setNegativeButton(R.string.No, null).show();
	}

	/**
	 * Called from both onCreate and onResume, so changes made in Settings take effect on return;
	 * the defaults repeat the field initialisers.
	 */
	static void loadSettings(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		showNavigation = p.getBoolean("showNavigation", true);
		disableHardwareAcceleration = p.getBoolean("disableHardwareAcceleration", false);
		alwaysShowTitle = p.getBoolean("alwaysShowTitle", false);
		orientationPrompted = p.getBoolean("orientationPrompted", false);
		keepScreenOn = p.getBoolean("keepScreenOn", true);
		autoLoadImage = p.getBoolean("autoLoadImage", true);
		hideDidYouKnow = p.getBoolean("hideDidYouKnow", false);
		smallThumbs = p.getBoolean("smallThumbs", false);
		screenOrientation = p.getString("screenOrientation", "s");
		downloadImageSize = p.getString("downloadImageSize", "a");
		// The default picture size is the third entry of the picture_size_value array.
		FlickrImage.imageSize = p.getString("imageSize",
				context.getResources().getStringArray(R.array.picture_size_value)[2]);
		savePath = p.getString("savePath", Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES) + "/FlickrDailyShow");
		appDataPath = p.getString("appDataPath", context.getFilesDir().getPath());
		try {
			// The delay is stored as a string; a value that is not a number falls back to 50
			// ticks, which is 5 seconds.
			slideshowDelay = Integer.parseInt(p.getString("slideshowDelay", "50"));
		} catch (NumberFormatException e) {
			slideshowDelay = 50;
		}
		oauthToken = p.getString("oauthToken", null);
		oauthTokenSecret = p.getString("oauthTokenSecret", null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, Settings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		activity = this;
		loadSettings(this);
		// Paired with saveRuntime in onPause, which adds the time since this moment.
		resumeTime = System.currentTimeMillis();
		startProxy(this);
		// Settings such as smallThumbs may have changed, so the grid is redrawn.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveRuntime(this);
	}

	/**
	 * Parses Flickr's JSON photo list. Throws on text that is not such a list.
	 */
	public static FlickrImage[] fastParse(String text) throws Exception {
		// getString and getJSONArray throw when a key is missing, so id, secret, server and owner
		// are required; a missing title or ownername becomes an empty string through optString.
		JSONArray photos = new JSONObject(text).getJSONObject("photos").getJSONArray("photo");
		FlickrImage[] images = new FlickrImage[photos.length()];
		for (int i = 0; i < images.length; i++) {
			JSONObject photo = photos.getJSONObject(i);
			FlickrImage fi = new FlickrImage();
			fi.id = photo.getString("id");
			fi.secret = photo.getString("secret");
			fi.server = photo.getString("server");
			fi.owner = photo.getString("owner");
			fi.title = photo.optString("title");
			fi.ownername = photo.optString("ownername");
			images[i] = fi;
		}
		return images;
	}

	// html: the message is HTML markup
	public static void showMessageDialog(Activity activity, String message, boolean html) {
		AppUtils.createAlertDialogBuilder(activity)
				.setMessage(html ? Html.fromHtml(message) : message)
				.setPositiveButton(R.string.OK, null).show();
	}

	public static void showMessageResId(Activity activity, int resId, boolean html) {
		showMessageDialog(activity, activity.getString(resId), html);
	}

	static NetworkInfo networkInfo(int type) {
		ConnectivityManager manager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type asks for the active network, otherwise for that network type; the result
		// may be null, which both callers check.
		return type < 0 ? manager.getActiveNetworkInfo() : manager.getNetworkInfo(type);
	}

	public static boolean isWifiAvailable() {
		NetworkInfo info = networkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	// a network is connected
	public static boolean isNetworkAllowed() {
		NetworkInfo info = networkInfo(-1);
		return info != null && info.isConnected();
	}

	// a quarter of the app's memory class, in bytes
	public static long getMemoryCapacity() {
		ActivityManager manager = (ActivityManager) activity
				.getSystemService(Context.ACTIVITY_SERVICE);
		// The 1024L factors keep the arithmetic in long; a memory class of 64 gives 64 * 1024 *
		// 1024 / 4 = 16,777,216 bytes.
		return manager.getMemoryClass() * 1024L * 1024L / 4;
	}

	// larger text on large screens
	public static void enlargeButton(Button button) {
		// The mask keeps only the screen size bits; large and extra-large screens both pass the
		// check.
		int size = button.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// getTextSize returns pixels while setTextSize takes sp, so dividing by scaledDensity
			// converts back: 24 px at scaledDensity 2 becomes 12 sp, then 18 sp.
			button.setTextSize(button.getTextSize() * 1.5f / button.getResources()
					.getDisplayMetrics().scaledDensity);
		}
	}

	// Ads are not rebuilt: the container stays empty.
	public static LinearLayout addAdView(Activity activity, Handler handler, boolean top,
			boolean large) {
		return (LinearLayout) activity.findViewById(R.id.adView);
	}

	// the network's HTTP proxy, if any, for FlickrImage.createHttpClient
	public static void startProxy(Context context) {
		String host = android.net.Proxy.getHost(context);
		// With no host the proxy is cleared, so createHttpClient connects directly.
		proxy = host == null ? null : new HttpHost(host, android.net.Proxy.getPort(context));
	}

	// adds the time since resumeTime to the stored total
	public static void saveRuntime(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored 60000 ms plus 30000 ms since resume stores 90000; commit writes before onPause
		// returns.
		p.edit().putLong("runtime", p.getLong("runtime", 0) + System.currentTimeMillis()
				- resumeTime).commit();
	}
}
