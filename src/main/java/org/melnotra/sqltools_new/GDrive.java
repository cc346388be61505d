package org.melnotra.sqltools_new;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands a backup file to the Google Drive app, which saves it to the user's Drive.
 */
public class GDrive {

	static final String DRIVE_PACKAGE = "com.google.android.apps.docs";

	public GDrive(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/gzip");
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity,
				activity.getPackageName() + ".files", file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setPackage(DRIVE_PACKAGE);
		activity.startActivity(intent);
	}
}
