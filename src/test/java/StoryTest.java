import static org.junit.Assert.*;

import org.junit.Test;

/** The story before the career: the text scrolls, the picture changes, the right soft key skips. */
public class StoryTest {
	@Test
	public void storyScrollsAndSkipsToTheMap() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		GameHarness.press(-2, -5); // a first career: the story, no continue / new game
		GameHarness.waitState(c, Layout.STORY, 10000);
		int y = GameHarness.getInt(c, "storyTextY");
		GameHarness.press(-5, -1); // other keys do nothing
		assertEquals(Layout.STORY, GameHarness.getInt(c, "screenState"));
		assertTrue("the text scrolls up", GameHarness.getInt(c, "storyTextY") < y);
		CareerSteps.until(c, "bannerState", 1, 15000);
		CareerSteps.until(c, "bannerState", 2, 15000);
		assertFalse(((Boolean) GameHarness.get(c, "storySeen")).booleanValue());
		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.CAREER, 10000);
		assertTrue("the story is seen", ((Boolean) GameHarness.get(c, "storySeen")).booleanValue());
	}
}
