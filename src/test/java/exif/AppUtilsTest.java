package exif;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.meldadex.flickrdailyshow.AppTest;
import com.meldadex.flickrdailyshow.DailyShow;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.FlickrStandIn;
import stubs.StartApp;

public class AppUtilsTest extends AppTest {
	static final File DIR = FlickrStandIn.updateDir;
	static final String P = "Rotate the screen to fit each picture?", U = "The app has been updated.",
			N = "A newer version is available.", L = "You have the latest version.";
	/**
	 * Three days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259200000.
	 */
	static final long DAYS3 = 259200000;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	SharedPreferences p;

	@Before
	public void clear() {
		FlickrStandIn.reports.clear();
	}

	@After
	public void restore() {
		FlickrStandIn.updateDir = DIR;
	}

	// publishes version v
	void ver(String v) throws Exception {
		File f = new File(tmp.getRoot(), "android/FlickrDailyShow.ver");
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), v + "\n");
		FlickrStandIn.updateDir = tmp.getRoot();
	}

	void start() throws Exception {
		DailyShow a = Robolectric.buildActivity(DailyShow.class).setup().get();
		p = PreferenceManager.getDefaultSharedPreferences(a);
		done();
	}

	// waits until the check's thread has ended
	static void done() throws Exception {
		// The check runs on a Thread subclass whose class name begins with exif.AppUtils, so no
		// such live thread means the check has ended; waitFor idles the main looper meanwhile,
		// letting its dialog show.
		StartApp.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("exif.AppUtils")));
	}

	static void check(boolean force) throws Exception {
		AppUtils.checkForUpdates(force);
		done();
	}

	// messages of the dialogs shown so far
	static List<String> msgs() {
		List<String> l = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			l.add("" + shadowOf((AlertDialog) d).getMessage());
		return l;
	}

	@Test
	public void newerVersionShownAndReported() throws Exception {
		ver("2");
		start();
		// first start: version changed, then the newer one; no check time kept
		assertEquals(asList(P, U, N), msgs());
		// The stored code is 1 while the published file says 2, which is why the newer-version
		// message follows the updated one.
		assertEquals(1, p.getInt("versionCode", 0));
		assertFalse(p.contains("uptime"));
		assertTrue(FlickrStandIn.reports.get(0).contains("vcode=1"));
		// same version: check time stored, no message, report not sent again
		ver("1");
		check(false);
		assertTrue(p.getLong("uptime", 0) > System.currentTimeMillis() - 60000);
		// Still three dialogs: an unforced check that finds the same version shows nothing.
		assertEquals(3, msgs().size());
		assertEquals(1, FlickrStandIn.reports.size());
	}

	@Test
	public void checkRules() throws Exception {
		start();
		ver("2");
		// checked within 3 days: no fetch
		p.edit().putLong("uptime", System.currentTimeMillis() - DAYS3 + 60000).commit();
		check(false);
		assertEquals(asList(P, U), msgs());
		// forced: fetched, none newer
		ver("1");
		check(true);
		assertEquals(asList(P, U, L), msgs());
		// failed fetch: nothing changes
		ver("2");
		p.edit().remove("uptime").commit();
		FlickrStandIn.offline = true;
		check(false);
		assertEquals(3, msgs().size());
		assertFalse(p.contains("uptime"));
		// over 3 days ago: fetched again
		FlickrStandIn.offline = false;
		p.edit().putLong("uptime", System.currentTimeMillis() - DAYS3 - 60000).commit();
		check(false);
		assertEquals(asList(P, U, L, N), msgs());
	}

	@Test
	public void helpers() throws Exception {
		// Each character becomes its code in upper-case hex: 'J' is 0x4A and 'z' is 0x7A.
		assertEquals("4A7A", AppUtils.toHex("Jz"));
		// odd last digit ignored, non-hex throws
		assertEquals("Jz", AppUtils.fromHex("4a7a0"));
		try {
			AppUtils.fromHex("zz");
			fail();
		} catch (NumberFormatException e) {
		}
		Locale l = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
		// zh-Hans-CN gives language zh and country CN joined by an underscore, without the script;
		// true asks for the language alone.
		assertEquals("zh_CN", AppUtils.getLocale(false));
		assertEquals("zh", AppUtils.getLocale(true));
		assertTrue(AppUtils.isChineseRegion(null, false));
		// The default locale is process-wide, so it is put back before later assertions and tests.
		Locale.setDefault(l);
		File f = tmp.newFile(), g = new File(f + "2");
		Files.writeString(f.toPath(), "x");
		assertTrue(AppUtils.copyFile(f.getPath(), g.getPath()));
		assertEquals("x", Files.readString(g.toPath()));
		// A source that does not exist gives false rather than an exception.
		assertFalse(AppUtils.copyFile(f + "3", g.getPath()));
		// inherited method found; a missing one throws
		assertTrue(AppUtils.hasMethod(String.class, "getClass"));
		try {
			AppUtils.hasMethod(String.class, "x");
			fail();
		} catch (NoSuchMethodException e) {
		}
	}
}
