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
		GameHarness.press(-6);
		RaceSteps.waitDialog(c, 21, 5000);
		int at = RaceSteps.car(c, 0).trackIndex;
		Thread.sleep(500);
		assertEquals("frozen while paused", at, RaceSteps.car(c, 0).trackIndex);
		GameHarness.press(-5); // resume
		Thread.sleep(500);
		assertTrue(RaceSteps.car(c, 0).trackIndex != at);

		GameHarness.press(-6);
		RaceSteps.waitDialog(c, 21, 5000);
		GameHarness.press(-2, -5); // help, its pages, back to the pause menu
		RaceSteps.waitDialog(c, 5, 5000);
		GameHarness.press(-4);
		assertEquals(1, GameHarness.getInt(c, "rollFrames"));
		RaceSteps.confirm(c, 5);
		RaceSteps.waitDialog(c, 21, 5000);
		GameHarness.press(-2, -2, -5); // sound, switched on, back
		RaceSteps.waitDialog(c, 4, 5000);
		GameHarness.press(-1);
		assertTrue(((Boolean) GameHarness.get(c, "dirty")).booleanValue());
		RaceSteps.confirm(c, 4);
		RaceSteps.waitDialog(c, 21, 5000);
		GameHarness.press(-1, -5); // quit, No
		RaceSteps.waitDialog(c, 28, 5000);
		GameHarness.press(-2);
		RaceSteps.confirm(c, 28);
		RaceSteps.waitDialog(c, 21, 5000);
		GameHarness.press(-1, -5);
		RaceSteps.confirm(c, 28); // Yes
		GameHarness.waitState(c, Layout.MAIN_MENU, 15000);
	}
}
