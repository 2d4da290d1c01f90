package exif;

import android.graphics.Bitmap;
import android.os.Handler;

import com.meldadex.flickrdailyshow.DailyShow;
import com.meldadex.flickrdailyshow.FlickrImage;
import com.meldadex.flickrdailyshow.ViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Loads grid thumbnails on one worker thread, and viewer pictures on a thread per image. Files
 * are downloaded into the cache first; all state is guarded by the class lock.
 */
public class ImageLoader {
	// grid thumbnails waiting for the worker
	static final ArrayDeque<FlickrImage> queue = new ArrayDeque<FlickrImage>();
	/**
	 * Null while no worker runs. It is set and cleared only under the class lock, so processQueue
	 * never starts a second worker.
	 */
	static Thread worker;
	// viewer loads in progress, and those of them asked to stop
	static final HashSet<FlickrImage> loading = new HashSet<FlickrImage>();
	/**
	 * Holds only images that were in loading when cancelled. The loading thread takes its entry
	 * out when it ends.
	 */
	static final HashSet<FlickrImage> cancelled = new HashSet<FlickrImage>();
	// set while no viewer is running
	static boolean stopped;

	/**
	 * Skips images that already have a bitmap or are already queued. Only processQueue starts the
	 * worker.
	 */
	public static synchronized void enqueue(FlickrImage image) {
		if (image.bitmap == null && !queue.contains(image)) {
			queue.add(image);
		}
	}

	/**
	 * No-op while a worker runs, since the running worker keeps polling until the queue is empty
	 * and so also takes images queued after it started.
	 */
	public static synchronized void processQueue() {
		if (worker != null || queue.isEmpty()) {
			return;
		}
		worker = new Thread() {
			@Override
			public void run() {
				FlickrImage image;
				// next clears worker under the same lock that processQueue checks. An image queued
				// after the last poll therefore gets a new worker on the next processQueue call.
				while ((image = next()) != null) {
					try {
						loadGridThumb(image);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		};
		worker.start();
	}

	// the worker ends when the queue is empty
	static synchronized FlickrImage next() {
		FlickrImage image = queue.poll();
		if (image == null) {
			worker = null;
		}
		return image;
	}

	/**
	 * The checks run without the image lock and are repeated under it after decoding, as the
	 * viewer may take the image meanwhile.
	 */
	static void loadGridThumb(FlickrImage image) {
		// images shown in the viewer hold their picture in bitmap
		if (image.bitmap != null || image.finished || image.view != null) {
			return;
		}
		String suffix = String.valueOf(FlickrImage.sizeSuffix);
		String path = image.cachePath(suffix);
		// A cached file is reused. A failed download leaves nothing to decode.
		if (!new File(path).exists() && !download(image, image.getUrl(suffix), path)) {
			return;
		}
		// Decoding happens before the image lock is taken, so the lock is held only for the final
		// check and set.
		Bitmap b = FlickrImage.decode(path, 1);
		synchronized (image) {
			if (b == null || image.bitmap != null || image.view != null) {
				return;
			}
			image.setBitmap(b, null);
		}
		if (DailyShow.uiHandler != null) {
			// With no UI handler the bitmap is still kept; only the notice is dropped.
			DailyShow.uiHandler.sendEmptyMessage(3);
		}
	}

	/**
	 * Runs at most one thread per image: a second call while loading.add fails returns at once.
	 * Calls are ignored between shutdown and resume.
	 */
	public static void load(final FlickrImage image, boolean thumbOnly) {
		synchronized (ImageLoader.class) {
			// a cancelled load that is still running goes on
			cancelled.remove(image);
			if (stopped || !loading.add(image)) {
				return;
			}
		}
		// the slideshow loads pages whose handler was never set
		if (image.handler == null && image.view != null) {
			// This assignment runs outside the class lock, after the image was added to loading.
			image.handler = ViewActivity.handler;
		}
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					ok = fetch(image);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// loading and cancelled are updated under one lock, so a load call right after
				// this starts a fresh thread.
				synchronized (ImageLoader.class) {
					loading.remove(image);
					// a cancelled load ends quietly
					if (cancelled.remove(image)) {
						return;
					}
				}
				// Only failures are posted here. fetch posts the progress and success messages
				// itself.
				if (!ok) {
					post(image, 105, 0, 0);
				}
			}
		}.start();
	}

	// downloads the thumb and the picture unless cached, then decodes the picture
	static boolean fetch(FlickrImage image) {
		String suffix = String.valueOf(FlickrImage.sizeSuffix);
		String path = image.cachePath(suffix);
		// The thumb is needed only when none is held and none is cached. It is fetched before the
		// picture.
		if (image.thumb == null && !new File(path).exists()) {
			post(image, 103, 0, 0);
			if (!download(image, image.getUrl(suffix), path)) {
				return false;
			}
		}
		post(image, 5, 0, 0);
		path = image.cachePath(FlickrImage.imageSize);
		if (!new File(path).exists()) {
			post(image, 103, 0, 0);
			if (!download(image, image.getUrl(FlickrImage.imageSize), path)) {
				return false;
			}
		}
		// a page that is gone needs no picture
		if (isCancelled(image)) {
			return false;
		}
		post(image, 106, 0, 0);
		// reduced, as the viewer holds a neighbour; its preload (message 1) shows it, and in full
		// once it is the current picture, which then rotates the screen and restarts the slide delay
		if (!image.loadCached(FlickrImage.ZoomLevel.ZOOM_LEVEL_MAX)) {
			return false;
		}
		post(image, 1, 0, 0);
		return true;
	}

	/**
	 * Without a handler the message is dropped. The image travels as the message's obj.
	 */
	static void post(FlickrImage image, int what, int arg1, int arg2) {
		Handler handler = image.handler;
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, arg1, arg2, image));
		}
	}

	static synchronized boolean isCancelled(FlickrImage image) {
		return cancelled.contains(image);
	}

	/**
	 * Downloads url to path through a temporary file, so a partial file is never taken as
	 * cached. With an image, reports progress to its handler and stops when it is cancelled.
	 */
	public static boolean download(FlickrImage image, String url, String path) {
		File file = new File(path);
		// The name is unique per thread, because the grid worker and a viewer load may write the
		// same path at once, e.g. "x.jpg.42" for thread 42.
		File temp = new File(path + "." + Thread.currentThread().getId());
		HttpClient client = null;
		OutputStream out = null;
		try {
			BasicHttpParams params = new BasicHttpParams();
			// 10000 ms to connect and 10000 ms per read before the request fails.
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			client = FlickrImage.createHttpClient(params);
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			HttpEntity entity = response.getEntity();
			// The length is -1 when unknown. Then no progress is posted and the byte count is not
			// checked.
			int total = (int) entity.getContentLength();
			InputStream in = entity.getContent();
			FlickrImage.makeDirs(file.getParent());
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int done = 0, l;
			while ((l = in.read(buffer)) > 0) {
				// Checked once per chunk of up to 8192 bytes, so a cancel takes effect at the next
				// read.
				if (image != null && isCancelled(image)) {
					return false;
				}
				out.write(buffer, 0, l);
				done += l;
				if (image != null && total > 0) {
					// Example: arg1 16384 and arg2 65536 after two full chunks of a 64 KiB file.
					post(image, 104, done, total);
				}
			}
			// Closed before the rename so all data is on disk. out is nulled so finally does not
			// close it twice.
			out.close();
			out = null;
			// a short read is a failure too
			return (total < 0 || done == total) && temp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			if (client != null) {
				// Runs on every path, including the early returns.
				client.getConnectionManager().shutdown();
			}
			// After a successful rename the temp file no longer exists, so this only removes
			// leftovers.
			temp.delete();
		}
	}

	// stops the download of image and takes it off the grid queue
	public static synchronized void cancel(FlickrImage image) {
		// Only running loads are marked, so a later load of an idle image is not stopped.
		queue.remove(image);
		if (loading.contains(image)) {
			cancelled.add(image);
		}
	}

	public static synchronized void resume() {
		stopped = false;
	}

	// cancels the viewer loads; none start until resume
	public static synchronized void shutdown() {
		stopped = true;
		// Running loads end quietly; stopped rejects new ones until resume.
		cancelled.addAll(loading);
	}
}
