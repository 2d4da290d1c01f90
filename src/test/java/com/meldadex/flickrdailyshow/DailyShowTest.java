/*
 * Drives the grid screen of DailyShow: each test starts it through StartApp or builds it directly,
 * then checks the photo list, selection mode, the orientation prompt with the settings menu, and
 * the status line after a failed list fetch. Loads run on other threads, so checks that depend on
 * them first wait with StartApp.waitFor.
 */
package com.meldadex.flickrdailyshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.TextView;

import exif.ImageGridAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.FlickrStandIn;
import stubs.StartApp;

public class DailyShowTest extends AppTest {
	@Test
	public void gridShowsPhotosAndTapOpensViewer() throws Exception {
		DailyShow main = StartApp.startMain();
		// Four photos come from the list that FlickrStandIn serves, and the first of them is
		// titled Red Harbour.
		assertEquals(4, ImageGridAdapter.imageList.size());
		assertEquals("Red Harbour", ImageGridAdapter.imageList.get(0).title);
		GridView grid = (GridView) main.findViewById(R.id.grid);
		// A drawable on the first cell shows that its grid thumbnail was loaded and bound.
		assertNotNull(((android.widget.ImageView) grid.getChildAt(0).findViewById(R.id.image))
				.getDrawable());
		// Opening at index 2 records the start index and loads that photo at full size, which is
		// 800 px wide.
		ViewActivity viewer = StartApp.openViewer(main, 2);
		assertEquals(2, ImageGridAdapter.startIndex);
		assertEquals("Blue Lagoon by Cleo Tester", viewer.titleView.getText().toString());
		assertEquals(800, ImageGridAdapter.imageList.get(2).bitmap.getWidth());
	}

	@Test
	public void longPressSelectsAndTapThenToggles() throws Exception {
		DailyShow main = StartApp.startMain();
		GridView grid = (GridView) main.findViewById(R.id.grid);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
		// The check mark shows only after the grid redraws, so the test waits for it before
		// asserting.
		StartApp.waitFor(() -> grid.getChildAt(1).findViewById(R.id.check).isShown());
		assertTrue(ImageGridAdapter.selectionMode);
		assertTrue(grid.getChildAt(1).findViewById(R.id.check).isShown());
		// in selection mode a tap toggles instead of opening the viewer
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		// No started activity means the tap did not open the viewer, and after it selection mode
		// is off.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(ImageGridAdapter.selectionMode);
	}

	@Test
	public void firstStartAsksOrientationOnceAndMenuOpensSettings() throws Exception {
		DailyShow main = StartApp.startMain();
		AlertDialog dialog = null;
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			// The prompt is found by its message among all shown dialogs, so other dialogs do not
			// matter; if none matches, dialog stays null and the click below throws.
			if (shadowOf((AlertDialog) shown).getMessage().equals(main.getString(R.string.rotate_prompt))) {
				dialog = (AlertDialog) shown;
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StartApp.waitFor(() -> "a".equals(DailyShow.screenOrientation));
		assertEquals("a", DailyShow.screenOrientation);
		ShadowDialog.reset();
		// A second start must not ask again and must keep the answer "a".
		Robolectric.buildActivity(DailyShow.class).setup();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals("a", DailyShow.screenOrientation);
		shadowOf(main).clickMenuItem(R.id.settings);
		assertEquals(Settings.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedFetchSaysSo() throws Exception {
		// With FlickrStandIn offline the list fetch fails, so the status leaves the loading text
		// and must then read the failure text.
		FlickrStandIn.offline = true;
		DailyShow main = Robolectric.buildActivity(DailyShow.class).setup().get();
		TextView status = (TextView) main.findViewById(R.id.status);
		StartApp.waitFor(() -> !status.getText().equals(main.getString(R.string.loading_list)));
		assertEquals(main.getString(R.string.fetch_list_failed), status.getText().toString());
	}
}
