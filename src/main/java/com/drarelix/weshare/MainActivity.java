/*
 * Hosts the app's Cordova web page and the phone actions that page can trigger. onCreate loads the
 * server_url page, adding a type query parameter when the launching intent carries one, and starts
 * NotificationService. The other public methods open contacts, an SMS composer or a share chooser,
 * or finish the activity. checkUpdate compares a version string with the installed versionName. On
 * any mismatch it downloads the APK from update_url on a background thread, shows the percent in
 * an ongoing notification, then hands the file to the package installer.
 */
package com.drarelix.weshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap {
	/**
	 * Set in onCreate, so it holds the most recently created instance.
	 */
	public static MainActivity mt;
	/**
	 * Every progress update and both cancels use this one id, so each notify replaces the previous
	 * notification instead of adding another.
	 */
	private static final int UPDATE_NOTIFICATION_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mt = this;
		String url = getString(R.string.server_url);
		String type = getIntent().getStringExtra("type");
		if (type != null) {
			url = Uri.parse(url).buildUpon().appendQueryParameter("type", type).toString();
		}
		loadUrl(url);
		startService(new Intent(this, NotificationService.class));
	}

	/**
	 * Closes the activity outright instead of stepping back through the web view's history.
	 */
	public void onBackKeyDown() {
		finish();
	}

	public void openContacts() {
		startActivity(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
	}

	public void sendsms(String text) {
		// An smsto: URI with no number leaves the recipient to the user; the text travels in the
		// sms_body extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", text);
		startActivity(intent);
	}

	public void sharetoother(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
	}

	public void checkUpdate(String version) {
		try {
			// Plain string equality, so an older version string also triggers a download.
			if (version.equals(getPackageManager().getPackageInfo(getPackageName(), 0).versionName)) {
				return;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Runs off the main thread because Android rejects network access on the UI thread.
		new Thread() {
			@Override
			public void run() {
				downloadUpdate();
			}
		}.start();
	}

	private void downloadUpdate() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification_item);
		views.setImageViewResource(R.id.notificationImage, R.drawable.icon);
		views.setTextViewText(R.id.notificationTitle, getString(R.string.app_name));
		Notification notification = new Notification(R.drawable.icon, getString(R.string.app_name), System.currentTimeMillis());
		// Ongoing so the user cannot swipe it away mid-download; the same views object is mutated
		// and re-posted below.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = views;
		File file = new File(Environment.getExternalStorageDirectory(), "weshare.apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.update_url)).openConnection();
			// Is -1 when the server sends no length, which keeps percent at 0 for the whole
			// download.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			// shown starts at -1 so the first chunk always posts, even at 0%.
			int done = 0, shown = -1;
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				done += n;
				// With total 100000, a first read of 4096 bytes gives 409600 / 100000 = 4%.
				int percent = total > 0 ? done * 100 / total : 0;
				// Re-posting only when the integer percent changes caps updates at about 101, not
				// one per 4 KB read.
				if (percent != shown) {
					shown = percent;
					views.setTextViewText(R.id.notificationPercent, percent + "%");
					views.setProgressBar(R.id.notificationProgress, 100, percent, false);
					nm.notify(UPDATE_NOTIFICATION_ID, notification);
				}
			}
			// Streams are closed before the installer starts so the file is fully written when it
			// is read.
			out.close();
			in.close();
			nm.cancel(UPDATE_NOTIFICATION_ID);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			nm.cancel(UPDATE_NOTIFICATION_ID);
			Log.e("checkUpdate", "download error", e);
		}
	}
}
