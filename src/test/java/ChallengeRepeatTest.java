import static org.junit.Assert.*;

import org.junit.Test;

/** A challenge cleared before pays nothing when passed again and goes straight back to the list. */
public class ChallengeRepeatTest {
	@Test
	public void aRepeatPaysNothing() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		((boolean[]) GameHarness.get(c, "challengeCleared"))[0] = true; // as saved after a first clear
		ChallengeTest.toChallenges(c);
		assertEquals(1, GameHarness.getInt(c, "chosenStage"));
		GameHarness.press(-1);
		ChallengeTest.startRace(c);
		assertEquals(0, GameHarness.getInt(c, "chosenStage"));
		ChallengeTest.raceToResults(c);
		int money = GameHarness.getInt(c, "money");
		GameHarness.press(-5);
		assertNotEquals(20, ChallengeTest.dialog(c));
		GameHarness.waitState(c, Layout.CHALLENGES, 15000);
		assertEquals(money, GameHarness.getInt(c, "money"));
		assertEquals(1, GameHarness.getInt(c, "chosenStage"));
	}
}
