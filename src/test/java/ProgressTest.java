import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Progress lasts from one start to the next: with MicroEmulator's record stores on disk (a temporary
 * user.home), a car and a part are bought and the part fitted, the game is quit, and a second game in a
 * new JVM reads back every field of the progress record as it was written. Money and the rest of the
 * record's fields (career, challenges, tips) are set through private fields before the last save.
 */
public class ProgressTest {
	private static final String[] RECORD = { "careerStarted", "partOwned", "carOwned", "challengeCleared", "careerProgress",
			"carCount", "carEquipment", "carIds", "money", "pickupTipSeen", "hintSeen", "storySeen" };

	/** The second start: prints the progress record as loaded. */
	public static void main(String[] args) throws Exception {
		GameCanvas c = ShopSteps.toMenuWithFileStore(args[0]);
		System.out.println("RECORD " + record(c));
		System.exit(0);
	}

	static String record(GameCanvas c) throws Exception {
		Object[] v = new Object[RECORD.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = GameHarness.get(c, RECORD[i]);
		}
		return Arrays.deepToString(v);
	}

	@Test
	public void boughtAndFittedThingsAreThereAfterARestart() throws Exception {
		File home = Files.createTempDirectory("rms").toFile();
		try {
			GameCanvas c = ShopSteps.toMenuWithFileStore(home.getPath());
			ShopSteps.openShop(c, 0, Layout.CAR_SHOP);
			int car = ((byte[]) GameHarness.get(c, "shopCars"))[2];
			GameHarness.set(c, "money", Integer.valueOf(Layout.carPrices[car] + Layout.partPrices[4][2] + 123));
			GameHarness.press(-2, -2, -5);
			ShopSteps.dialog(c, 22);
			GameHarness.press(-5);
			ShopSteps.message(c);
			GameHarness.press(-7, -7);
			GameHarness.waitState(c, Layout.MAIN_MENU, 15000);

			ShopSteps.openShop(c, 1, Layout.PARTS_SHOP);
			GameHarness.press(-4, -4, -4, -4, -2, -2, -5);
			ShopSteps.dialog(c, 22);
			GameHarness.press(-5);
			ShopSteps.message(c);
			GameHarness.press(-7, -7);
			GameHarness.waitState(c, Layout.MAIN_MENU, 15000);

			// the rest of the record gets values a new game does not have; the fit below saves them
			GameHarness.set(c, "careerProgress", Integer.valueOf(5));
			((boolean[]) GameHarness.get(c, "challengeCleared"))[7] = true;
			((boolean[]) GameHarness.get(c, "pickupTipSeen"))[3] = true;
			((boolean[]) GameHarness.get(c, "hintSeen"))[1] = true;
			GameHarness.set(c, "storySeen", Boolean.TRUE);
			GameHarness.set(c, "careerStarted", Boolean.TRUE);
			ShopSteps.openShop(c, 2, Layout.GARAGE);
			GameHarness.press(-1, -5, -4, -4, -4, -4, -5);
			ShopSteps.dialog(c, 18);
			GameHarness.press(-2, -5);
			ShopSteps.message(c);

			byte[] ids = (byte[]) GameHarness.get(c, "carIds");
			assertEquals(car + 1, ids[ids.length - 1]);
			assertEquals(2, ((byte[][]) GameHarness.get(c, "carEquipment"))[ids.length - 1][4]);
			assertTrue(((boolean[][]) GameHarness.get(c, "partOwned"))[4][2]);
			assertEquals(123, GameHarness.getInt(c, "money"));
			String written = record(c);

			// quit through the main menu's exit
			GameHarness.press(-7, -7, -7);
			GameHarness.waitState(c, Layout.MAIN_MENU, 15000);
			GameHarness.press(-7);
			while (GameHarness.getInt(c, "currentSlot") < 7) {
				GameHarness.press(-2);
			}
			GameHarness.press(-5);
			ShopSteps.dialog(c, 7);
			GameHarness.press(-5);
			Thread.sleep(500);
			assertNotSame(c, GameHarness.current());

			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "ProgressTest", home.getPath()).redirectErrorStream(true).start();
			BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String read = null;
			for (String l = r.readLine(); l != null; l = r.readLine()) {
				if (l.startsWith("RECORD ")) {
					read = l.substring(7);
				}
			}
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(written, read);
		} finally {
			delete(home);
		}
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++) {
			delete(in[i]);
		}
		f.delete();
	}
}
