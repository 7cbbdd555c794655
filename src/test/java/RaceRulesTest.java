import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The rules a quick race ends on, with 3 opponents: the finish order (finished cars as they
 * crossed, then the others by how far along they are), the prize per place (places 1 to 3 of
 * Layout.raceRewards, none below), the saved money, and "race again".
 */
public class RaceRulesTest {
	@Test
	public void finishOrderAndPrizePerPlace() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		RaceSteps.setUp(c, 3, 0);

		// car 1 finishes first, the player second; car 2 is a lap ahead of car 3
		RaceSteps.place(c, 1, 3, 2);
		RaceSteps.place(c, 0, 3, 25);
		RaceSteps.place(c, 2, 2, 100);
		RaceSteps.place(c, 3, 0, 200);
		RaceSteps.waitMode(c, 2, 20000);
		assertArrayEquals(new byte[] { 1, 0, 2, 3 }, (byte[]) GameHarness.get(c, "raceOrder"));
		assertEquals(Layout.raceRewards[2][3], RaceSteps.toAfterRaceMenu(c));

		// the money is saved with the prize
		int money = GameHarness.getInt(c, "money");
		GameHarness.set(c, "money", Integer.valueOf(0));
		Method load = GameCanvas.class.getDeclaredMethod("loadProgress");
		load.setAccessible(true);
		load.invoke(c);
		assertEquals(money, GameHarness.getInt(c, "money"));

		// race again: the same cars on the same track, from the grid; the player fourth wins nothing
		GameHarness.press(-5);
		RaceSteps.waitMode(c, 1, 5000);
		assertArrayEquals(new byte[] { -1, -1, -1, -1 }, (byte[]) GameHarness.get(c, "raceOrder"));
		assertEquals(0, RaceSteps.car(c, 0).getLap());
		RaceSteps.waitMode(c, 3, 15000);
		RaceSteps.place(c, 1, 3, 2);
		RaceSteps.place(c, 2, 3, 3);
		RaceSteps.place(c, 3, 3, 4);
		RaceSteps.place(c, 0, 3, 40);
		RaceSteps.waitMode(c, 2, 20000);
		assertEquals(0, ((byte[]) GameHarness.get(c, "raceOrder"))[3]);
		assertEquals(0, RaceSteps.toAfterRaceMenu(c));
	}
}
