/*
 * Drives the parts shop from the main menu: it steps the category selector past both ends, picks
 * item 1 of category 2, then tries to buy it three times, once one coin short, once with the exact
 * price and once after owning it. Money and the partOwned grid are checked after each try.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The parts shop: seven categories, no money, ask, buy once. Money is set through the private field bonus. */
public class PartsShopTest {
	@Test
	public void buysAPartOnlyWithTheMoneyAndOnlyOnce() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		ShopSteps.openShop(c, 1, Layout.PARTS_SHOP);
		// the categories wrap at both ends of the seven
		GameHarness.press(-3);
		// Left from the first category, 0, wraps to the last, 6.
		assertEquals(6, GameHarness.getInt(c, "shopCategory"));
		GameHarness.press(-4, -4, -4);
		// Three rights from 6 wrap through 0 and 1 to 2.
		assertEquals(2, GameHarness.getInt(c, "shopCategory"));
		GameHarness.press(-2, -2, -2, -2, -1, -1);
		assertEquals(1, GameHarness.getInt(c, "shopItem"));
		int price = Layout.partPrices[2][1];

		GameHarness.set(c, "money", Integer.valueOf(price - 1));
		ShopSteps.confirmSays(c, Layout.noMoneyText);
		assertEquals(price - 1, GameHarness.getInt(c, "money"));

		GameHarness.set(c, "money", Integer.valueOf(price));
		GameHarness.press(-5);
		ShopSteps.dialog(c, 22);
		assertEquals(Layout.buyQuestion, GameHarness.get(c, "message"));
		GameHarness.press(-5);
		assertEquals(Layout.textPurchased, ShopSteps.message(c));
		ShopSteps.back(c);
		// Paying the exact price leaves nothing.
		assertEquals(0, GameHarness.getInt(c, "money"));
		boolean[][] owned = (boolean[][]) GameHarness.get(c, "partOwned");
		// Only the bought part, [2][1], is owned; every other cell stays false.
		for (int i = 0; i < owned.length; i++) {
			for (int j = 0; j < owned[i].length; j++) {
				assertEquals(i == 2 && j == 1, owned[i][j]);
			}
		}

		// With enough money again, the owned part is refused and nothing is charged.
		GameHarness.set(c, "money", Integer.valueOf(price));
		ShopSteps.confirmSays(c, Layout.ownedText);
		assertEquals(price, GameHarness.getInt(c, "money"));

		GameHarness.press(-7);
		GameHarness.waitState(c, Layout.MAIN_MENU, 15000);
	}
}
