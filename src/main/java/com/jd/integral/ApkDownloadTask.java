/*
 * Downloads an ad's APK in the background, shows its progress in a status-bar notification, and
 * when finished either reports success to the callback and opens the package installer, or reports
 * failure and deletes the file. The constructor picks the target file and a notification id for
 * the ad. execute(url) then runs download on a worker thread, which publishes pairs of percentage
 * and notification id that onProgressUpdate turns into notification updates. The static runningIds
 * map is shared by every task, so a second task for the same ad reuses its notification id.
 * onPostExecute removes the ad from that map.
 */
package com.jd.integral;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.jd.callback.DownloadCallback;
import com.jd.model.AdItem;
import com.jd.integral2.NetworkUtil;
import com.jd.integral2.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

class ApkDownloadTask extends AsyncTask
{
	/**
	 * Destination file in the shared download folder, named from the hash of the download URL, so
	 * the same URL always maps to the same file.
	 */
	private File apkFile;
	private Context context = null;
	private NotificationManager notificationManager = null;
	private Notification notification = null;
	private PendingIntent pendingIntent;
	private String url;
	private String fileName;
	private String appName;
	private String adId;
	private DownloadCallback callback;
	/**
	 * Static counter, seeded once per class load from Prefs.randomInt; each ad not yet in
	 * runningIds increments it to get its notification id.
	 */
	private static int notifyIdBase = Prefs.randomInt(40000, 41000);
	private int notifyId;
	/**
	 * Connect and read timeout in milliseconds, so 30 seconds.
	 */
	private static int timeout = 30000;
	final private int maxRetries = 5;
	/**
	 * Counts failed attempts across the whole task; download stops retrying after five exceptions.
	 */
	private int retryCount = 0;
	/**
	 * Set by the constructor when the file already holds a valid APK; download then skips the
	 * network entirely.
	 */
	private boolean alreadyDownloaded = false;
	/**
	 * Maps ad id to its Integer notification id while a task for that ad is active; shared by all
	 * tasks.
	 */
	static HashMap runningIds = new HashMap();
	static HashMap finishedIds = new HashMap();
	private AdItem info = null;

	public void setCallback(DownloadCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Must be built on a thread that can show toasts. A warning is shown when storage is below 5
	 * MB, but construction goes on regardless.
	 */
	public ApkDownloadTask(Context context, AdItem info)
	{
		this.info = info;
		this.context = context;
		int maxM = 5;
		if (Prefs.isStorageLow(maxM))
		{
			Toast.makeText(this.context, "您的储存卡容量已不足" + maxM + "M", Toast.LENGTH_LONG).show();
		}
		this.url = info.getDownloadUrl();
		// String.hashCode is defined by the language, so the name is stable across runs and may be
		// negative, such as "-12345".
		this.fileName = url.hashCode() + "";
		System.out.println("  " + fileName);
		this.apkFile = getDownloadFile(this.fileName);
		this.appName = info.getName();
		this.adId = info.getId();
		// A task for an ad already in runningIds shares the earlier task's notification id, so
		// both update the same notification.
		if (!runningIds.containsKey(adId))
		{
			notifyId = ++notifyIdBase;
			runningIds.put(adId, notifyId);
		}
		else
		{
			notifyId = ((Integer) runningIds.get(adId)).intValue();
		}
		finishedIds.put(adId, true);
		// A valid APK left by an earlier run counts as downloaded; the start toast only appears
		// when a fresh download is needed.
		alreadyDownloaded = Prefs.isValidApk(this.context, this.apkFile.getAbsolutePath());
		if (alreadyDownloaded == false)
		{
			Toast.makeText(this.context, "开始下载应用：" + appName, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True from the construction of a task for adId until that task's onPostExecute removes it.
	 */
	public static boolean isRunning(String adId)
	{
		return runningIds.containsKey(adId);
	}

	/**
	 * Returns the pair {status, notifyId}. Status is 0, or -1 once any attempt has thrown.
	 * onPostExecute judges success by validating the file, not by this status.
	 */
	protected Object download(String... params)
	{
		int[] inArray = new int[]{0, notifyId};
		if (alreadyDownloaded == true)
		{
			// Even when nothing is fetched, a notification is posted under notifyId; this also
			// sets up the manager that onPostExecute uses to cancel it.
			showNotification(0, "", this.adId, notifyId);
			return inArray;
		}
		else
		{
			showNotification(android.R.drawable.stat_sys_download, "正在下载应用", this.adId, notifyId);
		}
		InputStream in = null;
		HttpURLConnection http = null;
		FileOutputStream os = null;
		byte[] buffer = new byte[1024];
		int len = -1;
		while (retryCount < maxRetries)
		{
			try
			{
				String requestUrl = params[0];
				// When resolveProxy returns a pair, the request goes to element 0 and element 1 is
				// sent as the X-Online-Host header; otherwise the URL is used directly.
				String[] onLineHost = NetworkUtil.resolveProxy(context, requestUrl);
				if (onLineHost != null)
				{
					http = (HttpURLConnection)new URL(onLineHost[0]).openConnection();
					http.setRequestProperty("X-Online-Host", onLineHost[1]);
				}
				else
				{
					http = (HttpURLConnection)new URL(requestUrl).openConnection();
				}
				http.setRequestMethod("GET");
				http.setRequestProperty("Content-Type", "text/html; charset=UTF-8");
				// Asks for an unencoded body, so the bytes read line up with the content length
				// used for the percentage.
				http.setRequestProperty("Accept-Encoding", "identity");
				http.setConnectTimeout(timeout);
				http.setReadTimeout(timeout);
				// Is -1 when the server sends no length; progress is then never published.
				long size = http.getContentLength();
				in = http.getInputStream();
				if (in != null)
				{
					// Each attempt rewrites the file from the start; nothing is resumed from an
					// earlier partial attempt.
					if (apkFile.exists())
					{
						apkFile.delete();
					}
					os = new FileOutputStream(apkFile);
					int till = 0;
					int lasttillen = 0;
					while ((len = in.read(buffer)) != -1)
					{
						os.write(buffer, 0, len);
						till += len;
						++lasttillen;
						// Report progress only every 40 reads
						if (lasttillen <= 40 || size <= 0) continue;
						// Example: 512000 bytes read of 2048000 gives 25. The second element tells
						// updateNotification which notification to change.
						int pro = (int)((float)till / (float)size * 100.0f);
						this.publishProgress(new Integer[]{pro, inArray[1]});
						lasttillen = 0;
					}
					os.close();
					in.close();
					// The finally block still runs after this return and disconnects the
					// connection.
					return inArray;
				}
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
				// The surrounding loop tries again until five exceptions have occurred in total.
				++retryCount;
				inArray[0] = -1;
			}
			finally
			{
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (http != null)
				{
					http.disconnect();
				}
			}
		}
		// Reached only after maxRetries failed attempts, with status -1.
		return inArray;
	}

	/**
	 * progress[0] is the percentage and progress[1] the notification id, as published by download.
	 * Needs showNotification to have run first, because it relies on the manager, notification and
	 * pending intent that showNotification set.
	 */
	protected void updateNotification(Integer... progress)
	{
		this.notification = latestEventInfo(this.appName, "已经下载  " + progress[0] + "%");
		this.notificationManager.notify(progress[1].intValue(), this.notification);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	/**
	 * Runs on the UI thread. The Activity cast is wrapped in a try block because the context may
	 * not be an Activity.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		super.onPostExecute(result);
		try
		{
			((Activity)context).setTitle("");
		}
		catch (Exception exception) {}
		int[] inArray = (int[])result;
		// Success means the file parses as an APK, so a valid file left by an earlier run also
		// counts.
		if (Prefs.isValidApk(this.context, this.apkFile.getAbsolutePath()))
		{
			if (this.callback != null)
			{
				String pkgName = ApkDownloadTask.getArchivePackageName(this.context, this.apkFile.getAbsolutePath());
				this.callback.onSuccess(pkgName, this.info);
			}
			this.installApk(this.context, this.apkFile);
		}
		else
		{
			if (this.callback != null)
			{
				this.callback.onFailure();
			}
			if (this.apkFile != null && this.apkFile.exists())
			{
				this.apkFile.delete();
			}
			Toast.makeText(this.context, "[" + this.appName + "]下载失败", Toast.LENGTH_LONG).show();
		}
		// Both outcomes cancel the notification and clear runningIds, so a later task for this ad
		// takes a fresh id.
		this.notificationManager.cancel(inArray[1]);
		runningIds.remove(adId);
	}

	public void installApk(Context context, File file)
	{
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The installer is started in a new task because context need not be an Activity.
		intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * Returns an empty string when the archive cannot be parsed.
	 */
	public static String getArchivePackageName(Context context, String filename)
	{
		PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filename, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null)
		{
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			return appInfo.packageName;
		}
		return "";
	}

	/**
	 * Creates the NotificationManager and the base notification that updateNotification reuses
	 * later, so it must run before any progress update. Tapping the notification sends a
	 * REDOWNLOAD broadcast carrying the host package, ad id, URL and app name. The request code is
	 * notifyId, and with FLAG_UPDATE_CURRENT each ad keeps its own PendingIntent with refreshed
	 * extras.
	 */
	public void showNotification(int icon, String tricker, String adId, int notifyId)
	{
		this.notificationManager = (NotificationManager)this.context.getSystemService("notification");
		this.notification = new Notification(icon, tricker, System.currentTimeMillis());
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putString("pkName", this.context.getPackageName());
		mBundle.putString("Ad_id", this.adId);
		mBundle.putString("url", this.url);
		mBundle.putString("appName", this.appName);
		intent.putExtras(mBundle);
		intent.setAction("android.intent.action.offers.REDOWNLOAD");
		this.pendingIntent = PendingIntent.getBroadcast(this.context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The notification built just above only supplies the icon and ticker to latestEventInfo,
		// which then replaces it.
		this.notification = latestEventInfo(this.appName, tricker);
		this.notificationManager.notify(notifyId, this.notification);
	}

	// Notification.setLatestEventInfo is gone from current Android: the builder sets the same title, text and intent
	private Notification latestEventInfo(String title, String text)
	{
		// Reads the icon and ticker from the current notification field, so that field must
		// already be set.
		return new Notification.Builder(this.context).setSmallIcon(this.notification.icon).setTicker(this.notification.tickerText)
				.setContentTitle(title).setContentText(text).setContentIntent(this.pendingIntent).build();
	}

	static File getDownloadFile(String fileName)
	{
		// If mkdirs fails, the error surfaces later, when FileOutputStream opens the file.
		String filepath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "jd" + "/" + "_INTEGRAL" + "/" + "DOWNLOAD";
		File downPath = new File(filepath);
		if (!downPath.exists())
		{
			downPath.mkdirs();
		}
		File downFile = new File(downPath, fileName);
		return downFile;
	}

	protected void onProgressUpdate(Object ... paramVarArgs)
	{
		// publishProgress was given an Integer array, and that array is what arrives here, so the
		// cast holds.
		this.updateNotification((Integer[])paramVarArgs);
	}

	/**
	 * Worker-thread entry point; the first argument given to execute must be the download URL
	 * string.
	 */
	protected Object doInBackground(Object ... paramVarArgs)
	{
		return this.download((String) paramVarArgs[0]); // execute(url) hands on an Object[], never a String[]
	}
}
