import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The car shop: cars on sale with stat bars, no money, ask, buy once. Money is set through the
 * private field money (a new game starts with 0 and races are another job).
 */
public class CarShopTest {
	@Test
	public void buysACarOnlyWithTheMoneyAndOnlyOnce() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		ShopSteps.openShop(c, 0, Layout.CAR_SHOP);
		byte[] order = (byte[]) GameHarness.get(c, "shopCars");
		boolean[] owned = (boolean[]) GameHarness.get(c, "carOwned");
		for (int i = 0; i < order.length; i++) {
			assertTrue(Layout.carPrices[order[i]] > 0 && !owned[order[i]]);
		}
		int car = order[0];
		int price = Layout.carPrices[car];
		assertArrayEquals(stats(car), (int[]) GameHarness.get(c, "barTarget"));

		// one short of the price: refused, and the money stays as it was
		GameHarness.set(c, "money", Integer.valueOf(price - 1));
		ShopSteps.confirmSays(c, Layout.noMoneyText);
		assertEquals(price - 1, GameHarness.getInt(c, "money"));

		// asked first: No buys nothing
		GameHarness.set(c, "money", Integer.valueOf(price));
		GameHarness.press(-5);
		ShopSteps.dialog(c, 22);
		assertEquals(Layout.buyQuestion, GameHarness.get(c, "message"));
		GameHarness.press(-2, -5);
		assertEquals(price, GameHarness.getInt(c, "money"));
		assertEquals(6, GameHarness.getInt(c, "carCount"));

		// Yes pays the exact price down to 0 and adds the car
		GameHarness.press(-5);
		ShopSteps.dialog(c, 22);
		GameHarness.press(-5);
		assertEquals(Layout.textPurchased, ShopSteps.message(c));
		ShopSteps.back(c);
		assertEquals(0, GameHarness.getInt(c, "money"));
		assertTrue(owned[car]);
		byte[] ids = (byte[]) GameHarness.get(c, "carIds");
		assertEquals(7, ids.length);
		assertEquals(car + 1, ids[6]);

		// bought once: an owned car says so and costs nothing
		GameHarness.set(c, "money", Integer.valueOf(price));
		ShopSteps.confirmSays(c, Layout.ownedText);
		assertEquals(price, GameHarness.getInt(c, "money"));
		assertEquals(7, ((byte[]) GameHarness.get(c, "carIds")).length);

		// the bars follow the cursor, and the last car on sale can be bought and marked owned too
		for (int i = 1; i < order.length; i++) {
			GameHarness.press(-2);
		}
		car = order[order.length - 1];
		assertArrayEquals(stats(car), (int[]) GameHarness.get(c, "barTarget"));
		GameHarness.set(c, "money", Integer.valueOf(Layout.carPrices[car]));
		GameHarness.press(-5);
		ShopSteps.dialog(c, 22);
		GameHarness.press(-5);
		assertEquals(Layout.textPurchased, ShopSteps.message(c));
		assertTrue(owned[car]);
	}

	private static int[] stats(int car) {
		int[] s = new int[7];
		for (int i = 0; i < 7; i++) {
			s[i] = Layout.CAR_STATS[car][i];
		}
		return s;
	}
}
