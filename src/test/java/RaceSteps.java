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
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.TRACK_SELECT, 15000);
		GameHarness.press(-5, -5); // class 0, its only car; the options start at 7 opponents
		for (int i = 0; i < opponents % 7; i++) {
			GameHarness.press(-4);
		}
		GameHarness.press(-2);
		for (int i = 0; i < track; i++) {
			GameHarness.press(-4);
		}
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.RACE, 30000);
		waitMode(c, 3, 15000);
	}

	/** As for a player who has seen every tip: none interrupts the race. */
	static void seenAllTips(GameCanvas c) throws Exception {
		java.util.Arrays.fill((boolean[]) GameHarness.get(c, "shadowFlags"), true);
		java.util.Arrays.fill((boolean[]) GameHarness.get(c, "highlightFlags"), true);
	}

	/** Waits for the race mode (1 countdown, 2 results, 3 driving), closing item tips on the way. */
	static void waitMode(GameCanvas c, int mode, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (GameHarness.getInt(c, "mode") != mode) {
			assertTrue("race mode " + mode + " not reached", System.currentTimeMillis() < end);
			if (dialog(c) == 26 && GameHarness.getInt(c, "startTime") == 0) {
				GameHarness.press(-7);
			}
			Thread.sleep(100);
		}
	}

	/** The open dialog once it has grown and takes keys, else -1. */
	static int dialog(GameCanvas c) throws Exception {
		if ((GameHarness.getInt(c, "dirtyFlags") & 4) == 0
				|| GameHarness.getInt(c, "animStep") != GameHarness.getInt(c, "cursorX")) {
			return -1;
		}
		return GameHarness.getInt(c, "screenId");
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
		for (int t = 0; GameHarness.getInt(c, "screenId") == id && (GameHarness.getInt(c, "dirtyFlags") & 4) != 0; t++) {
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
		int money = GameHarness.getInt(c, "bonus");
		long end = System.currentTimeMillis() + 20000;
		while (GameHarness.get(c, "titleText") != Layout.LABEL_OK) {
			assertTrue("results list not shown", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		boolean named = false;
		for (int t = 0; dialog(c) != 2; t++) {
			assertTrue("records not shown", System.currentTimeMillis() < end + 10000);
			if (!named && GameHarness.current() instanceof Form) { // a record: the name form, answered with OK
				named = true;
				Thread.sleep(500);
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(
						(Command) GameHarness.get(c, "okCommand"), GameHarness.current());
			} else if (!named && t % 10 == 0) {
				GameHarness.press(-5);
			}
			Thread.sleep(200);
		}
		confirm(c, 2);
		if (GameHarness.getInt(c, "screenId") == 20) {
			while (GameHarness.getInt(c, "cost") != 0) {
				assertTrue("prize not counted", System.currentTimeMillis() < end + 20000);
				Thread.sleep(50);
			}
			confirm(c, 20);
		}
		waitDialog(c, 24, 10000);
		return GameHarness.getInt(c, "bonus") - money;
	}
}
