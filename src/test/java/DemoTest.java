import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Left alone, the title gives way to the demo race; the race runs by itself and its time ends it. */
public class DemoTest {
	/**
	 * Starts the game as GameHarness.start does, but asks for the current screen only once the
	 * MIDlet has its Display: asked earlier, Display.getDisplay may make a second Display at the
	 * same time as the game's, and the game's own setCurrent (the name form) then shows nothing.
	 */
	static GameCanvas start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "--resizableDevice", "320", "240", "CarMidlet" }));
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null
				&& GameHarness.current() instanceof GameCanvas); i++) {
			Thread.sleep(50);
		}
		return (GameCanvas) GameHarness.current();
	}

	/** Starts the game, answers the sound prompt with "off" and leaves the title alone. */
	static GameCanvas toDemo() throws Exception {
		GameCanvas c = start();
		GameHarness.waitState(c, Layout.INTRO, 15000);
		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.SPLASH, 10000);
		Thread.sleep(5000);
		assertEquals("still the title", Layout.SPLASH, GameHarness.getInt(c, "screenState"));
		GameHarness.waitState(c, Layout.CREDITS, 20000);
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
		assertEquals(Layout.CREDITS, GameHarness.getInt(c, "screenState"));
		GameHarness.waitState(c, Layout.MAIN_MENU, 40000);
		assertTrue("ends after 26 s", System.currentTimeMillis() - t0 >= 20000);
	}
}
