import static org.junit.Assert.*;

import org.junit.Test;

/** A stage with a time limit: a slow win fails, a fast second place passes. */
public class TimeLimitTest {
	@Test
	public void onlyTheTimeCountsOnStageFour() throws Exception {
		GameCanvas c = CareerSteps.toCareer(3); // saved progress set: stages 1 to 3 cleared
		GameHarness.waitState(c, Layout.CAREER, 10000);
		GameHarness.press(-4);
		CareerSteps.until(c, "curStage", 3, 3000);
		int limit = Layout.stageTimeLimits[0];

		for (int run = 0; run < 2; run++) {
			CareerSteps.raceStage(c);
			CareerSteps.script(c);
			GameHarness.press(-7);
			if (run == 0) {
				// first, but over the limit: failed; No goes back to the map
				CareerSteps.finishRace(c, 0, limit + 1);
				CareerSteps.dialog(c, 25);
				GameHarness.press(-2, -5);
				GameHarness.waitState(c, Layout.CAREER, 10000);
				assertEquals(3, GameHarness.getInt(c, "careerProgress"));
			} else {
				CareerSteps.finishRace(c, 1, limit - 1);
				CareerSteps.script(c);
				assertEquals(1, GameHarness.getInt(c, "raceIndex"));
			}
		}
	}
}
