/*
 * Helpers shared by the tests. start makes the Android/data folder that external storage has on a
 * device, then runs Main through create, start and resume, and blocks until the library is in
 * place. The tests also use it to click a dialog button and to reach the JavaScript bridge.
 */
package com.alrirex.book.ketapedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The host's part of a start: external storage as on a device, Main launched, its library copy awaited. */
final class Host
{
	static ActivityController<Main> start()
	{
		new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		awaitCopy();
		return controller;
	}

	/** Waits until each "Please Wait..." dialog of copy_lib is dismissed and the library page is loaded. */
	private static void awaitCopy()
	{
		// The wait polls for up to ten seconds, idling the main looper each round so posted work
		// runs, and sleeps 10 ms between rounds. When time runs out it fails and reports the URL
		// that was loaded.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean copying = false;
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				// Any dialog still showing counts as a copy in progress.
				copying |= dialog.isShowing();
			}
			if (!copying && libraryUrl().equals(Main.browser.getUrl()))
			{
				return;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("the library was not copied; url: " + Main.browser.getUrl());
	}

	static String libraryUrl()
	{
		return "file:///" + Main.fullPath + "/lib/index.html";
	}

	static void clickLatestDialog(int button)
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Main.JavaScriptBridge bridge()
	{
		// The bridge is the object registered on the WebView under the name "JavaBridge".
		return (Main.JavaScriptBridge) shadowOf(Main.browser).getJavascriptInterface("JavaBridge");
	}

	private Host()
	{
	}
}
