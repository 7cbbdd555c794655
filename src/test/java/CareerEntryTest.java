import static org.junit.Assert.*;

import org.junit.Test;

/** Career entry: dialog 1 continues; New game (dialog 29) wipes the progress and saves. */
public class CareerEntryTest {
	@Test
	public void newGameWipesTheProgress() throws Exception {
		GameCanvas c = CareerSteps.toCareer(4); // saved progress set: 4 stages cleared
		GameHarness.waitState(c, Layout.CAREER, 10000);
		assertEquals(3, GameHarness.getInt(c, "curStage"));
		GameHarness.set(c, "money", 900);
		c.addOwnedCar((byte) 3);

		toMenuAndCareer(c);
		CareerSteps.dialog(c, 1);
		GameHarness.press(-2, -5);
		CareerSteps.dialog(c, 29);
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.STORY, 10000);
		assertEquals(0, GameHarness.getInt(c, "careerProgress"));
		assertEquals(0, GameHarness.getInt(c, "money"));
		byte[] start = { 1, 5, 8, 11, 14, 17 };
		assertArrayEquals(start, (byte[]) GameHarness.get(c, "carIds"));
		int[] saved = CareerSteps.saved(c);
		assertEquals(0, saved[0]);
		assertEquals(0, saved[1]);
		assertEquals(2 + 6, saved.length);

		// the new career's map: the marker on the first stage, a lock on each of the 14
		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.CAREER, 10000);
		assertEquals(0, GameHarness.getInt(c, "curStage"));
		assertEquals(14, ((byte[]) GameHarness.get(c, "locks")).length);

		// the new career is entered once straight away, and then asks again
		toMenuAndCareer(c);
		GameHarness.waitState(c, Layout.CAREER, 10000);
		toMenuAndCareer(c);
		CareerSteps.dialog(c, 1);
	}

	/** From the map: Back, Yes to the main menu, then its career item. */
	private static void toMenuAndCareer(GameCanvas c) throws Exception {
		GameHarness.press(-7);
		CareerSteps.dialog(c, 27);
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.MAIN_MENU, 10000);
		GameHarness.press(-1, -1, -2, -5);
	}
}
