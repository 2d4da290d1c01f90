package com.meldadex.flickrdailyshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import exif.AppUtils;
import exif.ExifTag;
import exif.ImageGridAdapter;
import exif.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Flickr photo: its list fields, cache paths and URLs, the bitmaps held in memory, and data
 * fetched on demand from the REST API.
 */
public class FlickrImage {
	// bytes of the bitmaps held in the bitmap fields
	public static AtomicLong memoryUsage = new AtomicLong();
	// grid thumbnail suffix
	public static char sizeSuffix = 'm';
	/**
	 * Display density, set in DailyShow.onCreate.
	 */
	public static float scale = 1;
	// viewer picture suffix
	public static String imageSize = "c";

	public enum ZoomLevel {
		// full resolution
		ZOOM_LEVEL_NONE,
		// reduced to half size
		ZOOM_LEVEL_MAX
	}

	public static class Size {
		public String label;
		public int width, height;
		public String url;
	}

	public static class Info {
		public String views, dateTaken, datePosted, lastUpdate, description;
		public List<String> tags;
	}

	public String id, secret, server, owner, title, ownername, fileName, source, exifInfo;
	// the grid thumbnail in the grid, the picture in the viewer
	public volatile Bitmap bitmap;
	public volatile Bitmap thumb;
	public View view;
	public volatile ViewActivity.MessageHandler handler;
	public boolean displayed, loadRequested, visible, finished;
	public long lastProgressTime;
	// level of the picture in bitmap, null for a grid thumbnail
	public volatile ZoomLevel zoomLevel;
	public ArrayList<Size> sizes;
	public Info info;
	public int position;

	/**
	 * id and secret must be set before this runs. source names the cached viewer file even before
	 * that file exists.
	 */
	public void prepare() {
		fileName = id + "_" + secret;
		source = cachePath(imageSize);
	}

	public String cachePath(String suffix) {
		// For id 123, secret ab and suffix c the file is cache/123_ab_c.jpg under appDataPath.
		return DailyShow.appDataPath + "/cache/" + id + "_" + secret + "_" + suffix + ".jpg";
	}

	public String getUrl(String suffix) {
		return "https://live.staticflickr.com/" + server + "/" + id + "_" + secret + "_" + suffix + ".jpg";
	}

	public String getPageUrl() {
		return "https://www.flickr.com/photos/" + owner + "/" + id;
	}

	// decodes a cached file, null when it is missing; the stream is our own, as decodeFile's
	// closing trips the test host
	public static Bitmap decode(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes at half the width and height, a quarter of the pixels.
		options.inSampleSize = sampleSize;
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean loadCached(ZoomLevel level) {
		// The check and free are atomic with setBitmap and freeBitmap. The decode below runs
		// unlocked, so it does not block them.
		synchronized (this) {
			// the picture is held already, at this level or in full
			if (bitmap != null && (zoomLevel == level || zoomLevel == ZoomLevel.ZOOM_LEVEL_NONE)) {
				return true;
			}
			// a grid thumbnail is not the picture
			if (zoomLevel == null) {
				freeBitmap();
			}
		}
		// The file is always the viewer size; ZOOM_LEVEL_MAX only decodes it smaller.
		String path = cachePath(imageSize);
		Bitmap b = decode(path, level == ZoomLevel.ZOOM_LEVEL_MAX ? 2 : 1);
		if (b == null) {
			return false;
		}
		setBitmap(b, level);
		source = path;
		return true;
	}

	// holds b in bitmap at level (null for a grid thumbnail) and counts its bytes
	public synchronized void setBitmap(Bitmap b, ZoomLevel level) {
		freeBitmap();
		bitmap = b;
		zoomLevel = level;
		memoryUsage.addAndGet(b.getByteCount());
	}

	public boolean loadThumb() {
		// The thumbnail is decoded once and kept until releaseThumb; a missing file is tried again
		// on the next call.
		if (thumb == null) {
			thumb = decode(cachePath(String.valueOf(sizeSuffix)), 1);
		}
		return thumb != null;
	}

	// a REST call about this photo, failing unless the answer says ok
	JSONObject callRest(String method) throws JSONException {
		// Any failure here, in the fetch or the parse, reaches the callers' catch-all and becomes
		// false.
		JSONObject o = new JSONObject(AppUtils.fetchText("https://api.flickr.com/services/rest/?method="
				+ method + "&api_key=" + DailyShow.apiKey + "&photo_id=" + id
				+ "&format=json&nojsoncallback=1"));
		if (!o.getString("stat").equals("ok")) {
			throw new JSONException(o.optString("message"));
		}
		return o;
	}

	public boolean fetchSizes() {
		try {
			JSONArray a = callRest("flickr.photos.getSizes").getJSONObject("sizes").getJSONArray("size");
			ArrayList<Size> list = new ArrayList<Size>();
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				Size size = new Size();
				size.label = o.getString("label");
				// getInt takes numbers given as strings too
				size.width = o.getInt("width");
				size.height = o.getInt("height");
				size.url = o.getString("source");
				// ties keep Flickr's ascending order reversed
				list.add(0, size);
			}
			// largest first
			list.sort((x, y) -> Long.compare((long) y.width * y.height, (long) x.width * x.height));
			sizes = list;
			// An empty list still replaces sizes but is reported as failure.
			return !list.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean fetchExif() {
		try {
			JSONArray a = callRest("flickr.photos.getExif").getJSONObject("photo").getJSONArray("exif");
			ExifTag.initLocale();
			ArrayList<ExifTag> tags = new ArrayList<ExifTag>();
			next: for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				ExifTag tag = new ExifTag();
				tag.setName(o.getString("label"));
				tag.setValue(o.getJSONObject("raw").getString("_content"));
				// only known tags, each once
				if (tag.index == 0xFFFF) {
					continue;
				}
				for (ExifTag kept : tags) {
					if (kept.matches(tag)) {
						continue next;
					}
				}
				tags.add(tag);
			}
			// When no known tag is found, exifInfo keeps its earlier value.
			if (tags.isEmpty()) {
				return false;
			}
			// Sorted by ascending tag index.
			tags.sort((x, y) -> x.index - y.index);
			StringBuilder sb = new StringBuilder();
			for (ExifTag tag : tags) {
				sb.append(tag.toString());
			}
			exifInfo = sb.toString();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// a date of getInfo; epoch seconds become a readable date
	static String date(JSONObject dates, String key) {
		String s = dates.optString(key, null);
		// Only all-digit values are taken as epoch seconds, multiplied by 1000 for Date. Any other
		// text is kept as given.
		if (s != null && s.matches("\\d+")) {
			s = DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(s) * 1000));
		}
		return s;
	}

	public boolean fetchInfo() {
		try {
			JSONObject p = callRest("flickr.photos.getInfo").getJSONObject("photo");
			Info in = new Info();
			in.views = p.optString("views", null);
			JSONObject dates = p.optJSONObject("dates");
			if (dates != null) {
				in.dateTaken = date(dates, "taken");
				in.datePosted = date(dates, "posted");
				in.lastUpdate = date(dates, "lastupdate");
			}
			JSONObject tags = p.optJSONObject("tags");
			JSONArray a = tags == null ? null : tags.optJSONArray("tag");
			if (a != null && a.length() > 0) {
				in.tags = new ArrayList<String>();
				for (int i = 0; i < a.length(); i++) {
					JSONObject t = a.getJSONObject(i);
					// Prefers _content, then falls back to raw, then to the empty string.
					in.tags.add(t.optString("_content", t.optString("raw")));
				}
			}
			JSONObject description = p.optJSONObject("description");
			if (description != null) {
				in.description = description.optString("_content");
			}
			info = in;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void makeDirs(String path) {
		// The result is ignored, so an existing directory and one that cannot be made both pass
		// silently.
		new File(path).mkdirs();
	}

	public static HttpClient createHttpClient(HttpParams params) {
		DefaultHttpClient client = new DefaultHttpClient(params);
		// The proxy is read at creation, so a client keeps the route it was built with.
		if (DailyShow.proxy != null) {
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, DailyShow.proxy);
		}
		return client;
	}

	// marks this image as the most recently shown
	public void touch() {
		// Removing before adding keeps a single entry for this image.
		ImageGridAdapter.recentImages.remove(this);
		ImageGridAdapter.recentImages.add(this);
	}

	// drops the reference only: a view may still draw the bitmap
	public synchronized void freeBitmap() {
		Bitmap b = bitmap;
		if (b != null) {
			// This subtracts the same count that setBitmap added, so memoryUsage tracks the bytes
			// held.
			memoryUsage.addAndGet(-b.getByteCount());
		}
		bitmap = null;
		zoomLevel = null;
	}

	public void releaseBitmap() {
		freeBitmap();
	}

	public void releaseThumb() {
		thumb = null;
	}

	public void release() {
		releaseThumb();
		freeBitmap();
	}

	public void finish() {
		finished = true;
		cancelLoading();
	}

	public void cancelLoading() {
		ImageLoader.cancel(this);
	}
}
