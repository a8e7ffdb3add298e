/*
 * Robolectric tests of the methods that Main.JavaScriptBridge offers to the page. Each test starts
 * Main through Host and takes the bridge from the WebView. It creates lib/books/abc and opens that
 * book's index.html, so the bridge has a book folder to work from. Results are read back through
 * shadows: the started intents, toasts, the clipboard, the soundPlayer VideoView, the files on
 * disk and the last URL loaded into Main.browser, which carries the javascript: calls the bridge
 * makes.
 */
package com.alrirex.book.ketapedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
	ActivityController<Main> controller;
	Main main;
	Main.JavaScriptBridge bridge;
	File lib;
	File book;

	@Before
	public void start()
	{
		controller = Host.start();
		main = controller.get();
		bridge = Host.bridge();
		// Main.fullPath is the app's root folder; the library and every book live under its lib
		// folder.
		lib = new File(Main.fullPath, "lib");
		book = new File(lib, "books/abc");
		book.mkdirs();
		// Each test begins inside the book, so a relative path such as "audio/a.mp3" resolves to
		// lib/books/abc/audio/a.mp3.
		openBook();
	}

	/** Loads the book's page, whose folder the bridge takes from the WebView's URL. */
	void openBook()
	{
		Main.browser.loadUrl("file:///" + book.getPath() + "/index.html");
	}

	@Test
	public void openLinkStartsAView()
	{
		// openLink hands the address to whatever app views it, through an ACTION_VIEW intent that
		// carries the address as its data.
		bridge.openLink("http://books.example/about");
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://books.example/about"), started.getData());
	}

	@Test
	public void alertShowsAToast()
	{
		bridge.alert("مرحبا");
		assertEquals("مرحبا", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceInfoAndMac()
	{
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("SM-T580");
		ShadowBuild.setVersionRelease("15");
		assertEquals("{Device_Model:\"Samsung SM-T580\", DeviceAndroidVersion:\"15\"}", bridge.getHDInfo());
		// The manufacturer is capitalised and put before the model, giving "Samsung SM-T580". When
		// the model already starts with the manufacturer, only the model is shown, capitalised:
		// "lge" with "lge-h815" gives "Lge-h815".
		ShadowBuild.setManufacturer("lge");
		ShadowBuild.setModel("lge-h815");
		assertEquals("{Device_Model:\"Lge-h815\", DeviceAndroidVersion:\"15\"}", bridge.getHDInfo());

		// The MAC address is read from the connection info that WifiManager reports.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf(main.getSystemService(WifiManager.class)).setConnectionInfo(info);
		assertEquals("aa:bb:cc:dd:ee:ff", bridge.getDeviceMAC());
	}

	@Test
	public void copyPutsTheTextOnTheClipboard()
	{
		bridge.copy("نص");
		assertEquals("نص", main.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void pagesAreKeptAndTurned()
	{
		bridge.setCurrentPage(7);
		assertEquals(7, bridge.getCurrentPage());
		// Turning a page stores nothing. It loads a javascript: URL that asks the page's
		// pageController to move by one.
		bridge.nextPage();
		assertEquals("javascript:pageController.goToPage(pageController.currentPage + 1);", Main.browser.getUrl());
		bridge.prevPage();
		assertEquals("javascript:pageController.goToPage(pageController.currentPage - 1);", Main.browser.getUrl());
	}

	@Test
	public void soundPlaysFromThePageAndAnswersFromThePlayer()
	{
		ShadowVideoView player = shadowOf((VideoView) main.findViewById(R.id.soundPlayer));
		// The relative path is resolved against the folder of the open book and played at once.
		bridge.playSound("audio/a.mp3");
		assertEquals(book.getPath() + "/audio/a.mp3", player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertFalse(bridge.soundEnd());
		// On completion the player loads JavaScript that calls onSoundEnded only when the page
		// defines it.
		player.getOnCompletionListener().onCompletion(null);
		assertTrue(Main.browser.getUrl().startsWith("javascript:if (typeof onSoundEnded == 'function') {onSoundEnded();"));

		// A path that is already under lib is used as given, not joined to the book folder.
		bridge.playSound(lib.getPath() + "/.sound.mp3");
		assertEquals(lib.getPath() + "/.sound.mp3", player.getVideoURIString());

		// The completion callback left a javascript: URL in the WebView, so the book is loaded
		// again to give relative paths their folder back.
		openBook();
		// The second argument is the start position in seconds; getTimeOfSound reports it back as
		// 2.5.
		bridge.playSound("audio/b.mp3", 2.5f);
		assertEquals(book.getPath() + "/audio/b.mp3", player.getVideoURIString());
		assertEquals(2.5, bridge.getTimeOfSound(), 0);
		// The player's duration is in milliseconds and getDuration returns seconds: 90500 gives
		// 90.5.
		player.setDuration(90500);
		assertEquals(90.5, bridge.getDuration(), 0);

		bridge.pauseSound();
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		assertTrue(bridge.soundEnd());
	}

	@Test
	public void encryptedMediaIsDecryptedBesideTheLibrary() throws Exception
	{
		// Both texts are exactly 32 bytes, two AES blocks, which the NoPadding cipher in
		// writeEncrypted requires.
		byte[] sound = "a sound of thirty-two bytes long".getBytes("UTF-8");
		byte[] video = "a video of thirty-two bytes long".getBytes("UTF-8");
		writeEncrypted("media/a.mp3", sound);
		writeEncrypted("media/v.mp4", video);

		// load_video decrypts into the hidden file lib/.sound.mp3 and returns its path.
		File decryptedSound = new File(bridge.load_video("media/a.mp3"));
		assertEquals(new File(lib, ".sound.mp3"), decryptedSound);
		assertArrayEquals(sound, Files.readAllBytes(decryptedSound.toPath()));

		File decryptedVideo = new File(lib, ".video.mp4");
		// With no player installed, the video is decrypted to lib/.video.mp4 but nothing starts. A
		// dialog appears instead, and its positive button opens a market search.
		bridge.openVideoIntent("media/v.mp4");
		assertArrayEquals(video, Files.readAllBytes(decryptedVideo.toPath()));
		assertNull(shadowOf(main).getNextStartedActivity());
		Host.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://search?q=<vide+player>"), shadowOf(main).getNextStartedActivity().getData());

		// Once an app can open that exact path, the intent starts with the decrypted file as its
		// data.
		installPlayerFor(decryptedVideo.getPath());
		bridge.openVideoIntent("media/v.mp4");
		assertEquals(Uri.parse(decryptedVideo.getPath()), shadowOf(main).getNextStartedActivity().getData());

		installPlayerFor(book.getPath() + "/media/plain.mp4");
		// openVideoIntentMill opens the book's file as it is, with no decryption.
		bridge.openVideoIntentMill("media/plain.mp4");
		assertEquals(Uri.parse(book.getPath() + "/media/plain.mp4"), shadowOf(main).getNextStartedActivity().getData());

		// Stopping the activity deletes the decrypted video, and restarting it writes the video
		// again from the last one opened.
		controller.pause().stop();
		assertFalse(decryptedVideo.exists());
		controller.restart().resume();
		assertArrayEquals(video, Files.readAllBytes(decryptedVideo.toPath()));
	}

	@Test
	public void textEncryptionRoundTripsAndWritesOnlyUnderLib() throws Exception
	{
		assertEquals("نص سري", bridge.decrypt(bridge.encrypt("نص سري")));

		// The two-argument form writes, under lib, the encrypted text wrapped in a
		// decrypt_run("...") call.
		bridge.encrypt("books/abc/secret.js", "hidden");
		assertEquals("decrypt_run(\"" + bridge.encrypt("hidden") + "\")", Utilities.readFromFile(book.getPath() + "/secret.js"));
		// "../outside.js" would resolve to Main.fullPath/outside.js, and no file appears there.
		bridge.encrypt("../outside.js", "hidden");
		assertFalse(new File(Main.fullPath, "outside.js").exists());
	}

	@Test
	public void pageImageIsADataUrl()
	{
		new File(book, "data/images/pages").mkdirs();
		// getImage reads data/images/pages/<n>.dat from the book, drops its first four characters
		// and prefixes a PNG data URL: "xxxxiVBORw0KGgo=" loses "xxxx".
		Utilities.writeToFile("xxxxiVBORw0KGgo=", book.getPath() + "/data/images/pages/3.dat");
		assertEquals("data:image/png;base64,iVBORw0KGgo=", bridge.getImage("3"));
	}

	@Test
	public void notesAreSavedAndLoadedInsideNotesOnly()
	{
		bridge.SaveNotes("3", "title", "ملاحظة");
		assertEquals("ملاحظة", bridge.LoadNotes("3", "title"));
		// Notes are kept per page and title; a page with nothing saved gives "".
		assertEquals("", bridge.LoadNotes("4", "title"));

		// A title that climbs out with ../ writes nothing outside the notes, and reading one gives
		// "" even when a file exists at that place.
		bridge.SaveNotes("3", "/../../escaped", "x");
		assertFalse(new File(book, "escaped").exists());
		Utilities.writeToFile("private", book.getPath() + "/private");
		assertEquals("", bridge.LoadNotes("3", "/../../private"));
	}

	@Test
	public void isFileExistIsTrueForFilesOnly()
	{
		new File(book, "img").mkdirs();
		new File(book, "books").mkdirs();
		Utilities.writeToFile("", book.getPath() + "/img/a.png");
		Utilities.writeToFile("", book.getPath() + "/books/b.png");
		assertTrue(bridge.isFileExist("img/a.png"));
		// A folder counts as absent; only regular files give true.
		assertFalse(bridge.isFileExist("img"));
		assertFalse(bridge.isFileExist("img/missing.png"));
		// The ../ form still finds the file created at book/books/b.png.
		assertTrue(bridge.isFileExist("../books/b.png"));
	}

	@Test
	public void deleteDirRemovesATreeUnderTheAppOnly()
	{
		new File(book, "data/images").mkdirs();
		Utilities.writeToFile("", book.getPath() + "/data/images/1.dat");
		// The path is taken relative to lib; deleting the tree also logs an fb_mobile_purchase
		// event through AppEventsLogger.
		bridge.deleteDir("books/abc", "0");
		assertFalse(book.exists());
		assertTrue(new File(lib, "index.html").exists());
		assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").stream().anyMatch(log -> log.msg.startsWith("fb_mobile_purchase")));

		File other = new File(Main.fullPath + "/../other");
		other.mkdirs();
		// A folder outside Main.fullPath survives both the relative ../../ form and an absolute
		// path, whichever the second argument is.
		bridge.deleteDir("../../other", "0");
		bridge.deleteDir(other.getPath(), "1");
		assertTrue(other.exists());
	}

	void writeEncrypted(String path, byte[] plain) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		// The bridge's own key and IV are used, so the files can only be decrypted by that same
		// key and IV.
		cipher.init(Cipher.ENCRYPT_MODE, bridge.makeKey(), bridge.makeIv());
		File file = new File(book, path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(cipher.doFinal(plain));
		out.close();
	}

	void installPlayerFor(String path)
	{
		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "com.example.player";
		player.activityInfo.name = "Player";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), "video/*"), player);
	}

}
