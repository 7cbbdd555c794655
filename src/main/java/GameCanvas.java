import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Full-screen canvas that draws every frame into a fixed 320x240 back buffer, runs its own thread
 * and receives the commands of its forms. Drawing code below assumes that size: x=160 is the
 * centre line and y=240 the bottom edge.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
	private CarMidlet midlet = null;
	public Scene map = null;
	private Car[] cars = null;
	private Cursor hud = new Cursor();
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
	private short nameScrollX = 0;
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
			enterScreen(Layout.SOUND_PROMPT);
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
	private void drawLoadingScreen() {
		int fillWidth = 0;
		// One tile more than fits, so a partial last tile still reaches x=320. For example, tiles
		// 48 wide give 320/48 + 1 = 7 tiles covering 336 px. A zero tile width would throw here.
		int bgTileCount = 320 / Layout.uiSheetRects[3][2] + 1;

		for (int i = 0; i < bgTileCount; ++i) {
			drawImage(this.graphics, tileImage, i * tileImage.getWidth(), 0);
		}

		drawRegion(this.graphics, loadingSheet, Layout.loadingRects[0][0],
				Layout.loadingRects[0][1], Layout.loadingRects[0][2],
				Layout.loadingRects[0][3], 160 - Layout.loadingRects[0][2],
				200 - Layout.loadingRects[0][3]);
		// The same region mirrored and starting at x=160 forms the right half, so the frame stays
		// symmetric about the centre.
		drawRegion(this.graphics, loadingSheet, Layout.loadingRects[0][0],
				Layout.loadingRects[0][1], Layout.loadingRects[0][2],
				Layout.loadingRects[0][3], 160, 200 - Layout.loadingRects[0][3], 2);
		// filled part of the bar, in percent of its full (mirrored) width
		fillWidth = this.loadProgress * Layout.loadingRects[1][2] << 1;
		// The shift binds after the multiply, so this is progress * width * 2 / 100, and
		// multiplying first keeps the precision. For example, 50% with a 60 px half gives 3000 <<
		// 1 = 6000, and 6000 / 100 = 60 px.
		fillWidth /= 100;
		// Both bar halves are drawn whole and the clip shows only the first xpos pixels from the
		// bar start, 10 px inside the frame. At 0% nothing shows and at 100% both halves show.
		this.graphics.setClip(160 - Layout.loadingRects[0][2] + 10, 156, fillWidth,
				Layout.loadingRects[1][3]);
		drawRegion(this.graphics, loadingSheet, Layout.loadingRects[1][0],
				Layout.loadingRects[1][1], Layout.loadingRects[1][2],
				Layout.loadingRects[1][3],
				160 - Layout.loadingRects[0][2] + 10, 156);
		drawRegion(this.graphics, loadingSheet, Layout.loadingRects[1][0],
				Layout.loadingRects[1][1], Layout.loadingRects[1][2],
				Layout.loadingRects[1][3], 160, 156, 2);
		// The bar head sits at the end of the filled part: its right edge is at bar start + xpos.
		drawRegion(this.graphics, loadingSheet, Layout.loadingRects[2][0],
				Layout.loadingRects[2][1], Layout.loadingRects[2][2],
				Layout.loadingRects[2][3],
				160 - Layout.loadingRects[0][2]
						+ 10 + fillWidth - Layout.loadingRects[2][2], 158);
		// blinkPhase must stay 0 or 1. The two lamps then read rows 3+p and 4-p, swapping frames 3
		// and 4 each phase without leaving rows 3..4.
		drawRegion(this.graphics, loadingSheet,
				Layout.loadingRects[3 + blinkPhase][0],
				Layout.loadingRects[3 + blinkPhase][1],
				Layout.loadingRects[3 + blinkPhase][2],
				Layout.loadingRects[3 + blinkPhase][3],
				160 - Layout.loadingRects[0][2]
						+ 10 + fillWidth - Layout.loadingRects[2][2] + 6, 165);
		drawRegion(this.graphics, loadingSheet,
				Layout.loadingRects[4 - blinkPhase][0],
				Layout.loadingRects[4 - blinkPhase][1],
				Layout.loadingRects[4 - blinkPhase][2],
				Layout.loadingRects[4 - blinkPhase][3],
				160 - Layout.loadingRects[0][2]
						+ 10 + fillWidth - Layout.loadingRects[2][2] + 36, 165);
		// Resets the clip to the full buffer, otherwise everything drawn later would be cut to the
		// progress bar.
		this.graphics.setClip(0, 0, 320, 240);
	}

	/**
	 * Draws the scrolling menu: background, a frame built from one corner region in four
	 * orientations around x=160, edge segments, scroll arrows, and visibleItems rows starting at
	 * listTop.
	 */
	private void drawMainMenu() {
		drawImage(this.graphics, menuBackground, 0, 0);
		drawRegion(this.graphics, menuFrame, Layout.menuFrameRects[0][0],
				Layout.menuFrameRects[0][1], Layout.menuFrameRects[0][2],
				Layout.menuFrameRects[0][3], 0, 0, 2);
		drawRegion(this.graphics, menuFrame, Layout.menuFrameRects[0][0],
				Layout.menuFrameRects[0][1], Layout.menuFrameRects[0][2],
				Layout.menuFrameRects[0][3], 160, 0);
		drawRegion(this.graphics, menuFrame, Layout.menuFrameRects[0][0],
				Layout.menuFrameRects[0][1], Layout.menuFrameRects[0][2],
				Layout.menuFrameRects[0][3], 0,
				240 - Layout.menuFrameRects[0][3], 3);
		drawRegion(this.graphics, menuFrame, Layout.menuFrameRects[0][0],
				Layout.menuFrameRects[0][1], Layout.menuFrameRects[0][2],
				Layout.menuFrameRects[0][3], 160,
				240 - Layout.menuFrameRects[0][3], 1);

		int i;

		// barWidth edge segments grow from the top corners downward and from the bottom corners
		// upward, on both halves.
		for (i = 0; i < barWidth; ++i) {
			drawRegion(this.graphics, menuFrame, Layout.menuFrameRects[1][0],
					Layout.menuFrameRects[1][1], Layout.menuFrameRects[1][2],
					Layout.menuFrameRects[1][3], 0,
					Layout.menuFrameRects[0][3] + i
							* Layout.menuFrameRects[1][3], 2);
			drawRegion(this.graphics, menuFrame, Layout.menuFrameRects[1][0],
					Layout.menuFrameRects[1][1], Layout.menuFrameRects[1][2],
					Layout.menuFrameRects[1][3], 160,
					Layout.menuFrameRects[0][3] + i
							* Layout.menuFrameRects[1][3]);
			drawRegion(this.graphics, menuFrame, Layout.menuFrameRects[1][0],
					Layout.menuFrameRects[1][1], Layout.menuFrameRects[1][2],
					Layout.menuFrameRects[1][3], 0,
					240 - Layout.menuFrameRects[0][3] - (i + 1)
							* Layout.menuFrameRects[1][3], 2);
			drawRegion(this.graphics, menuFrame, Layout.menuFrameRects[1][0],
					Layout.menuFrameRects[1][1], Layout.menuFrameRects[1][2],
					Layout.menuFrameRects[1][3], 160,
					240 - Layout.menuFrameRects[0][3] - (i + 1)
							* Layout.menuFrameRects[1][3]);
		}

		// height of one menu row
		i = 240 - (Layout.menuFrameRects[0][3] << 1) - 20;
		i /= visibleItems;
		// The up arrow is shown only while rows are scrolled off above.
		if (listTop > 0) {
			drawRegion(this.graphics, menuSheet, Layout.menuRects[27][0],
					Layout.menuRects[27][1], Layout.menuRects[27][2],
					Layout.menuRects[27][3], 160,
					Layout.menuFrameRects[0][3] + 3);
		}

		// The down arrow is shown only while rows remain below the visible window.
		if (listTop + visibleItems < maxRows) {
			drawRegion(this.graphics, menuSheet, Layout.menuRects[27][0],
					Layout.menuRects[27][1], Layout.menuRects[27][2],
					Layout.menuRects[27][3], 160,
					240 - Layout.menuFrameRects[0][3] - 3
							- Layout.menuRects[27][3], 1);
		}

		int j;

		// No rows are drawn while roadEdgeX is 0.
		for (j = 0; j < visibleItems && this.roadEdgeX != 0; ++j) {
			// The selected row is highlighted with menuRects 21..23 when carSkin is 1..3, and with
			// the default entry 20 otherwise.
			if ((this.selectedIndex != -1) && (j == currentSlot - listTop)) {
				if ((carSkin > 0) && (carSkin < 4)) {
					drawRegion(this.graphics, menuSheet,
							Layout.menuRects[20 + carSkin][0],
							Layout.menuRects[20 + carSkin][1],
							Layout.menuRects[20 + carSkin][2],
							Layout.menuRects[20 + carSkin][3],
							this.roadEdgeX - Layout.menuRects[20 + carSkin][2],
							Layout.menuFrameRects[0][3] + 20 + j * i, 2);
					drawRegion(this.graphics, menuSheet,
							Layout.menuRects[20 + carSkin][0],
							Layout.menuRects[20 + carSkin][1],
							Layout.menuRects[20 + carSkin][2],
							Layout.menuRects[20 + carSkin][3],
							this.roadEdgeX, Layout.menuFrameRects[0][3] + 20 + j * i);
				} else {
					drawRegion(this.graphics, menuSheet,
							Layout.menuRects[20][0],
							Layout.menuRects[20][1],
							Layout.menuRects[20][2],
							Layout.menuRects[20][3],
							this.roadEdgeX - Layout.menuRects[20][2],
							Layout.menuFrameRects[0][3] + 20 + j * i, 2);
					drawRegion(this.graphics, menuSheet,
							Layout.menuRects[20][0],
							Layout.menuRects[20][1],
							Layout.menuRects[20][2],
							Layout.menuRects[20][3],
							this.roadEdgeX, Layout.menuFrameRects[0][3] + 20 + j * i);
				}
			} else if (j % 2 == 0) {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						this.roadEdgeX - 1 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i - 3);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						this.roadEdgeX, Layout.menuFrameRects[0][3] + 20 + j * i - 3, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						this.roadEdgeX - 1 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i + 19, 1);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						this.roadEdgeX, Layout.menuFrameRects[0][3] + 20 + j * i + 19, 3);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[20][0], Layout.menuRects[20][1],
						Layout.menuRects[20][2], Layout.menuRects[20][3],
						this.roadEdgeX - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[20][0], Layout.menuRects[20][1],
						Layout.menuRects[20][2], Layout.menuRects[20][3],
						this.roadEdgeX, Layout.menuFrameRects[0][3] + 20 + j * i);
			} else {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						320 - this.roadEdgeX - 1 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i - 3);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						320 - this.roadEdgeX,
						Layout.menuFrameRects[0][3] + 20 + j * i - 3, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						320 - this.roadEdgeX - 1 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i + 19, 1);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						320 - this.roadEdgeX,
						Layout.menuFrameRects[0][3] + 20 + j * i + 19, 3);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[20][0], Layout.menuRects[20][1],
						Layout.menuRects[20][2], Layout.menuRects[20][3],
						320 - this.roadEdgeX - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[20][0], Layout.menuRects[20][1],
						Layout.menuRects[20][2], Layout.menuRects[20][3],
						320 - this.roadEdgeX, Layout.menuFrameRects[0][3] + 20 + j * i);
			}
			if (j % 2 == 0) {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[25][0], Layout.menuRects[25][1],
						Layout.menuRects[25][2], Layout.menuRects[25][3],
						this.roadEdgeX - 18 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i - 4);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[25][0], Layout.menuRects[25][1],
						Layout.menuRects[25][2], Layout.menuRects[25][3],
						this.roadEdgeX + Layout.menuRects[20][2] - 1,
						Layout.menuFrameRects[0][3] + 20 + j * i - 4, 2);
			} else {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[25][0], Layout.menuRects[25][1],
						Layout.menuRects[25][2], Layout.menuRects[25][3],
						320 - this.roadEdgeX - 18 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i - 4);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[25][0], Layout.menuRects[25][1],
						Layout.menuRects[25][2], Layout.menuRects[25][3],
						320 - this.roadEdgeX + Layout.menuRects[20][2] - 1,
						Layout.menuFrameRects[0][3] + 20 + j * i - 4, 2);
			}

			// menuRects holds two labels per menu action: entry 2a for the focused row, plus the
			// two markers from entry 26, and entry 2a+1 for the rest. menuActions needs an entry
			// for every visible slot up to listTop + visibleItems - 1, even past maxRows.
			if ((j == currentSlot - listTop) && (selectedIndex == -1)) {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[menuActions[j + listTop] << 1][0],
						Layout.menuRects[menuActions[j + listTop] << 1][1],
						Layout.menuRects[menuActions[j + listTop] << 1][2],
						Layout.menuRects[menuActions[j + listTop] << 1][3],
						this.labelX - (Layout.menuRects[menuActions[j + listTop] << 1][2] >> 1),
						Layout.menuFrameRects[0][3] + 20 + j * i + 1);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[26][0], Layout.menuRects[26][1],
						Layout.menuRects[26][2], Layout.menuRects[26][3],
						this.labelX - Layout.menuRects[20][2] + 5,
						Layout.menuFrameRects[0][3] + 20 + j * i + 5);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[26][0], Layout.menuRects[26][1],
						Layout.menuRects[26][2], Layout.menuRects[26][3],
						this.labelX + Layout.menuRects[20][2] - 5 - Layout.menuRects[26][2],
						Layout.menuFrameRects[0][3] + 20 + j * i + 5);
			} else if ((j != currentSlot - listTop) || (selectedIndex == -1)) {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[(menuActions[j + listTop] << 1) + 1][0],
						Layout.menuRects[(menuActions[j + listTop] << 1) + 1][1],
						Layout.menuRects[(menuActions[j + listTop] << 1) + 1][2],
						Layout.menuRects[(menuActions[j + listTop] << 1) + 1][3],
						this.labelX - (Layout.menuRects[(menuActions[j + listTop] << 1) + 1][2] >> 1),
						Layout.menuFrameRects[0][3] + 20 + j * i + 1);
			}
		}
	}

	/**
	 * Menu key handling. Bit 1 moves up and bit 2 moves down, with up winning if both are set.
	 * Either confirm bit (0x100 or 0x10) runs the action of currentSlot. inputFlags is always
	 * cleared on return, so one press acts once.
	 */
	private void updateMainMenu() {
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
				enterScreen(Layout.QUICK_RACE_SETUP);
				break;
			case 1:
				// A career entered once before asks continue / new game (dialog 1). Either way in
				// without it marks the career as entered: New game clears the mark, and a seen story
				// (allDone) would otherwise never set it again.
				if (exitRequested) {
					openDialog(menuActions[currentSlot], null);
				} else if (allDone) {
					exitRequested = true;
					enterScreen(Layout.CAREER);
				} else {
					exitRequested = true;
					enterScreen(Layout.STORY);
				}
				break;
			case 2:
				// The track choice and highlight are reset before screen 2 is entered, so it
				// always opens on the first track with nothing highlighted.
				lastTrack = 0;
				highlightIndex = -1;
				openDialog(2, null);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				// Ids 3..7 are passed straight through as screen ids.
				openDialog(menuActions[currentSlot], null);
				break;
			default:
				break;
			}
		}

		inputFlags = 0;
	}


	// Prepares the dialog box for the given screen: its texts, options, size and centred position.
	private void openDialog(int screen, String text)
	{
		screenId = screen;
		dirtyFlags |= 4;
		labelWidth = 0;
		startTime2 = 0L;
		// Each image loads once on first use and is kept for later screens.
		if(rectImage == null)
			rectImage = loadImage("/res/rect.png");
		if(selectEnemyImage == null)
			selectEnemyImage = loadImage("/res/selectenemy.png");
		switch(screen)
		{
		case 15: // '\017'
			message = text;
			lines = null;
			// The box grows with the message, 30 pixels wider than the text. Both font and text
			// must be non-null here or stringWidth cannot run.
			boxWidth = (short)(font.stringWidth(text) + 30);
			boxHeight = (short)(2 * lineHeight);
			titleText = null;
			descText = Layout.LABEL_BACK;
			break;

		case 4: // '\004'
			message = Layout.toggleQuestion;
			lines = new String[2];
			lines[0] = Layout.labelOn;
			lines[1] = Layout.labelOff;
			titleText = Layout.LABEL_OK;
			descText = Layout.LABEL_BACK;
			// Preselects the option that matches the current state: index 0 (On) when dirty is
			// set, 1 (Off) otherwise. Every other screen keeps the 0 set above.
			labelWidth = dirty ? 0 : 1;
			boxWidth = 150;
			boxHeight = (short)(4 * lineHeight);
			break;

		case 5: // '\005'
			message = null;
			lines = null;
			titleText = null;
			descText = Layout.LABEL_BACK;
			boxWidth = 320;
			boxHeight = 190;
			bumpFrames = 0;
			rollFrames = 0;
			break;

		case 26: // '\032'
			message = text;
			lines = null;
			titleText = null;
			descText = null;
			boxWidth = 160;
			boxHeight = (short)(9 * lineHeight + 4);
			bumpFrames = 0;
			rollFrames = 0;
			// Records when this screen opened. Screens 5 and 26 also restart both frame counters.
			startTime = System.currentTimeMillis();
			break;

		case 10: // '\n'
			message = null;
			lines = new String[2];
			lines[0] = Layout.labelContinueRace;
			lines[1] = Layout.labelQuitGame;
			boxWidth = 200;
			boxHeight = (short)(3 * lineHeight);
			titleText = Layout.LABEL_OK;
			descText = null;
			break;

		case 3: // '\003'
			message = null;
			lines = Layout.shopMenuItems;
			boxWidth = 200;
			boxHeight = (short)(4 * lineHeight);
			titleText = Layout.LABEL_OK;
			descText = Layout.LABEL_BACK;
			break;

		case 29: // '\035'
			message = Layout.resetQuestion;
			lines = new String[2];
			lines[0] = Layout.LABEL_YES;
			lines[1] = Layout.LABEL_NO;
			boxWidth = 200;
			boxHeight = (short)(8 * lineHeight + 4);
			titleText = null;
			descText = null;
			break;

		case 7: // '\007'
			message = Layout.exitQuestion;
			lines = new String[2];
			lines[0] = Layout.LABEL_YES;
			lines[1] = Layout.LABEL_NO;
			titleText = Layout.LABEL_OK;
			descText = Layout.LABEL_BACK;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight);
			break;

		case 13: // '\r'
		case 14: // '\016'
			lines = new String[2];
			lines[0] = Layout.labelRetry;
			lines[1] = Layout.labelContinue;
			// Screens 13 and 14 share options and size; only the message differs.
			if(screen == 14)
				message = Layout.gameOverText;
			else
				message = Layout.finishText;
			boxWidth = 200;
			boxHeight = (short)(5 * lineHeight);
			titleText = Layout.LABEL_OK;
			descText = null;
			break;

		case 27: // '\033'
			message = Layout.mainMenuQuestion;
			lines = new String[2];
			lines[0] = Layout.LABEL_YES;
			lines[1] = Layout.LABEL_NO;
			titleText = Layout.LABEL_OK;
			descText = Layout.LABEL_BACK;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight);
			break;

		case 1: // '\001'
			message = null;
			lines = new String[2];
			lines[0] = Layout.labelResume;
			lines[1] = Layout.labelStartNewGame;
			boxWidth = 150;
			boxHeight = (short)(2 * lineHeight + 4);
			titleText = null;
			descText = null;
			break;

		case 2: // '\002'
			message = Layout.recordsMessage;
			lines = null;
			titleText = null;
			// The records show no back label in a race, where confirm goes on to the rewards.
			descText = screenState != Layout.RACE ? Layout.LABEL_BACK : null;
			boxWidth = 320;
			boxHeight = 190;
			break;

		case 6: // '\006'
			message = null;
			lines = null;
			titleText = null;
			descText = Layout.LABEL_BACK;
			boxWidth = 320;
			boxHeight = 190;
			break;

		case 11: // '\013'
			message = null;
			lines = new String[5];
			lines[0] = Layout.labelEnterRace;
			lines[1] = Layout.labelChallengeMode;
			lines[2] = Layout.labelPartsShop;
			// The quit entry reuses the third main menu label so both menus read the same.
			lines[3] = Layout.shopMenuItems[2];
			lines[4] = Layout.LABEL_BACK;
			boxWidth = 100;
			boxHeight = (short)(6 * lineHeight);
			titleText = Layout.LABEL_OK;
			descText = null;
			break;

		case 18: // '\022'
			message = Layout.fitAllQuestion;
			lines = new String[2];
			lines[0] = Layout.LABEL_YES;
			lines[1] = Layout.LABEL_NO;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight + 4);
			titleText = Layout.LABEL_OK;
			descText = Layout.LABEL_BACK;
			break;

		// Screens 20 to 25 do not assign titleText or descText, so they keep whatever the
		// previously prepared screen left there.
		case 20: // '\024'
			message = text;
			lines = null;
			boxWidth = 120;
			boxHeight = (short)(5 * lineHeight + 4);
			break;

		case 21: // '\025'
			message = null;
			lines = new String[4];
			lines[0] = Layout.labelResume;
			lines[1] = Layout.pauseMenuItems[0];
			lines[2] = Layout.pauseMenuItems[1];
			lines[3] = Layout.pauseMenuItems[6];
			boxHeight = (short)(5 * lineHeight + 4);
			boxWidth = 150;
			break;

		case 23: // '\027'
			message = text;
			lines = new String[2];
			lines[0] = Layout.LABEL_YES;
			lines[1] = Layout.LABEL_NO;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight + 4);
			break;

		case 24: // '\030'
			message = text;
			lines = new String[3];
			lines[0] = Layout.choiceLabels[0];
			lines[1] = Layout.choiceLabels[1];
			lines[2] = Layout.choiceLabels[2];
			boxWidth = 150;
			boxHeight = (short)(3 * lineHeight + 4);
			break;

		case 25: // '\031'
			message = text;
			lines = new String[2];
			lines[0] = Layout.LABEL_YES;
			lines[1] = Layout.answerLabels[1];
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight + 4);
			break;

		case 28: // '\034'
			message = Layout.exitQuestion;
			lines = new String[2];
			lines[0] = Layout.LABEL_YES;
			lines[1] = Layout.LABEL_NO;
			titleText = Layout.LABEL_OK;
			descText = Layout.LABEL_BACK;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight);
			break;

		case 22: // '\026'
			message = text;
			lines = new String[2];
			lines[0] = Layout.LABEL_YES;
			lines[1] = Layout.LABEL_NO;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight + 4);
			break;

		// An unknown screen keeps the previous texts and size, yet the cursor, counter and
		// centring below are still reset and recomputed.
		default:
			break;
		}
		// Every screen opens with the cursor and crash counter at zero.
		cursorX = 0;
		crashFrames = 0;
		// These run after the switch so they use the size just chosen. Each is a tile count: the
		// division plus one lets a partial last tile still reach the edge, so with a tile step of
		// 16 a width of 150 gives 10. The divisor must not be zero, and the byte cast wraps counts
		// above 127.
		animStep = (byte)(boxWidth / Layout.frameRects[1][3] + 1);
		maxValue = (byte)(boxHeight / Layout.frameRects[3][3] + 1);
		// Left offset that centres the box on a 320-pixel-wide screen. Subtraction binds before
		// the shift, so a width of 150 gives (320 - 150) >> 1 = 85.
		fadeAlpha = (short)(320 - boxWidth >> 1);
		// Same centring on a 240-pixel height: a 190-pixel box gives (240 - 190) >> 1 = 25.
		glowAlpha = (short)(240 - boxHeight >> 1);
		// Flags are raised only after every field above is set.
		addFlags((short)512);
	}


	private void drawDialog() {
		graphics.setColor(1514012);
		// Fills the area behind the frame: the tiles' origin moved in by 6 px, and 32 px plus one
		// tile per step in each direction.
		graphics.fillRect(((320 - this.cursorX * Layout.frameRects[1][2]) >> 1) - Layout.frameRects[0][2] + 6,
				((240 - this.crashFrames * Layout.frameRects[3][3]) >> 1) - Layout.frameRects[0][3] + 6,
				32 + (this.cursorX * Layout.frameRects[1][2]),
				34 + (this.crashFrames * Layout.frameRects[3][3]));
		int i;
		// Draw both rows of squares at the same time
		if (this.cursorX % 2 == 0) {
			for (i = 0; i < this.cursorX + 2; ++i) {
				if (i % 2 == 0) {
					// Even i places a tile left of centre and odd i places one right of it. For
					// example, i = 0 draws at 160 - w, i = 1 at 160, i = 2 at 160 - 2w.
					drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 - ((i / 2 + 1) * Layout.frameRects[1][2]), ((240 - (this.crashFrames * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
					drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 - ((i / 2 + 1) * Layout.frameRects[1][2]), (240 + (this.crashFrames * Layout.frameRects[3][3])) >> 1);
				} else {
					drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 + (i / 2 * Layout.frameRects[1][2]), ((240 - (this.crashFrames * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
					drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 + (i / 2 * Layout.frameRects[1][2]), (240 + (this.crashFrames * Layout.frameRects[3][3])) >> 1);
				}
			}
		} else {
			// Centre tile for an odd count. Its left edge is half a tile width left of x 160.
			drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 - (Layout.frameRects[1][2] / 2), ((240 - (this.crashFrames * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
			drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 - (Layout.frameRects[1][2] / 2), (240 + (this.crashFrames * Layout.frameRects[3][3])) >> 1);
			for (i = 1; i < this.cursorX + 2; ++i) {
				if ((i - 1) % 2 == 0) {
					drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 - (Layout.frameRects[1][2] / 2) - (((i + 1) / 2) * Layout.frameRects[1][2]), ((240 - (this.crashFrames * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
					drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 - (Layout.frameRects[1][2] / 2) - (((i + 1) / 2) * Layout.frameRects[1][2]), (240 + (this.crashFrames * Layout.frameRects[3][3])) >> 1);
				} else {
					drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 + (Layout.frameRects[1][2] / 2) + (((i - 1) / 2) * Layout.frameRects[1][2]), ((240 - (this.crashFrames * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
					drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 + (Layout.frameRects[1][2] / 2) + (((i - 1) / 2) * Layout.frameRects[1][2]), (240 + (this.crashFrames * Layout.frameRects[3][3])) >> 1);
				}
			}
		}
		// Draw columns at the same time
		if (this.crashFrames % 2 == 0) {
			for (i = 0; i < this.crashFrames + 2; ++i) {
				if (i % 2 == 0) {
					drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.cursorX * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], 120 - ((i / 2 + 1) * Layout.frameRects[3][3]));
					drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.cursorX * Layout.frameRects[1][2])) >> 1, 120 - ((i / 2 + 1) * Layout.frameRects[3][3]));
				} else {
					drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.cursorX * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], 120 + (i / 2 * Layout.frameRects[3][3]));
					drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.cursorX * Layout.frameRects[1][2])) >> 1, 120 + (i / 2 * Layout.frameRects[3][3]));
				}
			}
		} else {
			drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.cursorX * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], (240 - Layout.frameRects[3][3]) >> 1);
			drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.cursorX * Layout.frameRects[1][2])) >> 1, (240 - Layout.frameRects[3][3]) >> 1);
			for (i = 1; i < this.crashFrames + 2; ++i) {
				if ((i - 1) % 2 == 0) {
					drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.cursorX * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], ((240 - Layout.frameRects[3][3]) >> 1) - (((i + 1) / 2) * Layout.frameRects[3][3]));
					drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.cursorX * Layout.frameRects[1][2])) >> 1, ((240 - Layout.frameRects[3][3]) >> 1) - (((i + 1) / 2) * Layout.frameRects[3][3]));
				} else {
					drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.cursorX * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], ((240 - Layout.frameRects[3][3]) >> 1) + (((i - 1) / 2) * Layout.frameRects[3][3]));
					drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.cursorX * Layout.frameRects[1][2])) >> 1, ((240 - Layout.frameRects[3][3]) >> 1) + (((i - 1) / 2) * Layout.frameRects[3][3]));
				}
			}
		}
		// Corners
		drawSprite(graphics, rectImage, Layout.frameRects[0][0], Layout.frameRects[0][1], Layout.frameRects[0][2], Layout.frameRects[0][3], ((320 - (this.cursorX * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], ((240 - (this.crashFrames * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
		drawSprite(graphics, rectImage, Layout.frameRects[2][0], Layout.frameRects[2][1], Layout.frameRects[2][2], Layout.frameRects[2][3], (320 + (this.cursorX * Layout.frameRects[1][2])) >> 1, ((240 - (this.crashFrames * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
		drawSprite(graphics, rectImage, Layout.frameRects[4][0], Layout.frameRects[4][1], Layout.frameRects[4][2], Layout.frameRects[4][3], ((320 - (this.cursorX * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], (240 + (this.crashFrames * Layout.frameRects[3][3])) >> 1);
		drawSprite(graphics, rectImage, Layout.frameRects[6][0], Layout.frameRects[6][1], Layout.frameRects[6][2], Layout.frameRects[6][3], (320 + (this.cursorX * Layout.frameRects[1][2])) >> 1, (240 + (this.crashFrames * Layout.frameRects[3][3])) >> 1);
		// Draw the main dialog text (if animStep is equal to cursorX)
		if (this.animStep == this.cursorX) {
			int y;
			// Credits lines
			if (this.screenId == 6) {
				y = 40;
				for (i = 0; i < Layout.creditLines.length; ++i) {
					// Every text is drawn twice, first in the shadow colour and then in the text
					// colour 1 px right and down. Swapping the order would put the shadow on top.
					drawText(Layout.creditLines[i], graphics, Layout.textShadowColor, (320 - font.stringWidth(Layout.creditLines[i])) >> 1, y);
					drawText(Layout.creditLines[i], graphics, Layout.textColor, ((320 - font.stringWidth(Layout.creditLines[i])) >> 1) + 1, y + 1);
					y += 30;
				}
				return;
			}
			if (this.screenId == 2) {
				i = 0;
				drawText(Layout.recordsTitle, graphics, Layout.textShadowColor, (320 - font.stringWidth(Layout.recordsTitle)) >> 1, 20);
				drawText(Layout.recordsTitle, graphics, Layout.textColor, ((320 - font.stringWidth(Layout.recordsTitle)) >> 1) + 1, 21);
				y = 20 + this.lineHeight + 12;
				// Selection box with arrows on both sides
				graphics.setColor(Layout.textColor);
				graphics.drawRect(110, y, 100, 34);
				graphics.drawRect(112, y + 2, 96, 30);
				graphics.drawLine(20, y - 5, 300, y - 5);
				// The arrows sit arrowGap/2 px outside the selection box on each side, so changing
				// arrowGap moves them apart or together.
				drawSprite(graphics, selectEnemyImage, Layout.selectArrowRects[0][0], Layout.selectArrowRects[0][1], Layout.selectArrowRects[0][2], Layout.selectArrowRects[0][3], 100 - Layout.selectArrowRects[0][2] - (this.arrowGap / 2), y + 10);
				drawSprite(graphics, selectEnemyImage, Layout.selectArrowRects[1][0], Layout.selectArrowRects[1][1], Layout.selectArrowRects[1][2], Layout.selectArrowRects[1][3], 100 + 120 + (this.arrowGap / 2), y + 10);
				y += 10;
				drawSprite(graphics, arrowImage2, Layout.trackNameRects[this.lastTrack][0], Layout.trackNameRects[this.lastTrack][1], Layout.trackNameRects[this.lastTrack][2], Layout.trackNameRects[this.lastTrack][3], (320 - Layout.trackNameRects[this.lastTrack][2]) >> 1, y);
				// The step uses icon 0's height for every track. The rows below stay in place only
				// while all track icons are that tall.
				y += Layout.trackNameRects[0][3] + 21;
				graphics.drawLine(20, y - 5, 300, y - 5);
				// Column headers
				drawText(Layout.recordsHeaders[0], graphics, Layout.textShadowColor, 80 - ((font.stringWidth(Layout.recordsHeaders[0])) >> 1), y);
				drawText(Layout.recordsHeaders[0], graphics, Layout.textColor, 81 - ((font.stringWidth(Layout.recordsHeaders[0])) >> 1), y + 1);
				drawText(Layout.recordsHeaders[1], graphics, Layout.textShadowColor, 160 - ((font.stringWidth(Layout.recordsHeaders[1])) >> 1), y);
				drawText(Layout.recordsHeaders[1], graphics, Layout.textColor, 161 - ((font.stringWidth(Layout.recordsHeaders[1])) >> 1), y + 1);
				drawText(Layout.recordsHeaders[2], graphics, Layout.textShadowColor, 240 - ((font.stringWidth(Layout.recordsHeaders[2])) >> 1), y);
				drawText(Layout.recordsHeaders[2], graphics, Layout.textColor, 241 - ((font.stringWidth(Layout.recordsHeaders[2])) >> 1), y + 1);

				y += this.lineHeight + 8;
				i = 0;
				// Spreads five rows evenly between y and 220. If a track held more than five
				// times, the extra rows would fall below 220.
				int lineSpacing = (220 - y) / 5;
				for (int i2 = 0; i2 < this.bestTimes[this.lastTrack].length; ++i2) {
					// Highlight the player's newly inserted score
					if (this.highlightIndex == i2 && this.map.mode == this.lastTrack) {
						graphics.setColor(5723991);
						graphics.fillRect(20, y + i2 * lineSpacing - 4, 280, 14);
					}
					// The first column is the 1-based rank.
					this.drawScoreOrDash(graphics, 80, y + i2 * lineSpacing, i2 + 1);
					// Draw minutes, seconds, centiseconds
					if (this.bestTimes[this.lastTrack][i2] == -1) {
						this.drawScoreOrDash(graphics, 185, y + i2 * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 178, y + i2 * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 171, y + i2 * lineSpacing, -1);
						this.drawScoreOrDash(graphics, 164, y + i2 * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 157, y + i2 * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 150, y + i2 * lineSpacing, -1);
						this.drawScoreOrDash(graphics, 143, y + i2 * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 136, y + i2 * lineSpacing, 0);
						drawText(Layout.noRecordText, graphics, Layout.textShadowColor, 240, y + i2 * lineSpacing);
						drawText(Layout.noRecordText, graphics, Layout.textColor, 241, y + i2 * lineSpacing + 1);
						continue;
					}
					// Times are in hundredths of a second, and 6000 is one minute. The digits are
					// drawn right to left, 7 px apart, with -1 in the two separator slots. For
					// example, 12345 gives minutes 02, seconds 345/100 = 03 and hundredths 45.
					this.drawScoreOrDash(graphics, 185, y + i2 * lineSpacing, this.bestTimes[this.lastTrack][i2] % 100 % 10);
					this.drawScoreOrDash(graphics, 178, y + i2 * lineSpacing, this.bestTimes[this.lastTrack][i2] % 100 / 10);
					this.drawScoreOrDash(graphics, 171, y + i2 * lineSpacing, -1);
					this.drawScoreOrDash(graphics, 164, y + i2 * lineSpacing, this.bestTimes[this.lastTrack][i2] % 6000 / 100 % 10);
					this.drawScoreOrDash(graphics, 157, y + i2 * lineSpacing, this.bestTimes[this.lastTrack][i2] % 6000 / 100 / 10);
					this.drawScoreOrDash(graphics, 150, y + i2 * lineSpacing, -1);
					this.drawScoreOrDash(graphics, 143, y + i2 * lineSpacing, this.bestTimes[this.lastTrack][i2] / 6000 % 10);
					this.drawScoreOrDash(graphics, 136, y + i2 * lineSpacing, this.bestTimes[this.lastTrack][i2] / 6000 / 10);
					// Player name
					drawText(this.highScoreNames[this.lastTrack][i2], graphics, Layout.textShadowColor, 240 - ((font.stringWidth(this.highScoreNames[this.lastTrack][i2])) >> 1), y + i2 * lineSpacing);
					drawText(this.highScoreNames[this.lastTrack][i2], graphics, Layout.textColor, 241 - ((font.stringWidth(this.highScoreNames[this.lastTrack][i2])) >> 1), y + i2 * lineSpacing + 1);
				}
				return;
			}
			if (this.screenId == 5) {
				i = 0;
				drawText(Layout.helpTitle, graphics, Layout.textShadowColor, (320 - font.stringWidth(Layout.helpTitle)) >> 1, 20);
				drawText(Layout.helpTitle, graphics, Layout.textColor, ((320 - font.stringWidth(Layout.helpTitle)) >> 1) + 1, 21);
				y = 20 + this.lineHeight + 12;
				// Selection box with arrows on both sides
				graphics.setColor(Layout.textColor);
				graphics.drawRect(110, y, 100, 34);
				graphics.drawRect(112, y + 2, 96, 30);
				graphics.drawLine(20, y - 5, 300, y - 5);
				drawSprite(graphics, selectEnemyImage, Layout.selectArrowRects[0][0], Layout.selectArrowRects[0][1], Layout.selectArrowRects[0][2], Layout.selectArrowRects[0][3], 100 - Layout.selectArrowRects[0][2] - (this.arrowGap / 2), y + 10);
				drawSprite(graphics, selectEnemyImage, Layout.selectArrowRects[1][0], Layout.selectArrowRects[1][1], Layout.selectArrowRects[1][2], Layout.selectArrowRects[1][3], 100 + 120 + (this.arrowGap / 2), y + 10);
				y += 10;
				// Track image
				drawSprite(graphics, gaugeImage, Layout.helpHeaderRects[this.rollFrames][0], Layout.helpHeaderRects[this.rollFrames][1], Layout.helpHeaderRects[this.rollFrames][2], Layout.helpHeaderRects[this.rollFrames][3], (320 - Layout.helpHeaderRects[this.rollFrames][2]) >> 1, y);
				y += Layout.helpHeaderRects[this.rollFrames][3] + 21;
				graphics.drawLine(20, y - 5, 300, y - 5);
				int x = 114;
				int lineLimit;
				// This is how many lines of lineHeight + 1 px fit in 106 px. For example,
				// lineHeight 13 gives 106 / 14 = 7. The value is capped at length, so a short
				// page shows all its lines.
				if ((lineLimit = 106 / (this.lineHeight + 1)) >= this.menuTexts[this.rollFrames].length) {
					lineLimit = this.menuTexts[this.rollFrames].length;
				}
				// Scroll indicators above and below the text
				if (this.bumpFrames != 0) {
					drawSprite(graphics, dividerImage, 0, 0, dividerImage.getWidth(), dividerImage.getHeight() >> 1, (320 - dividerImage.getWidth()) >> 1, 104);
				}
				if (this.bumpFrames + lineLimit < this.menuTexts[this.rollFrames].length) {
					drawSprite(graphics, dividerImage, 0, dividerImage.getHeight() >> 1, dividerImage.getWidth(), dividerImage.getHeight() >> 1, (320 - dividerImage.getWidth()) >> 1, 220);
				}
				// Draw the messages shown in the track details screen
				for (i = this.bumpFrames; i < this.bumpFrames + lineLimit; ++i) {
					if (this.menuTexts[this.rollFrames][i] != null) {
						// '@' followed by a digit selects an icon row of the sheet
						if (this.menuTexts[this.rollFrames][i].charAt(0) == '@') {
							drawSprite(graphics, this.barSheet, 0, (this.menuTexts[this.rollFrames][i].charAt(1) - '0') * (this.barSheet.getHeight() / 8), this.barSheet.getWidth() >> 1, this.barSheet.getHeight() / 8, (320 - (this.barSheet.getWidth() >> 1)) >> 1, x + 10);
						} else {
							drawText(this.menuTexts[this.rollFrames][i], graphics, Layout.textShadowColor, 20, x);
							drawText(this.menuTexts[this.rollFrames][i], graphics, Layout.textColor, 21, x + 1);
						}
					}
					// Here x carries the vertical position of each line, starting at 114.
					x += this.lineHeight + 1;
				}
				return;
			}
			if (this.screenId == 26) {
				// On this screen the message must be non-null and non-empty. Without '@', it is
				// drawn as one line two line heights below the box top.
				if (this.message.charAt(0) != '@') {
					y = this.glowAlpha + (this.lineHeight << 1) + 5;
					int x = this.fadeAlpha + 15;
					drawText(this.message, graphics, Layout.textShadowColor, x, y);
					drawText(this.message, graphics, Layout.textColor, x + 1, y + 1);
					return;
				}
				// fadeAlpha and glowAlpha act as the box's left and top coordinates throughout the
				// dialog code.
				y = this.glowAlpha + 5;
				drawSprite(graphics, this.barSheet, 0, (this.message.charAt(1) - '0') * (this.barSheet.getHeight() / 8), this.barSheet.getWidth() >> 1, this.barSheet.getHeight() / 8, (320 - (this.barSheet.getWidth() >> 1)) >> 1, y);
				y += this.barSheet.getHeight() / 8 + 3;
				int x = this.fadeAlpha + 15;
				// Draw the text after the icon character by character, wrapping at the box edge
				for (int i2 = 3; i2 < this.message.length(); ++i2) {
					// A newline moves down two lines, which leaves a blank line, and returns to
					// the left margin.
					if (this.message.charAt(i2) == '\n') {
						x = this.fadeAlpha + 15;
						y += this.lineHeight + 1;
						y += this.lineHeight + 1;
					} else {
						graphics.setColor(Layout.textShadowColor);
						drawSubstring(this.message, graphics, i2, 1,
								x, y);
						graphics.setColor(Layout.textColor);
						drawSubstring(this.message, graphics, i2, 1,
								x + 1, y + 1);
						// Each character advances by charWidth. It wraps once x passes 25 px
						// short of the box's right edge, which matches the 15 px left margin plus
						// the drawn character width.
						if ((x += this.charWidth) > this.fadeAlpha + this.boxWidth - 25) {
							x = this.fadeAlpha + 15;
							y += this.lineHeight + 1;
						}
					}
				}
				return;
			} else if (this.screenId == 15) {
				// A single centred line, so the message must be non-null here.
				drawText(this.message, graphics, Layout.textShadowColor, (320 - font.stringWidth(this.message)) >> 1, (240 - this.lineHeight) >> 1);
				drawText(this.message, graphics, Layout.textColor, ((320 - font.stringWidth(this.message)) >> 1) + 1, ((240 - this.lineHeight) >> 1) + 1);
				return;
			}

			// Options are laid out from the bottom of the box upward, so the last option is the
			// lowest.
			y = this.glowAlpha + this.boxHeight - 2 - this.lineHeight;
			// Draw the option lines from the bottom up, with arrows around the selected one
			if (this.lines != null) {
				for (i = this.lines.length - 1; i >= 0; --i) {
					int x = (320 - font.stringWidth(this.lines[i])) >> 1;
					// The option shadow sits 1 px up and left, the reverse of the other texts.
					drawText(this.lines[i], graphics, Layout.textShadowColor, x - 1, y - 1);
					drawText(this.lines[i], graphics, Layout.textColor, x, y);
					// labelWidth is compared with the option index, so it marks the selected
					// option that gets the arrows.
					if (i == this.labelWidth) {
						drawSprite(graphics, selectEnemyImage, Layout.selectArrowRects[0][0], Layout.selectArrowRects[0][1], Layout.selectArrowRects[0][2], Layout.selectArrowRects[0][3], x - 10 - Layout.selectArrowRects[0][2], y);
						drawSprite(graphics, selectEnemyImage, Layout.selectArrowRects[1][0], Layout.selectArrowRects[1][1], Layout.selectArrowRects[1][2], Layout.selectArrowRects[1][3], x + font.stringWidth(this.lines[i]) + 10, y);
					}
					y -= this.lineHeight + 3;
				}
			}
			// Draw the dialog message above the options
			int x = this.fadeAlpha + 15;
			// The message gets the height left above the topmost option, so more options leave
			// less room for text.
			final int textHeight = y - this.glowAlpha + this.lineHeight;
			y = this.glowAlpha + 6;
			final int textWidth = this.boxWidth - 30;
			if (this.message != null) {
				drawWrappedText(this.message, graphics, Layout.textShadowColor,
						x - 1, y - 1, textWidth, textHeight);
				drawWrappedText(this.message, graphics, Layout.textColor, x,
						y, textWidth, textHeight);
			}
			// Panel with the score at the bottom right of the text
			if (this.screenId == 20) {
				// Right-aligns the panel to the text area and sits it on the text area's bottom
				// edge. The number is drawn 74 px in from the panel's left and 16 px above its
				// bottom.
				x = x + textWidth + 15 - Layout.hudFrames[2][2];
				y += textHeight;
				drawSprite(graphics, backgroundImage4, Layout.hudFrames[2][0], Layout.hudFrames[2][1], Layout.hudFrames[2][2], Layout.hudFrames[2][3], x, y - Layout.hudFrames[2][3]);
				x += 74;
				y = y - 11 - 5;
				this.drawMoneyNumber(graphics, x, y, this.bonus);
			}
			return;
		}
	}

	private void drawSkillBanner() {
		// Drawn only while bit 0x800 of animFlags is set.
		if ((this.animFlags & 0x800) == 0x800) {
			// hud.skill selects one of the 13 numberImages. The image is shifted left by bonusA
			// and placed so its bottom is 55 px below the background's top.
			drawImage(graphics, this.numberImages[this.hud.skill], ((320 - this.numberImages[this.hud.skill].getWidth()) >> 1) - this.bonusA, ((240 - this.backgroundImage.getHeight()) >> 1) + 55 - this.numberImages[this.hud.skill].getHeight());
			// The background is drawn as two halves. dialogX pushes the top half up and the bottom
			// half down from the centre line, so 0 shows the image whole.
			drawSprite(graphics, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() >> 1, (320 - backgroundImage.getWidth()) >> 1, ((240 - backgroundImage.getHeight()) >> 1) - this.dialogX);
			drawSprite(graphics, backgroundImage, 0, backgroundImage.getHeight() >> 1, backgroundImage.getWidth(), backgroundImage.getHeight() >> 1, (320 - backgroundImage.getWidth()) >> 1, 120 + this.dialogX);
			if (this.crashed) {
				// A wide image is drawn as two clipped strips
				if (gem.getWidth() > 112) {
					this.graphics.setClip(((320 - backgroundImage.getWidth()) >> 1) + 84, 0, 112, 240);
					drawImage(graphics, gem, ((320 - backgroundImage.getWidth()) >> 1) + 84, ((240 - backgroundImage.getHeight()) >> 1) + 53);
					drawImage(graphics, gem, ((320 - backgroundImage.getWidth()) >> 1) + 84 - 112, ((240 - backgroundImage.getHeight()) >> 1) + 71);
					// Restores the full 320x240 clip so later drawing is not cut to the window.
					this.graphics.setClip(0, 0, 320, 240);
				} else if (this.hud.skill == 6) {
					// For index 6, the 16x16 cell at source x 16 is repeated six times across.
					for (int i = 0; i < 6; ++i) {
						drawSprite(graphics, gem, 16, 0, 16, 16, ((320 - backgroundImage.getWidth()) >> 1) + 84 + (i << 4), ((240 - backgroundImage.getHeight()) >> 1) + 62);
					}
				} else {
					drawImage(graphics, gem, ((320 - backgroundImage.getWidth()) >> 1) + 84, ((240 - backgroundImage.getHeight()) >> 1) + 62);
				}
			}
		}
	}

	// Add animation flags to the current frame
	private void addFlags(final short addedFlag) {
		// Flag 512 also sets firstFrame. Setting it before the flag is added keeps it ready when
		// the flag is first seen.
		if (addedFlag == 512) {
			this.firstFrame = true;
		}
		// resetFlag runs before the bit is set again, then bit 0 of dirtyFlags is raised.
		resetFlag(addedFlag);
		this.dirtyFlags |= 0x1;
		this.animFlags |= addedFlag;
	}


	// Every layout below assumes a fixed 320x240 screen; the full-screen clip
	// is restored as setClip(0, 0, 320, 240).

	// Clears the given animation flag and resets the state that belongs to it.
	private void resetFlag(short animFlag) {
		if ((animFlags & animFlag) == animFlag) {
			// XOR runs only after the check, so a flag that is not set is never turned on here.
			// The matching state is reset either way.
			animFlags ^= animFlag;
		}
		switch (animFlag) {
			case 1:
				lastSwipe = 0;
				return;
			case 2:
				// Starts the logo half its height above the top edge (logoX is its y). For example,
				// a height of 40 gives -20.
				logoX = (short) (-Layout.uiSheetRects[0][3] >> 1);
				flipped = false;
				logoY = Layout.uiSheetRects[5][3];
				leftIndex = 0;
				return;
			case 4:
				// Puts the panel exactly its own width off the left edge, and the side panel at x
				// 320, just past the right edge.
				panelX = (short) -Layout.uiSheetRects[1][2];
				panelY = 320;
				panelOffsetY = 0;
				hitRow = -1;
				hitA = -1;
				iconX = 320;
				panelStep = -1;
				return;
			case 8:
				bottomY = 240;
				animIndex2 = 0;
				dragDeltaY = 0;
				boxX = 320;
				exitIndex = 0;
				return;
			case 16:
				focusIndex = -1;
				iconX = 320;
				keyRightCode = 0;
				return;
			case 32:
				rowCount = 0;
				animStepE = 0;
				return;
			case 64:
				bonus2 = (short) -Layout.panelRects[16][3];
				horizonY = 160;
				itemCount = 0;
				pushStep = 0;
				return;
			case 128:
				barWidth = baseBarWidth;
				roadEdgeX = 0;
				hoverIndex = 0;
				return;
			case 256:
				carSkin = 6;
				selectedIndex = 0;
				return;
			case 512:
				cursorX = 0;
				return;
			case 1024:
				cellSizeOdd = cellSize;
				armor = cellSize;
				energy = 320;
				draining = true;
				return;
			case 2048:
				dialogX = 240;
				bonusA = 320;
				crashed = false;
				firstFrame = true;
				break;
			default:
				break;
		}
	}

	private void drawSpeechBox() {
		graphics.setColor(1514012);
		graphics.fillRect(3, 158, 314, 80);
		// One extra tile covers the remainder. For example, a tile width of 20 gives 314 / 20 + 1
		// = 16 tiles = 320 px, so the edge reaches the far side.
		byte edgeTileCount = (byte) (314 / Layout.frameRects[1][2] + 1);
		// Side edges tile down a 90 px span, with one extra tile for the same reason.
		byte sideTileCount = (byte) (90 / Layout.frameRects[3][3] + 1);
		for (int i = 0; i < edgeTileCount; i++) {
			drawRegion(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], Layout.frameRects[0][0] + i * Layout.frameRects[1][2], 150);
			drawRegion(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], Layout.frameRects[0][0] + i * Layout.frameRects[1][2], 240 - Layout.frameRects[5][3]);
		}
		for (int i = 0; i < sideTileCount; i++) {
			drawRegion(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], 0, 150 + Layout.frameRects[0][3] + i * Layout.frameRects[3][3]);
			drawRegion(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], 320 - Layout.frameRects[7][2],
					150 + Layout.frameRects[0][3] + i * Layout.frameRects[3][3]);
		}
		// Corners are drawn after the tiled edges so they sit on top of the edge tiles they
		// overlap.
		drawRegion(graphics, rectImage, Layout.frameRects[0][0], Layout.frameRects[0][1], Layout.frameRects[0][2], Layout.frameRects[0][3], 0, 150);
		drawRegion(graphics, rectImage, Layout.frameRects[4][0], Layout.frameRects[4][1], Layout.frameRects[4][2], Layout.frameRects[4][3], 0, 240 - Layout.frameRects[4][3]);
		drawRegion(graphics, rectImage, Layout.frameRects[2][0], Layout.frameRects[2][1], Layout.frameRects[2][2], Layout.frameRects[2][3], 320 - Layout.frameRects[2][2], 150);
		drawRegion(graphics, rectImage, Layout.frameRects[6][0], Layout.frameRects[6][1], Layout.frameRects[6][2], Layout.frameRects[6][3], 320 - Layout.frameRects[6][2], 240 - Layout.frameRects[6][3]);
		byte newPick;
		// A new pick is taken only while not blocked and only when it differs from the current
		// one. Once a slide starts, blocked stays set until cleared elsewhere.
		if (!blocked && (newPick = battle.pickIndex(graphics, 10, 160, 300, 80, finishPlace)) != -1 && newPick != finishPlace) {
			// Picks 7 and 13 are recorded but start no slide and are never drawn.
			if (newPick != 7 && newPick != 13) {
				blocked = true;
				// Each slide switches side. cooldown2 starts at minus the image width, fully off
				// screen.
				musicPlaying = !musicPlaying;
				cooldown2 = (short) -numberImages[newPick].getWidth();
			}
			finishPlace = newPick;
		}
		if (finishPlace != -1 && finishPlace != 7 && finishPlace != 13) {
			if (musicPlaying) {
				drawImage(graphics, numberImages[finishPlace], cooldown2, 150 - numberImages[finishPlace].getHeight());
				return;
			}
			// The right-side case mirrors the left one: x = 320 - width - cooldown2.
			drawImage(graphics, numberImages[finishPlace], 320 - numberImages[finishPlace].getWidth() - cooldown2, 150 - numberImages[finishPlace].getHeight());
		}
	}

	private void drawCarShop() {
		int i = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int i1 = 0; i1 < i; i1++) {
			drawImage(graphics, tileImage, i1 * tileImage.getWidth(), 0);
		}
		drawRegion(graphics, borderImage, Layout.uiSheetRects[1][0], Layout.uiSheetRects[1][1], Layout.uiSheetRects[1][2], Layout.uiSheetRects[1][3], panelX, 5);
		if (hitA != -1) {
			drawRegion(graphics, borderImage, Layout.uiSheetRects[19 + hitA][0], Layout.uiSheetRects[19 + hitA][1], Layout.uiSheetRects[19 + hitA][2], Layout.uiSheetRects[19 + hitA][3], panelX + Layout.uiOffsets[2 + hitA][0],
					5 + Layout.uiOffsets[2 + hitA][1]);
		}
		for (int i1 = 0; i1 < Layout.barY.length; i1++) {
			// Each bar image is clipped to slotWidths[i1], so only that much of the full bar
			// shows.
			graphics.setClip(panelX + 27, 5 + Layout.barY[i1], slotWidths[i1], barImages[0].getHeight());
			drawImage(graphics, barImages[0], panelX + 27, 5 + Layout.barY[i1]);
		}
		graphics.setClip(0, 0, 320, 240);
		int i1 = 0;
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3], panelY, 14);
		if (focusIndex != -1) {
			drawRegion(graphics, borderImage, Layout.uiSheetRects[15 + focusIndex][0], Layout.uiSheetRects[15 + focusIndex][1], Layout.uiSheetRects[15 + focusIndex][2], Layout.uiSheetRects[15 + focusIndex][3], panelY + Layout.uiOffsets[5][0],
					5 + Layout.uiOffsets[5][1] - Layout.uiSheetRects[15 + focusIndex][3] / 2 + 9);
		}
		drawImage(graphics, carImages[cardCursor], iconX, 5);
		// Since minus binds tighter than >>, this is (320 - width) / 2, which centres the panel. A
		// width of 250 gives 35.
		drawRegion(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1], Layout.panelRects[0][2], Layout.panelRects[0][3], 320 - Layout.panelRects[0][2] >> 1, 10 + Layout.uiSheetRects[1][3]);
		for (int i2 = 0; i2 < rowCount; i2++) {
			drawRegion(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1], Layout.panelRects[1][2], Layout.panelRects[1][3], 320 - Layout.panelRects[0][2] >> 1,
					i2 * Layout.panelRects[1][3] + 10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3]);
		}
		// rowCount grows toward barBase while the panel opens. The footer follows the last row
		// until it is fully open, then it is pinned at y = 230 minus its height.
		if (rowCount == barBase) {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1, 230 - Layout.panelRects[2][3]);
		} else {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
					10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3] + rowCount * Layout.panelRects[1][3]);
		}
		if (rowCount == barBase) {
			// Horizontal and vertical insets of the list area inside the panel.
			int[] listInsets = {35, 23};
			// Number of header tiles needed to span the inner width (panel width minus both
			// insets), plus one for the remainder.
			int i2 = (Layout.panelRects[0][2] - (listInsets[0] << 1)) / Layout.panelRects[5][2] + 1;
			// Rows are spaced one pixel apart, hence height + 1.
			int listRows = (188 - (10 + Layout.uiSheetRects[1][3] + listInsets[1])) / (Layout.panelRects[4][3] + 1);
			// The inner width split into thirds gives the column positions. For example, 250 - 70
			// = 180 gives steps of 60 px.
			int columnStep = (Layout.panelRects[0][2] - (listInsets[0] << 1)) / 3;
			graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + listInsets[0], 10 + Layout.uiSheetRects[1][3] + listInsets[1], Layout.panelRects[0][2] - (listInsets[0] << 1), Layout.panelRects[5][3]);
			for (int i5 = 0; i5 < i2; i5++) {
				drawRegion(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2], Layout.panelRects[5][3],
						(320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + i5 * Layout.panelRects[5][2], 10 + Layout.uiSheetRects[1][3] + listInsets[1]);
			}
			drawRegion(graphics, iconSheet, Layout.labelRects[0][0], Layout.labelRects[0][1], Layout.labelRects[0][2], Layout.labelRects[0][3], (320 - Layout.panelRects[0][2] >> 1) + listInsets[0],
					10 + Layout.uiSheetRects[1][3] + listInsets[1] + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
			drawRegion(graphics, iconSheet, Layout.labelRects[10][0], Layout.labelRects[10][1], Layout.labelRects[10][2], Layout.labelRects[10][3], (320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + (columnStep << 1),
					10 + Layout.uiSheetRects[1][3] + listInsets[1] + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
			drawRegion(graphics, iconSheet, Layout.labelRects[2][0], Layout.labelRects[2][1], Layout.labelRects[2][2], Layout.labelRects[2][3], (320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + columnStep + 20,
					10 + Layout.uiSheetRects[1][3] + listInsets[1] + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
			// This clip stops the row tiles at y 218 so they do not run into the footer.
			graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + listInsets[0], 10 + Layout.uiSheetRects[1][3] + listInsets[1], Layout.panelRects[0][2] - (listInsets[0] << 1),
					218 - (10 + Layout.uiSheetRects[1][3] + listInsets[1]));
			for (int i5 = 0; i5 < i2; i5++) {
				for (int i6 = 0; i6 < listRows; i6++) {
					drawRegion(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2], Layout.panelRects[4][3],
							(320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + i5 * Layout.panelRects[5][2],
							12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + i6 * (Layout.panelRects[4][3] + 1));
				}
			}
			graphics.setClip(0, 0, 320, 240);
			// Only the window from listPos to listPos + listLimit is drawn, and never past the end
			// of carOrder.
			for (int row = listPos; row < carOrder.length && row < listPos + listLimit; row++) {
				if (row == cardCursor) {
					graphics.setColor(9265012);
					// The fill is inset by one pixel so the outline drawn next frames it without
					// overlap.
					graphics.fillRect((320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + 1,
							12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1) + 1,
							Layout.panelRects[0][2] - (listInsets[0] << 1) - 2, Layout.panelRects[4][3] - 2);
					graphics.setColor(2503739);
					graphics.drawRect((320 - Layout.panelRects[0][2] >> 1) + listInsets[0],
							12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1),
							Layout.panelRects[0][2] - (listInsets[0] << 1) - 1, Layout.panelRects[4][3]);
				}
				drawTiles(graphics, carOrder[row] + 7, (320 - Layout.panelRects[0][2] >> 1) + listInsets[0],
						12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1), 2);
				// A car marked in laneBlocked shows the check image instead of its price.
				if (laneBlocked[carOrder[row]]) {
					drawImage(graphics, checkImages[1], 160 - checkImages[1].getWidth() / 2 - 20,
							12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1)
							+ (Layout.panelRects[4][3] - checkImages[1].getHeight() >> 1));
				} else {
					drawMoneyNumber(graphics, (320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + (columnStep << 1) - 10,
							12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1)
							+ (Layout.panelRects[4][3] - 13 >> 1), Layout.carPrices[carOrder[row]]);
				}
				drawTiles(graphics, findCarClass(carOrder[row] + 1), (320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + (columnStep << 1) + 10,
						12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1), 2);
			}
			drawMoneyNumber(graphics, 320 - (320 - Layout.panelRects[0][2] >> 1) - listInsets[0] - 10, 210, bonus);
		}
	}

	private void updateCarShop() {
		if (titleText != Layout.LABEL_OK) {
			titleText = Layout.LABEL_OK;
		}
		if (descText != Layout.LABEL_BACK) {
			descText = Layout.LABEL_BACK;
		}
		checkTouch();
		// Bits 0x100 and 0x10 both act as confirm. 0x200 leaves for the menu, bit 1 moves up and
		// bit 2 moves down.
		if ((inputFlags & 0x100) != 256 && (inputFlags & 0x10) != 16) {
			if ((inputFlags & 0x200) == 512) {
				enterScreen(Layout.MAIN_MENU);
			} else if ((inputFlags & 1) == 1) {
				byte prevCursor = cardCursor;
				cardCursor--;
				// The cursor clamps at the first entry instead of wrapping.
				if (cardCursor < 0) {
					cardCursor = 0;
				}
				if (cardCursor < listPos) listPos--;
				if (prevCursor != cardCursor) {
					// The animation flag is raised only when the cursor actually moved, so presses
					// at either end do nothing visible.
					addFlags((short) 4);
				}
			} else if ((inputFlags & 2) == 2) {
				byte prevCursor = cardCursor;
				cardCursor++;
				if (cardCursor >= carOrder.length) {
					// The cursor clamps at the last entry.
					cardCursor = (byte) (carOrder.length - 1);
				}
				// Scrolls the window down by one once the cursor passes its last visible row.
				if (cardCursor - listPos >= listLimit) {
					listPos++;
				}
				if (prevCursor != cardCursor) {
					addFlags((short) 4);
				}
			}
		} else if (laneBlocked[carOrder[cardCursor]]) {
			openDialog(15, Layout.ownedText);
		} else if (addMoney(-Layout.carPrices[carOrder[cardCursor]])) {
			addMoney(Layout.carPrices[carOrder[cardCursor]]);
			openDialog(22, Layout.buyQuestion);
		} else {
			openDialog(15, Layout.noMoneyText);
		}
		// The stat bar targets are reloaded from the car under the cursor on every call, so the
		// bars always follow the selection.
		for (int i = 0; i < barTarget.length; i++) {
			barTarget[i] = Layout.CAR_STATS[carOrder[cardCursor]][i];
		}
		// Clearing the flags makes each key press take effect once.
		inputFlags = 0;
	}

	// Adds a car id unless it is already known; its equipment row starts empty (-1).
	public final void addOwnedCar(byte newCarId) {
		Object o = null;
		Object o1 = null;
		// A duplicate id returns here and leaves both arrays unchanged.
		for (int i = 0; i < carIds.length; i++) {
			if (carIds[i] == newCarId) {
				return;
			}
		}
		// Both arrays grow by exactly one entry per new id.
		carCount++;
		byte[][] grownEquipment = new byte[carCount][7];
		System.arraycopy(carEquipment, 0, grownEquipment, 0, carEquipment.length);
		for (int i = 0; i < carEquipment.length; i++) {
			System.arraycopy(carEquipment[i], 0, grownEquipment[i], 0, carEquipment[i].length);
		}
		// The added row starts with all seven slots at -1, meaning empty.
		for (int i = 0; i < 7; i++) {
			grownEquipment[carEquipment.length][i] = -1;
		}
		carEquipment = grownEquipment;
		byte[] grownIds = new byte[carCount];
		System.arraycopy(carIds, 0, grownIds, 0, carIds.length);
		grownIds[carCount - 1] = newCarId;
		carIds = grownIds;
	}


	// Garage section of the main canvas: car list, part categories and stat bars.

	private void drawGarage()
	{
		// The extra tile covers the remainder when 320 is not a multiple of the tile width. For
		// example, a width of 48 gives 6 + 1 = 7 tiles. The count uses sheetRects[3][2] but the step
		// uses tileImage's width, so the two must agree.
		int tileCount = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int k = 0; k < tileCount; k++)
		{
			drawImage(graphics, tileImage, k * tileImage.getWidth(), 0);
		}
		drawRegion(graphics, borderImage, Layout.uiSheetRects[1][0], Layout.uiSheetRects[1][1], Layout.uiSheetRects[1][2], Layout.uiSheetRects[1][3], panelX, 5);
		if (hitA != -1)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[19 + hitA][0], Layout.uiSheetRects[19 + hitA][1], Layout.uiSheetRects[19 + hitA][2], Layout.uiSheetRects[19 + hitA][3], panelX + Layout.uiOffsets[2 + hitA][0],
					5 + Layout.uiOffsets[2 + hitA][1]);
		}
		// stat bars: base bar, then an overlay showing the value after the selected change
		for (int k = 0; k < Layout.barY.length; k++)
		{
			graphics.setClip(panelX + 27, 5 + Layout.barY[k], slotWidths[k], barImages[0].getHeight());
			drawImage(graphics, barImages[0], panelX + 27, 5 + Layout.barY[k]);
			// barCounts is the previewed value and barTarget the current one. A zero count means there
			// is no preview. A lower preview uses barImages[1] and a higher one uses barImages[2].
			if (barCounts[k] != 0 && barCounts[k] != barTarget[k] && barCounts[k] < barTarget[k])
			{
				// The overlay width scales the value on a 0..999 range. For example, 500 on a 120-pixel
				// image gives 500 * 120 / 999 = 60 pixels. This clip is not limited by slotWidths.
				graphics.setClip(panelX + 27, 5 + Layout.barY[k], barCounts[k] * barImages[1].getWidth() / 999, barImages[1].getHeight());
				drawImage(graphics, barImages[1], panelX + 27, 5 + Layout.barY[k]);
			}
			else if (barCounts[k] != 0 && barCounts[k] != barTarget[k] && barCounts[k] > barTarget[k])
			{
				graphics.setClip(panelX + 27, 5 + Layout.barY[k], barCounts[k] * barImages[2].getWidth() / 999, barImages[2].getHeight());
				drawImage(graphics, barImages[2], panelX + 27, 5 + Layout.barY[k]);
			}
		}
		graphics.setClip(0, 0, 320, 240);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3], panelY, 14);
		if (focusIndex != -1)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[15 + focusIndex][0], Layout.uiSheetRects[15 + focusIndex][1], Layout.uiSheetRects[15 + focusIndex][2], Layout.uiSheetRects[15 + focusIndex][3], panelY + Layout.uiOffsets[5][0],
					5 + Layout.uiOffsets[5][1] - Layout.uiSheetRects[15 + focusIndex][3] / 2 + 9);
		}
		if (carImages != null && carImages[carIndex] != null)
		{
			drawImage(graphics, carImages[carIndex], iconX, 5);
		}
		// - binds tighter than >>, so x is (320 - w) / 2, which centers the panel. For example, w =
		// 250 gives x = 35.
		drawRegion(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1], Layout.panelRects[0][2], Layout.panelRects[0][3], 320 - Layout.panelRects[0][2] >> 1, 10 + Layout.uiSheetRects[1][3]);
		// The middle rows unroll one per rowCount. The bottom cap follows them until rowCount reaches
		// barBase, and only then is it pinned and the content drawn.
		for (int k = 0; k < rowCount; k++)
		{
			drawRegion(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1], Layout.panelRects[1][2], Layout.panelRects[1][3], 320 - Layout.panelRects[0][2] >> 1,
					k * Layout.panelRects[1][3] + 10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3]);
		}
		if (rowCount == barBase)
		{
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1, 230 - Layout.panelRects[2][3]);
		}
		else
		{
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
					10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3] + rowCount * Layout.panelRects[1][3]);
		}
		// panel fully unrolled: draw its content
		if (rowCount == barBase)
		{
			// These margins must match the ones in updateGarage, which sizes the text scrolling from
			// them.
			int[] margin = {35, 23};
			// One extra column covers a partial tile, and the clip trims the overflow.
			int columns = (Layout.panelRects[0][2] - (margin[0] << 1)) / Layout.panelRects[5][2] + 1;
			// Rows fill the space down to y = 188, each taking the row height plus a 1-pixel gap.
			int rows = (188 - (10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[5][3])) / (Layout.panelRects[4][3] + 1);
			// listSel is 0 for the car list and 1 for parts. The rect indices 7 - listSel and 11 -
			// listSel are only meaningful for those two values.
			if (listSel == 0)
			{
				drawRegion(graphics, panelImage, Layout.panelRects[6 + listSel][0], Layout.panelRects[6 + listSel][1], Layout.panelRects[6 + listSel][2], Layout.panelRects[6 + listSel][3], 158 - Layout.panelRects[6][2],
						10 + Layout.uiSheetRects[1][3] + margin[1]);
				drawRegion(graphics, panelImage, Layout.panelRects[8 + listSel][0], Layout.panelRects[8 + listSel][1], Layout.panelRects[8 + listSel][2], Layout.panelRects[8 + listSel][3],
						158 - Layout.panelRects[6][2] + (Layout.panelRects[6][2] - Layout.panelRects[8][2]) / 2,
						10 + Layout.uiSheetRects[1][3] + margin[1] + (Layout.panelRects[6][3] - Layout.panelRects[8][3]) / 2);
			}
			else
			{
				drawRegion(graphics, panelImage, Layout.panelRects[7 - listSel][0], Layout.panelRects[7 - listSel][1], Layout.panelRects[7 - listSel][2], Layout.panelRects[7 - listSel][3], 162,
						10 + Layout.uiSheetRects[1][3] + margin[1]);
				drawRegion(graphics, panelImage, Layout.panelRects[11 - listSel][0], Layout.panelRects[11 - listSel][1], Layout.panelRects[11 - listSel][2], Layout.panelRects[11 - listSel][3],
						162 + (Layout.panelRects[6][2] - Layout.panelRects[8][2]) / 2, 10 + Layout.uiSheetRects[1][3] + margin[1] + (Layout.panelRects[6][3] - Layout.panelRects[8][3]) / 2);
			}
			if (listSel == 0)
			{
				// car list
				graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1,
						Layout.panelRects[0][2] - (margin[0] << 1), Layout.panelRects[5][3]);
				for (int col = 0; col < columns; col++)
				{
					drawRegion(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2], Layout.panelRects[5][3],
							(320 - Layout.panelRects[0][2] >> 1) + margin[0] + col * Layout.panelRects[5][2], 10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1);
				}
				graphics.setClip(0, 0, 320, 240);
				drawRegion(graphics, iconSheet, Layout.labelRects[0][0], Layout.labelRects[0][1], Layout.labelRects[0][2], Layout.labelRects[0][3], (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 15,
						10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1 + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
				drawRegion(graphics, iconSheet, Layout.labelRects[1][0], Layout.labelRects[1][1], Layout.labelRects[1][2], Layout.labelRects[1][3], 175,
						10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1 + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
				graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3],
						Layout.panelRects[0][2] - (margin[0] << 1), 188 - (10 + Layout.uiSheetRects[1][3] + margin[1]));
				for (int row = 0; row < rows; row++)
				{
					for (int col = 0; col < columns; col++)
					{
						drawRegion(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2], Layout.panelRects[4][3],
								(320 - Layout.panelRects[0][2] >> 1) + margin[0] + col * Layout.panelRects[5][2],
								11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1));
					}
					// listPos is the car index shown in the first visible row.
					if (row + listPos == carIndex)
					{
						graphics.setColor(9265012);
						graphics.fillRect((320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1,
								11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1) + 1,
								Layout.panelRects[0][2] - (margin[0] << 1) - 2, Layout.panelRects[4][3] - 2);
						graphics.setColor(2503739);
						graphics.drawRect((320 - Layout.panelRects[0][2] >> 1) + margin[0],
								11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1),
								Layout.panelRects[0][2] - (margin[0] << 1) - 1, Layout.panelRects[4][3]);
					}
					// Rows past carCount stay empty.
					if (row + listPos < carCount)
					{
						drawTiles(graphics, 6 + carIds[row + listPos], (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 3,
								11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1), 2);
						drawTiles(graphics, hardMode ? 0 : findCarClass(carIds[row + listPos]), 170,
								11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1), 2);
					}
				}
			}
			else
			{
				// part categories
				for (int category = 0; category < 7; category++)
				{
					drawRegion(graphics, panelImage, Layout.panelRects[12][0], Layout.panelRects[12][1], Layout.panelRects[12][2], Layout.panelRects[12][3],
							(320 - Layout.panelRects[17][2] + 6 >> 1) + category * (Layout.panelRects[12][2] + 8), 10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3]);
					drawRegion(graphics, frameImage, category * 15, 0, 15, 15, (320 - Layout.panelRects[17][2] + 6 >> 1) + category * (Layout.panelRects[12][2] + 8),
							10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3]);
					if (category == gridRow)
					{
						// Each category icon is 15 pixels wide in the strip. The 8th cell, at x = 105 (7 *
						// 15), is the overlay for the selected category.
						drawRegion(graphics, frameImage, 105, 0, 15, 15, (320 - Layout.panelRects[17][2] + 6 >> 1) + category * (Layout.panelRects[12][2] + 8),
								10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3]);
					}
				}
				graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3],
						Layout.panelRects[0][2] - (margin[0] << 1), Layout.panelRects[5][3]);
				for (int col = 0; col < columns; col++)
				{
					drawRegion(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2], Layout.panelRects[5][3],
							(320 - Layout.panelRects[0][2] >> 1) + margin[0] + col * Layout.panelRects[5][2],
							11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3]);
				}
				graphics.setClip(0, 0, 320, 240);
				drawRegion(graphics, iconSheet, Layout.labelRects[3 + gridRow][0], Layout.labelRects[3 + gridRow][1], Layout.labelRects[3 + gridRow][2], Layout.labelRects[3 + gridRow][3], 320 - Layout.labelRects[3 + gridRow][2] >> 1,
						11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[5][3] - Layout.labelRects[3 + gridRow][3] >> 1));
				graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3],
						Layout.panelRects[0][2] - (margin[0] << 1), 188 - (10 + Layout.uiSheetRects[1][3] + margin[1]));
				// Row 0 holds the category label, so the list starts at row 1. The selected part is always
				// drawn in row 1, which is why that row is always highlighted.
				for (int row = 1; row < rows; row++)
				{
					for (int col = 0; col < columns; col++)
					{
						drawRegion(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2], Layout.panelRects[4][3],
								(320 - Layout.panelRects[0][2] >> 1) + margin[0] + col * Layout.panelRects[5][2],
								11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1));
					}
					if (row == 1)
					{
						graphics.setColor(9265012);
						graphics.fillRect((320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1,
								11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1) + 1,
								Layout.panelRects[0][2] - (margin[0] << 1) - 2, Layout.panelRects[4][3] - 2);
						graphics.setColor(2503739);
						graphics.drawRect((320 - Layout.panelRects[0][2] >> 1) + margin[0],
								11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1),
								Layout.panelRects[0][2] - (margin[0] << 1) - 1, Layout.panelRects[4][3]);
					}
				}
				// Starting at 1 makes shown - 1 the zero-based index of available parts. If shown is still
				// 1 after the loop, no part is available.
				int shown = 1;
				// Because - binds tighter than >>, the width is (panel width - 35) / 2. The scroll test in
				// updateGarage uses the same width.
				graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 0, Layout.panelRects[0][2] - margin[0] >> 1, 240);
				for (int part = 0; part < collisionMap[gridRow].length; part++)
				{
					if (collisionMap[gridRow][part])
					{
						if (shown - 1 == cursorRow2)
						{
							short scroll = this.nameScrollX;
							drawText(Layout.partNames[gridRow][part], graphics, Layout.textShadowColor, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + scroll,
									11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + Layout.panelRects[4][3]);
							drawText(Layout.partNames[gridRow][part], graphics, Layout.textColor, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1 + scroll,
									11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[4][3] + 1));
							// The fitted-part mark sits outside the name clip, so the clip is widened for it and
							// restored afterwards.
							graphics.setClip(0, 0, 320, 240);
							// mark the part currently fitted to the car
							if (carEquipment[carIndex][gridRow] == part)
							{
								drawImage(graphics, checkImages[0], 240 - (checkImages[0].getWidth() >> 1) - 20,
										11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[4][3] + 1)
										+ (Layout.panelRects[4][3] - checkImages[0].getHeight() >> 1));
								graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 0, Layout.panelRects[0][2] - margin[0] >> 1, 240);
							}
						}
						shown++;
					}
				}
				graphics.setClip(0, 0, 320, 240);
				if (shown == 1)
				{
					drawText(Layout.noPartsText, graphics, Layout.textShadowColor, 320 - font.stringWidth(Layout.noPartsText) >> 1,
							11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + Layout.panelRects[4][3]);
					drawText(Layout.noPartsText, graphics, Layout.textColor, (320 - font.stringWidth(Layout.noPartsText) >> 1) + 1,
							11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[4][3] + 1));
				}
				else
				{
					// The clip is one line high, and nameText is shifted by nameCursor inside it.
					graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 205, Layout.panelRects[0][2] - (margin[0] << 1), lineHeight + 2);
					drawText(nameText, graphics, Layout.textShadowColor, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + nameCursor, 205);
					drawText(nameText, graphics, Layout.textColor, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1 + nameCursor, 206);
				}
			}
			graphics.setClip(0, 0, 320, 240);
		}
	}

	private void updateGarage()
	{
		int[] margin = {35, 23};
		String partName = "";
		if (titleText != Layout.LABEL_OK) titleText = Layout.LABEL_OK;
		if (descText != Layout.LABEL_BACK) descText = Layout.LABEL_BACK;
		checkTouch();

		if ((inputFlags & 0x100) != 256 && (inputFlags & 0x10) != 16)
		{
			if ((inputFlags & 0x200) == 512)
			{
				// Backing out of the parts tab also clears the preview bars. From the car tab it leaves
				// the screen.
				if (listSel > 0) { listSel--; for (int k = 0; k < barCounts.length; k++) barCounts[k] = 0; }
				else enterScreen(hardMode ? Layout.CAREER : Layout.MAIN_MENU);
			}
			else if ((inputFlags & 4) == 4)
			{
				if (listSel == 1) { gridRow--;
														// Categories wrap within 0..6, and the part cursor restarts at the
														// first part.
														if (gridRow < 0) gridRow = 6; cursorRow2 = 0; updateStatDiff();
														}
			}
			else if ((inputFlags & 8) == 8)
			{
				if (listSel == 1) { gridRow++;
														if (gridRow > 6) gridRow = 0; cursorRow2 = 0; updateStatDiff();
														}
			}
			else if ((inputFlags & 1) == 1)
			{
				if (listSel == 0)
				{ byte prevCar = carIndex; carIndex--;
					if (carIndex < 0)
					{
						carIndex = (byte) (carImages.length - 1);
						// Wrapping to the last car shows the final page, whose first row is carImages.length -
						// listLimit.
						listPos = (byte) (carImages.length - listLimit);
					}
					if (listPos > carIndex) listPos--;
					// The flag is added only when the index actually moved. applyCarStats runs whether or
					// not the car changed.
					if (prevCar != carIndex) addFlags((short) 16); applyCarStats(carIndex); }
				else { cursorRow2--; if (cursorRow2 < 0) cursorRow2 = 0;
															updateStatDiff();
															}
			}
			else if ((inputFlags & 2) == 2)
			{
				if (listSel == 0)
				{
					byte prevCar = carIndex; carIndex++;
					if (carIndex >= carImages.length)
					{
						carIndex = 0;
						listPos = 0;
					}
					// Scrolls the window down once the selection reaches listPos + listLimit. For example,
					// with listLimit 4, listPos 0 and carIndex 4, listPos becomes 1.
					if (listPos <= carIndex - listLimit) listPos++;
					if (prevCar != carIndex) addFlags((short) 16); applyCarStats(carIndex); }
				else
				{ int n = 0;
															 cursorRow2++;
															 for (int k = 0; k < collisionMap[gridRow].length; k++)
															 { if (collisionMap[gridRow][k]) n++; }
															 // Clamps the cursor at the last available part, with no wrap. When
															 // n is 0 this would give -1, so the next line resets it to 0.
															 if (cursorRow2 >= n) cursorRow2 = (byte) (n - 1);
															 if (n == 0) cursorRow2 = 0;
															 updateStatDiff();
															 }
			}
		}
		else if (listSel != 0)
		{
			// n starts at -1 so it counts available parts from zero, matching cursorRow2.
			int n = -1;
			for (int q = 0; q < collisionMap[gridRow].length; q++)
			{
				if (collisionMap[gridRow][q]) n++;
				// Confirming the part already fitted opens screen 23 and returns early. This clears
				// inputFlags and skips the scroll updates below.
				if (cursorRow2 == n && carEquipment[carIndex][gridRow] == q) { openDialog(23, Layout.alreadyEquippedText); inputFlags = 0; return; }
			}
			// With more than one car and at least one available part, screen 18 opens instead of fitting
			// the part here.
			if (carCount > 1 && n >= 0) openDialog(18, null);
			else
				if (n != -1)
				{ int index = -1;
					for (int q = 0; q < collisionMap[gridRow].length; q++)
						if (collisionMap[gridRow][q])
						{ index++;
							// Stores the collisionMap index of the cursorRow2-th available part, not the cursor
							// position itself.
							if (cursorRow2 == index) { carEquipment[carIndex][gridRow] = (byte) q; break; } }
					// The preview is cleared once the part is fitted.
					for (int k = 0; k < barCounts.length; k++) barCounts[k] = 0;
					openDialog(15, Layout.textFitted); }
		}
		else { listSel = 1; updateStatDiff(); }

		// scroll texts that are wider than the panel
		int nameWidth = font.stringWidth(nameText);
		if (nameWidth > Layout.panelRects[0][2] - (margin[0] << 1))
		{
			// The text moves 5 pixels per call. Once it is fully off the left edge, it restarts at the
			// right edge of the inner width.
			nameCursor -= 5;
			if (nameCursor < -nameWidth) nameCursor = (short) (Layout.panelRects[0][2] - (margin[0] << 1));
		}
		// rank stays "" when no part is available. Its width is then 0, so the name does not scroll.
		int partOrdinal = 0;
		for (int k = 0; k < collisionMap[gridRow].length; k++)
			if (collisionMap[gridRow][k])
			{ if (cursorRow2 == partOrdinal) { partName = Layout.partNames[gridRow][k]; break; }
			partOrdinal++; }
		nameWidth = font.stringWidth(partName);
		if (nameWidth > Layout.panelRects[0][2] - margin[0] >> 1)
		{
			nameScrollX -= 5;
			if (nameScrollX < -nameWidth) nameScrollX = (short) (Layout.panelRects[0][2] - margin[0] >> 1);
		}
		else nameScrollX = 0;
		// Input is consumed once per call.
		inputFlags = 0;
	}

	private void updateStatDiff()
	{ int availableCount = 0; int selectedPart = 0;
			// idx becomes the collisionMap index of the cursorRow2-th available part, counting from
			// zero. If the cursor is past the last available part, idx stays 0.
			for (int k = 0; k < collisionMap[this.gridRow].length; k++)
				if (collisionMap[this.gridRow][k])
					{ if (availableCount == this.cursorRow2) { selectedPart = k; } availableCount++; }
			// With no available part in the category, the preview bars and the text are cleared.
			if (availableCount != 0)
			{
				byte rIdx = this.gridRow, cIdx = this.carIndex;
				int prev = selectedPart;
				byte prevRow = rIdx;
				GameCanvas cvs = this;

						// start from the current stats, remove the fitted part and add the selected one
						for (int k = 0; k < cvs.barTarget.length; k++) cvs.barCounts[k] = cvs.barTarget[k];
						// The labelled loops only act where k == gridRow and m == idx. If idx is not below
						// partSlots[gridRow].length, no change is applied and barCounts stays equal to
						// barTarget.
						scan:
						for (int k = 0; k < Layout.PART_LEVELS.length; k++)
							if (prevRow == k)
								for (int m = 0; m < Layout.PART_LEVELS[k].length; m++)
									if (prev == m)
									{
										// -1 means the category has nothing fitted, so there is nothing to subtract.
										if (cvs.carEquipment[cIdx][k] != -1)
											for (int q = 0; q < Layout.partStats[k][cvs.carEquipment[cIdx][k]].length; q += 2)
												cvs.barCounts[Layout.partStats[k][cvs.carEquipment[cIdx][k]][q]] -= Layout.partStats[k][cvs.carEquipment[cIdx][k]][q + 1];
										for (int q = 0; q < Layout.partStats[k][prev].length; q += 2)
										{ cvs.barCounts[Layout.partStats[k][prev][q]] += Layout.partStats[k][prev][q + 1]; } break scan;
									}
				nameText = "";
						for (int k = 0; k < barCounts.length; k++)
							if (barCounts[k] != barTarget[k]) nameText = nameText + Layout.statNames[k] + barTarget[k] + "-" + barCounts[k] + "  ";
				nameCursor = 0;
				return;
			}
			for (int k = 0; k < barCounts.length; k++) barCounts[k] = 0;
			nameText = "";
	}

    /**
     * Each entry is a flat list of (name index, value) pairs, joined as name, value and a space.
     * For example, pairs {0, 5, 2, 3} give "<name0>5 <name2>3 ". An empty entry gives "", and an
     * odd-length entry throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static String formatPartStats(int group, int index) {
        String result = "";
        for (int i = 0; i < Layout.partStats[group][index].length; i += 2) {
            result = new StringBuffer().append(result).append(Layout.statNames[Layout.partStats[group][index][i]]).append(Layout.partStats[group][index][i + 1]).append(" ").toString();
        }
        return result;
    }

    /**
     * Draws nothing while no track is loaded. The scene and HUD are drawn only while dirty bit 2
     * is clear, and while bit 4 is clear or screen 21 is showing.
     */
    private void drawRace() {
        if (this.map == null) {
            return;
        }
        this.map.paintRoad(this.graphics, 160, 240, (this.dirtyFlags & 2) != 2);
        int row = 0;
        int playerListed = 0;
        if ((this.dirtyFlags & 2) != 2 && ((this.dirtyFlags & 4) != 4 || this.screenId == 21)) {
            // road rows are drawn from the horizon towards the viewer
            for (int i = 19; i >= 0; i--) {
                // Row i maps to a track segment shifted by the track's scroll offset, so the same
                // row shows different segments as the track advances.
                int segIndex = this.map.wrapIndex(i + this.map.startIndex);
                for (int carNo = 0; carNo < this.cars.length; carNo++) {
                    if (this.cars[carNo].trackIndex == segIndex) {
                        // The car's lane offset is scaled by this row's road width, so the same
                        // offset spreads wider on nearer rows.
                        int laneX = this.map.segWidth(i) * this.cars[carNo].getX() / Scene.roadWidth;
                        // The player car stays at center x 160, and the other cars are shifted by
                        // the player's lane offset, which keeps the view centered on the player.
                        if (carNo == 0) {
                            this.cars[carNo].draw(this.graphics, 160, 240 - this.map.segments[i][1] - this.offsetTop - this.blinkPhase2, 0, getCarImage(this.cars[carNo].model), this.carImage, this.actorImage, this.auraImage, this.caredgeImage, this.carswerveImage, this.badImage, this.brakeImage, this.aimImage, null);
                        } else {
                            this.cars[carNo].draw(this.graphics, 160 + this.map.segments[i][0] + laneX - this.cars[0].getX(), 240 - this.map.segments[i][1], i, getCarImage(this.cars[carNo].model), this.carImage, null, null, null, null, null, null, null, this.carfountImage);
                        }
                    }
                    if (carNo == this.cursorIndex) {
                        // Small moves are ignored so the cursor does not jitter; a jump of 8 px or
                        // more snaps it to the target. It is drawn centered on the stored
                        // position.
                        if (mag(this.cursorPos[0] - this.cars[carNo].screenX) > 7 || mag(this.cursorPos[1] - this.cars[carNo].screenY) > 7) {
                            this.cursorPos[0] = this.cars[carNo].screenX;
                            this.cursorPos[1] = this.cars[carNo].screenY;
                        }
                        drawRegion(this.graphics, this.aimImage, Layout.aimFrames[this.activeIndex][0], Layout.aimFrames[this.activeIndex][1], Layout.aimFrames[this.activeIndex][2], Layout.aimFrames[this.activeIndex][3], this.cursorPos[0] - Layout.aimFrames[this.activeIndex][2] / 2, this.cursorPos[1] - Layout.aimFrames[this.activeIndex][3] / 2);
                    }
                }
                // Objects and markers are drawn after this row's cars, so they overlap cars on the
                // same row but are covered by nearer rows.
                this.map.drawTargets(this.graphics, 160, 240, segIndex, i, this.arkImage);
                this.map.drawObstacles(this.graphics, 160, 240, this.cars[0].getLap(), segIndex, i, this.arrowImage3);
            }
            this.map.paintStands(this.graphics, 160, 240);
            // The label's y is shifted by the height difference, so its bottom lines up with the
            // lap digits drawn at y 5.
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[7][0], Layout.hudFrames[7][1], Layout.hudFrames[7][2], Layout.hudFrames[7][3], 10, 5 + (Layout.lapFrames[0][3] - Layout.hudFrames[7][3]));
            int lapDigitX = 10 + (Layout.hudFrames[7][2] + 3);
            byte lap;
            // Lap 0, before the start line is crossed, shows as 1, and laps past the last one show
            // as the lap count. lap - 1 indexes the digit frames, so lap must stay at least 1.
            if ((lap = this.cars[0].getLap() == 0 ? (byte) 1 : this.cars[0].getLap()) > Scene.difficulty) {
                lap = Scene.difficulty;
            }
            drawRegion(this.graphics, this.arrowImage, Layout.lapFrames[lap - 1][0], Layout.lapFrames[lap - 1][1], Layout.lapFrames[lap - 1][2], Layout.lapFrames[lap - 1][3], lapDigitX, 5);
            int lapSlashX = lapDigitX + (Layout.lapFrames[lap - 1][2] + 3);
            drawRegion(this.graphics, this.arrowImage, Layout.lapFrames[3][0], Layout.lapFrames[3][1], Layout.lapFrames[3][2], Layout.lapFrames[3][3], lapSlashX, 5 + (Layout.lapFrames[0][3] - Layout.lapFrames[3][3]));
            int totalLapsX = lapSlashX + (Layout.lapFrames[3][2] + 3);
            // Frame 3 is the separator, and frames from 3 + lapCount on are read as the total
            // laps.
            drawRegion(this.graphics, this.arrowImage, Layout.lapFrames[3 + Scene.difficulty][0], Layout.lapFrames[3 + Scene.difficulty][1], Layout.lapFrames[3 + Scene.difficulty][2], Layout.lapFrames[3 + Scene.difficulty][3], totalLapsX, 5 + (Layout.lapFrames[0][3] - Layout.lapFrames[3 + Scene.difficulty][3]));
            this.map.paintBackdrop(this.graphics, 10, 20);
            for (int i6 = 1; i6 < this.cars.length; i6++) {
                this.map.paintMarker(this.graphics, 10, 20, this.cars[i6].trackIndex, false);
            }
            // The player's minimap marker is drawn last so that it sits on top of the others.
            this.map.paintMarker(this.graphics, 10, 20, this.cars[0].trackIndex, true);
            // race time in hundredths of a second, shown as mm:ss:hh (-1 draws the separator)
            int raceTime = this.cars[0].getRaceTime();
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[20][0], Layout.hudFrames[20][1], Layout.hudFrames[20][2], Layout.hudFrames[20][3], 320 - Layout.hudFrames[20][2] - Layout.hudFrames[21][2], 0);
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[21][0], Layout.hudFrames[21][1], Layout.hudFrames[21][2], Layout.hudFrames[21][3], 320 - Layout.hudFrames[21][2], 0);
            // Digits are drawn right to left, 7 px apart. For example, 12345 hundredths gives
            // 12345 / 6000 = 2 minutes, 345 / 100 = 3 seconds and 45 hundredths, shown as
            // 02:03:45.
            drawScoreOrDash(this.graphics, 310, 9, raceTime % 100 % 10);
            drawScoreOrDash(this.graphics, 303, 9, raceTime % 100 / 10);
            drawScoreOrDash(this.graphics, 296, 9, -1);
            drawScoreOrDash(this.graphics, 289, 9, raceTime % 6000 / 100 % 10);
            drawScoreOrDash(this.graphics, 282, 9, raceTime % 6000 / 100 / 10);
            drawScoreOrDash(this.graphics, 275, 9, -1);
            drawScoreOrDash(this.graphics, 268, 9, raceTime / 6000 % 10);
            drawScoreOrDash(this.graphics, 261, 9, raceTime / 6000 / 10);
            int rankIconX = 320 - Layout.hudFrames[20][2] - Layout.hudFrames[21][2] + 8;
            drawImage(this.graphics, this.bonusImages[0], rankIconX, 0);
            rankIconX += 26;
            // Rank is 1-based, so rank 1 uses frame 0.
            drawRegion(this.graphics, this.arrowImage4, Layout.rankFrames[this.cars[0].rank - 1][0], Layout.rankFrames[this.cars[0].rank - 1][1], Layout.rankFrames[this.cars[0].rank - 1][2], Layout.rankFrames[this.cars[0].rank - 1][3], rankIconX, 21 - Layout.rankFrames[this.cars[0].rank - 1][3]);
            int moneyX = 320 - Layout.hudFrames[2][2];
            short moneyPanelY = Layout.hudFrames[20][3];
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[2][0], Layout.hudFrames[2][1], Layout.hudFrames[2][2], Layout.hudFrames[2][3], moneyX, moneyPanelY);
            moneyX += 75;
            int goalLineY = moneyPanelY + Layout.hudFrames[2][3];
            drawMoneyNumber(this.graphics, moneyX, goalLineY - 5 - this.buttonImage.getHeight(), this.bonus);
            goalLineY += 20;
            // Each goal line is right-aligned and drawn twice: a shadow, then the text 1 px right
            // and 1 px down. Goal column 5 uses -1 for "no goal", while the others use 0.
            if (this.mode2 == 2) {
                if (Layout.challengeRules[this.chosenStage][7] != 0) {
                    String crashLimitLine = Layout.goalTexts[6];
                    drawText(crashLimitLine, this.graphics, Layout.textShadowColor, 320 - this.font.stringWidth(crashLimitLine) - 3, goalLineY);
                    drawText(crashLimitLine, this.graphics, Layout.textColor, 320 - this.font.stringWidth(crashLimitLine) - 2, goalLineY + 1);
                    goalLineY += this.lineHeight + 4;
                }
                if (Layout.challengeRules[this.chosenStage][1] != 0) {
                    String timeLimitLine = new StringBuffer().append(Layout.goalTexts[0]).append(Layout.challengeRules[this.chosenStage][1]).append(Layout.goalTexts[7]).toString();
                    drawText(timeLimitLine, this.graphics, Layout.textShadowColor, 320 - this.font.stringWidth(timeLimitLine) - 3, goalLineY);
                    drawText(timeLimitLine, this.graphics, Layout.textColor, 320 - this.font.stringWidth(timeLimitLine) - 2, goalLineY + 1);
                    goalLineY += this.lineHeight + 4;
                }
                if (Layout.challengeRules[this.chosenStage][9] != 0) {
                    String skillGoalLine = new StringBuffer().append(Layout.goalTexts[1]).append(this.stats[0]).append(Layout.goalTexts[5]).append(Layout.challengeRules[this.chosenStage][9]).toString();
                    drawText(skillGoalLine, this.graphics, Layout.textShadowColor, 320 - this.font.stringWidth(skillGoalLine) - 3, goalLineY);
                    drawText(skillGoalLine, this.graphics, Layout.textColor, 320 - this.font.stringWidth(skillGoalLine) - 2, goalLineY + 1);
                    goalLineY += this.lineHeight + 4;
                }
                if (Layout.challengeRules[this.chosenStage][5] != -1) {
                    String hitsTakenLine = new StringBuffer().append(Layout.goalTexts[2]).append(this.stats[2]).append(Layout.goalTexts[5]).append(Layout.challengeRules[this.chosenStage][5]).toString();
                    drawText(hitsTakenLine, this.graphics, Layout.textShadowColor, 320 - this.font.stringWidth(hitsTakenLine) - 3, goalLineY);
                    drawText(hitsTakenLine, this.graphics, Layout.textColor, 320 - this.font.stringWidth(hitsTakenLine) - 2, goalLineY + 1);
                    goalLineY += this.lineHeight + 4;
                }
                if (Layout.challengeRules[this.chosenStage][6] != 0) {
                    String coinGoalLine = new StringBuffer().append(Layout.goalTexts[3]).append(this.stats[1]).append(Layout.goalTexts[5]).append(Layout.challengeRules[this.chosenStage][6]).toString();
                    drawText(coinGoalLine, this.graphics, Layout.textShadowColor, 320 - this.font.stringWidth(coinGoalLine) - 3, goalLineY);
                    drawText(coinGoalLine, this.graphics, Layout.textColor, 320 - this.font.stringWidth(coinGoalLine) - 2, goalLineY + 1);
                    goalLineY += this.lineHeight + 4;
                }
                if (Layout.challengeRules[this.chosenStage][11] != 0) {
                    String hitGoalLine = new StringBuffer().append(Layout.goalTexts[4]).append(this.stats[3]).append(Layout.goalTexts[5]).append(Layout.challengeRules[this.chosenStage][11]).toString();
                    drawText(hitGoalLine, this.graphics, Layout.textShadowColor, 320 - this.font.stringWidth(hitGoalLine) - 3, goalLineY);
                    drawText(hitGoalLine, this.graphics, Layout.textColor, 320 - this.font.stringWidth(hitGoalLine) - 2, goalLineY + 1);
                }
            }
            int chargeBarX = 320 - Layout.hudFrames[8][2] - 25 - Layout.hudFrames[0][2] + 4;
            int chargeBarY = 240 - Layout.hudFrames[0][3];
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[0][0], Layout.hudFrames[0][1], Layout.hudFrames[0][2], Layout.hudFrames[0][3], chargeBarX, chargeBarY);
            chargeBarX += 5;
            chargeBarY += 8;
            // The charge fill is clipped to a width scaled from the percentage. For example, an 80
            // px bar at 25% shows 20 px. At exactly 100, an animated 6 px strip chosen by barFrame
            // replaces the fill.
            int chargeFillWidth = Layout.hudFrames[5][2] * this.hud.getCharge() / 100;
            if (this.hud.getCharge() == 100) {
                drawRegion(this.graphics, this.progressImage, 0, this.barFrame * 6, this.progressImage.getWidth(), 6, chargeBarX, chargeBarY);
            } else {
                this.graphics.setClip(chargeBarX, chargeBarY, chargeFillWidth, Layout.hudFrames[5][3]);
                drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[5][0], Layout.hudFrames[5][1], Layout.hudFrames[5][2], Layout.hudFrames[5][3], chargeBarX, chargeBarY);
                // The clip must be restored to the full screen, or everything drawn later would be
                // cut to the bar.
                this.graphics.setClip(0, 0, 320, 240);
            }
            int firstSlotX = 320 - Layout.hudFrames[1][2];
            int slotY = 240 - Layout.hudFrames[8][3] - 20;
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[1][0], Layout.hudFrames[1][1], Layout.hudFrames[1][2], Layout.hudFrames[1][3], firstSlotX, slotY);
            // -1 marks an empty item slot. The sheet has two columns of 8 icons: the right half
            // serves slot 0 and the left half serves slot 1. The second value picks a 7 px wide
            // frame in the heart strip.
            if (this.cars[0].items[0][0] != -1) {
                drawRegion(this.graphics, this.barSheet, this.barSheet.getWidth() >> 1, this.cars[0].items[0][0] * (this.barSheet.getHeight() / 8), this.barSheet.getWidth() >> 1, this.barSheet.getHeight() / 8, firstSlotX + 3, slotY + 3);
                drawRegion(this.graphics, this.heart, this.cars[0].items[0][1] * 7, 0, 7, 10, firstSlotX + 15, slotY + 15);
            }
            int secondSlotX = 320 - Layout.hudFrames[8][2] - 25;
            slotY += 20;
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[8][0], Layout.hudFrames[8][1], Layout.hudFrames[8][2], Layout.hudFrames[8][3], secondSlotX, slotY);
            if (this.cars[0].items[1][0] != -1) {
                drawRegion(this.graphics, this.barSheet, 0, this.cars[0].items[1][0] * (this.barSheet.getHeight() / 8), this.barSheet.getWidth() >> 1, this.barSheet.getHeight() / 8, secondSlotX + 6, slotY + 6);
                drawRegion(this.graphics, this.heart, this.cars[0].items[1][1] * 7, 0, 7, 10, secondSlotX + 20, slotY + 20);
            }
            int nitroY = 240 - Layout.hudFrames[3][3];
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[3][0], Layout.hudFrames[3][1], Layout.hudFrames[3][2], Layout.hudFrames[3][3], 0, nitroY, 2);
            nitroY += 29;
            // The nitro fill is clipped by percentage in the same way as the charge bar.
            int nitroFillWidth = Layout.hudFrames[4][2] * this.cars[0].getEnergy() / 100;
            this.graphics.setClip(66, nitroY, nitroFillWidth, Layout.hudFrames[4][3]);
            drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[4][0], Layout.hudFrames[4][1], Layout.hudFrames[4][2], Layout.hudFrames[4][3], 66, nitroY);
            this.graphics.setClip(0, 0, 320, 240);
            if (this.cars[0].getEnergy() == 100) {
                int overlayTransform = 0;
                // When full, the overlay swaps sheet halves every 2 ticks and is drawn with
                // transform 1 only while animTick / 2 is 2.
                if (this.animTick / 2 == 2) {
                    overlayTransform = 1;
                }
                drawRegion(this.graphics, this.gaugeBarImage, 0, this.animTick / 2 % 2 * (this.gaugeBarImage.getHeight() >> 1), this.gaugeBarImage.getWidth(), this.gaugeBarImage.getHeight() >> 1, 66, nitroY - 1, overlayTransform);
            }
            nitroY += 7;
            // This gives 0 to 10 speed bars, with speed above the maximum capped at 10. A maximum
            // speed of 0 throws ArithmeticException.
            int speedBars = this.cars[0].speed * 10 / this.cars[0].getMaxSpeed();
            for (int i26 = 0; i26 < (speedBars > 10 ? 10 : speedBars); i26++) {
                // Each bar is centered on x 34, and all bars share a bottom edge.
                drawRegion(this.graphics, this.backgroundImage4, Layout.hudFrames[i26 + 10][0], Layout.hudFrames[i26 + 10][1], Layout.hudFrames[i26 + 10][2], Layout.hudFrames[i26 + 10][3], 34 - (Layout.hudFrames[i26 + 10][2] >> 1), nitroY - Layout.hudFrames[i26 + 10][3]);
            }
            drawNumber(this.graphics, 46, 210, this.cars[0].speed);
            if (this.anyOverflow && this.animFrame > 2) {
                drawOutlinedText(Layout.messages[1], 320 - this.font.stringWidth(Layout.messages[1]) >> 1, 210);
            }
            // blinkTick 2 hides the flash, and 0 or 1 picks the top or bottom half of the sheet.
            // bonusCount 2 draws the same frame with transform 2.
            if (this.bonusB != 0 && this.blinkTick != 2 && this.bonusCount == 1) {
                drawRegion(this.graphics, this.flashImage, 0, this.blinkTick * (this.flashImage.getHeight() >> 1), this.flashImage.getWidth(), this.flashImage.getHeight() >> 1, 320 - this.flashImage.getWidth() >> 1, 240 - this.flashImage.getHeight() >> 1);
            } else if (this.bonusB != 0 && this.blinkTick != 2 && this.bonusCount == 2) {
                drawRegion(this.graphics, this.flashImage, 0, this.blinkTick * (this.flashImage.getHeight() >> 1), this.flashImage.getWidth(), this.flashImage.getHeight() >> 1, 320 - this.flashImage.getWidth() >> 1, 240 - this.flashImage.getHeight() >> 1, 2);
            }
            if (this.mode == 1 && this.lastInputMs != 0L) {
                // start countdown: frames 2, 1, 0, then the go frame
                int countdownFrame;
                // Whole seconds since lastInputMs are counted down from 2. For example, 1500 ms
                // gives 1, and 3000 ms or more gives -1, which is clamped so that later frames
                // stay on the go frame.
                if ((countdownFrame = 2 - (int) ((System.currentTimeMillis() - this.lastInputMs) / 1000L)) < -1) {
                    countdownFrame = -1;
                }
                if (countdownFrame == -1) {
                    drawRegion(this.graphics, this.cursorImage, Layout.countdownFrames[3][0], Layout.countdownFrames[3][1], Layout.countdownFrames[3][2], Layout.countdownFrames[3][3], 320 - Layout.countdownFrames[3][2] >> 1, 240 - Layout.countdownFrames[3][3] >> 1);
                } else {
                    drawRegion(this.graphics, this.cursorImage, Layout.countdownFrames[countdownFrame][0], Layout.countdownFrames[countdownFrame][1], Layout.countdownFrames[countdownFrame][2], Layout.countdownFrames[countdownFrame][3], 320 - Layout.countdownFrames[countdownFrame][2] >> 1, 240 - Layout.countdownFrames[countdownFrame][3] >> 1);
                }
            } else if (this.mode == 2) {
                this.graphics.setColor(0);
                // One black line is drawn every other pixel row per unit, so 120 units cover all
                // 240 rows. Until then the method returns early, which also skips the indicator,
                // effects and notice below.
                for (int i27 = 0; i27 < this.bestTime; i27++) {
                    this.graphics.fillRect(0, i27 << 1, 320, 1);
                }
                if (this.bestTime != 120) {
                    return;
                }
                // The result list is centered vertically for at most 5 rows.
                int resultsTop = 240 - (this.effectImage2.getHeight() + 10) * (this.cars.length > 5 ? 5 : this.cars.length) >> 1;
                int placeIndex = 0;
                // At most 4 rows are shown, and never more than carType + 1.
                for (; placeIndex < this.raceOrder.length && row < 4 && row <= this.carType; row++, placeIndex++) {
                    // the fourth row goes to the player if not listed yet
                    if (row == 3 && playerListed == 0) {
                        // This skips ahead to the player's entry (id 0) so the player's own place
                        // and time are shown. raceOrder must contain 0 from here on, or the index
                        // runs past the end.
                        for (; this.raceOrder[placeIndex] != 0; placeIndex++) {}
                    }
                    // Rows before carType are centered. The row equal to carType is drawn at
                    // lastRowX, and only when carType is at most 4.
                    if (row < this.carType) {
                        int rowX = 320 - this.effectImage2.getWidth() >> 1;
                        int rowY = resultsTop + row * (this.effectImage2.getHeight() + 10);
                        drawImage(this.graphics, this.effectImage2, rowX, rowY);
                        drawImage(this.graphics, this.bonusImages[this.raceOrder[placeIndex]], rowX + 20, rowY + 8);
                        // The player's row gets the nitro marker just left of its frame.
                        if (this.raceOrder[placeIndex] == 0) {
                            playerListed = 1;
                            drawImage(this.graphics, this.imgNitro, rowX - this.imgNitro.getWidth(), rowY + (this.effectImage2.getHeight() - this.imgNitro.getHeight() >> 1));
                        }
                        drawRegion(this.graphics, this.arrowImage4, Layout.rankFrames[placeIndex][0], Layout.rankFrames[placeIndex][1], Layout.rankFrames[placeIndex][2], Layout.rankFrames[placeIndex][3], rowX + 48, rowY + 17 - Layout.rankFrames[placeIndex][3]);
                        // The time uses the same mm:ss:hh layout as the race clock, drawn right to
                        // left from x + 97 in 7 px steps.
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.highScores[placeIndex] % 100 % 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.highScores[placeIndex] % 100 / 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.highScores[placeIndex] % 6000 / 100 % 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.highScores[placeIndex] % 6000 / 100 / 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.highScores[placeIndex] / 6000 % 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.highScores[placeIndex] / 6000 / 10);
                    } else if (this.carType <= 4) {
                        // This local copy is stepped left per digit, and the lastRowX field itself is
                        // left unchanged.
                        int lastRowX = this.listX;
                        int lastRowY = resultsTop + row * (this.effectImage2.getHeight() + 10);
                        drawImage(this.graphics, this.effectImage2, lastRowX, lastRowY);
                        drawImage(this.graphics, this.bonusImages[this.raceOrder[placeIndex]], lastRowX + 20, lastRowY + 8);
                        if (this.raceOrder[placeIndex] == 0) {
                            playerListed = 1;
                        }
                        drawRegion(this.graphics, this.arrowImage4, Layout.rankFrames[placeIndex][0], Layout.rankFrames[placeIndex][1], Layout.rankFrames[placeIndex][2], Layout.rankFrames[placeIndex][3], lastRowX + 48, lastRowY + 17 - Layout.rankFrames[placeIndex][3]);
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.highScores[placeIndex] % 100 % 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.highScores[placeIndex] % 100 / 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, -1);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.highScores[placeIndex] % 6000 / 100 % 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.highScores[placeIndex] % 6000 / 100 / 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, -1);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.highScores[placeIndex] / 6000 % 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.highScores[placeIndex] / 6000 / 10);
                    }
                }
            }
            if (activeCar != -1) {
                // The chosen frame is centered between frames 6 and 7, which sit 25 px left of
                // center and at x 185.
                drawRegion(this.graphics, this.cursorImage, Layout.countdownFrames[6][0], Layout.countdownFrames[6][1], Layout.countdownFrames[6][2], Layout.countdownFrames[6][3], 160 - Layout.countdownFrames[6][2] - 25, 240 - Layout.countdownFrames[6][3] >> 1);
                drawRegion(this.graphics, this.cursorImage, Layout.countdownFrames[activeCar - 1][0], Layout.countdownFrames[activeCar - 1][1], Layout.countdownFrames[activeCar - 1][2], Layout.countdownFrames[activeCar - 1][3], 320 - Layout.countdownFrames[activeCar - 1][2] >> 1, 240 - Layout.countdownFrames[activeCar - 1][3] >> 1);
                drawRegion(this.graphics, this.cursorImage, Layout.countdownFrames[7][0], Layout.countdownFrames[7][1], Layout.countdownFrames[7][2], Layout.countdownFrames[7][3], 185, 240 - Layout.countdownFrames[7][3] >> 1);
            }
            // The demo race draws the speed lines too.
            if (this.cars[0].hasEffect() && (this.mode == 3 || this.screenState == Layout.DEMO_RACE)) {
                // White lines are drawn 50 px above the player's screen position. The count comes
                // from shuffleFrontLines(), which is called again on every loop test.
                this.graphics.setColor(16777215);
                for (int i47 = 0; i47 < shuffleFrontLines(); i47++) {
                    this.graphics.drawLine(this.cars[0].screenX + Layout.speedLinesFront[this.fxIndexA[i47]][0], this.cars[0].screenY + Layout.speedLinesFront[this.fxIndexA[i47]][1] - 50, this.cars[0].screenX + Layout.speedLinesFront[this.fxIndexA[i47]][2], this.cars[0].screenY + Layout.speedLinesFront[this.fxIndexA[i47]][3] - 50);
                }
                // Gray lines are drawn at the player's screen position, with the count from
                // shuffleRearLines().
                this.graphics.setColor(10526880);
                for (int i48 = 0; i48 < shuffleRearLines(); i48++) {
                    this.graphics.drawLine(this.cars[0].screenX + Layout.speedLinesRear[this.fxIndexB[i48]][0], this.cars[0].screenY + Layout.speedLinesRear[this.fxIndexB[i48]][1], this.cars[0].screenX + Layout.speedLinesRear[this.fxIndexB[i48]][2], this.cars[0].screenY + Layout.speedLinesRear[this.fxIndexB[i48]][3]);
                }
            }
            if (this.bonusFlag) {
                // The notice is centered horizontally at mid-screen height.
                drawOutlinedText(Layout.noticeText, 320 - this.font.stringWidth(Layout.noticeText) >> 1, 120);
            }
            // The demo race blinks its bottom message, shown only while animFrame is above 2.
            if (this.screenState == Layout.DEMO_RACE && this.animFrame > 2) {
                drawOutlinedText(Layout.bottomMessage, 320 - this.font.stringWidth(Layout.bottomMessage) >> 1, 190);
            }
        }
    }

	// race modes held in `mode` (drawRace tests the same values 1/2/3 as literals)
	private static final int MODE_COUNTDOWN = 1;
	private static final int MODE_RESULTS = 2;	// the post-race results phase
	private static final int MODE_PLAY = 3;

  private void updateRaceScreen() {

     titleText   = null;
     descText    = null;
     switch( mode ) {
         // countdown before the race starts
         case MODE_COUNTDOWN:
            cooldown    = 0;
            // The first countdown frame only stamps the start time. The race begins 4000 ms after
            // it.
            if( lastInputMs == 0L )
            {
               lastInputMs = System.currentTimeMillis();
               cars[0].startState   = 0;
               break;
            }
            if( System.currentTimeMillis() - lastInputMs >= 4000L )
            {
               for ( int i = cars.length - 1; i >= 0; i-- )
               {
                  cars[i].reset();
                  cars[i].prepare();
               }

               layoutStartGrid();
               // Zeroing startTime2 makes the first play frame report an elapsed time of 0.
               lastInputMs          = 0L;
               startTime2      = 0L;
               cars[0].startState       = -1;

               // In mode2 2, stats are reset only when challenge rule 4 is off. When it is on, car
               // 0 starts with effect 7 instead.
               if( mode2 == 2 && Layout.challengeRules[chosenStage][4] != 0 )
               {
                  cars[0].items[1][0]     = 7;
                  cars[0].items[1][1]     = 3;
               }
               else if( mode2 == 2 )
               {
                  for ( int i = 0; i < stats.length; i++ )
                  {
                     stats[i]    = 0;
                  }
               }

               mode        = MODE_PLAY;
               break;
            }
            cars[0].animateIntro();
            break;

         // race result screen
         case MODE_RESULTS:
         {
            boolean newRecord = false;
            int[] position = new int[2];
            cooldown    = 0;
            bonusCount   = 0;
            bonusB = 0;

            // Input is dropped until the first four result rows have been revealed.
            if( carType < 4 && carType < cars.length )
            {
               inputFlags  = 0;
            }
            else if( titleText != Layout.LABEL_OK )
            {
               titleText   = Layout.LABEL_OK;
            }

            // results still being revealed: keep the cars rolling and slide the panel in
            if( ( inputFlags & 0x100 ) != 0x100 && ( inputFlags & 0x10 ) != 0x10 )
            {
               if( offsetTop > 0 )
               {
                  offsetTop--;
               }
               for( int i = 0; i < cars.length; i++ )
               {
                  updateCar( position, i );
                  cars[i].followRoad( mag( position[1] ), map.getHeading(), (byte)i );
                  cars[i].coast();
               }
               hud.refresh();

               // The panel slides in 10 px per frame and is clamped at 120, which takes 12 frames.
               // Nothing below runs until it has arrived.
               if( bestTime < 120 )
               {
                  bestTime += 10;
                  if( bestTime >= 120 )
                  {
                     bestTime = 120;
                  }
                  break;
               }

               if( carType < 5 && carType < cars.length )
               {
                  costLevel++;
                  if( costLevel > 5 )
                  {
                     costLevel = 0;
                     carType++;
                  }
                  // costLevel runs 0..5, so each banner step lasts two frames: off the left edge, 6 px
                  // past center, then centered. Every six frames the next result row (carType) is
                  // shown.
                  switch( costLevel / 2 )
                  {
                     case 0:
                        listX = (short)( 5 - effectImage2.getWidth() );
                        break;
                     case 1:
                        // Shift binds looser than minus, so this is (320 - width) / 2, which
                        // centers the banner on a 320-wide screen. With a banner 200 wide this
                        // gives 60, plus 6 is 66.
                        listX = (short)( ( 320 - effectImage2.getWidth() >> 1 ) + 6 );
                        break;
                     case 2:
                        listX = (short)( 320 - effectImage2.getWidth() >> 1 );
                        break;
                     default:
                        break;
                  }
               }
               break;
            }

            // The record prompt is skipped in mode2 2, and in mode2 1 when bonusFlag is set.
            if( mode2 != 2 && ( mode2 != 1 || !bonusFlag ) )
            {
               inputFlags  = 0;

               // a new record for this track asks for the player's name
               for( int i = 0; i < bestTimes[map.mode].length; i++ )
               {
                  // A slot of -1 counts as empty, so any free slot or slower stored time makes
                  // this a new record.
                  if(
                        bestTimes[map.mode][i] == -1 ||
                        bestTimes[map.mode][i] > cars[0].getRaceTime()
                     )
                  {
                     lastTrack   = map.mode;
                     newRecord = true;
                     break;
                  }
               }

               if( newRecord )
               {
                  int timeUsed   = cars[0].getRaceTime();

                  // The form, name field and OK command are built once and reused for every later
                  // record.
                  if( resultForm == null )
                  {
                     resultForm          = new Form(Layout.textRecordTitle);
                     nameField   = new TextField("","",100,TextField.ANY);
                     resultForm.setCommandListener( this );
                     okCommand   = new Command(Layout.LABEL_OK,Command.OK,0);
                  }
                  else
                  {
                     // Deleting from the last item down keeps the remaining indices valid while
                     // the form is emptied for reuse.
                     for ( int i = resultForm.size() - 1; i >= 0; i-- )
                     {
                        resultForm.delete( i );
                     }
                  }
                  nameField.setString("");
                  resultForm.append("所用时间:");
                  // The leading "" makes every + a string join rather than an integer sum. Time is
                  // in hundredths of a second and printed as mm:ss:hh, each part as two digits;
                  // for example, 7345 gives 01:13:45.
                  String timeString  = "" + timeUsed / 6000 / 10 + timeUsed / 6000 % 10 + ":" + timeUsed % 6000 / 100 / 10 + timeUsed % 6000 / 100 % 10 + ":" + timeUsed % 100 / 10 + timeUsed % 10;

                  resultForm.append(timeString);
                  resultForm.append("姓名:(不超过6个字符)");
                  resultForm.append(nameField);
                  resultForm.addCommand(okCommand);

                  display.setCurrent(resultForm);
                  repaint();
                  break;
               }

               checkStart();
               break;
            }

            checkStart();
            break;
         }

         case MODE_PLAY:
            updateRace();
            break;

         default:
            break;
      }

      // The map updates every frame whatever the mode, once it exists.
      if( map != null )
      {
         map.updateScene();
      }
   }

   public final void onPlayerFinished() {
      if( bonusFlag )
      {
         mode  = MODE_COUNTDOWN;
         enterScreen( Layout.STATE_ROUND_END );
         return;
      }
      mode  = MODE_RESULTS;
   }

   private void checkStart() {
      if( carType < 4 && carType < cars.length )
      {
         return;
      }

      if( mode2 == 1 )
      {
         // these stages have a time limit
         if( curStage == 3 || curStage == 5 || curStage == 7 || curStage == 10 )
         {
            // Stages 3, 5, 7 and 10 read limits 0, 2, 4 and 7, so the table needs at least eight
            // entries. Race time is divided by 100 to compare whole seconds.
            int timeLimit  = Layout.stageTimeLimits[curStage - 3];

           if( ( cars[0].getRaceTime() / 100 ) < timeLimit )
            {
               mode    = MODE_COUNTDOWN;
               carType = 0;
               bestTime       = 0;
               costLevel     = 0;

               enterScreen( Layout.STATE_ROUND_END );

               levelCount++;
            }
            else
            {
            openDialog( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
            }
         }
         else
         {
            // raceOrder[0] == 0 means car 0 finished first.
            if( raceOrder[0] == 0 || battle.resultOf( levelCount ) == 0 )
            {
               mode    = MODE_COUNTDOWN;
               carType = 0;
               bestTime       = 0;
               costLevel     = 0;

               enterScreen( Layout.STATE_ROUND_END );

               levelCount++;
            }
            else
            {
               openDialog( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
            }
         }
      }
      else if( mode2 == 2 )
      {
         // 20 only marks the challenge as passed so far. Any rule that fails resets it to 0.
         cost     = 20;

         // every rule of the challenge that is not met clears the reward
         if( Layout.challengeRules[chosenStage][1] != 0 && ( cars[0].getRaceTime() / 100 ) >= Layout.challengeRules[chosenStage][1] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][5] != ( (byte)-1 ) && stats[2] > Layout.challengeRules[chosenStage][5] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][6] != 0 && stats[1] < Layout.challengeRules[chosenStage][6] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][7] != 0 && cars[0].crashCount > Layout.challengeRules[chosenStage][7] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][9] != 0 && stats[0] < Layout.challengeRules[chosenStage][9] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][11] != 0 && stats[3] < Layout.challengeRules[chosenStage][11] ) cost  = 0;

         if( cost == 0 )
         {
         cost = 0;

            openDialog( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
         }
         else
         {
            if( checkpointHit[chosenStage] )
            {
            enterScreen( Layout.CHALLENGES );
            }
            else
            {
               cost = Layout.challengeRewards[chosenStage][1];
               // The reward is paid out in five steps; for example, 100 gives 20 per step.
               costStep  = cost / 5;

               openDialog( 20, Layout.rewardPrefix + cost + Layout.rewardSuffix );
            }
         }
      }
      else
      {
         cost = 0;
         for( int i = 0; i < 3 && i < raceOrder.length; i++ )
         {
            if( raceOrder[i] == 0 )
            {
               // Rows are chosen by car count minus 2, and each place uses an odd column: place 0
               // reads column 1, place 1 column 3, place 2 column 5. Only the first three places
               // pay.
               cost = Layout.raceRewards[raceOrder.length - 2][( i << 1 ) + 1];
               break;
            }
         }

         if( cost == 0 )
         {
            openDialog( 24, null );
         }
         else
         {
            costStep  = cost / 5;

            openDialog( 20, Layout.rewardPrefix + cost + Layout.rewardSuffix );
         }
      }
   }

   private void updateRace()
   {
      int temp;

      titleText               = Layout.LABEL_YES;
      descText             = Layout.LABEL_PAUSE;

      // touch buttons on screen
      if( touchEnabled )
      {
         if( busy )
         {
            // Button hit areas are anchored to the bottom-right of a 320x240 screen.
            temp  = 320 - Layout.hudFrames[1][2];
            int  y  = 240 - Layout.hudFrames[8][3] - 20;
            if( isInside( offsets[0], offsets[1], temp, y, Layout.hudFrames[1][2], Layout.hudFrames[1][3] ) ) inputFlags |= 0x20;

            temp  = 320 - Layout.hudFrames[8][2] - 25;
            y     += 20;
            if( isInside( offsets[0], offsets[1], temp, y, Layout.hudFrames[8][2], Layout.hudFrames[8][3] ) ) inputFlags |= 0x20;

            temp        = 320 - Layout.hudFrames[8][2] - 25 - Layout.hudFrames[ 0 ][2] + 4 + 5;
            y                 = 240 - Layout.hudFrames[0][3] + 8;
            if( isInside( offsets[0], offsets[1], temp, y, progressImage.getWidth(), 6 ) ) inputFlags |= 0x80;
         }
      }

      checkTouch();

      if( startTime2 == 0L )
      {
         startTime2    = System.currentTimeMillis();
         elapsed2 = 0;
      }
      else
      {
         // elapsed2 is the time since the previous frame. Moving startTime2 forward by the same
         // amount makes it the current frame's time.
         elapsed2 = (int)( System.currentTimeMillis() - startTime2 );

         startTime2 += (long)elapsed2;
      }

      // the highlighted car is cleared after three seconds
      if( activeCar != -1 )
      {
         if( activeTime == 0L )
         {
            activeTime  = System.currentTimeMillis();
         }
         else if( System.currentTimeMillis() - activeTime > 3000L )
         {
            activeCar   = -1;
            activeTime  = 0L;
         }
      }

      if( ( inputFlags & 0x100 ) == 0x100 )
      {
         openDialog( 21, null );
         inputFlags  = 0;
         return;
      }
      if( ( inputFlags & 0x200 ) == 0x200 )
      {
         openDialog( 15, Layout.LABEL_PAUSE );
         inputFlags  = 0;
         return;
      }

      if( !bonusFlag )
      {
         // left and right together cancel out
         if( ( inputFlags & 4 ) == 4 && ( inputFlags & 8 ) == 8 )
         {
            // Both bits are known to be set here, so the XOR clears them.
            inputFlags ^= 4;
            inputFlags ^= 8;
         }

         if( ( inputFlags & 0x20 ) == 0x20 )
         {
            inputFlags ^= 0x20;
            cars[0].boost();
         }
         else if( ( inputFlags & 0x40 ) == 0x40 )
         {
            inputFlags ^= 0x40;
            cars[0].boost();
         }
         else if( ( inputFlags & 0x10 ) == 0x10 )
         {
            if( cars[0].attack( cursorIndex == -1 ? null : cars[cursorIndex] ) )
            {
               hud.onHit();
            }

            inputFlags ^= 0x10;
         }

         if( ( inputFlags & 1 ) == 1 )
         {
            if( cars[0].getEnergy() == 100 )
            {
               cars[0].setState( (byte)4 );
               cars[0].releaseEnergy();
            }

            inputFlags ^= 1;
         }

         if( ( inputFlags & 2 ) == 2 )
         {
            cars[0].setControl( (byte)8 );
            startTimeV++;
            if( startTimeV > 5 ) startTimeV = 0;
         }
         else
         {
            cars[0].clearControl( (byte)8 );
         }

         // steering is reversed while this effect is active
         if( cars[0].effectTimers[3] != 0 )
         {
            if( ( inputFlags & 4 ) == 4 )
            {
               cars[0].setControl( (byte)4 );
            }
            else if( ( inputFlags & 8 ) == 8 )
            {
                cars[0].setControl( (byte)2 );
            }
            else
            {
               cars[0].setControl( (byte)1 );
            }
         }
         else
         {
            if( ( inputFlags & 4 ) == 4 )
            {
               cars[0].setControl( (byte)2 );
            }
            else if( ( inputFlags & 8 ) == 8 )
            {
               cars[0].setControl( (byte)4 );
            }
            else
            {
               cars[0].setControl( (byte)1 );
           }
         }

         if( ( inputFlags & 0x80 ) == 0x80 )
         {
            if( hud.getCharge() == 100 )
            {
               hud.discharge();

               stats[0]++;

            // After a full discharge the frame ends early, skipping pickups and movement.
            addFlags( (short)2048 );
            inputFlags ^= 0x80;
            return;
            }

            inputFlags ^= 0x80;
         }
      }
      else
      {
         inputFlags  = 0;
         steerCar( 0 );
      }

      if( ( temp = map.turnAt( cars[0].trackIndex + 10, 15 ) ) != 0 )
      {
         bonusB  = 2000;
         bonusCount   = 1;
         if( temp == 2 )
         {
            bonusCount   = 2;
         }
      }

      if( bonusB > 0 )
      {
         // The 2000 ms bonus display counts down by frame time and is clamped at 0.
         bonusB   -= elapsed2;
         if( bonusB <= 0 )
         {
            bonusB   = 0;
         }
      }

      // blinkTick cycles 0..2, barFrame 0..8, animTick 0..5 and activeIndex 0..3.
      if( ++blinkTick > 2 )
      {
         blinkTick   = 0;
      }

      if( ++barFrame > 8 )
      {
         barFrame = 0;
      }

      if( ++animTick > 5 )
      {
         animTick = 0;
      }

      activeIndex++;
      activeIndex %= 4;

      // first pickup of an item kind is announced
      if( cars[0].pickups[ 0 ] != -1 && !shadowFlags[cars[0].pickups[ 0 ]] )
      {
         shadowFlags[cars[0].pickups[ 0 ]]   = true;
         saveProgress();

         // Kinds above 3 are shifted down one name slot and kinds above 5 by two. Kind 4 reads
         // name 3 and kind 6 reads name 4, so some kinds share a name.
         temp           = 0;
         if( cars[0].pickups[ 0 ] > 5 )
         {
            temp--;
         }
         if( cars[0].pickups[ 0 ] > 3 )
         {
            temp--;
         }

         openDialog( 26, Layout.pickupNames[cars[0].pickups[ 0 ] + temp] + Layout.itemTexts[0] );
         }
         else if( cars[0].pickups[ 0 ] != -1 )
         {
            cars[0].usePickup();
         }
         else if( cars[0].items[0][0] != -1 )
         {
            showTipOnce( (byte)3 );
        }

      int[] position    = new int[2];

      if( mode2 != 2 || Layout.challengeRules[chosenStage][8] != 0 )
      {
         hud.charge( elapsed2 );

         if( hud.getCharge() == 100 )
         {
            showTipOnce( (byte)2 );
         }
      }

      // offsetTop leans between -5 and 5 with acceleration or braking, then eases back to 0 by 1
      // per frame.
      if( cars[0].isAccelerating() )
      {
         offsetTop++;
         if( offsetTop >= 5 )
         {
            offsetTop   = 5;
         }
      }
      else if( cars[0].isBraking() )
      {
         offsetTop--;
         if( offsetTop <= -5 )
         {
            offsetTop   = -5;
         }
      }
      else if( offsetTop > 0 )
      {
         offsetTop--;
      }
      else if( offsetTop < 0 )
      {
         offsetTop++;
      }

      anyOverflow = false;
      for( int i = 0; i < cars.length; i++ )
      {
         cars[i].updateEnergy( elapsed2 );

         if( i == 0 && cars[i].getEnergy() == 100 )
          {
            showTipOnce( (byte)1 );
         }

         cars[i].setRoadAngle( map.headingAt( cars[i].trackIndex ) );

         boolean ahead  = updateCar( position, i );

              cars[i].followRoad( mag( position[1] ), map.getHeading(), (byte)i );

              // Once mode has left MODE_PLAY, the frame stops, and later cars in the list are not
              // updated.
              if( mode != MODE_PLAY )
                  return;

         if( !ahead )
         {
            position[0] = -position[0];
         }

         // The player's steering takes a seventh of the lateral offset while other cars take a
         // tenth, so the player reacts more strongly.
         cars[i].steer( ( i == 0 ) ? position[0] / 7 : position[0] / 10, Scene.halfRoadWidth() );
         cars[i].move( elapsed2 );
         cars[i].updateTimers( elapsed2 );

                if( i == 0 )
                      {
            if( cooldown > 0 )
            {
               cooldown -= elapsed2;
            }

            if( cooldown < 0 )
            {
               cooldown = 0;
            }

      }       else
      {
                  // Collisions with car 0 are checked only when the cooldown has run out, and each
                  // hit blocks further checks for 1000 ms.
                  if( cooldown == 0 && cars[0].collidesWith( cars[i] ) )
                    {
                         cooldown   = 1000;
                    }

         steerCar( i );
         applyCarSkill( i );
      }
   }

    assignRanks();

      map.moveTargets( elapsed2 );
      map.advanceObstacles();

      cars[0].updateEffects();

      if(    hud.tick( elapsed2 ) )
     {
    cars[0].activeSkill     = 0;

        if( hud.skill == 4 )
            {
            cars[0].applyPower();
          }
      }

      // look ahead for an opponent to target
      for(    int i = 19;
          i > 0 && cars[0].items[1][0] > 2 &&
          cars[0].items[1][0] < 7 && cars[0].trackIndex != map.wrapIndex( map.startIndex + i );
          i--
        )
   {
      if( i >= 3 )
     {
         for( int j = 1; j < cars.length; j++ )
       {
        if( cars[j].trackIndex == map.wrapIndex( map.startIndex + i ) )
          {
          cursorIndex = (byte)j;
            // Returning keeps the target but skips the blink and frame updates below for this
            // frame.
            return;
           }
        }
      }
   }
      cursorIndex = -1;

      if(    cars[0].speed > 0 )
   {
      // blinkPhase2 toggles between 0 and 1 while the car moves and rests at 0 when it stops.
      blinkPhase2 = (byte)( ( blinkPhase2 + 1 ) % 2 );
   }
      else
    {
         blinkPhase2 = 0;
      }

      if( anyOverflow )
      {
         animFrame++;
         animFrame   %= 6;
      }

   }

    // returns whether the road turns ahead of the car's heading
    private boolean updateCar( int[] nextPosition, int index )
    {
      int      sinFactor, cosFactor;

        // A difference of 5 or less is treated as driving straight along the road.
        int   headingDiff = mag(  map.headingAt( cars[index].trackIndex ) - cars[index].getAngle() );

        nextPosition[ 0 ] = 0;
        nextPosition[ 1 ] = 0;
        if( headingDiff > 5 )
        {
        cosFactor   = Scene.cos( headingDiff );
        sinFactor   = Scene.sin( headingDiff );

            // The products are shifted right by 16 because sin and cos are fixed-point with 16
            // fraction bits. Minus and plus bind tighter than the shift, so the whole sum is
            // shifted.
            // The forward part comes first, so both read the lateral value before it is replaced.
            nextPosition[ 1 ] = nextPosition[ 0 ] * cosFactor + this.cars[index].speed * sinFactor >> 16;

            nextPosition[ 0 ] = nextPosition[ 0 ] * sinFactor - this.cars[index].speed * cosFactor >> 16;
        }
        else
        {
                nextPosition[ 0 ]   = 0;
                nextPosition[ 1 ]   = this.cars[index].speed;
        }

        // When the last segment is nearly straight and car 0 has neither flag 2 nor flag 4, the
        // car snaps to the road angle.
        if( index == 0 && mag( (int) map.segments[ map.segments.length - 1 ][ 0 ] ) < 15 && ( this.cars[0].stateFlags & 2 ) != 2 && ( this.cars[0].stateFlags & 4 ) != 4 )
        {
                nextPosition[ 0 ]   = 0;
                nextPosition[ 1 ]   = this.cars[index].speed;

        cars[index].angle = (short)map.headingAt( cars[index].trackIndex );
        }

        if( map.headingAt( cars[index].trackIndex ) - cars[index].getAngle() > 0 )
        {
            return true;
        }
        else
        {
            return false;
        }

    }

   // stage map with the path walked so far and the stage number
   private void drawCareerMap() {
      drawImage( graphics, barImages2[0], scrollX, 0 );
      drawImage( graphics, barImages2[1], barImages2[0].getWidth() + scrollX, 0 );

      // score 0 is clamped to the first stage position.
      drawRegion( graphics, panelImage2, Layout.markerRects[1][0], Layout.markerRects[1][1], Layout.markerRects[1][2], Layout.markerRects[1][3], Layout.mapNodes[score - 1 < 0 ? 0 : score - 1][0] - ( Layout.markerRects[1][2] >> 1 ) + scrollX, Layout.mapNodes[score - 1 < 0 ? 0 : score - 1][1] - ( Layout.markerRects[1][3] >> 1 ) );

      if( blinkOn )
      {
         drawRegion( graphics, panelImage2, Layout.markerRects[3][0], Layout.markerRects[3][1], Layout.markerRects[3][2], Layout.markerRects[3][3], Layout.mapNodes[score - 1 < 0 ? 0 : score - 1][0] - ( Layout.markerRects[1][2] >> 1 ) + 9 + scrollX, Layout.mapNodes[score - 1 < 0 ? 0 : score - 1][1] - ( Layout.markerRects[1][3] >> 1 ) + 4 );
      }

         if( score < Layout.mapNodes.length && score != 0 )
    {
      // frameCounter dots walk from the previous stage toward this one, each 1/frameLimit further
      // along. From x 100 to x 150 with frameLimit 5, the dots fall at 110, 120, and so on.
      int nodeDx   = Layout.mapNodes[score - 1][0] - Layout.mapNodes[score][0];
      int nodeDy   = Layout.mapNodes[score - 1][1] - Layout.mapNodes[score][1];

      int times   = 0;
      while( times < frameCounter )
      {
        drawRegion(
                    graphics, panelImage2,
                     Layout.markerRects[2][0], Layout.markerRects[2][1], Layout.markerRects[2][2], Layout.markerRects[2][3],
                  Layout.mapNodes[score - 1][0] + -nodeDx * ( times + 1 ) / frameLimit - ( Layout.markerRects[2][2] >> 1 ) + scrollX, Layout.mapNodes[score - 1][1] + -nodeDy * ( times + 1 ) / frameLimit - ( Layout.markerRects[2][3] >> 1 )
                     );

        times++;
      }
    }

      // locks needs at least one entry per stage from score onward. Each entry raises that
      // stage's sprite.
      for( int i = score; i < Layout.mapNodes.length; i++ )
   {
        drawRegion(
                graphics, cornerLeftImage,
                 Layout.mapSpriteRects[1][0], Layout.mapSpriteRects[1][1], Layout.mapSpriteRects[1][2], Layout.mapSpriteRects[1][3],
                  Layout.mapNodes[i][0] - Layout.mapSpriteRects[1][2] / 2 + scrollX, Layout.mapNodes[i][1] - 30 - locks[i - score]
                  );
   }

      drawRegion( graphics, panelImage2, Layout.markerRects[0][0], Layout.markerRects[0][1], Layout.markerRects[0][2], Layout.markerRects[0][3], Layout.mapNodes[curStage][0] - ( Layout.markerRects[0][2] >> 1 ) - offsetX + scrollX, Layout.mapNodes[curStage][1] - 10 - offsetZ - Layout.markerRects[0][3] - offsetY );

      drawRegion( graphics, cornerLeftImage, Layout.mapSpriteRects[0][0], Layout.mapSpriteRects[0][1], Layout.mapSpriteRects[0][2], Layout.mapSpriteRects[0][3], 0, 0 );

      // The stage number is curStage + 1. The ones digit is drawn at x 58, and the tens digit at x
      // 49 only from 10 up; digit d uses sprite rect 2 + d. Stage 12 uses rects 4 and 3.
      drawRegion( graphics, cornerLeftImage, Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][0], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][1], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][2], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][3], 58, 6 );
      if( ( curStage + 1 ) / 10 > 0 )
    {
        drawRegion( graphics, cornerLeftImage, Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][0], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][1], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][2], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][3], 49, 6 );
    }
   }

	// Map node selection: the direction keys move to a neighbouring node lying in that direction
	private void updateCareer()
	{
		if (this.titleText != Layout.LABEL_OK)
		{
			this.titleText = Layout.LABEL_OK;
		}
		if (this.descText != Layout.LABEL_BACK)
		{
			this.descText = Layout.LABEL_BACK;
		}

		// While a slide is in progress all keys are dropped, so a new target can only be chosen
		// after the marker has reached its node.
		if (curStage != prevStage)
		{
			inputFlags = 0;
		}
		if ((inputFlags & 0x0100) == 0x0100 || (inputFlags & 0x0010) == 0x0010)
		{
			openDialog(11, null);
		}
		else if ((inputFlags & 0x0200) == 0x0200)
		{
			openDialog(27, null);
		}
		else if ((inputFlags & 0x0004) == 0x0004)
		{
			if (prevStage == curStage)
			{
				if (prevStage == 0 || prevStage == 13)
				{
					if (prevStage == 0)
					{
						if (Layout.mapNodes[curStage + 1][0] < Layout.mapNodes[curStage][0])
						{
							prevStage++;
							// A move never passes the node numbered by score, and never past node
							// 13.
							if (prevStage > score)
								prevStage = (byte) score;
							if (prevStage > 13)
								prevStage = 13;
						}
					}
					else
					{
						if (Layout.mapNodes[curStage - 1][0] < Layout.mapNodes[curStage][0])
						{
							prevStage--;
							if (prevStage < 0)
								prevStage = 0;
						}
					}
				}
				else
				{
					// When both neighbours lie in the pressed direction, the choice is ambiguous
					// and the marker stays put.
					if (Layout.mapNodes[curStage - 1][0] < Layout.mapNodes[curStage][0] && Layout.mapNodes[curStage + 1][0] < Layout.mapNodes[curStage][0])
					{
						// both neighbours qualify: stay
					}
					else if (Layout.mapNodes[curStage - 1][0] < Layout.mapNodes[curStage][0])
					{
						prevStage--;
						if (prevStage < 0)
							prevStage = 0;
					}
					else if (Layout.mapNodes[curStage + 1][0] < Layout.mapNodes[curStage][0])
					{
						prevStage++;
						if (prevStage > score)
							prevStage = (byte) score;
						if (prevStage > 13)
							prevStage = 13;
					}
				}
			}
		}
		else if ((inputFlags & 0x0001) == 0x0001)
		{
			if (prevStage == curStage)
			{
				if (prevStage == 0 || prevStage == 13)
				{
					if (prevStage == 0)
					{
						if (Layout.mapNodes[curStage + 1][1] < Layout.mapNodes[curStage][1])
						{
							prevStage++;
							if (prevStage > score)
								prevStage = (byte) score;
							if (prevStage > 13)
								prevStage = 13;
						}
					}
					else
					{
						if (Layout.mapNodes[curStage - 1][1] < Layout.mapNodes[curStage][1])
						{
							prevStage--;
							if (prevStage < 0)
								prevStage = 0;
						}
					}
				}
				else
				{
					if (Layout.mapNodes[curStage - 1][1] < Layout.mapNodes[curStage][1] && Layout.mapNodes[curStage + 1][1] < Layout.mapNodes[curStage][1])
					{
						// both neighbours qualify: stay
					}
					else if (Layout.mapNodes[curStage - 1][1] < Layout.mapNodes[curStage][1])
					{
						prevStage--;
						if (prevStage < 0)
							prevStage = 0;
					}
					else if (Layout.mapNodes[curStage + 1][1] < Layout.mapNodes[curStage][1])
					{
						prevStage++;
						if (prevStage > score)
							prevStage = (byte) score;
						if (prevStage > 13)
							prevStage = 13;
					}
				}
			}
		}
		else if ((inputFlags & 0x0008) == 0x0008)
		{
			if (prevStage == curStage)
			{
				// From node 9 the target starts at 10 before the neighbour test, and that test can
				// still shift it by one from 10.
				if (curStage == 9)
				{
					prevStage = 10;
				}
				if (prevStage == 0 || prevStage == 13)
				{
					if (prevStage == 0)
					{
						if (Layout.mapNodes[curStage + 1][0] > Layout.mapNodes[curStage][0])
						{
							prevStage++;
							if (prevStage > score)
								prevStage = (byte) score;
							if (prevStage > 13)
								prevStage = 13;
						}
					}
					else
					{
						if (Layout.mapNodes[curStage - 1][0] > Layout.mapNodes[curStage][0])
						{
							prevStage--;
							if (prevStage < 0)
								prevStage = 0;
						}
					}
				}
				else
				{
					if (Layout.mapNodes[curStage - 1][0] > Layout.mapNodes[curStage][0] && Layout.mapNodes[curStage + 1][0] > Layout.mapNodes[curStage][0])
					{
						// both neighbours qualify: stay
					}
					else if (Layout.mapNodes[curStage - 1][0] > Layout.mapNodes[curStage][0])
					{
						prevStage--;
						if (prevStage < 0)
							prevStage = 0;
					}
					else if (Layout.mapNodes[curStage + 1][0] > Layout.mapNodes[curStage][0])
					{
						prevStage++;
						if (prevStage > score)
							prevStage = (byte) score;
						if (prevStage > 13)
							prevStage = 13;
					}
				}
			}
		}
		else if ((inputFlags & 0x0002) == 0x0002)
		{
			if (prevStage == curStage)
			{
				if (prevStage == 0 || prevStage == 13)
				{
					if (prevStage == 0)
					{
						if (Layout.mapNodes[curStage + 1][1] > Layout.mapNodes[curStage][1])
						{
							prevStage++;
							if (prevStage > score)
								prevStage = (byte) score;
							if (prevStage > 13)
								prevStage = 13;
						}
					}
					else
					{
						if (Layout.mapNodes[curStage - 1][1] > Layout.mapNodes[curStage][1])
						{
							prevStage--;
							if (prevStage < 0)
								prevStage = 0;
						}
					}
				}
				else
				{
					if (Layout.mapNodes[curStage - 1][1] > Layout.mapNodes[curStage][1] && Layout.mapNodes[curStage + 1][1] > Layout.mapNodes[curStage][1])
					{
						// both neighbours qualify: stay
					}
					else if (Layout.mapNodes[curStage - 1][1] > Layout.mapNodes[curStage][1])
					{
						prevStage--;
						if (prevStage < 0)
							prevStage = 0;
					}
					else if (Layout.mapNodes[curStage + 1][1] > Layout.mapNodes[curStage][1])
					{
						prevStage++;
						if (prevStage > score)
							prevStage = (byte) score;
						if (prevStage > 13)
							prevStage = 13;
					}
				}
			}
		}

		if (pulseUp)
		{
			offsetZ += 1;
			// The offsetZ rises to 11 and then falls to -1 before turning again, so its values span
			// -1..11.
			if (offsetZ > 10)
			{
				pulseUp = !pulseUp;
			}
		}
		else
		{
			offsetZ -= 1;
			if (offsetZ < 0)
			{
				pulseUp = !pulseUp;
			}
		}
		// lockDone must be at least as long as locks.
		if (locks != null)
		{
			for (int j = 0; j < locks.length; j++)
			{
				if (lockDone[j])
				{
					locks[j] += 1;
					if (locks[j] > 10)
					{
						lockDone[j] = !lockDone[j];
					}
				}
				else
				{
					locks[j] -= 1;
					if (locks[j] < 0)
					{
						lockDone[j] = !lockDone[j];
					}
				}
			}
		}

		frameCounter++;

		// frameCounter cycles over 0..frameLimit.
		if (frameCounter > frameLimit)
			frameCounter = 0;
		blinkOn = !blinkOn;

		// slide from the current node to the target node in ten steps
		int dx = 0;
		if (curStage != prevStage)
		{
			dx = Layout.mapNodes[curStage][0] - Layout.mapNodes[prevStage][0];
			int dy = Layout.mapNodes[curStage][1] - Layout.mapNodes[prevStage][1];

			// Integer division drops the remainder each step, so the offset never quite reaches
			// the full distance. For example, dx = 45 adds 4 per step. That is why the offsets are
			// zeroed on arrival rather than relied on.
			offsetX += dx / 10;
			offsetY += dy / 10;
			cursorRow++;
			// cursorRow runs from 1 to 11, so the offset is added eleven times before the snap.
			if (cursorRow > 10)
			{
				curStage = prevStage;
				cursorRow = 0;
				offsetX = 0;
				offsetY = 0;
			}
		}

		// dx is 0 when no slide is running, so the map only scrolls while moving. Scrolling starts
		// when the target's screen x reaches 300 or falls to 20, and scrollX stays within
		// -320..0.
		if (Layout.mapNodes[prevStage][0] + scrollX >= 300)
		{
			scrollX += dx / 10;
			if (scrollX < -320)
				scrollX = -320;
		}

		if (Layout.mapNodes[prevStage][0] + scrollX <= 20)
		{
			scrollX += dx / 10;
			if (scrollX > 0)
				scrollX = 0;
		}

		if (scrollX > 0)
		{
			scrollX = 0;
		}

		inputFlags = 0;
	}

	private void drawQuickRaceSetup()
	{
		// The tile count is taken from the width of Layout.uiSheetRects[3], but the tiles are stepped by the
		// width of tileImage, so the two should match. For example, a width of 64 gives 6
		// tiles covering 384 pixels.
		int repeat = 320 / Layout.uiSheetRects[3][2] + 1;

		for (int k = 0; k < repeat; k++)
		{
			drawImage(this.graphics, this.tileImage, k * this.tileImage.getWidth(), 0);
		}

		// Subtraction binds tighter than the shift, so this is (320 - width) / 2, the x that
		// centres the panel. For example, a width of 200 gives 60.
		drawRegion(graphics, borderImage, Layout.uiSheetRects[0][0], Layout.uiSheetRects[0][1], Layout.uiSheetRects[0][2], Layout.uiSheetRects[0][3],
				320 - Layout.uiSheetRects[0][2] >> 1, logoX);
		// Class icons are drawn only once the reveal is closed.
		if (logoY == 0)
		{
			for (int j = 0; j < Layout.classIconPos.length; j++)
			{
				drawImage(graphics, buttonImages[j], (320 - Layout.uiSheetRects[0][2] >> 1) + Layout.classIconPos[j][0],
						logoX + Layout.classIconPos[j][1] + 2);
				if (j == animIndex)
				{
					drawImage(graphics, cardImage, (320 - Layout.uiSheetRects[0][2] >> 1) + Layout.classIconPos[j][0] - 3,
							logoX + Layout.classIconPos[j][1] - 3);
				}
				else
				{
					drawImage(graphics, clipImage, (320 - Layout.uiSheetRects[0][2] >> 1) + Layout.classIconPos[j][0] + 2,
							logoX + Layout.classIconPos[j][1] + 2);
				}
			}
		}
		// Two windows, both logoY tall, are clipped here. The first is anchored to the
		// bottom edge of its slot and the second to the top edge, so a logoY of 0 hides
		// both.
		graphics.setClip((320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[7][0],
				logoX + Layout.uiOffsets[7][1] + Layout.uiSheetRects[5][3] - logoY, Layout.uiSheetRects[5][2], logoY);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[5][0], Layout.uiSheetRects[5][1], Layout.uiSheetRects[5][2], Layout.uiSheetRects[5][3],
				(320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[7][0], logoX + Layout.uiOffsets[7][1], 1);
		graphics.setClip((320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[6][0], logoX + Layout.uiOffsets[6][1],
				Layout.uiSheetRects[5][2], logoY);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[5][0], Layout.uiSheetRects[5][1], Layout.uiSheetRects[5][2], Layout.uiSheetRects[5][3],
				(320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[6][0], logoX + Layout.uiOffsets[6][1]);
		graphics.setClip(0, 0, 320, 240);

		drawRegion(graphics, borderImage, Layout.uiSheetRects[1][0], Layout.uiSheetRects[1][1], Layout.uiSheetRects[1][2], Layout.uiSheetRects[1][3],
				panelX, Layout.uiSheetRects[0][3]);

		if (hitA != -1)
		{
			// A mark of -1 means no mark. Otherwise it indexes uiRegions from 19 and uiOffsets
			// from 2.
			drawRegion(graphics, borderImage, Layout.uiSheetRects[19 + hitA][0], Layout.uiSheetRects[19 + hitA][1],
					Layout.uiSheetRects[19 + hitA][2], Layout.uiSheetRects[19 + hitA][3],
					panelX + Layout.uiOffsets[2 + hitA][0], Layout.uiSheetRects[0][3] + Layout.uiOffsets[2 + hitA][1]);
		}

		for (int j = 0; j < Layout.barY.length; j++)
		{
			// Each bar is clipped to its own width in slotWidths, which holds 7 entries, so
			// statBarY must not be longer than that.
			graphics.setClip(panelX + 27, Layout.uiSheetRects[0][3] + Layout.barY[j], slotWidths[j], barImages[0].getHeight());
			drawImage(graphics, barImages[0], panelX + 27, Layout.uiSheetRects[0][3] + Layout.barY[j]);
		}

		graphics.setClip(0, 0, 320, 240);

		drawRegion(graphics, borderImage, Layout.uiSheetRects[14][0], Layout.uiSheetRects[14][1], Layout.uiSheetRects[14][2], Layout.uiSheetRects[14][3],
				panelY + 14, panelOffsetY + Layout.uiSheetRects[0][3] + 9);
		// The cursor row is counted from boostLeft, the first visible entry.
		drawImage(graphics, dialogImage, panelY + 27,
				panelOffsetY + Layout.uiSheetRects[0][3] + 9 + (carIndex - boostLeft) * dialogImage.getHeight() + 3);

		if (carImages != null)
		{
			// At most startLight rows are shown, starting from boostLeft.
			for (int j = boostLeft; j < carIds2.length && j - boostLeft < startLight; j++)
			{
				drawTiles(graphics, 6 + carIds2[j], panelY + 25,
						panelOffsetY + Layout.uiSheetRects[0][3] + 9 + (j - boostLeft) * dialogImage.getHeight() + 3, 0);
			}
		}

		if (bonusKind == 0)
		{
			// The two panels are placed symmetrically about x = 160. With horizonY at 160 they
			// sit just off the left and right edges, and at 0 they meet in the middle. The y is
			// centred 20 pixels low: a height of 100 gives 90.
			drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3],
					160 - horizonY - Layout.uiSheetRects[2][2], 240 - Layout.uiSheetRects[2][3] + 40 >> 1);
			drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3],
					160 + horizonY, 240 - Layout.uiSheetRects[2][3] + 40 >> 1, 2);

			if (dirtyFlags == 0)
			{
				// scrolling class description, drawn twice with a one pixel offset
				graphics.setClip(160 - Layout.uiSheetRects[2][2] + 28, (240 - Layout.uiSheetRects[2][3] + 40 >> 1) + 21,
						Layout.uiSheetRects[2][2] - 28 << 1, Layout.uiSheetRects[2][3] - 42);
				// The returned text height is kept in roadCurve so the update can restart the
				// scroll once the whole description has passed. blinkTimer is the vertical scroll
				// offset, counting down from 30.
				roadCurve = drawTextBlock(Layout.classDescriptions[animIndex], graphics, Layout.textShadowColor,
						160 - Layout.uiSheetRects[2][2] + 28, (240 - Layout.uiSheetRects[2][3] + 40 >> 1) + 21 + blinkTimer,
						Layout.uiSheetRects[2][2] - 28 << 1);
				// The second pass is one pixel to the right in descColor, over the shadow pass.
				drawTextBlock(Layout.classDescriptions[animIndex], graphics, Layout.textColor,
						160 - Layout.uiSheetRects[2][2] + 28 + 1, (240 - Layout.uiSheetRects[2][3] + 40 >> 1) + 21 + blinkTimer,
						Layout.uiSheetRects[2][2] - 28 << 1);
				graphics.setClip(0, 0, 320, 240);
			}
		}

		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3],
				panelY, Layout.uiSheetRects[0][3] + 9);

		if (focusIndex != -1)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[15 + focusIndex][0], Layout.uiSheetRects[15 + focusIndex][1],
					Layout.uiSheetRects[15 + focusIndex][2], Layout.uiSheetRects[15 + focusIndex][3], panelY + Layout.uiOffsets[5][0],
					Layout.uiSheetRects[0][3] + Layout.uiOffsets[5][1] - Layout.uiSheetRects[15 + focusIndex][3] / 2 + 9);
		}

		if (flipped)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[4][0], Layout.uiSheetRects[4][1], Layout.uiSheetRects[4][2], Layout.uiSheetRects[4][3],
					(320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[0][0], logoX + Layout.uiOffsets[0][1]);
			drawRegion(graphics, borderImage, Layout.uiSheetRects[4][0], Layout.uiSheetRects[4][1], Layout.uiSheetRects[4][2], Layout.uiSheetRects[4][3],
					(320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[1][0], logoX + Layout.uiOffsets[1][1], 2);
		}

		if (bonusKind == 0)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[12][0], Layout.uiSheetRects[12][1], Layout.uiSheetRects[12][2], Layout.uiSheetRects[12][3],
					boxX + Layout.uiSheetRects[8 + animIndex2 % 4][2], 210 - Layout.uiSheetRects[12][3] + 9);
			int side = 0;
			// animIndex2 0..3 draws with side 0, and 4 and above with side 1. The frame region is
			// picked by animIndex2 % 4.
			if (animIndex2 / 4 > 0)
				side = 1;
			drawRegion(graphics, borderImage, Layout.uiSheetRects[8 + animIndex2 % 4][0], Layout.uiSheetRects[8 + animIndex2 % 4][1],
					Layout.uiSheetRects[8 + animIndex2 % 4][2], Layout.uiSheetRects[8 + animIndex2 % 4][3],
					boxX, 210 - Layout.uiSheetRects[8 + animIndex2 % 4][3] / 2, side);

			graphics.setClip(boxX + Layout.uiOffsets[8][0], 210 - dragDeltaY / 2, digitImages[0].getWidth(), dragDeltaY);
			// digitImages holds six entries, so class 6 shows image 0. It takes its stats from
			// class 0 as well.
			drawImage(graphics, digitImages[animIndex == 6 ? (byte) 0 : animIndex], boxX + Layout.uiOffsets[8][0],
					210 - digitImages[0].getHeight() / 2);
			graphics.setClip(0, 0, 320, 240);
			drawImage(graphics, numberImages[animIndex], 5, bottomY);
			drawRegion(graphics, borderImage, Layout.uiSheetRects[13][0], Layout.uiSheetRects[13][1], Layout.uiSheetRects[13][2], Layout.uiSheetRects[13][3],
					72, bottomY + numberImages[animIndex].getHeight() - Layout.uiSheetRects[13][3]);
			drawTiles(graphics, animIndex, 90, bottomY + numberImages[animIndex].getHeight() - Layout.uiSheetRects[13][3] + 3, 0);
		}

		// Car pictures appear only in the list and options stages.
		if (carImages != null && carImages[carIndex] != null && bonusKind != 0)
		{
			drawImage(graphics, carImages[carIndex], iconX, Layout.uiSheetRects[0][3]);
		}

		if (bonusKind == 2)
		{
			// race options dialog: laps and opponent
			drawRegion(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1], Layout.panelRects[0][2],
					Layout.panelRects[0][3], 320 - Layout.panelRects[0][2] >> 1, (240 - chooseEnemyImage.getHeight() >> 1) - 30);
			// The extra row covers any remainder of the division. For example, a panel height of
			// 120, a top height of 50 and a middle height of 16 give (120 - 20) / 16 + 1 = 7 rows.
			int rows = (chooseEnemyImage.getHeight() - (Layout.panelRects[0][3] - 30)) / Layout.panelRects[1][3] + 1;
			for (int j = 0; j < rows; j++)
			{
				drawRegion(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1], Layout.panelRects[1][2],
						Layout.panelRects[1][3], 320 - Layout.panelRects[1][2] >> 1,
						(240 - chooseEnemyImage.getHeight() >> 1) - 30 + Layout.panelRects[0][3] + j * Layout.panelRects[1][3]);
			}
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2],
					Layout.panelRects[2][3], 320 - Layout.panelRects[2][2] >> 1, 240 + chooseEnemyImage.getHeight() >> 1);
			drawImage(graphics, chooseEnemyImage, 320 - chooseEnemyImage.getWidth() >> 1, 240 - chooseEnemyImage.getHeight() >> 1);
			drawNumber(graphics, (320 - chooseEnemyImage.getWidth() >> 1) + 91, (240 - chooseEnemyImage.getHeight() >> 1) + 6, laps);
			drawRegion(graphics, arrowImage2, Layout.trackNameRects[iconIndex][0], Layout.trackNameRects[iconIndex][1],
					Layout.trackNameRects[iconIndex][2], Layout.trackNameRects[iconIndex][3],
					(320 - chooseEnemyImage.getWidth() >> 1) + 69, (240 - chooseEnemyImage.getHeight() >> 1) + 32);
			drawImage(graphics, borderImages[iconIndex], (320 - chooseEnemyImage.getWidth() >> 1) + 12, (240 - chooseEnemyImage.getHeight() >> 1) + 65);
			// Option 0 is laps and option 1 is the opponent, with rows 28 pixels apart.
			drawImage(graphics, selectEnemyImage, (320 - chooseEnemyImage.getWidth() >> 1) + 54, (240 - chooseEnemyImage.getHeight() >> 1) + 1 + panelFocus * 28);
		}
	}

	// Car selection: class (bonusKind 0), car list (1), race options (2)
	private void updateQuickRaceSetup()
	{
		if (this.titleText != Layout.LABEL_OK)
		{
			this.titleText = Layout.LABEL_OK;
		}
		if (this.descText != Layout.LABEL_BACK)
		{
			this.descText = Layout.LABEL_BACK;
		}
		if ((inputFlags & 0x0100) == 0x0100 || (inputFlags & 0x0010) == 0x0010)
		{
			if (bonusKind == 0)
			{
				carImages = null;
				this.carIndex = 0;
				boostLeft = 0;

				if (carImages == null)
				{
					carIds2 = null;
					int count = 0;
					for (int i = 0; i < carCount; i++)
					{
						// The counting loop and the filling loop below must pick the same cars, or
						// the arrays sized here will be too short or leave empty slots. A car whose
						// second group (anyCategory) is animIndex is taken too: class 6 lists them all.
						if (findCarClass(carIds[i]) == animIndex || anyCategory == animIndex)
						{
							count++;
						}
					}

					carImages = new Image[count];
					carIds2 = new byte[count];

					int fillIndex = 0;
					for (int i = 0; i < carCount; i++)
					{
						if (findCarClass(carIds[i]) == animIndex)
						{
							carImages[fillIndex] = loadImage("/res/car/" + carIds[i] + ".png");
							carIds2[fillIndex] = carIds[i];
							fillIndex++;
						}
						else if (anyCategory == animIndex)
						{
							carImages[fillIndex] = loadImage("/res/car/" + carIds[i] + ".png");
							carIds2[fillIndex] = carIds[i];
							fillIndex++;
						}
					}
				}

				laps = 0;
				iconIndex = 0;
				// Class 6 has no stats of its own and uses those of class 0.
				applyCarStats(animIndex == 6 ? 0 : (int) animIndex);

				bonusKind = 1;
				addFlags((short) 0x0004);
			}
			else if (bonusKind == 1)
			{
				bonusKind = 2;
				laps = 7;
			}
			else
			{
				enterScreen(Layout.RACE);
			}
		}
		else if ((inputFlags & 0x0200) == 0x0200)
		{
			// Back steps down one stage. On reaching the class stage the description scroll
			// restarts at 30.
			if (bonusKind > 0)
			{
				bonusKind--;
				if (bonusKind == 0)
				{
					resetFlag((short) 0x0004);
					blinkTimer = 30;
					addFlags((short) 0x0040);
				}
			}
			else
			{
				enterScreen(Layout.MAIN_MENU);
			}
		}
		else if ((inputFlags & 0x0004) == 0x0004)
		{
			if (bonusKind == 0)
			{
				animIndex--;
				// animIndex wraps over 0..helpPage-1.
				if (animIndex < 0)
					animIndex = (byte) (helpPage - 1);
				blinkTimer = 30;
				addFlags((short) 0x0008);
				addFlags((short) 0x0040);
			}
			else if (bonusKind == 2)
			{
				if (panelFocus == 0)
				{
					laps--;
					// laps wraps over 1..7, and iconIndex over 0..5 to match the six borderImages.
					if (laps < 1)
						laps = 7;
				}
				else
				{
					iconIndex--;
					if (iconIndex < 0)
						iconIndex = 5;
				}
			}
		}
		else if ((inputFlags & 0x0001) == 0x0001)
		{
			if (bonusKind == 1)
			{
				byte beforeCarID = this.carIndex;
				this.carIndex--;
				if (this.carIndex < 0)
				{
					this.carIndex = (byte) (carImages.length - 1);
					// Wrapping to the last car scrolls the list so that it fills the window. For
					// example, 5 cars with startLight 3 give boostLeft 2, showing entries 2..4.
					boostLeft = (byte) (carImages.length - startLight > 0 ? carImages.length - startLight : 0);
				}
				// This keeps the cursor inside the visible window.
				if (this.carIndex < boostLeft)
					boostLeft--;

				if (beforeCarID != this.carIndex)
				{
					addFlags((short) 0x0010);
				}
				// Stats are looked up by the car's position in carIds, not by its position in
				// the filtered list.
				for (int i = 0; i < carIds.length; i++)
				{
					if (carIds2[this.carIndex] == carIds[i])
					{
						applyCarStats(i);
					}
				}
			}
			else
			{
				// Outside the car list, up and down toggle panelFocus between 0 and 1.
				panelFocus++;
				panelFocus %= 2;
			}
		}
		else if ((inputFlags & 0x0008) == 0x0008)
		{
			if (bonusKind == 0)
			{
				animIndex++;
				if (animIndex >= helpPage)
					animIndex = 0;

				blinkTimer = 30;
				addFlags((short) 0x0008);
				addFlags((short) 0x0040);
			}
			else if (bonusKind == 2)
			{
				if (panelFocus == 0)
				{
					laps++;
					if (laps > 7)
						laps = 1;
				}
				else
				{
					iconIndex++;
					if (iconIndex > 5)
						iconIndex = 0;
				}
			}
		}
		else if ((inputFlags & 0x0002) == 0x0002)
		{
			if (bonusKind == 1)
			{
				byte beforeCarID = this.carIndex;
				this.carIndex++;
				if (this.carIndex == carImages.length)
				{
					this.carIndex = 0;
					boostLeft = 0;
				}

				// The window scrolls down once the cursor passes its last visible row.
				if (this.carIndex - boostLeft >= startLight)
				{
					boostLeft++;
				}
				if (beforeCarID != this.carIndex)
				{
					addFlags((short) 0x0010);
				}

				for (int i = 0; i < carIds.length; i++)
				{
					if (carIds2[this.carIndex] == carIds[i])
					{
						applyCarStats(i);
					}
				}
			}
			else
			{
				panelFocus++;
				panelFocus %= 2;
			}
		}

		// The description scrolls only while it is being painted, which needs the same condition.
		if (bonusKind == 0 && dirtyFlags == 0)
		{
			blinkTimer--;
			// The scroll restarts at 30 once the text has moved up by its full height. For
			// example, with a height of 80 it runs from 30 down to -80 and then jumps back.
			if (blinkTimer < -roadCurve)
				blinkTimer = 30;
		}

		// Keys are consumed once per update, so a held flag is not acted on twice.
		inputFlags = 0;
	}

	/**
	 * 绘制开场边框和滚动文字
	 */
	private void drawStory() {
		drawImage(graphics, menuBackground, 0, 0);
		// One extra segment covers the remainder of the width. For example, 40 px segments give
		// 310/40+1 = 8 segments, or 320 px.
		byte edgeSegments = (byte) (310 / Layout.frameRects[1][2] + 1); // 上下边框段数
		byte sideSegments = (byte) (60 / Layout.frameRects[3][3] + 1); // 左右边框段数
		for (int i = 0; i < edgeSegments; i++) {
			drawRegion(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2],
					Layout.frameRects[1][3], Layout.frameRects[0][0] + i * Layout.frameRects[1][2], 5);
			drawRegion(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2],
					Layout.frameRects[5][3], Layout.frameRects[0][0] + i * Layout.frameRects[1][2], 95 - Layout.frameRects[5][3]);
		}
		for (int i = 0; i < sideSegments; i++) {
			drawRegion(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2],
					Layout.frameRects[3][3], 0, 5 + Layout.frameRects[0][3] + i * Layout.frameRects[3][3]);
			drawRegion(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2],
					Layout.frameRects[7][3], 320 - Layout.frameRects[7][2], 5 + Layout.frameRects[0][3] + i * Layout.frameRects[3][3]);
		}
		// Corners are drawn after the edges so they cover the ends of the repeated segments.
		drawRegion(graphics, rectImage, Layout.frameRects[0][0], Layout.frameRects[0][1], Layout.frameRects[0][2],
				Layout.frameRects[0][3], 0, 5);
		drawRegion(graphics, rectImage, Layout.frameRects[4][0], Layout.frameRects[4][1], Layout.frameRects[4][2],
				Layout.frameRects[4][3], 0, 95 - Layout.frameRects[4][3]);
		drawRegion(graphics, rectImage, Layout.frameRects[2][0], Layout.frameRects[2][1], Layout.frameRects[2][2],
				Layout.frameRects[0][3], 320 - Layout.frameRects[2][2], 5);
		drawRegion(graphics, rectImage, Layout.frameRects[6][0], Layout.frameRects[6][1], Layout.frameRects[6][2],
				Layout.frameRects[6][3], 320 - Layout.frameRects[6][2], 95 - Layout.frameRects[6][3]);
		drawImage(graphics, buttonImages2[bannerState],
				(320 - buttonImages2[bannerState].getWidth()) >> 1, 20);
		// Text is clipped to the area below the banner, so lines scroll out of sight under it.
		graphics.setClip(0, 40 + buttonImages2[bannerState].getHeight(), 320,
				180 - buttonImages2[bannerState].getHeight());
		int i = 40; // 文字绘制的X坐标
		int lineY = this.bannerX; // 当前行的Y坐标
		for (int i1 = 0; i1 < Layout.introTexts[0].length(); i1++) {
			// A newline is not drawn but still takes a character cell, so lines break only on
			// width.
			if (Layout.introTexts[0].charAt(i1) != '\n') {
				// 绘制文字及其偏移1像素的副本
				graphics.setColor(Layout.textShadowColor);
				drawSubstring(Layout.introTexts[0], graphics, i1, 1, i, lineY);
				graphics.setColor(Layout.textColor);
				// The shadow is drawn first and the text one pixel right and down, so the text
				// sits on top.
				drawSubstring(Layout.introTexts[0], graphics, i1, 1, i + 1, lineY + 1);
			}
			// A line wraps before a character would cross x=280, which leaves a 40 px margin on
			// each side of the 320 px screen.
			i += charWidth;
			// 检查文字是否需要换行（超过屏幕宽度）
			if (i + charWidth > 280) {
				i = 40; // 重置X坐标（新行）
				lineY += (lineHeight + 1); // 下移一行
			}
		}
		// Restores the full 320x240 clip for later drawing.
		graphics.setClip(0, 0, 320, 240);
	}

	/**
	 * 更新开场滚动文字
	 */
	private void updateStory() {
		// 软键文字
		if (titleText != null) {
			// Clearing the left label also stops checkTouch from reporting a left soft-key touch.
			titleText = null;
		}
		if (descText != Layout.LABEL_SKIP) {
			descText = Layout.LABEL_SKIP;
		}
		// Bit 512 is the right soft key, labelled skip here. It ends the intro at once and marks
		// it done.
		if ((inputFlags & 512) == 512) {
			allDone = true;
			enterScreen(Layout.CAREER);
			inputFlags = 0;
			return;
		}
		// 文字向上滚动
		bannerX -= 2;
		int storyLines = Layout.introTexts[0].length() / (280 / charWidth) + 1; // 文字行数
		// Scrolling ends once every estimated line has moved above the clip top, which is at 40
		// plus the current banner height.
		if (bannerX < -(lineHeight + 1) * storyLines + (40 + buttonImages2[bannerState].getHeight())) { // 滚动完成条件
			allDone = true;
			enterScreen(Layout.CAREER);
			inputFlags = 0;
			return;
		} // 按滚动进度切换标题图像
		// The banner image switches at one third and two thirds of the scroll distance. The
		// thresholds use the current image's height, so banners of different heights move the
		// switch points.
		if (bannerState == 0 && bannerX < -(lineHeight + 1) * storyLines / 3 + (40 + buttonImages2[bannerState].getHeight())) {
			bannerState = 1;
		} else if (bannerState == 1 && bannerX < (-((lineHeight + 1) * storyLines) << 1) / 3 + (40 + buttonImages2[bannerState].getHeight())) {
			bannerState = 2;
		}
		inputFlags = 0;
	}

	/**
	 * 处理关卡选择界面输入
	 */
	private void updateChallenges() {
		// 初始化左右软键文字
		if (titleText != Layout.LABEL_OK) {
			// Labels are compared by reference and assigned only when they differ.
			titleText = Layout.LABEL_OK;
		}
		if (descText != Layout.LABEL_BACK) {
			descText = Layout.LABEL_BACK;
		}
		// Uses the same bit meanings as the shop screen, but left and right page by lives stages
		// and up and down step by one.
		if ((inputFlags & 256) != 256 && (inputFlags & 16) != 16) {
			if ((inputFlags & 512) == 512) {
				enterScreen(hardMode ? Layout.CAREER : Layout.MAIN_MENU);
			} else if ((inputFlags & 4) == 4) {
				chosenStage -= lives;
				if (chosenStage < 0) {
					chosenStage = 0;
				}
				cursorTop -= lives;
				if (cursorTop < 0) {
					cursorTop = 0;
				}
				// The reset value is minus the width of the description clip used in drawChallenges,
				// so the text restarts at the clip's right edge. With uiSheetRects[2][2] of 76 the clip
				// is 100 px wide and lapTime starts at -100.
				lapTime = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
			} else if ((inputFlags & 1) == 1) {
				chosenStage--;
				if (chosenStage < cursorTop) {
					// Moving above the window shifts it up one page, or to 0 when fewer than lives
					// stages lie above it. For example, cursorTop 2 with lives 3 becomes 0.
					cursorTop -= ((cursorTop - lives) >= 0) ? lives : cursorTop;
				}
				if (chosenStage < 0) {
					chosenStage = 0;
				}
				lapTime = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
			} else if ((inputFlags & 8) == 8) {
				chosenStage += lives;
				// Stages run from 0 to 29 and the window start from 0 to 27, so these clamps only
				// fit a page of three rows.
				if (chosenStage > 29) {
					chosenStage = 29;
				}
				cursorTop += lives;
				if (cursorTop > 27) {
					cursorTop = 27;
				}
				lapTime = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
			} else if ((inputFlags & 2) == 2) {
				chosenStage++;
				if (chosenStage >= cursorTop + lives) {
					// Past the last page the window start becomes 30 - lives, the last full
					// window. For example, with lives 3, cursorTop 25 and chosenStage moving to
					// 28, cursorTop ends at 27 rather than 28.
					cursorTop += ((cursorTop + lives) >= 28) ? 30 - lives - cursorTop : lives;
				}
				if (chosenStage > 29) {
					chosenStage = 29;
				}
				lapTime = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
			}
		} else {
			if (chosenStage != -1) {
				enterScreen(Layout.RACE_SETUP);
			}
		} // 关卡说明文字滚动
		// The description moves 5 px per update. Once lapTime passes the string width, the text
		// has left the clip on the left and restarts from the right. Before a stage is chosen (-1)
		// there is no description to measure.
		lapTime += 5;
		if (chosenStage != -1 && lapTime > font.stringWidth(Layout.challengeDescriptions[chosenStage])) {
			lapTime = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
		}
		inputFlags = 0;
	}

	/**
	 * 绘制关卡选择列表
	 */
	private void drawChallenges() {
		int i = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int i1 = 0; i1 < i; i1++) {
			drawImage(graphics, tileImage, i1 * tileImage.getWidth(), 0);
		}
		drawRegion(graphics, panelImage, Layout.panelRects[16][0], Layout.panelRects[16][1], Layout.panelRects[16][2],
				Layout.panelRects[16][3], (320 - Layout.panelRects[16][2]) >> 1, bonus2);
		if (itemCount > 0) {
			drawRegion(graphics, panelImage, Layout.panelRects[21][0], Layout.panelRects[21][1], Layout.panelRects[21][2],
					Layout.panelRects[21][3], (320 - Layout.panelRects[21][2]) >> 1, bonus2 + Layout.panelRects[16][3], 1);
		}
		for (int i1 = 0; i1 < itemCount - 1 && itemCount < lives; i1++) {
			drawRegion(graphics, panelImage, Layout.panelRects[20][0], Layout.panelRects[20][1], Layout.panelRects[20][2],
					Layout.panelRects[20][3], (320 - Layout.panelRects[20][2]) >> 1,
					bonus2 + Layout.panelRects[16][3] + Layout.panelRects[21][3] + i1 * Layout.panelRects[20][3]);
		}
		if (itemCount > 0) {
			drawRegion(graphics, panelImage, Layout.panelRects[21][0], Layout.panelRects[21][1], Layout.panelRects[21][2],
					Layout.panelRects[21][3], (320 - Layout.panelRects[21][2]) >> 1,
					bonus2 + Layout.panelRects[16][3] + Layout.panelRects[21][3] + (itemCount - 1) * Layout.panelRects[20][3]);
		}
		// horizonY is the gap from the screen centre to each border piece. The right piece is the
		// left one mirrored with transform 2, and both sit 20 px above the bottom.
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2],
				Layout.uiSheetRects[2][3], 160 - horizonY - Layout.uiSheetRects[2][2],
				240 - Layout.uiSheetRects[2][3] - 20);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2],
				Layout.uiSheetRects[2][3], 160 + horizonY, 240 - Layout.uiSheetRects[2][3] - 20, 2);
		if (chosenStage != -1) {
			for (int i1 = 0; i1 < lives; i1++) {
				// 关卡编号
				Input.drawNumber(graphics, ((320 - Layout.panelRects[20][2]) >> 1) + 36,
						bonus2 + Layout.panelRects[16][3] + i1 * Layout.panelRects[20][3] + 8, i1 + cursorTop + 1);
				Graphics graphics = this.graphics;
				int starRowX = ((320 - Layout.panelRects[20][2]) >> 1) + 36;
				int starRowY = bonus2 + Layout.panelRects[16][3] + i1 * Layout.panelRects[20][3] + 6 + lineHeight;
				// Row i1 shows stage cursorTop + i1, and the number drawn above is one-based.
				int rowStage = i1 + cursorTop;
				int starY = starRowY;
				int starX = starRowX;
				Graphics g2 = graphics;
				GameCanvas canvas = this;
				// One star is drawn per rating point, each spaced by its width plus 2 px.
				for (int i7 = 0; i7 < Layout.challengeRatings[rowStage]; i7++) {
					drawRegion(g2, canvas.panelImage, Layout.panelRects[15][0], Layout.panelRects[15][1],
							Layout.panelRects[15][2], Layout.panelRects[15][3], starX, starY);
					starX += Layout.panelRects[15][2] + 2;
				}
				// Stages with checkpointHit set show icon 14 and the rest icon 13, both
				// right-aligned to x=235.
				if (checkpointHit[i1 + cursorTop]) {
					drawRegion(graphics, panelImage, Layout.panelRects[14][0], Layout.panelRects[14][1],
							Layout.panelRects[14][2], Layout.panelRects[14][3],
							235 - Layout.panelRects[14][2],
							bonus2 + Layout.panelRects[16][3] + i1 * Layout.panelRects[20][3] + Layout.panelRects[20][3] + 5
									- Layout.panelRects[14][3] - 3);
				} else {
					drawRegion(graphics, panelImage, Layout.panelRects[13][0], Layout.panelRects[13][1],
							Layout.panelRects[13][2], Layout.panelRects[13][3],
							235 - Layout.panelRects[13][2],
							bonus2 + Layout.panelRects[16][3] + i1 * Layout.panelRects[20][3] + Layout.panelRects[20][3] + 5
									- Layout.panelRects[13][3] - 3);
				}
				if (chosenStage == i1 + cursorTop) {
					drawImage(graphics, imgButton, ((320 - Layout.panelRects[20][2]) >> 1) + 33,
							bonus2 + Layout.panelRects[16][3] + i1 * Layout.panelRects[20][3] + 6);
				}
			}
			// The description clip is 2*(uiSheetRects[2][2]-26) px wide and centred on x=160.
			graphics.setClip(160 - Layout.uiSheetRects[2][2] + 26,
					220 - (Layout.uiSheetRects[2][3] >> 1) - (lineHeight >> 1) - 1, (Layout.uiSheetRects[2][2] - 26) << 1,
					lineHeight + 2);
			drawText(Layout.challengeDescriptions[chosenStage], graphics, Layout.textShadowColor,
					160 - Layout.uiSheetRects[2][2] + 26 - lapTime, 220 - (Layout.uiSheetRects[2][3] >> 1) - (lineHeight >> 1) - 1);
			drawText(Layout.challengeDescriptions[chosenStage], graphics, Layout.textColor,
					160 - Layout.uiSheetRects[2][2] + 27 - lapTime, 220 - (Layout.uiSheetRects[2][3] >> 1) - (lineHeight >> 1));
			graphics.setClip(0, 0, 320, 240);
		}
	}

	/**
	 * 绘制商品列表界面
	 */
	private void drawPartsShop() {
		// 平铺背景
		int i = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int i1 = 0; i1 < i; i1++) {
			drawImage(graphics, tileImage, i1 * tileImage.getWidth(), 0);
		}
		drawRegion(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1], Layout.panelRects[0][2],
				Layout.panelRects[0][3], (320 - Layout.panelRects[0][2]) >> 1, 10);
		for (int i1 = 0; i1 < rowCount; i1++) {
			drawRegion(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1], Layout.panelRects[1][2],
					Layout.panelRects[1][3],
					(320 - Layout.panelRects[0][2]) >> 1, i1 * Layout.panelRects[1][3] + 10 + Layout.panelRects[0][3]);
		}
		// The footer is pinned to the bottom only once rowCount has reached barBase. Until then it
		// follows the last body row as the panel grows, and the list contents stay hidden.
		if (rowCount == barBase) {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2],
					Layout.panelRects[2][3],
					(320 - Layout.panelRects[0][2]) >> 1, 230 - Layout.panelRects[2][3]);
		} else {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2],
					Layout.panelRects[2][3],
					(320 - Layout.panelRects[0][2]) >> 1, 10 + Layout.panelRects[0][3] + rowCount * Layout.panelRects[1][3]);
		}
		drawRegion(graphics, panelImage, Layout.panelRects[17][0], Layout.panelRects[17][1], Layout.panelRects[17][2],
				Layout.panelRects[17][3], (320 - Layout.panelRects[17][2]) >> 1, 32);
		// 分类图标
		for (int i1 = 0; i1 < 7; i1++) {
			drawRegion(graphics, panelImage, Layout.panelRects[12][0], Layout.panelRects[12][1], Layout.panelRects[12][2],
					Layout.panelRects[12][3],
					((320 - Layout.panelRects[17][2] + 6) >> 1) + i1 * (Layout.panelRects[12][2] + 8),
					32 + Layout.panelRects[17][3] + 3);
			drawRegion(graphics, frameImage, i1 * 15, 0, 15, 15,
					((320 - Layout.panelRects[17][2] + 6) >> 1) + i1 * (Layout.panelRects[12][2] + 8),
					32 + Layout.panelRects[17][3] + 3);
			if (i1 == keyRepeat) {
				// The cell at x=105, after the seven tab icons, is an overlay marking the selected
				// category.
				drawRegion(graphics, frameImage, 105, 0, 15, 15,
						((320 - Layout.panelRects[17][2] + 6) >> 1) + i1 * (Layout.panelRects[12][2] + 8),
						32 + Layout.panelRects[17][3] + 3);
			}
		}
		// 面板展开完成后绘制列表内容
		if (rowCount == barBase) {
			int[] panelInsets = { 35, 53 };
			int i1 = (Layout.panelRects[0][2] - (panelInsets[0] << 1)) / Layout.panelRects[5][2] + 1;
			// This counts the rows of height+1 px that fit between y=63 and y=188. With 24 px rows
			// that is 125/25 = 5, the header plus four items, which matches gearCount and the i3 <
			// 5 test.
			int visibleRows = (188 - (10 + panelInsets[1])) / (Layout.panelRects[4][3] + 1);
			graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0], 10 + panelInsets[1],
					Layout.panelRects[0][2] - (panelInsets[0] << 1), Layout.panelRects[5][3]);
			for (int i3 = 0; i3 < i1; i3++) {
				drawRegion(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2],
						Layout.panelRects[5][3], ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + i3 * Layout.panelRects[5][2],
						10 + panelInsets[1]);
				// Subtraction binds before the shift, so this is (320 - width) >> 1 and the
				// category picture is centred.
				drawRegion(graphics, iconSheet, Layout.labelRects[keyRepeat + 3][0], Layout.labelRects[keyRepeat + 3][1],
						Layout.labelRects[keyRepeat + 3][2], Layout.labelRects[keyRepeat + 3][3],
						320 - (Layout.labelRects[keyRepeat + 3][2]) >> 1,
						10 + panelInsets[1] + ((Layout.panelRects[5][3] - Layout.labelRects[keyRepeat + 3][3]) >> 1));
			}
			graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0], 0, Layout.panelRects[0][2] - (panelInsets[0] << 1), 240);
			for (int i3 = 0; i3 < visibleRows; i3++) {
				for (int i4 = 0; i4 < i1; i4++) {
					drawRegion(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2],
							Layout.panelRects[4][3], ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + i4 * Layout.panelRects[5][2],
							12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1));
				}
				// Row 0 is the column header, so row i3 shows item firstRow + i3 - 1 and the
				// selected item sits one row lower.
				if (i3 == firstRow - prevScreen + 1) {
					graphics.setColor(0x8D5F74);
					graphics.fillRect(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 1, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1) + 1, Layout.panelRects[0][2] - (panelInsets[0] << 1) - 2, Layout.panelRects[4][3] - 2);
					graphics.setColor(0x26343B);
					graphics.drawRect(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0], 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1), Layout.panelRects[0][2] - (panelInsets[0] << 1) - 1, Layout.panelRects[4][3]);
				}
			}
			for (int i3 = 0; i3 < visibleRows; i3++) {
				if (i3 == 0) {
					drawText(Layout.nameHeader, graphics, Layout.textShadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 15, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])) - 1);
					drawText(Layout.nameHeader, graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 16, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])));
					drawText(Layout.priceHeader, graphics, Layout.textShadowColor, 190, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])) - 1);
					drawText(Layout.priceHeader, graphics, Layout.textColor, 191, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])));
				} else if (i3 <= Layout.partNames[keyRepeat].length && i3 < 5) {
					short rowScrollX = this.ghostX;
					// Only the selected row's name scrolls; other rows draw from their start.
					if (i3 != firstRow - prevScreen + 1) {
						rowScrollX = 0;
					}
					// Names are clipped to the left half of the inner area and prices to the right
					// half from x=160, so a scrolled name cannot run into its price.
					graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0], 0, (Layout.panelRects[0][2] >> 1) - panelInsets[0], 240);
					drawText(Layout.partNames[keyRepeat][prevScreen + i3 - 1], graphics, Layout.textShadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 2 - rowScrollX, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1) - 1);
					drawText(Layout.partNames[keyRepeat][prevScreen + i3 - 1], graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 3 - rowScrollX, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1));
					graphics.setClip(160, 0, (Layout.panelRects[0][2] >> 1) - panelInsets[0], 240);
					if (collisionMap[keyRepeat][prevScreen + i3 - 1]) {
						drawImage(graphics, checkImages[1], 240 - checkImages[1].getWidth() / 2 - 20, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1) + (Layout.panelRects[4][3] - checkImages[1].getHeight()) - 1);
					}
					else {
						drawMoneyNumber(graphics, 320 - panelInsets[0] - ((320 - Layout.panelRects[0][2]) >> 1) - 10, 12 + panelInsets[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1) + (Layout.panelRects[4][3] - 13) - 1 + ((Layout.panelRects[4][3] - buttonImage.getHeight()) >> 1), Layout.partPrices[keyRepeat][prevScreen + i3 - 1]);
					}
				}
			}
			// The money total held in bonus is drawn in the price column of the last visible row.
			drawMoneyNumber(graphics, 320 - panelInsets[0] - ((320 - Layout.panelRects[0][2]) >> 1) - 10, 12 + panelInsets[1] + Layout.panelRects[5][3] + (visibleRows - 1) * (Layout.panelRects[4][3] + 1) - (buttonImage.getHeight() - Layout.panelRects[4][3]), bonus);
			graphics.setClip(0, 0, 320, 240);
			drawText(Layout.infoLabel, graphics, Layout.textShadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 5, 224 - lineHeight - 4);
			drawText(Layout.infoLabel, graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 6, 224 - lineHeight - 3);
			// 在标签右侧的裁剪区域内滚动显示当前条目说明
			int infoLabelWidth = font.stringWidth(Layout.infoLabel);
			// The entry text is clipped to the space right of the label and scrolls by ghostY.
			graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 6 + infoLabelWidth, 224 - lineHeight - 3, Layout.panelRects[0][2] - (panelInsets[0] << 1) - infoLabelWidth - 4, lineHeight + 1);
			drawText(formatPartStats(keyRepeat, firstRow), graphics, Layout.textShadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 5 + infoLabelWidth - ghostY, 224 - lineHeight - 4);
			drawText(formatPartStats(keyRepeat, firstRow), graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 6 + infoLabelWidth - ghostY, 224 - lineHeight - 3);
			graphics.setClip(0, 0, 320, 240);
		}
	}

	/**
	 * 处理商品列表界面输入
	 */
	private void updatePartsShop() {
		if (titleText != Layout.LABEL_OK) {
			titleText = Layout.LABEL_OK;
		}
		if (descText != Layout.LABEL_BACK) {
			descText = Layout.LABEL_BACK;
		}
		int[] shopInsets = { 35, 53 };
		checkTouch();
		// Bits 256 (left soft key) and 16 both confirm. Otherwise 512 goes back, to the main menu
		// in hard mode and the game menu otherwise; 4 and 8 move left and right, 1 and 2 move up
		// and down. Only one of these is handled per update.
		if ((inputFlags & 256) != 256 && (inputFlags & 16) != 16) {
			if ((inputFlags & 512) == 512) {
				enterScreen(hardMode ? Layout.CAREER : Layout.MAIN_MENU);
			} else if ((inputFlags & 4) == 4) {
				keyRepeat--;
				if (keyRepeat < 0) {
					// Categories wrap around in both directions, and changing category resets the
					// selection and both scroll offsets.
					keyRepeat = (byte) (Layout.partNames.length - 1);
				}
				ghostX = 0;
				firstRow = 0;
				prevScreen = 0;
				ghostY = 0;
			} else if ((inputFlags & 8) == 8) {
				keyRepeat++;
				if (keyRepeat >= Layout.partNames.length) {
					keyRepeat = 0;
				}
				firstRow = 0;
				prevScreen = 0;
				ghostX = 0;
				ghostY = 0;
			} else if ((inputFlags & 1) == 1) {
				firstRow--;
				if (firstRow < 0) {
					firstRow = 0;
				}
				if (prevScreen > firstRow) {
					prevScreen = firstRow;
				}
				ghostX = 0;
			} else if ((inputFlags & 2) == 2) {
				firstRow++;
				if (firstRow >= Layout.partNames[keyRepeat].length) {
					firstRow = (byte) (Layout.partNames[keyRepeat].length - 1);
				}
				// The window scrolls by one once the selection moves below the gearCount visible
				// rows.
				if (firstRow - prevScreen >= gearCount) {
					prevScreen++;
				}
				ghostX = 0;
			}
		} else {
			// Confirming an owned item only shows a message.
			if (collisionMap[keyRepeat][firstRow]) {
				openDialog(15, Layout.ownedText);
			} else {
				if (addMoney(-Layout.partPrices[keyRepeat][firstRow])) {
					addMoney(Layout.partPrices[keyRepeat][firstRow]);
					openDialog(22, Layout.buyQuestion);
				} else {
					openDialog(15, Layout.noMoneyText);
				}
			}
		} // 名称过长时滚动显示
		// Only names wider than the name clip scroll. Each update moves 3 px, and the wrap
		// restarts the name six pixels short of a full width to the right; a 90 px name restarts
		// 84 px right of its start.
		if ((Layout.panelRects[0][2] >> 1) - shopInsets[0] < font.stringWidth(Layout.partNames[keyRepeat][firstRow])) {
			ghostX += 3;
			if (ghostX > font.stringWidth(Layout.partNames[keyRepeat][firstRow])) {
				ghostX = (short) (-font.stringWidth(Layout.partNames[keyRepeat][firstRow]) + 6);
			}
		}
		int entryTextWidth = font.stringWidth(formatPartStats(keyRepeat, firstRow));
		// The entry text always scrolls and wraps the same way as the name.
		ghostY += 3;
		if (ghostY >= entryTextWidth) {
			ghostY = (short) (-entryTextWidth + 6);
		}
		// Flags are cleared after every update so that one press is handled once.
		inputFlags = 0;
	}


	/**
	 * 检测左右软键区域的触摸
	 */
	private void checkTouch() {
		// Both soft-key areas share the size in softKeyRects[0] and sit on the bottom edge, one at
		// each side.
		int softKeyY = 239 - Layout.SOFTKEY_RECTS[0][3];
		int rightKeyX = 320 - Layout.SOFTKEY_RECTS[0][2];
		if (touchEnabled && busy) {
			// A soft key responds only while its label is non-null. The left key is checked first,
			// and clearing busy consumes the touch.
			if (titleText != null && isInside(offsets[0], offsets[1], 0, softKeyY, Layout.SOFTKEY_RECTS[0][2], Layout.SOFTKEY_RECTS[0][3])) {
				inputFlags |= 256;
			} else if (descText != null && isInside(offsets[0], offsets[1], rightKeyX, softKeyY, Layout.SOFTKEY_RECTS[0][2], Layout.SOFTKEY_RECTS[0][3])) {
				inputFlags |= 512;
			}
			busy = false;
		}
	}

	private static final short TOP_H = 5;

	private void initMenu() {
		// Restores the default action order.
		maxRows = 8;
		// menuActions must hold at least 8 entries. This restores the identity order 0..7.
		for (int i = 0; i < 6; i++) {
			menuActions[i] = (byte) i;
		}
		menuActions[7] = 7;
		menuActions[6] = 6;
	}
		
	private void drawRaceSetup() {
		// Paints the repeating background strip across the screen.
		int repeatCount = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int i = 0; i < repeatCount; i++) {
			drawImage(graphics, tileImage,
					i * tileImage.getWidth(), 0);
		}

		// Left HUD strip.
		drawRegion(graphics, borderImage, Layout.uiSheetRects[1][0], Layout.uiSheetRects[1][1],
				Layout.uiSheetRects[1][2], Layout.uiSheetRects[1][3] + 0, panelX, TOP_H + 0);
		// -1 means nothing is marked. Otherwise hitA picks both the rectangle (19 + hitA) and its
		// offset (2 + hitA), so the two tables must stay in step.
		if (hitA != -1) {
			drawRegion(graphics, borderImage, Layout.uiSheetRects[19 + hitA][0], Layout.uiSheetRects[19 + hitA][1],
					Layout.uiSheetRects[19 + hitA][2], Layout.uiSheetRects[19 + hitA][3] + 0,
					panelX + Layout.uiOffsets[2 + hitA][0],
					TOP_H + 0 + Layout.uiOffsets[2 + hitA][1]);
		}
		for (int i = 0; i < Layout.barY.length; i++) {
			// GameData.barY must have no more than 7 entries, because slotWidths, barTarget and
			// barCounts are indexed by the same i and hold 7 each.
			graphics.setClip(panelX + 27, TOP_H + Layout.barY[i],
					slotWidths[i], barImages[0].getHeight());
			drawImage(graphics, barImages[0], panelX + 27, TOP_H + Layout.barY[i]);
			if (barCounts[i] != 0) {
				if (barCounts[i] != barTarget[i]) {
					if (barCounts[i] < barTarget[i]) {
						// A count of 0..999 maps linearly onto the overlay width: with a 100 px
						// image, 500 clips to 50 px and 999 shows it whole. The overlay is drawn
						// only while the count differs from its target, using the second image
						// below the target and the third above it.
						graphics.setClip(panelX + 27, TOP_H + Layout.barY[i],
								barCounts[i] * barImages[1].getWidth()
								/ 999,
								barImages[1].getHeight());
						drawImage(graphics, barImages[1], panelX + 27,
								TOP_H + Layout.barY[i]);
					} else if (barCounts[i] > barTarget[i]) {
						graphics.setClip(panelX + 27, TOP_H + Layout.barY[i],
								barCounts[i] * barImages[2].getWidth()
								/ 999,
								barImages[2].getHeight());
						drawImage(graphics, barImages[2], panelX + 27,
								TOP_H + Layout.barY[i]);
					}
				}
			}
		}
		// The full-screen clip is restored so later HUD parts are not trimmed by the last bar
		// clip.
		graphics.setClip(0, 0, 320, 240);

		// Right HUD strip.
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1],
				Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3] + 0, panelY, TOP_H + 9 + 0);
		if (focusIndex != -1) {
			// The y offset subtracts half the region height, so the highlight is centred
			// vertically on the anchor point.
			drawRegion(graphics, borderImage, Layout.uiSheetRects[15 + focusIndex][0], Layout.uiSheetRects[15 + focusIndex][1],
					Layout.uiSheetRects[15 + focusIndex][2], Layout.uiSheetRects[15 + focusIndex][3] + 0,
					panelY + Layout.uiOffsets[5][0],
					TOP_H + Layout.uiOffsets[5][1] - Layout.uiSheetRects[15 + focusIndex][3] / 2 + 9);
		}

		// Icon of the selected entry.
		if (carImages != null) {
			if (carImages[carIndex2] != null) {
				drawImage(graphics, carImages[carIndex2], iconX, TOP_H + 0);
			}
		}

		// Panel backdrop: top, rows and bottom edge.
		drawRegion(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1],
				Layout.panelRects[0][2], Layout.panelRects[0][3], 320 - Layout.panelRects[0][2] >> 1, 10 + Layout.uiSheetRects[1][3]);
		for (int i = 0; i < rowCount; i++) {
			drawRegion(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1],
					Layout.panelRects[1][2], Layout.panelRects[1][3], 320 - Layout.panelRects[0][2] >> 1,
					i * Layout.panelRects[1][3] + 10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3]);
		}
		// rowCount equal to barBase means the panel is fully open. The bottom edge is then pinned
		// at y = 230 - its height; while opening, it follows the last drawn row.
		if (rowCount == barBase) {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1],
					Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
					230 - Layout.panelRects[2][3]);
		} else {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1],
					Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
					10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3] + rowCount * Layout.panelRects[1][3]);
		}

		// Fully opened panel: show the list contents.
		if (rowCount == barBase) {
			int[] margin = {35, 23};
			// The number of ornament tiles across the inner width, plus one for the remainder,
			// which the clip then trims. With a 250 px panel and 35 px margins the inner width is
			// 180; with 40 px tiles that gives 4 + 1 = 5 tiles.
			int tileColumns = (Layout.panelRects[0][2] - (margin[0] << 1)) / Layout.panelRects[5][2] + 1;
			// The number of rows that fit between the list top and y = 188. Each row takes its
			// height plus a 1 px gap.
			int rowVisible = (188
					- (10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[5][3]))
					/ (Layout.panelRects[4][3] + 1);

			// Title plaque.
			drawRegion(graphics, panelImage, Layout.panelRects[6][0], Layout.panelRects[6][1],
					Layout.panelRects[6][2], Layout.panelRects[6][3], 158 - Layout.panelRects[6][2],
					10 + Layout.uiSheetRects[1][3] + margin[1]);
			drawRegion(graphics, panelImage, Layout.panelRects[8][0], Layout.panelRects[8][1],
					Layout.panelRects[8][2], Layout.panelRects[8][3],
					158 - Layout.panelRects[6][2] + (Layout.panelRects[6][2] - Layout.panelRects[8][2]) / 2,
					10 + Layout.uiSheetRects[1][3] + margin[1]
					+ (Layout.panelRects[6][3] - Layout.panelRects[8][3]) / 2);

			// Horizontal ornament bar (clipped to panel width).
			graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0],
					10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1,
					Layout.panelRects[0][2] - (margin[0] << 1), Layout.panelRects[5][3]);
			for (int j = 0; j < tileColumns; j++) {
				drawRegion(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1],
						Layout.panelRects[5][2], Layout.panelRects[5][3],
						(320 - Layout.panelRects[0][2] >> 1) + margin[0] + j * Layout.panelRects[5][2],
						10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1);
			}
			graphics.setClip(0, 0, 320, 240);

			// Header icons.
			drawRegion(graphics, iconSheet, Layout.labelRects[0][0], Layout.labelRects[0][1],
					Layout.labelRects[0][2], Layout.labelRects[0][3], (320 - Layout.panelRects[0][2] >> 1)
					+ margin[0] + 15 + 0,
					10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1
					+ (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
			drawRegion(graphics, iconSheet, Layout.labelRects[1][0], Layout.labelRects[1][1],
					Layout.labelRects[1][2], Layout.labelRects[1][3], 175,
					10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1
					+ (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));

			// List rows with selection highlight, clipped to the panel.
			graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0],
					11 + Layout.uiSheetRects[1][3] + margin[1]
						+ Layout.panelRects[6][3] + Layout.panelRects[5][3], Layout.panelRects[0][2] - (margin[0] << 1),
						188 - (10 + Layout.uiSheetRects[1][3] + margin[1]));
			int i, j;
			for (i = 0; i < rowVisible; i++) {
				for (j = 0; j < tileColumns; j++) {
					drawRegion(graphics, panelImage, Layout.panelRects[4][0],
							Layout.panelRects[4][1], Layout.panelRects[4][2], Layout.panelRects[4][3],
							(320 - Layout.panelRects[0][2] >> 1) + margin[0]
							+ j * Layout.panelRects[5][2], 11 + Layout.uiSheetRects[1][3] + margin[1]
							+ Layout.panelRects[6][3] + Layout.panelRects[5][3]
								+ i * (Layout.panelRects[4][3] + 1));
				}
				// The highlight compares the absolute index (visible row plus scroll offset) with
				// the selection.
				if (i + listPos == carIndex2) {
					graphics.setColor(0x8d5f74);
					graphics.fillRect(
							(320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1,
							11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3]
									+ Layout.panelRects[5][3] + i * (Layout.panelRects[4][3]
									+ 1) + 1, Layout.panelRects[0][2] - (margin[0] << 1)
									- 2, Layout.panelRects[4][3] - 2);
					graphics.setColor(0x26343b);
					graphics.drawRect(
							(320 - Layout.panelRects[0][2] >> 1) + margin[0],
							11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3]
									+ Layout.panelRects[5][3] + i * (Layout.panelRects[4][3]
									+ 1), Layout.panelRects[0][2] - (margin[0] << 1)
									- 1, Layout.panelRects[4][3]);
				}
				// Rows past carCount keep their background but get no text.
				if (i + listPos < carCount) {
					drawTiles(graphics, 6 + carIds[i + listPos], (320
							- Layout.panelRects[0][2] >> 1) + margin[0] + 3,
							11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3]
									+ Layout.panelRects[5][3] + i * (Layout.panelRects[4][3] + 1), 2);
					drawTiles(graphics, 0, 170,
							11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3]
									+ Layout.panelRects[5][3] + i * (Layout.panelRects[4][3] + 1), 2);
				}
			}
			graphics.setClip(0, 0, 320, 240);
		}

	}
		   
	private void updateRaceSetup() {
		if (titleText != Layout.LABEL_OK) titleText = Layout.LABEL_OK;
		if (descText != Layout.LABEL_BACK) descText = Layout.LABEL_BACK;

		if ((inputFlags & 0x100) == 0x100 ||
				(inputFlags & 0x10) == 0x10) {
			enterScreen(Layout.RACE);
		} else if ((inputFlags & 0x200) == 0x200) {
			// Back: the target screen depends on the current mode.
			if (mode2 == 0) {
				enterScreen(Layout.QUICK_RACE_SETUP);
			} else if (mode2 == 1) {
				enterScreen(Layout.CAREER);
			} else {
				enterScreen(Layout.CHALLENGES);
			}
		} else if ((inputFlags & 1) == 1) {
			// Up. The list length is teamIconImages.length, which must be non-null here. Wrapping
			// from the first entry jumps to the last and scrolls so the final page of listLimit
			// rows is shown.
			byte prevSelection = carIndex2;
			carIndex2--;
			if (carIndex2 < 0) {
				carIndex2 = (byte)(carImages.length - 1);
				listPos = (byte)(carImages.length - listLimit);
			}
			if (listPos > carIndex2) {
				listPos--;
			}
			// The change flag is raised only when the index actually moved, for example not on a
			// one-entry list.
			if (prevSelection != carIndex2) {
				addFlags((short)0x0010);
			}
			applyCarStats(carIndex2);
		} else if ((inputFlags & 2) == 2) {
			byte prevSelection = carIndex2;
			// Down. Wrapping past the end returns to the top with no scroll.
			carIndex2++;
			if (carIndex2 >= carImages.length) {
				carIndex2 = 0;
				listPos = 0;
			}
			// This scrolls once the selection leaves the window. With listLimit 4 and listPos 0,
			// moving to index 4 gives 0 <= 0, so listPos becomes 1 and rows 1..4 show.
			if (listPos <= carIndex2 - listLimit) {
				listPos++;
			}
			if (prevSelection != carIndex2) {
				addFlags((short)0x0010);
			}
			applyCarStats(carIndex2);
		}

		// Flags are cleared on every call, so each press is acted on only once.
		inputFlags = 0;
	}

	private void drawEnding()
	{        
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 320, 240);
			// The clip stops the scrolling text above the bottom 20 px strip.
			graphics.setClip(0, 0, 320, 220);            
			graphics.setColor(0x00ffffff);
			int creditX = 10;
			int creditY = sceneY;
			for (int v_i = 0; v_i < Layout.creditsText.length(); ++v_i) {                
				// The text is laid out one character at a time. It wraps to x = 10 once x passes
				// 310, and each line advances by charHeight + 1.
				drawSubstring(Layout.creditsText, graphics, v_i, 1, creditX, creditY);
				creditX += charWidth;
				if (creditX > 310) {
					creditX = 10;
					creditY += lineHeight+1;
				}
			}
			
			// This leaves two line steps of gap before the centred footer.
			creditY += lineHeight+1;            
			creditY += lineHeight+1;
			drawText(Layout.creditsFooter, graphics, 0x00ffffff, (320 - font.stringWidth(Layout.creditsFooter)) >> 1, creditY);
			
			graphics.setClip(0, 0, 320, 240);
	}  
	
	private void updateEnding()
	{
		if (titleText != null) titleText = null;
		if (descText != Layout.LABEL_SKIP) descText = Layout.LABEL_SKIP;

		// The text rises 3 px per call until it rests at y = 80.
		sceneY -= 3;    
		if (sceneY <= 80) {
			sceneY = 80;
			// A gameStartMs of 0 means the resting timer has not started. It starts on the first
			// frame at rest and is reset whenever the text is still moving.
			if (gameStartMs == 0)
				gameStartMs = System.currentTimeMillis();
		} else {
			gameStartMs = 0;
		}

		if (gameStartMs != 0) {
			// After 3 s at rest, the screen moves on to the career map.
			if (System.currentTimeMillis() - gameStartMs >= 3000) {
				inputFlags = 0;
				enterScreen(Layout.CAREER);
			}
		}

		if ((inputFlags&0x200) == 0x200) {
			inputFlags = 0;
			enterScreen(Layout.CAREER);
		}
	}

	private void updateSoundPrompt()
	{
		if (titleText != null)
		{
			titleText = null;
		}
		if (descText != null)
		{
			descText = null;
		}

		if (touchEnabled)
		{
			if (busy)
			{            
				// The touch zones are one character cell in the bottom-left and bottom-right
				// corners. They map to the same bits as the two soft keys.
				if (isInside(offsets[0],offsets[1], 1, 238 - lineHeight, charWidth+1, lineHeight+1))//left
				{
					inputFlags |= 0x100;
				}
				else if (isInside(offsets[0],offsets[1], 318 - charWidth, 238 - lineHeight, charWidth+1, lineHeight+1))//right
				{
					inputFlags |= 0x200;
				}
				// The pending touch is consumed whether or not it hit a zone.
				busy = false;
			}
		}
		
		// Both choices go to the start screen and differ only in the paused value they leave.
		if ((inputFlags & 0x100) == 0x100)
		{
			dirty = true;
			enterScreen(Layout.SPLASH);
		}        
		else if ((inputFlags & 0x200) == 0x200)
		{
			dirty = false;
			enterScreen(Layout.SPLASH);
		}

		inputFlags = 0;
	}
	
	private void updateDemoRace()
	{   
		if (titleText != null) titleText = null;
		if (descText != null) descText = null;

		// The first call only records the start time, so its frame delta is 0. After that, each
		// delta is measured from the previous frame's time.
		if (startTime2 == 0)
		{
			startTime2 = System.currentTimeMillis();
			elapsed2 = 0;
		}
		else
		{
			elapsed2 = (int)(System.currentTimeMillis() - startTime2);
			startTime2 += elapsed2;
		}

		elapsed += elapsed2;
		
		// Any input or running out of time ends the game.
		if (inputFlags != 0 || elapsed > 26000)
		{   
			enterScreen(Layout.MAIN_MENU);
			return;
		}

		inputFlags = 0;
		

		// animFrame cycles through 0..5.
		++animFrame; animFrame %= 6;
		int[] carMotion = new int[2];
		
		for (int i = 0; i < cars.length; ++i)
		{
			Car car = cars[i];            
			car.updateEnergy(elapsed2);
				
			car.setRoadAngle(map.headingAt(car.trackIndex));            
			
			boolean result = updateCar(carMotion,i);
						
			car.followRoad(mag(carMotion[1]), map.getHeading(), (byte)i);
						
			// When updateCar reports false, the thrust is reversed. The player car (index 0) takes
			// a seventh of it and the others a tenth.
			if (!result) carMotion[0] = - carMotion[0];
			car.steer((i == 0 ? carMotion[0] / 7 : carMotion[0] / 10), Scene.halfRoadWidth());            
			car.move(elapsed2);
			car.updateTimers(elapsed2);
			// Car 0 comes first in the loop, so the cooldown is counted down before any other car
			// tests for a collision in the same frame.
			if (i == 0)
			{
				if (cooldown > 0)
					cooldown -= elapsed2;

				if (cooldown < 0)
					cooldown = 0;
			}
			else
			{
				// A hit on car 0 arms a 1000 ms cooldown. Further hits are ignored until it runs
				// out.
				if (cooldown == 0 && cars[0].collidesWith(car))
					cooldown = 1000;
			}            
			steerCar(i);
		}
					
		// These checks run on every frame after the threshold, so the skills are reapplied each
		// frame while the slot is not -1.
		if (elapsed > 5000) {
			if (cars[7].items[0][0] != -1){
				applyCarSkill(7);                 
				 applyCarSkill(5);
				 applyCarSkill(4);
				 applyCarSkill(3);
				 applyCarSkill(1);
				 applyCarSkill(0);
			}
		}
		if (elapsed > 8000) {
			if (cars[2].items[0][0] != -1){    
				 applyCarSkill(2);                
			}            
		}
		if (elapsed > 12000) {
			if (cars[6].items[0][0] != -1){    
				 applyCarSkill(6);                
			}                                    
		}    
		
		if (elapsed > 15000) {            
			if (cars[7].items[1][0] != -1){
				applyCarSkill(7);                 
				
				 applyCarSkill(5);
				 applyCarSkill(4);
				 applyCarSkill(3);
				
				 applyCarSkill(6);
			}
		}
		if (elapsed > 19000) {            
			// After 19 s, car 0 at level 100 is switched to state 4.
			if (cars[0].getEnergy() == 100){
				cars[0].setState((byte)4);
				cars[0].releaseEnergy();
			}
		}
		// Ranks are assigned after all cars have moved and before the scene is updated and
		// scrolled.
		assignRanks();
		map.advanceObstacles();
		map.moveTargets(elapsed2);
		map.updateScene();
		this.hud.charge(elapsed2);
		if (this.hud.tick(elapsed2))
			cars[0].activeSkill = 0;
		
		cars[0].updateEffects();

		++barFrame;
		// barFrame cycles through 0..8, which is 9 values.
		if (barFrame > 8) barFrame = 0;
	}


	// Drops the keys held for the old screen.
	private void clearKeys() {
		inputFlags = 0;
	}

	// Moves the remembered touch point, so that an old touch hits nothing on the new screen.
	private void setTouchPoint(short touchCoord) {
		offsets[0] = touchCoord;
		offsets[1] = touchCoord;
	}

	// Stops the race HUD: no lap banner and no aimed car.
	private void endRace() {
		activeCar = -1;
		cursorIndex = -1;
	}

	/**
	 * Switches screens. It clears per-screen text and input, shows the loading screen, loads the
	 * target state's resources with updateFrame between loads, and sets nextGameState for the
	 * states that enter through it. It can call itself once and return from two branches.
	 */
	private void enterScreen(int state) {
		clearKeys();
		anyOverflow = false;
		bonusB = 0;
		bonusCount = 0;
		if (titleText != null) {
			titleText = null;
		}
		if (descText != null) {
			descText = null;
		}
		nextState = -1;
		loadProgress = 0;
		// The previous screen's references are collected before the new screen's images are
		// allocated.
		System.gc();
		// The loading and back images are kept for the life of the canvas, since every state
		// change draws the loading screen before anything else is loaded.
		if (loadingSheet == null) {
			loadingSheet = loadImage("/res/loading.png");
		}
		if (tileImage == null) {
			tileImage = loadImage("/res/back.png");
		}
		// The loading state is set before the first updateFrame, so each updateFrame below redraws
		// progress while resources load.
		screenState = Layout.LOADING;
		updateFrame();
		animFlags = 0;
		speed = 0;
		dirtyFlags = 0;
		bonusFlag = false;
		int mapNumber = 0;
		// Default load phase. The menu, game, title, demo and round branches set their own value.
		phase = 2;
		// The in-race transitions keep input and the running race between rounds. Every other
		// target drops input and calls releaseResources before loading.
		if (state != Layout.STATE_NEXT_ROUND && state != Layout.STATE_ROUND_END && state != Layout.STATE_NEXT_MAP) {
			battle = null;
			releaseResources();
		}
		firstFrame = true;
		setTouchPoint((short) -1);
		if (state == Layout.MAIN_MENU) {
			lastTrack = 0;
			menuFrame = loadImage("/res/bianjiao.png");
			updateFrame();
			backgroundImage4 = loadImage("/res/gamestart.png");
			updateFrame();
			menuBackground = loadImage("/res/menuback.png");
			updateFrame();
			mode2 = 0;
			hardMode = false;
			menuSheet = loadImage("/res/menu.png");
			updateFrame();
			arrowImage2 = loadImage("/res/smallmap/smallmapname.png");
			updateFrame();
			barSheet = loadImage("/res/smalltool.png");
			updateFrame();
			buttonImage = loadImage("/res/moneynum.png");
			updateFrame();
			dividerImage = loadImage("/res/trun.png");
			updateFrame();
			gaugeImage = loadImage("/res/help.png");
			updateFrame();
			menuActions = new byte[10];
			// The ranking table is built only once. A time of -1 with an empty name marks an
			// unused slot, and these defaults stay whenever the store is empty or cannot be read.
			if (bestTimes == null) {
				bestTimes = new int[6][5];
				highScoreNames = new String[6][5];
				for (int i1 = 0; i1 < bestTimes.length; i1++) {
					for (int i2 = 0; i2 < bestTimes[i1].length; i2++) {
						bestTimes[i1][i2] = -1;
						highScoreNames[i1][i2] = "";
					}
				}
				// load the saved ranking, if any
				try {
					recordStore = RecordStore.openRecordStore(Layout.SCORE_STORE, true);
					// The store is closed whether it is empty, read or fails part way.
					try {
						if (recordStore.getNumRecords() > 0) {
							// Record 1 holds the 6 x 5 table row by row, each slot an int time
							// followed by a UTF name. The read order must match the order it was
							// written in. If reading fails part way, slots already read keep their
							// stored values and the rest keep the defaults.
							byte[] record = recordStore.getRecord(1);
							DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
							for (int i1 = 0; i1 < bestTimes.length; i1++) {
								for (int i2 = 0; i2 < bestTimes[i1].length; i2++) {
									bestTimes[i1][i2] = stream.readInt();
									highScoreNames[i1][i2] = stream.readUTF();
								}
							}
						}
					} finally {
						recordStore.closeRecordStore();
					}
				} catch (Exception ignored) {
				}
			}
			initMenu();
			// The shift binds after the add, so this is half the row count, rounded up. With a top
			// margin of 20 and rows 20 high: (240 - 40) / 20 = 10, then (10 + 1) >> 1 = 5 rows.
			baseBarWidth = (byte) ((240 - (Layout.menuFrameRects[0][3] << 1)) / Layout.menuFrameRects[1][3] + 1 >> 1);
			barWidth = baseBarWidth;
			carSkin = 0;
			roadEdgeX = 0;
			labelX = 500;
			selectedIndex = -1;
			phase = 1;
			updateFrame();
		} else if (state == Layout.CAR_SHOP) {
			checkImages[1] = loadImage("/res/otherword2.png");
			borderImage = loadImage("/res/choosemen.png");
			iconSheet = loadImage("/res/word.png");
			updateFrame();
			panelImage = loadImage("/res/shop.png");
			buttonImage = loadImage("/res/moneynum.png");
			updateFrame();
			barImages[0] = loadImage("/res/attnum1.png");
			barImages[1] = loadImage("/res/attnum2.png");
			barImages[2] = loadImage("/res/attnum3.png");
			// initShopCars must run first, because carImages is sized from shopCarIds. Shop ids
			// are 0-based, so id 4 loads car/5.png.
			initShopCars();
			carImages = new Image[carOrder.length];
			iconBar = loadImage("/res/nameword.png");
			for (int i1 = 0; i1 < carImages.length; i1++) {
				carImages[i1] = loadImage("/res/car/" + (carOrder[i1] + 1) + ".png");
				updateFrame();
			}
			cardCursor = 0;
			// The car slide-in (flag 16) measures carImages[carIndex], which the garage may have left
			// past the end of this shorter list.
			carIndex = 0;
			// Stat bars animate up from zero, and the shown stats start at the first shop car.
			// This needs at least one entry in shopCarIds.
			for (int i1 = 0; i1 < slotWidths.length; i1++) {
				slotWidths[i1] = 0;
				barCounts[i1] = 0;
				barTarget[i1] = Layout.CAR_STATS[carOrder[0]][i1];
			}
			updateFrame();
			listLimit = 3;
			listPos = 0;
			// Rows that fit between the panel header and the list footer in a 230-pixel area. With
			// footer 20, panel 40, header 20 and row height 30: (230 - 20 - 70) / 30 + 1 = 5. The
			// same formula is used for car select and task car select, so keep all three in step.
			barBase = (byte) ((230 - Layout.panelRects[2][3] - (10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3])) / Layout.panelRects[1][3] + 1);
			updateFrame();
		} else if (state == Layout.PARTS_SHOP) {
			checkImages[1] = loadImage("/res/otherword2.png");
			updateFrame();
			frameImage = loadImage("/res/tool.png");
			buttonImage = loadImage("/res/moneynum.png");
			panelImage = loadImage("/res/shop.png");
			updateFrame();
			iconSheet = loadImage("/res/word.png");
			selectEnemyImage = loadImage("/res/selectenemy.png");
			// The tool shop list fits in 148 pixels and adds no extra row. With footer 20 and rows
			// 30 high: (148 - 20) / 30 = 4 rows.
			barBase = (byte) ((148 - Layout.panelRects[2][3]) / Layout.panelRects[1][3]);
			updateFrame();
		} else if (state == Layout.GARAGE) {
			updateFrame();
			carIndex = 0;
			checkImages[0] = loadImage("/res/otherword1.png");
			borderImage = loadImage("/res/choosemen.png");
			updateFrame();
			frameImage = loadImage("/res/tool.png");
			nameText = "";
			nameCursor = 0;
			iconBar = loadImage("/res/nameword.png");
			panelImage = loadImage("/res/shop.png");
			updateFrame();
			if (barImages == null) {
				barImages = new Image[3];
			}
			barImages[0] = loadImage("/res/attnum1.png");
			barImages[1] = loadImage("/res/attnum2.png");
			barImages[2] = loadImage("/res/attnum3.png");
			iconSheet = loadImage("/res/word.png");
			updateFrame();
			carImages = new Image[carCount];
			for (int i1 = 0; i1 < carCount; i1++) {
				// ownedCars entries are used as file numbers as they stand, unlike shop ids, which
				// get + 1. carImages is sized by ownedCarCount, so ownedCars must hold at least
				// that many entries.
				carImages[i1] = loadImage("/res/car/" + carIds[i1] + ".png");
			}
			updateFrame();
			for (int i1 = 0; i1 < slotWidths.length; i1++) {
				slotWidths[i1] = 0;
				barCounts[i1] = 0;
			}
			applyCarStats(0);
			listLimit = 2;
			listPos = 0;
			listSel = 0;
			gridRow = 0;
			barBase = (byte) ((230 - Layout.panelRects[2][3] - (10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3])) / Layout.panelRects[1][3] + 1);
			updateFrame();
		} else if (state == Layout.RACE) {
			// cursor must already exist here. It is reset for every race mode before the
			// mode-specific setup.
			this.hud.reset();
			levelCount = 0;
			bonusImages = null;
			startTime2 = 0L;
			map = null;
			battle = null;
			raceOrder = null;
			highScores = null;
			carType = 0;
			bestTime = 0;
			costLevel = 0;
			currentSlot = 0;
			listTop = 0;
			phase = 3;
			Scene.difficulty = 3;
			cursorIndex = -1;
			updateFrame();
			if (mode2 == 1) {
				// championship race
				battle = new Input(curStage);
				animIndex = 0;
				cars = new Car[1];
				cars[0] = new Car((byte) 0, true, null, this, (byte) 0);
				loadCarSprite(1);
				updateFrame();
				// On a map that is not the newest one, input is stepped until advance returns 2,
				// and mapNumber keeps the map of the last step. Map files are numbered from 1 and
				// Scene takes the index from 0, so map3.png pairs with index 2.
				if (curStage != score) {
					int i1 = 0;
					while (battle.advance(this) != 2) {
						mapNumber = battle.getMap(i1);
						i1++;
					}
					imgFinish = loadImage("/res/map" + mapNumber + ".png");
					map = new Scene((byte) (mapNumber - 1), cars[0], imgFinish);
				} else {
					int firstMap = battle.getMap(0);
					imgFinish = loadImage("/res/map" + firstMap + ".png");
					map = new Scene((byte) (firstMap - 1), cars[0], imgFinish);
				}
				map.loadMap();
				map.initMarkers();
				map.initTargets(true);
				map.initObstaclesRandom();
				updateFrame();
				// Portraits load only for opponents that lack one. The array index is the opponent
				// id and the file is id + 1, so ids must stay below 13.
				for (int i1 = 0; i1 < battle.opponents.length; i1++) {
					if (numberImages[battle.opponents[i1]] == null) {
						numberImages[battle.opponents[i1]] = loadImage("/res/half/" + (battle.opponents[i1] + 1) + ".png");
					}
				}
				updateFrame();
				carImage = loadImage("/res/tyre.png");
			} else if (mode2 == 2) {
				// task race
				Scene.difficulty = 1;
				// Task columns used here: 2 is the 0-based map index, 0 gives the head icon count
				// minus one and the opponent setup, 3 == 1 unlocks the cursor, 4 != 0 sets part
				// row 1, 10 == 1 loads tools, 8 == 1 loads the skill images, and 12 is the road
				// money amount.
				imgFinish = loadImage("/res/map" + (Layout.challengeRules[chosenStage][2] + 1) + ".png");
				bonusImages = new Image[Layout.challengeRules[chosenStage][0] + 1];
				setupTaskRace(Layout.challengeRules[chosenStage][0], carIds[carIndex2]);
				updateFrame();
				map = new Scene(Layout.challengeRules[chosenStage][2], cars[0], imgFinish);
				map.loadMap();
				map.initMarkers();
				updateFrame();
				if (Layout.challengeRules[chosenStage][3] == 1) {
					this.hud.unlockAll();
				}
				if (Layout.challengeRules[chosenStage][4] != 0) {
					cars[0].items[1][0] = 7;
					cars[0].items[1][1] = 3;
				}
				updateFrame();
				if (Layout.challengeRules[chosenStage][10] == 1) {
					// Effect slot 1 is never loaded here, in the free race, in the demo or in the
					// next round. Keep these four loops identical so the effect arrays line up.
					for (int i1 = 0; i1 < effectImages.length; i1++) {
						if (i1 != 1) {
							effectImages[i1] = loadImage("/res/tooleffect/" + i1 + ".png");
							effectClips[i1] = readClips("/res/tooleffect/toolclip" + i1 + ".bin");
							animData[i1] = readFrameSets("/res/tooleffect/toolframe" + i1 + ".bin");
						}
					}
					borderImage2 = loadImage("/res/line.png");
					arkImage = loadImage("/res/ark.png");
					aimImage = loadImage("/res/aim.png");
					heart = loadImage("/res/toolnum.png");
					map.initTargets(true);
				} else {
					map.initTargets(false);
				}
				updateFrame();
				if (Layout.challengeRules[chosenStage][8] == 1) {
					imgRoad = loadImage("/res/tooleffect/skill/0.png");
					progressImage = loadImage("/res/skillfull.png");
					backgroundImage = loadImage("/res/tooleffect/skill/skill.png");
					gem = loadImage("/res/tooleffect/skill/s1.png");
				}
				updateFrame();
				if (Layout.challengeRules[chosenStage][12] != 0) {
					arrowImage3 = loadImage("/res/roadmoney.png");
					map.initObstacles(Layout.challengeRules[chosenStage][12]);
				} else {
					map.initObstacles(0);
				}
				// Tool counts start at zero only in task races. The other modes keep the current
				// counts.
				for (int i1 = 0; i1 < stats.length; i1++) {
					stats[i1] = 0;
				}
				numberImages[0] = loadImage("/res/half/1.png");
				carImage = loadImage("/res/tyre.png");
				actorImage = loadImage("/res/carrise.png");
				updateFrame();
				auraImage = loadImage("/res/caracce.png");
				brakeImage = loadImage("/res/carhit.png");
				caredgeImage = loadImage("/res/caredge.png");
				badImage = loadImage("/res/bad.png");
				updateFrame();
				carswerveImage = loadImage("/res/carswerve.png");
				carfountImage = loadImage("/res/carfount.png");
				bonusImages[0] = loadImage("/res/headimg/1.png");
				animIndex = 0;
				this.hud.skill = 0;
				updateFrame();
				mode = 1;
			} else {
				// free race
				imgFinish = loadImage("/res/map" + (iconIndex + 1) + ".png");
				bonusImages = new Image[laps + 1];
				setupFreeRace(laps, carIds2[carIndex]);
				map = new Scene(iconIndex, cars[0], imgFinish);
				map.loadMap();
				map.initMarkers();
				map.initTargets(true);
				map.initObstaclesRandom();
				updateFrame();
				this.hud.skill = animIndex;
				for (int i1 = 0; i1 < effectImages.length; i1++) {
					if (i1 != 1) {
						effectImages[i1] = loadImage("/res/tooleffect/" + i1 + ".png");
						effectClips[i1] = readClips("/res/tooleffect/toolclip" + i1 + ".bin");
						animData[i1] = readFrameSets("/res/tooleffect/toolframe" + i1 + ".bin");
					}
				}
				updateFrame();
				borderImage2 = loadImage("/res/line.png");
				arkImage = loadImage("/res/ark.png");
				aimImage = loadImage("/res/aim.png");
				updateFrame();
				heart = loadImage("/res/toolnum.png");
				// skillIndex picks the skill sheet, the half portrait at that index (file index +
				// 1) and head icon index + 1. It is copied to cursor.skill above and only cleared
				// to 0 after all of these loads, so the reset must stay last.
				imgRoad = loadImage("/res/tooleffect/skill/" + animIndex + ".png");
				numberImages[animIndex] = loadImage("/res/half/" + (animIndex + 1) + ".png");
				updateFrame();
				progressImage = loadImage("/res/skillfull.png");
				backgroundImage = loadImage("/res/tooleffect/skill/skill.png");
				updateFrame();
				// Skill 6 uses s6.png. Every other skill uses index + 1, so skill 2 loads s3.png.
				if (animIndex == 6) {
					gem = loadImage("/res/tooleffect/skill/s6.png");
				} else {
					gem = loadImage("/res/tooleffect/skill/s" + (animIndex + 1) + ".png");
				}
				updateFrame();
				// Skill 0 loads no frame or data files. Only the other skills have them.
				if (animIndex != 0) {
					carData = readSkillFrames("/res/tooleffect/skill/" + animIndex + ".bin");
					layoutTable = readSkillData("/res/tooleffect/skill/data" + animIndex + ".bin");
				}
				arrowImage3 = loadImage("/res/roadmoney.png");
				updateFrame();
				carImage = loadImage("/res/tyre.png");
				actorImage = loadImage("/res/carrise.png");
				auraImage = loadImage("/res/caracce.png");
				brakeImage = loadImage("/res/carhit.png");
				updateFrame();
				caredgeImage = loadImage("/res/caredge.png");
				badImage = loadImage("/res/bad.png");
				carswerveImage = loadImage("/res/carswerve.png");
				updateFrame();
				carfountImage = loadImage("/res/carfount.png");
				bonusImages[0] = loadImage("/res/headimg/" + (animIndex + 1) + ".png");
				animIndex = 0;
				mode = 1;
			}
			lastInputMs = 0L;
			activeTime = 0L;
			activeCar = -1;
			arrowImage = loadImage("/res/loop.png");
			imgNitro = loadImage("/res/win.png");
			gaugeBarImage = loadImage("/res/maxacce.png");
			arrowImage4 = loadImage("/res/list.png");
			this.cursorImage = loadImage("/res/other.png");
			updateFrame();
			effectImage2 = loadImage("/res/result.png");
			// The result banner starts fully off the left edge: a 120-pixel image starts at -120.
			listX = (short) -effectImage2.getWidth();
			bgImage2 = loadImage("/res/speednum.png");
			buttonImage = loadImage("/res/moneynum.png");
			updateFrame();
			backgroundImage4 = loadImage("/res/gamestart.png");
			dividerImage = loadImage("/res/trun.png");
			gaugeImage = loadImage("/res/help.png");
			flashImage = loadImage("/res/showdir.png");
			gaugeFillImage = loadImage("/res/toolword.png");
			updateFrame();
			barSheet = loadImage("/res/smalltool.png");
			rectImage = loadImage("/res/rect.png");
			arrowImage2 = loadImage("/res/smallmap/smallmapname.png");
			updateFrame();
			// Every car is reset before sortCars runs, so the order comes from the reset values.
			if (cars != null) {
				for (int i1 = cars.length - 1; i1 >= 0; i1--) {
					cars[i1].reset();
				}
				layoutStartGrid();
			}
			updateFrame();
		} else if (state == Layout.QUICK_RACE_SETUP) {
			carIndex = 0;
			borderImage = loadImage("/res/choosemen.png");
			updateFrame();
			for (int i1 = 0; i1 < digitImages.length; i1++) {
				digitImages[i1] = loadImage("/res/teamsign/" + i1 + ".png");
			}
			updateFrame();
			for (int i1 = 0; i1 < 7; i1++) {
				numberImages[i1] = loadImage("/res/half/" + (i1 + 1) + ".png");
				buttonImages[i1] = loadImage("/res/headimg/" + (i1 + 1) + ".png");
			}
			updateFrame();
			clipImage = loadImage("/res/clip.png");
			cardImage = loadImage("/res/selectrect.png");
			barImages[0] = loadImage("/res/attnum1.png");
			barImages[1] = loadImage("/res/attnum2.png");
			barImages[2] = loadImage("/res/attnum3.png");
			updateFrame();
			dialogImage = loadImage("/res/selectcar.png");
			chooseEnemyImage = loadImage("/res/chooseenemy.png");
			panelImage = loadImage("/res/shop.png");
			updateFrame();
			selectEnemyImage = loadImage("/res/selectenemy.png");
			iconBar = loadImage("/res/nameword.png");
			buttonImage = loadImage("/res/moneynum.png");
			updateFrame();
			for (int i1 = 0; i1 < borderImages.length; i1++) {
				borderImages[i1] = loadImage("/res/smallmap/" + (i1 + 1) + ".png");
			}
			updateFrame();
			arrowImage2 = loadImage("/res/smallmap/smallmapname.png");
			bgImage2 = loadImage("/res/speednum.png");
			for (int i1 = 0; i1 < slotWidths.length; i1++) {
				slotWidths[i1] = 0;
				barTarget[i1] = 0;
			}
			panelFocus = 0;
			startTime2 = 0L;
			blinkTimer = 30;
			animIndex = 0;
			// panels start off screen and slide in
			flipped = false;
			logoX = (short) -Layout.uiSheetRects[0][3];
			panelX = (short) -Layout.uiSheetRects[1][2];
			panelY = 320;
			logoY = Layout.uiSheetRects[5][3];
			panelOffsetY = 0;
			hitRow = -1;
			hitA = -1;
			bottomY = 240;
			boxX = 320;
			iconX = 320;
			animIndex2 = 0;
			dragDeltaY = 0;
			panelStep = -1;
			bonusKind = 0;
			helpPage = 7;
			updateFrame();
		} else if (state == Layout.CAREER) {
			cars = null;
			map = null;
			System.gc();
			updateFrame();
			hardMode = true;
			barImages2[0] = loadImage("/res/leftmap.png");
			barImages2[1] = loadImage("/res/rightmap.png");
			updateFrame();
			panelImage2 = loadImage("/res/bigMapSelect.png");
			cornerLeftImage = loadImage("/res/mapother.png");
			updateFrame();
			// With no map chosen yet, start on the last opened map, clamped to 0. With openedMaps
			// = 3 the map screen opens on map 2.
			if (curStage == -1) {
				curStage = (byte) (score - 1 < 0 ? 0 : score - 1);
			}
			// keep the current map inside the visible area
			if (Layout.mapNodes[curStage][0] + scrollX >= 300) {
				scrollX = -320;
			}
			if (Layout.mapNodes[curStage][0] + scrollX <= 20) {
				scrollX = 0;
			}
			prevStage = curStage;
			// One random value and one reveal flag for each map not yet opened, out of 14. They
			// are made only once, and stay null when all 14 are open.
			if (locks == null && score < 14) {
				locks = new byte[14 - score];
				lockDone = new boolean[14 - score];
				for (int i1 = 0; i1 < locks.length; i1++) {
					locks[i1] = (byte) random(0, 10);
					lockDone[i1] = false;
				}
			}
			updateFrame();
			cursorRow = 0;
		} else if (state == Layout.STORY) {
			updateFrame();
			bannerX = 220;
			bannerState = 0;
			for (int i1 = 0; i1 < buttonImages2.length; i1++) {
				buttonImages2[i1] = loadImage("/res/gur" + i1 + ".png");
			}
			updateFrame();
			rectImage = loadImage("/res/rect.png");
			updateFrame();
			menuBackground = loadImage("/res/menuback.png");
			updateFrame();
		} else if (state == Layout.CHALLENGES) {
			updateFrame();
			borderImage = loadImage("/res/choosemen.png");
			lapTime = 0;
			updateFrame();
			panelImage = loadImage("/res/shop.png");
			imgButton = loadImage("/res/taskselect.png");
			updateFrame();
			chosenStage = -1;
			cursorTop = 0;
			// first task not yet completed
			int i1 = 0;
			// Only the first 29 tasks are scanned. The result is capped at 26, so a first open
			// task of 28 gives 26. If every task is complete, firstOpenTask stays 0.
			while (i1 < 29) {
				if (checkpointHit[i1]) {
					i1++;
					continue;
				}
				cursorTop = (byte) i1;
				if (cursorTop > 26) {
					cursorTop = 26;
				}
				break;
			}
			if (battle == null) {
				battle = new Input();
			}
			// The minus is applied before the shift. With a panel width of 100: -(100 - 26) << 1 =
			// -148.
			lapTime = (short) (-(Layout.uiSheetRects[2][2] - 26) << 1);
			updateFrame();
		} else if (state == Layout.SPLASH) {
			cars = null;
			map = null;
			System.gc();
			updateFrame();
			phase = 0;
			String aboutText = "";
			for (int i1 = 0; i1 < Layout.ABOUT_PARTS.length; i1++) {
				aboutText = aboutText + Layout.ABOUT_PARTS[i1];
			}
			menuTexts = new String[4][];
			for (int i1 = 0; i1 < Layout.HELP_TEXTS.length; i1++) {
				menuTexts[i1] = splitText(Layout.HELP_TEXTS[i1]);
			}
			updateFrame();
			// Slot 3 always holds the joined about text. It replaces anything HELP_TEXTS put
			// there, so at most three help texts survive.
			menuTexts[3] = splitText(aboutText);
			dialogSheet = loadImage("/res/leftmenu.png");
			collisionMap = new boolean[Layout.PART_LEVELS.length][];
			for (int i1 = 0; i1 < Layout.PART_LEVELS.length; i1++) {
				collisionMap[i1] = new boolean[Layout.PART_LEVELS[i1].length];
			}
			// One flag per CAR_STATS row after the first 14. These arrays must exist before
			// loadProgress fills them.
			laneBlocked = new boolean[Layout.CAR_STATS.length - 14];
			checkpointHit = new boolean[Layout.challengeDescriptions.length];
			loadProgress();
			updateFrame();
			bgImage = loadImage("/title.png");
			updateFrame();
		} else if (state == Layout.RACE_SETUP) {
			// In a championship, a nonzero getStatus(0) skips car selection and goes straight into
			// the race. The return stops this call from going on to load the car list and
			// overwrite nextGameState and stateTimer after the nested call has set them up.
			if (mode2 == 1) {
				battle = new Input(curStage);
				int status;
				if ((status = battle.getSlot(0)) != 0) {
					enterScreen(Layout.RACE);
					return;
				}
			}
			nameText = "";
			nameCursor = 0;
			carIndex2 = 0;
			updateFrame();
			borderImage = loadImage("/res/choosemen.png");
			updateFrame();
			iconBar = loadImage("/res/nameword.png");
			panelImage = loadImage("/res/shop.png");
			updateFrame();
			barImages[0] = loadImage("/res/attnum1.png");
			barImages[1] = loadImage("/res/attnum2.png");
			barImages[2] = loadImage("/res/attnum3.png");
			iconSheet = loadImage("/res/word.png");
			updateFrame();
			carImages = new Image[carCount];
			updateFrame();
			for (int i1 = 0; i1 < carCount; i1++) {
				carImages[i1] = loadImage("/res/car/" + carIds[i1] + ".png");
			}
			updateFrame();
			for (int i1 = 0; i1 < slotWidths.length; i1++) {
				slotWidths[i1] = 0;
				barCounts[i1] = 0;
			}
			applyCarStats(0);
			listLimit = 2;
			listPos = 0;
			listSel = 0;
			gridRow = 0;
			barBase = (byte) ((230 - Layout.panelRects[2][3] - (10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3])) / Layout.panelRects[1][3] + 1);
			updateFrame();
		} else if (state == Layout.ENDING) {
			// Credits start scrolling from y = 240. Credits and quit set screenState directly
			// rather than waiting on the loading screen.
			sceneY = 240;
			screenState = state;
		} else if (state == Layout.SOUND_PROMPT) {
			screenState = state;
		} else if (state == Layout.DEMO_RACE) {
			numberImages[0] = loadImage("/res/half/1.png");
			updateFrame();
			imgRoad = loadImage("/res/tooleffect/skill/0.png");
			numberImages[0] = loadImage("/res/half/1.png");
			updateFrame();
			gem = loadImage("/res/tooleffect/skill/s1.png");
			if (this.hud == null) {
				this.hud = new Cursor();
			}
			this.hud.skill = 0;
			updateFrame();
			for (int i1 = 0; i1 < effectImages.length; i1++) {
				if (i1 != 1) {
					effectImages[i1] = loadImage("/res/tooleffect/" + i1 + ".png");
					effectClips[i1] = readClips("/res/tooleffect/toolclip" + i1 + ".bin");
					animData[i1] = readFrameSets("/res/tooleffect/toolframe" + i1 + ".bin");
				}
			}
			updateFrame();
			borderImage2 = loadImage("/res/line.png");
			arkImage = loadImage("/res/ark.png");
			aimImage = loadImage("/res/aim.png");
			heart = loadImage("/res/toolnum.png");
			updateFrame();
			progressImage = loadImage("/res/skillfull.png");
			backgroundImage = loadImage("/res/tooleffect/skill/skill.png");
			updateFrame();
			cars = new Car[8];
			cars[0] = new Car((byte) 2, true, null, this, (byte) 16);
			loadCarSprite(3);
			for (int i1 = 1; i1 < cars.length; i1++) {
				// Demo row 6 ids of 24 or more all use car type and sprite 24. Lower ids use their
				// own type and sprite id + 1.
				if (Layout.rosterTable[6][i1 - 1] >= 24) {
					cars[i1] = new Car((byte) 24, false, null, this, Layout.rosterTable[6][i1 - 1]);
					loadCarSprite(24);
				} else {
					cars[i1] = new Car(Layout.rosterTable[6][i1 - 1], false, null, this, Layout.rosterTable[6][i1 - 1]);
					loadCarSprite(Layout.rosterTable[6][i1 - 1] + 1);
				}
			}
			// starting grid of the demo race
			int i1 = 150;
			for (int i2 = 1; i2 < cars.length; i2++) {
				if (i2 < 5) {
					cars[i2].lane = (byte) i2;
					cars[i2].trackIndex = i1;
				} else {
					cars[i2].lane = (byte) (i2 + 1);
					cars[i2].trackIndex = i1 - 4;
				}
				cars[i2].speed = 200;
				i1 -= 4;
			}
			cars[0].offsetX = 0;
			cars[1].offsetX = -120;
			cars[2].offsetX = -20;
			cars[3].offsetX = -80;
			cars[4].offsetX = 30;
			cars[5].offsetX = 0;
			cars[6].offsetX = -20;
			cars[7].offsetX = 120;
			cars[0].lane = 5;
			cars[0].trackIndex = 134;
			cars[1].items[0][0] = 0;
			cars[1].items[0][1] = 1;
			cars[1].items[1][0] = 0;
			cars[1].items[1][1] = 1;
			cars[0].items[0][0] = 0;
			cars[0].items[0][1] = 1;
			cars[0].items[1][0] = 0;
			cars[0].items[1][1] = 1;
			cars[2].items[0][0] = 6;
			cars[2].items[0][1] = 1;
			cars[2].items[1][0] = 6;
			cars[2].items[1][1] = 1;
			cars[3].items[0][0] = 0;
			cars[3].items[0][1] = 1;
			cars[3].items[1][0] = 0;
			cars[3].items[1][1] = 1;
			cars[4].items[0][0] = 0;
			cars[4].items[0][1] = 1;
			cars[4].items[1][0] = 0;
			cars[4].items[1][1] = 1;
			cars[5].items[0][0] = 0;
			cars[5].items[0][1] = 1;
			cars[5].items[1][0] = 0;
			cars[5].items[1][1] = 1;
			cars[6].items[0][0] = 4;
			cars[6].items[0][1] = 1;
			cars[6].items[1][0] = 4;
			cars[6].items[1][1] = 1;
			cars[7].items[0][0] = 7;
			cars[7].items[0][1] = 1;
			cars[7].items[1][0] = 7;
			cars[7].items[1][1] = 1;
			imgFinish = loadImage("/res/map3.png");
			Scene.difficulty = 3;
			map = new Scene((byte) 2, cars[0], imgFinish);
			map.loadMap();
			map.initMarkers();
			map.initTargets(true);
			map.initObstaclesRandom();
			bonusImages = new Image[1];
			bonusImages[0] = loadImage("/res/headimg/1.png");
			arrowImage = loadImage("/res/loop.png");
			arrowImage3 = loadImage("/res/roadmoney.png");
			updateFrame();
			carImage = loadImage("/res/tyre.png");
			actorImage = loadImage("/res/carrise.png");
			auraImage = loadImage("/res/caracce.png");
			brakeImage = loadImage("/res/carhit.png");
			updateFrame();
			caredgeImage = loadImage("/res/caredge.png");
			badImage = loadImage("/res/bad.png");
			carswerveImage = loadImage("/res/carswerve.png");
			updateFrame();
			carfountImage = loadImage("/res/carfount.png");
			gaugeBarImage = loadImage("/res/maxacce.png");
			arrowImage4 = loadImage("/res/list.png");
			updateFrame();
			bgImage2 = loadImage("/res/speednum.png");
			buttonImage = loadImage("/res/moneynum.png");
			updateFrame();
			backgroundImage4 = loadImage("/res/gamestart.png");
			flashImage = loadImage("/res/showdir.png");
			gaugeFillImage = loadImage("/res/toolword.png");
			updateFrame();
			barSheet = loadImage("/res/smalltool.png");
			updateFrame();
			elapsed = 0;
			startTime2 = 0L;
			cars[0].controlType = 1;
			cars[0].setEnergy(100000);
			this.hud.fill();
			this.hud.setPower(1000);
			phase = 0;
			updateFrame();
		}
		// The three in-race transitions match no branch of the chain above, so they are handled
		// here. The final else sends every other state except STATE_QUIT on to nextGameState,
		// including the screens loaded above.
		if (state == Layout.STATE_NEXT_ROUND) {
			phase = 3;
			// A round number ending in 5 (5, 15, 25, ...) is a boss race. The player then starts
			// 300 units before the end of the scene, in race phase 3.
			if (battle.getRound() % 10 == 5) {
				bonusFlag = true;
			}
			speed = 1;
			updateFrame();
			// The previous round's portraits are dropped and collected before this round's effect
			// images load.
			if (numberImages != null) {
				for (int i1 = 0; i1 < numberImages.length; i1++) {
					numberImages[i1] = null;
				}
			}
			System.gc();
			actorImage = loadImage("/res/carrise.png");
			auraImage = loadImage("/res/caracce.png");
			caredgeImage = loadImage("/res/caredge.png");
			updateFrame();
			badImage = loadImage("/res/bad.png");
			carswerveImage = loadImage("/res/carswerve.png");
			updateFrame();
			carfountImage = loadImage("/res/carfount.png");
			brakeImage = loadImage("/res/carhit.png");
			updateFrame();
			for (int i1 = 0; i1 < effectImages.length; i1++) {
				if (i1 != 1) {
					effectImages[i1] = loadImage("/res/tooleffect/" + i1 + ".png");
					effectClips[i1] = readClips("/res/tooleffect/toolclip" + i1 + ".bin");
					animData[i1] = readFrameSets("/res/tooleffect/toolframe" + i1 + ".bin");
				}
			}
			updateFrame();
			borderImage2 = loadImage("/res/line.png");
			arkImage = loadImage("/res/ark.png");
			aimImage = loadImage("/res/aim.png");
			updateFrame();
			imgNitro = loadImage("/res/win.png");
			arrowImage3 = loadImage("/res/roadmoney.png");
			heart = loadImage("/res/toolnum.png");
			updateFrame();
			map.initTargets(true);
			// Rival type 0 gives the player skill 1 with its frame data. Any other type gives
			// skill 0, which has no frame data, so skillFrames is cleared to match.
			if (battle.rivalType == 0) {
				imgRoad = loadImage("/res/tooleffect/skill/1.png");
				carData = readSkillFrames("/res/tooleffect/skill/1.bin");
				layoutTable = readSkillData("/res/tooleffect/skill/data1.bin");
				numberImages[1] = loadImage("/res/half/2.png");
				gem = loadImage("/res/tooleffect/skill/s2.png");
				this.hud.skill = 1;
			} else {
				carData = null;
				imgRoad = loadImage("/res/tooleffect/skill/0.png");
				numberImages[0] = loadImage("/res/half/1.png");
				gem = loadImage("/res/tooleffect/skill/s1.png");
				this.hud.skill = 0;
			}
			updateFrame();
			progressImage = loadImage("/res/skillfull.png");
			updateFrame();
			backgroundImage = loadImage("/res/tooleffect/skill/skill.png");
			updateFrame();
			nextState = Layout.RACE;
			if (bonusFlag) {
				mode = 3;
				// The player is placed 300 units before the end of the scene.
				cars[0].trackIndex = map.trackLength() - 300;
				cars[0].phase = 3;
			} else {
				mode = 1;
			}
		} else if (state == Layout.STATE_ROUND_END) {
			phase = 3;
			// Replaying an older map steps input until advance returns 2 (go on racing) or 1. A 1
			// sends play back to the map screen, and the return keeps the rest of this call from
			// touching the race.
			if (curStage != score) {
				int status;
				for (status = battle.advance(this); status != 2 && status != 1; status = battle.advance(this)) {
				}
				if (status == 1) {
					enterScreen(Layout.CAREER);
					return;
				}
			}
			speed = 2;
			// free race images before loading the opponents' portraits
			actorImage = null;
			auraImage = null;
			caredgeImage = null;
			badImage = null;
			carswerveImage = null;
			carfountImage = null;
			brakeImage = null;
			arrowImage3 = null;
			updateFrame();
			for (int i1 = 0; i1 < effectImages.length; i1++) {
				effectImages[i1] = null;
				effectClips[i1] = null;
				animData[i1] = null;
			}
			borderImage2 = null;
			arkImage = null;
			aimImage = null;
			heart = null;
			imgRoad = null;
			progressImage = null;
			carData = null;
			gem = null;
			imgNitro = null;
			backgroundImage = null;
			updateFrame();
			System.gc();
			// After the effect images are freed, only missing opponent portraits are reloaded.
			for (int i1 = 0; i1 < battle.opponents.length; i1++) {
				if (numberImages[battle.opponents[i1]] == null) {
					numberImages[battle.opponents[i1]] = loadImage("/res/half/" + (battle.opponents[i1] + 1) + ".png");
				}
				updateFrame();
			}
			updateFrame();
			nextState = Layout.RACE;
			updateFrame();
		} else if (state == Layout.STATE_NEXT_MAP) {
			System.gc();
			updateFrame();
			imgFinish = null;
			// The old map reference is cleared before loading, so its memory can be reclaimed. Map
			// file nextMapId goes with scene index nextMapId - 1.
			imgFinish = loadImage("/res/map" + actionArg + ".png");
			updateFrame();
			map.setMode((byte) (actionArg - 1), imgFinish);
			updateFrame();
			map.loadMap();
			updateFrame();
			map.initMarkers();
			updateFrame();
			nextState = Layout.RACE;
		} else if (state != Layout.SOUND_PROMPT) {
			nextState = state;
		}
		// This runs at the end of every call that does not return early. A nested call resets the
		// timer on its own.
		inputFlags = 0;
	}

	/**
	 * Game loop. Each pass draws one frame, checks memory, then sleeps out the rest of the frame
	 * time.
	 */
	public final void run() {
		long lastTick = 0L;
		while (true) {
			long frameStart = System.currentTimeMillis();
			updateFrame();
			long usedMemory;
			// Collection is forced whenever more than 500000 bytes of heap are in use after a
			// frame.
			if ((usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) > 500000L) {
				System.gc();
			}
			long endTime;
			int frameMillis = (int) ((endTime = System.currentTimeMillis()) - frameStart);
			// keep each frame at about 100 ms
			try {
				// Frames aim at 100 ms, about 10 per second. A 30 ms frame sleeps 70 ms. A frame
				// of 100 ms or more does not sleep, and the lost time is not made up.
				if (frameMillis < 100) {
					Thread.sleep(100 - frameMillis);
				}
			} catch (InterruptedException ignored) {
			}
		}
	}

	/**
	 * One logic step. While hidden, it only waits for input bit 0x100. Otherwise the dialog,
	 * animation and race handlers run according to the bits of dirtyFlags, followed by the fade or
	 * the per-screen update. Every path ends in a repaint that is serviced before returning.
	 */
	private void updateFrame() {
		if (!this.running2) {
			if ((this.inputFlags & 0x100) == 256) {
				// Only bit 0x100 makes the canvas visible again. The player restarts only when
				// dirty is on. All other input pressed while hidden is discarded.
				this.running2 = true;
				if (this.dirty) {
					restartMusic();
				}
			}
			this.inputFlags = 0;
		} else if (this.screenState == 0) {
			// cycle through the start-up logos every three seconds
			this.elapsed2 = (int) (System.currentTimeMillis() - this.startTime2);
			if (this.elapsed2 > 3000) {
				this.startTime2 = System.currentTimeMillis();
				this.logoIndex++;
				// When loadLogo returns false, no logos are left. Input pressed during the logos
				// is dropped before the intro starts.
				if (!loadLogo()) {
					this.logoIndex = 0;
					this.inputFlags = 0;
					enterScreen(Layout.SOUND_PROMPT);
				}
			}
		} else {
			update: {
				if (this.dirtyFlags != 0) {
					menuInput: {
						// bit 4: a dialog or menu is open and takes the input
						if ((this.dirtyFlags & 4) == 4) {
							boolean enteredEnding = false;
							// The && binds tighter than ||. Screen 26 therefore gets the Back
							// label only after its one-second lock has cleared startTime. The
							// screens that openDialog opens with a Back label get it back here too.
							if ((this.screenId == 6 || this.screenId == 15 || this.screenId == 26 && this.startTime == 0L || this.screenId == 1 || this.screenId == 3
									|| this.screenId == 4 || this.screenId == 5 || this.screenId == 7 || this.screenId == 18 || this.screenId == 27 || this.screenId == 28
									|| this.screenId == 2 && this.screenState != Layout.RACE)
									&& this.descText != Layout.LABEL_BACK) {
								this.descText = Layout.LABEL_BACK;
							}
							// Screens 26 and 15 keep whatever left label they were opened with.
							if (this.screenId != 26 && this.screenId != 15 && this.titleText != Layout.LABEL_OK) {
								this.titleText = Layout.LABEL_OK;
							}
							checkTouch();
							int optionCount = this.lines == null ? 0 : this.lines.length;
							// While the dialog text is still being revealed, input is dropped and
							// both labels are hidden.
							if (this.animStep != this.cursorX) {
								this.inputFlags = 0;
								this.titleText = null;
								this.descText = null;
							}
							// Screen 20 takes no input until the prize has been fully counted out.
							if (this.screenId == 20 && this.cost != 0) {
								this.inputFlags = 0;
							}
							if (this.screenId == 26) {
								// Screen 26 shows its full text at once. While startTime is
								// set, all input is dropped for one second.
								this.cursorX = this.animStep;
								this.crashFrames = this.maxValue;
								if (this.startTime != 0L) {
									this.inputFlags = 0;
									if (System.currentTimeMillis() - this.startTime > 1000L) {
										this.startTime = 0L;
									}
								}
							}
							// count the prize money up in steps
							if (this.animStep == this.cursorX && this.screenId == 20 && this.cost != 0) {
								// On the last step only the remainder is passed, so the total
								// handed over equals the prize. For example, 232 with a step of 46
								// gives five calls of 46 and then one of 2.
								addMoney(this.cost - this.costStep >= 0 ? this.costStep : this.cost);
								this.cost -= this.costStep;
								if (this.cost < 0) {
									this.cost = 0;
								}
								if (this.cost != 0) {
									this.inputFlags = 0;
								}
							}
							// Bits 0x100 and 0x10 confirm the selected item. Otherwise, bit 0x200
							// goes back, bits 4 and 8 turn pages, and bits 1 and 2 move the
							// cursor.
							if ((this.inputFlags & 0x100) != 256 && (this.inputFlags & 0x10) != 16) {
								if ((this.inputFlags & 0x200) == 512) {
									if (this.descText != null) {
										// The XOR clears bit 4 because this branch runs only while
										// it is set. The dialog closes only when descText is set.
										this.dirtyFlags ^= 4;
									}
									if (this.screenId == 20) {
										if (this.mode2 == 1) {
											// Score moves on only when the level just raced is the
											// current one, so replaying an earlier level gives no
											// progress. Reaching 14 goes to the ending instead of
											// the career screen.
											if (this.score == this.battle.level) {
												this.score++;
												saveProgress();
												if (this.score == 14) {
													enterScreen(Layout.ENDING);
													enteredEnding = true;
												}
											}
											if (!enteredEnding) {
												enterScreen(Layout.CAREER);
											}
										} else if (this.mode2 == 2) {
											// chosenStage must already be 0 or more, as the stage
											// banner's last frame sets it.
											if (!this.checkpointHit[this.chosenStage]) {
												this.checkpointHit[this.chosenStage] = true;
												saveProgress();
											}
											openDialog(25, new StringBuffer().append(Layout.notTopThreeTexts[0]).append(Layout.failTexts[0]).toString());
										} else {
											saveProgress();
											openDialog(24, null);
										}
									}
								} else if ((this.inputFlags & 4) == 4) {
									if (this.screenId == 5) {
										this.rollFrames--;
										// The help pages wrap over four pages (0 to 3) and
										// lastTrack wraps over six entries (0 to 5). Turning a
										// page returns to its first line.
										if (this.rollFrames < 0) {
											this.rollFrames = 3;
										}
										this.bumpFrames = 0;
									}
									if (this.screenId == 2) {
										this.lastTrack--;
										if (this.lastTrack < 0) {
											this.lastTrack = 5;
										}
									}
								} else if ((this.inputFlags & 1) == 1) {
									// labelWidth is the cursor over the built menu and wraps at
									// both ends. With no items it stays where it is.
									if (optionCount != 0) {
										this.labelWidth--;
										if (this.labelWidth < 0) {
											this.labelWidth = optionCount - 1;
										}
									}
									if (this.screenId == 4) {
										// On screen 4, either cursor direction flips dirty and
										// stops or restarts the player to match.
										this.dirty = !this.dirty;
										if (!this.dirty) {
											stopMusic();
										} else {
											restartMusic();
										}
									}
									if (this.screenId == 5) {
										this.bumpFrames--;
										if (this.bumpFrames < 0) {
											this.bumpFrames = 0;
										}
									}
								} else if ((this.inputFlags & 8) == 8) {
									if (this.screenId == 5) {
										this.rollFrames++;
										if (this.rollFrames > 3) {
											this.rollFrames = 0;
										}
										this.bumpFrames = 0;
									}
									if (this.screenId == 2) {
										this.lastTrack++;
										if (this.lastTrack > 5) {
											this.lastTrack = 0;
										}
									}
								} else if ((this.inputFlags & 2) == 2) {
									if (optionCount != 0) {
										this.labelWidth++;
										if (this.labelWidth >= optionCount) {
											this.labelWidth = 0;
										}
									}
									if (this.screenId == 4) {
										this.dirty = !this.dirty;
										if (!this.dirty) {
											stopMusic();
										} else {
											restartMusic();
										}
									}
									if (this.screenId == 5) {
										// The help text area is 106 pixels tall. For example, a
										// font height of 13 gives 106 / 14 = 7 lines. The clamp
										// keeps the last line at the bottom: with 20 lines,
										// bumpFrames stops at 13. A page that fits stays at 0.
										int visibleLines = 106 / (lineHeight + 1);
										this.bumpFrames++;
										if (this.bumpFrames + visibleLines >= this.menuTexts[this.rollFrames].length) {
											this.bumpFrames = (byte) (this.menuTexts[this.rollFrames].length - visibleLines);
										}
										if (this.bumpFrames < 0) {
											this.bumpFrames = 0;
										}
									}
								}
							} else {
								if (this.titleText == null) {
									// Leaving the block here also skips the cursor blink and the
									// input reset at its end, so these flags are still set when
									// the rest of this step runs.
									break menuInput;
								}
								if (this.screenId != 26) {
									// Screen 26 stays open after a confirm. Every other screen
									// closes its dialog here.
									this.dirtyFlags ^= 4;
								}
								// During a race, confirming screen 4 or 5, or screen 28 with any
								// item but the first, returns to screen 21.
								if (this.screenState == Layout.RACE
										&& (this.screenId == 4 || this.screenId == 5 || this.screenId == 5 || this.screenId == 28 && this.labelWidth != 0)) {
									openDialog(21, null);
								}
								if (this.screenId == 7) {
									if (this.labelWidth == 0) {
										this.midlet.quit();
									}
								} else if (this.screenId == 3) {
									switch (this.labelWidth) {
										case 0:
											enterScreen(Layout.CAR_SHOP);
											break;
										case 1:
											enterScreen(Layout.PARTS_SHOP);
											break;
										case 2:
											enterScreen(Layout.GARAGE);
											break;
										default:
											break;
									}
								} else if (this.screenId != 13) {
									if (this.screenId == 10) {
										switch (this.labelWidth) {
											case 0:
												enterScreen(Layout.RACE);
												break;
											case 1:
												this.midlet.quit();
												break;
											default:
												break;
										}
									} else if (this.screenId == 11) {
										switch (this.labelWidth) {
											case 0: {
												boolean canRace = false;
												// mode2 is 1 for career races and 2 for challenges.
												// Other values take the quick-race branches on
												// screen 20.
												this.mode2 = 1;
												// A stage other than the current one can be raced
												// only if one of its stageLimits entries exceeds 9.
												// Otherwise screen 15 shows the locked text.
												if (this.curStage != this.score) {
													for (int part = 0; part < Input.stageLimits[this.curStage].length; part++) {
														if (Input.stageLimits[this.curStage][part] > 9) {
															canRace = true;
															break;
														}
													}
													if (!canRace) {
														openDialog(15, Layout.textLocked);
														break;
													}
													enterScreen(Layout.RACE_SETUP);
													break;
												}
												enterScreen(Layout.RACE_SETUP);
												break;
											}
											case 1:
												this.mode2 = 2;
												enterScreen(Layout.CHALLENGES);
												break;
											case 2:
												enterScreen(Layout.PARTS_SHOP);
												break;
											case 3:
												enterScreen(Layout.GARAGE);
												break;
											default:
												break;
										}
									} else if (this.screenId == 18) {
										if (this.labelWidth != 0) {
											int shown = 0;
											for (int part = 0; part < this.collisionMap[this.gridRow].length; part++) {
												if (this.collisionMap[this.gridRow][part]) {
													if (this.cursorRow2 == shown) {
														// cursorRow2 counts only owned parts. It is mapped
														// back to a part index by counting the owned
														// entries. For example, with owned flags F,T,F,T a
														// cursor of 1 selects part 3.
														this.carEquipment[this.carIndex][this.gridRow] = (byte) part;
														applyCarStats(this.carIndex);
														break;
													}
													shown++;
												}
											}
											for (int slot = 0; slot < this.slotWidths.length; slot++) {
												// A bar target of 999 fills the width of the bar
												// image. For example, 500 with a 60-pixel image
												// gives 30.
												this.slotWidths[slot] = this.barTarget[slot] * this.barImages[0].getWidth() / 999;
											}
											saveProgress();
											openDialog(15, Layout.textFitted);
										} else {
											// fit the chosen part to every car
											int shown = 0;
											for (int part = 0; part < this.collisionMap[this.gridRow].length; part++) {
												if (this.collisionMap[this.gridRow][part]) {
													if (this.cursorRow2 == shown) {
														for (int car = 0; car < this.carCount; car++) {
															this.carEquipment[car][this.gridRow] = (byte) part;
															applyCarStats(this.carIndex);
														}
													}
													shown++;
												}
											}
											for (int slot = 0; slot < this.slotWidths.length; slot++) {
												this.slotWidths[slot] = this.barTarget[slot] * this.barImages[0].getWidth() / 999;
											}
											saveProgress();
											openDialog(15, Layout.textFittedAll);
										}
										// Clearing barCounts after fitting lets the bars restart
										// from zero.
										for (int slot = 0; slot < this.barCounts.length; slot++) {
											this.barCounts[slot] = 0;
										}
									} else if (this.screenId == 20) {
										if (this.mode2 == 1) {
											// Same progress rule as the 0x200 path above. Here, a
											// finished challenge returns to the challenge list
											// rather than to screen 25.
											if (this.score == this.battle.level) {
												this.score++;
												saveProgress();
												if (this.score == 14) {
													enterScreen(Layout.ENDING);
													enteredEnding = true;
												}
											}
											if (!enteredEnding) {
												enterScreen(Layout.CAREER);
											}
										} else if (this.mode2 == 2) {
											if (!this.checkpointHit[this.chosenStage]) {
												this.checkpointHit[this.chosenStage] = true;
												saveProgress();
											}
											enterScreen(Layout.CHALLENGES);
										} else {
											saveProgress();
											openDialog(24, null);
										}
									} else if (this.screenId == 21) {
										if (this.labelWidth == 1) {
											openDialog(5, null);
										} else if (this.labelWidth == 2) {
											openDialog(4, null);
										} else if (this.labelWidth == 3) {
											openDialog(28, null);
										} else if (this.labelWidth != 4 && this.labelWidth == 5) {}
									} else if (this.screenId == 22) {
										if (this.labelWidth == 0) {
											if (this.screenState == Layout.PARTS_SHOP) {
												// The price is passed negated, while the prize
												// count-up passes positive amounts.
												addMoney(-Layout.partPrices[this.keyRepeat][this.firstRow]);
												this.collisionMap[this.keyRepeat][this.firstRow] = true;
												saveProgress();
												openDialog(15, Layout.textPurchased);
											} else {
												addMoney(-Layout.carPrices[this.carOrder[this.cardCursor]]);
												// Car ids are stored as the car index plus one.
												// laneBlocked marks the same index as bought.
												addOwnedCar((byte) (this.carOrder[this.cardCursor] + 1));
												this.laneBlocked[this.carOrder[this.cardCursor]] = true;
												saveProgress();
												openDialog(15, Layout.textPurchased);
											}
										}
									} else if (this.screenId == 23) {
										if (this.labelWidth == 0) {
											// Removing a part writes -1 into the slot and
											// recalculates the car's stats.
											this.carEquipment[this.carIndex][this.gridRow] = -1;
											applyCarStats(this.carIndex);
											updateStatDiff();
										}
									} else if (this.screenId == 24) {
										switch (this.labelWidth) {
											case 0:
												resetRace();
												break;
											case 1:
												enterScreen(Layout.QUICK_RACE_SETUP);
												break;
											case 2:
												enterScreen(Layout.MAIN_MENU);
												break;
											default:
												break;
										}
									} else if (this.screenId == 25) {
										if (this.labelWidth == 0) {
											resetRace();
										} else {
											enterScreen(Layout.CAREER);
										}
									} else if (this.screenId == 2) {
										if (this.screenState == Layout.RACE) {
											checkStart();
										}
									} else if (this.screenId == 27) {
										if (this.labelWidth == 0) {
											enterScreen(Layout.MAIN_MENU);
										}
									} else if (this.screenId == 28) {
										if (this.labelWidth == 0) {
											if (this.mode2 == 0) {
												enterScreen(Layout.MAIN_MENU);
											} else {
												enterScreen(Layout.CAREER);
											}
										}
									} else if (this.screenId == 1) {
										if (this.labelWidth == 0) {
											// allDone sends a returning player straight to the
											// career screen instead of the story.
											if (this.allDone) {
												enterScreen(Layout.CAREER);
											} else {
												enterScreen(Layout.STORY);
											}
										} else {
											openDialog(29, null);
											this.inputFlags = 0;
										}
									} else if (this.screenId == 29 && this.labelWidth == 0) {
										// start a new game: clear records, parts, cars and progress
										for (int row = 0; row < this.bestTimes.length; row++) {
											for (int col = 0; col < this.bestTimes[row].length; col++) {
												// -1 marks a best time that is not set, paired with
												// an empty name.
												this.bestTimes[row][col] = -1;
												this.highScoreNames[row][col] = "";
											}
										}
										saveHighScores();
										this.exitRequested = false;
										for (int row = 0; row < this.collisionMap.length; row++) {
											for (int col = 0; col < this.collisionMap[row].length; col++) {
												this.collisionMap[row][col] = false;
											}
										}
										for (int car = 1; car < this.laneBlocked.length; car++) {
											this.laneBlocked[car] = false;
										}
										// Cars 0, 4, 7, 10, 13 and 16 start out marked, while
										// every other car from index 1 is cleared.
										this.laneBlocked[0] = true;
										this.laneBlocked[4] = true;
										this.laneBlocked[7] = true;
										this.laneBlocked[10] = true;
										this.laneBlocked[13] = true;
										this.laneBlocked[16] = true;
										for (int stage = 0; stage < this.checkpointHit.length; stage++) {
											this.checkpointHit[stage] = false;
										}
										// A new game starts with six cars, each with all seven
										// equipment slots empty.
										this.carCount = 6;
										this.carIds = null;
										this.carIds = new byte[this.carCount];
										// Each starting id is one more than a laneBlocked index
										// set above (0→1, 4→5, 7→8, 10→11, 13→14, 16→17). This
										// matches the +1 used when a car is bought on screen 22.
										this.carIds[0] = 1;
										this.carIds[1] = 5;
										this.carIds[2] = 8;
										this.carIds[3] = 11;
										this.carIds[4] = 14;
										this.carIds[5] = 17;
										this.carEquipment = null;
										this.carEquipment = new byte[this.carCount][7];
										for (int slot = 0; slot < 7; slot++) {
											for (int car = 0; car < this.carCount; car++) {
												// -1 marks an empty equipment slot, the same value
												// screen 23 writes when a part is removed.
												this.carEquipment[car][slot] = -1;
											}
										}
										this.score = 0;
										// The map's locks were sized for the old score and its
										// marker stood on an old stage: both are made again.
										this.locks = null;
										this.curStage = -1;
										this.bonus = 0;
										for (int flag = 0; flag < 8; flag++) {
											this.shadowFlags[flag] = false;
										}
										for (int flag = 0; flag < this.highlightFlags.length; flag++) {
											this.highlightFlags[flag] = false;
										}
										this.allDone = false;
										// Memory is collected before the fresh progress is saved
										// and the story starts.
										System.gc();
										saveProgress();
										enterScreen(Layout.STORY);
									}
								}
							}
							// The cursor blink cycles through 0 to 3, one step for each dialog
							// update.
							this.arrowGap++;
							if (this.arrowGap > 3) {
								this.arrowGap = 0;
							}
							// Input is consumed once the dialog has handled it, so the per-screen
							// update below does not see it again.
							this.inputFlags = 0;
						}
					}
					// bit 1: screen animations are running
					if ((this.dirtyFlags & 1) == 1) {
						if (this.titleText != null) {
							this.titleText = null;
						}
						if (this.descText != null) {
							this.descText = null;
						}
						if ((this.animFlags & 1) == 1) {
							// lastSwipe is -1 when there is no shake. A shake steps through the
							// four offsets once and then stops.
							this.lastSwipe++;
							if (this.lastSwipe >= this.shakeOffsets.length) {
								this.lastSwipe = -1;
								this.animFlags ^= 1;
							}
						}
						if ((this.animFlags & 2) == 2) {
							this.leftIndex++;
							if (this.leftIndex >= this.keyUpCode) {
								this.leftIndex = -1;
								this.animFlags ^= 2;
							} else {
								switch (this.leftIndex) {
									case 0:
										// The title bounces in horizontally through x = 0, 6, 4,
										// 2, 0. It then drops in thirds of its height; for
										// example, 30 gives 20, 10 and 0, flipping on each step.
										this.logoX = (short) (-Layout.uiSheetRects[0][3] >> 1);
										this.flipped = false;
										this.logoY = Layout.uiSheetRects[5][3];
										break;
									case 1:
										this.logoX = 0;
										break;
									case 2:
										this.logoX = 6;
										break;
									case 3:
										this.logoX = 4;
										break;
									case 4:
										this.logoX = 2;
										break;
									case 5:
										this.logoX = 0;
										break;
									case 6:
										this.flipped = !this.flipped;
										// The doubling happens before the division by 3, so a
										// height of 31 gives 20, not 18.
										this.logoY = (short) ((Layout.uiSheetRects[5][3] << 1) / 3);
										break;
									case 7:
										this.flipped = !this.flipped;
										this.logoY = (short) (Layout.uiSheetRects[5][3] / 3);
										break;
									case 8:
										this.flipped = !this.flipped;
										this.logoY = 0;
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 4) == 4) {
							this.panelStep++;
							if (this.panelStep >= this.keyDownCode) {
								this.panelStep = -1;
								this.animFlags ^= 4;
							} else {
								switch (this.panelStep) {
									case 0:
										// The road starts at y = 320, with its x offset by the
										// sprite width, and rises by the sprite height in two
										// steps. It jiggles by 2 pixels while the sign and lights
										// change, then grows to full height with small dips.
										this.panelX = (short) -Layout.uiSheetRects[1][2];
										this.panelY = 320;
										this.panelOffsetY = 0;
										this.hitRow = -1;
										this.hitA = -1;
										this.iconX = 320;
										break;
									case 1:
										this.panelX = (short) (-Layout.uiSheetRects[1][2] >> 1);
										this.panelY = (short) (320 - (Layout.uiSheetRects[2][2] >> 1));
										break;
									case 2:
										this.panelX = 0;
										this.panelY = (short) (320 - Layout.uiSheetRects[2][2]);
										this.hitRow = 0;
										break;
									// The road sign appears at frame 2 and changes at frame 3. The
									// lights then run through three states before they are
									// cleared.
									case 3:
										this.panelX = -2;
										this.panelY = (short) (320 - Layout.uiSheetRects[2][2] + 2);
										this.hitRow = 1;
										break;
									case 4:
										this.panelX = 0;
										this.panelY = (short) (320 - Layout.uiSheetRects[2][2]);
										this.hitRow = -1;
										break;
									case 5:
										this.panelX = -2;
										this.panelY = (short) (320 - Layout.uiSheetRects[2][2] + 2);
										break;
									case 6:
										this.panelX = 0;
										this.panelY = (short) (320 - Layout.uiSheetRects[2][2]);
										this.hitA = 0;
										break;
									case 7:
										this.hitA = 1;
										this.panelOffsetY = (short) (Layout.uiSheetRects[2][3] >> 1);
										break;
									case 8:
										this.hitA = 2;
										this.panelOffsetY = Layout.uiSheetRects[2][3];
										break;
									case 9:
										this.hitA = -1;
										this.panelOffsetY = (short) (Layout.uiSheetRects[2][3] - 2);
										break;
									case 10:
										this.panelOffsetY = Layout.uiSheetRects[2][3];
										break;
									case 11:
										this.panelOffsetY = (short) (Layout.uiSheetRects[2][3] - 2);
										break;
									case 12:
										this.panelOffsetY = Layout.uiSheetRects[2][3];
										// The road's last frame starts the car animation (bit 16),
										// so the two play one after the other.
										addFlags((short) 16);
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x10) == 16) {
							this.keyRightCode++;
							if (this.keyRightCode >= this.keyStartCode) {
								this.keyRightCode = -1;
								this.animFlags ^= 0x10;
							} else {
								switch (this.keyRightCode) {
									case 0:
										this.focusIndex = -1;
										this.iconX = 320;
										break;
									case 1:
										this.focusIndex = 0;
										for (int slot = 0; slot < this.slotWidths.length; slot++) {
											// Frames 1 to 5 move each bar toward its target width.
											// The target uses the same 999 scale as the fitting
											// code.
											this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 1);
										}
										break;
									case 2:
										this.focusIndex = 1;
										for (int slot = 0; slot < this.slotWidths.length; slot++) {
											this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 2);
										}
										break;
									case 3:
										this.focusIndex = 3;
										for (int slot = 0; slot < this.slotWidths.length; slot++) {
											this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 3);
										}
										break;
									case 4:
										this.focusIndex = 2;
										for (int slot = 0; slot < this.slotWidths.length; slot++) {
											this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 4);
										}
										break;
									case 5:
										this.focusIndex = 1;
										for (int slot = 0; slot < this.slotWidths.length; slot++) {
											this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 5);
										}
										break;
									case 6:
										this.focusIndex = 3;
										break;
									case 7:
										this.focusIndex = 3;
										this.iconX = 315;
										break;
									case 8:
										this.focusIndex = -1;
										// The car settles against the right edge at x = 320 minus
										// its width, jiggling by 2 pixels.
										this.iconX = (short) (320 - this.carImages[this.carIndex].getWidth() - 2);
										break;
									case 9:
										this.iconX = (short) (320 - this.carImages[this.carIndex].getWidth());
										break;
									case 10:
										this.iconX = (short) (320 - this.carImages[this.carIndex].getWidth() - 2);
										break;
									case 11:
										this.iconX = (short) (320 - this.carImages[this.carIndex].getWidth());
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 8) == 8) {
							this.exitIndex++;
							if (this.exitIndex >= this.fadeCount) {
								this.exitIndex = -1;
								this.animFlags ^= 8;
							} else {
								switch (this.exitIndex) {
									case 0:
										this.bottomY = 240;
										this.animIndex2 = 0;
										this.dragDeltaY = 0;
										this.boxX = 320;
										break;
									case 1:
										// The picture rises from y = 240 by a third of its height,
										// then to its full height, and jiggles by 2. The gauge
										// slides in from x = 320 as the gear changes, and its
										// width opens in two halves.
										this.bottomY = (short) (240 - this.numberImages[this.animIndex].getHeight() / 3);
										break;
									case 2:
										this.bottomY = (short) (240 - this.numberImages[this.animIndex].getHeight() + 2);
										this.boxX = (short) (320 - Layout.uiSheetRects[8][2] - Layout.uiSheetRects[12][2]);
										break;
									case 3:
										this.bottomY = (short) (240 - this.numberImages[this.animIndex].getHeight());
										this.boxX = (short) (320 - Layout.uiSheetRects[8][2] - Layout.uiSheetRects[12][2] + 2);
										break;
									case 4:
										this.bottomY = (short) (240 - this.numberImages[this.animIndex].getHeight() + 2);
										break;
									case 5:
										this.bottomY = (short) (240 - this.numberImages[this.animIndex].getHeight());
										this.boxX = (short) (320 - Layout.uiSheetRects[8][2] - Layout.uiSheetRects[12][2] + 2);
										break;
									case 6:
										this.bottomY = (short) (240 - this.numberImages[this.animIndex].getHeight() + 2);
										// The gauge position follows the width of the gear sprite
										// shown: sprites 8 to 11 each give a different offset from
										// x = 320.
										this.boxX = (short) (320 - Layout.uiSheetRects[9][2] - Layout.uiSheetRects[12][2]);
										this.animIndex2 = 1;
										break;
									case 7:
										this.bottomY = (short) (240 - this.numberImages[this.animIndex].getHeight());
										this.boxX = (short) (320 - Layout.uiSheetRects[10][2] - Layout.uiSheetRects[12][2]);
										this.animIndex2 = 2;
										break;
									case 8:
										this.boxX = (short) (320 - Layout.uiSheetRects[11][2] - Layout.uiSheetRects[12][2]);
										this.animIndex2 = 3;
										break;
									case 9:
										this.boxX = (short) (320 - Layout.uiSheetRects[10][2] - Layout.uiSheetRects[12][2]);
										this.animIndex2 = 6;
										break;
									case 10:
										this.boxX = (short) (320 - Layout.uiSheetRects[9][2] - Layout.uiSheetRects[12][2]);
										this.animIndex2 = 5;
										break;
									case 11:
										this.boxX = (short) (320 - Layout.uiSheetRects[8][2] - Layout.uiSheetRects[12][2]);
										this.animIndex2 = 0;
										break;
									case 12:
										// The gauge opens to half the width of its image and then
										// to the full width.
										this.dragDeltaY = (short) (this.digitImages[0].getWidth() >> 1);
										break;
									case 13:
										this.dragDeltaY = (short) this.digitImages[0].getWidth();
										break;
									case 14:
										this.dragDeltaY = (short) this.digitImages[0].getWidth();
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x20) == 32) {
							this.animStepE++;
							if (this.animStepE >= this.animStepLimit) {
								this.animStepE = -1;
								this.animFlags ^= 0x20;
							} else {
								switch (this.animStepE) {
									case 0:
										this.rowCount = 0;
										break;
									case 1:
										this.rowCount = 0;
										break;
									case 2:
										this.rowCount = 0;
										break;
									case 3:
										// The panel holds for three frames, then moves in
										// quarters. For example, a target of 40 gives 10, 20, 30
										// and 40.
										this.rowCount = (byte) (this.barBase / 4);
										break;
									case 4:
										// Integer division rounds down; for example, a target of
										// 10 gives 2, 5, 7 and 10.
										this.rowCount = (byte) ((this.barBase << 1) / 4);
										break;
									case 5:
										this.rowCount = (byte) (this.barBase * 3 / 4);
										break;
									case 6:
										this.rowCount = this.barBase;
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x40) == 64) {
							this.pushStep++;
							if (this.pushStep >= this.dialogCode) {
								this.pushStep = -1;
								this.animFlags ^= 0x40;
							} else {
								switch (this.pushStep) {
									case 0:
										this.bonus2 = (short) -Layout.panelRects[16][3];
										// The banner slides in from the left by its width, then
										// drops from y = 160 toward the top while its phase
										// alternates.
										this.horizonY = 160;
										this.itemCount = 0;
										break;
									case 1:
										this.bonus2 = (short) (-Layout.panelRects[16][3] + 3);
										break;
									case 2:
										this.bonus2 = 0;
										break;
									case 3:
										this.bonus2 = 3;
										break;
									case 4:
										this.bonus2 = 0;
										this.itemCount = 1;
										break;
									case 5:
										this.itemCount = 2;
										break;
									case 6:
										this.itemCount = 1;
										break;
									case 7:
										this.itemCount = 2;
										break;
									case 8:
										this.itemCount = 2;
										this.horizonY = 156;
										break;
									case 9:
										this.horizonY = 2;
										break;
									case 10:
										this.horizonY = 0;
										break;
									case 11:
										this.horizonY = 2;
										break;
									case 12: {
										// preselect the first stage not finished yet
										this.horizonY = 0;
										// If every one of the first 29 stages is done, the
										// preselection stays on 0. checkpointHit must have at
										// least 29 entries.
										this.chosenStage = 0;
										int stage = 0;
										while (true) {
											if (stage >= 29) {
												break;
											}
											if (!this.checkpointHit[stage]) {
												this.chosenStage = (byte) stage;
												break;
											}
											stage++;
										}
										break;
									}
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x80) == 128) {
							this.hoverIndex++;
							if (this.hoverIndex >= this.sparkleCount) {
								this.hoverIndex = -1;
								this.animFlags ^= 0x80;
							} else {
								switch (this.hoverIndex) {
									case 0:
										// The menu offset falls in fifths; for example, a start of
										// 50 gives 50, 40, 30, 20, 10 and 0. The x offset then
										// doubles from 20 up to 160.
										this.barWidth = this.baseBarWidth;
										this.roadEdgeX = 0;
										break;
									case 1:
										this.barWidth = (byte) ((this.baseBarWidth << 2) / 5);
										break;
									case 2:
										this.barWidth = (byte) (this.baseBarWidth * 3 / 5);
										break;
									case 3:
										// Integer division rounds down; for example, a start of 7
										// gives 5, 4, 2, 1 and 0.
										this.barWidth = (byte) ((this.baseBarWidth << 1) / 5);
										break;
									case 4:
										this.barWidth = (byte) (this.baseBarWidth / 5);
										break;
									case 5:
										this.barWidth = 0;
										break;
									case 6:
										this.roadEdgeX = 20;
										break;
									case 7:
										this.roadEdgeX = 40;
										break;
									case 8:
										this.roadEdgeX = 80;
										break;
									case 9:
										this.roadEdgeX = 160;
										this.labelX = 160;
										// The slide's last frame starts a shake, and it opens
										// screen 3 when the selected item's type is 3.
										addFlags((short) 1);
										// menuActions must have an entry for currentSlot when the
										// slide ends.
										if (this.menuActions[this.currentSlot] == 3) {
											openDialog(3, null);
										}
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x100) == 256) {
							this.selectedIndex++;
							if (this.selectedIndex >= this.sparkleLimit) {
								this.selectedIndex = -1;
								this.animFlags ^= 0x100;
							} else {
								switch (this.selectedIndex) {
									case 0:
										// The blink cycles through phases 0 to 3 and then returns
										// to 0.
										this.carSkin = 0;
										break;
									case 1:
										this.carSkin = 1;
										break;
									case 2:
										this.carSkin = 2;
										break;
									case 3:
										this.carSkin = 3;
										break;
									case 4:
										this.carSkin = 0;
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x200) == 512) {
							// reveal the dialog text a few characters at a time
							this.cursorX += 4;
							// The line count follows the share of characters shown. For example,
							// 12 of 40 characters over 5 lines gives 1 line.
							this.crashFrames = (byte) (this.cursorX * this.maxValue / this.animStep);
							boolean done;
							// The reveal stops at animStep, and all lines are shown on the last
							// step.
							if (this.cursorX >= this.animStep) {
								this.cursorX = this.animStep;
								this.crashFrames = this.maxValue;
								done = true;
							} else {
								done = false;
							}
							if (done) {
								this.animFlags ^= 0x200;
							}
						}
						if ((this.animFlags & 0x400) == 1024) {
							// curtain closing or opening between screens
							if (this.draining) {
								this.cellSizeOdd -= 2;
								// Shrinking empties the top bar first, then the bottom bar.
								if (this.cellSizeOdd <= 0) {
									this.cellSizeOdd = 0;
									this.armor -= 2;
									if (this.armor <= 0) {
										this.armor = 0;
									}
								}
								// The width shrinks by 20 per step and is capped at 0.
								this.energy -= 20;
								if (this.energy <= 0) {
									this.energy = 0;
								}
							} else {
								this.cellSizeOdd += 2;
								// The top bar fills before the bottom bar starts to move.
								if (this.cellSizeOdd >= this.cellSize) {
									this.cellSizeOdd = this.cellSize;
									this.armor += 2;
									if (this.armor >= this.cellSize) {
										this.armor = this.cellSize;
									}
								}
								this.energy += 20;
								if (this.energy >= 320) {
									this.energy = 320;
								}
							}
							// The growing direction ends by setting draining. The following
							// run shrinks everything back to zero and then starts the race. Both
							// directions take 16 steps: 320 / 20 for the width, and 8 steps of 2
							// for each bar up to cellSize of 16.
							if (this.draining && this.armor == 0 && this.energy == 0) {
								this.animFlags ^= 0x400;
								enterScreen(Layout.STATE_NEXT_MAP);
								this.draining = false;
							} else if (!this.draining && this.energy == 320) {
								this.animFlags ^= 0x400;
								this.draining = true;
							}
						}
						if ((this.animFlags & 0x800) == 2048) {
							this.introStep++;
							// The comparison is greater-than, so the countdown plays
							// introLength + 1 frames (0 to 30) before it ends.
							if (this.introStep > this.introLength) {
								this.introStep = -1;
								this.animFlags ^= 0x800;
								// The car's round is read from hud before hud.nextRound is called.
								// At hud round 4 the car's speed is set to 50.
								this.cars[0].activeSkill = (byte) (this.hud.skill + 1);
								this.hud.nextRound();
								if (this.hud.skill == 4) {
									this.cars[0].setSpeed(50);
								}
							} else {
								switch (this.introStep) {
									case 0:
										// The countdown drives lastSwipe directly, using only the
										// last two entries of shakeOffsets.
										this.lastSwipe = 2;
										// The countdown opens with a shake and a flash offset of
										// 60. The banner then slides in from x = 320 through 80
										// and -80 to 0.
										this.dialogX = 60;
										this.bonusA = 320;
										break;
									case 1:
										this.lastSwipe = 3;
										this.dialogX = 0;
										break;
									case 2:
										this.lastSwipe = -1;
										break;
									case 3:
										this.bonusA = 80;
										break;
									case 4:
										this.bonusA = -80;
										break;
									case 5:
										this.bonusA = 0;
										break;
									case 6:
										this.lastSwipe = 2;
										break;
									case 7:
										this.lastSwipe = 3;
										break;
									case 8:
										// crashed is set partway through the countdown, not
										// at its end.
										this.crashed = true;
										break;
									case 9:
										this.lastSwipe = 2;
										break;
									case 10:
										this.lastSwipe = 3;
										break;
									case 11:
										this.lastSwipe = -1;
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x1000) == 4096) {
							this.lastLane++;
							boolean done;
							// The flash lasts 11 steps. lastLane is reset to 0 for the next
							// flash.
							if (this.lastLane > 10) {
								this.lastLane = 0;
								done = true;
							} else {
								done = false;
							}
							if (done) {
								this.animFlags ^= 0x1000;
							}
						}
						// When every animation has finished, animation mode ends, and firstFrame
						// is cleared the first time this happens.
						if (this.animFlags == 0) {
							this.dirtyFlags ^= 1;
							if (this.firstFrame) {
								this.firstFrame = !this.firstFrame;
							}
						}
					} else if ((this.dirtyFlags & 2) == 2) {
						// bit 2: the race itself is running
						if (this.titleText != null) {
							this.titleText = null;
						}
						// During the race, descText shows Layout.LABEL_PAUSE and the left text is
						// cleared.
						if (this.descText != Layout.LABEL_PAUSE) {
							this.descText = Layout.LABEL_PAUSE;
						}
						boolean pressed = false;
						// Input bits 0x100 and 0x10 are passed to battle.update as a press. Bit
						// 0x200 goes to handleSoftKey instead.
						if ((this.inputFlags & 0x100) != 256 && (this.inputFlags & 0x10) != 16) {
							if ((this.inputFlags & 0x200) == 512) {
								this.inputFlags = 0;
								this.finishPlace = -1;
								int result;
								// The soft key is handled by battle. A result of 1 ends the race
								// the same way a finish does, and 10 or more starts the curtain
								// with the rest kept in actionArg. Either way, the race is not
								// updated this step.
								if ((result = this.battle.handleSoftKey(this)) == 1) {
									this.dirtyFlags ^= 2;
									// Prize money applies only when the race was the current
									// career level. A zero prize advances score at once and saves.
									if (this.score == this.battle.level) {
										this.cost = Layout.levelPrizes[this.battle.level][1];
										if (this.cost != 0) {
											// The prize is counted out in fifths on screen 20. For
											// example, 230 gives a step of 46.
											this.costStep = this.cost / 5;
											openDialog(20, new StringBuffer().append(Layout.textPrize).append(this.cost).toString());
											break update;
										}
										// With no prize to count, the level is marked as cleared
										// at once.
										this.score++;
										enterScreen(Layout.CAREER);
										saveProgress();
										break update;
									}
									enterScreen(Layout.CAREER);
									break update;
								}
								// The 10 offset separates the curtain results from the small codes
								// handled below.
								if (result >= 10) {
									this.actionArg = (byte) (result - 10);
									// Starting the curtain here also skips the race update for
									// this step.
									addFlags((short) 1024);
									break update;
								}
							}
						} else {
							pressed = true;
						}
						// While stuck, the race is not updated and all input is dropped.
						// cooldown2 counts up from a negative start by 15 per step. A start of
						// -60 reaches 0 after four steps and is cleared on the fifth, when it
						// passes 0.
						if (this.blocked) {
							// blocked is cleared as soon as cooldown2 rises above 0.
							this.cooldown2 += 15;
							if (this.cooldown2 > 0) {
								this.cooldown2 = 0;
								this.blocked = false;
							}
							this.inputFlags = 0;
						} else {
							int result;
							// A result of 10 or more stores result minus 10 and starts the
							// curtain. 1 is a finish, 2 starts a shake, 3 adds battle.prizeCar,
							// and 4 starts the flash. For 0 and other values, only the game-over
							// check follows.
							if ((result = this.battle.update(pressed)) >= 10) {
								this.actionArg = (byte) (result - 10);
								addFlags((short) 1024);
							} else if (result == 1) {
								this.dirtyFlags ^= 2;
								if (this.score == this.battle.level) {
									this.cost = Layout.levelPrizes[this.battle.level][1];
									if (this.cost != 0) {
										this.costStep = this.cost / 5;
										openDialog(20, new StringBuffer().append(Layout.textPrize).append(this.cost).toString());
									} else {
										this.score++;
										enterScreen(Layout.CAREER);
										saveProgress();
									}
								} else {
									enterScreen(Layout.CAREER);
								}
							} else if (result == 2) {
								// Result 2 starts the shake animation during the race.
								addFlags((short) 1);
							} else {
								if (result == 3) {
									// Result 3 adds the car given by battle.prizeCar.
									addOwnedCar((byte) this.battle.prizeCar);
								} else if (result == 4) {
									// Result 4 starts the 11-step flash.
									addFlags((short) 4096);
								} else if (result != 0) {
									this.finishPlace = -1;
								}
								// When battle reports that the dialogue before a race is over, the
								// script bits are wiped and the race's cars are built before the
								// race is started.
								if (this.battle.isOver()) {
									endRace();
									this.dirtyFlags = 0;
									setupCareerRace();
									enterScreen(Layout.STATE_NEXT_ROUND);
								}
								// Input is cleared after every race step that is not interrupted
								// by a curtain or finish result.
								this.inputFlags = 0;
							}
						}
					}
				}
			}
			// While the first animation after entering a screen is running, the fade and the
			// per-screen update wait. Once firstFrame is cleared, they run alongside any later
			// animation. A plain break out of the update block still reaches this point, so a
			// break skips the race step but not the fade, the screen update or the repaint.
			if (this.dirtyFlags == 0 || !this.firstFrame && (this.dirtyFlags & 1) == 1) {
				if (this.screenState == Layout.LOADING) {
					// The fade reaches 100 after 20 steps of 5. blinkPhase alternates between 0 and
					// 1 on each step.
					this.loadProgress += 5;
					this.blinkPhase++;
					this.blinkPhase %= 2;
					// The state switches only once the fade is full and a target is set. Each
					// target state starts its entry animations here through addFlags.
					if (this.loadProgress >= 100 && this.nextState != -1) {
						this.screenState = this.nextState;
						// Entering the main menu starts the menu slide, which may open screen 3 at
						// its end.
						if (this.screenState == Layout.MAIN_MENU) {
							addFlags((short) 128);
						} else if (this.screenState == Layout.CAR_SHOP) {
							addFlags((short) 4);
							addFlags((short) 32);
						} else if (this.screenState == Layout.PARTS_SHOP) {
							addFlags((short) 32);
						} else if (this.screenState == Layout.GARAGE) {
							addFlags((short) 4);
							addFlags((short) 32);
						} else if (this.screenState == Layout.RACE && this.mode2 == 1 && (this.speed == 0 || this.speed == 2)) {
							this.dirtyFlags = 2;
						} else if (this.screenState == Layout.QUICK_RACE_SETUP) {
							// Track select plays the title, picture and stage banner animations
							// together.
							addFlags((short) 2);
							addFlags((short) 8);
							addFlags((short) 64);
						} else if (this.screenState == Layout.CHALLENGES) {
							// The challenge list replays the stage banner, whose last frame
							// preselects the first challenge not yet finished.
							addFlags((short) 64);
						} else if (this.screenState == Layout.RACE_SETUP) {
							addFlags((short) 4);
							addFlags((short) 32);
						} else if (this.screenState == Layout.SPLASH) {
							// The title's idle time before the demo starts here.
							this.startTime2 = System.currentTimeMillis();
						} else if (this.screenState == Layout.DEMO_RACE) {
							// Entering the credits restarts their elapsed time and clock.
							this.elapsed = 0;
							this.startTime2 = 0L;
						} else if (this.screenState == Layout.STATE_NEXT_MAP) {
							// The curtain bit was cleared when the curtain finished shrinking, so
							// the XOR here sets it again. Since draining was reset to false,
							// the curtain now runs in the growing direction over the race.
							this.dirtyFlags |= 2;
							this.dirtyFlags |= 1;
							this.animFlags ^= 0x400;
							this.screenState = Layout.RACE;
						}
						// The player is reset on every state switch made by a fade.
						restartMusic();
					}
					// The clamp keeps the byte from passing 127 and wrapping while a fade keeps
					// running with no next state (nextState is -1).
					if (this.loadProgress >= 100) {
						this.loadProgress = 100;
					}
				} else if (this.screenState == Layout.MAIN_MENU) {
					updateMainMenu();
				} else if (this.screenState == Layout.CAR_SHOP) {
					updateCarShop();
				} else if (this.screenState == Layout.PARTS_SHOP) {
					updatePartsShop();
				} else if (this.screenState == Layout.GARAGE) {
					updateGarage();
				} else if (this.screenState == Layout.RACE) {
					updateRaceScreen();
				} else if (this.screenState == Layout.CAREER) {
					updateCareer();
				} else if (this.screenState == Layout.QUICK_RACE_SETUP) {
					updateQuickRaceSetup();
				} else if (this.screenState == Layout.STORY) {
					updateStory();
				} else if (this.screenState == Layout.CHALLENGES) {
					updateChallenges();
				} else if (this.screenState == Layout.SPLASH) {
					// On the splash screen, any input goes to the main menu. Left alone for 10 s, the
					// title gives way to the demo race, which ends in the main menu too.
					if (this.inputFlags != 0) {
						this.inputFlags = 0;
						enterScreen(Layout.MAIN_MENU);
					} else if (System.currentTimeMillis() - this.startTime2 > 10000L) {
						enterScreen(Layout.DEMO_RACE);
					}
				} else if (this.screenState == Layout.RACE_SETUP) {
					updateRaceSetup();
				} else if (this.screenState == Layout.ENDING) {
					updateEnding();
				} else if (this.screenState == Layout.SOUND_PROMPT) {
					updateSoundPrompt();
				} else if (this.screenState == Layout.DEMO_RACE) {
					updateDemoRace();
				}
			}
		}
		repaint();
		// serviceRepaints blocks until the pending paint has run, so each step is drawn before the
		// next step starts.
		serviceRepaints();
	}

	protected final void paint(Graphics g) {
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setClip(0, 0, 320, 240);
		if (!running2) {
			graphics.setColor(0x0);
			graphics.fillRect(0, 0, 320, 240);
			graphics.setColor(0xffffff);
			// Anchor 20 is TOP|LEFT. The x value centres the text: (320 - width) / 2.
			graphics.drawString("按左软键继续", (320 - font.stringWidth("按左软键继续")) >> 1, 120,
					20);
		} else if (screenState == 0) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 320, 240);
			if (logoImage != null)
				drawImage(graphics, logoImage,
						(320 - logoImage.getWidth()) >> 1,
						(240 - logoImage.getHeight()) >> 1);
			drawText("logo" + logoIndex, graphics, Layout.textColor,
					(320 - font.stringWidth("logo" + logoIndex)) >> 1, 120 - lineHeight);
		} else {
			if (screenState == Layout.LOADING)
				drawLoadingScreen();
			else if (screenState == Layout.MAIN_MENU)
				drawMainMenu();
			else if (screenState == Layout.CAR_SHOP)
				drawCarShop();
			else if (screenState == Layout.PARTS_SHOP)
				drawPartsShop();
			else if (screenState == Layout.GARAGE)
				drawGarage();
			else if (screenState == Layout.RACE)
				drawRace();
			else if (screenState == Layout.CAREER)
				drawCareerMap();
			else if (screenState == Layout.QUICK_RACE_SETUP)
				drawQuickRaceSetup();
			else if (screenState == Layout.STORY)
				drawStory();
			else if (screenState == Layout.CHALLENGES)
				drawChallenges();
			else if (screenState == Layout.SPLASH) {
				if (bgImage != null)
					drawImage(graphics, bgImage, (320 - bgImage.getWidth()) >> 1,
							(240 - bgImage.getHeight()) >> 1);
			} else if (screenState == Layout.RACE_SETUP)
				drawRaceSetup();
			else if (screenState == Layout.ENDING)
				drawEnding();
			else if (screenState == Layout.SOUND_PROMPT) {
				graphics.setColor(0x0);
				graphics.fillRect(0, 0, 320, 240);
				// This draws an outline pass and then the text pass one pixel right and down,
				// which gives a shadowed look.
				drawText(Layout.PROMPT_TEXT, graphics, Layout.textShadowColor,
						(320 - font.stringWidth(Layout.PROMPT_TEXT)) >> 1, 120);
				drawText(Layout.PROMPT_TEXT, graphics, Layout.textColor,
						((320 - font.stringWidth(Layout.PROMPT_TEXT)) >> 1) + 1, 121);
				drawText(Layout.PROMPT_LEFT, graphics, Layout.textShadowColor, 2, 238 - lineHeight);
				drawText(Layout.PROMPT_LEFT, graphics, Layout.textColor, 3,
						239 - lineHeight);
				drawText(Layout.PROMPT_RIGHT, graphics, Layout.textShadowColor,
						318 - charWidth, 238 - lineHeight);
				drawText(Layout.PROMPT_RIGHT, graphics, Layout.textColor,
						319 - charWidth, 239 - lineHeight);
			} else if (screenState == Layout.DEMO_RACE)
				drawRace();
			// Overlays are drawn after the screen in the order grid, background, frame, so a later
			// one covers an earlier one.
			if ((dirtyFlags & 0x4) == 0x4)
				drawDialog();
			if ((dirtyFlags & 0x1) == 0x1)
				drawSkillBanner();
			if ((dirtyFlags & 0x2) == 0x2)
				drawSpeechBox();
		}
		if (!running2) {
			drawImage(g, backBuffer, 0, 0);
		} else {
			// This blacks out the finished screen before the soft-key labels go on top, so only
			// the labels stay visible.
			if (lastLane != 0) {
				graphics.setColor(0x0);
				graphics.fillRect(0, 0, 320, 240);
			}
			if (titleText != null || descText != null) {
				int labelY = 239 - Layout.SOFTKEY_RECTS[0][3];
				int rightX = 320 - Layout.SOFTKEY_RECTS[0][2];
				// Labels are compared by reference, so titleText and descText must hold the exact
				// Consts constants. An equal string from elsewhere draws no label.
				if (titleText == Layout.LABEL_OK) {
					drawRegion(graphics, dialogSheet, Layout.SOFTKEY_RECTS[0][0],
							Layout.SOFTKEY_RECTS[0][1], Layout.SOFTKEY_RECTS[0][2],
							Layout.SOFTKEY_RECTS[0][3], 0, labelY);
				} else if (titleText == Layout.LABEL_YES) {
					drawRegion(graphics, dialogSheet, Layout.SOFTKEY_RECTS[1][0],
							Layout.SOFTKEY_RECTS[1][1], Layout.SOFTKEY_RECTS[1][2],
							Layout.SOFTKEY_RECTS[1][3], 0, labelY);
				}

				if (descText == Layout.LABEL_BACK) {
					drawRegion(graphics, dialogSheet, Layout.SOFTKEY_RECTS[2][0],
							Layout.SOFTKEY_RECTS[2][1], Layout.SOFTKEY_RECTS[2][2],
							Layout.SOFTKEY_RECTS[2][3], rightX, labelY);
				} else if (descText == Layout.LABEL_NO) {
					drawRegion(graphics, dialogSheet, Layout.SOFTKEY_RECTS[3][0],
							Layout.SOFTKEY_RECTS[3][1], Layout.SOFTKEY_RECTS[3][2],
							Layout.SOFTKEY_RECTS[3][3], rightX, labelY);
				} else if (descText == Layout.LABEL_SKIP) {
					drawRegion(graphics, dialogSheet, Layout.SOFTKEY_RECTS[4][0],
							Layout.SOFTKEY_RECTS[4][1], Layout.SOFTKEY_RECTS[4][2],
							Layout.SOFTKEY_RECTS[4][3], rightX, labelY);
				} else if (descText == Layout.LABEL_PAUSE) {
					drawRegion(graphics, dialogSheet, Layout.SOFTKEY_RECTS[5][0],
							Layout.SOFTKEY_RECTS[5][1], Layout.SOFTKEY_RECTS[5][2],
							Layout.SOFTKEY_RECTS[5][3], rightX, labelY);
				}
			}

			byte shake = 0;
			if (lastSwipe != -1) {
				shake = shakeOffsets[lastSwipe];
			}

			// Checkerboard transition. Columns are shown only while col*cellSize < energy, so
			// raising energy reveals the screen from left to right. With cellSize 16 that is up to
			// 21 columns by 16 rows. Cells whose column and row parity differ are clipped to
			// cellSizeOdd; the others are clipped to armor.
			if ((animFlags & 1024) == 1024) {
				g.setColor(0x0);
				g.fillRect(0, 0, 320, 240);

				// checkerboard transition: alternating cells are revealed with two clip sizes
				for (int col = 0; col < 320 / cellSize + 1
						&& col * cellSize < energy; ++col) {
					for (int row = 0; row < 240 / cellSize + 1; ++row) {
						if (col % 2 != row % 2) {
							g.setClip(col * cellSize, row * cellSize,
									cellSizeOdd, cellSizeOdd);
						} else {
							g.setClip(col * cellSize, row * cellSize, armor,
									armor);
						}

						drawImage(g, backBuffer, 0, 0);
					}
				}
			} else {
				// shake is a vertical offset of ±5 taken from shakeOffsets[lastSwipe]. lastSwipe
				// -1 means no offset, and any other value must be 0..3.
				drawImage(g, backBuffer, 0, shake + 0);
			}
		}
	}


	/**
	 * Does nothing unless dirty is set. The old player is closed and released before a new one is
	 * built.
	 */
	private void restartMusic() {
		if (!dirty)
			return;
		if (player != null) {
			player.close();
			player = null;
			System.gc();
		}
		player = new Player();
		player.index = -1;
		player.load(phase, phase);
		player.setLevel(6);
		player.play(-1);
	}
	 //刷新player
	private void stopMusic() {
		if (player != null)
			player.update();
	}
	 //按键上下左右
	protected final void keyPressed(int keyCode) {
		if (keyCode == -6) {
			inputFlags |= 0x100;
		} else if (keyCode == -7) {
			inputFlags |= 0x200;
		} else if (keyCode == -1 || keyCode == 116) {
			inputFlags |= 0x1;
		} else if (keyCode == -2 || keyCode == 98) {
			inputFlags |= 0x2;
		} else if (keyCode == -3 || keyCode == 102) {
			inputFlags |= 0x4;
		} else if (keyCode == -4 || keyCode == 104) {
			inputFlags |= 0x8;
		} else if (keyCode == 114) {
			inputFlags |= 0x20;
		} else if (keyCode == 121) {
			inputFlags |= 0x40;
		} else if (keyCode == -5 || keyCode == 103) {
			inputFlags |= 0x10;
		} else if (keyCode == 109) {
			inputFlags |= 0x80;
		}
	}


	/**
	 * Stores the press position. busy stays true until the pointer is released.
	 */
	protected final void pointerPressed(int x, int y) {
		busy = true;
		offsets[0] = (short) x;
		offsets[1] = (short) y;
	}


	protected final void pointerReleased(int x, int y) {
		busy = false;
	}


	/**
	 * A bit is flipped only while it is set, so a release can clear a bit but never set one.
	 */
	protected final void keyReleased(int keyCode) {
		if (inputFlags == 0)
			return;
		if (keyCode == -6 && (inputFlags & 0x100) == 256)
			inputFlags ^= 0x100;
		else if (keyCode == -7 && (inputFlags & 0x200) == 512)
			inputFlags ^= 0x200;
		else if ((keyCode == -1 || keyCode == 116)
				&& (inputFlags & 0x1) == 1)
			inputFlags ^= 0x1;
		else if ((keyCode == -2 || keyCode == 98)
				&& (inputFlags & 0x2) == 2)
			inputFlags ^= 0x2;
		else if ((keyCode == -3 || keyCode == 102)
				&& (inputFlags & 0x4) == 4)
			inputFlags ^= 0x4;
		else if ((keyCode == -4 || keyCode == 104)
				&& (inputFlags & 0x8) == 8)
			inputFlags ^= 0x8;
		else if (keyCode == 114 && (inputFlags & 0x20) == 32)
			inputFlags ^= 0x20;
		else if (keyCode == 121 && (inputFlags & 0x40) == 64)
			inputFlags ^= 0x40;
		else if ((keyCode == -5 || keyCode == 103)
				&& (inputFlags & 0x10) == 16)
			inputFlags ^= 0x10;
		else if (keyCode == 109 && (inputFlags & 0x80) == 128)
			inputFlags ^= 0x80;
	}
	private void saveHighScores() {
		ByteArrayOutputStream scoreBytes = new ByteArrayOutputStream();
		DataOutputStream scoreOut = new DataOutputStream(scoreBytes);
		try {
			for (int i = 0; i < bestTimes.length; i++)
				for (int j = 0; j < bestTimes[i].length; j++) {
					scoreOut.writeInt(bestTimes[i][j]);
					scoreOut.writeUTF(highScoreNames[i][j]);
				}

			scoreOut.close();
			byte data[] = scoreBytes.toByteArray();
			recordStore = RecordStore.openRecordStore(Layout.SCORE_STORE, true);
			// Only record id 1 is used. It is overwritten when it exists and created otherwise.
			// The store is closed also when the write fails, for example on a full store.
			try {
				if (recordStore.getNumRecords() > 0)
					recordStore.setRecord(1, data, 0, data.length);
				else
					recordStore.addRecord(data, 0, data.length);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception exception1) {
			exception1.printStackTrace();
		}
	}
	 //存储
	private boolean loadProgress() {
		try {
			recordStore = RecordStore.openRecordStore(Layout.SAVE_STORE, true);
			if (recordStore.getNumRecords() > 0) {
				byte[] data = recordStore.getRecord(1);
				DataInputStream dataInputStream = new DataInputStream(
						new ByteArrayInputStream(data));
				exitRequested = dataInputStream.readBoolean();
				for (int i = 0; i < collisionMap.length; i++) {
					for (int j = 0; j < collisionMap[i].length; j++) {
						collisionMap[i][j] = dataInputStream
								.readBoolean();
					}
				}
				for (int i = 0; i < laneBlocked.length; i++) {
					laneBlocked[i] = dataInputStream.readBoolean();
				}
				for (int i = 0; i < checkpointHit.length; i++) {
					checkpointHit[i] = dataInputStream.readBoolean();
				}
				score = dataInputStream.readInt();
				carCount = dataInputStream.readInt();
				// carCount comes from the record, so both arrays are resized here instead of
				// reusing the old ones.
				carEquipment = new byte[carCount][7];
				carIds = new byte[carCount];
				for (int i = 0; i < carCount; i++) {
					for (int j = 0; j < 7; j++) {
						carEquipment[i][j] = dataInputStream.readByte();
					}
				}
				for (int i = 0; i < carCount; i++) {
					carIds[i] = dataInputStream.readByte();
				}
				bonus = dataInputStream.readInt();
				for (int i = 0; i < 8; i++) {
					shadowFlags[i] = dataInputStream.readBoolean();
				}
				for (int i = 0; i < highlightFlags.length; i++) {
					highlightFlags[i] = dataInputStream.readBoolean();
				}
				allDone = dataInputStream.readBoolean();
				recordStore.closeRecordStore();
				return true;
			} else {
				exitRequested = false;
				for (int i = 0; i < collisionMap.length; i++) {
					for (int j = 0; j < collisionMap[i].length; j++) {
						collisionMap[i][j] = false;
					}
				}
				for (int i = 1; i < laneBlocked.length; i++)
					laneBlocked[i] = false;
				// laneBlocked needs at least 17 entries. Writing index 16 would otherwise throw,
				// and that exception is not caught here.
				laneBlocked[0] = true;
				laneBlocked[4] = true;
				laneBlocked[7] = true;
				laneBlocked[10] = true;
				laneBlocked[13] = true;
				laneBlocked[16] = true;
				for (int i = 0; i < checkpointHit.length; i++) {
					checkpointHit[i] = false;
				}
				score = 0;
				bonus = 0;
				carCount = 6;
				carIds = new byte[carCount];
				carIds[0] = 1;
				carIds[1] = 5;
				carIds[2] = 8;
				carIds[3] = 11;
				carIds[4] = 14;
				carIds[5] = 17;
				carEquipment = new byte[carCount][7];
				// -1 marks an empty equipment slot for each of the 7 slots on every starting car.
				for (int i = 0; i < 7; i++) {
					for (int j = 0; j < carCount; j++) {
						carEquipment[j][i] = -1;
					}
				}
				for (int i = 0; i < 8; i++) {
					shadowFlags[i] = false;
				}
				for (int i = 0; i < highlightFlags.length; i++) {
					highlightFlags[i] = false;
				}
				allDone = false;
				recordStore.closeRecordStore();
				return false;
			}
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (InvalidRecordIDException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only a failure gets here, such as a record too short to read: the store opened above is
		// closed all the same.
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The write order here is the save format: one flag, collisionMap, laneBlocked, checkpointHit,
	 * score, carCount, carCount×7 equipment bytes, carCount ids, bonus, 8 shadow flags,
	 * highlightFlags, allDone. loadProgress reads the same sequence, so any change must be made in
	 * both methods at once.
	 */
	private void  saveProgress() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeBoolean(exitRequested);
			for (int i = 0; i < collisionMap.length; i++) {
				for (int j = 0; j < collisionMap[i].length; j++) {
					dos.writeBoolean(collisionMap[i][j]);
				}
			}
			for (int i = 0; i < laneBlocked.length; i++) {
				dos.writeBoolean(laneBlocked[i]);
			}
			for (int i = 0; i < checkpointHit.length; i++) {
				dos.writeBoolean(checkpointHit[i]);
			}
			dos.writeInt(score);
			dos.writeInt(carCount);
			for (int i = 0; i < carCount; i++) {
				for (int j = 0; j < 7; j++) {
					dos.writeByte(carEquipment[i][j]);
				}
			}
			for (int i = 0; i < carCount; i++) {
				dos.writeByte(carIds[i]);
			}
			dos.writeInt(bonus);
			for (int i = 0; i < 8; i++) {
				dos.writeBoolean(shadowFlags[i]);
			}
			for (int i = 0; i < highlightFlags.length; i++) {
				dos.writeBoolean(highlightFlags[i]);
			}
			dos.writeBoolean(allDone);
			dos.close();
			byte[] data = baos.toByteArray();
			recordStore = RecordStore.openRecordStore(Layout.SAVE_STORE,true);
			// The store is closed also when the write fails, for example on a full store.
			try {
				if (recordStore.getNumRecords() > 0)
					recordStore.setRecord(1, data, 0, data.length);
				else {
					recordStore.addRecord(data, 0, data.length);
				}
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

	}

	// draws the text wrapped to the given box, as many lines as fit
	private static void drawWrappedText(String s, Graphics g, int color, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		int charsPerLine = width / charWidth;
		int maxLines = height / (lineHeight + 1);
		int len = s.length();
		int textLines = len % charsPerLine == 0 ? len / charsPerLine : len / charsPerLine + 1;
		g.setColor(color);
		for (int j = 0; j < maxLines && j < textLines; j++) {
			drawSubstring(s, g, j * charsPerLine, (j == textLines - 1 ? len - j * charsPerLine : charsPerLine), x, y);
			y += lineHeight + 1;
		}
		g.setClip(0, 0, 320, 240);
	}


	// draws the whole text wrapped to the given width and returns the height used
	private static short drawTextBlock(String s, Graphics g, int inkColor, int textLeft, int lineTop,
			int wrapWidth) {
		int str_len = s.length();
		int lineChars = 0;
		int linesDrawn = 0;
		lineChars = wrapWidth / charWidth;
		g.setColor(inkColor);
		for (int i = 0; i < str_len; i += lineChars) {
			drawSubstring(s, g, i, (i + lineChars < str_len ? lineChars : str_len - i), textLeft, lineTop);
			lineTop += lineHeight + 1;
			linesDrawn++;
		}
		return (short) (linesDrawn * (lineHeight + 1));
	}

	/**
	 * Drops every loaded image and table in batches, with gc between them. reloadResources runs
	 * only after all the references are cleared.
	 */
	private void releaseResources() {
		cars = null; map = null;
		System.gc();
		for (int i = 0; i < effectImages.length; i++) {
			effectImages[i] = null;
			effectClips[i] = null;
			animData[i] = null;
		}
		borderImage2 = null;
		carData = null;
		layoutTable = null;
		arrowImage3 = null;
		bgImage = null;
		menuBackground = null;
		menuFrame = null;
		logoImage = null;
		menuSheet = null;
		backgroundImage4 = null;
		flashImage = null;
		buttonImage = null;
		bgImage2 = null;
		arrowImage4 = null;
		cursorImage = null;
		arrowImage = null;
		borderImage = null;
		gaugeBarImage = null;
		backgroundImage = null;
		gem = null;
		progressImage = null;
		actorImage = null;
		auraImage = null;
		caredgeImage = null;
		carswerveImage = null;
		badImage = null;
		carfountImage = null;
		dividerImage = null;
		gaugeImage = null;
		brakeImage = null;
		System.gc();
		for(int i = 0; i < digitImages.length; i++)
			digitImages[i] = null;
		for(int i = 0; i < effectImages.length; i++)
			effectImages[i] = null;
		for(int i = 0; i < checkImages.length; i++)
			checkImages[i] = null;
		
		if (numberImages != null) 
			for (int i = 0; i < numberImages.length; i++)
				numberImages[i] = null;
		for (int i = 0; i < buttonImages.length; i++)
			buttonImages[i] = null;
		for(int i = 0; i < buttonImages2.length; i++)
			buttonImages2[i] = null;
		clipImage = null;
		System.gc();
		cardImage = null;
		if(carImages != null) {
			for(int i = 0; i < carImages.length; i++)
				carImages[i] = null;
			carImages = null;
		}
		System.gc();
		for(int i = 0; i < barImages.length; i++)
			barImages[i] = null;
		if(bonusImages != null) {
			for(int t = 0; t < bonusImages.length; t++)
				bonusImages[t] = null;
			bonusImages = null;
		}
		panelImage = null;
		dialogImage = null;
		imgButton = null;
		System.gc();
		chooseEnemyImage = null;
		selectEnemyImage = null;
		iconBar = null;
		imgFinish = null;
		System.gc();
		iconSheet = null;
		frameImage = null;
		imgRoad = null;
		rectImage = null;
		for(int i = 0; i < barImages2.length; i++)
			barImages2[i] = null;
		panelImage2 = null;
		cornerLeftImage = null;
		System.gc();
		arrowImage2 = null;
		for(int i = 0; i < borderImages.length; i++)
			borderImages[i] = null;
		arkImage = null;
		barSheet = null;
		heart = null;
		aimImage = null;
		for(int i = 0; i < carImages2.length; i++)
			carImages2[i] = null;
		carImage = null;
		carData = null;
		layoutTable = null;
		effectImage2 = null;
		System.gc();
		updateFrame();
	}

	/**
	 * Digits are drawn right to left, each ending 11 px left of the previous one, so x is the
	 * right edge. Glyphs sit every 12 px in bgImage2. For example, 305 at x=100 draws '5' at 89,
	 * '0' at 78 and '3' at 67, with '3' taken from source x 36.
	 */
	private void drawNumber(Graphics g, int x, int y, int shownNumber) {
		String digit_s = shownNumber + "";
		char digit_c[] = digit_s.toCharArray();
		for (int i = digit_c.length - 1; i >= 0; i--) {
			x -= 11;
			drawRegion(g, bgImage2, 12 * (digit_c[i] - '0'), 0, 11,
					bgImage2.getHeight(), x, y);
		}
	}

	/**
	 * The value is drawn right-aligned: the last digit sits at x and each earlier digit 7 pixels
	 * further left. It must be non-negative, since a '-' would index below the digit table.
	 */
	private void drawMoneyNumber(Graphics graphics, int x, int y, int value) {
		char[] str = new StringBuffer().append("").append(value).toString().toCharArray();

		for(int i = str.length - 1; i >= 0; --i) {
			// Subtracting 48 turns '0'..'9' into 0..9.
			drawRegion(graphics, buttonImage, Layout.smallDigits[str[i] - 48][0], Layout.smallDigits[str[i] - 48][1],
					Layout.smallDigits[str[i] - 48][2], Layout.smallDigits[str[i] - 48][3], x, y);
			x -= 7;
		}

	}

	/**
	 * -1 draws one dash from dashRects[9]. Other values are right-aligned in 13-pixel steps, so
	 * 305 puts 5 at x, 0 at x - 13 and 3 at x - 26.
	 */
	private void drawScoreOrDash(Graphics graphics, int x, int y, int value) {
		if(value == -1) {
			drawRegion(graphics, backgroundImage4, Layout.hudFrames[9][0], Layout.hudFrames[9][1],
					Layout.hudFrames[9][2], Layout.hudFrames[9][3], x, y);
		} else {
			char[] str = new StringBuffer().append("").append(value).toString().toCharArray();

			for(int i = str.length - 1; i >= 0; --i) {
				drawRegion(graphics, backgroundImage4, Layout.largeDigits[str[i] - 48][0], Layout.largeDigits[str[i] - 48][1],
						Layout.largeDigits[str[i] - 48][2], Layout.largeDigits[str[i] - 48][3], x, y);
				x -= 13;
			}

		}
	}

	/**
	 * Finished cars keep their ranks. Unfinished ones are ranked after them by how far along the
	 * map they are.
	 */
	private void assignRanks() {
		byte rank = 1;

		for(int index = 0; index < this.cars.length; ++index) {
			if(this.cars[index].finished) {
				// With 4 cars and 1 finished, unfinished ranks start at 2 and run to 4.
				++rank;
			} else {
				// An unfinished car that the scan never meets keeps rank 0.
				this.cars[index].rank = 0;
			}
		}

		// Scanning from the highest row and column down gives the lowest rank to the car furthest
		// along. Cars on the same cell rank by array index.
		for(int row = Scene.difficulty; row >= 0; --row) {
			for(int col = this.map.trackLength(); col >= 0; --col) {
				for(int j = 0; j < this.cars.length; ++j) {
					if(this.cars[j].getLap() == row && this.cars[j].trackIndex == col && !this.cars[j].finished) {
						this.cars[j].rank = rank;
						// The scan stops once every rank up to the car count is handed out.
						if(++rank > this.cars.length) {
							return;
						}
					}
				}
			}
		}

	}

	/**
	 * n is signed: negative spends and positive earns. A spend is refused only if the balance
	 * would drop below zero, so with 50 held n = -80 fails and n = -50 leaves 0.
	 */
	public final boolean addMoney(int moneyDelta) {
		if(bonus < -moneyDelta) {
			return false;
		} else {
			bonus += moneyDelta;
			// The balance is capped at eight digits.
			if(bonus > 99999999) {
				bonus = 99999999;
			}

			return true;
		}

	}

	/**
	 * Counting first and filling second sizes carOrder exactly. It lists unlocked cars with
	 * positive cost in index order and is empty when none qualify.
	 */
	private void initShopCars() {
		int count = 0;

		int index;
		for(index = 0; index < Layout.carPrices.length; ++index) {
			if(Layout.carPrices[index] > 0 && Layout.carUnlocked[index]) {
				++count;
			}
		}

		carOrder = new byte[count];
		int nextSlot = 0;

		for(index = 0; index < Layout.carPrices.length; ++index) {
			if(Layout.carPrices[index] > 0 && Layout.carUnlocked[index]) {
				carOrder[nextSlot] = (byte)index;
				++nextSlot;
			}
		}

	}

	/**
	 * Returns the first roster group that contains the car; a second matching
	 * group is kept in portraitGroup.
	 */
	private int findCarClass(int car) {
		// portraitGroup is cleared on every call; with three or more matches it holds the last
		// one.
		anyCategory = -1;
		int result = -1;

		for(int i = 0; i < Layout.rosterGroups.length; ++i) {
			for(int j = 0; j < Layout.rosterGroups[i].length; ++j) {
				if(car == Layout.rosterGroups[i][j]) {
					if(result != -1) {
						anyCategory = (byte)i;
					} else {
						result = i;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Draws a row of 16x16 tiles taken from a 15-column sheet, left to right;
	 * each tile advances x by 14 - spacing.
	 */
	private void drawTiles(Graphics graphics, int firstTileIndex, int x, int y, int spacing) {
		for(int i = 0; i < Layout.nameTiles[firstTileIndex].length; ++i) {
			// Tile 17 sits at column 2, row 1, which is source (32, 16).
			int col = Layout.nameTiles[firstTileIndex][i] % 15;
			int row = Layout.nameTiles[firstTileIndex][i] / 15;
			drawRegion(graphics, iconBar, (col << 4), (row << 4), 16, 16, (x), (y));
			// With spacing 0, neighbouring 16-pixel tiles overlap by 2 pixels.
			x += 14 - spacing;
		}

	}

	/**
	 * Build barTarget = base attributes of the car plus the equipped items' effects.
	 */
	private void applyCarStats(int garageSlot) {
		int i;
		int j;
		// carIds are 1-based, so the base row is the id minus one.
		for(i = 0; i < barTarget.length; ++i) {
			this.barTarget[i] = Layout.CAR_STATS[this.carIds[garageSlot] - 1][i];
		}

		for(i = 0; i < this.carEquipment[garageSlot].length; ++i) {
			// -1 marks an empty equipment slot.
			if(this.carEquipment[garageSlot][i] != -1) {
				// effectSteps rows are (stat index, delta) pairs, so a pair 2, 5 adds 5 to
				// barTarget[2].
				for(j = 0; j < Layout.partStats[i][this.carEquipment[garageSlot][i]].length; j += 2) {
					this.barTarget[Layout.partStats[i][this.carEquipment[garageSlot][i]][j]] +=
							Layout.partStats[i][this.carEquipment[garageSlot][i]][j + 1];
				}
			}
		}

	}

	/**
	 * Slot 0 is the player's car whose id equals playerCarId. Slots 1 to gates come from row gates - 1 of
	 * rosterTable. If playerCarId is not among carIds, cars[0] stays null.
	 */
	private void setupTaskRace(int opponentCount, int playerCarId) {
		this.cars = null;
		raceOrder = new byte[opponentCount + 1];

		int i;
		for(i = 0; i < this.raceOrder.length; ++i) {
			this.raceOrder[i] = -1;
		}

		highScores = new int[opponentCount + 1];
		this.cars = new Car[opponentCount + 1];

		for(i = 0; i < this.carCount; ++i) {
			if(this.carIds[i] == playerCarId) {
				this.cars[0] = new Car((byte)(this.carIds[i] - 1), true, this.carEquipment[i], this, (byte)
						(this.carIds[i] - 1));
				loadCarSprite(playerCarId);
				break;
			}
		}

		for(i = 1; i < this.cars.length; ++i) {
			// Roster ids of 24 and above all share car type 24 and head image 8.png.
			if(Layout.rosterTable[opponentCount - 1][i - 1] >= 24) {
				// Opponents get partPresets[2] only when there are more than five of them.
				this.cars[i] = new Car((byte)24, false, opponentCount > 5 ? Layout.partPresets[2] : null, this,
						Layout.rosterTable[opponentCount - 1][i - 1]);
				if(bonusImages != null) {
					bonusImages[i] = loadImage("/res/headimg/8.png");
				}

				loadCarSprite(24);
			} else {
				this.cars[i] = new Car(Layout.rosterTable[opponentCount - 1][i - 1], false, opponentCount > 5 ?
						Layout.partPresets[2] : null, this, Layout.rosterTable[opponentCount - 1][i - 1]);
				if(bonusImages != null) {
					bonusImages[i] = loadImage(new StringBuffer().append("/res/headimg/")
							.append(this.findCarClass(Layout.rosterTable[opponentCount - 1][i - 1] + 1) + 1).append(".png")
							.toString());
				}

				loadCarSprite(Layout.rosterTable[opponentCount - 1][i - 1] + 1);
			}
		}

	}

	private void setupFreeRace(int rivalCount, int userCarId) {
		this.cars = null;
		raceOrder = new byte[rivalCount + 1];

		int i;
		for(i = 0; i < this.raceOrder.length; ++i) {
			this.raceOrder[i] = -1;
		}

		highScores = new int[rivalCount + 1];

		int index;
		// indexOrder is static and shared, so it is reset to identity before every shuffle.
		for(i = 0; i < indexOrder.length; ++i) {
			indexOrder[i] = i;
		}

		// shuffle the first `gates` roster groups
		for(i = 0; i < rivalCount; ++i) {
			index = random(i, rivalCount);
			int n = indexOrder[i];
			indexOrder[i] = indexOrder[index];
			indexOrder[index] = n;
		}

		this.cars = new Car[rivalCount + 1];

		for(i = 0; i < this.carCount; ++i) {
			if(this.carIds[i] == userCarId) {
				this.cars[0] = new Car((byte)(this.carIds[i] - 1), true, this.carEquipment[i], this, (byte)
						(this.carIds[i] - 1));
				loadCarSprite(userCarId);
				break;
			}
		}

		i = 0;

		for(index = 1; index < this.cars.length; ++index) {
			// The group equal to newValue is skipped once per slot, so no opponent comes from it.
			// Because of the skip this can read indexOrder[gates], so gates must be at most 7.
			if(indexOrder[i] == animIndex) {
				++i;
			}

			// Group 7 stands for car type 24 with id 26 and head image 8.png instead of a roster
			// pick.
			if(indexOrder[i] == 7) {
				this.cars[index] = new Car((byte)24, false, null, this, (byte)26);
				// headImages is written here without a null check, so it must already be
				// allocated.
				bonusImages[index] = loadImage("/res/headimg/8.png");
				loadCarSprite(24);
				++i;
			} else {
				int candIndex = random(0, Layout.rosterGroups[indexOrder[i]].length);
				this.cars[index] = new Car((byte)(Layout.rosterGroups[indexOrder[i]][candIndex] - 1), false, null, this,
						(byte)(Layout.rosterGroups[indexOrder[i]][candIndex] - 1));
				bonusImages[index] = loadImage(new StringBuffer().append("/res/headimg/")
						.append(indexOrder[i] + 1).append(".png").toString());
				loadCarSprite(Layout.rosterGroups[indexOrder[i]][candIndex]);
				++i;
			}
		}

	}

	/**
	 * Slot 0 is built from the level's slot value, with one opponent per entry of getCarList.
	 */
	private void setupCareerRace() {
		this.bonusImages = null;
		this.cars = null;
		int carTotal = 1;
		int[] opponentIds = this.battle.getCarList(this.levelCount);
		// In mode 5 the list is ignored, and a null list also leaves only the player's car. In
		// both cases the opponent loop below does not run.
		if(this.battle.getMode() != 5) {
			carTotal += opponentIds == null ? 0 : opponentIds.length;
		}

		raceOrder = new byte[carTotal];
		highScores = new int[carTotal];
		this.bonusImages = new Image[carTotal];

		int i;
		for(i = 0; i < this.raceOrder.length; ++i) {
			this.raceOrder[i] = -1;
		}

		this.cars = new Car[carTotal];
		// Slot 0 means the player's chosen car with its equipment. Slots 2 and 3 use a fixed car
		// with head 1 and skill s1, and any other value uses head 2 and skill s2. Slot values
		// above 24 become car type 24 with image 25.
		if(this.battle.getSlot(this.levelCount) == 0) {
			this.cars[0] = new Car((byte)(this.carIds[this.carIndex2] - 1), true, this.carEquipment[this.carIndex2],
					this, (byte)(this.carIds[this.carIndex2] - 1));
			this.bonusImages[0] = loadImage("/res/headimg/1.png");
			this.gem = loadImage("/res/tooleffect/skill/s1.png");
			this.loadCarSprite(this.carIds[this.carIndex2]);
		} else if(this.battle.getSlot(this.levelCount) == 2 || this.battle.getSlot(this.levelCount) == 3) {
			this.cars[0] = new Car((byte)(this.battle.getSlot(this.levelCount) > 24 ? 24 :
					(this.battle.getSlot(this.levelCount) - 1)), true, null, this, (byte)
					(this.battle.getSlot(this.levelCount) - 1));
			this.bonusImages[0] = loadImage("/res/headimg/1.png");
			this.gem = loadImage("/res/tooleffect/skill/s1.png");
			this.loadCarSprite(this.battle.getSlot(this.levelCount) > 24 ? 25 :
					this.battle.getSlot(this.levelCount));
		} else {
			this.cars[0] = new Car((byte)(this.battle.getSlot(this.levelCount) > 24 ? 24 :
					(this.battle.getSlot(this.levelCount) - 1)), true, null, this, (byte)
					(this.battle.getSlot(this.levelCount) - 1));
			this.gem = loadImage("/res/tooleffect/skill/s2.png");
			this.bonusImages[0] = loadImage("/res/headimg/2.png");
			this.loadCarSprite(this.battle.getSlot(this.levelCount) > 24 ? 25 :
					this.battle.getSlot(this.levelCount));
		}

		byte[] opponentPalette = null;
		// On these stages only the first opponent gets palette 2; it is cleared for later
		// opponents.
		if(this.curStage == 0 || this.curStage == 3 || this.curStage == 5 || this.curStage == 7 || this.curStage == 10) {
			opponentPalette = Layout.partPresets[2];
		}

		for(i = 1; i < this.cars.length; ++i) {
			if(i > 1) {
				opponentPalette = null;
			}

			int carId;
			// List ids are 1-based. Those above 29 map through rivalCarTypes, 25 to 29 share type
			// 24, and the rest drop by one, so id 12 gives type 11.
			if(opponentIds[i - 1] > 29) {
				carId = Layout.rivalCarTypes[opponentIds[i - 1] - 30];
			} else if(opponentIds[i - 1] > 24) {
				carId = 24;
			} else {
				carId = opponentIds[i - 1] - 1;
			}

			this.cars[i] = new Car((byte)carId, false, opponentPalette, this, (byte)(opponentIds[i - 1] - 1));
			int rosterGroup = this.findCarClass(opponentIds[i - 1]);
			// An id in no roster group gets head 3 if it is 26 and head 8 otherwise.
			if(rosterGroup == -1) {
				if(opponentIds[i - 1] == 26) {
					this.bonusImages[i] = loadImage("/res/headimg/3.png");
				} else {
					this.bonusImages[i] = loadImage("/res/headimg/8.png");
				}
			} else {
				this.bonusImages[i] = loadImage(new StringBuffer().append("/res/headimg/")
						.append(rosterGroup + 1).append(".png").toString());
			}

			this.loadCarSprite(carId + 1);
		}

		// prepare() runs from the last car to the first, the same order resetRace uses.
		for(i = this.cars.length - 1; i >= 0; --i) {
			this.cars[i].prepare();
		}

		this.layoutStartGrid();
		this.map.setCar(this.cars[0]);
		this.map.initTargets(true);
	}

	/**
	 * rectTable[system] holds 5-byte records: part index into carData, x offset, y offset, a
	 * fourth byte not read here, and flip type.
	 */
	public final void drawSkillAura(int x, int y, int system, boolean mirrored) {
		byte maxPartX = -1;
		int frameWidth = 0;
		if(layoutTable == null) return;

		// width of the right-most part, used to center the whole frame
		for(int i = 0; i < layoutTable[system].length; i += 5) {
			// Finds the part with the greatest x offset. That offset plus its width is the frame
			// width, which centres the frame: offset 30 and width 20 give 50, so drawing starts at
			// x - 25.
			if(maxPartX < layoutTable[system][i + 1]) {
				frameWidth = layoutTable[system][i + 1] + carData[layoutTable[system][i]][2];
				maxPartX = layoutTable[system][i + 1];
			}
		}

		for(int i1 = 0; i1 < layoutTable[system].length; i1 += 5) {
			byte type = layoutTable[system][i1 + 4];
			// carData bytes are stored signed, so 256 is added to negatives to read source
			// coordinates as 0..255. Unmirrored parts hang above y by their height, and mirrored
			// ones hang from y. Flip type 1 passes transform 2 and type 2 passes 1.
			drawRegion(graphics, imgRoad,
					(carData[layoutTable[system][i1]][0] < 0 ? carData[layoutTable[system][i1]][0] + 256
							: (int) carData[layoutTable[system][i1]][0]),
					(carData[layoutTable[system][i1]][1] < 0 ? carData[layoutTable[system][i1]][1] + 256
							: (int) carData[layoutTable[system][i1]][1]),
					(carData[layoutTable[system][i1]][2] < 0 ? carData[layoutTable[system][i1]][2] + 256
							: (int) carData[layoutTable[system][i1]][2]),
					(carData[layoutTable[system][i1]][3] < 0 ? carData[layoutTable[system][i1]][3] + 256
							: (int) carData[layoutTable[system][i1]][3]),
					x + layoutTable[system][i1 + 1] - (frameWidth >> 1),
					(y
							+ layoutTable[system][i1 + 2]
							- (mirrored ? (byte) 0 : carData[layoutTable[system][i1]][3])),
					(type == 1 ? 2 : type == 2 ? 1 : 0));
		}
	}

	/**
	 * The mark is drawn twice, mirrored about x. The left copy uses transform 2 and ends
	 * sideMarks[n][4] pixels left of x - 4, and the right copy starts that far right of x + 4.
	 */
	public final void drawSideMarker(int x, int y, int n) {
		if(this.imgRoad == null) {
			return;
		}

		x -= 4;
		drawRegion(graphics, imgRoad, Layout.sideMarks[n][0], Layout.sideMarks[n][1], Layout.sideMarks[n][2], Layout.sideMarks[n][3], x - Layout.sideMarks[n][4] - Layout.sideMarks[n][2], y + Layout.sideMarks[n][5], 2);
		x += 8;
		drawRegion(graphics, imgRoad, Layout.sideMarks[n][0], Layout.sideMarks[n][1], Layout.sideMarks[n][2], Layout.sideMarks[n][3], x + Layout.sideMarks[n][4], y + Layout.sideMarks[n][5]);
	}

	public final void drawItemEffect(int x, int y, int n, int tile, int index) {
		// Each record is four bytes: sprite index into carSprites[n], x offset, y offset and a
		// flip flag, where 1 passes transform 2.
		for(int i = 0; i < this.animData[n][tile][index].length; i += 4) {
			// Every nonzero stored y byte becomes its unsigned value minus 256, so parts sit 1 to
			// 255 pixels above y and only 0 stays level. A stored 200 gives -56 and a stored 100
			// gives -156.
			drawRegion(graphics, effectImages[n],
					this.effectClips[n][this.animData[n][tile][index][i]][0],
					this.effectClips[n][this.animData[n][tile][index][i]][1],
					this.effectClips[n][this.animData[n][tile][index][i]][2],
					this.effectClips[n][this.animData[n][tile][index][i]][3],
			(x + this.animData[n][tile][index][i + 1]),
					(y + (this.animData[n][tile][index][i + 2] > 0 ? this.animData[n][tile][index][i + 2] - 256
							: (int) this.animData[n][tile][index][i + 2])), this.animData[n][tile][index][i + 3] == 1 ?
							2 : 0);
		}

	}

	/**
	 * The sprite is centred horizontally on ox, with its top at oy.
	 */
	public final void drawPointer(int ox, int oy, int n, int index) {
		drawRegion(graphics, effectImages[3],
				this.effectClips[3][index][0],
				this.effectClips[3][index][1],
				this.effectClips[3][index][2],
				this.effectClips[3][index][3],
		((ox - (this.effectClips[3][index][2] / 2))), (oy));
	}

	/**
	 * gateLampRects holds four left/right pairs per m. The left rect is at m*8 + l*2, so m 1 and l 2
	 * give 12, and the right one is at 13. The left lamp is centred on x and ends at y; the right
	 * one starts at y.
	 */
	public final void drawLeftLamp(int x, int y, int l, int m) {
		drawRegion(graphics, borderImage2, Layout.gateLampRects[(m << 3) + ((l << 1))][0], Layout.gateLampRects[(m << 3) + ((l << 1))][1],  Layout.gateLampRects[(m << 3) + ((l << 1))][2], Layout.gateLampRects[(m << 3) + ((l << 1))][3],
				( x - (Layout.gateLampRects[(m << 3) + ((l << 1))][2] / 2)),
				( y - Layout.gateLampRects[(m << 3) + ((l << 1))][3]));
	}

	public final void drawRightLamp(int x, int y, int l, int m) {
		drawRegion(graphics, borderImage2, Layout.gateLampRects[(m << 3) + ((l << 1) + 1)][0], Layout.gateLampRects[(m << 3) + ((l << 1) + 1)][1],
				Layout.gateLampRects[(m << 3) + ((l << 1) + 1)][2], Layout.gateLampRects[(m << 3) + ((l << 1) + 1)][3],
				(x - (Layout.gateLampRects[(m << 3) + ((l << 1) + 1)][2] / 2)), y);
	}

	/**
	 * Sets the 0x80 lane flag on every other car whose first attribute is zero.
	 */
	public final void lockOtherCars(Car except) {
		// OR keeps the other lane bits, so repeated calls change nothing further. except is
		// matched by reference.
		for(int i = 0; i < cars.length; ++i) {
			if(this.cars[i] != except && this.cars[i].effectTimers[0] == 0) {
				this.cars[i].lane |= 0x80;
			}
		}

	}

	public final void launchPlayerCar() {
		this.cars[0].launch();
	}

	/**
	 * Picks a steering action from the car's offset, then gives each car close
	 * in rank to the lead car its gap to it.
	 */
	private void steerCar(int index) {
		// A nonzero attributes[3] swaps the turn actions, so an offset below -20 gives 2 instead
		// of 4. Within ±20 the action is always 1.
		if(this.cars[index].effectTimers[3] != 0 && this.cars[index].getX() < -20) {
			this.cars[index].setControl((byte)2);
		} else if(this.cars[index].effectTimers[3] != 0 && this.cars[index].getX() > 20) {
			this.cars[index].setControl((byte)4);
		} else if(this.cars[index].getX() < -20) {
			this.cars[index].setControl((byte)4);
		} else if(this.cars[index].getX() > 20) {
			this.cars[index].setControl((byte)2);
		} else {
			this.cars[index].setControl((byte)1);
		}

		for(int k = 1; k < this.cars.length; ++k) {
			// The gap flattens rows into columns. With laneCount 10, a car at row 3, column 4
			// against the lead at row 2, column 7 gives 10 - 3 = 7. Cars more than 2 ranks from
			// the lead get 0.
			int gap = (this.cars[k].getLap() - this.cars[0].getLap()) * this.map.trackLength() + this.cars[k].trackIndex
					- this.cars[0].trackIndex;
			if(mag(this.cars[k].rank - this.cars[0].rank) < 3) {
				this.cars[k].setDistance(gap);
			} else {
				this.cars[k].setDistance(0);
			}
		}

	}

	/**
	 * Applies the car's queued skill; targeting skills look for cars 3 to 19
	 * columns ahead.
	 */
	private void applyCarSkill(int index) {
		int k;
		// A car at speed 100 while screenState is still finalLevel is switched to state 4 and
		// advanced, and its queued skill is not applied on this call.
		if(this.cars[index].getEnergy() == 100 && this.screenState == Layout.RACE) {
			this.cars[index].setState((byte)4);
			this.cars[index].releaseEnergy();
		} else {
			// -1 means no skill is queued.
			if(this.cars[index].items[1][0] == -1) {
				return;
			}

			switch(this.cars[index].items[1][0]) {
				case 0:
				case 1:
				case 2:
				case 7:
					this.cars[index].attack(null);
					break;
				case 3:
					// Bit 2 of flags blocks this skill before any target is chosen.
					if((this.cars[index].stateFlags & 2) == 2) {
						return;
					}

					// No break follows a match, so the last follow() call wins. With k counting
					// down from 19 to 3, the target ends up as the nearest car ahead, and within
					// that column the one with the highest index.
					for(k = 19; k > 2; --k) {
						for(int j = 0; j < this.cars.length; ++j) {
							if(this.cars[j].trackIndex == this.map.wrapIndex(k + this.cars[index].trackIndex)) {
								this.cars[index].attack(this.cars[j]);
							}
						}
					}
					break;
				case 4:
					// This is the same nearest-wins search as skill 3, without the flag guard.
					for(k = 19; k > 2; --k) {
						for(int j = 0; j < this.cars.length; ++j) {
							if(this.cars[j].trackIndex == this.map.wrapIndex(k + this.cars[index].trackIndex)) {
								this.cars[index].attack(this.cars[j]);
							}
						}
					}
					break;
				case 5:
					for(k = 19; k > 2; --k) {
						for(int j = 0; j < this.cars.length; ++j) {
							if(this.cars[j].trackIndex == this.map.wrapIndex(k + this.cars[index].trackIndex)) {
								this.cars[index].attack(this.cars[j]);
							}
						}
					}
					break;
				case 6:
					for(k = 19; k > 2; --k) {
						for(int j = 0; j < this.cars.length; ++j) {
							if(this.cars[j].trackIndex == this.map.wrapIndex(k + this.cars[index].trackIndex)) {
								this.cars[index].attack(this.cars[j]);
							}
						}
					}
			}
			return;
		}

	}

	/**
	 * id is 1-based. Ids 24 to 28 share car_25.png, and ids above 28 map through rivalCarTypes.
	 * Each file is loaded once and cached, so id 26 loads car_25.png into carImages[24].
	 */
	private void loadCarSprite(int id) {
		if(id > 28) {
			id = Layout.rivalCarTypes[id - 28] + 1;
		} else if(id > 23) {
			id = 25;
		}

		if(this.carImages2[id - 1] == null) {
			this.carImages2[id - 1] = loadImage("/res/car_" + id + ".png");
		}

	}

	/**
	 * Here id is 0-based, and every id from 24 up reads the shared entry 24.
	 */
	private Image getCarImage(int id) {
		return this.carImages2[(id < 24 ? id : 24)];
	}

	/**
	 * An entry fills the first free slot and is dropped when none is left.
	 */
	public final void recordFinish(byte finisher, int finishTime) {
		for(int i = 0; i < this.raceOrder.length; ++i) {
			if(this.raceOrder[i] == -1) {
				this.raceOrder[i] = finisher;
				this.highScores[i] = finishTime;
				break;
			}
		}

	}

	/**
	 * Inserts the unfinished cars into raceOrder after the finished ones,
	 * kept sorted by their rank key.
	 */
	public final void sortRaceOrder() {
		// find first empty slot in raceOrder
		int start = this.raceOrder.length - 1;

		// If no slot is free, start stays at the last index.
		for(int k = 0; k < this.raceOrder.length; ++k) {
			if(this.raceOrder[k] == -1) {
				start = k;
				break;
			}
		}

		// insertion-sort unfinished cars
		for(int car = 0; car < this.cars.length; ++car) {
			if(!this.cars[car].finished) {
				int key = this.cars[car].rankKey();

				// Entries before start are finished cars and never move.
				for(int j = start; j < this.highScores.length; ++j) {
					if(this.raceOrder[j] == -1) {
						this.highScores[j] = key;
						this.raceOrder[j] = (byte)car;
						break;
					}

					// Strict > places a car after earlier cars with the same key.
					if(this.highScores[j] > key) {
						int prevTime = this.highScores[j];
						this.highScores[j] = key;
						byte prevIndex = this.raceOrder[j];
						this.raceOrder[j] = (byte)car;

						// Displaced entries shift right until one lands in the first free slot.
						for(int m = j + 1; m < this.highScores.length; ++m) {
							if(this.raceOrder[m] == -1) {
								this.highScores[m] = prevTime;
								this.raceOrder[m] = prevIndex;
								break;
							}

							int tmp = this.highScores[m];
							this.highScores[m] = prevTime;
							prevTime = tmp;
							byte tmpIdx = this.raceOrder[m];
							this.raceOrder[m] = prevIndex;
							prevIndex = tmpIdx;
						}
						break;
					}
				}
			}
		}

		// in mode 1 with four cars, move car 1 to the front unless car 0 or 1 already leads
		if(this.mode2 == 1 && this.cars.length == 4 && (this.raceOrder[0] != 1 && this.raceOrder[0] != 0)) {
			// The previous leader swaps into car 1's old place.
			for(int k = 1; k < this.raceOrder.length; ++k) {
				if(this.raceOrder[k] == 1) {
					byte tmp = this.raceOrder[0];
					this.raceOrder[0] = 1;
					this.raceOrder[k] = tmp;
					break;
				}
			}
		}

	}

	/**
	 * Clears the race order and resets every car and the race state for a new race.
	 */
	private void resetRace() {
		for(int i = 0; i < raceOrder.length; ++i) {
			this.raceOrder[i] = -1;
		}

		this.carType = 0;
		this.bestTime = 0;
		this.costLevel = 0;

		// Cars are reset and prepared before layoutStartGrid reads them.
		for(int i = this.cars.length - 1; i >= 0; --i) {
			this.cars[i].reset();
			this.cars[i].prepare();
		}

		this.layoutStartGrid();
		this.screenState = Layout.RACE;
		this.dirtyFlags = 0;
		this.mode = 1;
		activeCar = -1;
		this.activeTime = 0L;
		this.hud.refresh();
		this.map.resetObstacles();

		int j;
		// In mode 2, a stage with flag 4 set starts the player with skill 7 and value 3 queued.
		// Mode 2 always zeroes stats, so a retry is judged on its own counts.
		if(this.mode2 == 2 && Layout.challengeRules[this.chosenStage][4] != 0) {
			this.cars[0].items[1][0] = 7;
			this.cars[0].items[1][1] = 3;
		}
		if(this.mode2 == 2) {
			for(j = 0; j < this.stats.length; ++j) {
				this.stats[j] = 0;
			}
		}

		this.cursorIndex = -1;
		this.bonusB = 0;
		this.bonusCount = 0;
	}

	// Places the cars on the starting grid, from the last car backwards.
	private void layoutStartGrid() {
		// Cars alternate between a quarter road width right and left of centre, and each pair of
		// columns sits gap units further back.
		int startOffset = Scene.roadWidth >> 2;
		int gap = this.cars.length - 1;
		this.cars[this.cars.length - 1].trackIndex = this.map.trackLength() - 3;
		this.cars[this.cars.length - 1].rank = (byte) 1;
		this.cars[this.cars.length - 1].offsetX = startOffset;
		int offset = startOffset - (Scene.roadWidth >> 1);
		// Walks from the second-last car down to car 0. With one car the loop never runs, and only
		// then are the last two lines reached.
		for (int i = this.cars.length - 2; i >= 0; i--) {
			switch (this.map.mode) {
				case 0:
				case 1:
					this.cars[i].angle = 90;
					break;
				case 2:
					this.cars[i].angle = 38;
					break;
				case 3:
					this.cars[i].angle = 0;
					break;
				case 4:
					this.cars[i].angle = 270;
					break;
				case 5:
					this.cars[i].angle = 210;
					break;
			}
			// Example with 4 cars and roadWidth 40: car 3 is at start-3 and +10, car 2 at start-6
			// and -10, car 1 at start-7 and +10, car 0 at start-8 and 0.
			this.cars[i].trackIndex = this.cars[i + 1].trackIndex - gap;
			this.cars[i].offsetX = offset;
			this.cars[i].rank = (byte) (this.cars.length - i);
			// Car 0 is always centred and ends the layout here, so the view-position line below is
			// skipped whenever there are two or more cars.
			if (i == 0) {
				this.cars[i].offsetX = 0;
				this.cars[i].trackIndex = this.cars[i + 1].trackIndex - gap;
				this.map.updateScene();
				return;
			}
			offset -= Scene.roadWidth >> 1;
			// (-roadWidth)>>2 shifts arithmetically, so the left limit is -roadWidth/4 rounded
			// toward negative infinity. Stepping past it wraps the offset back to the right column
			// and shrinks the gap, which never drops below 1.
			if (offset < (-Scene.roadWidth) >> 2) {
				offset = Scene.roadWidth >> 2;
				gap -= this.cars.length / 2;
				if (gap < 1) {
					gap = 1;
				}
			}
		}
		this.map.updateScene();
		this.map.angle = this.map.getHeading();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			String pl_name = this.nameField.getString();
			// The limit counts encoded bytes, not characters, so multi-byte characters use it up
			// faster. A rejected name leaves the scores untouched, and the alert returns to
			// resultForm.
			if (pl_name.getBytes().length > 4) {
				if (this.alert == null) {
					this.alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc74\u4e2a\u5b57", null, AlertType.WARNING);
				}
				this.alert.setTimeout(1000);
				this.display.setCurrent(this.alert, this.resultForm);
				return;
			}
			// A value of -1 marks an empty slot. The new time takes the first empty slot, or
			// overwrites the last slot when the table is full.
			for (int n = 0; n < this.bestTimes[this.lastTrack].length; n++) {
				if (this.bestTimes[this.lastTrack][n] == -1 || n == this.bestTimes[this.lastTrack].length - 1) {
					this.bestTimes[this.lastTrack][n] = this.cars[0].getRaceTime();
					this.highScoreNames[this.lastTrack][n] = pl_name;
					this.highlightIndex = (byte) n;
					break;
				}
			}
			// Selection sort into ascending time order. Empty (-1) slots are never picked as the
			// minimum, and highlightIndex follows the new entry when it moves forward.
			for (int s = 0; s < this.bestTimes[this.lastTrack].length - 1; s++) {
				int min = s;
				for (int m = s + 1; m < this.bestTimes[this.lastTrack].length; m++) {
					if (this.bestTimes[this.lastTrack][m] != -1 && this.bestTimes[this.lastTrack][min] > this.bestTimes[this.lastTrack][m]) {
						min = m;
					}
				}
				if (min != s) {
					if (this.highlightIndex == min) {
						this.highlightIndex = (byte) s;
					}
					int temptime = this.bestTimes[this.lastTrack][min];
					this.bestTimes[this.lastTrack][min] = this.bestTimes[this.lastTrack][s];
					this.bestTimes[this.lastTrack][s] = temptime;
					String tempname = this.highScoreNames[this.lastTrack][min];
					this.highScoreNames[this.lastTrack][min] = this.highScoreNames[this.lastTrack][s];
					this.highScoreNames[this.lastTrack][s] = tempname;
				}
			}
			saveHighScores();
			openDialog(2, null);
			this.display.setCurrent(this);
			this.running2 = true;
		}
	}

	private byte shuffleFrontLines() {
		// Every index starts at its own position, so the swaps only reorder the indices and never
		// duplicate one.
		for (int i = 0; i < this.fxIndexA.length; i++) {
			this.fxIndexA[i] = (byte) i;
		}
		for (int i2 = 0; i2 < this.fxIndexA.length; i2++) {
			int rand = random(i2, Layout.speedLinesFront.length);
			byte temp = this.fxIndexA[i2];
			this.fxIndexA[i2] = this.fxIndexA[rand];
			this.fxIndexA[rand] = temp;
		}
		byte frontLineCount = (byte) random(3, Layout.speedLinesFront.length);
		return frontLineCount;
	}

	private byte shuffleRearLines() {
		for (int i = 0; i < this.fxIndexB.length; i++) {
			this.fxIndexB[i] = (byte) i;
		}
		for (int i2 = 0; i2 < this.fxIndexB.length; i2++) {
			int rand = random(i2, this.fxIndexB.length);
			byte temp = this.fxIndexB[i2];
			this.fxIndexB[i2] = this.fxIndexB[rand];
			this.fxIndexB[rand] = temp;
		}
		byte rearLineCount = (byte) random(0, this.fxIndexB.length);
		return rearLineCount;
	}

	public final void drawNumber(int x, int y) {
		// Draws "1" when mode2 is 2 and "10" otherwise. For "10" the zero is centred on x and the
		// one sits a zero-width to its left.
		int j = this.mode2 == 2 ? 1 : 10;
		drawRegion(this.graphics, this.gaugeFillImage, Layout.digitRects[j % 10][0], Layout.digitRects[j % 10][1],
				Layout.digitRects[j % 10][2], Layout.digitRects[j % 10][3], x - (Layout.digitRects[j % 10][2] >> 1), y);
		if (j >= 10) {
			drawRegion(this.graphics, this.gaugeFillImage, Layout.digitRects[1][0], Layout.digitRects[1][1],
					Layout.digitRects[1][2], Layout.digitRects[1][3],
					(x - (Layout.digitRects[1][2] >> 1)) - Layout.digitRects[0][2], y);
		}
	}

	public final void drawPickupWord(int x, int y, int n) {
		// Entry 10 and entry n+11 are centred together on x, so n+11 must be a valid index into
		// digitRects.
		int numwidth = Layout.digitRects[10][2] + Layout.digitRects[n + 11][2];
		drawRegion(this.graphics, this.gaugeFillImage, Layout.digitRects[10][0], Layout.digitRects[10][1],
				Layout.digitRects[10][2], Layout.digitRects[10][3], x - (numwidth >> 1), y);
		drawRegion(this.graphics, this.gaugeFillImage, Layout.digitRects[n + 11][0], Layout.digitRects[n + 11][1],
				Layout.digitRects[n + 11][2], Layout.digitRects[n + 11][3],
				(x - (numwidth >> 1)) + Layout.digitRects[10][2], y);
	}

	private void drawOutlinedText(String s, int x, int y) {
		// Four diagonal one-pixel copies in the outline colour come first, so the main text is
		// drawn over them.
		drawText(s, this.graphics, Layout.textShadowColor, x - 1, y - 1);
		drawText(s, this.graphics, Layout.textShadowColor, x + 1, y - 1);
		drawText(s, this.graphics, Layout.textShadowColor, x - 1, y + 1);
		drawText(s, this.graphics, Layout.textShadowColor, x + 1, y + 1);
		drawText(s, this.graphics, Layout.textColor, x, y);
	}

	private void showTipOnce(byte tipIndex) {
		// The message and flag are set only on the first unlock. Item 1 sets anyOverflow on every
		// call.
		if (!this.highlightFlags[tipIndex]) {
			openDialog(26, Layout.tipMessages[tipIndex]);
			this.highlightFlags[tipIndex] = true;
			saveProgress();
		}
		if (tipIndex == 1) {
			this.anyOverflow = true;
		}
	}

	protected final void hideNotify() {
		stopMusic();
		// Stops the loop. Submitting a name in commandAction starts it again.
		this.running2 = false;
	}

	protected final void showNotify() {
	}
}
