import static org.junit.Assert.*;

import org.junit.Test;

/** A stage that must be won: second place fails and offers a retry; its gift car is kept. */
public class PlaceRuleTest {
	@Test
	public void secondPlaceFailsThenAWinGoesOnAndTheGiftCarJoins() throws Exception {
		GameCanvas c = CareerSteps.toCareer(2); // saved progress set: stages 1 and 2 cleared
		GameHarness.waitState(c, Layout.CAREER, 10000);
		GameHarness.press(-4);
		CareerSteps.until(c, "curStage", 2, 3000);
		CareerSteps.raceStage(c);
		CareerSteps.script(c);
		GameHarness.press(-7);

		CareerSteps.finishRace(c, 2, 0);
		CareerSteps.dialog(c, 25);
		assertEquals(0, GameHarness.getInt(c, "raceIndex"));
		GameHarness.press(-5); // retry: the same race from the grid
		CareerSteps.until(c, "racePhase", 1, 5000);
		CareerSteps.finishRace(c, 0, 0);
		CareerSteps.script(c);
		assertEquals(1, GameHarness.getInt(c, "raceIndex"));

		// the rest of the dialogue, read through with confirm, ends in a gift car and the prize
		for (int i = 0; i < 12 && GameHarness.getInt(c, "dialogId") != 20; i++) {
			GameHarness.press(-5);
		}
		CareerSteps.dialog(c, 20);
		assertEquals(7, GameHarness.getInt(c, "carCount"));
		assertEquals(3, ((byte[]) GameHarness.get(c, "carIds"))[6]);
		CareerSteps.until(c, "prizeLeft", 0, 5000);
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.CAREER, 10000);
		int[] saved = CareerSteps.saved(c);
		assertEquals(3, saved[0]);
		assertEquals(3, saved[2 + 6]);
	}
}
