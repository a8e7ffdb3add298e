/*
 * Robolectric tests of book downloads. The bridge's downloadBook enqueues the URL with
 * DownloadManager, which ShadowDownloadService stands in for, and saves the callback script in the
 * default SharedPreferences under that URL. A test writes the zip bytes at the download's
 * destination and calls finish, which broadcasts completion and idles the main looper so Main's
 * receiver runs. The tests then check the unpacked folder under lib/books, the .done marker, the
 * removed zip, the eval'd callback, the cleared preference and the toast.
 */
package com.alrirex.book.ketapedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alrirex.book.ketapedia.stubs.ShadowDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	static final String URL = "http://books.example/abc.zip";

	Main main;
	SharedPreferences preferences;
	File books;

	@Before
	public void start()
	{
		main = Host.start().get();
		preferences = PreferenceManager.getDefaultSharedPreferences(main);
		books = new File(Main.fullPath, "lib/books");
	}

	@Test
	public void downloadedBookIsUnpackedAndItsCallbackRuns() throws IOException
	{
		Host.bridge().downloadBook(URL, "onBookReady('abc')");
		assertEquals("onBookReady('abc')", preferences.getString(URL, ""));

		long id = lastDownload();
		// The zip is named after the last segment of the URL and placed in lib/books.
		File zip = ShadowDownloadService.destination(id);
		assertEquals(new File(books, "abc.zip"), zip);
		writeZip(zip, "abc/", "abc/index.html");
		finish(id, DownloadManager.STATUS_SUCCESSFUL, 0);

		assertTrue(new File(books, "abc/index.html").isFile());
		assertTrue(new File(books, "abc/.done").isFile());
		assertFalse(zip.exists());
		// The stored callback runs in the page through javascript:eval(...).
		assertEquals("javascript:eval(onBookReady('abc'));", shadowOf(Main.browser).getLastLoadedUrl());
		// The entry is set to "" rather than removed; the null default would show a removal.
		assertEquals("", preferences.getString(URL, null));
		assertEquals("Book download complete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadNamesTheReasonAndDropsTheCallback()
	{
		Host.bridge().downloadBook(URL, "onBookReady('abc')");
		finish(lastDownload(), DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE);

		// The failure reason constant is named in the toast.
		assertEquals("Book download error: ERROR_INSUFFICIENT_SPACE", ShadowToast.getTextOfLatestToast());
		assertEquals("", preferences.getString(URL, null));
		assertFalse(new File(books, "abc").exists());
	}

	@Test
	public void downloadIsRefusedWithoutNetworkOrWhileTheSameOneRuns()
	{
		ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the request is refused with a toast, and nothing is enqueued, so
		// lastDownload finds no row and gives 0.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Host.bridge().downloadBook(URL, "onBookReady('abc')");
		assertEquals("عفوا , لا يوجد اتصال بالانترنت!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lastDownload());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		Host.bridge().downloadBook(URL, "onBookReady('abc')");
		// A second call for the same URL while the first is still pending is refused, so only one
		// row exists.
		Host.bridge().downloadBook(URL, "onBookReady('abc')");
		assertEquals("only one download avalible per time", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lastDownload());
	}

	@Test
	public void zipEntryOutsideBooksIsSkipped() throws IOException
	{
		Host.bridge().downloadBook(URL, "onBookReady('abc')");
		long id = lastDownload();
		// "../escaped.html" would land in lib itself; it is skipped while the book's own entries
		// are unpacked.
		writeZip(ShadowDownloadService.destination(id), "abc/", "abc/index.html", "../escaped.html");
		finish(id, DownloadManager.STATUS_SUCCESSFUL, 0);

		assertTrue(new File(books, "abc/index.html").isFile());
		assertFalse(new File(Main.fullPath, "lib/escaped.html").exists());
	}

	@Test
	public void bookZipWithoutFolderEntriesIsUnpacked() throws IOException
	{
		Host.bridge().downloadBook(URL, "onBookReady('abc')");
		long id = lastDownload();
		// Without directory entries, the folders abc and abc/pages are still created for the
		// files.
		writeZip(ShadowDownloadService.destination(id), "abc/index.html", "abc/pages/1.html");
		finish(id, DownloadManager.STATUS_SUCCESSFUL, 0);

		assertTrue(new File(books, "abc/index.html").isFile());
		assertTrue(new File(books, "abc/pages/1.html").isFile());
	}

	@Test
	public void partialZipIsReportedAndNotMarkedDone() throws IOException
	{
		Host.bridge().downloadBook(URL, "onBookReady('abc')");
		long id = lastDownload();
		File zip = ShadowDownloadService.destination(id);
		writeZip(zip, "abc/", "abc/index.html");
		// Cutting the zip to half its length makes unpacking fail. No .done is written, the
		// library page is reloaded and an error toast is shown.
		new RandomAccessFile(zip, "rw").setLength(zip.length() / 2);
		finish(id, DownloadManager.STATUS_SUCCESSFUL, 0);

		assertFalse(new File(books, "abc/.done").exists());
		assertEquals(Host.libraryUrl(), Main.browser.getUrl());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Book download error: "));
	}

	@Test
	public void earlierFileOfTheBookIsDeletedBeforeItsDownload()
	{
		books.mkdirs();
		// An old file at the zip's destination is deleted when downloadBook is called, before the
		// download starts.
		Utilities.writeToFile("old", books + "/abc.zip");
		Host.bridge().downloadBook(URL, "onBookReady('abc')");

		assertFalse(new File(books, "abc.zip").exists());
	}

	long lastDownload()
	{
		Cursor cursor = main.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
		// The last row is the newest download; an empty table gives 0, which the stub never uses
		// as an id.
		return cursor.moveToLast() ? cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)) : 0;
	}

	static void finish(long id, int status, int reason)
	{
		ShadowDownloadService.finish(id, status, reason);
		// The completion broadcast is handled on the main looper, so idling lets Main's receiver
		// run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void writeZip(File zip, String... names) throws IOException
	{
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : names)
		{
			out.putNextEntry(new ZipEntry(name));
			// Names ending in "/" are directory entries and get no data; each file holds
			// "<p>name</p>".
			if (!name.endsWith("/"))
			{
				out.write(("<p>" + name + "</p>").getBytes("UTF-8"));
			}
			out.closeEntry();
		}
		out.close();
	}
}
