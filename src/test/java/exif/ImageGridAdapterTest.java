/*
 * Tests the photo-list adapter on a main activity built through Robolectric. list builds a
 * response of n photos with ids 0 to n-1, in the shape the adapter parses. The tests cover parsing
 * and batches of 500, cell views, and the trimming of cached bitmaps. The list, load queue, cache
 * limit and memory counter are static, so tests set them directly.
 */
package exif;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.meldadex.flickrdailyshow.AppTest;
import com.meldadex.flickrdailyshow.DailyShow;
import com.meldadex.flickrdailyshow.FlickrImage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageGridAdapterTest extends AppTest {
	static String list(int n) {
		StringBuilder sb = new StringBuilder("{\"photos\":{\"photo\":[");
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "" : ",").append("{\"id\":\"" + i
					+ "\",\"secret\":\"s\",\"server\":\"1\",\"owner\":\"o\",\"title\":\"t\"}");
		}
		return sb.append("]},\"stat\":\"ok\"}").toString();
	}

	// the main screen's own list fetch and thumbnail loads end first, as they replace the parsed
	// list and add to the memory in use
	ImageGridAdapter adapter() throws Exception {
		ImageGridAdapter adapter = new ImageGridAdapter(Robolectric.buildActivity(DailyShow.class).create().get());
		waitForLoads();
		return adapter;
	}

	@Test
	public void parsesListAndAddsBatchesOf500() throws Exception {
		ImageGridAdapter adapter = adapter();
		// An empty photo array gives false, while a list of 1200 is accepted.
		assertFalse(adapter.parseImages("{\"photos\":{\"photo\":[]},\"stat\":\"ok\"}"));
		assertTrue(adapter.parseImages(list(1200)));
		// text that is no list keeps the earlier one
		assertTrue(adapter.parseImages("<html>"));
		assertEquals(1200, adapter.parsedCount());
		// After reset 500 are shown; the first loadNextBatch brings 1000, the second 1200, and the
		// third finds nothing left.
		adapter.reset();
		assertEquals(500, ImageGridAdapter.countImages());
		adapter.loadNextBatch();
		adapter.loadNextBatch();
		adapter.loadNextBatch();
		assertEquals(1200, ImageGridAdapter.countImages());
		assertEquals(1100, ImageGridAdapter.imageList.get(1100).position);
		assertEquals("1100", ImageGridAdapter.imageList.get(1100).id);
	}

	// a cell kept from a longer list, and a parent narrower than one column
	@Test
	public void cellsFitShorterListAndNarrowParent() throws Exception {
		ImageGridAdapter adapter = adapter();
		FrameLayout parent = new FrameLayout(DailyShow.activity);
		View cell = adapter.getView(3, null, parent);
		assertTrue(adapter.parseImages(list(2)));
		adapter.reset();
		// The cell made for position 3 of the older list is reused as is for position 0 of the
		// two-photo list.
		assertSame(cell, adapter.getView(0, cell, parent));
		parent.layout(0, 0, 100, 100);
		// The 100-pixel parent is narrower than one column, and the cell comes out 98 pixels wide.
		assertEquals(98, adapter.getView(1, null, parent).getLayoutParams().width);
	}

	@Test
	public void trimsHiddenImagesOldestFirst() throws Exception {
		adapter();
		ImageGridAdapter.imageList.clear();
		FlickrImage.memoryUsage.set(0);
		FlickrImage[] images = new FlickrImage[3];
		for (int i = 0; i < 3; i++) {
			images[i] = new FlickrImage();
			images[i].setBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), null);
			ImageGridAdapter.imageList.add(images[i]);
			ImageGridAdapter.loadQueue.add(images[i]);
		}
		// Each 10x10 ARGB_8888 bitmap is 10*10*4 = 400 bytes, so this limit leaves room for one:
		// the trim releases the first two queued and keeps the last.
		ImageGridAdapter.cacheLimit = 400;
		ImageGridAdapter.trimCache(false);
		assertNull(images[0].bitmap);
		assertNull(images[1].bitmap);
		assertNotNull(images[2].bitmap);
		images[2].visible = true;
		images[0].setBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), null);
		// images[2] is now marked visible and images[0] has a bitmap again; this trim releases the
		// hidden one and keeps the visible one.
		ImageGridAdapter.trimCache(true);
		assertNull(images[0].bitmap);
		assertNotNull(images[2].bitmap);
	}
}
