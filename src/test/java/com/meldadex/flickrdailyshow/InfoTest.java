package com.meldadex.flickrdailyshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;

import exif.ExifTag;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FlickrStandIn;
import stubs.StartApp;

// job 11: Exif info and detailed info, and the failures of all fetches
public class InfoTest extends AppTest {
	ViewActivity viewer;

	// clicks the action button and returns the text of the dialog that follows
	String show(int id) throws Exception {
		// The viewer opens on first use and is reused for later calls in the same test.
		if (viewer == null) viewer = StartApp.openViewer(StartApp.startMain(), 0);
		// The wait below ignores any dialog that was already showing before the click.
		android.app.AlertDialog prev = ShadowAlertDialog.getLatestAlertDialog();
		viewer.findViewById(id).performClick();
		return shadowOf(SaveShareTest.dialog(prev)).getMessage().toString();
	}

	static String tag(String name, String value) {
		ExifTag t = new ExifTag();
		t.setName(name);
		t.setValue(value);
		// The tag's index is prefixed, so the expected strings also check it.
		return t.index + t.toString();
	}

	// one method: ExifTag keeps Chinese labels once set, so English comes first
	@Test
	public void exif() throws Exception {
		assertEquals("Artist: Ann Example\nMake: Canon\nModel: Canon EOS 5D Mark II\nFocal Length: 50 mm\n"
				+ "Aperture: f/8.0\nExposure: 1/125 sec\nISO Speed: 100\nExposure Program: Aperture priority\n"
				+ "Flash: Flash did not fire\n", show(R.id.view_exif_info));
		Locale l = Locale.getDefault();
		try {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			assertTrue(show(R.id.view_exif_info).contains("作者: Ann Example\n制造厂商: Canon\n相机型号: Canon EOS 5D Mark II\n"));
			// zh_TW traditional, other zh simplified; names and values trimmed, values that are labels translated
			Locale.setDefault(Locale.TRADITIONAL_CHINESE);
			// initLocale is called again after each setDefault, so ExifTag picks up the new
			// locale.
			ExifTag.initLocale();
			assertEquals("1<font color=\"#FFFFFF\">製造廠商</font>: Canon<br/>", tag(" Make ", "Canon"));
			Locale.setDefault(Locale.CHINESE);
			ExifTag.initLocale();
			assertEquals("11<font color=\"#FFFFFF\">闪光灯</font>: 自动<br/>", tag("Flash", " Auto"));
			assertEquals("65535<font color=\"#FFFFFF\">镜头型号</font>: x<br/>", tag("Lens Model", "x"));
		} finally {
			// The default locale is JVM-wide and must be restored even when an assert fails.
			Locale.setDefault(l);
		}
		// one tag per name and value
		ExifTag a = new ExifTag(), b = new ExifTag();
		a.setName("Make");
		a.setValue("Canon");
		b.setName("Make");
		b.setValue(" Canon");
		// Surrounding spaces in the value do not count.
		assertTrue(a.matches(b));
		b.setValue("Nikon");
		assertFalse(a.matches(b));
	}

	@Test
	public void detailInfo() throws Exception {
		String s = show(R.id.detail_info);
		// The view count and the posted and update dates are matched by pattern rather than exact
		// text.
		assertTrue(s, s.matches("Title: Red Harbour\nAuthor: Ann Example\nViews: [1-9]\\d*\nDate taken: 2023-06-14 18:42:07\n"
				+ "Date posted: \\w+ \\d+, 20\\d\\d\\D.+\nLast update: \\w+ \\d+, 20\\d\\d\\D.+\nTags: harbour boat sunset \n"
				+ "Description: Evening light over the red harbour.\n"));
	}

	@Test
	public void failures() throws Exception {
		viewer = StartApp.openViewer(StartApp.startMain(), 0);
		FlickrStandIn.offline = true;
		assertEquals("Cannot get Exif info", show(R.id.view_exif_info));
		assertEquals("Cannot get image info", show(R.id.detail_info));
		// With "l", save fetches the size list, which fails while offline.
		DailyShow.downloadImageSize = "l";
		assertEquals("Fetching sizes failed", show(R.id.save));
	}
}
