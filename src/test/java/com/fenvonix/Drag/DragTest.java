/*
 * Checks the start menu: the package's launcher intent resolves to Drag, MainView scales its
 * background to the full screen, and taps on its three buttons open the game, do nothing, or
 * finish the menu. nW and nH hold the screen's shorter and longer sides, so taps map points of the
 * 320x480 layout onto the device in portrait order. The two delayed actions happen only after the
 * looper clock advances, so each test waits in steps to see both the moment before an action and
 * the action itself.
 */
package com.fenvonix.Drag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The menu jobs: Drag started from its launcher intent, and its three buttons tapped. */
@RunWith(RobolectricTestRunner.class)
public class DragTest {

	private Drag menu;
	private int nW, nH;

	@Before
	public void launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fenvonix.Drag");
		assertEquals(Drag.class.getName(), launch.getComponent().getClassName());
		menu = Robolectric.buildActivity(Drag.class, launch).setup().get();
		DisplayMetrics dm = menu.getResources().getDisplayMetrics();
		// Taking the shorter side as width and the longer as height keeps the scaling correct in
		// either orientation.
		nW = Math.min(dm.widthPixels, dm.heightPixels);
		nH = Math.max(dm.widthPixels, dm.heightPixels);
	}

	/** Taps the menu at a point of the 320x480 layout, scaled as MainView.SetWH scales it. */
	private void tap(int x, int y) {
		MainView view = menu.findViewById(R.id.myMain);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				x * nW / 320 + 1, y * nH / 480 + 1, 0));
	}

	private void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void launcherOpensFullScreenMenuWithBackground() {
		MainView view = menu.findViewById(R.id.myMain);
		Bitmap back = ReflectionHelpers.getField(view, "myBit");
		assertEquals(nW, back.getWidth());
		assertEquals(nH, back.getHeight());
		assertTrue((menu.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void startShowsLoadingThenOpensGame() {
		tap(160, 227);
		// bM2 is already set on the tap itself, before anything has been started.
		assertTrue(ReflectionHelpers.<Boolean>getField(menu.findViewById(R.id.myMain), "bM2"));
		wait(40);
		// After 40 ms nothing has started yet; the game activity opens only by 60 ms.
		assertNull(shadowOf(menu).getNextStartedActivity());
		wait(20);
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(Drag3.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void helpOpensNothing() {
		tap(160, 277);
		wait(100);
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertFalse(menu.isFinishing());
	}

	@Test
	public void exitFinishesMenu() {
		tap(160, 330);
		wait(40);
		// Exit works the same way: the menu is still open at 40 ms and is finishing by 60 ms.
		assertFalse(menu.isFinishing());
		wait(20);
		assertTrue(menu.isFinishing());
	}
}
