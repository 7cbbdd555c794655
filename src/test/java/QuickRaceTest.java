import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Main menu item 0: the setup steps and Back, the grid and countdown, driving, the finish, the
 * results, the prize and the after-race menu, back to the main menu.
 */
public class QuickRaceTest {
	@Test
	public void quickRaceFromTheSetupToTheAfterRaceMenu() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		RaceSteps.leave(c, -5);
		GameHarness.waitState(c, Layout.QUICK_RACE_SETUP, 15000);
		RaceSteps.leave(c, -7); // Back from the first step
		GameHarness.waitState(c, Layout.MAIN_MENU, 15000);
		RaceSteps.leave(c, -5);
		GameHarness.waitState(c, Layout.QUICK_RACE_SETUP, 15000);
		RaceSteps.pressUntil(c, -3, "classIndex", 6); // left of class 0: class 6, which takes any owned car
		RaceSteps.pressUntil(c, -5, "selectStep", 1);
		assertEquals(6, ((byte[]) GameHarness.get(c, "classCarIds")).length);
		RaceSteps.pressUntil(c, -2, "carIndex", 2);
		RaceSteps.pressUntil(c, -5, "selectStep", 2);
		RaceSteps.pressUntil(c, -7, "selectStep", 1); // Back to the cars
		RaceSteps.pressUntil(c, -5, "selectStep", 2);
		RaceSteps.pressUntil(c, -4, "opponentCount", 2);
		RaceSteps.pressUntil(c, -2, "panelFocus", 1);
		RaceSteps.pressUntil(c, -4, "chosenTrack", 2);
		RaceSteps.leave(c, -5);
		GameHarness.waitState(c, Layout.RACE, 30000);
		assertEquals(3, ((Car[]) GameHarness.get(c, "cars")).length);
		assertEquals(2, c.map.mapId);
		assertEquals(7, RaceSteps.car(c, 0).model); // car id 8, the third owned car
		assertEquals(1, GameHarness.getInt(c, "racePhase")); // grid and countdown
		assertEquals(0, RaceSteps.car(c, 0).speed);
		GameHarness.press(109); // m let go in the countdown is not held into the race
		assertEquals(0, GameHarness.getInt(c, "inputFlags") & 0x80);
		RaceSteps.waitMode(c, 3, 15000);

		// the car drives by itself; left is held for a while and steers it left
		Car me = RaceSteps.car(c, 0);
		for (int t = 0; me.speed < 100; t++) {
			assertTrue("speeds up", t < 100);
			Thread.sleep(50);
		}
		int x = me.offsetX;
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-3);
		Thread.sleep(600);
		assertEquals(2, me.controlBits & 7);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-3);
		assertTrue("steered left from " + x + " to " + me.offsetX, me.offsetX < x - 20);

		// skipped ahead to the last stretch of the last lap, ahead of both opponents
		RaceSteps.place(c, 0, 3, 30);
		RaceSteps.place(c, 1, 1, 100);
		RaceSteps.place(c, 2, 1, 120);
		RaceSteps.waitMode(c, 2, 20000);
		assertEquals(0, ((byte[]) GameHarness.get(c, "raceOrder"))[0]);
		assertEquals(Layout.raceRewards[1][1], RaceSteps.toAfterRaceMenu(c));
		GameHarness.press(-2, -2, -5); // main menu
		GameHarness.waitState(c, Layout.MAIN_MENU, 15000);
	}
}
