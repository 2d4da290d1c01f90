package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.meldadex.flickrdailyshow.DailyShow;
import com.meldadex.flickrdailyshow.R;
import com.meldadex.flickrdailyshow.ViewActivity;

import exif.ImageGridAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays the Android host. Starts the stand-ins, launches DailyShow, taps
 * the second photo and writes both screens to target/screens/main.png and viewer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h800dp-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		FlickrStandIn.start();
		DailyShow main = startMain();
		screenshot(main, "main");
		screenshot(openViewer(main, 1), "viewer");
		FlickrStandIn.stop();
	}

	// DailyShow with the thumbnails in view shown
	public static DailyShow startMain() throws Exception {
		DailyShow main = Robolectric.buildActivity(DailyShow.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.grid);
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				boolean shown = grid.getChildCount() > 1;
				for (int i = 0; i < grid.getChildCount(); i++) {
					shown &= ImageGridAdapter.imageList.get(i).bitmap != null;
				}
				return shown;
			}
		});
		return main;
	}

	// taps the photo at position and waits for the viewer's first page to show its picture
	public static ViewActivity openViewer(DailyShow main, int position) throws Exception {
		GridView grid = (GridView) main.findViewById(R.id.grid);
		grid.performItemClick(grid.getChildAt(position), position, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		final ViewActivity viewer = Robolectric.buildActivity(ViewActivity.class, intent).setup().get();
		waitFor(new BooleanSupplier() {
			public boolean getAsBoolean() {
				View page = viewer.findViewById(1073741823);
				return page != null && page.findViewById(R.id.downloading).getVisibility() == View.GONE;
			}
		});
		return viewer;
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written: target/screens/" + name + ".png");
	}
}
