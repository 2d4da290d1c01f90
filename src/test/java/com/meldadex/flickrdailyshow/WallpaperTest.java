/*
 * Runs the whole set-wallpaper path under Robolectric. The viewer opens on the first grid picture
 * and its wallpaper button is tapped. The cropper is then built from the intent the viewer
 * started, and the test checks the toast, that the cropper finishes and the bitmap handed to the
 * wallpaper manager. A second test checks the crop-frame arithmetic on its own.
 */
package com.meldadex.flickrdailyshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.meldadex.imagecropper.CropImage;

import exif.ImageGridAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.StartApp;

public class WallpaperTest extends AppTest {
	@Test
	public void setWallpaper() throws Exception {
		// 5301, red with a white circle
		ViewActivity viewer = StartApp.openViewer(StartApp.startMain(), 0);
		// the neighbours' loads end first: a late one would load the released picture again
		waitForLoads();
		viewer.findViewById(R.id.set_wallpaper).performClick();
		StartApp.waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent intent = shadowOf(viewer).getNextStartedActivity();
		assertNull(viewer.images[1].bitmap);
		// The intent carries an index into the adapter's static list, not a photo id, so the id is
		// read from that list.
		assertEquals("5301", ImageGridAdapter.imageList.get(intent.getIntExtra("id", -1)).id);
		CropImage crop = Robolectric.buildActivity(CropImage.class, intent).setup().get();
		crop.findViewById(R.id.save).performClick();
		StartApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(viewer.getString(R.string.wallpaper_is_set), ShadowToast.getTextOfLatestToast());
		assertTrue(crop.isFinishing());
		Bitmap w = shadowOf(WallpaperManager.getInstance(crop)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(2 * viewer.getResources().getDisplayMetrics().widthPixels, w.getWidth());
		assertEquals(viewer.getResources().getDisplayMetrics().heightPixels, w.getHeight());
		// The corner pixel must read as red and the centre pixel as white, with margins of 180 and
		// 90 to allow for scaling blur.
		int c = w.getPixel(5, 5);
		assertTrue(Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90);
		c = w.getPixel(w.getWidth() / 2, w.getHeight() / 2);
		assertTrue(Color.red(c) > 180 && Color.green(c) > 180 && Color.blue(c) > 180);
	}

	/**
	 * cropFrame takes the picture's width and height, the aspect's two terms and a centre point.
	 * For 1024x600 at 4:3 the frame is 600 tall and 600*4/3 = 800 wide, so centred on x 512 it
	 * runs from 512-400 = 112 to 912.
	 */
	@Test
	public void cropFrame() {
		// wider picture: full height, centred
		assertEquals(new Rect(112, 0, 912, 600), CropImage.cropFrame(1024, 600, 4, 3, 512, 300));
		// taller picture: full width; pushed back inside at both ends
		assertEquals(new Rect(0, 0, 600, 450), CropImage.cropFrame(600, 1000, 4, 3, -50, 10));
		// A 450-tall frame centred on y 2000 would end at 2225, so it is moved up to end at 1000
		// and start at 550; the x of 900 plays no part, as the frame is full width.
		assertEquals(new Rect(0, 550, 600, 1000), CropImage.cropFrame(600, 1000, 4, 3, 900, 2000));
		// no aspect: the whole picture
		assertEquals(new Rect(0, 0, 600, 1000), CropImage.cropFrame(600, 1000, 0, 3, 0, 0));
	}
}
