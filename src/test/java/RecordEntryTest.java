import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A quick race with a record time asks for a name; a name over 4 bytes is refused, a good one is
 * placed, sorted and saved, and the records open with it marked. The race is real, but the
 * player's car is moved to the last stretch of its last lap to keep the run short.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordEntryTest {
	static GameCanvas c;
	static Form form;
	static int track;

	@BeforeClass
	public static void raceToTheNameForm() throws Exception {
		c = DemoTest.toDemo();
		RecordsTest.until(-5, () -> RecordsTest.i(c, "screenState") != Layout.DEMO_RACE); // any key ends the demo
		GameHarness.waitState(c, Layout.MAIN_MENU, 15000);
		RecordsTest.open(c, 0); // quick race
		GameHarness.waitState(c, Layout.QUICK_RACE_SETUP, 15000);
		for (int n = 0; n < 8 && RecordsTest.i(c, "screenState") == Layout.QUICK_RACE_SETUP; n++) {
			GameHarness.press(-5); // team, car, options
		}
		GameHarness.waitState(c, Layout.RACE, 20000);
		waitFor("racePhase", 3, 15000);

		// sound from the pause menu: item 2, toggled at once, confirm returns to the pause menu
		RecordsTest.until(-6, () -> RecordsTest.i(c, "dialogId") == 21 && (RecordsTest.i(c, "overlayFlags") & 4) != 0);
		Thread.sleep(1000);
		RecordsTest.until(-2, () -> RecordsTest.i(c, "selectedOption") == 1);
		RecordsTest.until(-2, () -> RecordsTest.i(c, "selectedOption") == 2);
		RecordsTest.until(-5, () -> RecordsTest.i(c, "dialogId") == 4);
		Thread.sleep(1000);
		RecordsTest.until(-1, () -> SoundTest.on(c));
		assertEquals(3, ((Player) GameHarness.get(c, "player")).musicId); // race music
		RecordsTest.until(-5, () -> RecordsTest.i(c, "dialogId") == 21);
		RecordsTest.until(-5, () -> (RecordsTest.i(c, "overlayFlags") & 4) == 0); // resume

		Car car = ((Car[]) GameHarness.get(c, "cars"))[0];
		Scene map = (Scene) GameHarness.get(c, "map");
		track = map.mapId;
		GameHarness.set(car, "lap", Byte.valueOf((byte) Scene.raceLaps));
		GameHarness.set(car, "trackIndex", Integer.valueOf(map.trackLength() - 15));
		long end = System.currentTimeMillis() + 30000;
		while (!(GameHarness.current() instanceof Form) && System.currentTimeMillis() < end) {
			if ((GameHarness.getInt(c, "overlayFlags") & 4) != 0) {
				Thread.sleep(1000); // a first-time tip: only Back closes it
				GameHarness.press(-7);
			} else if (GameHarness.getInt(c, "racePhase") == 2 && GameHarness.get(c, "leftKeyLabel") == Layout.LABEL_OK) {
				GameHarness.press(-5); // confirm the results
			}
			Thread.sleep(200);
		}
		assertTrue("no name form; race mode " + RecordsTest.i(c, "racePhase"), GameHarness.current() instanceof Form);
		form = (Form) GameHarness.current();
	}

	static void waitFor(String field, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (GameHarness.getInt(c, field) != value && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(field, value, GameHarness.getInt(c, field));
	}

	/** Types a name into the form and presses its OK command, as the phone would. */
	static void enter(String name) throws Exception {
		((TextField) form.get(3)).setString(name);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) GameHarness.get(c, "okCommand"), form);
		Thread.sleep(300);
	}

	static int[] times() throws Exception {
		return ((int[][]) GameHarness.get(c, "bestTimes"))[track];
	}

	@Test
	public void aRecordAsksForANameThenIsSavedAndShown() throws Exception {
		int time = ((Car[]) GameHarness.get(c, "cars"))[0].getRaceTime();
		assertTrue(time > 0);
		enter("abcdefg");
		assertTrue(GameHarness.current() instanceof Alert);
		assertEquals(-1, times()[0]);
		Thread.sleep(1500);
		assertSame(form, GameHarness.current());

		enter("ab");
		assertSame(c, GameHarness.current());
		assertTrue(((Boolean) GameHarness.get(c, "resumed")).booleanValue());
		assertEquals(2, GameHarness.getInt(c, "dialogId"));
		assertEquals(4, GameHarness.getInt(c, "overlayFlags") & 4);
		assertEquals(track, GameHarness.getInt(c, "recordsTrack"));
		assertEquals(0, GameHarness.getInt(c, "highlightIndex"));
		assertEquals(time, times()[0]);

		RecordStore rs = RecordStore.openRecordStore(Layout.SCORE_STORE, false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		for (int i = 0; i < track * 5; i++) {
			in.readInt();
			in.readUTF();
		}
		assertEquals(time, in.readInt());
		assertEquals("ab", in.readUTF());
		assertEquals(-1, in.readInt());
	}

	/** The table stays sorted, the marked row follows the new time, and names are 4 bytes at most. */
	@Test
	public void bPlacementSortingAndNameLength() throws Exception {
		Car car = ((Car[]) GameHarness.get(c, "cars"))[0];
		String[] names = ((String[][]) GameHarness.get(c, "highScoreNames"))[track];
		int[] full = { 100, 200, 300, 400, 500 };
		System.arraycopy(full, 0, times(), 0, 5);
		System.arraycopy(new String[] { "a", "b", "c", "d", "e" }, 0, names, 0, 5);
		GameHarness.set(car, "raceMs", Integer.valueOf(2500));
		enter("abcde");
		assertArrayEquals(full, times());
		enter("abcd");
		assertArrayEquals(new int[] { 100, 200, 250, 300, 400 }, times());
		assertArrayEquals(new String[] { "a", "b", "abcd", "c", "d" }, names);
		assertEquals(2, GameHarness.getInt(c, "highlightIndex"));

		System.arraycopy(new int[] { 300, -1, -1, -1, -1 }, 0, times(), 0, 5);
		GameHarness.set(car, "raceMs", Integer.valueOf(1000));
		enter("z");
		assertArrayEquals(new int[] { 100, 300, -1, -1, -1 }, times());
		assertEquals("z", names[0]);
		assertEquals(0, GameHarness.getInt(c, "highlightIndex"));
	}
}
