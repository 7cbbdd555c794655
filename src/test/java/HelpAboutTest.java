import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Help: four pages, left and right turn them, up and down scroll a long page; about: the credits. */
public class HelpAboutTest {
	/** True if text (white) is drawn on help line n of the dialog. */
	static boolean lineDrawn(GameCanvas c, int n) throws Exception {
		int[] px = new int[280 * BaseCanvas.lineHeight];
		((Image) GameHarness.get(c, "backBuffer")).getRGB(px, 0, 280, 20, 114 + n * (BaseCanvas.lineHeight + 1), 280,
				BaseCanvas.lineHeight);
		for (int i = 0; i < px.length; i++) {
			if ((px[i] & 0xffffff) == 0xffffff) {
				return true;
			}
		}
		return false;
	}

	static int i(GameCanvas c, String field) throws Exception {
		return GameHarness.getInt(c, field);
	}

	@Test
	public void helpPagesTurnAndScrollAndAboutShowsTheCredits() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		RecordsTest.open(c, 5);
		assertEquals(5, i(c, "dialogId"));
		assertEquals(0, i(c, "helpPageIndex"));
		// page 0 fits: all four lines show (a whole frame has nothing on line 5)
		boolean last = false;
		for (int n = 0; n < 20 && !last; n++) {
			last = !lineDrawn(c, 5) && lineDrawn(c, 3);
			Thread.sleep(50);
		}
		assertTrue("the last line of a short page", last);
		GameHarness.press(-2);
		assertEquals("a page that fits does not scroll", 0, i(c, "helpTopLine"));

		RecordsTest.until(-4, () -> i(c, "helpPageIndex") == 1);
		RecordsTest.until(-2, () -> i(c, "helpTopLine") == 1);
		RecordsTest.until(-2, () -> i(c, "helpTopLine") == 2);
		RecordsTest.until(-1, () -> i(c, "helpTopLine") == 1);
		RecordsTest.until(-3, () -> i(c, "helpPageIndex") == 0);
		assertEquals("a new page starts at its top", 0, i(c, "helpTopLine"));
		RecordsTest.until(-3, () -> i(c, "helpPageIndex") == 3);
		RecordsTest.until(-4, () -> i(c, "helpPageIndex") == 0);
		RecordsTest.until(-7, () -> (i(c, "overlayFlags") & 4) == 0);

		RecordsTest.open(c, 6);
		assertEquals(6, i(c, "dialogId"));
		assertEquals(4, i(c, "overlayFlags") & 4);
		RecordsTest.until(-5, () -> (i(c, "overlayFlags") & 4) == 0);
	}
}
