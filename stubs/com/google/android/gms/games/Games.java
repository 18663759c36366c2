package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games achievements and leaderboards: kept in this process, no server.
 */
public final class Games {
	public static final String EXTRA_LEADERBOARD = "leaderboard";

	public static final class Achievements {
		public static final Set<String> unlocked = new HashSet<String>();
		/**
		 * Steps of each incremental achievement.
		 */
		public static final Map<String, Integer> steps = new HashMap<String, Integer>();

		public static void unlock(GoogleApiClient client, String id) {
			unlocked.add(id);
		}

		/**
		 * Unlike Play Games, where an incremental achievement unlocks once its steps reach the set
		 * total, this stub only adds up the steps, with no total and no unlock.
		 */
		public static void increment(GoogleApiClient client, String id, int numSteps) {
			Integer had = steps.get(id);
			steps.put(id, (had == null ? 0 : had) + numSteps);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}

	public static final class Leaderboards {
		/**
		 * The scores submitted to each board, oldest first.
		 */
		public static final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			if (!scores.containsKey(leaderboardId))
				scores.put(leaderboardId, new ArrayList<Long>());
			scores.get(leaderboardId).add(score);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra(EXTRA_LEADERBOARD, leaderboardId);
		}
	}
}
