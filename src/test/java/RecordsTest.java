import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The records: saved best times are read at the start, and left and right change the track. */
public class RecordsTest {
	interface Check {
		boolean ok() throws Exception;
	}

	static int i(GameCanvas c, String field) throws Exception {
		return GameHarness.getInt(c, field);
	}

	/** Presses a key until the game shows its effect: a key pressed and released within one slow frame is lost. */
	static void until(int key, Check done) throws Exception {
		for (int n = 0; n < 4; n++) {
			GameHarness.press(key);
			for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) {
				if (done.ok()) {
					return;
				}
			}
		}
		fail("key " + key + " had no effect");
	}

	/** Opens main menu item n and waits until its dialog has grown and takes keys. */
	static void open(GameCanvas c, int n) throws Exception {
		while (i(c, "currentSlot") != n) {
			int s = i(c, "currentSlot");
			until(s < n ? -2 : -1, () -> i(c, "currentSlot") != s);
		}
		until(-5, () -> (i(c, "overlayFlags") & 4) != 0 || i(c, "screenState") != Layout.MAIN_MENU);
		for (int t = 0; t < 100 && (i(c, "overlayFlags") & 4) != 0 && i(c, "targetTilesWide") != i(c, "frameTilesWide"); t++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}

	@Test
	public void recordsShowTheSavedTimesOfEachTrack() throws Exception {
		GameCanvas c = GameHarness.start();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (int n = 0; n < 30; n++) {
			out.writeInt(n == 10 ? 7345 : -1); // track 2, first row: 01:13:45
			out.writeUTF(n == 10 ? "lee" : "");
		}
		RecordStore rs = RecordStore.openRecordStore(Layout.SCORE_STORE, true);
		rs.addRecord(b.toByteArray(), 0, b.size());
		rs.closeRecordStore();

		GameHarness.waitState(c, Layout.SOUND_PROMPT, 15000);
		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.SPLASH, 10000);
		GameHarness.press(-5);
		GameHarness.waitState(c, Layout.MAIN_MENU, 10000);
		open(c, 2);
		assertEquals(2, i(c, "dialogId"));
		assertEquals(0, i(c, "recordsTrack"));
		assertEquals(-1, i(c, "highlightIndex"));
		until(-4, () -> i(c, "recordsTrack") == 1);
		until(-4, () -> i(c, "recordsTrack") == 2);
		assertEquals(7345, ((int[][]) GameHarness.get(c, "bestTimes"))[2][0]);
		assertEquals("lee", ((String[][]) GameHarness.get(c, "highScoreNames"))[2][0]);
		assertEquals(-1, ((int[][]) GameHarness.get(c, "bestTimes"))[2][1]);
		until(-3, () -> i(c, "recordsTrack") == 1);
		until(-3, () -> i(c, "recordsTrack") == 0);
		until(-3, () -> i(c, "recordsTrack") == 5);
		until(-4, () -> i(c, "recordsTrack") == 0);
		until(-7, () -> (i(c, "overlayFlags") & 4) == 0);
	}
}
