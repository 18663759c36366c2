/*
 * Drives the app through each job a user can reach, one Robolectric test apiece, using GameTest's
 * helpers to start the activity with either a fresh deal or a saved board, then touching its
 * views, menu items and dialogs. Each test checks the result where the app leaves it: on the
 * views, in the default preferences, and in the private files that Util.load reads back.
 * Preferences and files outlast restart and start within a test, which several tests use to carry
 * a setting, a deal id or stats from one run of the activity into the next.
 */
package com.blogspot.fentaro.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blogspot.fentaro.solitaire.free.R;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * One test for each job the app offers.
 */
public class JobsTest extends GameTest {

	/**
	 * Only for TextViews; the cast fails on any other view.
	 */
	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Rebuilds the current deal in the list's own form, the 52 card ids saved in "bc" and then the
	 * winnable id, and looks for it among the ";"-separated entries of the winnabls string. The
	 * stock must then hold 24 face-down cards, which is 52 less the 28 dealt to the seven columns.
	 */
	void assertDealtFromTheWinnableList() {
		String dealt = Util.toCommaSep((byte[]) Util.load(app(), "bc")) + "," + pref().getInt("currWinnableGame", -1);
		assertTrue(Arrays.asList(a.getString(R.string.winnabls).split(";")).contains(dealt));
		assertEquals(24, column(1).stream().filter(v -> !v.up).count());
	}

	@Test
	public void startDealsFromTheWinnableList() {
		start();
		// Columns 2 to 8 hold 1 to 7 cards, and cards.get(c - 2) is the last card of column c, the
		// only face-up one; for example, column 5 holds four cards and only index 3 is face up.
		for (int c = 2; c <= 8; c++) {
			List<Card> cards = column(c);
			assertEquals(c - 1, cards.size());
			for (Card v : cards)
				assertEquals(v == cards.get(c - 2), v.up);
		}
		assertDealtFromTheWinnableList();
		assertNotNull(a.findViewById(R.id.adView).getBackground());
		// The info text reads wins/games, so one deal and no win gives "0/1".
		assertEquals("0/1", text(R.id.info));
	}

	@Test
	public void stockTurnsUpAndTheEmptySlotRecyclesTheWaste() {
		start();
		Card top = stockTop();
		// A turned card sorts first in column(1), so the waste starts at index 0.
		top.performClick();
		assertTrue(top.up);
		assertEquals(top, column(1).get(0));
		while ((top = stockTop()) != null)
			top.performClick();
		// Clicking the empty stock slot turns every waste card face down again, back to 24.
		a.findViewById(R.id.stack).performClick();
		assertEquals(24, column(1).stream().filter(v -> !v.up).count());
	}

	@Test
	public void dragMovesWhatTheColumnTakesAndSnapsBackTheRest() throws Exception {
		// By id, rank = id / 4 and suit = id % 4, with suits 1 and 2 red. Here 8 is a black 3 on
		// face-down 30, 13 a red 4, 21 a red 6 carrying the black 5 (16) on face-down 35, and 24 a
		// black 7.
		start(new int[] {30, 2, 0}, new int[] {8, 2, 2}, new int[] {13, 3, 2}, new int[] {35, 4, 0},
				new int[] {21, 4, 2}, new int[] {16, 4, 2}, new int[] {24, 5, 2}, new int[] {40, 1, 0});
		// A black 3 onto a red 4 is taken, and the face-down 30 under it turns up.
		drag(card(8), 3);
		assertEquals(Arrays.asList(13, 8), ids(column(3)));
		assertTrue(card(30).up);
		// The red 6 goes onto the black 7 together with the 5 above it, and 35 turns up.
		drag(card(21), 5);
		assertEquals(Arrays.asList(24, 21, 16), ids(column(5)));
		assertTrue(card(35).up);
		// The red 4 can't go on 30, a red 8, so 13 and the 8 it carries snap back to column 3 in
		// the same order.
		drag(card(13), 2);
		assertEquals(Arrays.asList(13, 8), ids(column(3)));
	}

	@Test
	public void doubleTapSendsACardToTheFirstColumnThatTakesIt() throws Exception {
		// 0 and 4 are the ace and two of suit 0, 9 is a red 3 and 20 a black 6.
		start(new int[] {0, 2, 2}, new int[] {4, 3, 2}, new int[] {9, 4, 2}, new int[] {20, 5, 2}, new int[] {40, 1, 0});
		doubleTap(card(0));
		doubleTap(card(4));
		assertEquals(Arrays.asList(0, 4), ids(column(0)));
		// The 6 finds no foundation or column to take it, so it stays in column 5; the last
		// animation run on it lasts 50 ms.
		doubleTap(card(20));
		assertEquals(5, card(20).in_colomn);
		List<Animation> moves = shadowOf(card(20)).getAnimations();
		assertEquals(50, moves.get(moves.size() - 1).getDuration());
	}

	@Test
	public void autoFinishPlaysTheRestOntoTheFoundation() throws Exception {
		// Ids 0 to 43 are the aces up to the jacks, all on the foundation. The kings 48 to 51 sit
		// on columns 2 to 5, three queens on columns 6 to 8, and the black queen 47 is face up in
		// the stock column.
		List<int[]> rows = new ArrayList<int[]>();
		for (int id = 0; id < 44; id++)
			rows.add(new int[] {id, 0, 2});
		for (int[] row : new int[][] {{48, 2, 2}, {49, 3, 2}, {50, 4, 2}, {51, 5, 2}, {44, 6, 2}, {45, 7, 2}, {46, 8, 2}, {47, 1, 2}})
			rows.add(row);
		start(rows.toArray(new int[0][]));
		// Dropping 47 on the red king 49 is legal. Afterwards the foundation holds all 52 and the
		// victory dialog shows, so the rest were played there with no further input.
		drag(card(47), 3);
		assertEquals(52, column(0).size());
		assertTrue(dialog().isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void winCountsStoresAndTakesTheDealOffTheList() throws Exception {
		// A first start counts one game, so the board started next continues that game and the
		// score below reads 1/1.
		start();
		controller.pause().stop().destroy();
		pref().edit().putInt("currWinnableGame", 3).commit();
		start(nearWin());
		// Waits for the deal list file so that removing deal 3 below has a list to act on. The
		// second's sleep gives the won game a time above zero; without it the last assertion, time
		// < 2 * 0, could not hold.
		await(() -> Util.load(app(), "winn") != null);
		Thread.sleep(1000);
		win();
		assertEquals(1, a.mSaveGame.gamesWon);
		// The stats are kept encrypted in the "e" preference and are read back through Files.de.
		SaveGame stored = new SaveGame(Files.de(pref().getString("e", "")));
		assertEquals(1, stored.gamesWon);
		assertTrue(stored.time < 60);
		assertEquals(View.GONE, a.findViewById(R.id.undo).getVisibility());
		assertEquals(a.getString(R.string.victory), shadowOf(dialog()).getTitle());
		assertEquals("You won the game. Your score: 1/1", shadowOf(dialog()).getMessage().toString());
		// "ap" lists the winnable ids played, here only 3, and "w" holds one record of the win.
		assertEquals(Arrays.asList(3), Util.load(app(), "ap"));
		assertEquals(1, ((List<long[]>) Util.load(app(), "w")).size());
		// The deal list shrinks to 9 entries and no longer holds id 3.
		await(() -> ((List<Winnable>) Util.load(app(), "winn")).size() == 9);
		assertTrue(((List<Winnable>) Util.load(app(), "winn")).stream().noneMatch(w -> w.id == 3));
		// The negative button deals a new game from the list.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertDealtFromTheWinnableList();
		// the won game's time is not counted again as an abandoned one
		assertTrue(a.mSaveGame.time < 2 * stored.time);
	}

	@Test
	public void undoAsksThenReversesTheLastMove() {
		start();
		Card first = stockTop();
		first.performClick();
		Card second = stockTop();
		second.performClick();
		// With popUndo not set, undo asks first; ticking the dialog's box and confirming undoes
		// the last turn.
		a.findViewById(R.id.undo).performClick();
		((CheckBox) shadowOf(dialog()).getView()).setChecked(true);
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(second.up);
		assertTrue(first.up);
		// Once the box is ticked, the next undo opens no new dialog and turns the first card back
		// at once, making two undos.
		AlertDialog asked = dialog();
		a.findViewById(R.id.undo).performClick();
		assertSame(asked, dialog());
		assertFalse(first.up);
		assertEquals(2, a.mSaveGame.countUndo);
	}

	@Test
	public void restartUndoesEveryMove() throws Exception {
		start(new int[] {30, 2, 0}, new int[] {8, 2, 2}, new int[] {13, 3, 2}, new int[] {40, 1, 0});
		drag(card(8), 3);
		card(40).performClick();
		// Restart asks first. Confirming puts back the starting board, with 8 on a face-down 30
		// and 40 face down in the stock, and hides undo.
		shadowOf(a).clickMenuItem(R.id.restart);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList(30, 8), ids(column(2)));
		assertFalse(card(30).up);
		assertFalse(card(40).up);
		assertEquals(View.GONE, a.findViewById(R.id.undo).getVisibility());
	}

	@Test
	public void newGameDealsAWinnableDealAndCountsIt() {
		start();
		shadowOf(a).clickMenuItem(R.id.new_game);
		// The new game counts as a second game, so the score reads 0/2.
		assertEquals("0/2", text(R.id.info));
		assertDealtFromTheWinnableList();
	}

	@Test
	public void settingsSetTheUndoQuestionOpenTheAppsAndPickTheBack() {
		start();
		shadowOf(a).clickMenuItem(R.id.settings);
		// The settings panel is the parent of the cbPop box, and clicking the box turns off the
		// undo question.
		View panel = (View) a.findViewById(R.id.cbPop).getParent();
		a.findViewById(R.id.cbPop).performClick();
		assertFalse(pref().getBoolean("popUndo", true));
		a.findViewById(R.id.txt_my_apps).performClick();
		assertEquals("market://search?q=example.developer", shadowOf(a).getNextStartedActivity().getDataString());
		// The back tagged "3" closes the panel and draws face-down cards from R.drawable.c3, also
		// after a restart, so the choice is stored.
		panel.findViewWithTag("3").performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(R.drawable.c3, shadowOf(stockTop().getBackground()).getCreatedFromResId());
		restart();
		assertEquals(R.drawable.c3, shadowOf(stockTop().getBackground()).getCreatedFromResId());
		shadowOf(a).clickMenuItem(R.id.settings);
		panel = (View) a.findViewById(R.id.cbPop).getParent();
		// With the panel open, the back key hides it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareSavesThePictureWithTheBadgeAndSendsIt() throws Exception {
		// The picture is written to external storage, so the test marks that storage mounted;
		// native graphics let the saved PNG be decoded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		shadowOf(a).clickMenuItem(R.id.action_share);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		byte[] png = java.nio.file.Files.readAllBytes(Paths.get(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
		Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The picture is 640 pixels wide, the screen's width, and its bottom-right pixel must
		// carry the given colour.
		assertEquals(640, picture.getWidth());
		assertEquals(0xFFFAFAF2, picture.getPixel(639, 359));
	}

	@Test
	public void scoreShowsGameButtonsOnlyWhenSignedIn() {
		start();
		// Signed out, the score dialog ends with the score and hides its positive button; signed
		// in, its neutral button opens the achievements screen.
		a.findViewById(R.id.info).performClick();
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(" 0/1"));
		assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		a.findViewById(R.id.button_sign_in).performClick();
		a.findViewById(R.id.info).performClick();
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void leavingSavesTheBoardThatTheNextStartRebuilds() throws Exception {
		start();
		stockTop().performClick();
		List<List<Integer>> board = board();
		// The second's pause gives the game a measurable time, and the pause, resume and later
		// destroy leave the app twice.
		Thread.sleep(1000);
		controller.pause().resume();
		restart();
		// The rebuilt board equals the saved one, and since the restart deals no new game the
		// score stays 0/1.
		assertEquals(board, board());
		assertEquals("0/1", text(R.id.info));
		// the abandoned game's second or two, counted once however often the app was left
		shadowOf(a).clickMenuItem(R.id.new_game);
		assertTrue(a.mSaveGame.time > 0 && a.mSaveGame.time < 3);
	}

	/**
	 * Lists the 9 columns bottom up, giving face-up cards by id and face-down ones as -id - 1, so
	 * a face-down 0 becomes -1 and can't be mistaken for a face-up 0.
	 */
	List<List<Integer>> board() {
		List<List<Integer>> board = new ArrayList<List<Integer>>();
		for (int c = 0; c < 9; c++) {
			List<Integer> cards = new ArrayList<Integer>();
			for (Card v : column(c))
				cards.add(v.up ? v.id : -v.id - 1);
			board.add(cards);
		}
		return board;
	}

	@Test
	public void oldPlainStatsMoveIntoTheEncryptedOnes() {
		// Stats in the old plain keys: 5 games, 2 won, 3 undos and a time of 100.
		pref().edit().putInt("g", 5).putInt("gw", 2).putInt("cu", 3).putInt("t", 100).commit();
		start();
		// The start counts one more deal, so the 5 games become 6 beside the 2 wins.
		assertEquals("2/6", text(R.id.info));
		String stored = pref().getString("e", "");
		// The "e" value is encrypted, so the field name "games" doesn't appear in it.
		assertFalse(stored.contains("games"));
		SaveGame stats = new SaveGame(Files.de(stored));
		assertEquals(6, stats.games);
		assertEquals(3, stats.countUndo);
	}

	@Test
	public void signInMergesTheCloudStatsAndSignOutShowsSignInAgain() {
		SaveGame cloud = new SaveGame();
		cloud.games = 90;
		cloud.gamesWon = 70;
		cloud.isSave = true;
		// Stores 70 wins of 90 games under state key 0 before the app starts.
		AppStateManager.updateImmediate(new GoogleApiClient(), 0, cloud.toBytes());
		start();
		assertEquals(View.GONE, a.findViewById(R.id.button_sign_out).getVisibility());
		a.findViewById(R.id.button_sign_in).performClick();
		// Signing in hides the sign-in button and brings in the cloud's larger figures.
		assertEquals(View.GONE, a.findViewById(R.id.button_sign_in).getVisibility());
		assertEquals("70/90", text(R.id.info));
		shadowOf(a).clickMenuItem(R.id.new_game);
		// The cloud moves on to 75/95, and the next new game reads it again and shows those
		// figures.
		cloud.games = 95;
		cloud.gamesWon = 75;
		AppStateManager.updateImmediate(new GoogleApiClient(), 0, cloud.toBytes());
		shadowOf(a).clickMenuItem(R.id.new_game);
		assertEquals("75/95", text(R.id.info));
		a.findViewById(R.id.button_sign_out).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_sign_in).getVisibility());
	}

	@Test
	public void signedInGamesAndWinsReachAchievementsAndLeaderboards() throws Exception {
		// Clears the achievement steps left by earlier tests.
		Games.Achievements.steps.clear();
		start();
		// A win comes first while signed out; then, signed in, a new game gives up the next
		// near-won board.
		controller.pause().stop().destroy();
		start(nearWin());
		win();
		controller.pause().stop().destroy();
		start(nearWin());
		a.findViewById(R.id.button_sign_in).performClick();
		shadowOf(a).clickMenuItem(R.id.new_game);
		// The signed-in new game puts one step on one achievement and unlocks another for the game
		// given up.
		assertEquals(1, (int) Games.Achievements.steps.get(a.getString(R.string.achievement_nice_game)));
		assertTrue(Games.Achievements.unlocked.contains(a.getString(R.string.achievement_give_up)));
		controller.pause().stop().destroy();
		start(nearWin());
		win();
		// A second win, signed in, gives 2 steps and removes the "w" file.
		assertEquals(2, (int) Games.Achievements.steps.get(a.getString(R.string.achievement_awesome)));
		assertNull(Util.load(app(), "w"));
		// The victory dialog's positive button opens a 5-item list, whose third item shows the
		// least-undos leaderboard.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(5, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(a.getString(R.string.leaderboard_least_undos),
				shadowOf(a).getNextStartedActivity().getStringExtra(Games.EXTRA_LEADERBOARD));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void startFetchesTheWellFormedDealsItHasNot() throws Exception {
		// The service offers the app's own deals again, two new well-formed deals with ids 1001
		// and 1002, each a full 52-card order, and one entry of only three cards and an id.
		Process service = dealsService(app().getString(R.string.winnabls) + ";"
				+ Util.toCommaSep(cards(51)) + ",1001;" + Util.toCommaSep(cards(50)) + ",1002;1,2,3,77");
		try {
			start();
			// Waits until the "ah" preference reads 13.
			await(() -> pref().getInt("ah", 0) == 13);
			List<Winnable> deals = (List<Winnable>) Util.load(app(), "winn");
			// The list then holds 12 deals: the malformed entry is skipped and 1002 comes last,
			// with its cards as sent.
			assertEquals(12, deals.size());
			assertEquals(1002, deals.get(11).id);
			assertTrue(Arrays.equals(cards(50), deals.get(11).cards));
		} finally {
			// Stops the service and waits for its process to end, so that its port is free for the
			// next test that starts one.
			service.destroy();
			service.waitFor();
		}
	}

	@Test
	public void backKeyAsksAndExits() {
		start();
		// Back asks with the exit message, and confirming finishes the activity.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.exit_msg), shadowOf(dialog()).getTitle());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuButtonOpensTheOptionsMenuAndHelpTheHelpPage() {
		start();
		// The menu button opens the options menu in a window of its own, the latest one the window
		// manager holds, which shows the new game item.
		a.findViewById(R.id.menu).performClick();
		idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
		ArrayList<View> found = new ArrayList<View>();
		windows.get(windows.size() - 1).findViewsWithText(found, a.getString(R.string.new_game), View.FIND_VIEWS_WITH_TEXT);
		assertFalse(found.isEmpty());
		a.findViewById(R.id.help).performClick();
		assertEquals("http://help.example/solitaire.html", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void aSecondCrashWithin10sGoesToThePlatformHandler() throws Exception {
		start();
		// Starting the app replaces GameTest's handler with one from a MyApplication class.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(MyApplication.class.getName()));
		// Records an error time of now, so that the crash below follows it at once and goes on to
		// GameTest's handler, which stores the same exception in crashed.
		pref().edit().putLong("last_error_time", System.currentTimeMillis()).commit();
		RuntimeException boom = new RuntimeException("boom");
		Thread crashing = new Thread(() -> {
			throw boom;
		});
		crashing.start();
		crashing.join();
		assertSame(boom, crashed);
	}
}
