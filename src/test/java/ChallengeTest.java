import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The challenge list from the career map, and challenge 1 raced and passed for the first time. */
public class ChallengeTest {
	@Test
	public void listThenAFirstClearPaysMarksAndSaves() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		toChallenges(c);
		assertEquals("opens on the first challenge not cleared", 0, GameHarness.getInt(c, "chosenStage"));
		GameHarness.press(-3, -1);
		assertEquals(0, GameHarness.getInt(c, "chosenStage"));
		GameHarness.press(-2);
		assertEquals(1, GameHarness.getInt(c, "chosenStage"));
		int scroll = GameHarness.getInt(c, "stageDescScroll"); // the description restarts at the clip's right edge
		assertTrue(scroll > -((Layout.uiSheetRects[2][2] - 26) << 1) && scroll < 0);
		GameHarness.press(-4);
		assertEquals(4, GameHarness.getInt(c, "chosenStage"));
		assertEquals(3, GameHarness.getInt(c, "stageListTop"));
		GameHarness.press(-4, -4, -4, -4, -4, -4, -4, -4, -4, -2);
		assertEquals(29, GameHarness.getInt(c, "chosenStage"));
		assertEquals(27, GameHarness.getInt(c, "stageListTop"));
		GameHarness.press(-1, -1, -1);
		assertEquals(26, GameHarness.getInt(c, "chosenStage"));
		assertEquals(24, GameHarness.getInt(c, "stageListTop"));
		GameHarness.press(-7); // Back: to the map, where the list was opened from
		GameHarness.waitState(c, Layout.CAREER, 15000);
		openList(c);
		assertEquals(0, GameHarness.getInt(c, "chosenStage"));

		startRace(c);
		assertEquals("one lap", 1, Scene.raceLaps);
		assertEquals(Layout.challengeRules[0][0] + 1, ((Object[]) GameHarness.get(c, "cars")).length);
		raceToResults(c);
		int money = GameHarness.getInt(c, "money");
		GameHarness.press(-5);
		waitDialog(c, 20);
		for (int i = 0; i < 100 && GameHarness.getInt(c, "prizeLeft") != 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(money + Layout.challengeRewards[0][1], GameHarness.getInt(c, "money"));
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.CHALLENGES, 15000);
		assertTrue(((boolean[]) GameHarness.get(c, "challengeCleared"))[0]);
		assertEquals("opens on the next one", 1, GameHarness.getInt(c, "chosenStage"));
		RecordStore rs = RecordStore.openRecordStore(Layout.SAVE_STORE, false);
		byte[] save = rs.getRecord(1);
		rs.closeRecordStore();
		int at = 1 + Layout.CAR_STATS.length - 14; // after the started flag, the parts and the bought cars
		for (int i = 0; i < Layout.PART_LEVELS.length; i++) {
			at += Layout.PART_LEVELS[i].length;
		}
		assertEquals("saved cleared", 1, save[at]);
	}

	/** From the main menu through career (and its story) to the map, then the list. */
	static void toChallenges(GameCanvas c) throws Exception {
		GameHarness.press(-2, -5);
		for (int i = 0; i < 150 && GameHarness.getInt(c, "screenState") != Layout.STORY
				&& GameHarness.getInt(c, "screenState") != Layout.CAREER; i++) {
			if (dialog(c) == 1) { // continue or new game: continue
				waitDialog(c, 1);
				GameHarness.press(-5);
			}
			Thread.sleep(100);
		}
		if (GameHarness.getInt(c, "screenState") == Layout.STORY) {
			GameHarness.press(-7);
		}
		GameHarness.waitState(c, Layout.CAREER, 15000);
		openList(c);
	}

	/** The map's stage menu (dialog 11), item 1. */
	static void openList(GameCanvas c) throws Exception {
		GameHarness.press(-5);
		waitDialog(c, 11);
		GameHarness.press(-2, -5);
		GameHarness.waitState(c, Layout.CHALLENGES, 15000);
	}

	/** Confirms the selected challenge and the first car, and waits for the driving to start. */
	static void startRace(GameCanvas c) throws Exception {
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.RACE_SETUP, 15000);
		GameHarness.press(-5);
		for (int i = 0; i < 200 && GameHarness.getInt(c, "racePhase") != 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(Layout.RACE, GameHarness.getInt(c, "screenState"));
		assertEquals("driving", 3, GameHarness.getInt(c, "racePhase"));
	}

	/** Lets the car drive itself to the finish, closing one-time tips, until the results take OK. */
	static void raceToResults(GameCanvas c) throws Exception {
		for (int i = 0; i < 1200; i++) {
			int n = Math.min(4, ((Object[]) GameHarness.get(c, "cars")).length);
			if (GameHarness.getInt(c, "racePhase") == 2 && GameHarness.getInt(c, "resultRowsShown") >= n) {
				return;
			}
			if (dialog(c) == 26) {
				Thread.sleep(1100);
				GameHarness.press(-7);
			}
			Thread.sleep(100);
		}
		fail("race not finished");
	}

	/** The open dialog, or -1. */
	static int dialog(GameCanvas c) throws Exception {
		return (GameHarness.getInt(c, "overlayFlags") & 4) != 0 ? GameHarness.getInt(c, "dialogId") : -1;
	}

	/** Waits for the dialog and for it to grow enough to take keys. */
	static void waitDialog(GameCanvas c, int id) throws Exception {
		for (int i = 0; i < 100 && dialog(c) != id; i++) {
			Thread.sleep(100);
		}
		assertEquals(id, dialog(c));
		Thread.sleep(1200);
	}
}
