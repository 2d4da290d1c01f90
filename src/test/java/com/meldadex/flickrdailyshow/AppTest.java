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
import stubs.StartApp;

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
		waitForLoads();
	}

	// until no app thread runs and the main looper holds no message that is due, which a thread
	// that just ended may have posted (a finished neighbour load starts a preload)
	protected static void waitForLoads() throws Exception {
		// Both must hold at once: no app thread runs, and nothing due waits on the main looper.
		StartApp.waitFor(() -> !appThreadsRunning() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	static boolean appThreadsRunning() {
		// A thread counts if any frame of its stack is in an app class. The calling thread is
		// skipped, as it runs test code in the app's package.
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
