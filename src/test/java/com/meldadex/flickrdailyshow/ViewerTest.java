/*
 * Drives ViewActivity through its ViewPager with built MotionEvents and KeyEvents, finding pages
 * by the view id c + d, where d is the offset from the start position c. Each test opens the
 * viewer on grid index 0 through open, which also keeps the pager and the zoom view of the page on
 * screen. Helpers read page titles and progress texts, and watch appends each text the progress
 * line shows to log. Loads run on threads, so checks wait with waitFor or waitMs before asserting.
 */
package com.meldadex.flickrdailyshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StartApp.waitFor;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.*;
import android.view.*;
import android.widget.*;
import androidx.viewpager.widget.ViewPager;
import exif.ImageGridAdapter;
import exif.ImageLoader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import stubs.FlickrStandIn;
import stubs.StartApp;

/** The viewer (jobs 3-7): browse, controls, zoom and pan, slideshow, action menu. */
public class ViewerTest extends AppTest {
	ViewActivity v;
	ViewPager pager;
	ZoomImageView z;
	ListView list;
	String log = "";
	/**
	 * The pager position the viewer opens at; the tests assert currentIndex equals c before any
	 * paging.
	 */
	int c = 1073741823;

	void open(DailyShow main) throws Exception {
		v = StartApp.openViewer(main, 0);
		pager = v.findViewById(R.id.viewPager);
		// z is zoomViews[1], which the tests treat as the view of the picture on screen.
		z = v.zoomViews[1];
	}

	View page(int d) {
		return v.findViewById(c + d);
	}

	boolean shown(int d) {
		// A page counts as shown once its downloading overlay is gone; a page not built yet is not
		// shown.
		return page(d) != null && page(d).findViewById(R.id.downloading).getVisibility() == View.GONE;
	}

	String text(int d, int id) {
		return ((TextView) page(d).findViewById(id)).getText().toString();
	}

	String title() {
		return v.titleView.getText().toString();
	}

	void click(int id) {
		v.findViewById(id).performClick();
	}

	// logs the texts of page d's progress line
	void watch(int d) {
		((TextView) page(d).findViewById(R.id.download_info)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
			public void onTextChanged(CharSequence s, int a, int b, int n) {
				// Each change appends the whole new text and a bar, so three updates leave three
				// bar-ended entries.
				log += s + "|";
			}
			public void afterTextChanged(Editable s) {}
		});
	}

	// waits ms or until stop holds
	static void waitMs(long ms, BooleanSupplier stop) throws Exception {
		long t = System.currentTimeMillis();
		// Ends after ms whether or not stop holds; callers then assert that stop did not happen.
		waitFor(() -> System.currentTimeMillis() - t > ms || stop.getAsBoolean());
	}

	// an event of one or two fingers at y 200, time t
	void touch(int a, long t, float... x) {
		int n = x.length;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] q = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			q[i] = new MotionEvent.PointerCoords();
			q[i].x = x[i];
			q[i].y = 200;
		}
		// Down time 0, event time t, action a (0 down, 1 up, 2 move, 0x105 and 0x106 a second
		// finger down and up), n pointers, precision 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, t, a, n, p, q, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void tap(float x) {
		touch(0, 0, x);
		// Down then up at the same time and place, so it is a tap with no move.
		touch(1, 0, x);
	}

	// a drag from 200 to 150 in 20 ms, then the fling's frames
	void swipe() {
		touch(0, 0, 200);
		touch(2, 10, 175);
		touch(1, 20, 150);
		// Moving the clock on by 5 s and idling the main looper runs every frame of the fling at
		// once.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void key(int action, int code) {
		v.dispatchKeyEvent(new KeyEvent(action, code));
	}

	// the popup's rows: icons and texts
	String menu() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Object g = WindowManagerGlobal.getInstance();
		Field f = g.getClass().getDeclaredField("mViews");
		f.setAccessible(true);
		List<?> views = (List<?>) f.get(g);
		// The popup is the last view added to WindowManagerGlobal's private mViews list, read
		// through reflection.
		return walk((View) views.get(views.size() - 1));
	}

	String walk(View w) {
		String s = "";
		// The last ListView met is kept so the tests can click the popup's rows.
		if (w instanceof ListView) list = (ListView) w;
		if (w instanceof ImageView && w.isShown() && ((ImageView) w).getDrawable() != null) s = "icon,";
		if (w instanceof TextView && w.isShown()) s = ((TextView) w).getText() + ",";
		for (int i = 0; w instanceof ViewGroup && i < ((ViewGroup) w).getChildCount(); i++)
			s += walk(((ViewGroup) w).getChildAt(i));
		return s;
	}

	@Test
	public void browse() throws Exception {
		DailyShow main = StartApp.startMain();
		// With preloading off, a neighbour loads only when it is paged to.
		DailyShow.autoLoadImage = false;
		open(main);
		// no preloading when it is off
		assertFalse(shown(1) || shown(-1));
		watch(-1);
		// back past the start: the last photo
		pager.setCurrentItem(c - 1);
		waitFor(() -> shown(-1));
		assertEquals("Yellow Field", text(-1, R.id.title));
		assertNotEquals("", text(-1, R.id.tip));
		assertTrue(page(-1).findViewById(R.id.thumb).isShown());
		// The log must hold a percent entry, with or without the Thumbnail prefix, before any
		// later entries.
		assertTrue(log, log.matches("(.*\\|)?(Thumbnail - )?\\d+%\\|.*"));
		assertNotNull(v.zoomViews[1].getDrawable());
		assertEquals("Yellow Field by Dan Demo", title());
		// the loader's guard: one download however often asked
		log = "";
		watch(-2);
		// The second call returns at once while the first is still in ImageLoader's loading set,
		// so "Decoding" appears once and split gives 2 parts.
		ImageLoader.load(v.images[0], false);
		ImageLoader.load(v.images[0], false);
		waitFor(() -> shown(-2));
		assertEquals(log, 2, log.split("Decoding").length);
		FlickrStandIn.offline = true;
		// Offline before paging three back, so page -3's load cannot succeed.
		pager.setCurrentItem(c - 3);
		View r = page(-3).findViewById(R.id.retry);
		waitFor(() -> r.isShown());
		// Without a Wi-Fi connection the page first reports none; once a connected type 1 (Wi-Fi)
		// network is set, retry downloads and fails while still offline.
		assertEquals("No Wi-Fi available", text(-3, R.id.download_info));
		shadowOf(v.getSystemService(ConnectivityManager.class)).setNetworkInfo(1,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, true));
		r.performClick();
		waitFor(() -> r.isShown());
		assertEquals("Downloading the picture failed", text(-3, R.id.download_info));
		FlickrStandIn.offline = false;
		// Back online, retry loads and shows the page.
		r.performClick();
		waitFor(() -> shown(-3));
		assertNotNull(v.zoomViews[1].getDrawable());
	}

	@Test
	public void controls() throws Exception {
		// Cleared so the first viewer start shows the touch hint.
		ViewActivity.hintShown = false;
		open(StartApp.startMain());
		assertEquals("Touch the screen to show the controls", ShadowToast.getTextOfLatestToast());
		// the next photo preloads
		waitFor(() -> shown(1));
		assertTrue(shown(1));
		// A tap at x 100 shows header and footer together, and the next tap hides both.
		tap(100);
		waitFor(() -> v.headerView.isShown());
		assertTrue(v.footerView.isShown());
		assertEquals("Red Harbour by Ann Example", title());
		tap(100);
		waitFor(() -> !v.headerView.isShown());
		assertFalse(v.footerView.isShown());
		// a tap's velocity tracker goes back to the pool: the next touch leaves it to its new owner
		VelocityTracker t = VelocityTracker.obtain();
		t.addMovement(MotionEvent.obtain(0, 0, 2, 0, 200, 0));
		t.addMovement(MotionEvent.obtain(0, 100, 2, 100, 200, 0));
		touch(0, 200, 100);
		touch(1, 200, 100);
		// Moves from x 0 to 100 over 100 ms give 1000 px per second, within 10.
		t.computeCurrentVelocity(1000);
		assertEquals(1000, t.getXVelocity(), 10);
		// the hint shows once
		ShadowToast.reset();
		// Paging to the next photo must not show the hint again.
		pager.setCurrentItem(c + 1);
		waitFor(() -> title().startsWith("Green"));
		assertEquals(0, ShadowToast.shownToastCount());
		click(R.id.back);
		assertTrue(v.isFinishing());
	}

	// two photos: each shows on two pages, and paging keeps the one on screen
	@Test
	public void twoPhotos() throws Exception {
		DailyShow main = StartApp.startMain();
		// Removing items 2 and 3 of the shared list leaves two photos before the viewer opens.
		ImageGridAdapter.imageList.subList(2, 4).clear();
		open(main);
		pager.setCurrentItem(c + 1);
		// Waits for every app thread and due main-looper message, so both pages have loaded before
		// page 1 is checked.
		waitForLoads();
		assertTrue(text(1, R.id.title).startsWith("Green"));
		assertTrue(shown(1));
		assertNotNull(((ImageView) page(1).findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void zoomAndPan() throws Exception {
		DailyShow main = StartApp.startMain();
		DailyShow.orientationPrompted = true;
		// With the prompt done and mode "a", the viewer sets orientation from each picture's
		// shape: 6 is sensor landscape and 1 is portrait.
		DailyShow.screenOrientation = "a";
		open(main);
		// a landscape picture: sensor landscape
		assertEquals(6, v.getRequestedOrientation());
		click(R.id.zoom_in);
		// From the fit of 0.4, one zoom-in gives 0.6.
		assertEquals(0.6f, z.zoomRatio, 1e-4);
		// the Back key unzooms and stays
		key(1, KeyEvent.KEYCODE_BACK);
		assertFalse(z.isZoomed() || v.isFinishing());
		// within 5 and 0.4 (fit)
		for (int i = 0; i < 10; i++) click(R.id.zoom_in);
		assertEquals(5f, z.zoomRatio, 0);
		// A configuration change resets the zoom to the fit.
		v.onConfigurationChanged(v.getResources().getConfiguration());
		assertFalse(z.isZoomed());
		click(R.id.zoom_in);
		// One step in and three out bottom out at the fit 0.4 and go no lower.
		for (int i = 0; i < 3; i++) click(R.id.zoom_out);
		assertEquals(0.4f, z.zoomRatio, 0);
		// double tap: twice the fit, the point stays; again: back
		tap(60);
		tap(60);
		// Twice the fit 0.4 is 0.8; with left 0 at fit, x 60 is picture x 150, and 150 × 0.8 − 60
		// = 60 puts it back under the finger.
		assertEquals(0.8f, z.zoomRatio, 1e-4);
		assertEquals(-60, z.left, 1e-3);
		tap(60);
		tap(60);
		assertFalse(z.isZoomed());
		// pinch to twice the distance about x 160
		touch(0, 0, 110);
		// A second finger goes down at 210, so the fingers are 100 apart about 160; moving to 60
		// and 260 doubles that to 200, so zoom is 0.8 and left = 160 − (160 / 0.4) × 0.8 = −160.
		touch(0x105, 0, 110, 210);
		touch(2, 10, 60, 260);
		touch(0x106, 20, 60, 260);
		touch(1, 20, 60);
		assertEquals(0.8f, z.zoomRatio, 1e-4);
		assertEquals(-160, z.left, 1e-3);
		// a slow drag pans
		touch(0, 0, 200);
		touch(2, 1000, 150);
		touch(1, 2000, 150);
		// A 50 px drag over 2 s is too slow to fling, so left moves only from -160 to -210.
		assertEquals(-210, z.left, 1e-3);
		key(0, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(1, KeyEvent.KEYCODE_DPAD_RIGHT);
		// One right key press pans by 64 px, from -210 to -274.
		assertEquals(-274, z.left, 1e-3);
		// a fling runs to the edge, without paging
		swipe();
		// The fling stops at the edge, -320, and the pager stays on c.
		assertEquals(-320, z.left, 1e-3);
		assertEquals(c, v.currentIndex);
		// at the edge it pages; the portrait picture turns the screen
		swipe();
		assertEquals(c + 1, v.currentIndex);
		// The next photo is portrait, so after it loads the requested orientation becomes 1.
		waitFor(() -> v.getRequestedOrientation() == 1);
		assertEquals(1, v.getRequestedOrientation());
	}

	@Test
	public void slideshow() throws Exception {
		DailyShow main = StartApp.startMain();
		DailyShow.autoLoadImage = false;
		// The toast below shows this delay of 10 as 1 s per picture.
		DailyShow.slideshowDelay = 10;
		open(main);
		// Offline with preloading off, the next picture cannot load, so the show has to hold.
		FlickrStandIn.offline = true;
		click(R.id.play);
		assertEquals("Slideshow started, 1 s per picture, screen kept on", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(View.GONE, v.playButton.getVisibility());
		// not while the next picture can't be shown
		waitMs(1500, () -> v.currentIndex != c);
		assertEquals(c, v.currentIndex);
		FlickrStandIn.offline = false;
		// Back online, the show moves on once the next picture has loaded.
		waitFor(() -> v.currentIndex == c + 1);
		assertTrue(shown(1));
		// the delay counts from the picture on screen
		waitMs(700, () -> v.currentIndex != c + 1);
		assertEquals(c + 1, v.currentIndex);
		waitFor(() -> v.currentIndex == c + 2);
		assertEquals(c + 2, v.currentIndex);
		click(R.id.stop);
		assertEquals("Slideshow stopped", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// After stop, no paging may happen within 1.5 s.
		waitMs(1500, () -> v.currentIndex != c + 2);
		assertEquals(c + 2, v.currentIndex);
	}

	@Test
	@Config(qualifiers = "w720dp")
	public void actionMenu() throws Exception {
		// The w720dp qualifier gives a 720 px wide screen, which decides how many action buttons
		// fit.
		DailyShow main = StartApp.startMain();
		DailyShow.keepScreenOn = false;
		open(main);
		// A MENU key up opens the action popup, whose first row plays or stops the slideshow.
		key(1, KeyEvent.KEYCODE_MENU);
		String s = menu();
		assertTrue(s, s.startsWith("icon,Play slideshow,icon,Save,"));
		// Nine parts when split on "icon" means eight rows with icons.
		assertEquals(s, 9, s.split("icon").length);
		list.performItemClick(null, 0, 0);
		assertEquals("Slideshow started, 5 s per picture", ShadowToast.getTextOfLatestToast());
		// With keepScreenOn off no wake lock is taken, and the toast leaves out the screen-kept-on
		// clause.
		assertNull(ShadowPowerManager.getLatestWakeLock());
		click(R.id.action);
		s = menu();
		assertTrue(s, s.startsWith("icon,Stop slideshow,icon,Save,"));
		list.performItemClick(null, 0, 0);
		assertEquals("Slideshow stopped", ShadowToast.getTextOfLatestToast());
		// 720 px less 5 buttons of 88 leave room for 3 beside save
		tap(100);
		waitFor(() -> v.footerView.isShown());
		// Window focus makes the footer lay out its buttons; each one reads as 1 when visible and
		// 0 otherwise, in actionButtonIds order.
		v.onWindowFocusChanged(true);
		s = "";
		for (int id : v.actionButtonIds) s += v.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		assertEquals("1111000", s);
	}
}
