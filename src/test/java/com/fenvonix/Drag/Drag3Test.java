package com.fenvonix.Drag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The game jobs: Drag3 opened as the menu opens it, DragView driven by touches and the clock. */
@RunWith(RobolectricTestRunner.class)
public class Drag3Test {

	private Drag3 game;
	private DragView view;

	@Before
	public void open() {
		game = Robolectric.buildActivity(Drag3.class).setup().get();
		view = (DragView) game.findViewById(R.id.myDrag);
	}

	private <T> T get(String field) {
		return ReflectionHelpers.getField(view, field);
	}

	private void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void openingDealsStageOneAndStartsTicking() {
		assertEquals(view.getWidth(), this.<android.graphics.Bitmap>get("myBit").getWidth());
		int[][] map = get("myMap");
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 7; j++)
				assertEquals(i < 5, map[i][j] < 8);
		assertEquals(1, (int) get("m_nStage"));
		assertEquals(1150, (int) get("m_nSecMax"));
		assertTrue(shadowOf((SoundPool) get("mySound")).wasResourcePlayed(R.raw.start));
		int count = get("m_nSecCnt");
		wait(500);
		assertTrue((int) get("m_nSecCnt") >= count + 9);
	}
}
