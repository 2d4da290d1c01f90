/*
 * Shows an endless, swipeable full-screen viewer over the shared image list. It maps very large
 * ViewPager positions onto ImageGridAdapter.imageList and keeps the previous, current and next
 * FlickrImage in images[0..2], along with their page views. Worker threads and timers never touch
 * views themselves. These are the preload, slideshow and tap timers and the threads that fetch
 * sizes, Exif, details and favorites; they send numbered messages to the static MessageHandler,
 * which applies the view changes on the main thread. Single-finger touches pan a zoomed image,
 * page, or register taps, while two fingers pinch-zoom the current ZoomImageView. Action buttons
 * and the popup menu all pass an item id to onMenuAction.
 */
package com.meldadex.flickrdailyshow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.meldadex.imagecropper.CropImage;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.ScrollerCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.googlecode.flickrjandroid.RequestContext;
import com.googlecode.flickrjandroid.oauth.OAuth;
import com.googlecode.flickrjandroid.oauth.OAuthToken;

import exif.AppUtils;
import exif.FileScanner;
import exif.ImageGridAdapter;
import exif.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ViewActivity extends AppCompatActivity {
	private ViewPager pager;
	/**
	 * Requested orientation captured in onCreate before any change; restored in onDestroy and
	 * before launching the wallpaper cropper.
	 */
	static int savedOrientation;
	LinearLayout adContainer;
	/**
	 * Message code (20 = add, 21 = remove) of the favorites call that needed a login; code 1001
	 * replays it.
	 */
	static int pendingAction;
	Animation slideInRight, slideOutRight;
	ImageButton playButton, stopButton, actionButton;
	Activity activity;
	View headerView;
    TextView titleView;
	View footerView;
	private View actionButtons;
	ScrollerCompat scroller;
	/**
	 * When true and the current image's bitmap arrives while the header is showing, loadImage
	 * hides the controls and clears it; the tap timer also clears it.
	 */
	boolean controlsHidden;
	Animation headerAppear, headerDisappear, footerAppear, footerDisappear;
	private ImagePagerAdapter adapter;
	/**
	 * Mirrors the pager's scroll state through onPageScrollStateChanged, so the touch code can
	 * tell whether the pager is already being dragged.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	/**
	 * Signed distance, in pages, of the pager's scroll from currentIndex, set in onPageScrolled
	 * and zeroed on each ACTION_DOWN.
	 */
	private float pageOffset;
	/**
	 * Virtual start position, Integer.MAX_VALUE / 2 rounded down, so the pager can scroll about a
	 * billion pages either way; toRealPosition maps it to ImageGridAdapter.startIndex.
	 */
	int currentIndex = 1073741823;
	/**
	 * Index 0 holds the previous page, 1 the current and 2 the next, in this array and in
	 * zoomViews and images; onPageSelected refills all three.
	 */
	ImageView[] thumbViews = new ImageView[3];
	ZoomImageView[] zoomViews = new ZoomImageView[3];
	FlickrImage[] images = new FlickrImage[3];
	boolean slidePending = false;
	/**
	 * Finger position at the last ACTION_MOVE; the difference from the new position is the pan
	 * step.
	 */
	float lastX, lastY;
	float downX, downY;
	/**
	 * During a pinch these hold finger 0's latest position, not only its start.
	 */
	float pinchStartX, pinchStartY;
	float pinchCenterX, pinchCenterY;
	double pinchStartDistance;
	float startZoom;
	float velocityX, velocityY;

    /**
     * Runs on the main thread and dispatches on msg.what; for image codes msg.obj is the
     * FlickrImage, for the others it is null.
     */
    public class MessageHandler extends Handler {
        @SuppressLint("HandlerLeak")
        public void postImage(int operation, FlickrImage fi) {
            Message msg = new Message();
            msg.what = operation;
            msg.obj = fi;
            this.sendMessage(msg);
        }

		@Override
		public void handleMessage(Message msg) {
			FlickrImage image = (FlickrImage) msg.obj;
			// A non-null image with no view belongs to a page already destroyed, so its message is
			// dropped; messages without an image still go through.
			if (image != null && image.view == null) {
				// there is no corresponding view for this FlickrImage
				return;
			}
			switch (msg.what) {
			case 1: // start preload
				startPreload(adapter.isCurrentImage(image));
				break;
			case 2: // load image
				// loadImage returns false while the bitmap is missing, so the title, visibility
				// and tick reset in showCurrentImage wait for a later code 2.
				if (loadImage(image)) {
					showCurrentImage(image);
				}
				break;
			case 4: // show image title
                updateTitle();
				break;
			case 5: // display thumb
				displayThumb(image);
				break;
			case 6: // wallpaper set
				Toast.makeText(activity, R.string.wallpaper_is_set,
						Toast.LENGTH_LONG).show();
				break;
			case 7: // hide controls
				// Only hides; when the controls are already hidden this code does nothing.
				if (headerView.getVisibility() == View.VISIBLE) {
					toggleControls();
				}
				break;
			case 8: // current image shown
				showCurrentImage(image);
				break;
			case 9: // toggle controls
				toggleControls();
				break;
			case 10: // show info
				// infoText was written by the worker thread before it sent code 10.
				progressDialog.dismiss();
				DailyShow.showMessageDialog(activity, infoText, true);
				break;
			case 11: // next slide
				// Sent by the slideshow timer; moves one page forward with animation.
				pager.setCurrentItem(pager.getCurrentItem() + 1,
						true);
				break;
			case 12: // scroll zoom
				// arg1 and arg2 are pan steps in tenths of a pixel; for example 25 pans 2.5.
				zoomViews[1].pan(msg.arg1 / 10.0F,
						msg.arg2 / 10.0F);
				break;
			case 13: // fetching sizes finished
				progressDialog.dismiss();
				// With the "l" setting the first entry of the fetched sizes list is downloaded
				// without asking; any other setting shows the size picker.
				if (DailyShow.downloadImageSize.equals("l")) {
					downloadSize(0);
				} else {
					showSizeDialog();
				}
				break;
			case 14: // fetching sizes failed
				progressDialog.dismiss();
				DailyShow
						.showMessageResId(activity, R.string.Fetching_sizes_failed, false);
				break;
			case 20:
			case 21:
				// prompt user login
				progressDialog.dismiss();
				// Remembers which favorites call failed and gives LoginActivity this handler
				// before offering the login screen; code 1001 replays the call.
				pendingAction = msg.what;
				LoginActivity.callbackHandler = handler;
				new AlertDialog.Builder(activity)
						.setMessage(R.string.Need_flickr_login)
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startActivity(new Intent(
												activity,
												LoginActivity.class));
									}
								})
						.setNegativeButton(R.string.Cancel, null).show();
				break;
			case 30: // added to favorites
				progressDialog.dismiss();
				DailyShow.showMessageResId(activity,
						R.string.Added_to_favorites, false);
				break;
			case 31: // failed to add to favorites
				progressDialog.dismiss();
				DailyShow.showMessageResId(activity,
						R.string.Add_to_favorites_failed, false);
				break;
			case 32: // already in favorites
				progressDialog.dismiss();
				new AlertDialog.Builder(activity)
						.setMessage(R.string.Already_in_favorites)
						.setPositiveButton(R.string.Yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Declining leaves the photo in favorites; accepting runs
										// the remove call.
										removeFromFavorites();
									}
								})
						.setNegativeButton(R.string.No, null).show();
				break;
			case 33: // removed from favorites
				progressDialog.dismiss();
				DailyShow.showMessageResId(activity,
						R.string.Removed_from_favorites, false);
				break;
			case 99: // remove ads
				((LinearLayout) ViewActivity.this.findViewById(R.id.adView)).removeAllViews();
				break;
			case 103: // download begin
			{
                // The "thumb" prefix tells the user it is the thumbnail that is downloading while
                // no thumbnail is loaded yet.
                String text = image.thumb == null ?
                        String.format("%s - %s", activity.getString(R.string.thumb), activity.getString(R.string.connecting)) :
                        activity.getString(R.string.connecting);
                ((TextView) image.view.findViewById(R.id.download_info)).setText(text);
				break;
			}
			case 104: // loading progress
				// Throttles progress text to one update per 100 ms per image, using the time
				// stored on the image.
				if ((System.currentTimeMillis() - image.lastProgressTime) > 100) {
					// arg1 is the number of bytes loaded and arg2 is the total. For example, 512
					// of 2048 gives "25%". The division is integer and truncates toward zero; the
					// product is a long so pictures over 21 MB do not overflow.
					String text = Long.toString(msg.arg1 * 100L / msg.arg2)
							+ "%";
                    if (image.thumb == null) {
                        text = activity.getString(R.string.thumb) + " - " + text;
                    }
					TextView info = (TextView) image.view.findViewById(R.id.download_info);
					// Setting identical text is skipped, so no layout pass runs when the
					// percentage has not changed.
					if (!info.getText().toString().equals(text)) {
						info.setText(text);
					}
					image.lastProgressTime = System.currentTimeMillis();
				}
				break;
			case 105: // download failed
				int stringId = R.string.download_image_failed;
				// The no-wifi text replaces the generic failure when wifi is not available; the
				// spinner is hidden and the retry button shown.
				if (!DailyShow.isWifiAvailable()) {
					stringId = R.string.no_wifi_available;
				}
				((TextView) image.view.findViewById(R.id.download_info))
						.setText(stringId);
				((ProgressBar) image.view.findViewById(R.id.progress))
						.setVisibility(View.GONE);
				image.view.findViewById(R.id.retry).setVisibility(View.VISIBLE);
				break;
			case 106: // decoding
				// stringId was declared under case 105, and that declaration's scope is the whole
				// switch, so here it is only assigned.
				stringId = image.thumb == null ? R.string.decoding_thumb
						: R.string.decoding;
				((TextView) image.view.findViewById(R.id.download_info))
						.setText(stringId);
				break;
			case 1001: // retry the pending favorites action
				// Any other pendingAction value does nothing.
				if (pendingAction == 20) { // add to favorites
					addToFavorites();
				} else if (pendingAction == 21) { // remove from favorites
					removeFromFavorites();
				}
				break;
			}
		}

		/**
		 * Shows the page's thumbnail; when loadThumb fails the thumb view stays as it is.
		 */
		private void displayThumb(FlickrImage image) {
            if (!image.loadThumb()) {
                return;
            }
            ((ImageView) image.view.findViewById(R.id.thumb)).
                    setImageBitmap(image.thumb);
            ((ImageView) image.view.findViewById(R.id.thumb)).
                    setVisibility(View.VISIBLE);
        }

		// returns false while the image bitmap is not available yet
		private boolean loadImage(FlickrImage image) {
			// loadRequested marks the image as wanted, so the connecting text stays until the
			// bitmap exists.
			if (image.bitmap == null) {
				image.loadRequested = true;
				((TextView) image.view.findViewById(R.id.download_info)).
                        setText(R.string.connecting);
				return false;
			}
			// Applies a pending hide of the controls once the current image actually appears.
			if (controlsHidden && adapter.isCurrentImage(image)
					&& headerView.getVisibility() == View.VISIBLE) {
				controlsHidden = false;
				toggleControls();
			}
            ((TextView) image.view.findViewById(R.id.download_info)).
                    setText(R.string.connecting);
			((ZoomImageView) image.view.findViewById(R.id.image))
					.setImageBitmap(image.bitmap);
			image.view.findViewById(R.id.downloading).setVisibility(View.GONE);
			image.displayed = true;
			// Auto-rotation applies only to the current image, only while no slideshow runs, and
			// only once the orientation question has been answered. A wider bitmap, say 1600 x
			// 1200 with mode "l", gives fixed landscape; "a" gives sensor landscape; "r" gives
			// reverse landscape. A taller bitmap gives portrait in each of these modes. A square
			// bitmap leaves the orientation unchanged.
			try {
				// auto rotate screen if necessary
				if (adapter.isCurrentImage(image)
						&& stopButton.getVisibility() != View.VISIBLE
						&& DailyShow.orientationPrompted) {
					String mode = DailyShow.screenOrientation;
					if (mode.equals("a") || mode.equals("l")
							|| mode.equals("r")) {
						if (image.bitmap.getWidth() > image.bitmap.getHeight()) {
							if (mode.equals("a")) {
								setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
							} else if (mode.equals("l")) {
								setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							} else if (mode.equals("r")) {
								setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							}
						} else if (image.bitmap.getWidth() < image.bitmap.getHeight()) {
							setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
				}
			} catch (Exception e) {
			}
			return true;
		}

		private void showCurrentImage(FlickrImage image) {
			// Only the current page resets the slideshow counter and updates the title. hintShown
			// is static, so the touch hint appears once per process and only while the footer is
			// hidden.
			if (adapter.isCurrentImage(image)) {
				slideTicks = 0; // reset slideshow ticks
				if (zoomViews[1] != null) {
					zoomViews[1].setVisibility(View.VISIBLE);
					image.view.findViewById(R.id.downloading).setVisibility(View.GONE);
				}
                updateTitle();
				if (!hintShown
						&& footerView.getVisibility() == View.GONE) {
					Toast.makeText(activity,
							R.string.touch_screen_to_show_controls,
							Toast.LENGTH_SHORT).show();
					hintShown = true;
				}
			}
		}
	}

	/**
	 * Always describes images[1]. The second setText replaces the first and appends the localized
	 * "by" text and the owner name; any exception leaves the title unchanged.
	 */
	void updateTitle() {
        FlickrImage image = images[1];
		try {
			titleView.setText(image.title);
			titleView.setText(image.title
					+ String.format(activity.getString(R.string.title_by_author) + " " + image.ownername));
        }
		catch (Exception e) {
        }
    }

	/**
	 * Static so other screens can post to it; each onCreate replaces it with a handler bound to
	 * the new activity.
	 */
	public static MessageHandler handler;
	ProgressDialog progressDialog;
	String infoText;
	private volatile boolean loadingFlag = false;
	/**
	 * True from the second finger's down until an up ends the gesture; while true, single-finger
	 * events go to the pinch logic.
	 */
	private volatile boolean pinching = false;
	/**
	 * Obtained on ACTION_DOWN and recycled on ACTION_UP.
	 */
	private VelocityTracker velocityTracker = null;
	/**
	 * tapTime is non-zero only while the 400 ms double-tap window is open.
	 */
	long tapTime = 0, lastMoveTime = 0, downTime = 0;
	boolean hasMoved;
	/**
	 * Twenty-one tip strings; instantiateItem shows one on each new page.
	 */
	final static int[] tipIds = { R.string.tip0, R.string.tip1, R.string.tip2,
			R.string.tip3, R.string.tip4, R.string.tip5, R.string.tip6,
			R.string.tip7, R.string.tip8, R.string.tip9, R.string.tip10,
			R.string.tip11, R.string.tip12, R.string.tip13, R.string.tip14,
			R.string.tip15, R.string.tip16, R.string.tip17, R.string.tip18,
			R.string.tip19, R.string.tip20 };
	static boolean hintShown = false;

	/**
	 * Picks a tip from the clock in 10 ms units; for example a time of 1234 gives 1234 % 21 = 16,
	 * so tip16.
	 */
	static int randomTipId() {
		long time = System.currentTimeMillis() / 10;
		return tipIds[(int) (time % tipIds.length)];
	}

    /**
     * Copies the cached source file of the current image; nothing happens until its bitmap has
     * loaded.
     */
    private void saveImage() {
        FlickrImage image = images[1];
        if (image.bitmap == null) {
            return;
        }
		// make sure the save folder exists
		FlickrImage.makeDirs(DailyShow.savePath);
		// Collapses the doubled slash when savePath ends in one; "/sdcard/Pics/" gives
		// "/sdcard/Pics/name.jpg".
		String destPath = (DailyShow.savePath + "/" + image.fileName + ".jpg")
				.replace("//", "/");
        // The media scan and the toast happen only when the copy succeeds.
        if (AppUtils.copyFile(image.source, destPath)) {
			scanFile(this, destPath);
			String msg = String.format(activity
					.getString(R.string.picture_saved_to), DailyShow.savePath);
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Non-null exactly while a slideshow runs; stopSlideshow cancels it and clears it.
	 */
	Timer slideshowTimer = null;
	final int tickMs = 10;
	final int tickMsAlt = 10;
	/**
	 * Incremented every 100 ms by the slideshow task and reset when a current image is shown, so
	 * DailyShow.slideshowDelay is counted in tenths of a second.
	 */
	int slideTicks = 0;
	/**
	 * Held only during a slideshow with keepScreenOn set; released in stopSlideshow.
	 */
	PowerManager.WakeLock wakeLock = null;
	boolean resumed = false;
	boolean stateFlag = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView add any
		// content.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		if (!DailyShow.showNavigation) {
			// Without navigation the window is always fullscreen; toggleControls changes this flag
			// only when navigation is shown.
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		activity = this;
		super.onCreate(savedInstanceState);

        savedOrientation = getRequestedOrientation();
		if (!DailyShow.disableHardwareAcceleration) {
			// turn on hardware acceleration
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

        // toRealPosition takes the remainder by the image count, so an empty list would divide by
        // zero; the screen closes instead.
        if (ImageGridAdapter.countImages() <= 0) {
			finish(); // no images to show
			return;
		}

		// Drives the fling that keeps panning a zoomed image after the finger lifts.
		scroller = ScrollerCompat.create(this);
		setContentView(R.layout.new_viewer);
		headerAppear = AnimationUtils.loadAnimation(this, R.anim.header_appear);
		// With alwaysShowTitle on, each page shows its own title while the controls are hidden;
		// this listener hides it when the header comes back.
		headerAppear.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (DailyShow.alwaysShowTitle) {
					images[1].view.findViewById(R.id.title).
					setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		headerDisappear = AnimationUtils.loadAnimation(this,
				R.anim.header_disappear);
		// Brings the page title back once the header has finished disappearing.
		headerDisappear
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						try {
							if (DailyShow.alwaysShowTitle) {
								images[1].view.findViewById(R.id.title)
								.setVisibility(View.VISIBLE);
							}
						}
						catch (Exception e) {
                            e.printStackTrace();
                        }
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		headerView = findViewById(R.id.header_organize);
		titleView = (TextView) findViewById(R.id.title);
		footerView = findViewById(R.id.footer_organize);
		footerAppear = AnimationUtils.loadAnimation(this, R.anim.footer_appear);
		footerDisappear = AnimationUtils.loadAnimation(this,
				R.anim.footer_disappear);
        Button button = (Button) findViewById(R.id.back);
        DailyShow.enlargeButton(button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionButton = (ImageButton) findViewById(R.id.action);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu();
			}
		});

		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSlideshow();
			}
		});
		stopButton = (ImageButton) findViewById(R.id.stop);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSlideshow();
			}
		});
		findViewById(R.id.zoom_in).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (zoomViews[1] == null) {
							return;
						}
						zoomViews[1].zoomIn();
					}
				});
		findViewById(R.id.zoom_out).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (zoomViews[1] == null) {
							return;
						}
						zoomViews[1].zoomOut();
					}
				});
		// Created before the adapter because instantiateItem calls onPageSelected, which starts a
		// preload that posts to this handler.
		handler = new MessageHandler();

		pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setFocusable(true);
		adapter = new ImagePagerAdapter();
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(adapter);
		// Starts in the middle of the virtual range; notifyDataSetChanged then makes the pager
		// build the pages around it.
		pager.setCurrentItem(currentIndex);
        adapter.notifyDataSetChanged();
		// One finger with no pinch running goes to the single-touch logic. Three or more fingers
		// are ignored unless a pinch is running. Everything else goes to the zoom logic. An
		// exception makes the listener return false.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					if (event.getPointerCount() == 1 && !pinching) {
						return handleSingleTouch(event);
					}
					if (event.getPointerCount() > 2 && !pinching) {
						return false;
					}
					return handleZoomTouch(event);
				}
				catch (Exception e) {
				}
				return false;
			}
		});
		adContainer = DailyShow.addAdView(this, handler, false, false);
		// Fixed sensor modes are applied once here; the per-image modes "a", "l" and "r" are
		// applied in loadImage.
		String mode = DailyShow.screenOrientation;
		if (mode.equals("s")) {
			setOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		} else if (mode.equals("fp")) {
			setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (mode.equals("fl")) {
			setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		actionButtons = findViewById(R.id.action_buttons);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuAction(v.getId());
			}
		};
		// Every action button uses the same listener and passes its view id, which onMenuAction
		// compares with the menu item ids.
		for (int buttonId : actionButtonIds) {
			actionButtons.findViewById(buttonId).setOnClickListener(listener);
		}
	}

	/**
	 * Always returns true, so the pager sees only the events forwarded to it here. Paging in a
	 * direction is allowed only when the image starts at that edge, so a zoomed image pans before
	 * it pages.
	 */
	boolean handleSingleTouch(MotionEvent event) {
		ZoomImageView zoomView = zoomViews[1];
        FlickrImage image = images[1];
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downTime = lastMoveTime = System.currentTimeMillis();
			lastX = downX = event.getX();
			lastY = downY = event.getY();
			hasMoved = false;
			velocityX = velocityY = 0;
			pageOffset = 0;
			// An unzoomed image is presumably at both edges, so both directions can page; a zoomed
			// image in the middle can page in neither until it reaches an edge.
			zoomView.pageLeftEnabled = zoomView.atLeftEdge;
			zoomView.pageRightEnabled = zoomView.atRightEdge;
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			} else {
				velocityTracker.clear();
			}
			velocityTracker.addMovement(event);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// A move of more than 1 px on a zoomed image cancels the pending tap and marks the
			// gesture as moved.
			if (Math.hypot(event.getX() - downX, event.getY() - downY) > 1) {
				if (zoomView.isZoomed()) {
					tapTime = 0;
					hasMoved = true;
				}
			}
			float dx = event.getX() - lastX;
			float dy = event.getY() - lastY;
			lastX = event.getX();
			lastY = event.getY();
			lastMoveTime = System.currentTimeMillis();
			velocityTracker.addMovement(event);
			// While the image is still downloading, or while the pager is being dragged and the
			// image is not zoomed, every move goes to the pager.
			if (image.view.findViewById(R.id.downloading)
					.getVisibility() == View.VISIBLE
					|| (scrollState == ViewPager.SCROLL_STATE_DRAGGING
							&& !zoomView.isZoomed())) {
				// while downloading, or while the pager is dragged and the
				// image is not zoomed, forward event to viewpager
				forwardTouchToPager(event);
				break;
			}
			// Dragging left toward the next page goes to the pager when right paging is allowed;
			// on a zoomed image left paging is then switched off, so the gesture cannot switch
			// direction.
			if (pageOffset >= 0 && zoomView.pageRightEnabled && lastX <= downX) {
				forwardTouchToPager(event);
				if (zoomView.isZoomed()) {
					zoomView.pageLeftEnabled = false;
				}
				break;
			}
			if (pageOffset <= 0 && zoomView.pageLeftEnabled && lastX >= downX) {
				forwardTouchToPager(event);
				if (zoomView.isZoomed()) {
					zoomView.pageRightEnabled = false;
				}
				break;
			}
			if (!zoomView.isZoomed()) {
				break;
			}
			zoomView.pan(dx, dy);
			// When panning reaches an edge mid-gesture, the event is turned into an ACTION_DOWN so
			// the pager starts its drag from this point, and paging flips to that side only.
			// setAction changes the event object itself.
			if (zoomView.atLeftEdge && !zoomView.pageLeftEnabled) {
				event.setAction(MotionEvent.ACTION_DOWN);
				pager.onTouchEvent(event);
				zoomView.pageLeftEnabled = true;
				zoomView.pageRightEnabled = false;
				break;
			}
			if (zoomView.atRightEdge && !zoomView.pageRightEnabled) {
				event.setAction(MotionEvent.ACTION_DOWN);
				pager.onTouchEvent(event);
				zoomView.pageLeftEnabled = false;
				zoomView.pageRightEnabled = true;
				break;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			pinching = false;
			velocityX = velocityY = 0;
			long pressTime = System.currentTimeMillis() - downTime;
			velocityTracker.addMovement(event);
			// The argument 1000 gives velocities in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			velocityX = velocityTracker.getXVelocity();
			velocityY = velocityTracker.getYVelocity();
			try {
				// The tracker is recycled on every up and dropped, as the pool may hand it to
				// another view. ACTION_DOWN obtains a new one.
				velocityTracker.recycle();
				velocityTracker = null;
			}
		    catch (Exception e) {
            }
			lastMoveTime = 0;
			// A gesture that moved, or a flick faster than 30 px/s, is not a tap; the pager is
			// first snapped back to the current page.
			if (hasMoved
					|| (Math.abs(velocityX) > 30.0f)) {
				// the finger has moved or flung
				scrollToPage(currentIndex, true);
				// A mostly horizontal fling pages. For example vx = 800 and vy = 300 give a ratio
				// of 0.375, so with left paging allowed the pager goes back one page.
				if (Math.abs(velocityX) > 30.0f
						&& Math.abs(velocityY / velocityX) < 1.0f) {
					if (velocityX > 0 && zoomView.pageLeftEnabled) {
						pager.setCurrentItem(currentIndex - 1,
								true);
						break;
					} else if (velocityX < 0 && zoomView.pageRightEnabled) {
						pager.setCurrentItem(currentIndex + 1,
								true);
						break;
					}
				} else if (Math.abs(pageOffset) > 0) {
					if (pageOffset > 0.5) {
						pager.setCurrentItem(currentIndex + 1, true);
					} else if (pageOffset < -0.5) {
						pager.setCurrentItem(currentIndex - 1, true);
					} else {
						scrollToPage(currentIndex, true);
					}
				}
				if (pager.isFakeDragging()) {
					pager.endFakeDrag();
				}
				// Starts an unbounded fling from (0, 0). The runnable below reads the scroller
				// every frame and pans by the change since the previous frame, until the scroller
				// finishes or both stored velocities are under 10.
				scroller.fling(0, 0, (int) velocityX, (int) velocityY,
						Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
						Integer.MAX_VALUE, 0, 0);
				zoomView.post(new Runnable() {
					long startTime = System.currentTimeMillis();
					int prevX = 0, prevY = 0;

					@Override
					public void run() {
						if (Math.abs(velocityX) < 10
								&& Math.abs(velocityY) < 10) {
							return;
						}
						ZoomImageView zoomView = zoomViews[1];
						if (scroller.computeScrollOffset()) {
							int newX = scroller.getCurrX();
							int newY = scroller.getCurrY();
							int offsetX = newX - prevX;
							int offsetY = newY - prevY;
							prevX = newX;
							prevY = newY;
							zoomView.pan(offsetX, offsetY);
							zoomView.post(this);
						}
					}
				});
				break;
			}
			if (scrollState == ViewPager.SCROLL_STATE_DRAGGING || !zoomView.isZoomed()) {
				if ((zoomView.pageRightEnabled || image.view.findViewById(R.id.downloading)
						.getVisibility() == View.VISIBLE) && velocityX < -300.0f) {
					pager.setCurrentItem(currentIndex + 1, true);
					break;
				}
				if ((zoomView.pageLeftEnabled || image.view.findViewById(R.id.downloading)
						.getVisibility() == View.VISIBLE) && velocityX > 300.0f) {
					pager.setCurrentItem(currentIndex - 1, true);
					break;
				}
			}
			// A drag that left the pager off its page snaps back and resets the image position
			// instead of counting as a tap.
			if (pageOffset != 0) {
				scrollToPage(currentIndex, true);
				zoomView.resetPosition();
				break;
			}
			handleTap(event);
			break;
		}
		}
		return true;
	}

	/**
	 * Exceptions thrown by the pager are printed and dropped, so one bad forwarded event does not
	 * end the gesture.
	 */
	void forwardTouchToPager(MotionEvent event) {
		try {
			pager.onTouchEvent(event);
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Always returns true. The second finger's down records both positions, their distance, their
	 * midpoint and the zoom ratio at the start.
	 */
	boolean handleZoomTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_POINTER_2_DOWN:
			pinchStartX = event.getX(0);
			pinchStartY = event.getY(0);
			float pinchEndX = event.getX(1);
			float pinchEndY = event.getY(1);
			pinchStartDistance = Math.hypot(pinchStartX - pinchEndX, pinchStartY
					- pinchEndY);
			pinchCenterX = (pinchStartX + pinchEndX) / 2.0f;
			pinchCenterY = (pinchStartY + pinchEndY) / 2.0f;
			startZoom = zoomViews[1].getZoomRatio();
			pinching = true;
			break;
		case MotionEvent.ACTION_MOVE: {
			if (event.getPointerCount() == 1) {
				break;
			}
			pinchStartX = event.getX(0);
			pinchStartY = event.getY(0);
			pinchEndX = event.getX(1);
			pinchEndY = event.getY(1);
			double newDistance = Math.hypot(pinchStartX - pinchEndX,
					pinchStartY - pinchEndY);
			float newPinchCenterX = (pinchStartX + pinchEndX) / 2.0f;
			float newPinchCenterY = (pinchStartY + pinchEndY) / 2.0f;
			// Distances under 10 px count as 10, so the ratio cannot collapse toward zero when the
			// fingers meet.
			if (newDistance < 10) {
				newDistance = 10;
			}
			// Zoom scales with the distance ratio; from zoom 2, spreading from 200 px to 300 px
			// gives 3. The image then pans by how far the midpoint moved.
			float newZoomRatio = (float) (startZoom * newDistance / pinchStartDistance);
			zoomViews[1].setZoomRatio(newZoomRatio);
			zoomViews[1].pan(newPinchCenterX - pinchCenterX,
					newPinchCenterY - pinchCenterY);
			pinchCenterX = newPinchCenterX;
			pinchCenterY = newPinchCenterY;
			break;
		}
		case MotionEvent.ACTION_UP:
			// An up event reports one pointer when the last finger lifts; an up with more pointers
			// leaves the pinch running.
			if (event.getPointerCount() != 1) {
				break;
			}
			lastMoveTime = 0;
			pinching = false;
			try {
				velocityTracker.recycle();
				velocityTracker = null;
			}
		    catch (Exception e) {
            }
            // send an ACTION_CANCEL event to the ViewPager
			event.setAction(MotionEvent.ACTION_CANCEL);
			forwardTouchToPager(event);
			// Outside the range from minZoomRatio to 5, the zoom is animated back over 100 ms.
			// Starting at 7, after 50 ms it is 7 - 2 * 50 / 100 = 6, and from 100 ms on it is 5.
			// The runnable reposts itself until the ratio is back in range.
			if (zoomViews[1].zoomRatio > 5f
					|| zoomViews[1].zoomRatio < zoomViews[1].minZoomRatio) {
				zoomViews[1].post(new Runnable() {
					long startTime = System.currentTimeMillis();
					float startRatio = zoomViews[1].zoomRatio;

					@Override
					public void run() {
						if (zoomViews[1].zoomRatio <= 5f
								&& zoomViews[1].zoomRatio >= zoomViews[1].minZoomRatio) {
							return;
						}
						long time = System.currentTimeMillis() - startTime;
						if (time > 0) {
							float newRatio = 5f;
							if (startRatio > 5f) {
								// shrink to the maximum ratio
								float ratio = startRatio - (startRatio - 5f) * time
										/ 100.0f;
								if (!(ratio < 5f)) {
									newRatio = ratio;
								}
							} else {
								// expand to the minimum ratio
								newRatio = (zoomViews[1].minZoomRatio - startRatio)
										* time
										/ 100.0f
										+ startRatio;
								if (newRatio > zoomViews[1].minZoomRatio) {
									newRatio = zoomViews[1].minZoomRatio;
								}
							}
							zoomViews[1].setZoomRatio(newRatio);
						}
						zoomViews[1].post(this);
					}
				});
			}
			break;
		}
		return true;
	}

	/**
	 * The first tap opens a 400 ms window on a one-shot Timer. If no second tap arrives, tapTime
	 * is still set and code 9 toggles the controls. A second tap clears tapTime and toggles zoom
	 * at the tap point instead.
	 */
	void handleTap(MotionEvent event) {
		if (tapTime == 0) {
			tapTime = System.currentTimeMillis();
			final Timer tapTimer = new Timer();
			tapTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					controlsHidden = false;
					if (tapTime != 0) {
						handler.sendEmptyMessage(9);
					}
					tapTime = 0;
					// the timer's thread ends with its one task
					tapTimer.cancel();
				}
			}, 400);
		} else {
			tapTime = 0;
			if (images[1].bitmap == null) {
				return;
			}
			if (zoomViews[1].isZoomed()) {
				zoomViews[1].resetZoom();
			} else {
				zoomViews[1].zoomTo(event.getX(), event.getY());
			}
		}
	}

	/**
	 * Hides or shows the header and footer together with their animations. setSystemUiVisibility
	 * is called through reflection, and any failure is ignored. The fullscreen flag is switched
	 * only when navigation is shown, because otherwise onCreate keeps the window fullscreen.
	 */
	void toggleControls() {
		int flag = 0;
		if (headerView.getVisibility() == View.VISIBLE) {
			headerView.setVisibility(View.GONE);
			headerView.startAnimation(headerDisappear);
			footerView.setVisibility(View.GONE);
			footerView.startAnimation(footerDisappear);
			flag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if (DailyShow.showNavigation) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		} else {
			headerView.setVisibility(View.VISIBLE);
			headerView.startAnimation(headerAppear);
			footerView.setVisibility(View.VISIBLE);
			footerView.startAnimation(footerAppear);
			flag = View.SYSTEM_UI_FLAG_VISIBLE;
			if (DailyShow.showNavigation) {
				getWindow().setFlags(0,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		try {
			View view = findViewById(R.id.viewer_frame).getRootView();
			Method m = view.getClass().getMethod("setSystemUiVisibility",
					Integer.TYPE);
			m.invoke(view, flag);
		}
		catch (Exception e) {
        }
	}

	/**
	 * Skips the request when the orientation is already the requested one.
	 */
	void setOrientation(int orientation) {
		if (activity.getRequestedOrientation() != orientation) {
			activity.setRequestedOrientation(orientation);
		}
	}

	/**
	 * For a file that exists, a FileScanner is created and a media-scan broadcast is sent. For a
	 * missing path, the MediaStore row with that path, if there is one, is deleted. Any exception,
	 * including a null cursor, is printed.
	 */
	static void scanFile(Context context, String file) {
		try {
			File f = new File(file);
			if (f.exists()) {
				new FileScanner(context, file);
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(f);
				intent.setData(uri);
				context.sendBroadcast(intent);
			} else {
                String[] projection = {MediaStore.Images.Media._ID};
                String selection = MediaStore.Images.Media.DATA + " = ?";
            	String[] selectionArgs = {f.getAbsolutePath()};
            	Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            	ContentResolver resolver = context.getContentResolver();
            	Cursor cursor = resolver.query(uri, projection, selection,
            			selectionArgs, null);
            	if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor
                    		.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    Uri deleteUri = ContentUris.withAppendedId(
                    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    resolver.delete(deleteUri, null, null);
                }
                cursor.close();
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Reports Integer.MAX_VALUE pages so the list wraps and scrolls without end; it also listens
	 * to its own pager's page changes.
	 */
	class ImagePagerAdapter extends PagerAdapter implements
			ViewPager.OnPageChangeListener {
		/**
		 * Shifts the position by the middle value and wraps it into 0..n-1. Adding n first is
		 * needed because Java's % keeps the dividend's sign. With n = 5, startIndex = 2 and
		 * position 1073741821: (2 + (-2) + 5) % 5 = 0.
		 */
		private int toRealPosition(int position) {
            int n = ImageGridAdapter.countImages();
			return (ImageGridAdapter.startIndex + (position - 1073741823) % n + n) % n;
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view's id is set to its virtual position, so getView can find it later with
			// findViewById.
			View view = getLayoutInflater().inflate(R.layout.viewer_page, null);
			view.setFocusable(true);
			view.setId(position);
			FlickrImage fi = getImage(position);
			// Linking the image to its page lets MessageHandler route status messages to it;
			// destroyItem removes the link again.
			fi.view = view;
			fi.displayed = false;
			TextView tip = (TextView) view.findViewById(R.id.tip);
			tip.setText(randomTipId());
			if (DailyShow.hideDidYouKnow) {
				view.findViewById(R.id.did_you_know).setVisibility(View.GONE);
				view.findViewById(R.id.tip).setVisibility(View.GONE);
			}
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(fi.title);
			container.addView(view, 0);
			// Refreshes the three-slot arrays after each page is added, since the neighbours are
			// often built after the selection happened.
			onPageSelected(currentIndex);
			// The retry button always acts on images[1], the current image: it resets the status
			// views and starts the download again.
			Button retryButton = (Button) view.findViewById(R.id.retry);
			DailyShow.enlargeButton(retryButton);
			retryButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								images[1].view.findViewById(
										R.id.retry).setVisibility(
										View.GONE);
								images[1].view.findViewById(R.id.progress)
										.setVisibility(View.VISIBLE);
								((TextView) images[1].view
										.findViewById(R.id.download_info))
										.setText(R.string.connecting);
								images[1].loadRequested = true;
								ImageLoader.load(
										images[1],
										false);
                            }
							catch (Exception e) {
								e.printStackTrace();
                            }
						}
					});
			return view;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Positive when scrolled toward the next page. With currentIndex 1073741823, position
			// 1073741822 and offset 0.7, the value is -0.3.
			pageOffset = position - currentIndex + positionOffset;
		}

		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			images[0] = getImage(position - 1);
			images[1] = getImage(position);
			images[2] = getImage(position + 1);
			for (int i = 0; i < 3; i++) {
				// A neighbour that has not been built yet returns null and keeps its old view
				// references.
				View view = getView(position + i - 1);
				if (view == null) {
					continue;
				}
				thumbViews[i] = (ImageView) view.findViewById(R.id.thumb);
				zoomViews[i] = (ZoomImageView) view.findViewById(R.id.image);
				TextView title = (TextView) view.findViewById(R.id.title);
				if (DailyShow.alwaysShowTitle
						&& headerView.getVisibility() == View.GONE) {
					title.setVisibility(View.VISIBLE);
				} else {
					title.setVisibility(View.GONE);
				}
			}
			// Each selection starts a new preload thread for the new set of three images.
			startPreload(true);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			FlickrImage fi = getImage(position);
			// With few images a page within one of the current page may show the same image as
			// the page that leaves; that image keeps its bitmap and view.
			for (int p = pager.getCurrentItem() - 1; p <= pager.getCurrentItem() + 1; p++) {
				if (p != position && getImage(p) == fi) {
					container.removeView((View) view);
					return;
				}
			}
			// The image is being removed for good: its download is cancelled, its views are
			// cleared, its bitmaps are freed and its handler and view are unlinked, so later
			// messages for it are dropped.
			fi.cancelLoading();
			if (fi.view != null) {
				((ImageView) fi.view.findViewById(R.id.thumb)).
                        setImageDrawable(null);
				((ZoomImageView) fi.view.findViewById(R.id.image)).
                        setImageDrawable(null);
			}
			if (fi.bitmap != null) {
				fi.releaseBitmap();
			}
			fi.releaseThumb();
			fi.handler = null;
			fi.view = null;
			container.removeView((View) view);
			System.gc();
		}

		/**
		 * Works because instantiateItem gave each page view its position as its id.
		 */
		View getView(int position) {
			return ViewActivity.this.findViewById(position);
		}

		/**
		 * Compares object identity with the image at currentIndex; with few images a neighbour may
		 * be the same object and also count as current.
		 */
		boolean isCurrentImage(FlickrImage fi) {
			return fi == getImage(currentIndex);
		}

		FlickrImage getImage(int index) {
            return ImageGridAdapter.imageList.get(toRealPosition(index));
		}
	}

	/**
	 * Each call runs on a new thread; preloadImages serializes them on lock.
	 */
	void startPreload(boolean resume) {
		resumed = resume;
        new Thread(new Runnable() {
            @Override
            public void run() {
                preloadImages();
            }
        }).start();
	}

    /**
     * Runs off the main thread and reports only through handler messages. The current image comes
     * first: from cache at ZOOM_LEVEL_NONE, otherwise by download. Its thumb and title are posted
     * next. Then the neighbours load from cache at ZOOM_LEVEL_MAX, or are downloaded when
     * autoLoadImage is set.
     */
    private void preloadImages() {
        if (ImageGridAdapter.countImages() <= 0) {
            return;
        }
        synchronized (lock) {
            // first, make sure current image is loaded
            if (images[1].bitmap == null || images[1].zoomLevel != FlickrImage.ZoomLevel.ZOOM_LEVEL_NONE) {
                if (images[1].loadCached(FlickrImage.ZoomLevel.ZOOM_LEVEL_NONE)) {
                    handler.postImage(2,
                            images[1]);
                }
            }
            if (images[1].bitmap == null) {
                // current image not downloaded yet, download it first
                images[1].handler = handler;
                images[1].loadRequested = true;
                ImageLoader.load(images[1], false);
            }

            // display image thumb
            handler.postImage(5, images[1]);

            // show image info
            handler.postImage(4, images[1]);

            // now process other images
            for (int i = 0; i < images.length; i++) {
                if (i == 1) {
                    continue;
                }
                FlickrImage fi = images[i];
                if (fi.loadCached(FlickrImage.ZoomLevel.ZOOM_LEVEL_MAX)) {
                    // image exists in cache, display it
                    handler.postImage(2, fi);
                } else {
                    if (DailyShow.autoLoadImage) {
                        // Posted before the download starts; with no bitmap yet, loadImage only
                        // marks the image as requested and shows the connecting text.
                        handler.postImage(2, fi);
                        fi.loadRequested = true;
                        fi.handler = handler;
                        ImageLoader.load(fi, false);
                    }
                }
            }
        }
    }

    /**
     * Guards preloadImages, so threads from page changes and onResume do not load the same images
     * at once.
     */
    private final Object lock = new Object();

	/**
	 * Calls the pager's private scrollToItem through reflection, with velocity 0 and no
	 * page-selected dispatch. The pager moves back to a page without a selection change. Failures
	 * are printed.
	 */
	void scrollToPage(int page, boolean animate) {
		try {
			for (Method m : pager.getClass().getDeclaredMethods()) {
				if (m.getName().equals("scrollToItem")) {
					m.setAccessible(true);
					m.invoke(pager, page, animate, 0, false);
					break;
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * onPause released the bitmaps, so the visible images are loaded again here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// start preload
		startPreload(true);
		ImageLoader.resume();
		DailyShow.resumeTime = System.currentTimeMillis();
		DailyShow.startProxy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Also releases any slideshow wake lock before the screen goes to the background.
		stopSlideshow();
		for (int i = 0; i < 3; i++) { // release all images
			if (images[i] != null) {
				images[i].releaseBitmap();
				images[i].releaseThumb();
			}
			if (zoomViews[i] != null) {
				zoomViews[i].setImageDrawable(null);
			}
		}
		System.gc();
		DailyShow.saveRuntime(this);
	}

	/**
	 * Unlinks and cancels all three images, so no download can post to the dead activity, then
	 * shuts down the loader and restores the orientation from entry.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSlideshow();
		DailyShow.uiHandler
				.sendEmptyMessage(3);
		for (FlickrImage fi : images) {
			if (fi != null) {
				if (fi.view != null) {
                    ((ImageView) fi.view.findViewById(R.id.thumb)).
                            setImageDrawable(null);
                    ((ZoomImageView) fi.view.findViewById(R.id.image)).
                            setImageDrawable(null);
				}
				fi.handler = null;
				fi.cancelLoading();
				fi.releaseBitmap();
				fi.releaseThumb();
			}
		}
		System.gc();
		ImageLoader.shutdown();
		setOrientation(savedOrientation);
	}

	/**
	 * On a zoomed image the D-pad pans by a tenth of the view size; for example a 1080 px wide
	 * view moves 108 px. The first left or right press also records whether the image is at that
	 * edge, which decides paging. Unzoomed up and down move focus to the header or action row.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ZoomImageView zoomView = zoomViews[1];
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if (zoomView.isZoomed()) {
				zoomView.pan(0, zoomView.viewHeight / 10);
				return true;
			}
			if (pager.isFocused()) {
                View view = findViewById(R.id.back);
				view.requestFocus();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (zoomView.isZoomed()) {
				if (event.getRepeatCount() == 0) {
					zoomView.pageLeftEnabled = zoomView.atLeftEdge;
				}
				zoomView.pan(zoomView.viewWidth / 10, 0);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (zoomView.isZoomed()) {
				zoomView.pan(0, -zoomView.viewHeight / 10);
				return true;
			}
			if (pager.isFocused()) {
                View view = findViewById(R.id.actions);
				view.requestFocus();
			}
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (zoomView.isZoomed()) {
				if (event.getRepeatCount() == 0) {
					zoomView.pageRightEnabled = zoomView.atRightEdge;
				}
				zoomView.pan(-zoomView.viewWidth / 10, 0);
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back resets a zoomed image instead of leaving; menu opens the popup; centre toggles the
	 * controls. Left and right pan once more unless paging in that direction is allowed. All of
	 * these except back are consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		ZoomImageView zoomView = zoomViews[1];
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (zoomView.isZoomed()) {
				zoomView.resetZoom();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			showPopupMenu();
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (pager.isFocused()) {
				toggleControls();
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (zoomView.isZoomed() && !zoomView.pageLeftEnabled) {
				zoomView.pan(zoomView.viewWidth / 10, 0);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (zoomView.isZoomed() && !zoomView.pageRightEnabled) {
				zoomView.pan(-zoomView.viewWidth / 10, 0);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Save comes first and is always visible; the rest are shown in this order while space allows.
	 */
	final int[] actionButtonIds = { R.id.save,
			R.id.view_on_flickr, R.id.share, R.id.set_wallpaper,
			R.id.view_exif_info, R.id.add_to_favorites,
			R.id.detail_info };

	/**
	 * Keeps five button widths free, then shows more buttons while one more width fits. With a
	 * 1080 px screen and 120 px buttons, 480 px remain, so four extra buttons appear. Before
	 * layout the width is 0, so every button is shown.
	 */
	void layoutActionButtons() {
		for (int i = 1; i < actionButtonIds.length; i++) { // hide all action
														// buttons except save
			actionButtons.findViewById(actionButtonIds[i]).setVisibility(View.GONE);
		}
		int remainWidth = 0;
		ImageButton saveButton = (ImageButton) actionButtons.findViewById(R.id.save);
		saveButton.getDrawable().getIntrinsicWidth();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int buttonWidth = saveButton.getWidth();
        remainWidth = metrics.widthPixels - 5 * buttonWidth;
		for (int i = 1; i < actionButtonIds.length && remainWidth >= buttonWidth; i++, remainWidth -= buttonWidth) {
			actionButtons.findViewById(actionButtonIds[i]).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * By the time focus arrives the buttons have been measured, so their widths are real.
	 */
	@Override
	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		layoutActionButtons();
	}

	/**
	 * Forces icons into the popup by reaching the PopupMenu's private mPopup helper through
	 * reflection; failures only lose the icons. Play or stop is shown depending on the play
	 * button, and each choice goes to onMenuAction.
	 */
	void showPopupMenu() {
		PopupMenu popup = new PopupMenu(activity, actionButton);
		try {
			Field field = popup.getClass().getDeclaredField("mPopup");
			field.setAccessible(true);
			MenuPopupHelper mPopup = (MenuPopupHelper) field.get(popup);
			mPopup.setForceShowIcon(true);
		} catch (Exception e) {
            e.printStackTrace();
        }
		popup.inflate(R.menu.viewer_menu);
		Menu menu = popup.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			boolean visible;
			if (item.getItemId() == R.id.play_slide) {
				visible = playButton.getVisibility() == View.VISIBLE;
			} else if (item.getItemId() == R.id.stop) {
				visible = playButton.getVisibility() != View.VISIBLE;
			} else {
				continue;
			}
			item.setVisible(visible);
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onMenuAction(item.getItemId());
				return false;
			}
		});
		popup.show();
	}

	/**
	 * A timer ticks every 100 ms. A tick that finds the current or next bitmap missing asks for it
	 * to be loaded and waits. Once the ticks pass slideshowDelay and the next image has been
	 * displayed, code 11 advances the page. Clearing displayed allows one advance per image.
	 */
	void startSlideshow() {
		playButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
		slideshowTimer = new Timer();
		slideshowTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					slideTicks++;
					if (images[1] == null || images[2] == null) {
						return;
					}
					if (images[1].bitmap == null) {
						ImageLoader.load(images[1],
								false);
						return;
					}
					if (images[2].bitmap == null) {
						ImageLoader.load(images[2],
								false);
						return;
					}
					if (slideTicks > DailyShow.slideshowDelay
							&& images[2].displayed) {
						// next image is ready
						images[2].displayed = false;
						handler.sendEmptyMessage(11);
					}
				} catch (Exception e) {
                    e.printStackTrace();
                }
			}
		}, 100, 100);
        int stringId = R.string.Slideshow_started_off;
        if (DailyShow.keepScreenOn) {
            stringId = R.string.Slideshow_started_on;
        }
        // The delay is in tenths of a second, so a delay of 50 appears as 5.
        String msg = String.format(activity.getString(stringId),
				DailyShow.slideshowDelay / 10);
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		// A bright-screen wake lock keeps the display on for the slideshow; stopSlideshow releases
		// it.
		if (DailyShow.keepScreenOn) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					getClass().getCanonicalName());
			wakeLock.acquire();
		}
	}

	/**
	 * Can be called when no slideshow runs; then only the buttons are reset and no toast appears.
	 */
	void stopSlideshow() {
		try {
			playButton.setVisibility(View.VISIBLE);
			stopButton.setVisibility(View.GONE);
		} catch (Exception e) {
        }
		if (slideshowTimer != null) {
			slideshowTimer.cancel();
			slideshowTimer = null;
			Toast.makeText(activity, R.string.Slideshow_stopped,
					Toast.LENGTH_LONG).show();
		}
		try {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		} catch (Exception e) {
        }
	}

	/**
	 * Refits each loaded image to the new size and snaps the pager back to the current page
	 * without animation; a failure on one slot does not stop the others.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		for (int i = 0; i < 3; i++) {
			try {
				if (images[i].view != null) {
					images[i].view.requestLayout();
				}
				if (images[i].bitmap == null) {
					zoomViews[i].setImageDrawable(null);
				} else {
					zoomViews[i].fitImage();
				}
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
		try {
			scrollToPage(currentIndex, false);
		} catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Request code passed when starting the crop activity for a wallpaper.
	 */
	final static int CROP_IMAGE = 3;

	/**
	 * Frees all three bitmaps for memory and restores the entry orientation. After a one-second
	 * wait for the rotation, it opens the cropper with output twice the screen width by the screen
	 * height, for example 2160 x 1920 on a 1080 x 1920 screen. The real list index of the image is
	 * passed as "id".
	 */
	protected void setWallpaper() {
		if (images[1].bitmap == null) {
			return;
		}
		WallpaperManager wallpaperManager = WallpaperManager
				.getInstance(activity);
		if (wallpaperManager == null) {
			DailyShow.showMessageResId(activity, R.string.Cannot_set_wallpaper, false);
			return;
		}
		for (int i = 0; i < 3; i++) { // clear all cached images to
									// release memory
			zoomViews[i].setImageDrawable(null);
			images[i].releaseBitmap();
		}
		System.gc();
		setOrientation(savedOrientation);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try { // wait for the orientation change
					Thread.sleep(1000);
				} catch (InterruptedException e) {
                    e.printStackTrace();
                }
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int width = metrics.widthPixels * 2;
				int height = metrics.heightPixels;
				Intent intent = new Intent(activity, CropImage.class);
				intent.putExtra("outputX", width);
				intent.putExtra("outputY", height);
				intent.putExtra("aspectX", width);
				intent.putExtra("aspectY", height);
				intent.putExtra("scale", true);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("return-data", false);
				intent.putExtra("setWallpaper", true);
				intent.putExtra("id", adapter.toRealPosition(currentIndex));
				startActivityForResult(intent, CROP_IMAGE);
			}
		}).start();
	}

    /**
     * One dispatch point for the menu items and the action buttons, which share ids; an unknown id
     * does nothing.
     */
    void onMenuAction(int itemId) {
        if (itemId == R.id.view_on_flickr) { // open in browser
            openInBrowser();
        } else if (itemId == R.id.save) { // save to sdcard
            showSaveDialog();
        } else if (itemId == R.id.share) { // share
            shareImage();
        } else if (itemId == R.id.set_wallpaper) { // set wallpaper
            setWallpaper();
        } else if (itemId == R.id.view_exif_info) { // exif info
            showExifInfo();
        } else if (itemId == R.id.add_to_favorites) { // add to favorites
            addToFavorites();
        } else if (itemId == R.id.detail_info) { // detailed info
            showDetailInfo();
        } else if (itemId == R.id.play_slide) { // play slide
            startSlideshow();
        } else if (itemId == R.id.stop) { // stop slide
            stopSlideshow();
        }
    }

    /**
     * Opens the photo's page and then frees all bitmaps; onResume reloads them on return.
     */
    void openInBrowser() {
		FlickrImage image = images[1];
		if (image == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(image.getPageUrl()));
		startActivityForResult(intent, 0);
		for (int i = 0; i < images.length; i++) {
			if (zoomViews[i] != null) {
				zoomViews[i].setImageDrawable(null);
			}
			if (images[i] != null) {
				images[i].releaseBitmap();
			}
		}
		System.gc();
	}

	/**
	 * "c" saves the cached current image; "l" fetches sizes and downloads the first one. Any other
	 * setting offers both choices, and the first choice names the size whose value matches
	 * FlickrImage.imageSize, or the third name by default.
	 */
	void showSaveDialog() {
        if (DailyShow.downloadImageSize.equals("c")) {
			// always save the currently viewed image
			saveImage();
		} else if (DailyShow.downloadImageSize.equals("l")) {
			// fetch available sizes and download directly
			fetchSizesAndSave();
		} else {
			// ask user
			Resources res = activity.getResources();
            String[] sizes = res
					.getStringArray(R.array.picture_size_name);
			String[] sizeValues = res
					.getStringArray(R.array.picture_size_value);
            String sizeName = sizes[2]; // default
            for (int i = 0; i < sizeValues.length; i++) {
				if (sizeValues[i].equals(FlickrImage.imageSize)) {
                    sizeName = sizes[i];
				}
			}
			String[] menuItems = new String[] {
					String.format(res.getString(R.string.save_current_image),
                            sizeName),
					activity.getString(R.string.Select_size) };
			new AlertDialog.Builder(activity).setItems(menuItems,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								saveImage();
							} else if (which == 1) {
								fetchSizesAndSave();
							}
						}
					}).setNegativeButton(R.string.Cancel, null).create()
					.show();
		}
	}

	/**
	 * The size fetch runs on a worker thread; code 13 or 14 dismisses the dialog and continues on
	 * the main thread.
	 */
	void fetchSizesAndSave() {
		progressDialog = ProgressDialog
				.show(activity, null, activity
						.getString(R.string.Fetching_available_sizes));
		new Thread() {
			@Override
			public void run() {
                int what = 13;
                if (!images[1].fetchSizes()) {
                    // sizes fetching failed
                    what = 14;
                }
                handler.sendEmptyMessage(what);
            }
		}.start();
	}

	/**
	 * Does nothing when no sizes were fetched. Each label has every known English size name found
	 * in it replaced by its localized text, and gets its pixel size appended; for example "Medium"
	 * becomes the localized name followed by "(640 x 480)".
	 */
	void showSizeDialog() {
        if (images[1].sizes == null
                || images[1].sizes.size() <= 0) {
            return;
        }
		// translate size names
        Set<Map.Entry<String, String>> sizeMappings = new HashMap<String, String>(){
			{
				put("Large Square", activity.getString(R.string.Large_Square));
				put("Square", activity.getString(R.string.Square));
				put("Thumbnail", activity.getString(R.string.Thumbnail));
				put("Small", activity.getString(R.string.Small));
				put("Medium", activity.getString(R.string.Medium));
				put("Large", activity.getString(R.string.Large));
				put("Original", activity.getString(R.string.Original));
			}
        }.entrySet();
        ArrayList<FlickrImage.Size> sizes = images[1].sizes;
		String[] items = new String[sizes.size()];
		for (int i = 0; i < sizes.size(); i++) {
            FlickrImage.Size size = sizes.get(i);
			String sizeName = size.label;
			for (Map.Entry<String, String> mapping : sizeMappings) {
				if (sizeName.contains(mapping.getKey())) {
					sizeName = sizeName.replace(mapping.getKey(),
							mapping.getValue());
				}
			}
			items[i] = String.format("%s (%d x %d)", sizeName, size.width,
					size.height);
		}
		new AlertDialog.Builder(activity).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadSize(which);
					}
				}).setNegativeButton(R.string.Cancel, null).create().show();
	}

	/**
	 * The file name keeps the URL's last slash, and the replace removes the doubled slash. With
	 * savePath "/sdcard/Pics" and a URL ending "/abc.jpg", the path is "/sdcard/Pics/abc.jpg".
	 * DownloadService then receives the URL, path and photo details.
	 */
	void downloadSize(int which) {
        FlickrImage.Size size =
                images[1].sizes.get(which);
		String imageUrl = size.url;
		String fileName;
		fileName = imageUrl.substring(imageUrl.lastIndexOf('/'));
		String filePath = (DailyShow.savePath + "/" + fileName).replace(
				"//", "/");
        FlickrImage image = images[1];
		Intent intent = new Intent(activity, DownloadService.class);
		intent.putExtra("image_url", imageUrl);
		intent.putExtra("page_url", image.getPageUrl());
		intent.putExtra("file_path", filePath);
		intent.putExtra("title", image.title);
		intent.putExtra("ownername", image.ownername);
		intent.putExtra("id", image.id);
		intent.putExtra("secret", image.secret);
		startService(intent);
		String msg = String.format(
				activity.getString(R.string.Start_download), images[1].title);
		Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies the cached source to one fixed file that each share overwrites, then offers it with
	 * the title, owner and page link through the share chooser.
	 */
	void shareImage() {
        FlickrImage image = images[1];
        if (image.bitmap == null) {
            return;
        }
		String fileName = DailyShow.appDataPath + "/send.jpg";
		if (!AppUtils.copyFile(image.source, fileName)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
		String text = image.title + "\n" + "By " + image.ownername + "\n"
				+ image.getPageUrl() + "\n"
				+ activity.getString(R.string.share_text);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent,
				activity.getString(R.string.Share_Image)));
	}

	/**
	 * The Exif fetch runs on a worker thread, which sets infoText and sends code 10 to dismiss the
	 * dialog and show the text.
	 */
	void showExifInfo() { // show exif info
		progressDialog = ProgressDialog
				.show(activity, null, activity
						.getString(R.string.Please_stand_by));
		new Thread() {
			@Override
			public void run() {
                if (images[1].fetchExif()) {
                    infoText = images[1].exifInfo;
                } else {
                    infoText = activity
                            .getString(R.string.Cannot_get_Exif_info);
                }
                handler.sendEmptyMessage(10);
            }
		}.start();
	}

	/**
	 * Installs the OAuth token for this worker thread, then sends 30 on success, 32 when the error
	 * says the photo is already a favorite, or 20 for any other error, which prompts a login.
	 */
	void addToFavorites() {
		progressDialog = ProgressDialog
				.show(activity, null, activity
						.getString(R.string.Please_stand_by));
		new Thread(new Runnable() {
			@Override
			public void run() {
				trackViewing();
				try {
					DailyShow.oauthConsumer.getFavoritesInterface()
                            .add(images[1].id);
					handler.sendEmptyMessage(30);
				} catch (Exception e) {
					e.printStackTrace();
					if (e.getMessage() != null
							&& e.getMessage().contains("Photo is already in favorites")) {
						handler.sendEmptyMessage(32);
					} else {
						handler.sendEmptyMessage(20);
					}
				}
			}
		}).start();
	}

	/**
	 * Sends 33 on success; any failure sends 21, which prompts a login and later replays the
	 * removal.
	 */
	void removeFromFavorites() {
		progressDialog = ProgressDialog
				.show(activity, null, activity
						.getString(R.string.Please_stand_by));
		new Thread(new Runnable() {
			@Override
			public void run() {
				trackViewing();
				try {
					DailyShow.oauthConsumer.getFavoritesInterface()
                            .remove(images[1].id);
					handler.sendEmptyMessage(33);
				} catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(21);
				}
			}
		}).start();
	}

	/**
	 * Sets the stored OAuth token on the RequestContext of the calling thread, so each worker
	 * calls it before using the Flickr client. The second setToken replaces the first.
	 */
	void trackViewing() {
		RequestContext context = RequestContext.getRequestContext();
		OAuth auth = new OAuth();
		auth.setToken(new OAuthToken(DailyShow.oauthToken,
				DailyShow.oauthTokenSecret));
		OAuthToken token = new OAuthToken();
		token.setOauthToken(DailyShow.oauthToken);
		token.setOauthTokenSecret(DailyShow.oauthTokenSecret);
		auth.setToken(token);
		context.setOAuth(auth);
	}

	/**
	 * After a successful fetch, builds HTML-styled lines that pair each label with the value at
	 * the same index, skipping null values; tags are wrapped in spans. Code 10 then shows the
	 * text, or the failure message.
	 */
	void showDetailInfo() { // get more image info
		progressDialog = ProgressDialog
				.show(activity, null, activity
						.getString(R.string.Please_stand_by));
		new Thread() {
			@Override
			public void run() {
				int[] stringIds = { R.string.Title, R.string.Author,
						R.string.Views, R.string.Date_taken,
						R.string.Date_posted, R.string.Date_last_update,
						R.string.Tags, R.string.Description };
				boolean ok = images[1].fetchInfo();
				if (ok) {
                    FlickrImage.Info info = images[1].info;
                    String tagString = null;
                    if (info.tags != null) {
						Iterator iterator = info.tags.iterator();
						tagString = "";
						while (iterator.hasNext()) {
                            tagString = tagString + "<span bgcolor=\"#ffffff\">" + iterator.next() + "</span> ";
						}
					}
					String[] strings = new String[8];
					strings[0] = images[1].title;
					strings[1] = images[1].ownername;
					strings[2] = info.views;
					strings[3] = info.dateTaken;
					strings[4] = info.datePosted;
					strings[5] = info.lastUpdate;
					strings[6] = tagString;
					strings[7] = info.description;
					infoText = "";
					for (int i = 0; i < stringIds.length; i++) {
						if (strings[i] != null) {
                            infoText = infoText + "<font color=\"#FFFFFF\">" + activity.getString(stringIds[i])
                                    + "</font>" + ": " + strings[i] + "<br />\n";
						}
					}
				} else {
					infoText = activity
							.getString(R.string.Cannot_get_image_info);
				}
				handler.sendEmptyMessage(10);
			}
		}.start();
	}
}
