import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Career stage data and the script engine of the 14 career stages: dialogue lines with a speaker
 * portrait, races (map, player car, mode, pass rule, skill, opponents), shake and flash effects,
 * gift cars and the end of the stage.
 *
 * Script steps (one String each):
 *   "N:text"                    speaker N (portrait 0..12, 7 = narrator without portrait) says text
 *   "Rmap,slot,mode,rule,rival,c1/c2/..."  a race: map 1..6, player car slot (0 = the chosen car,
 *                               else a fixed 1-based car id), mode (5 = no opponents), pass rule
 *                               (0 = passes whatever the place), rivalType (0 = skill 1 for the
 *                               player), opponents' 1-based car ids
 *   "Gid"                       gift car id (1-based)
 *   "S" shake, "F" flash
 * The script of a stage ends after its last step.
 *
 * A race step is handed out twice: first as 10 + map (the canvas closes the curtain and loads
 * that map), then, at the next update, as isOver() == true: the dialogue before the race is over
 * and the canvas builds the cars (setupCareerRace) and starts the race (STATE_NEXT_ROUND). When the
 * race is passed, the canvas returns to the script (STATE_ROUND_END) after the race step.
 */
public class Input {

	// step codes, as kept in stageOps (a race is 10 + map)
	private static final byte OP_SAY = 0;
	private static final byte OP_SHAKE = 2;
	private static final byte OP_GIFT = 3;
	private static final byte OP_FLASH = 4;
	private static final byte OP_RACE = 10;

	/** Speaker names, by portrait id. */
	private static final String[] NAMES = {
		"阿杰", "小雪", "大熊", "老K", "莉莉", "阿豪", "风叔", "",
		"黑蝎", "红狐", "铁牛", "幽灵", "车王"
	};

	private static final String[][] SCRIPT = {
		// stage 1
		{ "7:城市的夜晚，地下赛车的引擎声此起彼伏。",
		  "0:我叫阿杰，今晚第一次参加街头赛。",
		  "6:小子，先开你那辆旧车跑一场，让我看看你的本事。",
		  "R1,0,0,0,1,2/3",
		  "6:不错，有点天分。来我的车队吧。",
		  "0:风叔，我一定不会让你失望！" },
		// stage 2
		{ "6:想进车队，先独自跑出好成绩。",
		  "0:明白，看我的！",
		  "R1,0,5,0,1,",
		  "1:我是小雪，车队的技师。你过弯还太急了。",
		  "0:那你教教我？",
		  "1:先赢下这场再说。",
		  "R2,0,0,1,1,3/4/6",
		  "1:嗯，及格了。以后我的技能也借你用。" },
		// stage 3
		{ "7:车队的地盘上出现了一伙陌生人。",
		  "8:这条街归我们黑蝎帮了，不服就来比！",
		  "2:我是大熊。这帮家伙欺人太甚！",
		  "0:比就比，谁怕谁！",
		  "S",
		  "R2,0,0,1,0,4/6/7",
		  "8:哼，算你运气好。",
		  "6:阿杰，这辆车送你，好好练。",
		  "G3" },
		// stage 4 (time limit)
		{ "3:我是老K。山路比的是时间，不是名次。",
		  "0:要在规定时间内跑完？",
		  "3:没错，超时就算输。",
		  "R3,0,0,1,0,6/7/9",
		  "3:好样的，你的时间很漂亮。" },
		// stage 5
		{ "9:听说车队来了个新人？我是红狐。",
		  "4:小心她，她从来没输过。我是莉莉。",
		  "0:那今天就让她输一次。",
		  "R3,0,0,1,0,7/9/10",
		  "9:有意思……下一场我不会手下留情。",
		  "R4,0,0,1,0,9/10/12",
		  "9:好吧，我认输。",
		  "F",
		  "4:太帅了，阿杰！" },
		// stage 6 (time limit)
		{ "5:我是阿豪，今晚跟你一起跑海岸线。",
		  "6:海边风大，注意控制车身。",
		  "R4,0,0,1,0,10/12/13",
		  "5:你比我想象的还快。" },
		// stage 7
		{ "10:我是铁牛，专撞不守规矩的车！",
		  "2:他的车很重，别跟他硬碰。",
		  "S",
		  "R4,0,0,1,0,12/13/15",
		  "10:下一场我一定撞飞你！",
		  "R5,0,0,1,0,13/15/16",
		  "6:干得好。这辆新车归你了。",
		  "G9" },
		// stage 8 (time limit)
		{ "1:城郊赛道弯很多，我帮你调了悬挂。",
		  "0:谢谢小雪，这次一定跑进时限。",
		  "R5,0,0,1,0,13/15/16",
		  "1:成绩不错！" },
		// stage 9
		{ "7:深夜，一辆看不清车影的车在赛道上飞驰。",
		  "11:……",
		  "4:是幽灵！据说没人见过他的脸。",
		  "1:阿杰，这一场让我来跑！",
		  "R5,4,0,0,0,15/16",
		  "1:他太快了……你一定要赢回来。",
		  "0:交给我！",
		  "R6,2,0,1,0,16/18/19",
		  "11:……你很强。" },
		// stage 10
		{ "8:黑蝎帮又回来了，这次带了帮手！",
		  "2:人多又怎样？",
		  "R6,0,0,1,0,16/18/19/20",
		  "8:可恶，又输了……",
		  "6:这辆车是车队的珍藏，交给你了。",
		  "G13",
		  "F" },
		// stage 11 (time limit)
		{ "3:最后的计时赛，全力冲刺吧。",
		  "R6,0,0,1,0,18/19/20",
		  "3:我没看错人。" },
		// stage 12
		{ "9:这次我和铁牛联手，看你怎么办。",
		  "10:撞飞你！",
		  "0:来吧！",
		  "R2,0,0,1,0,19/20/21",
		  "4:还有一场，加油！",
		  "R3,0,0,1,0,20/21/22",
		  "9:你赢了，我服了。" },
		// stage 13 (story only: no race, so it cannot be replayed)
		{ "12:我是车王。想挑战我，先过幽灵这一关。",
		  "11:……你已经赢过我了。",
		  "11:去吧，车王在等你。",
		  "6:这辆车送你，去拿下冠军！",
		  "G16" },
		// stage 14
		{ "7:决战之夜，全城的车手都来了。",
		  "12:年轻人，让我看看你的实力。",
		  "0:我会用胜利回答你！",
		  "S",
		  "R1,0,0,1,0,22/23/24",
		  "12:还没完！",
		  "R5,0,0,1,0,22/23/24",
		  "12:最后一场，决定一切！",
		  "R6,0,0,1,0,22/23/24",
		  "F",
		  "12:你才是真正的车王。",
		  "6:阿杰，你做到了！" }
	};

	/**
	 * Per stage, the step codes of its script: 0 say, 2 shake, 3 gift, 4 flash, 10+map race. A
	 * cleared stage can be raced again only if it has a race (a code above 9).
	 */
	public static byte[][] stageOps;

	static {
		stageOps = new byte[SCRIPT.length][];
		for (int s = 0; s < SCRIPT.length; s++) {
			stageOps[s] = new byte[SCRIPT[s].length];
			for (int i = 0; i < SCRIPT[s].length; i++) {
				stageOps[s][i] = opOf(SCRIPT[s][i]);
			}
		}
	}

	/** Stage index 0..13 (-1 for the empty instance). */
	public int level = -1;

	/** 1-based car id of the last gift step. */
	public int prizeCar = 0;

	/** Skill setting of the current race: 0 gives the player skill 1, else skill 0. */
	public int rivalType = 1;

	/** Portrait ids (below 13) of the speakers of this stage, narrator excluded. */
	public byte[] stageSpeakers = new byte[0];

	private byte[] ops = new byte[0];
	private String[] texts = new String[0];
	private byte[] speakers = new byte[0];
	private int[] gifts = new int[0];

	private int[] raceMap = new int[0];
	private int[] raceSlot = new int[0];
	private int[] raceMode = new int[0];
	private int[] raceRule = new int[0];
	private int[] raceRival = new int[0];
	private int[][] raceCars = new int[0][];

	/** current step */
	private int pc = 0;
	/** characters of the current line shown so far */
	private int shown = 0;
	/** index of the current race, -1 before the first */
	private int race = -1;
	/** a race reached by advance, handed out by the next update/skipDialogue */
	private boolean pendingRace = false;
	/** the race step at pc was handed out as 10 + map; the next update starts the race */
	private boolean announced = false;
	/** the dialogue before a race is over and the race is not yet reported by isOver */
	private boolean overPending = false;
	private int blink = 0;

	/** Empty instance (challenge list). */
	public Input() {
	}

	/** Script of career stage 0..13. */
	public Input(int stage) {
		level = stage;
		if (stage < 0 || stage >= SCRIPT.length) {
			return;
		}
		String[] src = SCRIPT[stage];
		int n = src.length;
		ops = stageOps[stage];
		texts = new String[n];
		speakers = new byte[n];
		gifts = new int[n];
		int races = 0;
		for (int i = 0; i < n; i++) {
			if (ops[i] >= OP_RACE) {
				races++;
			}
		}
		raceMap = new int[races];
		raceSlot = new int[races];
		raceMode = new int[races];
		raceRule = new int[races];
		raceRival = new int[races];
		raceCars = new int[races][];
		boolean[] used = new boolean[13];
		int nUsed = 0;
		int raceNo = 0;
		for (int i = 0; i < n; i++) {
			String stepText = src[i];
			if (ops[i] == OP_SAY) {
				int colon = stepText.indexOf(':');
				int who = parse(stepText.substring(0, colon));
				speakers[i] = (byte) who;
				texts[i] = stepText.substring(colon + 1);
				if (who >= 0 && who < 13 && who != 7 && !used[who]) {
					used[who] = true;
					nUsed++;
				}
			} else if (ops[i] == OP_GIFT) {
				gifts[i] = parse(stepText.substring(1));
			} else if (ops[i] >= OP_RACE) {
				String[] fields = split(stepText.substring(1), ',');
				raceMap[raceNo] = parse(fields[0]);
				raceSlot[raceNo] = fields.length > 1 ? parse(fields[1]) : 0;
				raceMode[raceNo] = fields.length > 2 ? parse(fields[2]) : 0;
				raceRule[raceNo] = fields.length > 3 ? parse(fields[3]) : 1;
				raceRival[raceNo] = fields.length > 4 ? parse(fields[4]) : 1;
				String[] carTokens = fields.length > 5 && fields[5].length() > 0 ? split(fields[5], '/') : new String[0];
				raceCars[raceNo] = new int[carTokens.length];
				for (int k = 0; k < carTokens.length; k++) {
					raceCars[raceNo][k] = parse(carTokens[k]);
				}
				raceNo++;
			}
		}
		stageSpeakers = new byte[nUsed];
		nUsed = 0;
		for (int k = 0; k < 13; k++) {
			if (used[k]) {
				stageSpeakers[nUsed++] = (byte) k;
			}
		}
	}

	// ------------------------------------------------------------------------------------------
	// script stepping

	/**
	 * One step of the story, called every frame while the dialogue runs; pressed = OK/fire.
	 * Returns 0 nothing, 1 script done, 2 shake, 3 gift car (prizeCar), 4 flash, 10+map = the
	 * map of the coming race; the update after that starts the race (isOver).
	 */
	public int update(boolean pressed) {
		blink++;
		if (pendingRace) {
			pendingRace = false;
			return OP_RACE + getMap(race);
		}
		if (overPending) {
			return 0;
		}
		if (announced) {
			announced = false;
			next();
			overPending = true;
			return 0;
		}
		if (pc >= ops.length) {
			return 1;
		}
		byte op = ops[pc];
		if (op == OP_SAY) {
			int len = texts[pc].length();
			if (shown < len) {
				shown = pressed ? len : shown + 2;
				if (shown > len) {
					shown = len;
				}
			} else if (pressed) {
				next();
			}
			return 0;
		}
		return execute(op);
	}

	/** Runs the non-dialogue step at pc and moves on; a race step stays until it starts. */
	private int execute(byte op) {
		if (op >= OP_RACE) {
			race++;
			rivalType = raceRival[race];
			announced = true;
			return OP_RACE + getMap(race);
		}
		next();
		if (op == OP_GIFT) {
			prizeCar = gifts[pc - 1];
			return 3;
		}
		return op; // 2 shake, 4 flash
	}

	private void next() {
		pc++;
		shown = 0;
	}

	/**
	 * Skip (right soft key): runs through the dialogue up to the next race (returns 10+map) or
	 * the end (returns 1). Gift cars on the way are given to the canvas at once.
	 */
	public int skipDialogue(GameCanvas canvas) {
		if (pendingRace) {
			pendingRace = false;
			return OP_RACE + getMap(race);
		}
		if (overPending || announced) {
			return 0;
		}
		while (pc < ops.length) {
			byte op = ops[pc];
			if (op >= OP_RACE) {
				return execute(op);
			}
			if (op == OP_GIFT) {
				prizeCar = gifts[pc];
				if (canvas != null) {
					canvas.addOwnedCar((byte) prizeCar);
				}
			}
			next();
		}
		return 1;
	}

	/**
	 * Fast-forward when replaying a cleared stage, without dialogue or gifts. At a race step it
	 * takes the race (handed out as 10+map by the next update) and returns 2; at the end it
	 * returns 1; otherwise it skips all steps up to the next race or the end and returns 0. So a
	 * fresh stage gives 0 then 2, and getMap(0) read after the 0 is the first race's map.
	 */
	public int advance(GameCanvas canvas) {
		if (pendingRace) {
			return 2;
		}
		if (pc >= ops.length) {
			return 1;
		}
		if (ops[pc] >= OP_RACE) {
			race++;
			rivalType = raceRival[race];
			announced = true;
			pendingRace = true;
			return 2;
		}
		while (pc < ops.length && ops[pc] < OP_RACE) {
			next();
		}
		return 0;
	}

	/** True once when the dialogue before a race is over: the canvas then starts that race. */
	public boolean isOver() {
		if (overPending) {
			overPending = false;
			return true;
		}
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// dialogue drawing

	/**
	 * Draws the current line into the box (x, y, w, h) and returns its speaker portrait id, or -1
	 * when no line is being said. cur is the portrait shown now.
	 */
	public byte drawDialogLine(Graphics g, int x, int y, int w, int h, byte cur) {
		if (pendingRace || pc >= ops.length || ops[pc] != OP_SAY) {
			return -1;
		}
		String text = texts[pc];
		int who = speakers[pc];
		Font font = g.getFont();
		int lh = font.getHeight();
		int tx = x + 4;
		int ty = y + 2;
		if (who >= 0 && who < NAMES.length && NAMES[who].length() > 0) {
			BaseCanvas.drawText(NAMES[who], g, 0x000000, tx + 1, ty + 1);
			BaseCanvas.drawText(NAMES[who], g, 0xFFCC00, tx, ty);
			ty += lh + 2;
		}
		int maxW = w - 8;
		int end = shown < text.length() ? shown : text.length();
		int from = 0;
		g.setColor(0xFFFFFF);
		while (from < end && ty + lh <= y + h) {
			int lw = 0;
			int i = from;
			while (i < text.length()) {
				int cw = font.charWidth(text.charAt(i));
				if (lw + cw > maxW && i > from) {
					break;
				}
				lw += cw;
				i++;
			}
			// i is the full line's end; only the revealed part is drawn
			int stop = i < end ? i : end;
			BaseCanvas.drawSubstring(text, g, from, stop - from, tx, ty);
			from = i;
			ty += lh + 1;
		}
		// blinking "more" mark once the line is complete
		if (shown >= text.length() && (blink & 4) == 0) {
			int mx = x + w - 12;
			int my = y + h - 10;
			g.setColor(0xFFCC00);
			g.fillTriangle(mx, my, mx + 8, my, mx + 4, my + 5);
		}
		return (byte) who;
	}

	/** Draws challenge/stage number n at (x, y): "NO.nn". */
	public static void drawNumber(Graphics g, int x, int y, int n) {
		String s = "NO." + (n < 10 ? "0" : "") + n;
		BaseCanvas.drawText(s, g, 0x000000, x + 1, y + 1);
		BaseCanvas.drawText(s, g, 0xFFFFFF, x, y);
	}

	// ------------------------------------------------------------------------------------------
	// race data

	private int clampRace(int i) {
		if (i < 0) {
			return 0;
		}
		if (i >= raceMap.length) {
			return raceMap.length - 1;
		}
		return i;
	}

	/** 1-based map number of race i (1 when the stage has no race). */
	public int getMap(int i) {
		if (raceMap.length == 0) {
			return 1;
		}
		return raceMap[clampRace(i)];
	}

	/** Player car of race i: 0 = the player's chosen car, else a fixed 1-based car id. */
	public int getSlot(int i) {
		if (raceSlot.length == 0) {
			return 0;
		}
		return raceSlot[clampRace(i)];
	}

	/** Same as getSlot. */
	public int getStatus(int i) {
		return getSlot(i);
	}

	/** Opponents' 1-based car ids of race i. */
	public int[] getCarList(int i) {
		if (raceCars.length == 0) {
			return new int[0];
		}
		return raceCars[clampRace(i)];
	}

	/** Mode of the current race: 5 = no opponents, 0 = normal. */
	public int getMode() {
		if (raceMode.length == 0) {
			return 0;
		}
		return raceMode[clampRace(race)];
	}

	/** Pass rule of race i: 0 = passes whatever the place, 1 = must win. */
	public int passRuleOf(int i) {
		if (raceRule.length == 0) {
			return 1;
		}
		return raceRule[clampRace(i)];
	}

	/** Round code of the current race: level*10 + race number (1-based); never ends in 5 here. */
	public int getRound() {
		return (level < 0 ? 0 : level) * 10 + race + 1;
	}

	// ------------------------------------------------------------------------------------------
	// parsing

	private static byte opOf(String s) {
		char c = s.length() > 0 ? s.charAt(0) : ' ';
		if (c == 'R') {
			int comma = s.indexOf(',');
			return (byte) (OP_RACE + parse(s.substring(1, comma < 0 ? s.length() : comma)));
		}
		if (c == 'G') {
			return OP_GIFT;
		}
		if (c == 'S') {
			return OP_SHAKE;
		}
		if (c == 'F') {
			return OP_FLASH;
		}
		return OP_SAY;
	}

	private static int parse(String s) {
		int v = 0;
		boolean neg = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '-' && i == 0) {
				neg = true;
			} else if (c >= '0' && c <= '9') {
				v = v * 10 + (c - '0');
			}
		}
		return neg ? -v : v;
	}

	private static String[] split(String s, char sep) {
		int n = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == sep) {
				n++;
			}
		}
		String[] out = new String[n];
		int from = 0;
		for (int k = 0; k < n; k++) {
			int to = s.indexOf(sep, from);
			if (to < 0) {
				to = s.length();
			}
			out[k] = s.substring(from, to);
			from = to + 1;
		}
		return out;
	}
}
