package spark.android.ui;

import android.app.DownloadManager;

/**
 * Holds the download of a new app version. Controller.onActivityResult (request code 6) removes the
 * download once the install screen returns.
 */
public final class NotificationHandler {
	// -1 means no download
	static long downloadID = -1;
	static DownloadManager downloadManager;
}
