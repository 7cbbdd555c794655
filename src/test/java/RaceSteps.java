import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;

/** Steps of a quick race shared by the race tests, done with key presses where a player would. */
final class RaceSteps {
	private RaceSteps() {
	}

	/** Main menu item 0, class 0 and its car, then the opponents (1..7) and the track (0..5). */
	static void setUp(GameCanvas c, int opponents, int track) throws Exception {
		leave(c, -5);
		GameHarness.waitState(c, Layout.QUICK_RACE_SETUP, 15000);
		pressUntil(c, -5, "selectStep", 1); // class 0
		pressUntil(c, -5, "selectStep", 2); // its only car; the options start at 7 opponents
		pressUntil(c, -4, "opponentCount", opponents);
		pressUntil(c, -2, "panelFocus", 1);
		pressUntil(c, -4, "chosenTrack", track);
		leave(c, -5);
		GameHarness.waitState(c, Layout.RACE, 30000);
		waitMode(c, 3, 15000);
	}

	/** Presses the key until the field has the value (a press may fall between two slow frames). */
	static void pressUntil(GameCanvas c, int key, String field, int value) throws Exception {
		for (int t = 0; GameHarness.getInt(c, field) != value; t++) {
			assertTrue(field + " not " + value, t < 10);
			GameHarness.press(key);
		}
	}

	/** Presses the key until the screen is left. */
	static void leave(GameCanvas c, int key) throws Exception {
		int state = GameHarness.getInt(c, "screenState");
		for (int t = 0; GameHarness.getInt(c, "screenState") == state; t++) {
			assertTrue("screen " + state + " not left", t < 5);
			GameHarness.press(key);
		}
	}

	/** Presses the key until the dialog is open. */
	static void open(GameCanvas c, int key, int id) throws Exception {
		for (int t = 0; t < 3; t++) {
			GameHarness.press(key);
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				if (dialog(c) == id) {
					Thread.sleep(300);
					return;
				}
				Thread.sleep(50);
			}
		}
		fail("dialog " + id + " not open");
	}

	/** As for a player who has seen every tip: none interrupts the race. */
	static void seenAllTips(GameCanvas c) throws Exception {
		java.util.Arrays.fill((boolean[]) GameHarness.get(c, "pickupTipSeen"), true);
		java.util.Arrays.fill((boolean[]) GameHarness.get(c, "hintSeen"), true);
	}

	/** Waits for the race mode (1 countdown, 2 results, 3 driving), closing item tips on the way. */
	static void waitMode(GameCanvas c, int mode, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (GameHarness.getInt(c, "racePhase") != mode) {
			assertTrue("race mode " + mode + " not reached", System.currentTimeMillis() < end);
			if (dialog(c) == 26 && GameHarness.getInt(c, "tipLockStart") == 0) {
				GameHarness.press(-7);
			}
			Thread.sleep(100);
		}
	}

	/** The open dialog once it has grown and takes keys, else -1. */
	static int dialog(GameCanvas c) throws Exception {
		if ((GameHarness.getInt(c, "overlayFlags") & 4) == 0
				|| GameHarness.getInt(c, "targetTilesWide") != GameHarness.getInt(c, "frameTilesWide")) {
			return -1;
		}
		return GameHarness.getInt(c, "dialogId");
	}

	static void waitDialog(GameCanvas c, int id, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (dialog(c) != id) {
			assertTrue("dialog " + id + " not open; dialog " + dialog(c), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		Thread.sleep(300);
	}

	/** OK on the open dialog, pressed again should a frame miss the press. */
	static void confirm(GameCanvas c, int id) throws Exception {
		waitDialog(c, id, 10000);
		for (int t = 0; GameHarness.getInt(c, "dialogId") == id && (GameHarness.getInt(c, "overlayFlags") & 4) != 0; t++) {
			assertTrue("dialog " + id + " takes no OK", t < 5);
			GameHarness.press(-5);
		}
	}

	static Car car(GameCanvas c, int i) throws Exception {
		return ((Car[]) GameHarness.get(c, "cars"))[i];
	}

	/** Skips a car ahead: lap (1..3 while racing) and track point counted back from the line. */
	static void place(GameCanvas c, int i, int lap, int fromLine) throws Exception {
		Car car = car(c, i);
		GameHarness.set(car, "lap", Byte.valueOf((byte) lap));
		car.trackIndex = c.map.trackLength() - fromLine;
	}

	/**
	 * From the results list to the after-race menu (dialog 24): OK, the record name form if the
	 * time is a record, the records, and the prize if there is one. Returns the prize paid.
	 */
	static int toAfterRaceMenu(GameCanvas c) throws Exception {
		waitMode(c, 2, 20000);
		int money = GameHarness.getInt(c, "money");
		long end = System.currentTimeMillis() + 30000;
		while (GameHarness.get(c, "leftKeyLabel") != Layout.LABEL_OK) {
			assertTrue("results list not shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		boolean named = false;
		end = System.currentTimeMillis() + 30000;
		for (int t = 0; dialog(c) != 2; t++) {
			assertTrue("records not shown; name given " + named + ", running " + GameHarness.get(c, "resumed"),
					System.currentTimeMillis() < end);
			if (!named && GameHarness.current() instanceof Form // a record: the name form, answered with OK
					&& !((Boolean) GameHarness.get(c, "resumed")).booleanValue()) { // once the game is hidden
				named = true;
				Thread.sleep(300);
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
						(Command) GameHarness.get(c, "okCommand"), GameHarness.current());
			} else if (!named && t % 10 == 0) {
				GameHarness.press(-5);
			}
			Thread.sleep(200);
		}
		confirm(c, 2);
		if (GameHarness.getInt(c, "dialogId") == 20) {
			while (GameHarness.getInt(c, "prizeLeft") != 0) {
				assertTrue("prize not counted", System.currentTimeMillis() < end + 20000);
				Thread.sleep(50);
			}
			confirm(c, 20);
		}
		waitDialog(c, 24, 10000);
		return GameHarness.getInt(c, "money") - money;
	}
}
