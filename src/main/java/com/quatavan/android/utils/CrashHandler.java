/*
 * Installs itself as the default uncaught-exception handler. On a crash it shows a toast and
 * writes a log file named by timestamp under "brcrash" in the app directory. The log holds SDK,
 * package and Build fields plus the stack trace. It then finishes tracked activities and kills the
 * process. The earlier default handler is used only when handleCrash returns false and YWUtils
 * reports that handler as not empty.
 */
package com.quatavan.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.quatavan.android.R;
import com.quatavan.android.core.ActivityTracker;
import com.quatavan.android.core.SdkCore;
import com.quatavan.android.core.SdkStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler instance = new CrashHandler();
	/**
	 * Set only after a report is fully written; once true, uncaughtException returns at once, so
	 * later crashes are neither logged nor end the process here.
	 */
	private boolean crashSaved = false;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String setupTag;

	private CrashHandler() {
		// Captured when the singleton is built at class initialization, so it is whatever default
		// existed before this class was first used, not at install time.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	private String buildLogFileName() {
		// Minute resolution: two crashes within the same minute share a name, and
		// createCrashLogFile deletes the older file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
		return sdf.format(new Date()) + ".log";
	}

	public File createCrashLogFile() throws IOException {
		File dir = new File(YWUtils.getAppDir(), "brcrash");
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException(dir.getAbsolutePath());
		}

		File file = new File(dir, buildLogFileName());
		// An existing file is deleted; the second clause then sees it missing and creates it anew,
		// so any failure to delete or create throws.
		if (file.exists() && !file.delete() || !file.exists() && !file.createNewFile()) {
			throw new IOException(file.getAbsolutePath());
		}
		return file;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (crashSaved) {
			return;
		}

		e.printStackTrace();
		// handleCrash returns true for any non-empty throwable even when saving failed, so that
		// case still kills the process.
		if (handleCrash(e) || !YWUtils.isNotEmpty(defaultHandler)) {
			ActivityTracker.getInstance().finishAll();
			Process.killProcess(Process.myPid());
			System.exit(1);

		} else {
			defaultHandler.uncaughtException(t, e);
		}
	}

	public void install(String tag) {
		Thread.setDefaultUncaughtExceptionHandler(this);
		setupTag = tag;
	}

	private boolean handleCrash(Throwable ex) {
		if (YWUtils.isEmpty(ex)) {
			return false;
		}

		YWUtils.shortToast(SdkCore.getApplication().getString(R.string.quatavan_game_crashed));
		PrintWriter writer = null;
		try {
			File file = createCrashLogFile();
			writer = new PrintWriter(file);

			writeCrashReport(writer, ex);
			onCrashFileWritten(file);
			// Reached only after both the report and the callback complete without throwing.
			crashSaved = true;

		} catch (Throwable t) {
			YWLogger.e(t, "Failed to save crash info");

		} finally {
			YWUtils.closeQuality(writer);
		}
		return true;
	}

	private void writeCrashReport(PrintWriter writer, Throwable ex) throws Throwable {
		Context context = SdkCore.getApplication();
		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String time = sdf.format(new Date());
		writer.print("DATETIME : ");
		writer.println(time);
		writer.print("SDK_VERSION_CODE : ");
		writer.println(939);
		writer.print("SDK_VERSION_NAME : ");
		writer.println("9.3.9");
		writer.print("SDK_CHANNEL : ");
		writer.println(SdkStore.getSdkPlatform());
		writer.print("PACKAGE : ");
		writer.println(pi.packageName);
		writer.print("GAME_NAME : ");
		writer.println(YWUtils.getAppName());
		writer.print("VERSION_CODE : ");
		writer.println(pi.versionCode);
		writer.print("VERSION_NAME : ");
		writer.println(pi.versionName);

		try {
			// Any failure while reading Build fields, including a null value, ends the device
			// section early; the stack trace is still written below.
			Field[] fields = Build.class.getDeclaredFields();
			for (Field field : fields) {
				field.setAccessible(true);
				writer.print(field.getName());
				writer.print(" : ");
				Object value = field.get(null);
				if (value instanceof Object[]) {
					writer.println(Arrays.toString((Object[]) value));
				} else {
					writer.println(value.toString());
				}
			}

		} catch (Throwable t) {
			YWLogger.e(t, "Device information acquisition error");
		}

		ex.printStackTrace(writer);
	}

	private void onCrashFileWritten(File crashFile) {

	}
}
