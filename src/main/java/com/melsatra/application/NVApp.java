/*
 * Publishes the Application in a static field and creates the app folders through NVAppConfig.init
 * before any activity runs. The start mode is kept as a boolean in private SharedPreferences and
 * is removed on cleanup together with the user credential and the stored AWS credentials. A crash
 * logger can also be put in front of the existing default handler.
 */
package com.melsatra.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.clientj.webapi.NVRestFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class NVApp extends Application {
	/**
	 * Set in onCreate; stays null until the framework creates the application.
	 */
	public static NVApp app;
	/** SharedPreferences holding the mode chosen at start: true = login mode, false = local mode. */
	public static final String SP_NAME = "nv_app";
	public static final String KEY_LOGIN_MODE = "login_mode";

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		NVAppConfig.init(getFilesDir());
	}

	/**
	 * Appends every uncaught exception to crash.log in the app's files folder, then hands it on to
	 * the handler that was installed before.
	 */
	public void openCrashLog() {
		Thread.setDefaultUncaughtExceptionHandler(
				new CrashLogHandler(new File(getFilesDir(), "crash.log"), Thread.getDefaultUncaughtExceptionHandler()));
	}

	static class CrashLogHandler implements Thread.UncaughtExceptionHandler {
		final File log;
		final Thread.UncaughtExceptionHandler previous;

		CrashLogHandler(File log, Thread.UncaughtExceptionHandler previous) {
			this.log = log;
			// A second call replaces the first log handler instead of chaining it.
			this.previous = previous instanceof CrashLogHandler ? ((CrashLogHandler) previous).previous : previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				// Opened in append mode, so each crash adds a timestamp, the thread name and the
				// stack trace after the earlier entries.
				PrintWriter writer = new PrintWriter(new FileWriter(log, true));
				writer.println(new Date() + " " + thread.getName());
				ex.printStackTrace(writer);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After logging, the exception goes on to the handler installed before, so that
			// handler still runs; if there is none, logging is all that happens.
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * needPush is stored as the login-mode flag. commit writes synchronously, so the value is
	 * saved before the method returns.
	 */
	public void startAPP(boolean needPush, Activity activity) {
		activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(KEY_LOGIN_MODE, needPush).commit();
	}

	public void cleanLocalDate(Activity activity) {
		NVRestFactory.getKeyManager().clearUserCredential();
		activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().remove(KEY_LOGIN_MODE).commit();
		NVBusinessUtilA.clearAWSCredentialSP(activity);
	}
}
