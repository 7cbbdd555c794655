import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * A challenge failed (challenge 7: no hits dealt), then the verdict on each limit of the challenge
 * rules, the reward of a first clear, and a retry that starts from zero counts.
 */
public class ChallengeRulesTest {
	@Test
	public void eachLimitFailsAndARetryStartsFromZero() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		boolean[] cleared = (boolean[]) GameHarness.get(c, "challengeCleared");
		for (int i = 0; i < 6; i++) {
			cleared[i] = true; // as saved after clearing challenges 1 to 6
		}
		ChallengeTest.toChallenges(c);
		assertEquals(6, GameHarness.getInt(c, "chosenStage"));
		assertEquals(6, GameHarness.getInt(c, "stageListTop"));
		ChallengeTest.startRace(c);
		ChallengeTest.raceToResults(c);
		GameHarness.press(-5);
		ChallengeTest.waitDialog(c, 25);
		assertEquals(Layout.resultTexts[1] + Layout.failTexts[0], GameHarness.get(c, "message"));

		// challenge 28: under 120 s, at least 30 coins, at most 2 crashes
		assertEquals(25, verdict(c, 27, 120, 0, 30, 2, 0, 0));
		assertEquals(25, verdict(c, 27, 119, 0, 29, 2, 0, 0));
		assertEquals(25, verdict(c, 27, 119, 0, 30, 3, 0, 0));
		// challenge 29: at most 1 hit taken and 1 crash, at least 3 skill uses and 4 hits dealt
		assertEquals(25, verdict(c, 28, 0, 2, 0, 1, 3, 4));
		assertEquals(25, verdict(c, 28, 0, 1, 0, 2, 3, 4));
		assertEquals(25, verdict(c, 28, 0, 1, 0, 1, 2, 4));
		assertEquals(25, verdict(c, 28, 0, 1, 0, 1, 3, 3));
		// each at its limit passes, with the reward of that challenge
		assertEquals(20, verdict(c, 27, 119, 0, 30, 2, 0, 0));
		assertEquals(Layout.rewardPrefix + Layout.challengeRewards[27][1] + Layout.rewardSuffix, GameHarness.get(c, "message"));
		assertEquals(20, verdict(c, 28, 0, 1, 0, 1, 3, 4));
		GameHarness.set(c, "prizeLeft", Integer.valueOf(0));
		assertEquals(Layout.rewardPrefix + Layout.challengeRewards[28][1] + Layout.rewardSuffix, GameHarness.get(c, "message"));

		// retry challenge 9 (a starting boost) after a failed try that counted
		assertEquals(25, verdict(c, 8, 0, 1, 14, 1, 1, 1));
		ChallengeTest.waitDialog(c, 25);
		GameHarness.press(-5);
		assertEquals("countdown again", 1, GameHarness.getInt(c, "racePhase"));
		assertArrayEquals(new byte[4], (byte[]) GameHarness.get(c, "stats"));
		Car car = ((Car[]) GameHarness.get(c, "cars"))[0];
		assertEquals(7, car.items[1][0]);
		assertEquals(3, car.items[1][1]);
	}

	/** Judges the finished race as challenge s with these counts; returns the dialog it opens. */
	private static int verdict(GameCanvas c, int s, int seconds, int hitsTaken, int coins, int crashes, int skills,
			int hitsDealt) throws Exception {
		GameHarness.set(c, "chosenStage", Byte.valueOf((byte) s));
		GameHarness.set(c, "stats", new byte[] { (byte) skills, (byte) coins, (byte) hitsTaken, (byte) hitsDealt });
		Car car = ((Car[]) GameHarness.get(c, "cars"))[0];
		car.crashCount = crashes;
		GameHarness.set(car, "raceMs", Integer.valueOf(seconds * 1000 + 999));
		GameHarness.set(c, "dialogId", Integer.valueOf(0));
		Method m = GameCanvas.class.getDeclaredMethod("judgeRace");
		m.setAccessible(true);
		m.invoke(c);
		return ChallengeTest.dialog(c);
	}
}
