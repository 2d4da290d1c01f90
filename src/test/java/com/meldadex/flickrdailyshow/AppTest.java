package com.meldadex.flickrdailyshow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.FlickrStandIn;

/**
 * The tests' common setup: the app under Robolectric against the running stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	@Before
	public void startStandIn() {
		FlickrStandIn.offline = false;
		FlickrStandIn.start();
	}

	// the app's loader and preload threads end before the next test's app starts, as they write
	// into the cache folder that the settings name at the time
	@After
	public void settle() throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!appThreadsRunning()) {
				return;
			}
			Thread.sleep(50);
		}
	}

	static boolean appThreadsRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : e.getValue()) {
				String name = f.getClassName();
				if (e.getKey() != Thread.currentThread()
						&& (name.startsWith("exif.") || name.startsWith("com.meldadex."))) {
					return true;
				}
			}
		}
		return false;
	}
}
