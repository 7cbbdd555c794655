import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A new career's first stage: the car pick, the dialogue, the race, the prize that opens the
 * second stage; then a replay of the first stage, which pays nothing.
 */
public class CareerStageTest {
	@Test
	public void firstStagePlaysAndPaysItsPrizeOnce() throws Exception {
		GameCanvas c = CareerSteps.toCareer(-1);
		GameHarness.waitState(c, Layout.STORY, 10000);
		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.CAREER, 10000);
		GameHarness.press(-5);
		CareerSteps.dialog(c, 11);
		GameHarness.press(-5);

		// the car pick wraps over the six owned cars
		GameHarness.waitState(c, Layout.RACE_SETUP, 10000);
		GameHarness.press(-1);
		assertEquals(5, GameHarness.getInt(c, "setupCarIndex"));
		GameHarness.press(-2, -2);
		assertEquals(1, GameHarness.getInt(c, "setupCarIndex"));
		GameHarness.press(-5);

		// the dialogue: a complete line goes on to the next, whose speaker's portrait shows
		CareerSteps.script(c);
		Object b = GameHarness.get(c, "stageScript");
		String[] texts = (String[]) GameHarness.get(b, "texts");
		while (GameHarness.getInt(b, "shown") < texts[0].length()) {
			Thread.sleep(50);
		}
		GameHarness.press(-5);
		assertEquals(1, GameHarness.getInt(b, "pc"));
		assertEquals(0, GameHarness.getInt(c, "speakerPortrait"));

		// the right soft key skips to the race: the picked car against the stage's two cars
		GameHarness.press(-7);
		CareerSteps.until(c, "racePhase", 3, 20000);
		assertEquals(0, GameHarness.getInt(c, "overlayFlags"));
		assertEquals(3, ((Object[]) GameHarness.get(c, "cars")).length);
		assertEquals(((byte[]) GameHarness.get(c, "carIds"))[1] - 1, GameHarness.getInt(CareerSteps.car(c, 0), "model"));
		// this race passes whatever the place: back to the dialogue after it
		CareerSteps.finishRace(c, 1, 0);
		CareerSteps.script(c);
		assertEquals(1, GameHarness.getInt(c, "raceIndex"));

		// the end of the script pays the prize, then the second stage is open and saved
		int money = GameHarness.getInt(c, "money");
		GameHarness.press(-7);
		CareerSteps.dialog(c, 20);
		CareerSteps.until(c, "prizeLeft", 0, 5000);
		assertEquals(money + Layout.levelPrizes[0][1], GameHarness.getInt(c, "money"));
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.CAREER, 10000);
		assertEquals(1, GameHarness.getInt(c, "careerProgress"));
		assertEquals(1, CareerSteps.saved(c)[0]);
		GameHarness.press(-4);
		CareerSteps.until(c, "curStage", 1, 3000);
		GameHarness.press(-4); // stage 3 is still locked
		Thread.sleep(1000);
		assertEquals(1, GameHarness.getInt(c, "curStage"));

		// a replay goes straight to the race and back to the map, with no prize
		GameHarness.press(-3);
		CareerSteps.until(c, "curStage", 0, 3000);
		CareerSteps.raceStage(c);
		CareerSteps.finishRace(c, 0, 0);
		GameHarness.waitState(c, Layout.CAREER, 15000);
		assertEquals(1, GameHarness.getInt(c, "careerProgress"));
		assertEquals(11, GameHarness.getInt(c, "dialogId"));
	}
}
