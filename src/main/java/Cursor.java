/**
 * The player's teammate-skill meter. The charge fills over time (and on weapon hits); when full the
 * player discharges it, the canvas plays the skill animation, then startSkill() starts the active
 * skill, which tick() counts down.
 */
public final class Cursor {
	/** Charge is stored in thousandths of a percent. */
	private static final int FULL = 100000;
	/** Active time of a skill in ms. */
	private static final int DURATION = 8000;
	private static final int BASE_RATE = 300;

	/** Teammate skill 0..6. */
	public byte skill = 0;

	private int level = 0;
	/** Charge gained per 100 ms, in thousandths of a percent (300 fills in about 33 s). */
	private int chargeRate = BASE_RATE;
	private int active = 0;
	private boolean unlimited = false;

	/** Charge 0..100. */
	public int getCharge() {
		int c = level / 1000;
		return c > 100 ? 100 : c;
	}

	/** Fills the meter over dt ms; it does not fill while a skill is active. */
	public void charge(int dt) {
		if (unlimited) {
			level = FULL;
			return;
		}
		if (active > 0) {
			return;
		}
		level += dt * chargeRate / 100;
		if (level > FULL) {
			level = FULL;
		}
	}

	/** Empties the meter on activation. */
	public void discharge() {
		level = unlimited ? FULL : 0;
	}

	/** Starts the active-skill timer (at the end of the skill animation). */
	public void startSkill() {
		active = DURATION;
	}

	/** Counts the active skill down; true once, when it ends. */
	public boolean tick(int dt) {
		if (active > 0) {
			active -= dt;
			if (active <= 0) {
				active = 0;
				return true;
			}
		}
		return false;
	}

	/** Cancels the active skill without reporting its end. */
	public void cancelSkill() {
		active = 0;
	}

	/** Bonus charge for a weapon hit. */
	public void onHit() {
		level += 15000;
		if (level > FULL) {
			level = FULL;
		}
	}

	/** Charge 0, nothing active, normal rate (every race). */
	public void reset() {
		level = 0;
		active = 0;
		chargeRate = BASE_RATE;
		unlimited = false;
	}

	/** The skill is always available (task option). */
	public void unlockAll() {
		unlimited = true;
		level = FULL;
	}

	public void fill() {
		level = FULL;
	}

	/** Charge rate per 100 ms in thousandths of a percent (1000 fills in 10 s). */
	public void setChargeRate(int p) {
		chargeRate = p;
	}
}
