import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that draws every frame into a fixed 320x240 back buffer, runs its own thread
 * and receives the commands of its forms. Drawing code below assumes that size: x=160 is the
 * centre line and y=240 the bottom edge.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
	private CarMidlet midlet = null;
	public Scene map = null;
	private Car[] cars = null;
	private Cursor hud = null;
	private Input battle = null;
	private boolean running = false;
	private boolean exitRequested = false;
	private Display display = null;
	private boolean running2 = true;
	private Font font = null;
	private Thread thread = null;
	private static int[] indexOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
	private Image bgImage = null;
	private Image logoImage = null;
	private Image backBuffer = null;
	private Image menuSheet = null;
	private Image backgroundImage4 = null;
	private Image buttonImage = null;
	private Image bgImage2 = null;
	private Image arrowImage4 = null;
	private Image cursorImage = null;
	private Image arrowImage = null;
	private Image borderImage = null;
	private Image[] digitImages = new Image[6];
	private Image[] numberImages = new Image[13];
	private Image[] buttonImages = new Image[7];
	private Image clipImage = null;
	private Image cardImage = null;
	private Image[] carImages = null;
	private Image[] barImages = new Image[3];
	private Image panelImage = null;
	private Image dialogImage = null;
	private Image imgButton = null;
	private Image chooseEnemyImage = null;
	private Image selectEnemyImage = null;
	private Image iconBar = null;
	private Image imgFinish = null;
	private Image iconSheet = null;
	private Image frameImage = null;
	private Image imgRoad = null;
	private Image rectImage = null;
	private Image[] barImages2 = new Image[2];
	private Image panelImage2 = null;
	private Image cornerLeftImage = null;
	private Image arrowImage2 = null;
	private Image[] borderImages = new Image[6];
	private Image loadingSheet = null;
	private Image arkImage = null;
	private Image barSheet = null;
	private Image heart = null;
	private Image aimImage = null;
	private Image dialogSheet = null;
	private Image[] carImages2 = new Image[25];
	private Image carImage = null;
	private Image effectImage2 = null;
	private Image[] bonusImages = null;
	private Image tileImage = null;
	private Image arrowImage3 = null;
	private Image[] checkImages = new Image[2];
	private Image gaugeBarImage = null;
	private Image backgroundImage = null;
	private Image gem = null;
	private Image imgNitro = null;
	private Image flashImage = null;
	private Image dividerImage = null;
	private Image menuBackground = null;
	private Image menuFrame = null;
	private Image progressImage = null;
	private Image[] buttonImages2 = new Image[3];
	private Image actorImage = null;
	private Image auraImage = null;
	private Image caredgeImage = null;
	private Image carswerveImage = null;
	private Image badImage = null;
	private Image brakeImage = null;
	private Image carfountImage = null;
	private Image[] effectImages = new Image[5];
	private Image borderImage2 = null;
	private Image gaugeImage = null;
	private Image gaugeFillImage = null;

	private Graphics graphics = null;
	private int elapsed = 0;
	private boolean dirty = false;
	private byte phase = -1;
	private Player player = null;
	private byte[][] carData = null;
	private byte[][] layoutTable = null;
	private short[][][] effectClips = new short[6][][];
	private byte[][][][] animData = new byte[6][][][];
	private int inputFlags = 0;
	private boolean busy = false;
	private boolean touchEnabled = true;
	private short[] offsets = new short[2];
	private int screenState = 0;
	private int nextState = -1;
	private int speed = 0;
	private int dirtyFlags = 0;
	private int screenId = 0;
	private int animFlags = 0;
	private byte mode = 0;
	private boolean firstFrame = true;
	private byte[] carIds2 = null;
	private boolean hardMode = false;
	private byte activeIndex = 0;
	private byte carType = 0;
	private short bestTime = 0;
	private short listX = 0;
	private byte costLevel = 0;
	private byte[] raceOrder = null;
	private int[] highScores = null;
	private byte levelCount = 0;
	private int cost = 0;
	private int costStep = 0;
	private int animTick = 0;
	private byte introStep = -1;
	private byte introLength = 30;
	private short dialogX = 0;
	private short bonusA = 0;
	private boolean crashed = false;
	private byte blinkTick = 0;
	private short bonusB = 0;
	private byte bonusCount = 0;
	private byte barFrame = 0;
	private byte[] fxIndexA = new byte[12];
	private byte[] fxIndexB = new byte[4];
	private short[] cursorPos = new short[2];
	private long startTime = 0L;
	private int cooldown = 0;
	private boolean[][] collisionMap = null;
	private boolean[] laneBlocked = null;
	private boolean[] checkpointHit = null;
	private int score;
	private int carCount = 0;
	private byte[] carIds = null;
	private byte[][] carEquipment = null;
	private int bonus = 0;
	private boolean allDone = false;
	private boolean[] shadowFlags = new boolean[8];
	private boolean[] highlightFlags = new boolean[4];
	private byte animFrame = 0;
	private boolean anyOverflow = false;
	private byte cellSizeOdd = 0;
	private byte armor = 0;
	private short energy = 0;
	private boolean draining = false;
	private byte cellSize = 16;
	private short bannerX = 0;
	private byte bannerState = 0;
	private byte logoIndex = 0;
	private byte currentSlot = 0;
	private byte maxRows = 0;
	private byte visibleItems = 4;
	private byte listTop = 0;
	private byte hoverIndex = -1;
	private byte selectedIndex = -1;
	private byte sparkleCount = 10;
	private byte sparkleLimit = 5;
	private byte baseBarWidth = 0;
	private byte barWidth = 0;
	private int roadEdgeX = 0;
	private byte carSkin = 0;
	private short labelX = 0;
	private byte[] menuActions = null;
	private byte loadProgress = 0;
	private byte blinkPhase = 0;
	private long startTime2 = 0L;
	private int elapsed2 = 0;
	private short scrollX = 0;
	private short offsetX = 0;
	private short offsetY = 0;
	private byte offsetZ = 0;
	private byte[] locks = null;
	private boolean[] lockDone = null;
	private boolean pulseUp = true;
	private boolean blinkOn = false;
	private byte frameLimit = 5;
	private byte frameCounter = 0;
	private byte curStage = -1;
	private byte prevStage = 0;
	private byte cursorRow = 0;
	private String message = null;
	private String[] lines = null;
	private int labelWidth = 0;
	private short fadeAlpha = 0;
	private short glowAlpha = 0;
	private short boxWidth = 0;
	private short boxHeight = 0;
	private byte animStep = 0;
	private byte maxValue = 0;
	private byte cursorX = 0;
	private byte crashFrames = 0;
	private byte arrowGap = 0;
	private byte bumpFrames = 0;
	private byte rollFrames = 0;
	private String[][] menuTexts = null;
	private byte lastTrack = 0;
	private byte highlightIndex = -1;
	private int[][] bestTimes = null;
	private String[][] highScoreNames = null;
	private Form resultForm = null;
	private Alert alert;
	private Command okCommand = null;
	private TextField nameField = null;
	private byte barBase = 0;
	private byte rowCount = 0;
	private byte animStepE = -1;
	private byte animStepLimit = 7;
	private byte keyRepeat = 0;
	private byte gearCount = 4;
	private byte prevScreen = 0;
	private byte firstRow = 0;
	private short ghostX = 0;
	private short ghostY = 0;
	private byte[] carOrder = null;
	private byte cardCursor = 0;
	private byte listLimit = 0;
	private byte listPos = 0;
	private byte listSel = 0;
	private byte gridRow = 0;
	private byte cursorRow2 = 0;
	private String nameText = null;
	private short nameCursor = 0;
	private byte nameScrollX = 0;
	private short bonus2 = 0;
	private short horizonY = 160;
	private byte pushStep = -1;
	private byte dialogCode = 13;
	private byte itemCount = 0;
	private byte lives = 3;
	private byte chosenStage = -1;
	private byte cursorTop = 0;
	private short lapTime = 0;
	private boolean blocked = false;
	private byte finishPlace = -1;
	private short cooldown2 = 0;
	private byte actionArg = 0;
	public byte[] stats = new byte[4];
	private byte lastLane = 0;
	private boolean bonusFlag = false;
	private boolean musicPlaying = false;
	private short sceneY = 0;
	private long gameStartMs = 0L;
	private String titleText = null;
	private String descText = null;
	private byte animIndex = 0;
	private byte helpPage = 7;
	private byte bonusKind = 0;
	private byte carIndex = 0;
	private byte panelFocus = 0;
	private byte boostLeft = 0;
	private byte startLight = 3;
	private byte anyCategory = -1;
	private byte laps = 1;
	private byte iconIndex = 0;
	private short blinkTimer = 0;
	private short roadCurve = 0;
	private byte carIndex2 = 0;
	public static byte activeCar = -1;
	private byte offsetTop = 0;
	private byte[] shakeOffsets = { 5, -5, 5, -5 };
	private byte lastSwipe = -1;
	private int idleTicks = 0;
	private byte blinkPhase2 = 0;
	private long lastInputMs = 0L;
	private long activeTime = 0L;
	public byte mode2 = 0;
	private byte leftIndex = -1;
	private byte panelStep = -1;
	private byte exitIndex = -1;
	private byte keyRightCode = -1;
	private byte keyUpCode = 9;
	private byte keyDownCode = 13;
	private byte fadeCount = 15;
	private byte keyStartCode = 12;
	private byte hitRow = -1;
	private byte hitA = -1;
	private byte focusIndex = -1;
	private byte animIndex2 = 0;
	private boolean flipped = false;
	private short logoX = 0;
	private short logoY = 0;
	private short panelX = 0;
	private short panelY = 0;
	private short panelOffsetY = 0;
	private short bottomY = 0;
	private short boxX = 0;
	private short iconX = 0;
	private short dragDeltaY = 0;
	private int[] slotWidths = new int[7];
	private int[] barTarget = new int[7];
	private int[] barCounts = new int[7];
	private byte cursorIndex = -1;
	private RecordStore recordStore;
	private int startTimeV = 0;

	public GameCanvas(CarMidlet midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(this.midlet);

		setFullScreenMode(true);
		this.screenState = 0;

		// The back buffer is fixed at 320x240 whatever the device screen size, so every coordinate
		// in this class is in back-buffer pixels.
		this.backBuffer = Image.createImage(320, 240);
		this.graphics = this.backBuffer.getGraphics();
		this.startTime2 = System.currentTimeMillis();
		// These are the MIDP constants for the system face, plain style and small size. The same
		// font is set on the back buffer below, so all text drawn there uses it.
		this.font = Font.getFont(0, 0, 8);
		// width of a wide glyph; fonts without one fall back to two Latin letters
		if ((charWidth = this.font.stringWidth("\u85cf")) == 0) {
			charWidth = 2 * this.font.stringWidth("w");
		}

		lineHeight = this.font.getHeight();
		this.graphics.setFont(this.font);
		// If the first logo image cannot be loaded, the logo step is skipped and the splash screen
		// is entered at once.
		if (!loadLogo()) {
			enterScreen(Layout.SCREEN_SPLASH);
		}
		// The thread is started last, so the back buffer, font and logo fields are all set before
		// it runs.
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Loads "/logoN.png" with N = logoIndex + 1, so index 0 loads /logo1.png. On IOException it
	 * leaves logoImage null and returns false, which callers use to skip to the next screen.
	 */
	private boolean loadLogo() {
		this.logoImage = null;

		try {
			this.logoImage = Image.createImage(new StringBuffer().append("/logo").append(this.logoIndex + 1)
					.append(".png").toString());
		} catch (IOException ioe) {
			this.logoImage = null;
			return false;
		}

		return true;
	}

	/**
	 * Draws the loading screen: a tile strip along the top, a frame whose halves meet at x=160, a
	 * progress bar clipped to loadProgress percent, and two lamps that swap frames with
	 * blinkPhase.
	 */
	private void drawHud2() {
		int xpos = 0;
		// One tile more than fits, so a partial last tile still reaches x=320. For example, tiles
		// 48 wide give 320/48 + 1 = 7 tiles covering 336 px. A zero tile width would throw here.
		int objectCount = 320 / Layout.tileSpec[3][2] + 1;

		for (int i = 0; i < objectCount; ++i) {
			drawImage(this.graphics, tileImage, i * tileImage.getWidth(), 0);
		}

		drawRegion(this.graphics, loadingSheet, Layout.lampRects[0][0],
				Layout.lampRects[0][1], Layout.lampRects[0][2],
				Layout.lampRects[0][3], 160 - Layout.lampRects[0][2],
				200 - Layout.lampRects[0][3]);
		// The same region mirrored and starting at x=160 forms the right half, so the frame stays
		// symmetric about the centre.
		drawRegionFlip(this.graphics, loadingSheet, Layout.lampRects[0][0],
				Layout.lampRects[0][1], Layout.lampRects[0][2],
				Layout.lampRects[0][3], 160, 200 - Layout.lampRects[0][3], 2);
		// filled part of the bar, in percent of its full (mirrored) width
		xpos = this.loadProgress * Layout.lampRects[1][2] << 1;
		// The shift binds after the multiply, so this is progress * width * 2 / 100, and
		// multiplying first keeps the precision. For example, 50% with a 60 px half gives 3000 <<
		// 1 = 6000, and 6000 / 100 = 60 px.
		xpos /= 100;
		// Both bar halves are drawn whole and the clip shows only the first xpos pixels from the
		// bar start, 10 px inside the frame. At 0% nothing shows and at 100% both halves show.
		this.graphics.setClip(160 - Layout.lampRects[0][2] + 10, 156, xpos,
				Layout.lampRects[1][3]);
		drawRegion(this.graphics, loadingSheet, Layout.lampRects[1][0],
				Layout.lampRects[1][1], Layout.lampRects[1][2],
				Layout.lampRects[1][3],
				160 - Layout.lampRects[0][2] + 10, 156);
		drawRegionFlip(this.graphics, loadingSheet, Layout.lampRects[1][0],
				Layout.lampRects[1][1], Layout.lampRects[1][2],
				Layout.lampRects[1][3], 160, 156, 2);
		// The bar head sits at the end of the filled part: its right edge is at bar start + xpos.
		drawRegion(this.graphics, loadingSheet, Layout.lampRects[2][0],
				Layout.lampRects[2][1], Layout.lampRects[2][2],
				Layout.lampRects[2][3],
				160 - Layout.lampRects[0][2]
						+ 10 + xpos - Layout.lampRects[2][2], 158);
		// blinkPhase must stay 0 or 1. The two lamps then read rows 3+p and 4-p, swapping frames 3
		// and 4 each phase without leaving rows 3..4.
		drawRegion(this.graphics, loadingSheet,
				Layout.lampRects[3 + blinkPhase][0],
				Layout.lampRects[3 + blinkPhase][1],
				Layout.lampRects[3 + blinkPhase][2],
				Layout.lampRects[3 + blinkPhase][3],
				160 - Layout.lampRects[0][2]
						+ 10 + xpos - Layout.lampRects[2][2] + 6, 165);
		drawRegion(this.graphics, loadingSheet,
				Layout.lampRects[4 - blinkPhase][0],
				Layout.lampRects[4 - blinkPhase][1],
				Layout.lampRects[4 - blinkPhase][2],
				Layout.lampRects[4 - blinkPhase][3],
				160 - Layout.lampRects[0][2]
						+ 10 + xpos - Layout.lampRects[2][2] + 36, 165);
		// Resets the clip to the full buffer, otherwise everything drawn later would be cut to the
		// progress bar.
		this.graphics.setClip(0, 0, 320, 240);
	}

	/**
	 * Draws the scrolling menu: background, a frame built from one corner region in four
	 * orientations around x=160, edge segments, scroll arrows, and visibleItems rows starting at
	 * listTop.
	 */
	private void drawRoad() {
		drawImage(this.graphics, menuBackground, 0, 0);
		drawRegionFlip(this.graphics, menuFrame, Layout.panelRects[0][0],
				Layout.panelRects[0][1], Layout.panelRects[0][2],
				Layout.panelRects[0][3], 0, 0, 2);
		drawRegion(this.graphics, menuFrame, Layout.panelRects[0][0],
				Layout.panelRects[0][1], Layout.panelRects[0][2],
				Layout.panelRects[0][3], 160, 0);
		drawRegionFlip(this.graphics, menuFrame, Layout.panelRects[0][0],
				Layout.panelRects[0][1], Layout.panelRects[0][2],
				Layout.panelRects[0][3], 0,
				240 - Layout.panelRects[0][3], 3);
		drawRegionFlip(this.graphics, menuFrame, Layout.panelRects[0][0],
				Layout.panelRects[0][1], Layout.panelRects[0][2],
				Layout.panelRects[0][3], 160,
				240 - Layout.panelRects[0][3], 1);

		int i;

		// barWidth edge segments grow from the top corners downward and from the bottom corners
		// upward, on both halves.
		for (i = 0; i < barWidth; ++i) {
			drawRegionFlip(this.graphics, menuFrame, Layout.panelRects[1][0],
					Layout.panelRects[1][1], Layout.panelRects[1][2],
					Layout.panelRects[1][3], 0,
					Layout.panelRects[0][3] + i
							* Layout.panelRects[1][3], 2);
			drawRegion(this.graphics, menuFrame, Layout.panelRects[1][0],
					Layout.panelRects[1][1], Layout.panelRects[1][2],
					Layout.panelRects[1][3], 160,
					Layout.panelRects[0][3] + i
							* Layout.panelRects[1][3]);
			drawRegionFlip(this.graphics, menuFrame, Layout.panelRects[1][0],
					Layout.panelRects[1][1], Layout.panelRects[1][2],
					Layout.panelRects[1][3], 0,
					240 - Layout.panelRects[0][3] - (i + 1)
							* Layout.panelRects[1][3], 2);
			drawRegion(this.graphics, menuFrame, Layout.panelRects[1][0],
					Layout.panelRects[1][1], Layout.panelRects[1][2],
					Layout.panelRects[1][3], 160,
					240 - Layout.panelRects[0][3] - (i + 1)
							* Layout.panelRects[1][3]);
		}

		// height of one menu row
		i = 240 - (Layout.panelRects[0][3] << 1) - 20;
		i /= visibleItems;
		// The up arrow is shown only while rows are scrolled off above.
		if (listTop > 0) {
			drawRegion(this.graphics, menuSheet, Layout.iconRects[27][0],
					Layout.iconRects[27][1], Layout.iconRects[27][2],
					Layout.iconRects[27][3], 160,
					Layout.panelRects[0][3] + 3);
		}

		// The down arrow is shown only while rows remain below the visible window.
		if (listTop + visibleItems < maxRows) {
			drawRegionFlip(this.graphics, menuSheet, Layout.iconRects[27][0],
					Layout.iconRects[27][1], Layout.iconRects[27][2],
					Layout.iconRects[27][3], 160,
					240 - Layout.panelRects[0][3] - 3
							- Layout.iconRects[27][3], 1);
		}

		int j;

		// No rows are drawn while roadEdgeX is 0.
		for (j = 0; j < visibleItems && this.roadEdgeX != 0; ++j) {
			// The selected row is highlighted with iconRects 21..23 when carSkin is 1..3, and with
			// the default entry 20 otherwise.
			if ((this.selectedIndex != -1) && (j == currentSlot - listTop)) {
				if ((carSkin > 0) && (carSkin < 4)) {
					drawRegionFlip(this.graphics, menuSheet,
							Layout.iconRects[20 + carSkin][0],
							Layout.iconRects[20 + carSkin][1],
							Layout.iconRects[20 + carSkin][2],
							Layout.iconRects[20 + carSkin][3],
							this.roadEdgeX - Layout.iconRects[20 + carSkin][2],
							Layout.panelRects[0][3] + 20 + j * i, 2);
					drawRegion(this.graphics, menuSheet,
							Layout.iconRects[20 + carSkin][0],
							Layout.iconRects[20 + carSkin][1],
							Layout.iconRects[20 + carSkin][2],
							Layout.iconRects[20 + carSkin][3],
							this.roadEdgeX, Layout.panelRects[0][3] + 20 + j * i);
				} else {
					drawRegionFlip(this.graphics, menuSheet,
							Layout.iconRects[20][0],
							Layout.iconRects[20][1],
							Layout.iconRects[20][2],
							Layout.iconRects[20][3],
							this.roadEdgeX - Layout.iconRects[20][2],
							Layout.panelRects[0][3] + 20 + j * i, 2);
					drawRegion(this.graphics, menuSheet,
							Layout.iconRects[20][0],
							Layout.iconRects[20][1],
							Layout.iconRects[20][2],
							Layout.iconRects[20][3],
							this.roadEdgeX, Layout.panelRects[0][3] + 20 + j * i);
				}
			} else if (j % 2 == 0) {
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[24][0], Layout.iconRects[24][1],
						Layout.iconRects[24][2], Layout.iconRects[24][3],
						this.roadEdgeX - 1 - Layout.iconRects[20][2],
						Layout.panelRects[0][3] + 20 + j * i - 3);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[24][0], Layout.iconRects[24][1],
						Layout.iconRects[24][2], Layout.iconRects[24][3],
						this.roadEdgeX, Layout.panelRects[0][3] + 20 + j * i - 3, 2);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[24][0], Layout.iconRects[24][1],
						Layout.iconRects[24][2], Layout.iconRects[24][3],
						this.roadEdgeX - 1 - Layout.iconRects[20][2],
						Layout.panelRects[0][3] + 20 + j * i + 19, 1);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[24][0], Layout.iconRects[24][1],
						Layout.iconRects[24][2], Layout.iconRects[24][3],
						this.roadEdgeX, Layout.panelRects[0][3] + 20 + j * i + 19, 3);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[20][0], Layout.iconRects[20][1],
						Layout.iconRects[20][2], Layout.iconRects[20][3],
						this.roadEdgeX - Layout.iconRects[20][2],
						Layout.panelRects[0][3] + 20 + j * i, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[20][0], Layout.iconRects[20][1],
						Layout.iconRects[20][2], Layout.iconRects[20][3],
						this.roadEdgeX, Layout.panelRects[0][3] + 20 + j * i);
			} else {
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[24][0], Layout.iconRects[24][1],
						Layout.iconRects[24][2], Layout.iconRects[24][3],
						320 - this.roadEdgeX - 1 - Layout.iconRects[20][2],
						Layout.panelRects[0][3] + 20 + j * i - 3);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[24][0], Layout.iconRects[24][1],
						Layout.iconRects[24][2], Layout.iconRects[24][3],
						320 - this.roadEdgeX,
						Layout.panelRects[0][3] + 20 + j * i - 3, 2);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[24][0], Layout.iconRects[24][1],
						Layout.iconRects[24][2], Layout.iconRects[24][3],
						320 - this.roadEdgeX - 1 - Layout.iconRects[20][2],
						Layout.panelRects[0][3] + 20 + j * i + 19, 1);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[24][0], Layout.iconRects[24][1],
						Layout.iconRects[24][2], Layout.iconRects[24][3],
						320 - this.roadEdgeX,
						Layout.panelRects[0][3] + 20 + j * i + 19, 3);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[20][0], Layout.iconRects[20][1],
						Layout.iconRects[20][2], Layout.iconRects[20][3],
						320 - this.roadEdgeX - Layout.iconRects[20][2],
						Layout.panelRects[0][3] + 20 + j * i, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[20][0], Layout.iconRects[20][1],
						Layout.iconRects[20][2], Layout.iconRects[20][3],
						320 - this.roadEdgeX, Layout.panelRects[0][3] + 20 + j * i);
			}
			if (j % 2 == 0) {
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[25][0], Layout.iconRects[25][1],
						Layout.iconRects[25][2], Layout.iconRects[25][3],
						this.roadEdgeX - 18 - Layout.iconRects[20][2],
						Layout.panelRects[0][3] + 20 + j * i - 4);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[25][0], Layout.iconRects[25][1],
						Layout.iconRects[25][2], Layout.iconRects[25][3],
						this.roadEdgeX + Layout.iconRects[20][2] - 1,
						Layout.panelRects[0][3] + 20 + j * i - 4, 2);
			} else {
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[25][0], Layout.iconRects[25][1],
						Layout.iconRects[25][2], Layout.iconRects[25][3],
						320 - this.roadEdgeX - 18 - Layout.iconRects[20][2],
						Layout.panelRects[0][3] + 20 + j * i - 4);
				drawRegionFlip(this.graphics, menuSheet,
						Layout.iconRects[25][0], Layout.iconRects[25][1],
						Layout.iconRects[25][2], Layout.iconRects[25][3],
						320 - this.roadEdgeX + Layout.iconRects[20][2] - 1,
						Layout.panelRects[0][3] + 20 + j * i - 4, 2);
			}

			// iconRects holds two labels per menu action: entry 2a for the focused row, plus the
			// two markers from entry 26, and entry 2a+1 for the rest. menuActions needs an entry
			// for every visible slot up to listTop + visibleItems - 1, even past maxRows.
			if ((j == currentSlot - listTop) && (selectedIndex == -1)) {
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[menuActions[j + listTop] << 1][0],
						Layout.iconRects[menuActions[j + listTop] << 1][1],
						Layout.iconRects[menuActions[j + listTop] << 1][2],
						Layout.iconRects[menuActions[j + listTop] << 1][3],
						this.labelX - (Layout.iconRects[menuActions[j + listTop] << 1][2] >> 1),
						Layout.panelRects[0][3] + 20 + j * i + 1);
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[26][0], Layout.iconRects[26][1],
						Layout.iconRects[26][2], Layout.iconRects[26][3],
						this.labelX - Layout.iconRects[20][2] + 5,
						Layout.panelRects[0][3] + 20 + j * i + 5);
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[26][0], Layout.iconRects[26][1],
						Layout.iconRects[26][2], Layout.iconRects[26][3],
						this.labelX + Layout.iconRects[20][2] - 5 - Layout.iconRects[26][2],
						Layout.panelRects[0][3] + 20 + j * i + 5);
			} else if ((j != currentSlot - listTop) || (selectedIndex == -1)) {
				drawRegion(this.graphics, menuSheet,
						Layout.iconRects[(menuActions[j + listTop] << 1) + 1][0],
						Layout.iconRects[(menuActions[j + listTop] << 1) + 1][1],
						Layout.iconRects[(menuActions[j + listTop] << 1) + 1][2],
						Layout.iconRects[(menuActions[j + listTop] << 1) + 1][3],
						this.labelX - (Layout.iconRects[(menuActions[j + listTop] << 1) + 1][2] >> 1),
						Layout.panelRects[0][3] + 20 + j * i + 1);
			}
		}
	}

	/**
	 * Menu key handling. Bit 1 moves up and bit 2 moves down, with up winning if both are set.
	 * Either confirm bit (0x100 or 0x10) runs the action of currentSlot. inputFlags is always
	 * cleared on return, so one press acts once.
	 */
	private void handleInput() {
		// Title and description texts are dropped on every call, moves and confirms alike.
		if (titleText != null) {
			titleText = null;
		}

		if (descText != null) {
			descText = null;
		}

		byte previous;

		// neither of the two confirm bits (0x100, 0x10) is set: move the selection
		if (((inputFlags & 0x100) != 256) && ((inputFlags & 0x10) != 16)) {
			if ((inputFlags & 1) == 1) {
				previous = currentSlot;
				--currentSlot;
				// currentSlot is clamped to the first row, and listTop follows by one so the
				// current row stays inside the visible window.
				if (currentSlot < 0) {
					currentSlot = 0;
				}

				if (currentSlot - listTop < 0) {
					--listTop;
				}

				// Flag 256 is added only when the slot really changed, so pressing against either
				// end adds nothing.
				if (previous != currentSlot) {
					addFlags((short) 256);
				}
			} else if ((inputFlags & 2) == 2) {
				previous = currentSlot;
				++currentSlot;
				// currentSlot is clamped to the last row, maxRows - 1.
				if (currentSlot >= maxRows) {
					currentSlot = (byte) (maxRows - 1);
				}

				if (currentSlot - listTop >= visibleItems) {
					++listTop;
				}

				if (previous != currentSlot) {
					addFlags((short) 256);
				}
			}
		} else {
			// Pending key bits are cleared before dispatching, so the screen entered below starts
			// without the confirm press.
			inputFlags = 0;

			// Dispatch uses the action id of the current row, not its position. Ids outside 0..7
			// do nothing.
			switch (menuActions[currentSlot]) {
			case 0:
				enterScreen(Layout.SCREEN_START);
				break;
			case 1:
				exitRequested = true;
				if (exitRequested) {
					setScreen(menuActions[currentSlot], null);
				} else if (allDone) {
					enterScreen(Layout.SCREEN_RESULT);
				} else {
					exitRequested = true;
					enterScreen(Layout.SCREEN_RACE);
				}
				break;
			case 2:
				// The track choice and highlight are reset before screen 2 is entered, so it
				// always opens on the first track with nothing highlighted.
				lastTrack = 0;
				highlightIndex = -1;
				setScreen(2, null);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// Ids 3..7 are passed straight through as screen ids.
				setScreen(menuActions[currentSlot], null);
				break;
			default:
				break;
			}
		}

		inputFlags = 0;
	}
}
