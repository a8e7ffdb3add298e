/*
 * Robolectric tests of the library copy at start. The first start unpacks the packed library into
 * lib, removes lib.zip, records codeVersion 1 and shows one wait dialog. A later start with the
 * same codeVersion copies nothing and shows no dialog. A lower stored codeVersion makes the next
 * start copy the library again.
 */
package com.alrirex.book.ketapedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void firstStartUnpacksTheLibraryAndLoadsIt()
	{
		Host.start();
		File lib = new File(Main.fullPath, "lib");
		assertTrue(new File(lib, "index.html").isFile());
		assertFalse(new File(lib, "lib.zip").exists());
		assertEquals(Host.libraryUrl(), Main.browser.getUrl());
		assertEquals(1, preferences().getInt("codeVersion", 0));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void laterStartLoadsTheLibraryThere()
	{
		Host.start();
		// The marker text shows whether the second start overwrote the library.
		Utilities.writeToFile("kept", Main.fullPath + "/lib/index.html");
		// Resetting clears the first start's dialog, so any new dialog would be seen.
		ShadowDialog.reset();
		Robolectric.buildActivity(Main.class).setup();

		assertEquals(Host.libraryUrl(), Main.browser.getUrl());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("kept", Utilities.readFromFile(Main.fullPath + "/lib/index.html"));
	}

	@Test
	public void startAfterAnUpdateCopiesTheLibraryAgain()
	{
		Host.start();
		Utilities.writeToFile("old", Main.fullPath + "/lib/index.html");
		// A stored codeVersion of 0 is below 1, so the next start copies again and replaces "old"
		// with the packed index.html.
		preferences().edit().putInt("codeVersion", 0).commit();
		Host.start();

		assertTrue(Utilities.readFromFile(Main.fullPath + "/lib/index.html").startsWith("<!DOCTYPE html>"));
		assertEquals(1, preferences().getInt("codeVersion", 0));
	}

	static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
