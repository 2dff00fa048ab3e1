/*
 * Runs the app outside a device. main lowers root logging to WARN and starts the local S3 server
 * so the endpoint property is set before any test code runs. It then runs the single Launch test
 * through JUnitCore and exits with 0 on success and 1 otherwise. Launch finds the launcher
 * activity from the package manager's launch intent, drives it through setup, and walks the decor
 * view tree printing each visible, non-empty text.
 */
package com.ppvue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the manifest's Application, then the launcher activity, and prints
 * the texts the launcher screen shows. The local S3 server runs first, and the app's S3 endpoint setting points at it.
 */
public class Start {
	public static void main(String[] args) throws Exception {
		((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
				.setLevel(ch.qos.logback.classic.Level.WARN);
		S3Server.start();
		System.out.println("S3 endpoint: " + System.getProperty("ppvue.s3.endpoint"));
		Result result = JUnitCore.runClasses(Launch.class);
		// runClasses adds no text listener, so failures would stay silent unless their traces are
		// printed here.
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Launch {
		@Test
		public void launch() throws Exception {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
			// setup runs create, start, postCreate, resume and visible with the launch intent, so
			// the screen is laid out before it is printed.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
			System.out.println("Launcher: " + activity.getClass().getName());
			print(activity.getWindow().getDecorView());
		}

		private static void print(View v) {
			// The walk is depth-first in child order, so texts come out in layout order; isShown
			// also skips views whose ancestors are hidden.
			if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
				System.out.println("  " + ((TextView) v).getText());
			}
			if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					print(((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}
}
