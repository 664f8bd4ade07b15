/*
 * Exercises the game screen under Robolectric: each test opens Drag3 fresh, reads and writes its
 * DragView's private fields by reflection to lay out boards and inspect state, and drives it with
 * scaled taps and by advancing the main looper's clock. The helpers build on each other: board
 * empties myMap and places cells, and drop sets the next colour, taps to aim and fire, then idles
 * three seconds so the fall, settling and clearing all finish. Most tests call play first, because
 * until the notice is dismissed no tap aims or fires. The row timer ticks on the looper clock,
 * about ten ticks per 500 ms.
 */
package com.fenvonix.Drag;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game jobs: Drag3 opened as the menu opens it, DragView driven by touches and the clock. */
@RunWith(RobolectricTestRunner.class)
public class Drag3Test {

	/**
	 * Value that board writes into every cell to empty it; the tests treat values below 8 as
	 * balls.
	 */
	private static final int EMPTY = 10;
	/** Milliseconds for a row timer of 1150 ticks to run out once. */
	private static final int ROW_TIME = 1151 * 50;

	private Drag3 game;
	private DragView view;

	@Before
	public void open() {
		// setup runs create, start and resume, so the view has its laid-out size before tap scales
		// by it.
		game = Robolectric.buildActivity(Drag3.class).setup().get();
		view = game.findViewById(R.id.myDrag);
	}

	/**
	 * The caller's target type picks T, hence the this.<T>get form wherever no assignment infers
	 * it.
	 */
	private <T> T get(String field) {
		return ReflectionHelpers.getField(view, field);
	}

	private void set(String field, Object value) {
		ReflectionHelpers.setField(view, field, value);
	}

	/**
	 * Advances the main looper's clock, running every message that falls due in that span,
	 * including the timer handler's ticks.
	 */
	private void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps at a point of the 320x480 layout, scaled to the view as SetWH2 scales the game. */
	private void tap(int x, int y) {
		// Integer scaling: on a 640-wide view, layout x 150 becomes 150 * 640 / 320 = 300.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				x * view.getWidth() / 320, y * view.getHeight() / 480, 0));
	}

	/** The first tap only dismisses the notice. */
	private void play() {
		tap(100, 300);
	}

	/** Aims at layout x with a ball of the given colour and lets it fall, settle and clear. */
	private void drop(int colour, int x) {
		set("m_nBallNum", colour);
		tap(x, 300);
		// Three seconds covers the fall and any settling and chained clears that later tests rely
		// on.
		wait(3000);
	}

	/** Empties the board, then puts balls of the given colours in cells {row, col, colour}. */
	private void board(int[]... cells) {
		int[][] map = get("myMap");
		for (int[] row : map)
			Arrays.fill(row, EMPTY);
		for (int[] c : cells)
			map[c[0]][c[1]] = c[2];
	}

	/** Like board, over a row 0 filled with colour 0. */
	private void onFullRowZero(int[]... cells) {
		board(cells);
		// Filled after board, so it overrides any cell a caller places in row 0.
		Arrays.fill(this.<int[][]>get("myMap")[0], 0);
	}

	private SoundPool sound() {
		return get("mySound");
	}

	private CharSequence dialogTitle() {
		// Win and loss messages are checked through the title of the most recently shown dialog.
		return shadowOf(ShadowDialog.getLatestDialog()).getTitle();
	}

	@Test
	public void openingDealsStageOneAndStartsTicking() {
		assertEquals(view.getWidth(), this.<Bitmap>get("myBit").getWidth());
		int[][] map = get("myMap");
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 7; j++)
				assertEquals(i < 5, map[i][j] < 8);
		assertEquals(1, (int) get("m_nStage"));
		assertEquals(1150, (int) get("m_nSecMax"));
		assertTrue(shadowOf(sound()).wasResourcePlayed(R.raw.start));
		int count = get("m_nSecCnt");
		wait(500);
		// At about 50 ms per tick, 500 ms gives ten ticks; nine allows for where the wait starts
		// within a tick.
		assertTrue((int) get("m_nSecCnt") >= count + 9);

		// The chain stops with the surface and runs again, once, when it comes back.
		view.surfaceCreated(view.getHolder());
		view.surfaceDestroyed(view.getHolder());
		// The tick uses message what 1; none queued means destroying the surface cancels the
		// chain.
		assertFalse(this.<Handler>get("myTimer").hasMessages(1));
		view.surfaceCreated(view.getHolder());
		count = get("m_nSecCnt");
		wait(500);
		int ticks = (int) get("m_nSecCnt") - count;
		// Two chains would give about twenty ticks in 500 ms, so the upper bound catches a doubled
		// restart.
		assertTrue(ticks >= 9 && ticks <= 11);
		view.surfaceDestroyed(view.getHolder());
	}

	@Test
	public void drawThreadPostsNoticeThenBoard() throws Exception {
		List<Canvas> posted = new CopyOnWriteArrayList<>();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// The proxy hands the draw thread a canvas over an offscreen bitmap and records each
		// canvas it posts.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
					if (method.getName().equals("lockCanvas")) return new Canvas(screen);
					if (method.getName().equals("unlockCanvasAndPost")) posted.add((Canvas) args[0]);
					return null;
				});
		view.surfaceCreated(holder);
		// Polls for up to two seconds for the background thread's first frame.
		for (int i = 0; i < 100 && posted.isEmpty(); i++) Thread.sleep(20);
		ShadowCanvas notice = shadowOf(posted.get(0));
		assertEquals("***** 温馨提示 *****", notice.getDrawnTextEvent(0).text);

		play();
		int frames = posted.size();
		// Both advances the looper and sleeps so the real draw thread can post; waiting for two
		// frames makes sure the last one was drawn after the tap.
		for (int i = 0; i < 100 && posted.size() < frames + 2; i++) {
			wait(110);
			Thread.sleep(20);
		}
		ShadowCanvas board = shadowOf(posted.get(posted.size() - 1));
		// No text and a single rect: once the notice is gone, a board frame draws the timer bar as
		// its only rect.
		assertEquals(0, board.getTextHistoryCount());
		assertEquals(1, board.getRectPaintHistoryCount()); // the row timer bar
		view.surfaceDestroyed(holder);
		// Destroying the surface must end the draw thread within two seconds.
		this.<Thread>get("DraThread").join(2000);
		assertFalse(this.<Thread>get("DraThread").isAlive());

		// Without a surface lockCanvas gives null; the thread skips the frame and keeps running.
		view.surfaceCreated(view.getHolder());
		Thread.sleep(300);
		assertTrue(this.<Thread>get("DraThread").isAlive());
		view.surfaceDestroyed(view.getHolder());
	}

	@Test
	public void noticeIsShownFirstAndFirstTapOnlyDismissesIt() {
		assertTrue((boolean) get("g_bLkyOne"));
		int jx = get("m_nDstJx");
		// The far-left point would normally move the launcher, so an unchanged m_nDstJx shows the
		// tap did not aim.
		tap(20, 300);
		assertFalse((boolean) get("g_bLkyOne"));
		assertEquals(jx, (int) get("m_nDstJx"));
		assertFalse((boolean) get("bEnDrop"));
	}

	@Test
	public void tapAimsLauncherAndBallDropsOntoBoard() {
		play();
		drop(6, 2);
		// After firing, the launcher goes back to the middle of the play width.
		int half = (int) get("m_nPPWidth") / 2;
		assertEquals(half, (int) get("m_nJx"));
		int[][] map = get("myMap");
		// Layout x 2 is the far left, so the ball stops in column 0 of row 5, the first row below
		// the dealt ones.
		assertEquals(6, map[5][0]);
		assertTrue(shadowOf(sound()).wasResourcePlayed(R.raw.click));
		assertEquals(1, (int) get("m_nBallStep"));
	}

	@Test
	public void threeOfAColourClearAndScoreButTwoDoNot() {
		play();
		drop(5, 2); // joins (4,1) and (3,0), both colour 5
		int[][] map = get("myMap");
		assertEquals(EMPTY, map[5][0]);
		assertEquals(EMPTY, map[4][1]);
		assertEquals(4, map[3][0]); // (4,0) settled into the cleared cell
		// Three balls cleared at 10 each; myScore holds m_nTotal as seven digits, most significant
		// first, so 30 reads 0,0,0,0,0,3,0.
		assertEquals(30, (int) get("m_nTotal"));
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 3, 0}, get("myScore"));
		assertTrue(shadowOf(sound()).wasResourcePlayed(R.raw.mo));

		drop(4, 2); // lands at (4,0) beside (3,0): two of colour 4
		assertEquals(4, map[4][0]);
		assertEquals(4, map[3][0]);
		// The total is unchanged, so two balls alike clear nothing.
		assertEquals(30, (int) get("m_nTotal"));
	}

	@Test
	public void rowTimerTakesRowsAndLosesOnABallInATakenRow() {
		play();
		// Each expiry lowers RowNum by one from 10, so after five expiries RowNum is 5; the extra
		// 25 ms makes sure the fifth has fired, and status 0 means play goes on.
		wait(5 * ROW_TIME + 25);
		assertEquals(5, (int) get("RowNum"));
		assertEquals(0, (int) get("m_nStatus"));
		// The sixth expiry takes row 4, where dealt balls sit, which ends the game with status 1.
		wait(ROW_TIME);
		assertEquals(4, (int) get("RowNum"));
		assertEquals(1, (int) get("m_nStatus"));
		assertEquals("Sorry，You lose.", dialogTitle().toString());
		// Tapping the loss dialog closes the game activity.
		tap(100, 300);
		assertTrue(game.isFinishing());
	}

	@Test
	public void ballRestingInFirstTakenRowLoses() {
		play();
		wait(5 * ROW_TIME + 25);
		// The ball stops in row 5, which the timer has already taken, so this loss comes from the
		// drop rather than a further expiry.
		drop(6, 2);
		assertEquals(1, (int) get("m_nStatus"));
		assertEquals("抱歉，你失败了.", dialogTitle().toString());
	}

	/** Leaves two balls of colour 3 in row 0; a third dropped at the left clears the board. */
	private void win() {
		// With only these two balls left, clearing three of them leaves the board empty.
		board(new int[] {0, 0, 3}, new int[] {0, 1, 3});
		drop(3, 2);
	}

	@Test
	public void emptyBoardWinsAndTapDealsNextStage() {
		play();
		win();
		assertEquals(2, (int) get("m_nStatus"));
		assertEquals("恭喜你获得胜利,马上进入下一关.", dialogTitle().toString());
		// The tap on the win dialog deals stage 2 and cuts the row timer by 50 ticks.
		tap(100, 300);
		assertEquals(0, (int) get("m_nStatus"));
		assertEquals(2, (int) get("m_nStage"));
		assertEquals(1100, (int) get("m_nSecMax"));
		// A ball at (4,6) shows the board was dealt again after the win emptied it.
		assertTrue(this.<int[][]>get("myMap")[4][6] < 8);
	}

	@Test
	public void exitButtonClosesGame() {
		play();
		tap(294, 449);
		assertTrue(game.isFinishing());
	}

	@Test
	public void messageDialogShowsTitleAndClosesOnTouchOrBack() {
		// A touch anywhere on the dialog dismisses it, while back cancels it and fires the cancel
		// listener.
		LkyDlg dlg = new LkyDlg(game);
		dlg.Msg("hello");
		assertTrue(dlg.isShowing());
		assertEquals("hello", shadowOf(dlg).getTitle().toString());
		dlg.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(dlg.isShowing());

		boolean[] cancelled = {false};
		dlg.setOnCancelListener(d -> cancelled[0] = true);
		dlg.Msg("again");
		dlg.onBackPressed();
		// Runs the queued cancel message so the listener has fired before the checks.
		wait(0);
		assertFalse(dlg.isShowing());
		assertTrue(cancelled[0]);
		assertTrue(shadowOf(dlg).isCancelableOnTouchOutside());
	}

	/** GetHide's neighbours: even rows touch col-1 and col above and below, odd rows col and col+1. */
	@Test
	public void matchingFollowsHexNeighbours() throws Exception {
		// Around the even-row cell (2,3) the touching cells sit at columns 2 and 3 above and
		// below; column 4 above and below is apart.
		int[][] touching = {{2, 2}, {2, 4}, {1, 2}, {1, 3}, {3, 2}, {3, 3}};
		int[][] apart = {{1, 4}, {3, 4}, {2, 5}};
		int[][] oddTouching = {{3, 3}, {3, 5}, {2, 4}, {2, 5}, {4, 4}, {4, 5}};
		int[][] oddApart = {{2, 3}, {4, 3}};
		assertGroups(2, 3, touching, apart);
		assertGroups(3, 4, oddTouching, oddApart);
	}

	private void assertGroups(int row, int col, int[][] touching, int[][] apart) throws Exception {
		Method hide = DragView.class.getDeclaredMethod("GetHide", int.class, int.class);
		hide.setAccessible(true);
		for (int[][] cells : new int[][][] {touching, apart}) {
			for (int[] c : cells) {
				board(new int[] {row, col, 1}, new int[] {c[0], c[1], 1});
				// bFind marks visited cells and has to be cleared before each call, or marks left
				// from the last search would cut this one short.
				for (boolean[] marks : this.<boolean[][]>get("bFind"))
					Arrays.fill(marks, false);
				// GetHide counts the connected same-colour cells, the start cell included: 2 when
				// the second ball touches it, 1 when it stands apart.
				assertEquals(cells == touching ? 2 : 1, (int) hide.invoke(view, row, col));
			}
		}
	}

	/** A ball touching a cell with its left edge rolls down-right, with its right edge down-left. */
	@Test
	public void ballLandsBesideContactAndRollsAway() {
		play();
		onFullRowZero(new int[] {1, 3, 5});
		drop(2, 150); // left edge meets (1,3): lands at (2,4), rolls to (1,4)
		int[][] map = get("myMap");
		assertEquals(2, map[1][4]);
		assertEquals(EMPTY, map[2][4]);

		onFullRowZero(new int[] {1, 3, 5});
		drop(2, 140); // right edge meets (1,3): lands at (2,3), rolls to (1,2)
		assertEquals(2, map[1][2]);
		assertEquals(EMPTY, map[2][3]);
	}

	/** Clearing lets a ball settle, and the group it then completes is cleared too. */
	@Test
	public void settledBallClearsTheGroupItCompletes() {
		play();
		onFullRowZero(new int[] {1, 0, 3}, new int[] {1, 1, 3}, new int[] {1, 2, 4},
				new int[] {1, 3, 4}, new int[] {2, 1, 4});
		drop(3, 2);
		int[][] map = get("myMap");
		for (int j = 0; j < 4; j++) assertEquals(EMPTY, map[1][j]);
		assertEquals(EMPTY, map[2][1]);
		// Two groups cleared at 30 each: first the colour-3 trio in row 1, then (2,1) settles to
		// (1,1) and completes a colour-4 trio with (1,2) and (1,3).
		assertEquals(60, (int) get("m_nTotal"));
	}

	@Test
	public void scoreDigitsStopAtSevenNines() {
		play();
		set("m_nTotal", 9999990);
		drop(5, 2);
		assertArrayEquals(new int[] {9, 9, 9, 9, 9, 9, 9}, get("myScore"));
	}

	@Test
	public void stageRowTimerShortensToFloorAndStageStopsAtNine() {
		play();
		// The stage stops at 9, but m_nSecMax keeps dropping by 50 per stage until its floor:
		// stage 23 gives 1200 - 1150 = 50, and stage 24 gives max(0, 50) = 50.
		for (int stage = 2; stage <= 24; stage++) {
			win();
			tap(100, 300);
			assertEquals(Math.min(stage, 9), (int) get("m_nStage"));
			assertEquals(Math.max(1200 - 50 * stage, 50), (int) get("m_nSecMax"));
		}
	}
}
