package com.meldadex.flickrdailyshow;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a picture scaled by zoomRatio and moved by pan. The picture always covers the view on an
 * axis where it is larger than the view and is centred on an axis where it is smaller.
 */
public class ZoomImageView extends ImageView {
	/**
	 * minZoomRatio fits the whole picture. zoomRatio stays between it and 5, except through
	 * setZoomRatio.
	 */
	public float zoomRatio = 1, minZoomRatio = 1;
	public int viewWidth, viewHeight;
	public boolean atLeftEdge = true, atRightEdge = true, pageLeftEnabled, pageRightEnabled;
	// top-left corner of the scaled picture in view coordinates
	float left, top;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	int imageWidth() {
		Drawable d = getDrawable();
		// A negative intrinsic size means the drawable has none; it counts as 0.
		return d == null ? 0 : Math.max(0, d.getIntrinsicWidth());
	}

	int imageHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : Math.max(0, d.getIntrinsicHeight());
	}

	// setImageBitmap goes through here too
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		fitImage();
	}

	public boolean isZoomed() {
		// The 1% slack keeps float rounding at the fit ratio from counting as zoomed.
		return zoomRatio > minZoomRatio * 1.01f;
	}

	public float getZoomRatio() {
		return zoomRatio;
	}

	/** Scales about the view centre, without limits. */
	public void setZoomRatio(float ratio) {
		zoomAbout(ratio, viewWidth / 2f, viewHeight / 2f);
	}

	public void zoomIn() {
		zoomAbout(limit(zoomRatio * 1.5f), viewWidth / 2f, viewHeight / 2f);
	}

	public void zoomOut() {
		zoomAbout(limit(zoomRatio / 1.5f), viewWidth / 2f, viewHeight / 2f);
	}

	/** Double tap: zooms to twice the fitting ratio, keeping the point (x, y) in place. */
	public void zoomTo(float x, float y) {
		// Fitting at 0.5 gives 1.0; fitting at 3 would give 6 and is capped at 5.
		zoomAbout(limit(minZoomRatio * 2), x, y);
	}

	/** Computes the ratio that shows the whole picture and shows it so. */
	public void fitImage() {
		int w = imageWidth(), h = imageHeight();
		minZoomRatio = 1;
		if (w > 0 && h > 0 && viewWidth > 0 && viewHeight > 0) {
			// A 2000x1000 picture in a 1000x1000 view fits at 0.5. Until both sizes are known the
			// ratio stays 1.
			minZoomRatio = Math.min((float) viewWidth / w, (float) viewHeight / h);
		}
		resetZoom();
	}

	public void resetZoom() {
		zoomRatio = minZoomRatio;
		pan(0, 0);
	}

	/** Keeps the ratio and moves the picture back into a valid place. */
	public void resetPosition() {
		pan(0, 0);
	}

	float limit(float ratio) {
		return Math.max(minZoomRatio, Math.min(ratio, 5f));
	}

	void zoomAbout(float ratio, float x, float y) {
		// the picture point under (x, y) stays there
		left = x - (x - left) * ratio / zoomRatio;
		top = y - (y - top) * ratio / zoomRatio;
		zoomRatio = ratio;
		pan(0, 0);
	}

	/** Moves the picture by (dx, dy), clamped, and updates the edge flags. */
	public void pan(float dx, float dy) {
		float w = imageWidth() * zoomRatio, h = imageHeight() * zoomRatio;
		left = place(left + dx, viewWidth - w);
		top = place(top + dy, viewHeight - h);
		// half a pixel of slack for rounding
		atLeftEdge = left > -0.5f;
		// Both flags are true when the picture is no wider than the view.
		atRightEdge = left < viewWidth - w + 0.5f;
		Matrix matrix = new Matrix();
		matrix.setScale(zoomRatio, zoomRatio);
		matrix.postTranslate(left, top);
		setImageMatrix(matrix);
	}

	// room = view size - scaled size: centred when positive, else kept within [room, 0]
	static float place(float pos, float room) {
		// A room of 200 gives 100; a room of -300 keeps pos within [-300, 0].
		return room >= 0 ? room / 2 : Math.max(room, Math.min(pos, 0));
	}
}
