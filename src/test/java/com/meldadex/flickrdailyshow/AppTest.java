package com.meldadex.flickrdailyshow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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

	@After
	public void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
