import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The career map and its stage menu: a cleared stage with no race cannot be replayed; one with
 * races can; the other items open the shops and return to the map; Back leaves to the menu.
 */
public class CareerMapTest {
	@Test
	public void stageMenuAndReplays() throws Exception {
		GameCanvas c = CareerSteps.toCareer(13); // saved progress set: stages 1 to 13 cleared
		GameHarness.waitState(c, Layout.CAREER, 10000);
		assertEquals(12, GameHarness.getInt(c, "curStage"));
		GameHarness.press(-5);
		CareerSteps.dialog(c, 11);
		assertEquals(5, ((String[]) GameHarness.get(c, "dialogOptions")).length);
		GameHarness.press(-5); // stage 13 is only a story
		CareerSteps.dialog(c, 15);
		assertEquals(Layout.textLocked, GameHarness.get(c, "message"));
		GameHarness.press(-7);

		GameHarness.press(-3);
		CareerSteps.until(c, "curStage", 11, 3000);
		GameHarness.press(-5);
		CareerSteps.dialog(c, 11);
		GameHarness.press(-5); // stage 12 has races
		GameHarness.waitState(c, Layout.RACE_SETUP, 10000);
		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.CAREER, 10000);

		int[] screens = { Layout.CHALLENGES, Layout.PARTS_SHOP, Layout.GARAGE };
		for (int i = 0; i < screens.length; i++) {
			GameHarness.press(-5);
			CareerSteps.dialog(c, 11);
			for (int k = 0; k <= i; k++) {
				GameHarness.press(-2);
			}
			GameHarness.press(-5);
			GameHarness.waitState(c, screens[i], 10000);
			GameHarness.press(-7);
			GameHarness.waitState(c, Layout.CAREER, 10000);
		}
		GameHarness.press(-5);
		CareerSteps.dialog(c, 11);
		GameHarness.press(-1, -5); // the last item closes the menu
		assertEquals(0, GameHarness.getInt(c, "overlayFlags") & 4);

		GameHarness.press(-7);
		CareerSteps.dialog(c, 27);
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.MAIN_MENU, 10000);
	}
}
