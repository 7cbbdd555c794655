/*
 * Hides the canvas behind a Form, shows it again, and checks that the resumed flag stays false
 * while down, confirm and back are pressed, with the menu slot unmoved, until the left soft key
 * (-6) sets it and down moves the slot.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A hidden canvas pauses the game; only the left soft key resumes it. */
public class PauseTest {
	@Test
	public void hiddenCanvasPausesUntilTheLeftSoftKey() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		d.setCurrent(new Form("x"));
		Thread.sleep(500);
		d.setCurrent(c);
		Thread.sleep(500);
		// Being shown again does not resume the game by itself.
		assertFalse(((Boolean) GameHarness.get(c, "resumed")).booleanValue());
		GameHarness.press(-2, -5, -7);
		assertFalse(((Boolean) GameHarness.get(c, "resumed")).booleanValue());
		assertEquals(0, GameHarness.getInt(c, "currentSlot"));
		GameHarness.press(-6);
		assertTrue(((Boolean) GameHarness.get(c, "resumed")).booleanValue());
		GameHarness.press(-2);
		assertEquals(1, GameHarness.getInt(c, "currentSlot"));
	}
}
