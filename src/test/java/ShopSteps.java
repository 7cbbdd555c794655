import static org.junit.Assert.*;

/** Steps shared by the shop, garage and progress tests: the shops dialog, dialogs and a game with a file store. */
final class ShopSteps {
	private ShopSteps() {
	}

	/** From the main menu, shops (item 3) and then the given dialog-3 item; waits for that screen. */
	static void openShop(GameCanvas c, int item, int state) throws Exception {
		while (GameHarness.getInt(c, "currentSlot") < 3) {
			GameHarness.press(-2);
		}
		if (!open(c, 3)) {
			GameHarness.press(-5);
		}
		dialog(c, 3);
		for (int i = 0; i < item; i++) {
			GameHarness.press(-2);
		}
		GameHarness.press(-5);
		GameHarness.waitState(c, state, 15000);
	}

	static boolean open(GameCanvas c, int id) throws Exception {
		return GameHarness.getInt(c, "dialogId") == id && (GameHarness.getInt(c, "overlayFlags") & 4) == 4;
	}

	/** Waits until dialog id is open and its text fully shown, so that it takes keys. */
	static void dialog(GameCanvas c, int id) throws Exception {
		RaceSteps.waitDialog(c, id, 5000);
	}

	/** Waits for message 15 and returns its text. */
	static String message(GameCanvas c) throws Exception {
		dialog(c, 15);
		return (String) GameHarness.get(c, "message");
	}

	/** Closes message 15 with Back. */
	static void back(GameCanvas c) throws Exception {
		GameHarness.press(-7);
		assertEquals(0, GameHarness.getInt(c, "overlayFlags") & 4);
	}

	/** Confirms in a screen and expects the message text. */
	static void confirmSays(GameCanvas c, String text) throws Exception {
		GameHarness.press(-5);
		assertEquals(text, message(c));
		back(c);
	}

	/** Starts the game with its record stores on disk under home, as MicroEmulator keeps them, then the main menu. */
	static GameCanvas toMenuWithFileStore(String home) throws Exception {
		System.setProperty("user.home", home);
		return GameHarness.toMenu("file");
	}
}
