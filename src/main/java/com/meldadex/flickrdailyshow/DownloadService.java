package com.meldadex.flickrdailyshow;

import android.app.IntentService;
import android.content.Intent;

import exif.FileScanner;
import exif.ImageLoader;

/**
 * Downloads the picture at extra image_url to extra file_path, then scans it into the gallery.
 */
public class DownloadService extends IntentService {
	/**
	 * IntentService handles intents one at a time on a worker thread, so downloads run in
	 * sequence.
	 */
	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String path = intent.getStringExtra("file_path");
		// The gallery scan starts only after a successful download.
		if (ImageLoader.download(null, intent.getStringExtra("image_url"), path)) {
			// the application context outlives this service while the scan runs
			new FileScanner(getApplicationContext(), path);
		}
	}
}
