import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Left alone, the title gives way to the demo race; the race runs by itself and its time ends it. */
public class DemoTest {
	/** Starts the game, answers the sound prompt with "off" and leaves the title alone. */
	static GameCanvas toDemo() throws Exception {
		GameCanvas c = GameHarness.start();
		GameHarness.waitState(c, Layout.SOUND_PROMPT, 15000);
		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.SPLASH, 10000);
		Thread.sleep(5000);
		assertEquals("still the title", Layout.SPLASH, GameHarness.getInt(c, "screenState"));
		GameHarness.waitState(c, Layout.DEMO_RACE, 20000);
		return c;
	}

	@Test
	public void titleLeftAloneShowsTheDemoUntilItsTimeEnds() throws Exception {
		GameCanvas c = toDemo();
		long t0 = System.currentTimeMillis();
		Car[] cars = (Car[]) GameHarness.get(c, "cars");
		assertEquals(8, cars.length);
		int start = cars[0].trackIndex;
		Thread.sleep(3000);
		assertTrue("the cars drive", cars[0].trackIndex != start);
		assertTrue(GameHarness.getInt(c, "elapsed") >= 2000);
		assertEquals(Layout.DEMO_RACE, GameHarness.getInt(c, "screenState"));
		GameHarness.waitState(c, Layout.MAIN_MENU, 40000);
		assertTrue("ends after 26 s", System.currentTimeMillis() - t0 >= 20000);
	}
}
