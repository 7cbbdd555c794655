import static org.junit.Assert.*;

import org.junit.Test;

/** The start: logos, sound prompt, title, and the main menu's cursor. */
public class StartTest {
	@Test
	public void startsThroughLogosPromptAndTitleToTheMenu() throws Exception {
		long t0 = System.currentTimeMillis();
		GameCanvas c = GameHarness.start();
		assertEquals(0, GameHarness.getInt(c, "screenState"));
		GameHarness.press(-6); // keys during the logos are dropped
		GameHarness.waitState(c, Layout.SOUND_PROMPT, 15000);
		assertTrue("two logos, 3 s each", System.currentTimeMillis() - t0 >= 5500);
		GameHarness.press(-5); // only the soft keys answer the prompt
		assertEquals(Layout.SOUND_PROMPT, GameHarness.getInt(c, "screenState"));
		GameHarness.press(-6);
		GameHarness.waitState(c, Layout.SPLASH, 10000);
		assertTrue("sound on", ((Boolean) GameHarness.get(c, "soundOn")).booleanValue());
		GameHarness.press(-1);
		GameHarness.waitState(c, Layout.MAIN_MENU, 10000);

		// the cursor stops at both ends of the eight items
		GameHarness.press(-1);
		assertEquals(0, GameHarness.getInt(c, "currentSlot"));
		GameHarness.press(-2, -2, -2, -2, -2, -2, -2, -2, -2);
		assertEquals(7, GameHarness.getInt(c, "currentSlot"));
		GameHarness.press(-1);
		assertEquals(6, GameHarness.getInt(c, "currentSlot"));
	}
}
