package com.blogspot.fentaro.solitaire;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.blogspot.fentaro.solitaire.free.R;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its users do, in landscape, and drives it through its own views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class GameTest {
	/**
	 * Indexed by column number: 0 is the foundation, 1 the stock, and 2 to 8 the tableau.
	 */
	static final int[] SLOTS = {R.id.f0, R.id.stack, R.id.col2, R.id.col3, R.id.col4, R.id.col5, R.id.col6, R.id.col7, R.id.col8};
	/** What reached the platform's crash handler. */
	static Throwable crashed;
	ActivityController<FullscreenActivity> controller;
	FullscreenActivity a;

	@BeforeClass
	public static void platformHandler() {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashed = e);
	}

	@After
	public void signOutAndKeepPlatformHandler() {
		if (a != null)
			a.signOut();
		// Starting the app installs its own default handler, so this one is put back after each
		// test.
		platformHandler();
	}

	Context app() {
		return RuntimeEnvironment.getApplication();
	}

	SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Rows of [id, column, 2 if face up else 0], stored as a board saved on leaving the app. */
	void start(int[]... rows) {
		int[][] ac = new int[rows.length][];
		for (int i = 0; i < rows.length; i++)
			ac[i] = new int[] {rows[i][0], 0, rows[i][1], rows[i][2]};
		Util.save(app(), ac, "ac");
		// commit, not apply, so the values are on disk before the activity reads them.
		pref().edit().putBoolean("n", false).commit();
		start();
	}

	void start() {
		controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		a = controller.get();
		idle();
	}

	void restart() {
		controller.pause().stop().destroy();
		start();
	}

	/** 51 cards on the foundation, the king of clubs on column 2. */
	static int[][] nearWin() {
		int[][] rows = new int[52][];
		for (int id = 0; id < 52; id++)
			rows[id] = new int[] {id, id < 51 ? 0 : 2, 2};
		return rows;
	}

	void win() throws InterruptedException {
		doubleTap(card(51));
		assertTrue(dialog().isShowing());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	/** Lets background tasks run until done holds, for at most 20 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 100 ms; idling between them runs what the tasks post to the main thread.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	Card card(int id) {
		return a.findViewById(Util.ids[id]);
	}

	/** The cards of a column, from the bottom up. */
	List<Card> column(int c) {
		List<Card> cards = new ArrayList<Card>();
		for (int id = 0; id < 52; id++) {
			Card v = card(id);
			if (v.in_colomn == c)
				cards.add(v);
		}
		RelativeLayout area = a.findViewById(R.id.area);
		// Foundation cards share a y, so the child index orders them, with the later child on top.
		cards.sort(Comparator.comparingInt((Card v) -> v.y).thenComparingInt(area::indexOfChild));
		return cards;
	}

	List<Integer> ids(List<Card> cards) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Card v : cards)
			ids.add(v.id);
		return ids;
	}

	Card stockTop() {
		List<Card> stock = column(1);
		for (int i = stock.size() - 1; i >= 0; i--)
			if (!stock.get(i).up)
				return stock.get(i);
		return null;
	}

	int x(int c) {
		return ((RelativeLayout.LayoutParams) a.findViewById(SLOTS[c]).getLayoutParams()).leftMargin + 5;
	}

	void touch(Card v, int action, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Drags v onto column c; a user's second drag of a card comes later than a double tap. */
	void drag(Card v, int c) throws InterruptedException {
		// Waits out 400 ms after a tap so this press isn't read as the second half of a double
		// tap.
		if (System.currentTimeMillis() - v.lastTapTime < 400)
			Thread.sleep(400);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		touch(v, MotionEvent.ACTION_DOWN, lp.leftMargin + 5, lp.topMargin + 5);
		touch(v, MotionEvent.ACTION_MOVE, x(c), 150);
		touch(v, MotionEvent.ACTION_UP, x(c), 150);
		idle();
	}

	/** A single tap first, so that a slow first run of its code can't part the double tap's two. */
	void doubleTap(Card v) throws InterruptedException {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		// Three taps: one alone, a 400 ms pause, then two in a row that make the double tap.
		for (int i = 0; i < 3; i++) {
			touch(v, MotionEvent.ACTION_DOWN, lp.leftMargin + 5, lp.topMargin + 5);
			touch(v, MotionEvent.ACTION_UP, lp.leftMargin + 5, lp.topMargin + 5);
			if (i == 0)
				Thread.sleep(400);
		}
		idle();
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Starts the deals service stand-in in its own process, knowing the deals given. */
	static Process dealsService(String deals) throws Exception {
		File file = File.createTempFile("deals", ".txt");
		Files.write(file.toPath(), deals.getBytes("UTF-8"));
		// Needs deals.DealsService compiled into target/classes; it listens on port 8765.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"deals.DealsService", file.getPath()).inheritIO().start();
		// Up to 100 tries 100 ms apart, so 10 s for the port to take a connection.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("localhost", 8765)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("the deals service did not start");
	}

	/** 52 card ids: the given ones first, the rest in order. */
	static byte[] cards(int... first) {
		// For example, cards(51) gives 51, 0, 1, ..., 50. A repeated id in first pushes the last
		// ids past 52, and they are dropped.
		List<Integer> cards = new ArrayList<Integer>();
		for (int c : first)
			cards.add(c);
		for (int c = 0; c < 52; c++)
			if (!cards.contains(c))
				cards.add(c);
		byte[] bytes = new byte[52];
		for (int i = 0; i < 52; i++)
			bytes[i] = (byte) (int) cards.get(i);
		return bytes;
	}
}
