import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts CarMidlet in MicroEmulator without a display, as shared/microemulator.md says, and drives
 * it with key presses. One game per JVM: surefire forks a JVM for each test class.
 */
public final class GameHarness {
	private GameHarness() {
	}

	/** Starts the game with its record stores in memory and waits for the canvas. */
	public static GameCanvas start() throws Exception {
		return start("memory");
	}

	/** Starts the game with its record stores in memory, or in files under user.home ("file"). */
	public static GameCanvas start(final String rms) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Thread t = new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
						"--resizableDevice", "320", "240", "CarMidlet" });
			}
		});
		t.setDaemon(true);
		t.start();
		// Display.getDisplay is asked only once the MIDlet has its own Display: asked earlier, it may
		// make a second one, and the game's own setCurrent (the name form) then shows nothing.
		for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null
				&& current() instanceof GameCanvas); i++) {
			Thread.sleep(50);
		}
		return (GameCanvas) current();
	}

	/** Starts the game and answers the sound prompt with "off", then waits for the main menu. */
	public static GameCanvas toMenu() throws Exception {
		return toMenu("memory");
	}

	public static GameCanvas toMenu(String rms) throws Exception {
		GameCanvas c = start(rms);
		waitState(c, Layout.SOUND_PROMPT, 15000);
		press(-7);
		waitState(c, Layout.SPLASH, 10000);
		Thread.sleep(300);
		press(-5);
		waitState(c, Layout.MAIN_MENU, 10000);
		return c;
	}

	public static Displayable current() {
		if (MIDletBridge.getCurrentMIDlet() == null) {
			return null;
		}
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Presses and releases each key, giving the game's 100 ms frames time to see it. */
	public static void press(int... keys) throws InterruptedException {
		for (int k : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(k);
			Thread.sleep(150);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(k);
			Thread.sleep(450);
		}
	}

	/** A private field of the game, read as the game holds it. */
	public static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	public static int getInt(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	/** Waits until screenState is the given state, and its entry animations have ended. */
	public static void waitState(GameCanvas c, int state, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (getInt(c, "screenState") == state && getInt(c, "animFlags") == 0) {
				Thread.sleep(300);
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("state " + state + " not reached; screenState " + getInt(c, "screenState"));
	}
}
