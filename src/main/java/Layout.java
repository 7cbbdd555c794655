/**
 * Constants of the game: screen states, sprite rectangles {x, y, w, h}, game tables and texts.
 * Each sheet image must contain every rect drawn from it.
 */
public final class Layout {

	private Layout() {
	}

	// ---- screen states (screenState; 0 = start-up logos, -1 = none) ----
	public static final int LOADING = 1;           // loading bar
	public static final int MAIN_MENU = 2;
	public static final int CAR_SHOP = 3;
	public static final int PARTS_SHOP = 4;
	public static final int GARAGE = 5;
	public static final int RACE = 6;
	public static final int CAREER = 7;          // career stage map
	public static final int QUICK_RACE_SETUP = 8;
	public static final int STORY = 9;
	public static final int CHALLENGES = 10;
	public static final int SPLASH = 11;         // title picture
	public static final int RACE_SETUP = 12;     // pre-race car select
	public static final int ENDING = 13;         // ending credits
	public static final int SOUND_PROMPT = 14;
	public static final int DEMO_RACE = 15;
	// career stage steps; enterScreen keeps the script and the cars for these three
	public static final int STATE_NEXT_ROUND = 16; // dialogue over: a career race starts
	public static final int STATE_ROUND_END = 17;  // career race passed: back to the dialogue
	public static final int STATE_NEXT_MAP = 18;   // after the curtain: the coming race's map loads

	// ---- soft keys: compared by reference, each must stay one of these literals ----
	public static final String LABEL_OK = "确定";
	public static final String LABEL_YES = "是";
	public static final String LABEL_BACK = "返回";
	public static final String LABEL_NO = "否";
	public static final String LABEL_SKIP = "跳过";
	public static final String LABEL_PAUSE = "暂停";   // LABEL_CANCEL sprite (row 5)

	// ---- colours ----
	public static final int textColor = 0xFFFFFF;
	public static final int textShadowColor = 0x000000;

	// ---- record stores ----
	public static final String SAVE_STORE = "racer_save";
	public static final String SCORE_STORE = "racer_rank";

	// ---- UI sheet choosemen.png; row 3 = back.png tile (only [3][2] is read) ----
	public static final short[][] uiSheetRects = {
		{0, 0, 290, 40}, {0, 40, 150, 80}, {150, 40, 150, 120}, {0, 0, 32, 32},
		{300, 40, 12, 16}, {0, 160, 100, 40}, {100, 160, 10, 10}, {110, 160, 10, 10},
		{120, 160, 40, 30}, {160, 160, 40, 30}, {200, 160, 40, 30}, {240, 160, 40, 30},
		{0, 200, 80, 16}, {80, 200, 60, 20}, {140, 200, 90, 30}, {230, 200, 16, 16},
		{246, 200, 16, 16}, {262, 200, 16, 16}, {278, 200, 16, 16}, {230, 216, 16, 16},
		{246, 216, 16, 16}, {262, 216, 16, 16} };
	// {dx, dy}: 0,1 arrows; 2..4 left marks; 5 right mark; 6,7 reveal windows; 8 preview car x
	public static final short[][] uiOffsets = {
		{4, 60}, {134, 60}, {10, 6}, {60, 6}, {110, 6}, {10, 20}, {10, 4}, {150, 4}, {160, 0} };
	// y of the 7 stat bars inside the left panel
	public static final short[] barY = {6, 16, 26, 36, 46, 56, 66};
	// class icon j on class panel uiSheetRects[0]
	public static final short[][] classIconPos = {
		{12, 8}, {52, 8}, {92, 8}, {132, 8}, {172, 8}, {212, 8}, {252, 8} };

	// ---- list panel sheet shop.png ----
	public static final short[][] panelRects = {
		{0, 0, 260, 20}, {0, 20, 260, 10}, {0, 30, 260, 20}, {0, 50, 4, 4},
		{0, 54, 80, 18}, {80, 54, 20, 18}, {100, 54, 60, 20}, {160, 54, 4, 4},
		{164, 54, 40, 16}, {204, 54, 4, 4}, {208, 54, 40, 16}, {248, 54, 4, 4},
		{0, 74, 21, 21}, {21, 74, 16, 16}, {37, 74, 16, 16}, {53, 74, 12, 12},
		{0, 96, 260, 24}, {0, 120, 260, 24}, {65, 74, 4, 4}, {69, 74, 4, 4},
		{0, 144, 260, 20}, {0, 164, 130, 16} };

	// ---- column / category labels word.png: 0..2 headers, 3..9 part categories, 10 price ----
	public static final short[][] labelRects = {
		{0, 0, 40, 16}, {40, 0, 40, 16}, {80, 0, 40, 16}, {0, 16, 48, 16},
		{48, 16, 48, 16}, {96, 16, 48, 16}, {144, 16, 48, 16}, {0, 32, 48, 16},
		{48, 32, 48, 16}, {96, 32, 48, 16}, {120, 0, 40, 16} };

	// ---- main menu menu.png: 2a / 2a+1 labels, 20..23 bars, 24..27 ornaments ----
	public static final short[][] menuRects = {
		{0, 0, 96, 20}, {96, 0, 96, 20}, {0, 20, 96, 20}, {96, 20, 96, 20},
		{0, 40, 96, 20}, {96, 40, 96, 20}, {0, 60, 96, 20}, {96, 60, 96, 20},
		{0, 80, 96, 20}, {96, 80, 96, 20}, {0, 100, 96, 20}, {96, 100, 96, 20},
		{0, 120, 96, 20}, {96, 120, 96, 20}, {0, 140, 96, 20}, {96, 140, 96, 20},
		{192, 0, 4, 4}, {196, 0, 4, 4}, {200, 0, 4, 4}, {204, 0, 4, 4},
		{0, 160, 120, 24}, {120, 160, 120, 24}, {0, 184, 120, 24}, {120, 184, 120, 24},
		{240, 160, 8, 8}, {248, 160, 16, 24}, {264, 160, 10, 10}, {274, 160, 16, 10} };
	// menu frame bianjiao.png: 0 corner quarter, 1 side slice
	public static final short[][] menuFrameRects = { {0, 0, 160, 40}, {0, 40, 16, 20} };
	// loading.png: 0 frame half, 1 bar half, 2 bar head, 3,4 lamps
	public static final short[][] loadingRects = {
		{0, 0, 150, 60}, {0, 60, 130, 10}, {130, 60, 8, 10}, {0, 70, 24, 12}, {24, 70, 24, 12} };

	// ---- dialog frame rect.png: corners 0,2,4,6; edges 1 top, 3 left, 5 bottom, 7 right ----
	public static final short[][] frameRects = {
		{0, 0, 8, 8}, {8, 0, 8, 8}, {16, 0, 8, 8}, {0, 8, 8, 8},
		{0, 16, 8, 8}, {8, 16, 8, 8}, {16, 16, 8, 8}, {16, 8, 8, 8} };
	// selectenemy.png: left, right arrow
	public static final short[][] selectArrowRects = { {0, 0, 8, 12}, {8, 0, 8, 12} };
	// leftmenu.png: OK, YES, BACK, NO, SKIP, CANCEL/pause
	public static final short[][] SOFTKEY_RECTS = {
		{0, 0, 40, 16}, {0, 16, 40, 16}, {0, 32, 40, 16}, {0, 48, 40, 16}, {0, 64, 40, 16}, {0, 80, 40, 16} };
	// smallmap/smallmapname.png: name of track 0..5
	public static final short[][] trackNameRects = {
		{0, 0, 80, 16}, {0, 16, 80, 16}, {0, 32, 80, 16}, {0, 48, 80, 16}, {0, 64, 80, 16}, {0, 80, 80, 16} };
	// help.png: header picture of help page 0..3
	public static final short[][] helpHeaderRects = {
		{0, 0, 200, 40}, {0, 40, 200, 40}, {0, 80, 200, 40}, {0, 120, 200, 40} };

	// ---- race HUD gamestart.png (row 9 = time dash, 10..19 speed bars, 20,21 clock) ----
	public static final short[][] hudFrames = {
		{0, 0, 80, 16}, {80, 0, 24, 24}, {0, 24, 110, 24}, {0, 48, 90, 20},
		{90, 48, 60, 12}, {150, 48, 60, 10}, {104, 0, 4, 4}, {110, 24, 30, 12},
		{140, 24, 24, 24}, {130, 120, 12, 16}, {0, 70, 5, 4}, {6, 70, 5, 6},
		{12, 70, 5, 8}, {18, 70, 5, 10}, {24, 70, 5, 12}, {30, 70, 5, 14},
		{36, 70, 5, 16}, {42, 70, 5, 18}, {48, 70, 5, 20}, {54, 70, 5, 22},
		{0, 94, 60, 24}, {60, 94, 60, 24} };
	// gamestart.png: race-time digits 0..9
	public static final short[][] largeDigits = {
		{0, 120, 12, 16}, {13, 120, 12, 16}, {26, 120, 12, 16}, {39, 120, 12, 16}, {52, 120, 12, 16},
		{65, 120, 12, 16}, {78, 120, 12, 16}, {91, 120, 12, 16}, {104, 120, 12, 16}, {117, 120, 12, 16} };
	// moneynum.png: digits 0..9
	public static final short[][] smallDigits = {
		{0, 0, 7, 10}, {7, 0, 7, 10}, {14, 0, 7, 10}, {21, 0, 7, 10}, {28, 0, 7, 10},
		{35, 0, 7, 10}, {42, 0, 7, 10}, {49, 0, 7, 10}, {56, 0, 7, 10}, {63, 0, 7, 10} };
	// loop.png: lap 1..3, separator, total 1..3
	public static final short[][] lapFrames = {
		{0, 0, 12, 16}, {12, 0, 12, 16}, {24, 0, 12, 16}, {36, 0, 12, 16},
		{48, 0, 12, 16}, {60, 0, 12, 16}, {72, 0, 12, 16} };
	// list.png: rank 1..8
	public static final short[][] rankFrames = {
		{0, 0, 40, 20}, {0, 20, 40, 20}, {0, 40, 40, 20}, {0, 60, 40, 20},
		{0, 80, 40, 20}, {0, 100, 40, 20}, {0, 120, 40, 20}, {0, 140, 40, 20} };
	// other.png: 0..2 countdown, 3 GO, 0..5 lap banner centre, 6,7 banner ends
	public static final short[][] countdownFrames = {
		{0, 0, 40, 48}, {40, 0, 40, 48}, {80, 0, 40, 48}, {120, 0, 80, 48},
		{200, 0, 40, 48}, {240, 0, 40, 48}, {0, 48, 20, 48}, {20, 48, 20, 48} };
	// aim.png: aim cursor frames
	public static final short[][] aimFrames = { {0, 0, 24, 24}, {24, 0, 24, 24}, {48, 0, 24, 24}, {72, 0, 24, 24} };
	// ark.png: item box, sizeClass*7 + state
	public static final short[][] itemBoxFrames = {
		{0, 0, 32, 32}, {32, 0, 32, 32}, {64, 0, 32, 32}, {96, 0, 32, 32}, {128, 0, 32, 32}, {160, 0, 32, 32}, {192, 0, 32, 32},
		{0, 32, 24, 24}, {24, 32, 24, 24}, {48, 32, 24, 24}, {72, 32, 24, 24}, {96, 32, 24, 24}, {120, 32, 24, 24}, {144, 32, 24, 24},
		{0, 56, 16, 16}, {16, 56, 16, 16}, {32, 56, 16, 16}, {48, 56, 16, 16}, {64, 56, 16, 16}, {80, 56, 16, 16}, {96, 56, 16, 16},
		{0, 72, 10, 10}, {10, 72, 10, 10}, {20, 72, 10, 10}, {30, 72, 10, 10}, {40, 72, 10, 10}, {50, 72, 10, 10}, {60, 72, 10, 10} };
	// roadmoney.png: coin, sizeClass*5 + kind
	public static final short[][] coinFrames = {
		{0, 0, 24, 24}, {24, 0, 24, 24}, {48, 0, 24, 24}, {72, 0, 24, 24}, {96, 0, 24, 24},
		{0, 24, 18, 18}, {18, 24, 18, 18}, {36, 24, 18, 18}, {54, 24, 18, 18}, {72, 24, 18, 18},
		{0, 42, 12, 12}, {12, 42, 12, 12}, {24, 42, 12, 12}, {36, 42, 12, 12}, {48, 42, 12, 12},
		{0, 54, 8, 8}, {8, 54, 8, 8}, {16, 54, 8, 8}, {24, 54, 8, 8}, {32, 54, 8, 8} };
	// line.png: gate lamps, m*8 + 2l left / +1 right
	public static final short[][] gateLampRects = {
		{0, 0, 12, 16}, {12, 0, 12, 16}, {24, 0, 12, 20}, {36, 0, 12, 20},
		{48, 0, 12, 24}, {60, 0, 12, 24}, {72, 0, 12, 28}, {84, 0, 12, 28},
		{0, 40, 12, 16}, {12, 40, 12, 16}, {24, 40, 12, 20}, {36, 40, 12, 20},
		{48, 40, 12, 24}, {60, 40, 12, 24}, {72, 40, 12, 28}, {84, 40, 12, 28} };
	// toolword.png: 0..9 digits, 10 prefix, 11+n words
	public static final short[][] digitRects = {
		{0, 0, 8, 12}, {8, 0, 8, 12}, {16, 0, 8, 12}, {24, 0, 8, 12}, {32, 0, 8, 12},
		{40, 0, 8, 12}, {48, 0, 8, 12}, {56, 0, 8, 12}, {64, 0, 8, 12}, {72, 0, 8, 12},
		{80, 0, 12, 12}, {0, 12, 48, 14}, {0, 26, 48, 14}, {0, 40, 48, 14}, {0, 54, 48, 14},
		{0, 68, 48, 14}, {0, 82, 48, 14}, {0, 96, 48, 14}, {0, 110, 48, 14}, {0, 124, 48, 14} };
	// tooleffect/skill/N.png: {x, y, w, h, gapX, dy} side marks
	public static final short[][] sideMarks = {
		{0, 0, 16, 16, 20, 0}, {16, 0, 16, 16, 24, -4}, {32, 0, 16, 16, 28, -8}, {48, 0, 16, 16, 32, -12} };
	// speed lines {x1, y1, x2, y2} around the player car (exactly 12), smoke lines (4)
	public static final short[][] speedLinesFront = {
		{-60, -20, -60, 10}, {-48, -40, -48, -10}, {-36, -30, -36, 0}, {-24, -50, -24, -25},
		{-12, -45, -12, -20}, {0, -55, 0, -30}, {12, -45, 12, -20}, {24, -50, 24, -25},
		{36, -30, 36, 0}, {48, -40, 48, -10}, {60, -20, 60, 10}, {-70, 0, -70, 25} };
	public static final short[][] speedLinesRear = {
		{-10, 0, -16, 8}, {10, 0, 16, 8}, {-6, 2, -12, 12}, {6, 2, 12, 12} };

	// ---- career map: mapother.png 0 header, 1 stage, 2..11 digits; bigMapSelect.png markers ----
	public static final short[][] mapSpriteRects = {
		{0, 0, 320, 30}, {0, 30, 20, 20}, {20, 30, 8, 12}, {28, 30, 8, 12}, {36, 30, 8, 12}, {44, 30, 8, 12},
		{52, 30, 8, 12}, {60, 30, 8, 12}, {68, 30, 8, 12}, {76, 30, 8, 12}, {84, 30, 8, 12}, {92, 30, 8, 12} };
	public static final short[][] markerRects = { {0, 0, 20, 24}, {20, 0, 20, 20}, {40, 0, 6, 6}, {46, 0, 24, 24} };
	// stage nodes {x, y} on the two-screen map (x 0..639)
	public static final short[][] mapNodes = {
		{40, 190}, {90, 150}, {140, 185}, {190, 130}, {230, 80}, {280, 120}, {330, 170},
		{380, 130}, {420, 80}, {470, 110}, {510, 160}, {550, 120}, {580, 70}, {610, 110} };

	// ---- scenery map1..6.png per mode {x, y, w, h}; mode 6 = full picture map7.png ----
	public static final short[][][] sceneRegions = {
		{ {0, 0, 160, 96}, {0, 96, 30, 30}, {30, 96, 30, 30}, {60, 96, 30, 30}, {90, 96, 30, 30},
			{120, 96, 30, 30}, {150, 96, 30, 30}, {180, 96, 30, 30}, {210, 96, 30, 30},
			{0, 126, 48, 48}, {48, 126, 36, 36}, {84, 126, 24, 24}, {108, 126, 16, 16} },
		{ {0, 0, 160, 96}, {0, 96, 48, 48}, {48, 96, 36, 36}, {84, 96, 24, 24}, {108, 96, 16, 16} },
		{ {0, 0, 160, 96}, {0, 96, 48, 48}, {48, 96, 36, 36}, {84, 96, 24, 24}, {108, 96, 16, 16}, {124, 96, 32, 12} },
		{ {0, 0, 160, 96}, {0, 96, 160, 40}, {0, 136, 48, 48}, {48, 136, 36, 36}, {84, 136, 24, 24}, {108, 136, 16, 16} },
		{ {0, 0, 160, 96}, {0, 96, 48, 48}, {48, 96, 36, 36}, {84, 96, 24, 24}, {108, 96, 16, 16},
			{0, 144, 48, 48}, {48, 144, 36, 36}, {84, 144, 24, 24}, {108, 144, 16, 16} },
		{ {0, 0, 160, 96}, {0, 96, 160, 30}, {0, 126, 80, 40}, {80, 126, 16, 24}, {96, 126, 16, 24}, {112, 126, 16, 24},
			{0, 166, 48, 48}, {48, 166, 36, 36}, {84, 166, 24, 24}, {108, 166, 16, 16} },
		{ {0, 0, 320, 240} } };
	// tunnel track-index ranges (start, end) per mode
	public static final short[][] tunnelRanges = { {}, {}, {120, 170}, {}, {60, 100}, {}, {} };
	// mode-5 flag offsets from the stand
	public static final short[][] flagOffsets = { {10, 0}, {32, -4}, {54, 0} };

	// ---- cars: stats {top speed, accel, handling, brake, nitro, body, grip} 0..999 by id; 0..23 player cars,
	// 24..28 generic opponents, 29..34 rival cars; price by car index (0 = starting car) ----
	public static final short[][] CAR_STATS = {
		{277, 248, 260, 272, 243, 255, 267},
		{303, 274, 286, 298, 310, 281, 293},
		{329, 300, 312, 324, 336, 307, 319},
		{355, 367, 338, 350, 362, 333, 345},
		{396, 348, 349, 351, 363, 395, 346},
		{422, 374, 375, 377, 389, 421, 372},
		{448, 400, 442, 403, 415, 447, 398},
		{419, 491, 463, 444, 466, 448, 470},
		{445, 517, 489, 470, 492, 474, 496},
		{471, 543, 515, 537, 518, 500, 522},
		{593, 544, 526, 558, 539, 571, 543},
		{619, 570, 552, 584, 565, 597, 569},
		{645, 596, 578, 610, 632, 623, 595},
		{646, 658, 669, 661, 643, 604, 666},
		{672, 684, 695, 687, 669, 630, 692},
		{698, 710, 721, 713, 695, 697, 718},
		{779, 771, 753, 714, 766, 748, 729},
		{805, 797, 779, 740, 792, 774, 755},
		{831, 823, 805, 766, 818, 800, 822},
		{857, 849, 831, 833, 844, 826, 848},
		{889, 860, 862, 864, 845, 847, 869},
		{915, 886, 888, 890, 871, 873, 895},
		{941, 912, 914, 916, 938, 899, 921},
		{967, 979, 940, 942, 964, 925, 947},
		{200, 217, 204, 221, 208, 225, 212},
		{321, 338, 325, 342, 329, 346, 333},
		{442, 459, 446, 463, 450, 467, 454},
		{563, 580, 567, 584, 571, 588, 575},
		{684, 701, 688, 705, 692, 709, 696},
		{700, 729, 718, 707, 736, 725, 714},
		{768, 757, 746, 775, 764, 753, 782},
		{796, 825, 814, 803, 792, 821, 810},
		{864, 853, 842, 871, 860, 849, 838},
		{892, 881, 910, 899, 888, 917, 906},
		{960, 949, 938, 927, 956, 945, 934} };
	public static final int[] carPrices = {0, 2100, 2700, 3300, 0, 3900, 4500, 0, 5700, 6300, 0, 7500, 8100, 0, 9300, 9900, 0, 11100, 11700, 12300, 12300, 12900, 13500, 14100};
	// car listed in the car shop (ids 22..24 are prize cars): the owned-car flags hold CAR_STATS.length - 14
	// = 21 cars, so no car index above 20 may be sold
	public static final boolean[] carUnlocked = {
		true, true, true, true, true, true, true, true, true, true, true, true,
		true, true, true, true, true, true, true, true, true, false, false, false };
	// 1-based car ids per class 0..6; class 6 also lists every other car as its second group
	// (GameCanvas.findCarClass's secondGroup), so its driver may take any owned car
	public static final byte[][] rosterGroups = {
		{1, 2, 3, 4}, {5, 6, 7}, {8, 9, 10}, {11, 12, 13}, {14, 15, 16}, {17, 18, 19, 20},
		{21, 22, 23, 24, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20} };
	// opponents per field size (row = opponents-1), car type 0-based, >= 24 = generic opponent id
	public static final byte[][] rosterTable = {
		{24, 25, 26, 27, 28, 1, 5},
		{24, 2, 26, 27, 28, 1, 5},
		{25, 2, 6, 27, 28, 1, 5},
		{25, 3, 6, 9, 28, 1, 5},
		{26, 3, 7, 9, 12, 15, 5},
		{26, 5, 8, 11, 13, 16, 19},
		{27, 4, 9, 12, 15, 18, 21} };
	// part presets per category (-1 = none); [2] is fitted to strong opponents
	public static final byte[][] partPresets = { {0, -1, 0, -1, 0, -1, 0}, {1, 1, 0, 1, 0, 1, 0}, {2, 2, 2, 1, 2, 1, 2} };
	// car type for special opponent ids
	public static final byte[] rivalCarTypes = {20, 21, 22, 23, 22, 23};
	// name tiles of nameword.png (16x16, 15 per row): rows 0..6 class names, 7..30 car names (6 + car id)
	public static final short[][] nameTiles = {
		{0, 1, 2},
		{3, 4, 5},
		{6, 7, 8},
		{9, 10, 11},
		{12, 13, 14},
		{15, 16, 17},
		{18, 19, 20},
		{21, 22, 23, 24},
		{25, 26, 27, 28},
		{29, 30, 31, 32},
		{33, 34, 35, 36},
		{37, 38, 39, 40},
		{41, 42, 43, 44},
		{45, 46, 47, 48},
		{49, 50, 51, 52},
		{53, 54, 55, 56},
		{57, 58, 59, 60},
		{61, 62, 63, 64},
		{65, 66, 67, 68},
		{69, 70, 71, 72},
		{73, 74, 75, 76},
		{77, 78, 79, 80},
		{81, 82, 83, 84},
		{85, 86, 87, 88},
		{89, 90, 91, 92},
		{93, 94, 95, 96},
		{97, 98, 99, 100},
		{101, 102, 103, 104},
		{105, 106, 107, 108},
		{109, 110, 111, 112},
		{113, 114, 115, 116} };
	// ---- parts: 7 categories x 4 (names, prices, (stat, delta) pairs, levels) ----
	public static final String[][] partNames = {
		{"街道引擎", "涡轮引擎", "双涡轮引擎", "竞技引擎"},
		{"五速变速箱", "六速变速箱", "序列变速箱", "竞技变速箱"},
		{"普通轮胎", "运动轮胎", "半热熔胎", "全热熔胎"},
		{"加强悬挂", "运动悬挂", "可调悬挂", "竞技悬挂"},
		{"加强刹车", "打孔刹车", "四活塞刹车", "陶瓷刹车"},
		{"小氮气瓶", "中氮气瓶", "大氮气瓶", "双氮气瓶"},
		{"轻量车壳", "碳纤车壳", "防滚架", "竞技车壳"} };
	public static final int[][] partPrices = {
		{800, 1600, 3000, 5200}, {600, 1300, 2500, 4300}, {500, 1100, 2200, 3800}, {500, 1100, 2100, 3600},
		{400, 900, 1800, 3200}, {700, 1500, 2800, 4800}, {600, 1400, 2600, 4500} };
	public static final short[][][] partStats = {
		{ {0, 30, 1, 10}, {0, 60, 1, 20}, {0, 90, 1, 35}, {0, 130, 1, 50} },
		{ {1, 30, 0, 10}, {1, 55, 0, 20}, {1, 85, 0, 30}, {1, 120, 0, 45} },
		{ {6, 30, 2, 10}, {6, 55, 2, 20}, {6, 85, 2, 30}, {6, 120, 2, 45} },
		{ {2, 30, 5, 10}, {2, 55, 5, 20}, {2, 85, 5, 25}, {2, 120, 5, 35} },
		{ {3, 40}, {3, 70}, {3, 100, 2, 10}, {3, 140, 2, 20} },
		{ {4, 40}, {4, 80}, {4, 120, 0, 10}, {4, 170, 0, 20} },
		{ {5, 30, 1, 10}, {5, 50, 1, 25}, {5, 120, 1, -20}, {5, 90, 1, 40} } };
	public static final byte[][] PART_LEVELS = {
		{1, 2, 3, 4}, {1, 2, 3, 4}, {1, 2, 3, 4}, {1, 2, 3, 4}, {1, 2, 3, 4}, {1, 2, 3, 4}, {1, 2, 3, 4} };
	public static final String[] statNames = {"极速", "加速", "操控", "制动", "氮气", "车身", "抓地"};

	// ---- challenges: {opponents, time s, map, skill always, start boost, max hits taken (-1 none),
	// min coins, max crashes, skill on, min skill uses, items on, min hits dealt, road money} ----
	public static final byte[][] challengeRules = {
		{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
		{2, 120, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0},
		{1, 0, 1, 0, 0, -1, 10, 0, 0, 0, 0, 0, 20},
		{3, 0, 1, 0, 0, -1, 0, 3, 0, 0, 1, 0, 0},
		{2, 0, 2, 0, 0, -1, 0, 0, 1, 1, 1, 0, 0},
		{3, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0},
		{3, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 2, 0},
		{4, 125, 3, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0},
		{2, 0, 3, 0, 1, -1, 15, 0, 0, 0, 0, 0, 25},
		{4, 0, 4, 0, 0, -1, 0, 2, 0, 0, 1, 0, 0},
		{4, 0, 4, 1, 0, -1, 0, 0, 1, 2, 1, 0, 0},
		{5, 0, 5, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0},
		{3, 100, 5, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
		{5, 0, 0, 0, 0, -1, 20, 0, 0, 0, 1, 0, 30},
		{5, 0, 1, 0, 0, -1, 0, 0, 0, 0, 1, 4, 0},
		{6, 125, 2, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0},
		{4, 0, 3, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0},
		{6, 0, 4, 0, 1, -1, 0, 0, 1, 2, 1, 0, 0},
		{5, 0, 5, 0, 0, -1, 25, 3, 0, 0, 1, 0, 40},
		{6, 120, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0},
		{7, 0, 1, 0, 0, -1, 0, 0, 0, 0, 1, 5, 0},
		{6, 0, 2, 1, 0, -1, 0, 0, 1, 3, 1, 0, 0},
		{7, 125, 3, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0},
		{6, 0, 4, 0, 0, 0, 20, 0, 0, 0, 1, 0, 30},
		{7, 0, 5, 0, 0, -1, 0, 1, 0, 0, 1, 3, 0},
		{7, 115, 0, 0, 1, -1, 0, 0, 1, 2, 1, 0, 0},
		{7, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 6, 0},
		{7, 120, 2, 0, 0, -1, 30, 2, 0, 0, 1, 0, 50},
		{7, 0, 3, 1, 1, 1, 0, 1, 1, 3, 1, 4, 0},
		{7, 110, 4, 0, 0, 0, 0, 0, 1, 2, 1, 5, 0} };
	public static final byte[] challengeRatings = {1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5};
	public static final int[][] challengeRewards = {
		{1, 300},
		{2, 350},
		{3, 400},
		{4, 450},
		{5, 500},
		{6, 550},
		{7, 600},
		{8, 650},
		{9, 700},
		{10, 750},
		{11, 800},
		{12, 850},
		{13, 900},
		{14, 950},
		{15, 1000},
		{16, 1100},
		{17, 1200},
		{18, 1300},
		{19, 1400},
		{20, 1500},
		{21, 1600},
		{22, 1700},
		{23, 1800},
		{24, 1900},
		{25, 2000},
		{26, 2200},
		{27, 2400},
		{28, 2600},
		{29, 2800},
		{30, 3000} };
	public static final String[] challengeDescriptions = {
		"单挑一名对手, 跑完就算过关",
		"两分钟内跑完比赛",
		"沿途收集至少10枚金币",
		"撞车不超过3次",
		"比赛中至少使用一次队友技能",
		"全程不被对手的道具击中",
		"用道具命中对手至少2次",
		"四名对手, 125秒内跑完",
		"开局获得加速, 收集15枚金币",
		"撞车不超过2次",
		"技能随时可用, 至少使用2次",
		"被击中不超过2次",
		"禁用道具, 100秒内跑完全程",
		"收集至少20枚金币",
		"用道具命中对手至少4次",
		"六名对手, 125秒内跑完",
		"不被击中, 撞车不超过1次",
		"开局加速, 使用技能至少2次",
		"收集25枚金币, 撞车不超过3次",
		"120秒内完赛, 被击中不超过1次",
		"八车混战, 命中对手至少5次",
		"技能随时可用, 至少使用3次",
		"禁用道具, 七名对手, 125秒内跑完",
		"不被击中并收集20枚金币",
		"撞车不超过1次, 命中对手3次",
		"115秒内完赛, 使用技能2次",
		"不被击中, 命中对手至少6次",
		"120秒内完赛并收集30枚金币",
		"全面考验: 技能3次, 命中4次",
		"终极挑战: 110秒, 无伤, 命中5次" };
	// ---- career: prize per level, time limits of levels 3, 5, 7, 10 (indices 0, 2, 4, 7) ----
	public static final int[][] levelPrizes = {
		{1, 500}, {2, 600}, {3, 800}, {4, 900}, {5, 1100}, {6, 1300}, {7, 1500},
		{8, 1800}, {9, 2100}, {10, 2500}, {11, 2900}, {12, 3400}, {13, 4000}, {14, 6000} };
	public static final short[] stageTimeLimits = {150, 0, 140, 0, 130, 0, 0, 120};
	// quick-race prize, row = cars-2: {points, 1st, points, 2nd, points, 3rd}
	public static final int[][] raceRewards = {
		{10, 300, 5, 100, 0, 0}, {10, 400, 6, 150, 3, 50}, {10, 500, 6, 200, 3, 80},
		{10, 600, 6, 250, 3, 100}, {10, 700, 6, 300, 3, 120}, {10, 800, 6, 350, 3, 150},
		{10, 1000, 6, 400, 3, 200} };

	// ---- dialog texts ----
	public static final String labelResume = "继续游戏";
	public static final String labelStartNewGame = "新的游戏";
	public static final String labelContinueRace = "继续比赛";
	public static final String labelQuitGame = "退出游戏";
	public static final String labelOn = "开启";
	public static final String labelOff = "关闭";
	public static final String labelRetry = "再来一次";
	public static final String labelContinue = "继续";
	public static final String labelEnterRace = "参加比赛";
	public static final String labelChallengeMode = "挑战模式";
	public static final String labelPartsShop = "零件商店";
	public static final String[] shopMenuItems = {"赛车商店", "零件商店", "车库改装"};
	public static final String[] pauseMenuItems = {"游戏帮助", "声音设置", "继续比赛", "重新开始", "游戏记录", "关于", "退出比赛"};
	public static final String[] choiceLabels = {"再来一次", "重新选择", "主菜单"};
	public static final String[] answerLabels = {"是", "回地图"};
	public static final String toggleQuestion = "是否开启声音?";
	public static final String exitQuestion = "确定要退出吗?";
	public static final String resetQuestion = "新游戏将清除进度, 确定吗?";
	public static final String mainMenuQuestion = "返回主菜单吗?";
	public static final String fitAllQuestion = "把零件装到所有赛车上吗?";
	public static final String recordsMessage = "最佳纪录";
	public static final String finishText = "比赛完成!";
	public static final String gameOverText = "比赛失败!";
	public static final String[] resultTexts = {"挑战成功! ", "挑战失败! "};
	public static final String[] failTexts = {"要重试吗?"};
	public static final String[] notTopThreeTexts = {"没有进入前三! "};
	public static final String rewardPrefix = "获得奖金 ";
	public static final String rewardSuffix = " 元";
	public static final String textPrize = "关卡奖金 ";
	public static final String ownedText = "已经拥有了";
	public static final String noMoneyText = "金钱不足";
	public static final String buyQuestion = "确定购买吗?";
	public static final String textPurchased = "购买成功";
	public static final String textLocked = "尚未解锁";
	public static final String textFitted = "零件已装上";
	public static final String textFittedAll = "已装到所有赛车";
	public static final String alreadyEquippedText = "已装上此零件, 要卸下吗?";
	public static final String noPartsText = "没有可用的零件";
	public static final String nameHeader = "名称";
	public static final String priceHeader = "价格";
	public static final String infoLabel = "性能: ";
	public static final String textRecordTitle = "新纪录! 请输入名字";

	// ---- records, help, about ----
	public static final String recordsTitle = "最佳纪录";
	public static final String[] recordsHeaders = {"名次", "时间", "车手"};
	public static final String noRecordText = "---";
	public static final String helpTitle = "游戏帮助";
	// help pages 0..2 (a line "@d" = icon row d of smalltool.png), page 3 = ABOUT_PARTS joined
	public static final String[] HELP_TEXTS = {
		"方向键左右转向, 上加速, 下刹车.\n氮气槽满后可以释放氮气加速.\n技能槽满后可以发动队友技能.\n左软键打开菜单, 右软键暂停.",
		"赛道上的道具箱可以拾取道具:\n@0\n护盾: 挡住对手的攻击\n@1\n加速器: 立刻加速\n@2\n氮气瓶: 充满氮气槽\n@3\n导弹: 击中前方对手\n@5\n干扰弹: 让前方对手失控\n@7\n电磁脉冲: 让所有对手停滞",
		"生涯模式: 按地图逐关比赛, 赢得奖金.\n快速比赛: 自选赛车与对手.\n挑战模式: 完成30个特殊任务.\n奖金可用于购买新车和零件." };
	public static final String[] ABOUT_PARTS = {
		"引擎提升极速, 变速箱提升加速,\n",
		"轮胎提升抓地, 悬挂提升操控,\n",
		"刹车提升制动, 氮气瓶提升氮气,\n",
		"车壳提升车身强度.\n在车库中为每辆车装配零件." };
	public static final String[] creditLines = {"赛车生涯", "版本 1.0", "策划 程序 美术", "音乐 音效 测试", "感谢您的游玩"};

	// ---- race texts ----
	// [0] time prefix, [7] suffix; [1] skill uses, [2] hits taken, [3] coins, [4] hits dealt; [5] separator; [6] crash line
	public static final String[] goalTexts = {"时限 ", "技能 ", "被击中 ", "金币 ", "命中 ", "/", "小心驾驶, 撞车有限", " 秒"};
	public static final String[] messages = {"准备", "超出限制!"};
	public static final String noticeText = "奖励!";
	public static final String bottomMessage = "按任意键开始";
	// pickup kinds 0..7 -> names 0,1,2,3,3,4,4,5 ("@d " = icon row), named as Car uses them: 0 shield,
	// 1 boost, 2 nitro refill, 3/4 missiles, 5/6 jammers (reversed steering, slowed), 7 EMP on all others
	public static final String[] pickupNames = {"@0 护盾", "@1 加速器", "@2 氮气瓶", "@3 导弹", "@5 干扰弹", "@7 电磁脉冲"};
	public static final String[] itemTexts = {": 拾取后即可使用"};
	public static final String[] tipMessages = {"提示", "氮气槽已满, 可以释放加速!", "技能槽已满, 可以发动队友技能!", "获得特殊效果, 注意屏幕提示!"};

	// ---- sound prompt (one character each side) ----
	public static final String PROMPT_TEXT = "开启声音吗?";
	public static final String PROMPT_LEFT = "是";
	public static final String PROMPT_RIGHT = "否";

	// ---- story, classes, ending ----
	public static final String[] introTexts = {
		"你是一名刚拿到执照的年轻车手. 城市联赛即将开始, 十四站比赛遍布山路, 海岸和沙漠. 车队只给了你一辆旧车和一点资金. 每赢一站就能拿到奖金, 用来买新车, 换零件. 队友会在关键时刻帮你一把. 冲过最后一站的终点, 你就是这座城市最快的人. 系好安全带, 出发吧!" };
	public static final String[] classDescriptions = {
		"入门级: 价格便宜, 容易驾驶, 适合新手练习.",
		"街道级: 极速较高, 车身结实, 但加速一般.",
		"轻量级: 起步迅猛, 氮气充足, 车身较弱.",
		"肌肉级: 直道很快, 车身坚固, 弯道笨重.",
		"操控级: 转向灵活, 刹车出色, 适合多弯赛道.",
		"竞技级: 各项性能均衡且出色.",
		"传奇级: 顶尖赛车, 也能驾驭你拥有的每一辆车." };
	public static final String creditsText =
		"恭喜你赢得了城市联赛的总冠军! 从一辆旧车起步, 你跑遍了山路, 海岸和沙漠, 战胜了所有对手. 车队为你骄傲, 城市记住了你的名字. 新的赛季还在前方, 更多挑战等着你. 感谢你的游玩!";
	public static final String creditsFooter = "全剧终";
}
