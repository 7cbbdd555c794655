import static org.junit.Assert.*;

import org.junit.Test;

/** The last stage: its three races, the prize, then the ending credits and back to the map. */
public class EndingTest {
	@Test
	public void winningTheLastStageShowsTheEnding() throws Exception {
		GameCanvas c = CareerSteps.toCareer(13); // saved progress set: stages 1 to 13 cleared
		GameHarness.waitState(c, Layout.CAREER, 10000);
		GameHarness.press(-4);
		CareerSteps.until(c, "curStage", 13, 3000);
		CareerSteps.raceStage(c);
		CareerSteps.script(c);
		for (int race = 1; race <= 3; race++) {
			GameHarness.press(-7);
			CareerSteps.finishRace(c, 0, 0);
			CareerSteps.script(c);
			assertEquals(race, GameHarness.getInt(c, "raceIndex"));
		}
		GameHarness.press(-7);
		CareerSteps.dialog(c, 20);
		CareerSteps.until(c, "prizeLeft", 0, 5000);
		GameHarness.press(-5);

		GameHarness.waitState(c, Layout.ENDING, 5000);
		assertEquals(14, CareerSteps.saved(c)[0]);
		int y = GameHarness.getInt(c, "endingTextY");
		Thread.sleep(500);
		assertTrue("the credits scroll up", GameHarness.getInt(c, "endingTextY") < y);
		GameHarness.waitState(c, Layout.CAREER, 15000);
	}
}
