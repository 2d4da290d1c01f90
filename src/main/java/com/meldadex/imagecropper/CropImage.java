package com.meldadex.imagecropper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meldadex.flickrdailyshow.FlickrImage;
import com.meldadex.flickrdailyshow.R;
import com.meldadex.flickrdailyshow.ViewActivity;

import exif.ImageGridAdapter;

/**
 * Crops a listed picture with a frame of a fixed aspect and sets the result as the wallpaper.
 * Extras: id (index into ImageGridAdapter.imageList), aspectX, aspectY, outputX, outputY and
 * setWallpaper.
 */
public class CropImage extends Activity {
	/**
	 * Decoded at full size from the cache file, so frame coordinates are in its pixels.
	 */
	Bitmap bitmap;
	CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			// A missing id gives index -1, and get throws. That, a failed decode or running out of
			// memory all leave bitmap null, and the activity finishes.
			bitmap = FlickrImage.decode(ImageGridAdapter.imageList
					.get(intent.getIntExtra("id", -1)).source, 1);
		} catch (Exception | OutOfMemoryError e) {
		}
		if (bitmap == null) {
			finish();
			return;
		}
		setContentView(R.layout.cropimage);
		cropView = (CropView) findViewById(R.id.crop_view);
		cropView.setPicture(bitmap, intent.getIntExtra("aspectX", 0),
				intent.getIntExtra("aspectY", 0));
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	void save() {
		Intent intent = getIntent();
		Rect frame = cropView.frame;
		// cropFrame clamps the frame inside the bitmap, so createBitmap's bounds check passes.
		Bitmap out = Bitmap.createBitmap(bitmap, frame.left, frame.top,
				frame.width(), frame.height());
		int width = intent.getIntExtra("outputX", 0), height = intent.getIntExtra("outputY", 0);
		// Scaled only when both output sizes are given; the output aspect may differ from the
		// frame's.
		if (width > 0 && height > 0) {
			out = Bitmap.createScaledBitmap(out, width, height, true);
		}
		int result = RESULT_OK;
		if (intent.getBooleanExtra("setWallpaper", false)) {
			try {
				WallpaperManager.getInstance(this).setBitmap(out);
				// Message 6 tells the viewer that the wallpaper was set.
				if (ViewActivity.handler != null) {
					ViewActivity.handler.sendEmptyMessage(6);
				}
			} catch (Exception e) {
				// A failed wallpaper set is reported as cancelled.
				result = RESULT_CANCELED;
			}
		}
		setResult(result);
		finish();
	}

	/**
	 * The crop frame in a w x h picture: the largest one of aspect ax:ay (the whole picture when an
	 * aspect is not positive), centred on (cx, cy) and moved back inside the picture.
	 */
	public static Rect cropFrame(int w, int h, int ax, int ay, float cx, float cy) {
		int fw = w, fh = h;
		if (ax > 0 && ay > 0) {
			// the picture is wider than the aspect: the frame takes its full height
			if ((long) w * ay > (long) h * ax) {
				// max(1, ...) keeps a very thin frame at least one pixel across.
				fw = Math.max(1, (int) ((long) h * ax / ay));
			} else {
				fh = Math.max(1, (int) ((long) w * ay / ax));
			}
		}
		// The frame never exceeds the picture, so w - fw >= 0 and the clamp range is never empty.
		int left = Math.max(0, Math.min(Math.round(cx - fw / 2f), w - fw));
		int top = Math.max(0, Math.min(Math.round(cy - fh / 2f), h - fh));
		return new Rect(left, top, left + fw, top + fh);
	}

	/** Shows the picture fitted and centred, with the crop frame that a drag moves. */
	public static class CropView extends View {
		Bitmap bitmap;
		int aspectX, aspectY;
		// the crop frame in picture pixels
		Rect frame;
		float downX, downY, startX, startY;
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
		}

		void setPicture(Bitmap picture, int ax, int ay) {
			bitmap = picture;
			aspectX = ax;
			aspectY = ay;
			frame = cropFrame(picture.getWidth(), picture.getHeight(), ax, ay,
					picture.getWidth() / 2f, picture.getHeight() / 2f);
			invalidate();
		}

		// view pixels per picture pixel
		float scale() {
			return Math.min((float) getWidth() / bitmap.getWidth(),
					(float) getHeight() / bitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null) {
				return;
			}
			float s = scale();
			// Centres the fitted picture. After the scale, the frame is drawn in picture pixels.
			canvas.translate((getWidth() - bitmap.getWidth() * s) / 2,
					(getHeight() - bitmap.getHeight() * s) / 2);
			canvas.scale(s, s);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			// dim the picture outside the frame
			canvas.save();
			canvas.clipRect(frame, Region.Op.DIFFERENCE);
			canvas.drawColor(0x99000000);
			canvas.restore();
			// Divided by the scale so the border is 2 view pixels wide at any picture size.
			paint.setStrokeWidth(2 / s);
			canvas.drawRect(frame, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (bitmap == null) {
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = event.getX();
				downY = event.getY();
				// Each move is computed from the centre at touch down, so clamping at an edge does
				// not build up drift.
				startX = frame.exactCenterX();
				startY = frame.exactCenterY();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// the frame follows the finger from where it was at the touch down
				float s = scale();
				frame = cropFrame(bitmap.getWidth(), bitmap.getHeight(), aspectX, aspectY,
						startX + (event.getX() - downX) / s, startY + (event.getY() - downY) / s);
				invalidate();
			}
			return true;
		}
	}
}
