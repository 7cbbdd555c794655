import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules of the race keys: up fires the nitro only with a full gauge, m fires the teammate skill
 * only with a full charge, and the first pickup of an item kind shows its tip once, deaf to keys
 * for a second, while later pickups of that kind go straight into the item slots.
 */
public class RaceControlsTest {
	@Test
	public void nitroSkillAndItemTips() throws Exception {
		GameCanvas c = GameHarness.toMenu();
		// a player who has seen every tip but the one for item kind 3
		RaceSteps.seenAllTips(c);
		boolean[] seen = (boolean[]) GameHarness.get(c, "pickupTipSeen");
		seen[3] = false;
		RaceSteps.setUp(c, 1, 5);
		Car me = RaceSteps.car(c, 0);

		// nitro: ignored while filling, fired when full
		Thread.sleep(1000);
		int energy = me.getEnergy();
		assertTrue(energy > 0 && energy < 100);
		GameHarness.press(-1);
		assertTrue(me.getEnergy() >= energy);
		me.setEnergy(100000);
		for (int t = 0; me.getEnergy() != 0; t++) {
			assertTrue("nitro fired", t < 5);
			GameHarness.press(-1);
		}
		assertTrue(me.effectTimers[1] > 2000);

		// teammate skill: ignored while charging, fired when charged
		Object hud = GameHarness.get(c, "skillMeter");
		GameHarness.press(109);
		assertEquals(0, ((byte[]) GameHarness.get(c, "stats"))[0]);
		hud.getClass().getMethod("fill").invoke(hud);
		for (int t = 0; ((byte[]) GameHarness.get(c, "stats"))[0] == 0; t++) {
			assertTrue("skill fired", t < 5);
			GameHarness.press(109);
		}
		assertEquals(1, ((byte[]) GameHarness.get(c, "stats"))[0]);
		long end = System.currentTimeMillis() + 10000;
		while (me.activeSkill == 0) {
			assertTrue("skill started", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		assertEquals(1, me.activeSkill); // class 0's skill

		// the first pickup of kind 3 shows its tip (the boxes on the road are taken away first)
		c.map.initItemBoxes(false);
		byte kind = 3;
		me.pickups[0] = kind;
		RaceSteps.waitDialog(c, 26, 5000);
		GameHarness.press(-7); // within its first second
		assertEquals(4, GameHarness.getInt(c, "overlayFlags") & 4);
		Thread.sleep(1000);
		RaceSteps.pressUntil(c, -7, "overlayFlags", 0);
		assertTrue(seen[kind]);
		Thread.sleep(300);
		assertEquals(kind, me.items[1][0]);
		int count = me.items[1][1];
		me.pickups[0] = kind;
		Thread.sleep(500);
		assertEquals(0, GameHarness.getInt(c, "overlayFlags") & 4);
		assertEquals(count + 1, me.items[1][1]);
	}
}
