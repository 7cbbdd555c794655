import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The garage: a car, then a category and an owned part, previewed on the stat bars; fit to this car or
 * all cars, remove a fitted part. Engine parts 1 and 3 are marked owned through the private field
 * partOwned (buying them is the parts shop's test), and cars 1..21 are owned through the game's
 * addOwnedCar, as career gifts add them, so that the garage holds more cars than the car shop sells.
 */
public class GarageTest {
	@Test
	public void fitsPreviewedPartsToOneOrAllCarsAndRemovesThem() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		boolean[][] owned = (boolean[][]) GameHarness.get(c, "partOwned");
		owned[0][1] = true;
		owned[0][3] = true;
		for (int id = 1; id <= 21; id++) {
			c.addOwnedCar((byte) id);
		}
		ShopSteps.openShop(c, 2, Layout.GARAGE);
		byte[] ids = (byte[]) GameHarness.get(c, "carIds");
		int car = ids.length - 1;
		assertEquals(21, ids.length);
		GameHarness.press(-1);
		assertEquals(car, GameHarness.getInt(c, "carIndex"));
		int[] base = (int[]) ((int[]) GameHarness.get(c, "barTarget")).clone();
		for (int i = 0; i < 7; i++) {
			assertEquals(Layout.CAR_STATS[ids[car] - 1][i], base[i]);
		}

		// the parts tab lists only owned parts; the bars preview the one under the cursor
		GameHarness.press(-5);
		assertEquals(1, GameHarness.getInt(c, "listSel"));
		assertArrayEquals(with(base, 1), (int[]) GameHarness.get(c, "barPreview"));
		GameHarness.press(-2, -2);
		assertArrayEquals(with(base, 3), (int[]) GameHarness.get(c, "barPreview"));

		// an empty category shows no preview and confirm does nothing
		GameHarness.press(-4, -5);
		Thread.sleep(1000);
		assertEquals(0, GameHarness.getInt(c, "overlayFlags") & 4);
		assertArrayEquals(new int[7], (int[]) GameHarness.get(c, "barPreview"));

		// part 1 to this car only (No in dialog 18)
		GameHarness.press(-3, -5);
		ShopSteps.dialog(c, 18);
		GameHarness.press(-2, -5);
		assertEquals(Layout.textFitted, ShopSteps.message(c));
		ShopSteps.back(c);
		byte[][] fit = (byte[][]) GameHarness.get(c, "carEquipment");
		for (int i = 0; i < fit.length; i++) {
			assertEquals(i == car ? 1 : -1, fit[i][0]);
		}
		assertArrayEquals(with(base, 1), (int[]) GameHarness.get(c, "barTarget"));

		// a fitted part asks to be removed
		GameHarness.press(-5);
		ShopSteps.dialog(c, 23);
		assertEquals(Layout.alreadyEquippedText, GameHarness.get(c, "message"));
		GameHarness.press(-5);
		assertEquals(-1, ((byte[][]) GameHarness.get(c, "carEquipment"))[car][0]);
		assertArrayEquals(base, (int[]) GameHarness.get(c, "barTarget"));

		// part 3 to all cars (Yes in dialog 18)
		GameHarness.press(-2, -5);
		ShopSteps.dialog(c, 18);
		assertEquals(Layout.fitAllQuestion, GameHarness.get(c, "message"));
		GameHarness.press(-5);
		assertEquals(Layout.textFittedAll, ShopSteps.message(c));
		ShopSteps.back(c);
		fit = (byte[][]) GameHarness.get(c, "carEquipment");
		assertEquals(ids.length, fit.length);
		for (int i = 0; i < fit.length; i++) {
			assertEquals(3, fit[i][0]);
		}

		GameHarness.press(-7);
		assertEquals(0, GameHarness.getInt(c, "listSel"));
		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.MAIN_MENU, 15000);

		// the car shop, with its shorter list, opens after the garage's last car was picked
		ShopSteps.openShop(c, 0, Layout.CAR_SHOP);
	}

	/** The bars with engine part p fitted over base. */
	private static int[] with(int[] base, int p) {
		int[] s = (int[]) base.clone();
		for (int i = 0; i < Layout.partStats[0][p].length; i += 2) {
			s[Layout.partStats[0][p][i]] += Layout.partStats[0][p][i + 1];
		}
		return s;
	}
}
