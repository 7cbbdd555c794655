import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The left soft key pauses a race: resume, help and sound come back to the pause menu, and quit
 * asks first (No comes back, Yes goes to the main menu).
 */
public class RacePauseTest {
	@Test
	public void pauseMenuResumesHelpsSwitchesSoundAndQuits() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		RaceSteps.seenAllTips(c);
		RaceSteps.setUp(c, 4, 3);
		RaceSteps.open(c, -6, 21);
		int at = RaceSteps.car(c, 0).trackIndex;
		Thread.sleep(500);
		assertEquals("frozen while paused", at, RaceSteps.car(c, 0).trackIndex);
		// a car 30 degrees off the road: speed x sin 30 along it, speed x cos 30 to the side
		Car other = RaceSteps.car(c, 1);
		other.angle = (short) (c.map.headingAt(other.trackIndex) + 30);
		other.speed = 100;
		int[] move = new int[2];
		java.lang.reflect.Method updateCar = GameCanvas.class.getDeclaredMethod("updateCar", int[].class, int.class);
		updateCar.setAccessible(true);
		updateCar.invoke(c, move, 1);
		assertArrayEquals(new int[] { -100 * Scene.cos(30) >> 16, 100 * Scene.sin(30) >> 16 }, move);
		RaceSteps.pressUntil(c, -5, "overlayFlags", 0); // resume
		Thread.sleep(500);
		assertTrue(RaceSteps.car(c, 0).trackIndex != at);

		RaceSteps.open(c, -6, 21);
		RaceSteps.pressUntil(c, -2, "selectedOption", 1);
		RaceSteps.open(c, -5, 5); // help, its pages, back to the pause menu
		RaceSteps.pressUntil(c, -4, "helpPageIndex", 1);
		RaceSteps.open(c, -5, 21);
		RaceSteps.pressUntil(c, -2, "selectedOption", 2);
		RaceSteps.open(c, -5, 4); // sound, switched on, back
		RaceSteps.pressUntil(c, -1, "selectedOption", 0);
		assertTrue(((Boolean) GameHarness.get(c, "soundOn")).booleanValue());
		RaceSteps.open(c, -5, 21);
		RaceSteps.pressUntil(c, -1, "selectedOption", 3);
		RaceSteps.open(c, -5, 28); // quit, No
		RaceSteps.pressUntil(c, -2, "selectedOption", 1);
		RaceSteps.open(c, -5, 21);
		RaceSteps.pressUntil(c, -1, "selectedOption", 3);
		RaceSteps.open(c, -5, 28); // quit, Yes
		RaceSteps.leave(c, -5);
		GameHarness.waitState(c, Layout.MAIN_MENU, 15000);
	}
}
