/*
 * Checks the rules and edge cases the jobs rest on: the moves that columns and the foundation
 * accept, undo of a moved stack and of a recycled waste, the stats JSON and how it merges, its
 * per-device encryption, cloud conflicts, reporting won random deals to the deals service, a won
 * board on restart, the random shuffle once every winnable deal is played, and a portrait start.
 * It reuses GameTest's helpers and reads results from views, preferences and the app's private
 * files.
 */
package com.blogspot.fentaro.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.blogspot.fentaro.solitaire.free.R;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules, branches and error paths the jobs rest on.
 */
public class RulesTest extends GameTest {

	@Test
	public void columnsTakeOtherColourOneLowerKingsWhenEmptyAndTheFoundationBySuitFromTheAce() throws Exception {
		// With rank = id / 4 and suit = id % 4 (suits 1 and 2 red): ace 0 is on the foundation and
		// red ace 2 face up in the stock. 48 and 51 are kings, 45 a red queen, 47 a black queen, 8
		// a black 3 and 4 a black 2.
		start(new int[] {0, 0, 2}, new int[] {2, 1, 2}, new int[] {48, 2, 2}, new int[] {45, 4, 2}, new int[] {47, 5, 2},
				new int[] {8, 6, 2}, new int[] {4, 7, 2}, new int[] {51, 8, 2}, new int[] {40, 1, 0});
		// Each of these five moves is refused: black queen on black king, a 3 on a queen, a queen
		// onto empty column 3, a queen on the foundation's ace, and a card onto the stock.
		drag(card(47), 2);
		drag(card(8), 4);
		drag(card(47), 3);
		drag(card(45), 0);
		drag(card(8), 1);
		assertEquals(Arrays.asList(48), ids(column(2)));
		assertEquals(Arrays.asList(), ids(column(3)));
		assertEquals(Arrays.asList(45), ids(column(4)));
		assertEquals(Arrays.asList(8), ids(column(6)));
		// Then the red ace starts a foundation pile, the black 2 follows its ace, the red queen
		// goes on the black king and a king fills the empty column.
		drag(card(2), 0);
		drag(card(4), 0);
		drag(card(45), 2);
		drag(card(51), 3);
		assertEquals(Arrays.asList(0, 4, 2), ids(column(0)));
		assertEquals(Arrays.asList(48, 45), ids(column(2)));
		assertEquals(Arrays.asList(51), ids(column(3)));
	}

	@Test
	public void undoReturnsAMovedStackAndARecycledWaste() throws Exception {
		// With the undo question off, undo acts at once.
		pref().edit().putBoolean("popUndo", false).commit();
		start(new int[] {35, 4, 0}, new int[] {21, 4, 2}, new int[] {16, 4, 2}, new int[] {24, 5, 2},
				new int[] {10, 1, 0}, new int[] {11, 1, 0});
		// Moves the red 6 with its 5 onto the black 7, which turns up 35; undo turns 35 down again
		// and puts both cards back.
		drag(card(21), 5);
		a.findViewById(R.id.undo).performClick();
		assertFalse(card(35).up);
		assertEquals(Arrays.asList(35, 21, 16), ids(column(4)));
		assertEquals(Arrays.asList(24), ids(column(5)));
		// Turns both stock cards up, and the empty stock slot then recycles them face down; one
		// undo turns both up again.
		card(11).performClick();
		card(10).performClick();
		a.findViewById(R.id.stack).performClick();
		assertFalse(card(10).up || card(11).up);
		a.findViewById(R.id.undo).performClick();
		assertTrue(card(10).up && card(11).up);
		assertEquals(4, a.mSaveGame.countUndo);
	}

	@Test
	public void saveGameKeepsItsJsonIgnoresOtherVersionsAndUnitesByTheLarger() {
		SaveGame local = new SaveGame();
		local.games = 7;
		local.gamesWon = 3;
		local.countUndo = 2;
		local.time = 99;
		local.isSave = true;
		// The byte form round-trips, so the rebuilt object prints the same.
		assertEquals(local.toString(), new SaveGame(local.toBytes()).toString());
		// A record with version 2 is ignored, which leaves games at 0.
		assertEquals(0, new SaveGame("{\"v\":2,\"games\":5,\"gamesWon\":1,\"countUndo\":0,\"time\":1,\"isSave\":1}").games);
		// The server gives games as the string "9", which is read as 9.
		SaveGame server = new SaveGame("{\"v\":1,\"games\":\"9\",\"gamesWon\":1,\"countUndo\":4,\"time\":50,\"isSave\":0}");
		// With local isSave set, each figure is the larger one: games 9 from the server, wins 3
		// and time 99 from local, and undos 4.
		SaveGame union = local.unionWith(server);
		assertEquals(Arrays.asList(9, 3, 4, 99L, true), Arrays.asList(union.games, union.gamesWon, union.countUndo, union.time, union.isSave));
		// With local isSave clear, local figures are passed over: wins 1 and time 50 come from the
		// server even though local holds 3 and 99.
		local.isSave = false;
		union = local.unionWith(server);
		assertEquals(Arrays.asList(9, 1, 4, 50L, true), Arrays.asList(union.games, union.gamesWon, union.countUndo, union.time, union.isSave));
	}

	@Test
	public void statsDecryptOnlyUnderTheDeviceIdTheyWereSavedWith() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		// Files.init reads the device id, so it runs again after each change of id.
		Files.init(app());
		String saved = Files.en("{\"v\":1}");
		assertFalse(saved.isEmpty() || saved.contains("{"));
		assertEquals("{\"v\":1}", Files.de(saved));
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
		Files.init(app());
		// Under another device id decryption fails and de returns an empty string.
		assertEquals("", Files.de(saved));
	}

	@Test
	public void aCloudConflictTakesTheLargerOfEachFigure() {
		start();
		a.findViewById(R.id.button_sign_in).performClick();
		shadowOf(a).clickMenuItem(R.id.new_game);
		// Copies the local stats through their JSON after a signed-in new game.
		SaveGame mine = new SaveGame(a.mSaveGame.toString());
		SaveGame other = new SaveGame();
		other.games = 1;
		other.gamesWon = mine.gamesWon + 5;
		other.countUndo = mine.countUndo + 7;
		other.isSave = true;
		// The cloud gets fewer games but more wins and undos, and after the restart each figure is
		// the larger of the two.
		AppStateManager.updateImmediate(new GoogleApiClient(), 0, other.toBytes());
		restart();
		assertEquals(Arrays.asList(mine.games, other.gamesWon, other.countUndo),
				Arrays.asList(a.mSaveGame.games, a.mSaveGame.gamesWon, a.mSaveGame.countUndo));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aWonRandomDealWaitsForTheServiceAndIsReportedOnceItAnswers() throws Exception {
		// A winnable id of -1 makes the deal a random one, saved in "bc" as cards(7).
		pref().edit().putInt("currWinnableGame", -1).commit();
		Util.save(app(), cards(7), "bc");
		start(nearWin());
		win();
		// With no service running, the won deal waits in the "winnable" preference as its
		// comma-separated ids.
		await(() -> pref().getString("winnable", "").equals(Util.toCommaSep(cards(7))));
		Process service = dealsService(app().getString(R.string.winnabls));
		try {
			controller.pause().stop().destroy();
			Util.save(app(), cards(9), "bc");
			start(nearWin());
			win();
			// Once the service runs, a second random win is sent and the preference empties; the
			// default "x" keeps a missing key from passing.
			await(() -> pref().getString("winnable", "x").isEmpty());
			restart();
			// After a restart the list holds both deals, at indexes 10 and 11, under ids above 10.
			await(() -> ((List<Winnable>) Util.load(app(), "winn")).size() == 12);
			List<Winnable> deals = (List<Winnable>) Util.load(app(), "winn");
			assertTrue(Arrays.equals(cards(7), deals.get(10).cards) && Arrays.equals(cards(9), deals.get(11).cards));
			assertTrue(deals.get(10).id > 10 && deals.get(11).id > 10);
		} finally {
			service.destroy();
			service.waitFor();
		}
	}

	@Test
	public void aWonBoardComesBackWithItsVictoryDialog() throws Exception {
		// A won board restored at start shows all 52 cards on the foundation and the victory
		// dialog again.
		start(nearWin());
		win();
		restart();
		assertEquals(52, column(0).size());
		assertTrue(dialog().isShowing());
		assertEquals(a.getString(R.string.victory), shadowOf(dialog()).getTitle());
	}

	@Test
	public void withEveryWinnableDealPlayedTheDealIsARandomShuffleWithANotice() {
		// Marks winnable ids 1 to 10 as played.
		Util.save(app(), new ArrayList<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)), "ap");
		start();
		shadowOf(a).clickMenuItem(R.id.new_game);
		// With no winnable deal left, the id is -1 and a toast says so.
		assertEquals(-1, pref().getInt("currWinnableGame", 0));
		assertEquals(a.getString(R.string.no_more_winnables_msg), ShadowToast.getTextOfLatestToast());
		// Sorted, the dealt order equals cards(), the ids 0 to 51, so it is a full deck.
		byte[] dealt = ((byte[]) Util.load(app(), "bc")).clone();
		Arrays.sort(dealt);
		assertTrue(Arrays.equals(cards(), dealt));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-port")
	public void inPortraitTheAppOnlyAsksForLandscape() {
		// In portrait the activity asks for landscape and builds no card area.
		start();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertNull(a.findViewById(R.id.area));
	}
}
