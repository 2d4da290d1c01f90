/*
 * Feeds a thumbnail grid from static lists shared by every instance: DailyShow.fastParse fills
 * parsedImages, loadNextBatch copies up to 500 of them at a time into imageList, and getView sizes
 * each cell and shows either the bitmap or a placeholder while ImageLoader fetches it. Images that
 * scroll off screen join loadQueue in the order they left, and trimCache frees bitmaps from its
 * head while FlickrImage.memoryUsage is above cacheLimit. reset clears imageList under its lock,
 * reloads the first batch, then restarts the loader.
 */
package exif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldadex.flickrdailyshow.DailyShow;
import com.meldadex.flickrdailyshow.FlickrImage;
import com.meldadex.flickrdailyshow.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageGridAdapter extends BaseAdapter {

	public static FlickrImage[] parsedImages; // parsed images to be loaded in lists/grid
	public static int imageCount;
	public static int startIndex;
	public static List<FlickrImage> imageList = new ArrayList<FlickrImage>();
	public static int thumbSize;
	public static int pixelBudget;
	/**
	 * Starts at 5 MiB; each new adapter replaces it with DailyShow.getMemoryCapacity().
	 */
	public static long cacheLimit = 1024 * 1024 * 5;
	/**
	 * Holds off-screen images in the order they were hidden; trimming frees from the head first.
	 */
	static LinkedBlockingQueue<FlickrImage> loadQueue = new LinkedBlockingQueue<FlickrImage>();
	public static boolean selectionMode = false;
	public static HashSet<FlickrImage> selectedImages = new HashSet<FlickrImage>();
	public static LinkedHashSet<FlickrImage> recentImages = new LinkedHashSet<FlickrImage>();
	final int columnCount = 3;
	final int batchSize = 500;
	final int bufferSize = 1024;
	static Bitmap checkBitmap;
	static Canvas checkCanvas;
	static String lastUrl = null;
	private Context context;

	/**
	 * Makes a mutable ARGB_8888 copy of the check drawable with a canvas over it; both are static,
	 * so each new adapter replaces them.
	 */
	public ImageGridAdapter(Context context) {
		checkBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.check).copy(Bitmap.Config.ARGB_8888, true);
		checkCanvas = new Canvas(checkBitmap);

		cacheLimit = DailyShow.getMemoryCapacity();
		this.context = context;
	}

	/**
	 * With force set, frees every image in imageList that isn't visible, then asks for a garbage
	 * collection. Otherwise it polls loadQueue, freeing the earliest hidden images first, until
	 * usage is at or below cacheLimit or the queue is empty.
	 */
	public static void trimCache(boolean force) {
		if (imageList == null)
			return;
		if (force) {
			for (FlickrImage fi : imageList) {
				if (fi != null && !fi.visible)
					fi.freeBitmap();
			}
			System.gc();
		} else {
			while ((FlickrImage.memoryUsage.get() > cacheLimit)
					&& (loadQueue.size() > 0)) {
				final FlickrImage img = loadQueue.poll();
				if (img != null)
					img.freeBitmap();
			}
		}
	}

	public static int countImages() {
		return imageList.size();
	}

	public int parsedCount() {
		return parsedImages == null ? 0 : parsedImages.length;
	}

	public FlickrImage getImage(int position) {
		return imageList.get(position);
	}

	/**
	 * Exceptions from parsing or from prepare are swallowed; the result only tells whether
	 * parsedImages is non-empty afterwards.
	 */
	public boolean parseImages(String text) {
		try {
			parsedImages = DailyShow.fastParse(text);
			for (FlickrImage img : parsedImages)
				img.prepare();
		} catch (Exception e) {
		}
		return (parsedImages != null && parsedImages.length > 0);
	}

	/**
	 * Appends up to batchSize parsed images after those already listed and stamps each with its
	 * index. Example: with 1200 parsed and 1000 listed, it adds indices 1000 to 1199; once all are
	 * listed it adds nothing.
	 */
	public void loadNextBatch() {
		if (parsedImages == null)
			return;
		int index = imageList.size();
		int upper = index + batchSize;
		if (upper > parsedImages.length)
			upper = parsedImages.length;
		for (int i = index; i < upper; i++) {
			final FlickrImage image = parsedImages[i];
			image.position = i;
			imageList.add(image);
		}
	}

	public void recycleAll() {
		if (imageList == null)
			return;
		for (FlickrImage i : imageList) {
			i.freeBitmap();
			i.release();
		}
		System.gc();
	}

	public void reset() {
		// loadQueue is emptied first because it holds images from the list about to be discarded.
		loadQueue.clear();
		synchronized (imageList) {
			for (FlickrImage img : imageList) {
				if (!img.finished) {
					img.finish();
				}
				img.release();
				img.freeBitmap();
			}
			imageList.clear();
			loadNextBatch();
		}

		ImageLoader.processQueue();
	}

	public int getCount() {
		return imageList.size();
	}

	public Object getItem(int position) {
		return getImage(position);
	}

	/**
	 * Every item reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	// create or reuse a grid cell for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView sourceView;
		RelativeLayout container;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			container = (RelativeLayout) li.inflate(R.layout.grid_item, null);
		} else {
			container = (RelativeLayout) convertView;
			// The cell's id holds the position it showed last. When it is reused for another
			// position, that image is marked hidden and moved to the tail of loadQueue, so
			// trimming frees images in the order they left the screen. After a reset to a shorter
			// list that position may be gone.
			if (container.getId() != position) {
				trimCache(false);
				FlickrImage recycled = container.getId() < imageList.size()
						? imageList.get(container.getId()) : null;
				if (recycled != null) {
					if (loadQueue.contains(recycled))
						loadQueue.remove(recycled);
					loadQueue.add(recycled);
					recycled.visible = false;
				}
			}
		}
		container.setPadding(0, 0, 0, 0);
		sourceView = (ImageView) container.findViewById(R.id.image);
		// The cell's id records the position it now shows, so a later reuse can find the image it
		// is leaving.
		container.setId(position);
		int baseSize;
		int columnCount = 3;

		// Base width follows the size suffix: n 310, m 230, t or small thumbnails 100, otherwise
		// 75. The two smallest set columnCount to 2, which only changes the height ratio below.
		if (FlickrImage.sizeSuffix == 'n')
			baseSize = 310;
		else if (FlickrImage.sizeSuffix == 'm')
			baseSize = 230;
		else {
			if (FlickrImage.sizeSuffix == 't' || DailyShow.smallThumbs)
				baseSize = 100;
			else
				baseSize = 75;
			columnCount = 2;
		}
		baseSize *= FlickrImage.scale;
		int colwidth = baseSize;
		if (parent.getWidth() > 0) {
			// Fit whole columns into the parent, then widen them to fill it, minus 2 for the
			// 1-pixel side margins. Example: width 720 and base 230 give 3 columns of 240, so 238.
			// A parent narrower than one column gets one column of its width.
			colwidth = parent.getWidth() / Math.max(1, parent.getWidth() / colwidth) - 2;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sourceView
				.getLayoutParams();
		lp.width = colwidth;
		// Height is two thirds of the width by default and equals the width when columnCount is 2;
		// a width of 238 gives a height of 158.
		lp.height = (colwidth * 2) / columnCount;
		lp.bottomMargin = 1;
		lp.topMargin = 1;
		lp.rightMargin = 1;
		lp.leftMargin = 1;
		sourceView.setLayoutParams(lp);
		sourceView.setPadding(0, 0, 0, 0);
		container.setLayoutParams(new AbsListView.LayoutParams(lp.width, lp.height));
		sourceView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		FlickrImage image = null;
		// The shown image leaves loadQueue and is marked visible, so neither kind of trimming
		// frees it while it is on screen.
		if (imageList.size() > position) {
			image = imageList.get(position);
			if (image != null) {
				loadQueue.remove(image);
				image.visible = true;
				image.touch();
			}
		}
		if (image != null && image.bitmap != null) {
			sourceView.setImageBitmap(image.bitmap);
		} else {
			sourceView.setImageResource(R.drawable.empty);
			// With no bitmap yet, the placeholder stays and, if network use is allowed, the image
			// is queued and the loader started.
			if (image != null && DailyShow.isNetworkAllowed()) {
				ImageLoader.enqueue(image);
				ImageLoader.processQueue();
			}
		}
		// The check mark shows only in selection mode for a selected image; a null image is never
		// in selectedImages, so its mark is hidden.
		if (selectionMode && selectedImages.contains(image))
			container.findViewById(R.id.check).setVisibility(View.VISIBLE);
		else
			container.findViewById(R.id.check).setVisibility(View.GONE);
		return container;
	}
}
