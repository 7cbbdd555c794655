/** Steps shared by the career tests: reaching the map, dialogs, and ending a race at once. */
final class CareerSteps {
	private CareerSteps() {
	}

	/**
	 * Starts the game and opens the career from the main menu. A careerProgress of 0 or more is first put
	 * into the loaded progress, with the story seen and the career entered before, so dialog 1 asks
	 * and continue opens the map on it; else the career is new and opens on the story.
	 * Tips are marked seen and the best times made unbeatable, so no tip or name form stops a race.
	 */
	static GameCanvas toCareer(int score) throws Exception {
		GameCanvas c = GameHarness.toMenu();
		boolean[][] flags = { (boolean[]) GameHarness.get(c, "pickupTipSeen"), (boolean[]) GameHarness.get(c, "hintSeen") };
		for (int i = 0; i < flags.length; i++) {
			java.util.Arrays.fill(flags[i], true);
		}
		int[][] best = (int[][]) GameHarness.get(c, "bestTimes");
		for (int i = 0; i < best.length; i++) {
			java.util.Arrays.fill(best[i], 1);
		}
		if (score >= 0) {
			GameHarness.set(c, "careerProgress", score);
			GameHarness.set(c, "storySeen", true);
			GameHarness.set(c, "careerStarted", true);
		}
		GameHarness.press(-2, -5);
		if (score >= 0) {
			dialog(c, 1);
			GameHarness.press(-5);
		}
		return c;
	}

	/** Waits until dialog id is open and has grown, so it takes keys. */
	static void dialog(GameCanvas c, int id) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!(GameHarness.getInt(c, "dialogId") == id && (GameHarness.getInt(c, "overlayFlags") & 4) == 4
				&& GameHarness.getInt(c, "targetTilesWide") == GameHarness.getInt(c, "frameTilesWide")
				&& (GameHarness.get(c, "leftKeyLabel") != null || GameHarness.get(c, "rightKeyLabel") != null))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("dialog " + id + " not open; dialogId " + GameHarness.getInt(c, "dialogId"));
			}
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	/** Waits until the given int field of o holds value. */
	static void until(Object o, String field, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (GameHarness.getInt(o, field) != value) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(field + " " + GameHarness.getInt(o, field) + ", not " + value);
			}
			Thread.sleep(50);
		}
	}

	/** From the map, on the chosen stage: the stage menu (dialog 11), its race item, then the first car. */
	static void raceStage(GameCanvas c) throws Exception {
		GameHarness.press(-5);
		dialog(c, 11);
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.RACE_SETUP, 10000);
		RaceSteps.leave(c, -5); // pressed again if a slow frame missed it
	}

	/** Waits for the dialogue of a stage: the race screen with the script running. */
	static void script(GameCanvas c) throws Exception {
		GameHarness.waitState(c, Layout.RACE, 15000);
		until(c, "overlayFlags", 2, 15000);
	}

	static Object car(GameCanvas c, int i) throws Exception {
		return ((Object[]) GameHarness.get(c, "cars"))[i];
	}

	/**
	 * Waits for the race to run, lets car `winner` cross the line first (0 = the player), the
	 * player after it with a time of `seconds` (0 = as driven), and confirms the results.
	 */
	static void finishRace(GameCanvas c, int winner, int seconds) throws Exception {
		until(c, "racePhase", 3, 20000);
		if (winner != 0) {
			lastLap(c, winner);
			long end = System.currentTimeMillis() + 5000;
			while (!((Boolean) GameHarness.get(car(c, winner), "finished")).booleanValue() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}
		if (seconds > 0) {
			GameHarness.set(car(c, 0), "raceMs", seconds * 1000);
		}
		lastLap(c, 0);
		until(c, "racePhase", 2, 5000);
		while (GameHarness.get(c, "leftKeyLabel") != Layout.LABEL_OK) {
			Thread.sleep(50);
		}
		GameHarness.press(-5);
	}

	private static void lastLap(GameCanvas c, int i) throws Exception {
		Object car = car(c, i);
		GameHarness.set(car, "lap", Byte.valueOf(Scene.raceLaps));
		GameHarness.set(car, "trackIndex", c.map.trackLength() - 1);
	}

	/** The saved progress, read back from the record store: {score, money, car ids...}. */
	static int[] saved(GameCanvas c) throws Exception {
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(Layout.SAVE_STORE, false);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		int skip = 1 + ((boolean[]) GameHarness.get(c, "carOwned")).length + ((boolean[]) GameHarness.get(c, "challengeCleared")).length;
		boolean[][] parts = (boolean[][]) GameHarness.get(c, "partOwned");
		for (int i = 0; i < parts.length; i++) {
			skip += parts[i].length;
		}
		in.skipBytes(skip);
		int score = in.readInt();
		int n = in.readInt();
		in.skipBytes(n * 7);
		int[] out = new int[2 + n];
		out[0] = score;
		for (int i = 0; i < n; i++) {
			out[2 + i] = in.readByte();
		}
		out[1] = in.readInt();
		return out;
	}
}
