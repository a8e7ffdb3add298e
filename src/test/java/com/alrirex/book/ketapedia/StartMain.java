/*
 * Starts Main exactly as the tests do, prints the URL it loaded, then prints every path under lib,
 * depth first, each on its own line with a two-space indent.
 */
package com.alrirex.book.ketapedia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Main launched under Robolectric as the host. Run it with mvn test -Dtest=StartMain. */
@RunWith(RobolectricTestRunner.class)
public class StartMain
{
	@Test
	public void start()
	{
		Host.start();
		System.out.println("Loaded: " + Main.browser.getUrl());
		print(new File(Main.fullPath, "lib"));
	}

	private static void print(File file)
	{
		System.out.println("  " + file.getPath());
		File[] children = file.listFiles();
		// listFiles gives null for a plain file, which ends the recursion there.
		for (int i = 0; children != null && i < children.length; i++)
		{
			print(children[i]);
		}
	}
}
