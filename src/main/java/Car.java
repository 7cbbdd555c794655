// /res/car_N.png: 2 columns x 4 rows of equal cells (w/2 x h/4). Column 0 = straight, 1 = turning left
// (mirrored for right). Row = size bucket BaseCanvas.sizeBucket(row) 0..3 (100%, 75%, 50%, 35%), the car
// bottom-centred in its cell. Suggested 128x160 (64x40 cells). Effect images are equal frames in a row:
// tyre, carrise, caracce, caredge, carswerve, bad, carhit, carfount = 2 frames each (edge/swerve drawn for
// the left side, mirrored for the right).
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One racing car: lateral position, track progress, speed, nitro, items, effects, laps and drawing.
 * Track progress is trackIndex (a Scene track point) plus sub units 0..POINT-1 towards the next point.
 * Speed is in sub units per frame (the game runs at about 10 frames a second), so speed 200 moves
 * about 1.5 track points a frame.
 */
public final class Car {
	/** Sub units between two track points. */
	private static final int POINT = 128;
	/** Nitro gauge is stored in thousandths of a percent. */
	private static final int FULL = 100000;
	private static final int LAUNCH_MS = 1200;
	/** Sprite size of each size bucket, in percent of the cell. */
	private static final int[] SIZE = { 100, 75, 50, 35 };

	// effectTimers slots
	private static final int FX_SHIELD = 0;
	private static final int FX_BOOST = 1;
	private static final int FX_STUN = 2;
	private static final int FX_REVERSE = 3;
	private static final int FX_SLOW = 4;
	private static final int FX_AIR = 5;
	private static final int FX_HIT = 6;
	private static final int FX_LOCK = 7;

	/** Current track point, 0..trackLength-1; the finish line is point 0. */
	public int trackIndex = 0;
	/** Backdrop parallax, subtracted by Scene. */
	public int scrollX = 0;
	/** Lateral position in road units, 0 = centre, + = right, within +-Scene.halfRoadWidth(). */
	public int offsetX = 0;
	/** Screen point (car centre) of the last draw(). */
	public short screenX = 0;
	public short screenY = 0;
	/** Sprite type, 0..24. */
	public byte model = 0;
	/** 1-based place. */
	public byte rank = 1;
	/** Item slots [slot][kind (-1 = empty), count 0..9]. Slot 0: untargeted items, slot 1: weapon. */
	public byte[][] items = new byte[2][2];
	public int speed = 0;
	/** Heading in Scene degrees (kept within 180 of the road heading). */
	public short angle = 0;
	/** >= 0 during the start countdown (engine rev frame), -1 while racing. */
	public byte startState = -1;
	public int crashCount = 0;
	/**
	 * Remaining ms per effect: 0 shield, 1 boost, 2 stun/spin, 3 reversed steering, 4 slowed,
	 * 5 airborne, 6 hit flash, 7 locked (EMP).
	 */
	public int[] effectTimers = new int[8];
	/** [0] = item kind just picked up by the player, waiting for usePickup(); -1 = none. */
	public byte[] pickups = { -1 };
	/** Active teammate skill + 1; 0 = none. */
	public byte activeSkill = 0;
	/** Control bits: 1 straight, 2 left, 4 right, 8 brake. */
	public int controlBits = 1;
	/** Grid slot; bit 0x80 = locked by another car's EMP (handled in updateTimers). */
	public byte lane = 0;
	/** 1 = autopilot (demo): no money, stats, tutorials or results. */
	public byte controlType = 0;
	/** Race phase marker set by the career (3 = boss race); kept by reset. */
	public byte phase = 0;
	public boolean finished = false;

	private final GameCanvas canvas;
	private final boolean player;
	/** {top speed, accel, handling, brake, nitro, body, grip} 0..999. */
	private final int[] stat = new int[7];
	private final int maxSpeed;

	private byte lap = 0;
	private int sub = 0;
	private int fromIndex = -1;
	private int raceMs = 0;
	private int energy = 0;
	private byte nitroState = 0;
	private int speedBonus = 0;
	private int rubber = 0;
	private boolean accelerating = false;
	private int edgeTimer = 0;
	private int blastTimer = 0;
	private int coinTimer = 0;
	private int wordTimer = 0;
	private int wordKind = 0;
	private int useCooldown = 0;
	private int aiDelay = 0;
	private byte lastSkill = 0;

	public Car(byte type, boolean isPlayer, byte[] equip, GameCanvas canvas, byte id) {
		this.model = type;
		this.player = isPlayer;
		this.canvas = canvas;
		int row = id < 0 ? 0 : id;
		if (row >= Layout.CAR_STATS.length) {
			row = Layout.CAR_STATS.length - 1;
		}
		for (int i = 0; i < 7; i++) {
			stat[i] = Layout.CAR_STATS[row][i];
		}
		// fitted parts add (stat, delta) pairs, as in the garage
		if (equip != null) {
			for (int partType = 0; partType < equip.length && partType < Layout.partStats.length; partType++) {
				if (equip[partType] >= 0 && equip[partType] < Layout.partStats[partType].length) {
					for (int j = 0; j + 1 < Layout.partStats[partType][equip[partType]].length; j += 2) {
						stat[Layout.partStats[partType][equip[partType]][j]] += Layout.partStats[partType][equip[partType]][j + 1];
					}
				}
			}
		}
		for (int i = 0; i < 7; i++) {
			if (stat[i] < 0) {
				stat[i] = 0;
			} else if (stat[i] > 999) {
				stat[i] = 999;
			}
		}
		maxSpeed = 160 + stat[0] / 8;
		clearItems();
	}

	// ---------------------------------------------------------------------------------------------
	// queries

	public int getX() {
		return offsetX;
	}

	/** Progress between track points as 0..34 of the 35-unit nearest road strip. */
	public int depthShift() {
		return sub * 35 / POINT;
	}

	/** The player's own car, not the demo's autopilot. */
	private boolean human() {
		return player && controlType == 0;
	}

	public byte getLap() {
		return lap;
	}

	/** Hundredths of a second since the start, frozen at the finish. */
	public int getRaceTime() {
		return raceMs / 10;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	/** Nitro gauge 0..100. */
	public int getEnergy() {
		int e = energy / 1000;
		return e > 100 ? 100 : e;
	}

	/** True while boosting (speed lines). */
	public boolean isBoosting() {
		return effectTimers[FX_BOOST] > 0;
	}

	public int getAngle() {
		return angle;
	}

	public boolean isAccelerating() {
		return accelerating;
	}

	public boolean isBraking() {
		return (controlBits & 8) != 0 && speed > 0;
	}

	/**
	 * Estimated finish time (hundredths) for an unfinished car: its time plus the distance left at
	 * three quarters of its top speed. Finished cars return their time.
	 */
	public int rankKey() {
		if (finished) {
			return getRaceTime();
		}
		Scene map = canvas.map;
		int len = map == null ? 0 : map.trackLength();
		int done = lap <= 0 ? trackIndex - len : (lap - 1) * len + trackIndex;
		int left = Scene.raceLaps * len - done;
		if (left < 0) {
			left = 0;
		}
		return getRaceTime() + left * POINT * 10 / (maxSpeed * 3 / 4);
	}

	// ---------------------------------------------------------------------------------------------
	// race setup

	/** Full reset for a (re)start. */
	public void reset() {
		lap = 0;
		raceMs = 0;
		finished = false;
		crashCount = 0;
		energy = 0;
		nitroState = 0;
		speedBonus = 0;
		rubber = 0;
		activeSkill = 0;
		lastSkill = 0;
		for (int i = 0; i < effectTimers.length; i++) {
			effectTimers[i] = 0;
		}
		clearItems();
		pickups[0] = -1;
		coinTimer = 0;
		wordTimer = 0;
		blastTimer = 0;
		useCooldown = 0;
		aiDelay = 0;
		prepare();
	}

	/** Per-race state before layoutStartGrid places the car. */
	public void prepare() {
		speed = 0;
		sub = 0;
		offsetX = 0;
		scrollX = 0;
		controlBits = 1;
		accelerating = false;
		edgeTimer = 0;
		fromIndex = -1;
		lane &= 0x7F;
		effectTimers[FX_AIR] = 0;
	}

	private void clearItems() {
		for (int s = 0; s < 2; s++) {
			items[s][0] = -1;
			items[s][1] = 0;
		}
	}

	/** Countdown engine rev: cycles startState 0..3. */
	public void animateIntro() {
		if (startState >= 0) {
			startState = (byte) ((startState + 1) & 3);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// controls

	/** 1 straight, 2 left, 4 right replace each other; 8 = brake held. */
	public void setControl(byte bits) {
		if ((bits & 7) != 0) {
			controlBits = (controlBits & ~7) | (bits & 7);
		}
		controlBits |= bits & 8;
	}

	public void clearControl(byte bits) {
		controlBits &= ~bits;
	}

	public void setNitroState(byte s) {
		nitroState = s;
	}

	/** Fires the nitro (state 4) when the gauge is full. */
	public void releaseEnergy() {
		if (nitroState == 4 && energy >= FULL) {
			energy = 0;
			boostFor(3000);
		}
		nitroState = 0;
	}

	public void setEnergy(int v) {
		energy = v;
	}

	/** Teammate skill 4: top speed bonus until clearSpeedBonus(). */
	public void setSpeedBonus(int v) {
		speedBonus = v;
		speed += v >> 1;
	}

	public void clearSpeedBonus() {
		speedBonus = 0;
	}

	/** Rubber band: gap > 0 means this car is that many points ahead of the player. */
	public void setDistance(int gap) {
		int r = -gap / 2;
		if (r > 40) {
			r = 40;
		} else if (r < -40) {
			r = -40;
		}
		rubber = r;
	}

	// ---------------------------------------------------------------------------------------------
	// per-frame update (order used by the race loop: updateEnergy, setRoadAngle, followRoad, steer,
	// move, updateTimers)

	public void updateEnergy(int dt) {
		if (effectTimers[FX_BOOST] == 0 && energy < FULL) {
			energy += dt * (3 + stat[4] / 200);
			if (energy > FULL) {
				energy = FULL;
			}
		}
	}

	/** Turns the car towards the road heading deg, at a rate set by handling. */
	public void setRoadAngle(int deg) {
		int carAngle = angle;
		while (carAngle - deg > 180) {
			carAngle -= 360;
		}
		while (carAngle - deg < -180) {
			carAngle += 360;
		}
		int turn = deg - carAngle;
		int maxTurn = 4 + stat[2] / 100;
		// steering into the bend (a larger angle is a left bend) turns faster
		if ((turn > 0 && (controlBits & 2) != 0) || (turn < 0 && (controlBits & 4) != 0)) {
			maxTurn += 4;
		}
		if (turn > maxTurn) {
			turn = maxTurn;
		} else if (turn < -maxTurn) {
			turn = -maxTurn;
		}
		angle = (short) (carAngle + turn);
	}

	/**
	 * Advances fwd sub units along the track. Crossing point 0 counts a lap; passing the last lap
	 * finishes the car and records it (idx = car index, 0 = player).
	 */
	public void followRoad(int fwd, int heading, byte idx) {
		Scene map = canvas.map;
		if (map == null || map.trackLength() == 0) {
			return;
		}
		int len = map.trackLength();
		trackIndex = map.wrapIndex(trackIndex);
		fromIndex = trackIndex;
		sub += fwd;
		while (sub >= POINT) {
			sub -= POINT;
			trackIndex++;
			if (trackIndex >= len) {
				trackIndex = 0;
				crossLine(idx);
			}
		}
	}

	private void crossLine(byte idx) {
		if (finished) {
			return;
		}
		lap++;
		if (lap > Scene.raceLaps) {
			finished = true;
			try {
				canvas.recordFinish(idx, getRaceTime());
				if (human()) {
					canvas.sortRaceOrder();
					canvas.onPlayerFinished();
				}
			} catch (RuntimeException e) {
				// no result table (demo)
			}
		} else if (human() && lap <= 3) {
			// "lap N" banner, cleared by the canvas after 3 s
			GameCanvas.lapBanner = lap;
		}
	}

	/** Adds the bend drift (outwards), reduced by grip, and keeps the car within +-limit. */
	public void steer(int drift, int limit) {
		int d = drift * (1100 - stat[6]) / 1100;
		if (activeSkill == 6) {
			d = 0;
		}
		offsetX -= d;
		clampX(limit);
	}

	private void clampX(int limit) {
		if (offsetX > limit) {
			offsetX = limit;
			edgeTimer = 300;
		} else if (offsetX < -limit) {
			offsetX = -limit;
			edgeTimer = 300;
		}
	}

	/** Steering, speed, race time and pickups for one frame of dt ms. */
	public void move(int dt) {
		if (!finished) {
			raceMs += dt;
		}
		boolean air = effectTimers[FX_AIR] > 0;
		boolean stunned = effectTimers[FX_STUN] > 0 || effectTimers[FX_LOCK] > 0;
		int limit = Scene.halfRoadWidth();
		// steering
		if (!air && !stunned) {
			int rate = (10 + stat[2] / 50) * dt / 100;
			if (speed < 30) {
				rate >>= 1;
			}
			if ((controlBits & 2) != 0) {
				offsetX -= rate;
			} else if ((controlBits & 4) != 0) {
				offsetX += rate;
			}
		}
		clampX(limit);
		// speed
		int topSpeed = maxSpeed + speedBonus;
		if (!player) {
			topSpeed += rubber;
		}
		if (activeSkill == 1) {
			topSpeed = topSpeed * 12 / 10;
		}
		if (effectTimers[FX_BOOST] > 0) {
			topSpeed = topSpeed * 13 / 10;
		}
		if (effectTimers[FX_SLOW] > 0) {
			topSpeed = topSpeed * 7 / 10;
		}
		if (stunned) {
			topSpeed = topSpeed / 3;
		}
		int oldSpeed = speed;
		if ((controlBits & 8) != 0) {
			speed -= (10 + stat[3] / 40) * dt / 100;
		} else if (!air && speed < topSpeed) {
			int acc = (3 + stat[1] / 70) * dt / 100;
			if (effectTimers[FX_BOOST] > 0) {
				acc *= 3;
			}
			speed += acc < 1 ? 1 : acc;
			if (speed > topSpeed) {
				speed = topSpeed;
			}
		}
		if (speed > topSpeed) {
			int drop = (speed - topSpeed) >> 2;
			speed -= drop < 5 ? 5 : drop;
			if (speed < topSpeed) {
				speed = topSpeed;
			}
		}
		// scraping the road edge
		if (edgeTimer > 0 && BaseCanvas.mag(offsetX) >= limit && speed > 60) {
			speed -= speed / 10;
		}
		if (speed < 0) {
			speed = 0;
		}
		accelerating = speed > oldSpeed + 1;
		checkPickups();
	}

	/** Coins, item boxes and speed pads on every track point passed this frame. */
	private void checkPickups() {
		Scene map = canvas.map;
		if (map == null || map.trackLength() == 0) {
			return;
		}
		int from = fromIndex < 0 ? trackIndex : fromIndex;
		int pointsPassed = map.wrapIndex(trackIndex - from);
		if (pointsPassed > 4) {
			pointsPassed = 4;
		}
		int first = pointsPassed == 0 ? 0 : 1;
		int hitWidth = activeSkill == 7 ? 80 : 20;
		for (int k = first; k <= pointsPassed; k++) {
			int idx = map.wrapIndex(from + k);
			if (player && map.hitCoin(lap, idx, offsetX, hitWidth)) {
				coinTimer = 600;
				if (human()) {
					canvas.addMoney(canvas.gameMode == 2 ? 1 : 10);
					bumpStat(1);
				}
			}
			boolean full = items[0][0] != -1 && items[1][0] != -1;
			if (map.hitItemBox(idx, offsetX, hitWidth, effectTimers[FX_AIR] > 0 || full)) {
				byte kind = (byte) BaseCanvas.random(0, 8);
				if (human()) {
					pickups[0] = kind;
				} else {
					store(kind);
				}
			}
			if (map.hitBoostPad(idx, offsetX, 30)) {
				boostFor(800);
			}
		}
		fromIndex = trackIndex;
	}

	private void bumpStat(int i) {
		if (canvas.stats[i] < 127) {
			canvas.stats[i]++;
		}
	}

	/** Counts the effect timers down and applies EMP locks and the teammate skill. */
	public void updateTimers(int dt) {
		for (int i = 0; i < effectTimers.length; i++) {
			if (effectTimers[i] > 0) {
				effectTimers[i] -= dt;
				if (effectTimers[i] < 0) {
					effectTimers[i] = 0;
				}
			}
		}
		edgeTimer = edgeTimer > dt ? edgeTimer - dt : 0;
		blastTimer = blastTimer > dt ? blastTimer - dt : 0;
		coinTimer = coinTimer > dt ? coinTimer - dt : 0;
		wordTimer = wordTimer > dt ? wordTimer - dt : 0;
		useCooldown = useCooldown > dt ? useCooldown - dt : 0;
		aiDelay = aiDelay > dt ? aiDelay - dt : 0;
		// locked by another car's EMP (canvas.lockOtherCars sets bit 0x80)
		if ((lane & 0x80) != 0) {
			lane &= 0x7F;
			if (effectTimers[FX_SHIELD] == 0) {
				effectTimers[FX_LOCK] = armor(2000);
				speed >>= 1;
				if (human()) {
					bumpStat(2);
				}
			}
		}
		// teammate skill (activeSkill = skill + 1), started and cleared by the canvas
		if (activeSkill != lastSkill) {
			switch (activeSkill) {
				case 1:
					boostFor(3000);
					break;
				case 3:
					energy = FULL;
					break;
				case 4:
					canvas.lockOtherCars(this);
					break;
				default:
					break;
			}
			lastSkill = activeSkill;
		}
		if (activeSkill == 2) {
			// shield for as long as the skill lasts
			if (effectTimers[FX_SHIELD] < 200) {
				effectTimers[FX_SHIELD] = 200;
			}
		} else if (activeSkill == 6) {
			// clean run: no bad effects, no drift (see steer)
			effectTimers[FX_STUN] = 0;
			effectTimers[FX_REVERSE] = 0;
			effectTimers[FX_SLOW] = 0;
			effectTimers[FX_LOCK] = 0;
		}
	}

	/** Player only: backdrop parallax follows the lateral position. */
	public void updateParallax() {
		scrollX = offsetX >> 3;
	}

	/** Autopilot on the results screen: straight ahead along the road at cruising speed. */
	public void coast() {
		controlBits = 1;
		Scene map = canvas.map;
		if (map != null && map.trackLength() > 0) {
			angle = (short) map.headingAt(trackIndex);
		}
		int cruise = maxSpeed * 2 / 3;
		if (speed > cruise) {
			speed -= 5;
		} else if (speed < cruise) {
			speed += 5;
		}
		accelerating = false;
	}

	private void boostFor(int ms) {
		if (effectTimers[FX_BOOST] < ms) {
			effectTimers[FX_BOOST] = ms;
		}
	}

	/** Bad-effect duration shortened by the body stat. */
	private int armor(int ms) {
		return ms * (1400 - stat[5]) / 1400;
	}

	// ---------------------------------------------------------------------------------------------
	// collisions

	/**
	 * Contact test of this car (the player) with otherCar: within one track point and 56 units sideways.
	 * On contact the rear car loses speed, the cars are pushed apart and, unless shielded, the
	 * crash is counted.
	 */
	public boolean collidesWith(Car otherCar) {
		Scene map = canvas.map;
		if (map == null || map.trackLength() == 0 || otherCar == this) {
			return false;
		}
		if (effectTimers[FX_AIR] > 0 || otherCar.effectTimers[FX_AIR] > 0) {
			return false;
		}
		int len = map.trackLength();
		int gap = map.wrapIndex(otherCar.trackIndex - trackIndex);
		if (gap > len / 2) {
			gap -= len;
		}
		int dist = gap * POINT + otherCar.sub - sub;
		int dx = otherCar.offsetX - offsetX;
		if (BaseCanvas.mag(dist) >= POINT || BaseCanvas.mag(dx) >= 56) {
			return false;
		}
		boolean shield = effectTimers[FX_SHIELD] > 0;
		if (dist >= 0) {
			// this car runs into o
			if (!shield) {
				speed = (speed < otherCar.speed ? speed : otherCar.speed) * 8 / 10;
			}
			otherCar.speed += 10;
		} else {
			otherCar.speed = otherCar.speed * 8 / 10;
			speed += 10;
		}
		int push = dx >= 0 ? 15 : -15;
		otherCar.offsetX += push;
		offsetX -= push;
		int limit = Scene.halfRoadWidth();
		otherCar.clampX(limit);
		clampX(limit);
		otherCar.effectTimers[FX_HIT] = 400;
		if (!shield) {
			effectTimers[FX_HIT] = 400;
			crashCount++;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------
	// items: kinds 0 shield, 1 nitro, 2 quake (player: nitro refill), 3 missile, 4 heavy missile
	// (throws the target up), 5 confusion (reversed steering), 6 slime (slowed), 7 EMP lock.
	// Kinds 3..6 need a target.

	/** Moves the pending pickup into the item slots. */
	public void usePickup() {
		if (pickups[0] >= 0) {
			store(pickups[0]);
		}
		pickups[0] = -1;
	}

	private void store(byte kind) {
		int slotIndex;
		if (human()) {
			slotIndex = kind >= 3 && kind <= 6 ? 1 : 0;
		} else {
			// opponents use slot 1 (applyCarSkill); slot 0 is the spare
			if (items[1][0] == -1 || items[1][0] == kind) {
				slotIndex = 1;
			} else if (items[0][0] == -1 || items[0][0] == kind) {
				slotIndex = 0;
			} else {
				slotIndex = 1;
			}
			aiDelay = BaseCanvas.random(1000, 4000);
		}
		if (items[slotIndex][0] == kind) {
			if (items[slotIndex][1] < 9) {
				items[slotIndex][1]++;
			}
		} else {
			items[slotIndex][0] = kind;
			items[slotIndex][1] = 1;
		}
		wordKind = kind;
		wordTimer = 1000;
	}

	private void consume(int usedSlot) {
		items[usedSlot][1]--;
		if (items[usedSlot][1] <= 0) {
			items[usedSlot][0] = -1;
			items[usedSlot][1] = 0;
			// an opponent moves its spare item up into the weapon slot
			if (usedSlot == 1 && !human() && items[0][0] != -1) {
				items[1][0] = items[0][0];
				items[1][1] = items[0][1];
				items[0][0] = -1;
				items[0][1] = 0;
			}
		}
	}

	/** Uses the slot-0 item (untargeted). */
	public void useItem() {
		byte k = items[0][0];
		if (k == -1 || (k >= 3 && k <= 6)) {
			return;
		}
		useUntargeted(k);
		consume(0);
	}

	/**
	 * Uses the slot-1 item. Weapons (3..6) need a target and return true on a hit; other kinds are
	 * used at once and return false.
	 */
	public boolean attack(Car target) {
		byte itemKind = items[1][0];
		if (itemKind == -1 || useCooldown > 0) {
			return false;
		}
		if (!human() && aiDelay > 0) {
			return false;
		}
		useCooldown = 500;
		if (itemKind < 3 || itemKind > 6) {
			useUntargeted(itemKind);
			consume(1);
			return false;
		}
		if (target == null || target == this) {
			useCooldown = 0;
			return false;
		}
		consume(1);
		boolean hit = target.takeHit(itemKind);
		if (hit && human()) {
			bumpStat(3);
		}
		return hit;
	}

	private void useUntargeted(byte k) {
		switch (k) {
			case 0:
				effectTimers[FX_SHIELD] = 6000;
				break;
			case 1:
				boostFor(2500);
				break;
			case 2:
				if (player) {
					energy = FULL;
				} else {
					canvas.launchPlayerCar();
				}
				break;
			case 7:
				canvas.lockOtherCars(this);
				break;
			default:
				break;
		}
	}

	/** Effect of weapon k on this car; false when the shield blocks it. */
	private boolean takeHit(int weaponKind) {
		if (effectTimers[FX_SHIELD] > 0) {
			return false;
		}
		switch (weaponKind) {
			case 3:
				effectTimers[FX_STUN] = armor(1500);
				speed >>= 1;
				blastTimer = 500;
				break;
			case 4:
				launch();
				blastTimer = 500;
				break;
			case 5:
				effectTimers[FX_REVERSE] = armor(4000);
				break;
			default:
				effectTimers[FX_SLOW] = armor(4000);
				break;
		}
		effectTimers[FX_HIT] = 400;
		if (human()) {
			bumpStat(2);
		}
		return true;
	}

	/** Thrown up into the air (unless shielded or already flying). */
	public void launch() {
		if (effectTimers[FX_SHIELD] > 0 || effectTimers[FX_AIR] > 0) {
			return;
		}
		effectTimers[FX_AIR] = LAUNCH_MS;
		speed = speed * 3 / 4;
	}

	// ---------------------------------------------------------------------------------------------
	// drawing

	/**
	 * Draws the car bottom-centred at (x, y) with the size of road row `row` and stores its screen
	 * centre. The player passes tyre..aim (fount null); opponents pass tyre and fount only. Any image
	 * may be null.
	 */
	public void draw(Graphics g, int x, int y, int row, Image body, Image tyre, Image rise, Image acce,
			Image edge, Image swerve, Image bad, Image hit, Image aim, Image fount) {
		int sizeIdx = BaseCanvas.sizeBucket(row);
		int cw = 0;
		int ch = 0;
		if (body != null) {
			cw = body.getWidth() >> 1;
			ch = body.getHeight() >> 2;
		}
		int vw = cw * SIZE[sizeIdx] / 100;
		int vh = ch * SIZE[sizeIdx] / 100;
		long now = System.currentTimeMillis();
		int f = (int) ((now / 100) & 1);
		int fourStepFrame = (int) ((now / 100) & 3);
		int lift = 0;
		if (effectTimers[FX_AIR] > 0) {
			int t = effectTimers[FX_AIR];
			lift = (t * (LAUNCH_MS - t) / (LAUNCH_MS * LAUNCH_MS / 96)) >> sizeIdx;
		}
		int top = y - lift;
		screenX = (short) x;
		screenY = (short) (top - (vh >> 1));
		boolean near = sizeIdx <= 1;

		// ground effects
		if (lift > 0) {
			drawFx(g, rise, 2, f, x, y, 0);
		}
		if (near && (startState >= 0 || (lift == 0 && speed > 0 && (accelerating || isBraking())))) {
			drawFx(g, tyre, 2, f, x - vw * 3 / 8, y, 0);
			drawFx(g, tyre, 2, 1 - f, x + vw * 3 / 8, y, 2);
		}
		// body
		if (body != null) {
			int col = 0;
			int flip = 0;
			if (effectTimers[FX_STUN] > 0 || effectTimers[FX_LOCK] > 1500) {
				// spinning
				col = fourStepFrame == 0 || fourStepFrame == 2 ? 0 : 1;
				flip = fourStepFrame == 3 ? 2 : 0;
			} else if ((controlBits & 2) != 0) {
				col = 1;
			} else if ((controlBits & 4) != 0) {
				col = 1;
				flip = 2;
			}
			BaseCanvas.drawRegion(g, body, col * cw, sizeIdx * ch, cw, ch, x - (cw >> 1), top - ch, flip);
		}
		// exhaust flame while boosting, flicker while revving at the start
		if (isBoosting() || (startState >= 0 && f == 1)) {
			drawFx(g, acce, 2, f, x, top + 6, 0);
		}
		if (edgeTimer > 0) {
			if (offsetX < 0) {
				drawFx(g, edge, 2, f, x - (vw >> 1), y, 0);
			} else {
				drawFx(g, edge, 2, f, x + (vw >> 1), y, 2);
			}
		}
		if (lift == 0 && speed > maxSpeed / 2 && (controlBits & 6) != 0) {
			if ((controlBits & 2) != 0) {
				drawFx(g, swerve, 2, f, x + vw / 3, y, 2);
			} else {
				drawFx(g, swerve, 2, f, x - vw / 3, y, 0);
			}
		}
		if (effectTimers[FX_HIT] > 0 && hit != null) {
			drawFx(g, hit, 2, f, x, top - (vh >> 1) + (hit.getHeight() >> 1), 0);
		}
		boolean troubled = effectTimers[FX_STUN] > 0 || effectTimers[FX_REVERSE] > 0
				|| effectTimers[FX_SLOW] > 0 || effectTimers[FX_LOCK] > 0;
		if (troubled) {
			drawFx(g, bad, 2, f, x, top - vh - 2, 0);
		}
		if ((troubled || effectTimers[FX_HIT] > 0) && fount != null) {
			drawFx(g, fount, 2, f, x, y, 0);
		}
		// item effects (tool-effect sheets 0, 2, 3, 4 and the line.png beams)
		if (near) {
			try {
				if (effectTimers[FX_SHIELD] > 0) {
					canvas.drawItemEffect(x, top, 0, 0, fourStepFrame);
				}
				if (blastTimer > 0) {
					canvas.drawItemEffect(x, top, 2, 0, fourStepFrame);
				}
				if (effectTimers[FX_REVERSE] > 0) {
					canvas.drawItemEffect(x, top, 3, 0, fourStepFrame);
					canvas.drawPointer(x, top - vh - 16, 3, f);
				}
				if (effectTimers[FX_SLOW] > 0) {
					canvas.drawItemEffect(x, top, 4, 0, fourStepFrame);
				}
			} catch (RuntimeException e) {
				// effect data not loaded for this race
			}
			if (effectTimers[FX_LOCK] > 0 || lift > 0) {
				int m = lift > 0 ? 1 : 0;
				canvas.drawLeftLamp(x, top - (vh >> 1), fourStepFrame, m);
				canvas.drawRightLamp(x, top - (vh >> 1), fourStepFrame, m);
			}
		}
		if (player) {
			// teammate skill aura (skill sheets 1..6 have frame data; skill 0 only side marks)
			if (activeSkill != 0) {
				try {
					if (activeSkill >= 2) {
						canvas.drawSkillAura(x, y, fourStepFrame, false);
					}
					canvas.drawSideMarker(x, top - (vh >> 1), fourStepFrame);
				} catch (RuntimeException e) {
					// skill data not loaded
				}
			}
			if (coinTimer > 0 && controlType == 0) {
				canvas.drawNumber(x, top - vh - 24 - ((600 - coinTimer) >> 4));
			}
			if (wordTimer > 0 && controlType == 0) {
				canvas.drawPickupWord(x, top - vh - 44, wordKind);
			}
		}
	}

	/** Frame `frame` of an image of `frames` equal frames in a row, bottom-centred at (cx, bottom). */
	private static void drawFx(Graphics g, Image img, int frames, int frame, int cx, int bottom, int transform) {
		if (img == null) {
			return;
		}
		int w = img.getWidth() / frames;
		int h = img.getHeight();
		BaseCanvas.drawRegion(g, img, frame * w, 0, w, h, cx - (w >> 1), bottom - h, transform);
	}
}
