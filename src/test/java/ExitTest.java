import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu's exit item asks first; No and Back close the question, Yes ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		GameHarness.press(-2, -2, -2, -2, -2, -2, -2, -2, -2, -5);
		Thread.sleep(1000); // the question is revealed before it takes keys
		assertEquals(7, GameHarness.getInt(c, "dialogId"));
		assertEquals(4, GameHarness.getInt(c, "overlayFlags") & 4);
		GameHarness.press(-2, -5);
		assertEquals(0, GameHarness.getInt(c, "overlayFlags") & 4);
		GameHarness.press(-5);
		Thread.sleep(1000);
		GameHarness.press(-7);
		assertEquals(0, GameHarness.getInt(c, "overlayFlags") & 4);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		GameHarness.press(-5);
		Thread.sleep(1000);
		assertSame(c, GameHarness.current());
		GameHarness.press(-5);
		Thread.sleep(500);
		assertNotSame(c, GameHarness.current());
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
