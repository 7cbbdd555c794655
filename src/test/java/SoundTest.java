import static org.junit.Assert.*;

import org.junit.Test;

/** The sound question starts or stops the music as soon as the choice moves. */
public class SoundTest {
	static boolean on(GameCanvas c) throws Exception {
		return ((Boolean) GameHarness.get(c, "soundOn")).booleanValue();
	}

	@Test
	public void soundQuestionStartsAndStopsTheMusicAtOnce() throws Exception {
		GameCanvas c = GameHarness.toMenu(); // the prompt was answered "off"
		assertNull(GameHarness.get(c, "player"));
		RecordsTest.open(c, 4);
		assertEquals(4, GameHarness.getInt(c, "dialogId"));
		assertEquals("Off is preselected", 1, GameHarness.getInt(c, "selectedOption"));

		RecordsTest.until(-1, () -> on(c));
		Player first = (Player) GameHarness.get(c, "player");
		assertEquals("menu music", 1, first.musicId);
		RecordsTest.until(-2, () -> !on(c));
		assertSame("stopped, not replaced", first, GameHarness.get(c, "player"));
		RecordsTest.until(-2, () -> on(c)); // the choice wraps
		assertNotSame("started again", first, GameHarness.get(c, "player"));
		RecordsTest.until(-5, () -> (GameHarness.getInt(c, "overlayFlags") & 4) == 0);
		assertTrue(on(c));
	}
}
