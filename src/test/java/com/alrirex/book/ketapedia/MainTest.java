/*
 * Robolectric tests of Main's own behaviour around the WebView. They cover Back with and without
 * history, the full-screen view from WebChromeClient, moving the page up for the soft keyboard,
 * and restoring the page from saved state. Each test starts Main through Host and drives it
 * through key events, shadows and the bridge.
 */
package com.alrirex.book.ketapedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	ActivityController<Main> controller;
	Main main;

	@Before
	public void start()
	{
		controller = Host.start();
		main = controller.get();
	}

	@Test
	public void backGoesBackOrAsksToExit()
	{
		// With history, Back goes back one page and also pauses the sound player.
		shadowOf(Main.browser).setCanGoBack(true);
		pressBack();
		assertEquals(1, shadowOf(Main.browser).getGoBackInvocations());
		assertEquals(ShadowVideoView.PAUSE, shadowOf((VideoView) main.findViewById(R.id.soundPlayer)).getCurrentVideoState());

		shadowOf(Main.browser).setCanGoBack(false);
		// Without history, Back asks first: the negative button keeps the activity and the
		// positive one finishes it.
		pressBack();
		Host.clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		pressBack();
		Host.clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void fullScreenVideoShowsOverThePageUntilBack()
	{
		WebChromeClient client = shadowOf(Main.browser).getWebChromeClient();
		FrameLayout container = main.findViewById(R.id.customViewContainer);
		int[] hidden = new int[2];
		View video = new View(main);
		// A custom view hides the WebView and shows the container holding that view.
		client.onShowCustomView(video, () -> hidden[0]++);
		assertEquals(View.GONE, Main.browser.getVisibility());
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(video, container.getChildAt(0));

		// A second custom view, offered while one is shown, is refused: its callback runs at once
		// and the container keeps one child.
		client.onShowCustomView(new View(main), () -> hidden[1]++);
		assertEquals(1, hidden[1]);
		assertEquals(1, container.getChildCount());

		// Back takes the custom view out, shows the WebView again and calls the first callback
		// once.
		pressBack();
		assertEquals(View.VISIBLE, Main.browser.getVisibility());
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(0, container.getChildCount());
		assertEquals(1, hidden[0]);
	}

	@Test
	public void openKeyboardMovesThePageUpUntilClosed() throws InterruptedException
	{
		Thread.sleep(600); // layout passes within half a second of the last are ignored
		// After the next layout pass the page moves up by the keyboard height: 120 gives a Y of
		// -120.
		Host.bridge().keyboardIsOpen(120);
		main.findViewById(R.id.mainLayout).requestLayout();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(-120f, Main.browser.getY(), 0);

		Host.bridge().keyboardIsClosed();
		// Closing puts the page back at once, without waiting for a layout pass.
		assertEquals(0f, Main.browser.getY(), 0);
	}

	@Test
	public void savedStateKeepsThePage()
	{
		String page = "file:///" + Main.fullPath + "/lib/books/abc/index.html";
		Main.browser.loadUrl(page);
		shadowOf(Main.browser).pushEntryToHistory(page); // the page loaded, as the host's WebView records it
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// A new activity built from the saved bundle loads the same page instead of the library.
		assertFalse(state.isEmpty());

		Robolectric.buildActivity(Main.class).setup(state);
		assertEquals(page, Main.browser.getUrl());
	}

	void pressBack()
	{
		// A full press, down then up, is sent, and the looper is idled so the dialogs and posted
		// work it causes are in place.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
