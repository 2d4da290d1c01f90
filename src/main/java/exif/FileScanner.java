/*
 * Asks the media scanner to index one file: the constructor connects, the connected callback asks
 * for a scan of the stored path, and the completion callback disconnects.
 */
package exif;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection connection;
	private String path;

	public FileScanner(Context context, String path) {
		this.path = path;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void onMediaScannerConnected() {
		connection.scanFile(path, null);
	}

	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
