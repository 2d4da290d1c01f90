/*
 * Tests the viewer's save, size download, open-in-browser and share actions on photo 5301. open
 * starts the viewer at grid index 0, takes images[1] as the photo on screen and sets
 * DailyShow.downloadImageSize, which picks the save path: "c" writes the shown copy at once, "a"
 * asks first and "l" downloads the largest. Written files are compared byte for byte with the
 * cached picture.
 */
package com.meldadex.flickrdailyshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StartApp;

// jobs 8 and 9: save, download a size, view on Flickr, share
public class SaveShareTest extends AppTest {
	ViewActivity viewer;
	FlickrImage image;

	// the viewer on 5301 "Red Harbour" by Ann Example
	void open(String size) throws Exception {
		viewer = StartApp.openViewer(StartApp.startMain(), 0);
		image = viewer.images[1];
		DailyShow.downloadImageSize = size;
	}

	// the newest dialog after prev that is no progress dialog
	static AlertDialog dialog(AlertDialog prev) throws Exception {
		// Progress dialogs come and go during a fetch, so the wait skips them and also skips prev
		// itself.
		StartApp.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != prev && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static byte[] bytes(Object path) throws Exception {
		// path may be a File or a String, so it is turned into a path through toString.
		return Files.readAllBytes(new File(path.toString()).toPath());
	}

	@Test
	public void saveCurrent() throws Exception {
		open("c");
		viewer.findViewById(R.id.save).performClick();
		// With "c" there is no choice, so the save goes straight to savePath under the photo's
		// file name.
		File f = new File(DailyShow.savePath, image.fileName + ".jpg");
		assertArrayEquals(bytes(image.cachePath("c")), bytes(f));
		assertEquals("Picture saved to " + DailyShow.savePath, ShadowToast.getTextOfLatestToast());
		// the gallery scan
		assertEquals(Uri.fromFile(f), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
	}

	@Test
	public void saveSize() throws Exception {
		open("a");
		viewer.findViewById(R.id.save).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// In "a" mode the first row saves the shown copy, and its label names the shown size.
		assertEquals("[Save current image (Medium (800)), Select size]", Arrays.toString(shadowOf(ask).getItems()));
		shadowOf(ask).clickOnItem(1);
		// largest first, labels translated
		AlertDialog sizes = dialog(ask);
		assertEquals("[Original (1024 x 683), Large (1024 x 683), Medium 800 (800 x 534), Medium 640 (640 x 427), "
				+ "Small 320 (320 x 213), Small (240 x 160), Large square (150 x 150), Thumbnail (100 x 67), "
				+ "Square (75 x 75)]", Arrays.toString(shadowOf(sizes).getItems()));
		// Row 2 is Medium 800, so the target name takes the _c suffix and DownloadService is only
		// started, not run.
		shadowOf(sizes).clickOnItem(2);
		Intent in = shadowOf(viewer).getNextStartedService();
		String path = in.getStringExtra("file_path");
		assertEquals(new File(DailyShow.savePath, image.fileName + "_c.jpg").getPath(), path);
		assertEquals("Downloading Red Harbour", ShadowToast.getTextOfLatestToast());
		// The service is run by hand on the test thread with the same intent, so the file exists
		// when the next check reads it.
		Robolectric.buildIntentService(DownloadService.class, in).create().get().onHandleIntent(in);
		// the stand-in's 800 copy, as the viewer shows it
		assertArrayEquals(bytes(image.cachePath("c")), bytes(path));
		// "l" downloads the largest without asking
		DailyShow.downloadImageSize = "l";
		viewer.findViewById(R.id.save).performClick();
		StartApp.waitFor(() -> shadowOf(viewer).peekNextStartedService() != null);
		// Only the URL in the intent is checked: the original size ends in _o.jpg.
		assertTrue(shadowOf(viewer).getNextStartedService().getStringExtra("image_url").endsWith(image.fileName + "_o.jpg"));
	}

	@Test
	public void browserAndShare() throws Exception {
		open("c");
		// The chooser is taken before the browser click, as getNextStartedActivity hands out
		// started activities in order.
		viewer.findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		viewer.findViewById(R.id.view_on_flickr).performClick();
		Intent browser = shadowOf(viewer).getNextStartedActivity();
		String page = browser.getDataString();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page URL holds the owner id with @N00 and then the photo id.
		assertTrue(page, page.matches("https://www\\.flickr\\.com/photos/\\d+@N00/5301"));
		assertEquals("Share image", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text uses the same page URL that the browser intent opens.
		assertEquals("Red Harbour\nBy Ann Example\n" + page + "\nShared from Flickr Daily Show", send.getStringExtra(Intent.EXTRA_TEXT));
		File f = new File(DailyShow.appDataPath, "send.jpg");
		assertEquals(Uri.fromFile(f), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Share writes a copy of the cached picture to send.jpg in appDataPath and passes that
		// file's URI as the stream.
		assertArrayEquals(bytes(image.cachePath("c")), bytes(f));
	}
}
