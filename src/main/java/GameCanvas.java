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
	private Cursor skillMeter = new Cursor();
	private Input stageScript = null;
	private boolean running = false;
	private boolean careerStarted = false;
	private Display display = null;
	private boolean resumed = true;
	private Font font = null;
	private Thread thread = null;
	private static int[] indexOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
	private Image titleImage = null;
	private Image logoImage = null;
	private Image backBuffer = null;
	private Image menuSheet = null;
	private Image hudSheet = null;
	private Image moneyDigits = null;
	private Image speedDigits = null;
	private Image rankSheet = null;
	private Image countdownSheet = null;
	private Image lapSheet = null;
	private Image borderImage = null;
	private Image[] teamSigns = new Image[6];
	private Image[] halfPortraits = new Image[13];
	private Image[] headPortraits = new Image[7];
	private Image clipImage = null;
	private Image selectRectImage = null;
	private Image[] carImages = null;
	private Image[] barImages = new Image[3];
	private Image panelImage = null;
	private Image selectCarImage = null;
	private Image taskSelectImage = null;
	private Image chooseEnemyImage = null;
	private Image selectEnemyImage = null;
	private Image nameTileSheet = null;
	private Image sceneryImage = null;
	private Image labelSheet = null;
	private Image partCategoryIcons = null;
	private Image skillEffectSheet = null;
	private Image rectImage = null;
	private Image[] careerMapHalves = new Image[2];
	private Image careerMapMarkers = null;
	private Image careerMapSprites = null;
	private Image trackNameSheet = null;
	private Image[] smallMapImages = new Image[6];
	private Image loadingSheet = null;
	private Image arkImage = null;
	private Image smallToolSheet = null;
	private Image toolDigits = null;
	private Image aimImage = null;
	private Image softKeySheet = null;
	private Image[] carBodySheets = new Image[25];
	private Image tyreImage = null;
	private Image resultRowImage = null;
	private Image[] racerHeadPortraits = null;
	private Image tileImage = null;
	private Image roadMoneySheet = null;
	private Image[] checkImages = new Image[2];
	private Image maxAccelImage = null;
	private Image skillBanner = null;
	private Image skillPicture = null;
	private Image winImage = null;
	private Image turnSignImage = null;
	private Image scrollArrows = null;
	private Image menuBackground = null;
	private Image menuFrame = null;
	private Image skillFullImage = null;
	private Image[] storyBanners = new Image[3];
	private Image carRiseImage = null;
	private Image carAccelImage = null;
	private Image carEdgeImage = null;
	private Image carSwerveImage = null;
	private Image badImage = null;
	private Image carHitImage = null;
	private Image carFountImage = null;
	private Image[] effectImages = new Image[5];
	private Image gateLampSheet = null;
	private Image helpImage = null;
	private Image toolWordSheet = null;

	private Graphics graphics = null;
	private int elapsed = 0;
	private boolean soundOn = false;
	private byte musicId = -1;
	private Player player = null;
	private byte[][] skillPartRects = null;
	private byte[][] skillAnimFrames = null;
	private short[][][] effectClips = new short[6][][];
	private byte[][][][] effectFrames = new byte[6][][][];
	private int inputFlags = 0;
	private boolean touchPending = false;
	private boolean touchEnabled = true;
	private short[] touchPoint = new short[2];
	private int screenState = 0;
	private int nextState = -1;
	private int raceLoadKind = 0;
	private int overlayFlags = 0;
	private int dialogId = 0;
	private int animFlags = 0;
	private byte racePhase = 0;
	private boolean animBlocksUpdate = true;
	private byte[] classCarIds = null;
	private boolean inCareer = false;
	private byte aimFrame = 0;
	private byte resultRowsShown = 0;
	private short blackoutLines = 0;
	private short rowSlideX = 0;
	private byte rowSlideTick = 0;
	private byte[] raceOrder = null;
	private int[] finishTimes = null;
	private byte raceIndex = 0;
	private int prizeLeft = 0;
	private int prizeStep = 0;
	private int animTick = 0;
	private byte skillCutInStep = -1;
	private byte skillCutInLength = 30;
	private short cutInSplit = 0;
	private short portraitShiftX = 0;
	private boolean skillIconShown = false;
	private byte blinkTick = 0;
	private short turnWarnMs = 0;
	private byte turnWarnDir = 0;
	private byte barFrame = 0;
	private byte[] frontLineOrder = new byte[12];
	private byte[] rearLineOrder = new byte[4];
	private short[] cursorPos = new short[2];
	private long tipLockStart = 0L;
	private int cooldown = 0;
	private boolean[][] partOwned = null;
	private boolean[] carOwned = null;
	private boolean[] challengeCleared = null;
	private int careerProgress;
	private int carCount = 0;
	private byte[] carIds = null;
	private byte[][] carEquipment = null;
	private int money = 0;
	private boolean storySeen = false;
	private boolean[] pickupTipSeen = new boolean[8];
	private boolean[] hintSeen = new boolean[4];
	private byte animFrame = 0;
	private boolean energyFull = false;
	private byte cellSizeOdd = 0;
	private byte cellSizeEven = 0;
	private short curtainWidth = 0;
	private boolean curtainShrinking = false;
	private byte cellSize = 16;
	private short storyTextY = 0;
	private byte bannerState = 0;
	private byte logoIndex = 0;
	private byte currentSlot = 0;
	private byte maxRows = 0;
	private byte visibleItems = 4;
	private byte listTop = 0;
	private byte menuSlideStep = -1;
	private byte rowBlinkStep = -1;
	private byte menuSlideFrames = 10;
	private byte rowBlinkFrames = 5;
	private byte fullMenuEdgeSegments = 0;
	private byte menuEdgeSegments = 0;
	private int menuRowX = 0;
	private byte rowBlinkPhase = 0;
	private short labelX = 0;
	private byte[] menuActions = null;
	private byte loadProgress = 0;
	private byte blinkPhase = 0;
	private long timerStart = 0L;
	private int timerElapsed = 0;
	private short scrollX = 0;
	private short offsetX = 0;
	private short offsetY = 0;
	private byte markerBob = 0;
	private byte[] locks = null;
	private boolean[] lockRising = null;
	private boolean pulseUp = true;
	private boolean blinkOn = false;
	private byte pathDotCount = 5;
	private byte pathDotsShown = 0;
	private byte curStage = -1;
	private byte targetStage = 0;
	private byte stageSlideStep = 0;
	private String message = null;
	private String[] dialogOptions = null;
	private int selectedOption = 0;
	private short boxLeft = 0;
	private short boxTop = 0;
	private short boxWidth = 0;
	private short boxHeight = 0;
	private byte targetTilesWide = 0;
	private byte targetTilesHigh = 0;
	private byte frameTilesWide = 0;
	private byte frameTilesHigh = 0;
	private byte arrowGap = 0;
	private byte helpTopLine = 0;
	private byte helpPageIndex = 0;
	private String[][] helpPageLines = null;
	private byte recordsTrack = 0;
	private byte highlightIndex = -1;
	private int[][] bestTimes = null;
	private String[][] highScoreNames = null;
	private Form resultForm = null;
	private Alert alert;
	private Command okCommand = null;
	private TextField nameField = null;
	private byte fullPanelRows = 0;
	private byte rowCount = 0;
	private byte panelOpenStep = -1;
	private byte panelOpenFrames = 7;
	private byte shopCategory = 0;
	private byte shopVisibleItems = 4;
	private byte shopItemTop = 0;
	private byte shopItem = 0;
	private short itemNameScroll = 0;
	private short itemInfoScroll = 0;
	private byte[] shopCars = null;
	private byte shopCursor = 0;
	private byte listLimit = 0;
	private byte listPos = 0;
	private byte listSel = 0;
	private byte garageCategory = 0;
	private byte garagePartCursor = 0;
	private String statDiffText = null;
	private short statDiffScroll = 0;
	private short nameScrollX = 0;
	private short stageBannerY = 0;
	private short panelGap = 160;
	private byte bannerStep = -1;
	private byte bannerFrames = 13;
	private byte itemCount = 0;
	private byte stagesPerPage = 3;
	private byte chosenStage = -1;
	private byte stageListTop = 0;
	private short stageDescScroll = 0;
	private boolean portraitSliding = false;
	private byte speakerPortrait = -1;
	private short portraitSlideX = 0;
	private byte nextMapNumber = 0;
	public byte[] stats = new byte[4];
	private byte flashStep = 0;
	private boolean bossRace = false;
	private boolean portraitOnLeft = false;
	private short endingTextY = 0;
	private long endingRestMs = 0L;
	private String leftKeyLabel = null;
	private String rightKeyLabel = null;
	private byte classIndex = 0;
	private byte classCount = 7;
	private byte selectStep = 0;
	private byte carIndex = 0;
	private byte panelFocus = 0;
	private byte carListTop = 0;
	private byte carListRows = 3;
	private byte secondGroup = -1;
	private byte opponentCount = 1;
	private byte chosenTrack = 0;
	private short descScrollY = 0;
	private short descHeight = 0;
	private byte setupCarIndex = 0;
	public static byte lapBanner = -1;
	private byte carLeanY = 0;
	private byte[] shakeOffsets = { 5, -5, 5, -5 };
	private byte shakeStep = -1;
	private int idleTicks = 0;
	private byte carBounce = 0;
	private long countdownStartMs = 0L;
	private long lapBannerMs = 0L;
	public byte gameMode = 0;
	private byte classPanelStep = -1;
	private byte panelStep = -1;
	private byte classPortraitStep = -1;
	private byte carShowStep = -1;
	private byte classPanelFrames = 9;
	private byte panelFrames = 13;
	private byte classPortraitFrames = 15;
	private byte carShowFrames = 12;
	private byte hitRow = -1;
	private byte leftPanelMark = -1;
	private byte rightPanelMark = -1;
	private byte teamSignFrame = 0;
	private boolean arrowsShown = false;
	private short classPanelY = 0;
	private short revealHeight = 0;
	private short panelX = 0;
	private short rightPanelX = 0;
	private short panelOffsetY = 0;
	private short classPortraitY = 0;
	private short teamSignX = 0;
	private short iconX = 0;
	private short teamSignHeight = 0;
	private int[] statBarWidths = new int[7];
	private int[] barTarget = new int[7];
	private int[] barPreview = new int[7];
	private byte targetCar = -1;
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
		this.timerStart = System.currentTimeMillis();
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

		// menuEdgeSegments edge segments grow from the top corners downward and from the bottom corners
		// upward, on both halves.
		for (i = 0; i < menuEdgeSegments; ++i) {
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

		// No rows are drawn while menuRowX is 0.
		for (j = 0; j < visibleItems && this.menuRowX != 0; ++j) {
			// The selected row is highlighted with menuRects 21..23 when rowBlinkPhase is 1..3, and with
			// the default entry 20 otherwise.
			if ((this.rowBlinkStep != -1) && (j == currentSlot - listTop)) {
				if ((rowBlinkPhase > 0) && (rowBlinkPhase < 4)) {
					drawRegion(this.graphics, menuSheet,
							Layout.menuRects[20 + rowBlinkPhase][0],
							Layout.menuRects[20 + rowBlinkPhase][1],
							Layout.menuRects[20 + rowBlinkPhase][2],
							Layout.menuRects[20 + rowBlinkPhase][3],
							this.menuRowX - Layout.menuRects[20 + rowBlinkPhase][2],
							Layout.menuFrameRects[0][3] + 20 + j * i, 2);
					drawRegion(this.graphics, menuSheet,
							Layout.menuRects[20 + rowBlinkPhase][0],
							Layout.menuRects[20 + rowBlinkPhase][1],
							Layout.menuRects[20 + rowBlinkPhase][2],
							Layout.menuRects[20 + rowBlinkPhase][3],
							this.menuRowX, Layout.menuFrameRects[0][3] + 20 + j * i);
				} else {
					drawRegion(this.graphics, menuSheet,
							Layout.menuRects[20][0],
							Layout.menuRects[20][1],
							Layout.menuRects[20][2],
							Layout.menuRects[20][3],
							this.menuRowX - Layout.menuRects[20][2],
							Layout.menuFrameRects[0][3] + 20 + j * i, 2);
					drawRegion(this.graphics, menuSheet,
							Layout.menuRects[20][0],
							Layout.menuRects[20][1],
							Layout.menuRects[20][2],
							Layout.menuRects[20][3],
							this.menuRowX, Layout.menuFrameRects[0][3] + 20 + j * i);
				}
			} else if (j % 2 == 0) {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						this.menuRowX - 1 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i - 3);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						this.menuRowX, Layout.menuFrameRects[0][3] + 20 + j * i - 3, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						this.menuRowX - 1 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i + 19, 1);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						this.menuRowX, Layout.menuFrameRects[0][3] + 20 + j * i + 19, 3);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[20][0], Layout.menuRects[20][1],
						Layout.menuRects[20][2], Layout.menuRects[20][3],
						this.menuRowX - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[20][0], Layout.menuRects[20][1],
						Layout.menuRects[20][2], Layout.menuRects[20][3],
						this.menuRowX, Layout.menuFrameRects[0][3] + 20 + j * i);
			} else {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						320 - this.menuRowX - 1 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i - 3);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						320 - this.menuRowX,
						Layout.menuFrameRects[0][3] + 20 + j * i - 3, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						320 - this.menuRowX - 1 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i + 19, 1);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[24][0], Layout.menuRects[24][1],
						Layout.menuRects[24][2], Layout.menuRects[24][3],
						320 - this.menuRowX,
						Layout.menuFrameRects[0][3] + 20 + j * i + 19, 3);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[20][0], Layout.menuRects[20][1],
						Layout.menuRects[20][2], Layout.menuRects[20][3],
						320 - this.menuRowX - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i, 2);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[20][0], Layout.menuRects[20][1],
						Layout.menuRects[20][2], Layout.menuRects[20][3],
						320 - this.menuRowX, Layout.menuFrameRects[0][3] + 20 + j * i);
			}
			if (j % 2 == 0) {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[25][0], Layout.menuRects[25][1],
						Layout.menuRects[25][2], Layout.menuRects[25][3],
						this.menuRowX - 18 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i - 4);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[25][0], Layout.menuRects[25][1],
						Layout.menuRects[25][2], Layout.menuRects[25][3],
						this.menuRowX + Layout.menuRects[20][2] - 1,
						Layout.menuFrameRects[0][3] + 20 + j * i - 4, 2);
			} else {
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[25][0], Layout.menuRects[25][1],
						Layout.menuRects[25][2], Layout.menuRects[25][3],
						320 - this.menuRowX - 18 - Layout.menuRects[20][2],
						Layout.menuFrameRects[0][3] + 20 + j * i - 4);
				drawRegion(this.graphics, menuSheet,
						Layout.menuRects[25][0], Layout.menuRects[25][1],
						Layout.menuRects[25][2], Layout.menuRects[25][3],
						320 - this.menuRowX + Layout.menuRects[20][2] - 1,
						Layout.menuFrameRects[0][3] + 20 + j * i - 4, 2);
			}

			// menuRects holds two labels per menu action: entry 2a for the focused row, plus the
			// two markers from entry 26, and entry 2a+1 for the rest. menuActions needs an entry
			// for every visible slot up to listTop + visibleItems - 1, even past maxRows.
			if ((j == currentSlot - listTop) && (rowBlinkStep == -1)) {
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
			} else if ((j != currentSlot - listTop) || (rowBlinkStep == -1)) {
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
		if (leftKeyLabel != null) {
			leftKeyLabel = null;
		}

		if (rightKeyLabel != null) {
			rightKeyLabel = null;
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
				// (storySeen) would otherwise never set it again.
				if (careerStarted) {
					openDialog(menuActions[currentSlot], null);
				} else if (storySeen) {
					careerStarted = true;
					enterScreen(Layout.CAREER);
				} else {
					careerStarted = true;
					enterScreen(Layout.STORY);
				}
				break;
			case 2:
				// The track choice and highlight are reset before screen 2 is entered, so it
				// always opens on the first track with nothing highlighted.
				recordsTrack = 0;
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
		dialogId = screen;
		overlayFlags |= 4;
		selectedOption = 0;
		timerStart = 0L;
		// Each image loads once on first use and is kept for later screens.
		if(rectImage == null)
			rectImage = loadImage("/res/rect.png");
		if(selectEnemyImage == null)
			selectEnemyImage = loadImage("/res/selectenemy.png");
		switch(screen)
		{
		case 15: // '\017'
			message = text;
			dialogOptions = null;
			// The box grows with the message, 30 pixels wider than the text. Both font and text
			// must be non-null here or stringWidth cannot run.
			boxWidth = (short)(font.stringWidth(text) + 30);
			boxHeight = (short)(2 * lineHeight);
			leftKeyLabel = null;
			rightKeyLabel = Layout.LABEL_BACK;
			break;

		case 4: // '\004'
			message = Layout.toggleQuestion;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.labelOn;
			dialogOptions[1] = Layout.labelOff;
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = Layout.LABEL_BACK;
			// Preselects the option that matches the current state: index 0 (On) when soundOn is
			// set, 1 (Off) otherwise. Every other screen keeps the 0 set above.
			selectedOption = soundOn ? 0 : 1;
			boxWidth = 150;
			boxHeight = (short)(4 * lineHeight);
			break;

		case 5: // '\005'
			message = null;
			dialogOptions = null;
			leftKeyLabel = null;
			rightKeyLabel = Layout.LABEL_BACK;
			boxWidth = 320;
			boxHeight = 190;
			helpTopLine = 0;
			helpPageIndex = 0;
			break;

		case 26: // '\032'
			message = text;
			dialogOptions = null;
			leftKeyLabel = null;
			rightKeyLabel = null;
			boxWidth = 160;
			boxHeight = (short)(9 * lineHeight + 4);
			helpTopLine = 0;
			helpPageIndex = 0;
			// Records when this screen opened. Screens 5 and 26 also restart both frame counters.
			tipLockStart = System.currentTimeMillis();
			break;

		case 10: // '\n'
			message = null;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.labelContinueRace;
			dialogOptions[1] = Layout.labelQuitGame;
			boxWidth = 200;
			boxHeight = (short)(3 * lineHeight);
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = null;
			break;

		case 3: // '\003'
			message = null;
			dialogOptions = Layout.shopMenuItems;
			boxWidth = 200;
			boxHeight = (short)(4 * lineHeight);
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = Layout.LABEL_BACK;
			break;

		case 29: // '\035'
			message = Layout.resetQuestion;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.LABEL_YES;
			dialogOptions[1] = Layout.LABEL_NO;
			boxWidth = 200;
			boxHeight = (short)(8 * lineHeight + 4);
			leftKeyLabel = null;
			rightKeyLabel = null;
			break;

		case 7: // '\007'
			message = Layout.exitQuestion;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.LABEL_YES;
			dialogOptions[1] = Layout.LABEL_NO;
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = Layout.LABEL_BACK;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight);
			break;

		case 13: // '\r'
		case 14: // '\016'
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.labelRetry;
			dialogOptions[1] = Layout.labelContinue;
			// Screens 13 and 14 share options and size; only the message differs.
			if(screen == 14)
				message = Layout.gameOverText;
			else
				message = Layout.finishText;
			boxWidth = 200;
			boxHeight = (short)(5 * lineHeight);
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = null;
			break;

		case 27: // '\033'
			message = Layout.mainMenuQuestion;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.LABEL_YES;
			dialogOptions[1] = Layout.LABEL_NO;
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = Layout.LABEL_BACK;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight);
			break;

		case 1: // '\001'
			message = null;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.labelResume;
			dialogOptions[1] = Layout.labelStartNewGame;
			boxWidth = 150;
			boxHeight = (short)(2 * lineHeight + 4);
			leftKeyLabel = null;
			rightKeyLabel = null;
			break;

		case 2: // '\002'
			message = Layout.recordsMessage;
			dialogOptions = null;
			leftKeyLabel = null;
			// The records show no back label in a race, where confirm goes on to the rewards.
			rightKeyLabel = screenState != Layout.RACE ? Layout.LABEL_BACK : null;
			boxWidth = 320;
			boxHeight = 190;
			break;

		case 6: // '\006'
			message = null;
			dialogOptions = null;
			leftKeyLabel = null;
			rightKeyLabel = Layout.LABEL_BACK;
			boxWidth = 320;
			boxHeight = 190;
			break;

		case 11: // '\013'
			message = null;
			dialogOptions = new String[5];
			dialogOptions[0] = Layout.labelEnterRace;
			dialogOptions[1] = Layout.labelChallengeMode;
			dialogOptions[2] = Layout.labelPartsShop;
			// The quit entry reuses the third main menu label so both menus read the same.
			dialogOptions[3] = Layout.shopMenuItems[2];
			dialogOptions[4] = Layout.LABEL_BACK;
			boxWidth = 100;
			boxHeight = (short)(6 * lineHeight);
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = null;
			break;

		case 18: // '\022'
			message = Layout.fitAllQuestion;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.LABEL_YES;
			dialogOptions[1] = Layout.LABEL_NO;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight + 4);
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = Layout.LABEL_BACK;
			break;

		// Screens 20 to 25 do not assign leftKeyLabel or rightKeyLabel, so they keep whatever the
		// previously prepared screen left there.
		case 20: // '\024'
			message = text;
			dialogOptions = null;
			boxWidth = 120;
			boxHeight = (short)(5 * lineHeight + 4);
			break;

		case 21: // '\025'
			message = null;
			dialogOptions = new String[4];
			dialogOptions[0] = Layout.labelResume;
			dialogOptions[1] = Layout.pauseMenuItems[0];
			dialogOptions[2] = Layout.pauseMenuItems[1];
			dialogOptions[3] = Layout.pauseMenuItems[6];
			boxHeight = (short)(5 * lineHeight + 4);
			boxWidth = 150;
			break;

		case 23: // '\027'
			message = text;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.LABEL_YES;
			dialogOptions[1] = Layout.LABEL_NO;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight + 4);
			break;

		case 24: // '\030'
			message = text;
			dialogOptions = new String[3];
			dialogOptions[0] = Layout.choiceLabels[0];
			dialogOptions[1] = Layout.choiceLabels[1];
			dialogOptions[2] = Layout.choiceLabels[2];
			boxWidth = 150;
			boxHeight = (short)(3 * lineHeight + 4);
			break;

		case 25: // '\031'
			message = text;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.LABEL_YES;
			dialogOptions[1] = Layout.answerLabels[1];
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight + 4);
			break;

		case 28: // '\034'
			message = Layout.exitQuestion;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.LABEL_YES;
			dialogOptions[1] = Layout.LABEL_NO;
			leftKeyLabel = Layout.LABEL_OK;
			rightKeyLabel = Layout.LABEL_BACK;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight);
			break;

		case 22: // '\026'
			message = text;
			dialogOptions = new String[2];
			dialogOptions[0] = Layout.LABEL_YES;
			dialogOptions[1] = Layout.LABEL_NO;
			boxWidth = 150;
			boxHeight = (short)(5 * lineHeight + 4);
			break;

		// An unknown screen keeps the previous texts and size, yet the cursor, counter and
		// centring below are still reset and recomputed.
		default:
			break;
		}
		// Every screen opens with the cursor and crash counter at zero.
		frameTilesWide = 0;
		frameTilesHigh = 0;
		// These run after the switch so they use the size just chosen. Each is a tile count: the
		// division plus one lets a partial last tile still reach the edge, so with a tile step of
		// 16 a width of 150 gives 10. The divisor must not be zero, and the byte cast wraps counts
		// above 127.
		targetTilesWide = (byte)(boxWidth / Layout.frameRects[1][3] + 1);
		targetTilesHigh = (byte)(boxHeight / Layout.frameRects[3][3] + 1);
		// Left offset that centres the box on a 320-pixel-wide screen. Subtraction binds before
		// the shift, so a width of 150 gives (320 - 150) >> 1 = 85.
		boxLeft = (short)(320 - boxWidth >> 1);
		// Same centring on a 240-pixel height: a 190-pixel box gives (240 - 190) >> 1 = 25.
		boxTop = (short)(240 - boxHeight >> 1);
		// Flags are raised only after every field above is set.
		addFlags((short)512);
	}


	private void drawDialog() {
		graphics.setColor(1514012);
		// Fills the area behind the frame: the tiles' origin moved in by 6 px, and 32 px plus one
		// tile per step in each direction.
		graphics.fillRect(((320 - this.frameTilesWide * Layout.frameRects[1][2]) >> 1) - Layout.frameRects[0][2] + 6,
				((240 - this.frameTilesHigh * Layout.frameRects[3][3]) >> 1) - Layout.frameRects[0][3] + 6,
				32 + (this.frameTilesWide * Layout.frameRects[1][2]),
				34 + (this.frameTilesHigh * Layout.frameRects[3][3]));
		int i;
		// Draw both rows of squares at the same time
		if (this.frameTilesWide % 2 == 0) {
			for (i = 0; i < this.frameTilesWide + 2; ++i) {
				if (i % 2 == 0) {
					// Even i places a tile left of centre and odd i places one right of it. For
					// example, i = 0 draws at 160 - w, i = 1 at 160, i = 2 at 160 - 2w.
					drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 - ((i / 2 + 1) * Layout.frameRects[1][2]), ((240 - (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
					drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 - ((i / 2 + 1) * Layout.frameRects[1][2]), (240 + (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1);
				} else {
					drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 + (i / 2 * Layout.frameRects[1][2]), ((240 - (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
					drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 + (i / 2 * Layout.frameRects[1][2]), (240 + (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1);
				}
			}
		} else {
			// Centre tile for an odd count. Its left edge is half a tile width left of x 160.
			drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 - (Layout.frameRects[1][2] / 2), ((240 - (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
			drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 - (Layout.frameRects[1][2] / 2), (240 + (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1);
			for (i = 1; i < this.frameTilesWide + 2; ++i) {
				if ((i - 1) % 2 == 0) {
					drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 - (Layout.frameRects[1][2] / 2) - (((i + 1) / 2) * Layout.frameRects[1][2]), ((240 - (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
					drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 - (Layout.frameRects[1][2] / 2) - (((i + 1) / 2) * Layout.frameRects[1][2]), (240 + (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1);
				} else {
					drawSprite(graphics, rectImage, Layout.frameRects[1][0], Layout.frameRects[1][1], Layout.frameRects[1][2], Layout.frameRects[1][3], 160 + (Layout.frameRects[1][2] / 2) + (((i - 1) / 2) * Layout.frameRects[1][2]), ((240 - (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
					drawSprite(graphics, rectImage, Layout.frameRects[5][0], Layout.frameRects[5][1], Layout.frameRects[5][2], Layout.frameRects[5][3], 160 + (Layout.frameRects[1][2] / 2) + (((i - 1) / 2) * Layout.frameRects[1][2]), (240 + (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1);
				}
			}
		}
		// Draw columns at the same time
		if (this.frameTilesHigh % 2 == 0) {
			for (i = 0; i < this.frameTilesHigh + 2; ++i) {
				if (i % 2 == 0) {
					drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.frameTilesWide * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], 120 - ((i / 2 + 1) * Layout.frameRects[3][3]));
					drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.frameTilesWide * Layout.frameRects[1][2])) >> 1, 120 - ((i / 2 + 1) * Layout.frameRects[3][3]));
				} else {
					drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.frameTilesWide * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], 120 + (i / 2 * Layout.frameRects[3][3]));
					drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.frameTilesWide * Layout.frameRects[1][2])) >> 1, 120 + (i / 2 * Layout.frameRects[3][3]));
				}
			}
		} else {
			drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.frameTilesWide * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], (240 - Layout.frameRects[3][3]) >> 1);
			drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.frameTilesWide * Layout.frameRects[1][2])) >> 1, (240 - Layout.frameRects[3][3]) >> 1);
			for (i = 1; i < this.frameTilesHigh + 2; ++i) {
				if ((i - 1) % 2 == 0) {
					drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.frameTilesWide * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], ((240 - Layout.frameRects[3][3]) >> 1) - (((i + 1) / 2) * Layout.frameRects[3][3]));
					drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.frameTilesWide * Layout.frameRects[1][2])) >> 1, ((240 - Layout.frameRects[3][3]) >> 1) - (((i + 1) / 2) * Layout.frameRects[3][3]));
				} else {
					drawSprite(graphics, rectImage, Layout.frameRects[3][0], Layout.frameRects[3][1], Layout.frameRects[3][2], Layout.frameRects[3][3], ((320 - (this.frameTilesWide * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], ((240 - Layout.frameRects[3][3]) >> 1) + (((i - 1) / 2) * Layout.frameRects[3][3]));
					drawSprite(graphics, rectImage, Layout.frameRects[7][0], Layout.frameRects[7][1], Layout.frameRects[7][2], Layout.frameRects[7][3], (320 + (this.frameTilesWide * Layout.frameRects[1][2])) >> 1, ((240 - Layout.frameRects[3][3]) >> 1) + (((i - 1) / 2) * Layout.frameRects[3][3]));
				}
			}
		}
		// Corners
		drawSprite(graphics, rectImage, Layout.frameRects[0][0], Layout.frameRects[0][1], Layout.frameRects[0][2], Layout.frameRects[0][3], ((320 - (this.frameTilesWide * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], ((240 - (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
		drawSprite(graphics, rectImage, Layout.frameRects[2][0], Layout.frameRects[2][1], Layout.frameRects[2][2], Layout.frameRects[2][3], (320 + (this.frameTilesWide * Layout.frameRects[1][2])) >> 1, ((240 - (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1) - Layout.frameRects[0][3]);
		drawSprite(graphics, rectImage, Layout.frameRects[4][0], Layout.frameRects[4][1], Layout.frameRects[4][2], Layout.frameRects[4][3], ((320 - (this.frameTilesWide * Layout.frameRects[1][2])) >> 1) - Layout.frameRects[0][2], (240 + (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1);
		drawSprite(graphics, rectImage, Layout.frameRects[6][0], Layout.frameRects[6][1], Layout.frameRects[6][2], Layout.frameRects[6][3], (320 + (this.frameTilesWide * Layout.frameRects[1][2])) >> 1, (240 + (this.frameTilesHigh * Layout.frameRects[3][3])) >> 1);
		// Draw the main dialog text (if targetTilesWide is equal to frameTilesWide)
		if (this.targetTilesWide == this.frameTilesWide) {
			int y;
			// Credits lines
			if (this.dialogId == 6) {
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
			if (this.dialogId == 2) {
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
				drawSprite(graphics, trackNameSheet, Layout.trackNameRects[this.recordsTrack][0], Layout.trackNameRects[this.recordsTrack][1], Layout.trackNameRects[this.recordsTrack][2], Layout.trackNameRects[this.recordsTrack][3], (320 - Layout.trackNameRects[this.recordsTrack][2]) >> 1, y);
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
				for (int row = 0; row < this.bestTimes[this.recordsTrack].length; ++row) {
					// Highlight the player's newly inserted score
					if (this.highlightIndex == row && this.map.mapId == this.recordsTrack) {
						graphics.setColor(5723991);
						graphics.fillRect(20, y + row * lineSpacing - 4, 280, 14);
					}
					// The first column is the 1-based rank.
					this.drawScoreOrDash(graphics, 80, y + row * lineSpacing, row + 1);
					// Draw minutes, seconds, centiseconds
					if (this.bestTimes[this.recordsTrack][row] == -1) {
						this.drawScoreOrDash(graphics, 185, y + row * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 178, y + row * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 171, y + row * lineSpacing, -1);
						this.drawScoreOrDash(graphics, 164, y + row * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 157, y + row * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 150, y + row * lineSpacing, -1);
						this.drawScoreOrDash(graphics, 143, y + row * lineSpacing, 0);
						this.drawScoreOrDash(graphics, 136, y + row * lineSpacing, 0);
						drawText(Layout.noRecordText, graphics, Layout.textShadowColor, 240, y + row * lineSpacing);
						drawText(Layout.noRecordText, graphics, Layout.textColor, 241, y + row * lineSpacing + 1);
						continue;
					}
					// Times are in hundredths of a second, and 6000 is one minute. The digits are
					// drawn right to left, 7 px apart, with -1 in the two separator slots. For
					// example, 12345 gives minutes 02, seconds 345/100 = 03 and hundredths 45.
					this.drawScoreOrDash(graphics, 185, y + row * lineSpacing, this.bestTimes[this.recordsTrack][row] % 100 % 10);
					this.drawScoreOrDash(graphics, 178, y + row * lineSpacing, this.bestTimes[this.recordsTrack][row] % 100 / 10);
					this.drawScoreOrDash(graphics, 171, y + row * lineSpacing, -1);
					this.drawScoreOrDash(graphics, 164, y + row * lineSpacing, this.bestTimes[this.recordsTrack][row] % 6000 / 100 % 10);
					this.drawScoreOrDash(graphics, 157, y + row * lineSpacing, this.bestTimes[this.recordsTrack][row] % 6000 / 100 / 10);
					this.drawScoreOrDash(graphics, 150, y + row * lineSpacing, -1);
					this.drawScoreOrDash(graphics, 143, y + row * lineSpacing, this.bestTimes[this.recordsTrack][row] / 6000 % 10);
					this.drawScoreOrDash(graphics, 136, y + row * lineSpacing, this.bestTimes[this.recordsTrack][row] / 6000 / 10);
					// Player name
					drawText(this.highScoreNames[this.recordsTrack][row], graphics, Layout.textShadowColor, 240 - ((font.stringWidth(this.highScoreNames[this.recordsTrack][row])) >> 1), y + row * lineSpacing);
					drawText(this.highScoreNames[this.recordsTrack][row], graphics, Layout.textColor, 241 - ((font.stringWidth(this.highScoreNames[this.recordsTrack][row])) >> 1), y + row * lineSpacing + 1);
				}
				return;
			}
			if (this.dialogId == 5) {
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
				drawSprite(graphics, helpImage, Layout.helpHeaderRects[this.helpPageIndex][0], Layout.helpHeaderRects[this.helpPageIndex][1], Layout.helpHeaderRects[this.helpPageIndex][2], Layout.helpHeaderRects[this.helpPageIndex][3], (320 - Layout.helpHeaderRects[this.helpPageIndex][2]) >> 1, y);
				y += Layout.helpHeaderRects[this.helpPageIndex][3] + 21;
				graphics.drawLine(20, y - 5, 300, y - 5);
				int lineY = 114;
				int lineLimit;
				// This is how many lines of lineHeight + 1 px fit in 106 px. For example,
				// lineHeight 13 gives 106 / 14 = 7. The value is capped at length, so a short
				// page shows all its lines.
				if ((lineLimit = 106 / (this.lineHeight + 1)) >= this.helpPageLines[this.helpPageIndex].length) {
					lineLimit = this.helpPageLines[this.helpPageIndex].length;
				}
				// Scroll indicators above and below the text
				if (this.helpTopLine != 0) {
					drawSprite(graphics, scrollArrows, 0, 0, scrollArrows.getWidth(), scrollArrows.getHeight() >> 1, (320 - scrollArrows.getWidth()) >> 1, 104);
				}
				if (this.helpTopLine + lineLimit < this.helpPageLines[this.helpPageIndex].length) {
					drawSprite(graphics, scrollArrows, 0, scrollArrows.getHeight() >> 1, scrollArrows.getWidth(), scrollArrows.getHeight() >> 1, (320 - scrollArrows.getWidth()) >> 1, 220);
				}
				// Draw the messages shown in the track details screen
				for (i = this.helpTopLine; i < this.helpTopLine + lineLimit; ++i) {
					if (this.helpPageLines[this.helpPageIndex][i] != null) {
						// '@' followed by a digit selects an icon row of the sheet
						if (this.helpPageLines[this.helpPageIndex][i].charAt(0) == '@') {
							drawSprite(graphics, this.smallToolSheet, 0, (this.helpPageLines[this.helpPageIndex][i].charAt(1) - '0') * (this.smallToolSheet.getHeight() / 8), this.smallToolSheet.getWidth() >> 1, this.smallToolSheet.getHeight() / 8, (320 - (this.smallToolSheet.getWidth() >> 1)) >> 1, lineY + 10);
						} else {
							drawText(this.helpPageLines[this.helpPageIndex][i], graphics, Layout.textShadowColor, 20, lineY);
							drawText(this.helpPageLines[this.helpPageIndex][i], graphics, Layout.textColor, 21, lineY + 1);
						}
					}
					// lineY starts at 114.
					lineY += this.lineHeight + 1;
				}
				return;
			}
			if (this.dialogId == 26) {
				// On this screen the message must be non-null and non-empty. Without '@', it is
				// drawn as one line two line heights below the box top.
				if (this.message.charAt(0) != '@') {
					y = this.boxTop + (this.lineHeight << 1) + 5;
					int x = this.boxLeft + 15;
					drawText(this.message, graphics, Layout.textShadowColor, x, y);
					drawText(this.message, graphics, Layout.textColor, x + 1, y + 1);
					return;
				}
				// boxLeft and boxTop act as the box's left and top coordinates throughout the
				// dialog code.
				y = this.boxTop + 5;
				drawSprite(graphics, this.smallToolSheet, 0, (this.message.charAt(1) - '0') * (this.smallToolSheet.getHeight() / 8), this.smallToolSheet.getWidth() >> 1, this.smallToolSheet.getHeight() / 8, (320 - (this.smallToolSheet.getWidth() >> 1)) >> 1, y);
				y += this.smallToolSheet.getHeight() / 8 + 3;
				int x = this.boxLeft + 15;
				// Draw the text after the icon character by character, wrapping at the box edge
				for (int charIndex = 3; charIndex < this.message.length(); ++charIndex) {
					// A newline moves down two lines, which leaves a blank line, and returns to
					// the left margin.
					if (this.message.charAt(charIndex) == '\n') {
						x = this.boxLeft + 15;
						y += this.lineHeight + 1;
						y += this.lineHeight + 1;
					} else {
						graphics.setColor(Layout.textShadowColor);
						drawSubstring(this.message, graphics, charIndex, 1,
								x, y);
						graphics.setColor(Layout.textColor);
						drawSubstring(this.message, graphics, charIndex, 1,
								x + 1, y + 1);
						// Each character advances by charWidth. It wraps once x passes 25 px
						// short of the box's right edge, which matches the 15 px left margin plus
						// the drawn character width.
						if ((x += this.charWidth) > this.boxLeft + this.boxWidth - 25) {
							x = this.boxLeft + 15;
							y += this.lineHeight + 1;
						}
					}
				}
				return;
			} else if (this.dialogId == 15) {
				// A single centred line, so the message must be non-null here.
				drawText(this.message, graphics, Layout.textShadowColor, (320 - font.stringWidth(this.message)) >> 1, (240 - this.lineHeight) >> 1);
				drawText(this.message, graphics, Layout.textColor, ((320 - font.stringWidth(this.message)) >> 1) + 1, ((240 - this.lineHeight) >> 1) + 1);
				return;
			}

			// Options are laid out from the bottom of the box upward, so the last option is the
			// lowest.
			y = this.boxTop + this.boxHeight - 2 - this.lineHeight;
			// Draw the option lines from the bottom up, with arrows around the selected one
			if (this.dialogOptions != null) {
				for (i = this.dialogOptions.length - 1; i >= 0; --i) {
					int x = (320 - font.stringWidth(this.dialogOptions[i])) >> 1;
					// The option shadow sits 1 px up and left, the reverse of the other texts.
					drawText(this.dialogOptions[i], graphics, Layout.textShadowColor, x - 1, y - 1);
					drawText(this.dialogOptions[i], graphics, Layout.textColor, x, y);
					// selectedOption is compared with the option index, so it marks the selected
					// option that gets the arrows.
					if (i == this.selectedOption) {
						drawSprite(graphics, selectEnemyImage, Layout.selectArrowRects[0][0], Layout.selectArrowRects[0][1], Layout.selectArrowRects[0][2], Layout.selectArrowRects[0][3], x - 10 - Layout.selectArrowRects[0][2], y);
						drawSprite(graphics, selectEnemyImage, Layout.selectArrowRects[1][0], Layout.selectArrowRects[1][1], Layout.selectArrowRects[1][2], Layout.selectArrowRects[1][3], x + font.stringWidth(this.dialogOptions[i]) + 10, y);
					}
					y -= this.lineHeight + 3;
				}
			}
			// Draw the dialog message above the options
			int x = this.boxLeft + 15;
			// The message gets the height left above the topmost option, so more options leave
			// less room for text.
			final int textHeight = y - this.boxTop + this.lineHeight;
			y = this.boxTop + 6;
			final int textWidth = this.boxWidth - 30;
			if (this.message != null) {
				drawWrappedText(this.message, graphics, Layout.textShadowColor,
						x - 1, y - 1, textWidth, textHeight);
				drawWrappedText(this.message, graphics, Layout.textColor, x,
						y, textWidth, textHeight);
			}
			// Panel with the score at the bottom right of the text
			if (this.dialogId == 20) {
				// Right-aligns the panel to the text area and sits it on the text area's bottom
				// edge. The number is drawn 74 px in from the panel's left and 16 px above its
				// bottom.
				x = x + textWidth + 15 - Layout.hudFrames[2][2];
				y += textHeight;
				drawSprite(graphics, hudSheet, Layout.hudFrames[2][0], Layout.hudFrames[2][1], Layout.hudFrames[2][2], Layout.hudFrames[2][3], x, y - Layout.hudFrames[2][3]);
				x += 74;
				y = y - 11 - 5;
				this.drawMoneyNumber(graphics, x, y, this.money);
			}
			return;
		}
	}

	private void drawSkillBanner() {
		// Drawn only while bit 0x800 of animFlags is set.
		if ((this.animFlags & 0x800) == 0x800) {
			// skillMeter.skill selects one of the 13 halfPortraits. The image is shifted left by portraitShiftX
			// and placed so its bottom is 55 px below the background's top.
			drawImage(graphics, this.halfPortraits[this.skillMeter.skill], ((320 - this.halfPortraits[this.skillMeter.skill].getWidth()) >> 1) - this.portraitShiftX, ((240 - this.skillBanner.getHeight()) >> 1) + 55 - this.halfPortraits[this.skillMeter.skill].getHeight());
			// The background is drawn as two halves. cutInSplit pushes the top half up and the bottom
			// half down from the centre line, so 0 shows the image whole.
			drawSprite(graphics, skillBanner, 0, 0, skillBanner.getWidth(), skillBanner.getHeight() >> 1, (320 - skillBanner.getWidth()) >> 1, ((240 - skillBanner.getHeight()) >> 1) - this.cutInSplit);
			drawSprite(graphics, skillBanner, 0, skillBanner.getHeight() >> 1, skillBanner.getWidth(), skillBanner.getHeight() >> 1, (320 - skillBanner.getWidth()) >> 1, 120 + this.cutInSplit);
			if (this.skillIconShown) {
				// A wide image is drawn as two clipped strips
				if (skillPicture.getWidth() > 112) {
					this.graphics.setClip(((320 - skillBanner.getWidth()) >> 1) + 84, 0, 112, 240);
					drawImage(graphics, skillPicture, ((320 - skillBanner.getWidth()) >> 1) + 84, ((240 - skillBanner.getHeight()) >> 1) + 53);
					drawImage(graphics, skillPicture, ((320 - skillBanner.getWidth()) >> 1) + 84 - 112, ((240 - skillBanner.getHeight()) >> 1) + 71);
					// Restores the full 320x240 clip so later drawing is not cut to the window.
					this.graphics.setClip(0, 0, 320, 240);
				} else if (this.skillMeter.skill == 6) {
					// For index 6, the 16x16 cell at source x 16 is repeated six times across.
					for (int i = 0; i < 6; ++i) {
						drawSprite(graphics, skillPicture, 16, 0, 16, 16, ((320 - skillBanner.getWidth()) >> 1) + 84 + (i << 4), ((240 - skillBanner.getHeight()) >> 1) + 62);
					}
				} else {
					drawImage(graphics, skillPicture, ((320 - skillBanner.getWidth()) >> 1) + 84, ((240 - skillBanner.getHeight()) >> 1) + 62);
				}
			}
		}
	}

	// Add animation flags to the current frame
	private void addFlags(final short addedFlag) {
		// Flag 512 also sets animBlocksUpdate. Setting it before the flag is added keeps it ready when
		// the flag is first seen.
		if (addedFlag == 512) {
			this.animBlocksUpdate = true;
		}
		// resetFlag runs before the bit is set again, then bit 0 of overlayFlags is raised.
		resetFlag(addedFlag);
		this.overlayFlags |= 0x1;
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
				shakeStep = 0;
				return;
			case 2:
				// Starts the logo half its height above the top edge (classPanelY is its y). For example,
				// a height of 40 gives -20.
				classPanelY = (short) (-Layout.uiSheetRects[0][3] >> 1);
				arrowsShown = false;
				revealHeight = Layout.uiSheetRects[5][3];
				classPanelStep = 0;
				return;
			case 4:
				// Puts the panel exactly its own width off the left edge, and the side panel at x
				// 320, just past the right edge.
				panelX = (short) -Layout.uiSheetRects[1][2];
				rightPanelX = 320;
				panelOffsetY = 0;
				hitRow = -1;
				leftPanelMark = -1;
				iconX = 320;
				panelStep = -1;
				return;
			case 8:
				classPortraitY = 240;
				teamSignFrame = 0;
				teamSignHeight = 0;
				teamSignX = 320;
				classPortraitStep = 0;
				return;
			case 16:
				rightPanelMark = -1;
				iconX = 320;
				carShowStep = 0;
				return;
			case 32:
				rowCount = 0;
				panelOpenStep = 0;
				return;
			case 64:
				stageBannerY = (short) -Layout.panelRects[16][3];
				panelGap = 160;
				itemCount = 0;
				bannerStep = 0;
				return;
			case 128:
				menuEdgeSegments = fullMenuEdgeSegments;
				menuRowX = 0;
				menuSlideStep = 0;
				return;
			case 256:
				rowBlinkPhase = 6;
				rowBlinkStep = 0;
				return;
			case 512:
				frameTilesWide = 0;
				return;
			case 1024:
				cellSizeOdd = cellSize;
				cellSizeEven = cellSize;
				curtainWidth = 320;
				curtainShrinking = true;
				return;
			case 2048:
				cutInSplit = 240;
				portraitShiftX = 320;
				skillIconShown = false;
				animBlocksUpdate = true;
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
		// A new pick is taken only while portraitSliding is clear and only when it differs from the current
		// one. Once a slide starts, portraitSliding stays set until cleared elsewhere.
		if (!portraitSliding && (newPick = stageScript.drawDialogLine(graphics, 10, 160, 300, 80, speakerPortrait)) != -1 && newPick != speakerPortrait) {
			// Picks 7 and 13 are recorded but start no slide and are never drawn.
			if (newPick != 7 && newPick != 13) {
				portraitSliding = true;
				// Each slide switches side. portraitSlideX starts at minus the image width, fully off
				// screen.
				portraitOnLeft = !portraitOnLeft;
				portraitSlideX = (short) -halfPortraits[newPick].getWidth();
			}
			speakerPortrait = newPick;
		}
		if (speakerPortrait != -1 && speakerPortrait != 7 && speakerPortrait != 13) {
			if (portraitOnLeft) {
				drawImage(graphics, halfPortraits[speakerPortrait], portraitSlideX, 150 - halfPortraits[speakerPortrait].getHeight());
				return;
			}
			// The right-side case mirrors the left one: x = 320 - width - portraitSlideX.
			drawImage(graphics, halfPortraits[speakerPortrait], 320 - halfPortraits[speakerPortrait].getWidth() - portraitSlideX, 150 - halfPortraits[speakerPortrait].getHeight());
		}
	}

	private void drawCarShop() {
		int bgTileCount = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int tile = 0; tile < bgTileCount; tile++) {
			drawImage(graphics, tileImage, tile * tileImage.getWidth(), 0);
		}
		drawRegion(graphics, borderImage, Layout.uiSheetRects[1][0], Layout.uiSheetRects[1][1], Layout.uiSheetRects[1][2], Layout.uiSheetRects[1][3], panelX, 5);
		if (leftPanelMark != -1) {
			drawRegion(graphics, borderImage, Layout.uiSheetRects[19 + leftPanelMark][0], Layout.uiSheetRects[19 + leftPanelMark][1], Layout.uiSheetRects[19 + leftPanelMark][2], Layout.uiSheetRects[19 + leftPanelMark][3], panelX + Layout.uiOffsets[2 + leftPanelMark][0],
					5 + Layout.uiOffsets[2 + leftPanelMark][1]);
		}
		for (int bar = 0; bar < Layout.barY.length; bar++) {
			// Each bar image is clipped to statBarWidths[bar], so only that much of the full bar
			// shows.
			graphics.setClip(panelX + 27, 5 + Layout.barY[bar], statBarWidths[bar], barImages[0].getHeight());
			drawImage(graphics, barImages[0], panelX + 27, 5 + Layout.barY[bar]);
		}
		graphics.setClip(0, 0, 320, 240);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3], rightPanelX, 14);
		if (rightPanelMark != -1) {
			drawRegion(graphics, borderImage, Layout.uiSheetRects[15 + rightPanelMark][0], Layout.uiSheetRects[15 + rightPanelMark][1], Layout.uiSheetRects[15 + rightPanelMark][2], Layout.uiSheetRects[15 + rightPanelMark][3], rightPanelX + Layout.uiOffsets[5][0],
					5 + Layout.uiOffsets[5][1] - Layout.uiSheetRects[15 + rightPanelMark][3] / 2 + 9);
		}
		drawImage(graphics, carImages[shopCursor], iconX, 5);
		// Since minus binds tighter than >>, this is (320 - width) / 2, which centres the panel. A
		// width of 250 gives 35.
		drawRegion(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1], Layout.panelRects[0][2], Layout.panelRects[0][3], 320 - Layout.panelRects[0][2] >> 1, 10 + Layout.uiSheetRects[1][3]);
		for (int panelRow = 0; panelRow < rowCount; panelRow++) {
			drawRegion(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1], Layout.panelRects[1][2], Layout.panelRects[1][3], 320 - Layout.panelRects[0][2] >> 1,
					panelRow * Layout.panelRects[1][3] + 10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3]);
		}
		// rowCount grows toward fullPanelRows while the panel opens. The footer follows the last row
		// until it is fully open, then it is pinned at y = 230 minus its height.
		if (rowCount == fullPanelRows) {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1, 230 - Layout.panelRects[2][3]);
		} else {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
					10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3] + rowCount * Layout.panelRects[1][3]);
		}
		if (rowCount == fullPanelRows) {
			// Horizontal and vertical insets of the list area inside the panel.
			int[] listInsets = {35, 23};
			// Number of header tiles needed to span the inner width (panel width minus both
			// insets), plus one for the remainder.
			int headerTileCount = (Layout.panelRects[0][2] - (listInsets[0] << 1)) / Layout.panelRects[5][2] + 1;
			// Rows are spaced one pixel apart, hence height + 1.
			int listRows = (188 - (10 + Layout.uiSheetRects[1][3] + listInsets[1])) / (Layout.panelRects[4][3] + 1);
			// The inner width split into thirds gives the column positions. For example, 250 - 70
			// = 180 gives steps of 60 px.
			int columnStep = (Layout.panelRects[0][2] - (listInsets[0] << 1)) / 3;
			graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + listInsets[0], 10 + Layout.uiSheetRects[1][3] + listInsets[1], Layout.panelRects[0][2] - (listInsets[0] << 1), Layout.panelRects[5][3]);
			for (int headerTile = 0; headerTile < headerTileCount; headerTile++) {
				drawRegion(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2], Layout.panelRects[5][3],
						(320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + headerTile * Layout.panelRects[5][2], 10 + Layout.uiSheetRects[1][3] + listInsets[1]);
			}
			drawRegion(graphics, labelSheet, Layout.labelRects[0][0], Layout.labelRects[0][1], Layout.labelRects[0][2], Layout.labelRects[0][3], (320 - Layout.panelRects[0][2] >> 1) + listInsets[0],
					10 + Layout.uiSheetRects[1][3] + listInsets[1] + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
			drawRegion(graphics, labelSheet, Layout.labelRects[10][0], Layout.labelRects[10][1], Layout.labelRects[10][2], Layout.labelRects[10][3], (320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + (columnStep << 1),
					10 + Layout.uiSheetRects[1][3] + listInsets[1] + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
			drawRegion(graphics, labelSheet, Layout.labelRects[2][0], Layout.labelRects[2][1], Layout.labelRects[2][2], Layout.labelRects[2][3], (320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + columnStep + 20,
					10 + Layout.uiSheetRects[1][3] + listInsets[1] + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
			// This clip stops the row tiles at y 218 so they do not run into the footer.
			graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + listInsets[0], 10 + Layout.uiSheetRects[1][3] + listInsets[1], Layout.panelRects[0][2] - (listInsets[0] << 1),
					218 - (10 + Layout.uiSheetRects[1][3] + listInsets[1]));
			for (int column = 0; column < headerTileCount; column++) {
				for (int gridRow = 0; gridRow < listRows; gridRow++) {
					drawRegion(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2], Layout.panelRects[4][3],
							(320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + column * Layout.panelRects[5][2],
							12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + gridRow * (Layout.panelRects[4][3] + 1));
				}
			}
			graphics.setClip(0, 0, 320, 240);
			// Only the window from listPos to listPos + listLimit is drawn, and never past the end
			// of shopCars.
			for (int row = listPos; row < shopCars.length && row < listPos + listLimit; row++) {
				if (row == shopCursor) {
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
				drawTiles(graphics, shopCars[row] + 7, (320 - Layout.panelRects[0][2] >> 1) + listInsets[0],
						12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1), 2);
				// A car marked in carOwned shows the check image instead of its price.
				if (carOwned[shopCars[row]]) {
					drawImage(graphics, checkImages[1], 160 - checkImages[1].getWidth() / 2 - 20,
							12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1)
							+ (Layout.panelRects[4][3] - checkImages[1].getHeight() >> 1));
				} else {
					drawMoneyNumber(graphics, (320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + (columnStep << 1) - 10,
							12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1)
							+ (Layout.panelRects[4][3] - 13 >> 1), Layout.carPrices[shopCars[row]]);
				}
				drawTiles(graphics, findCarClass(shopCars[row] + 1), (320 - Layout.panelRects[0][2] >> 1) + listInsets[0] + (columnStep << 1) + 10,
						12 + Layout.uiSheetRects[1][3] + listInsets[1] + Layout.panelRects[5][3] + (row - listPos) * (Layout.panelRects[4][3] + 1), 2);
			}
			drawMoneyNumber(graphics, 320 - (320 - Layout.panelRects[0][2] >> 1) - listInsets[0] - 10, 210, money);
		}
	}

	private void updateCarShop() {
		if (leftKeyLabel != Layout.LABEL_OK) {
			leftKeyLabel = Layout.LABEL_OK;
		}
		if (rightKeyLabel != Layout.LABEL_BACK) {
			rightKeyLabel = Layout.LABEL_BACK;
		}
		checkTouch();
		// Bits 0x100 and 0x10 both act as confirm. 0x200 leaves for the menu, bit 1 moves up and
		// bit 2 moves down.
		if ((inputFlags & 0x100) != 256 && (inputFlags & 0x10) != 16) {
			if ((inputFlags & 0x200) == 512) {
				enterScreen(Layout.MAIN_MENU);
			} else if ((inputFlags & 1) == 1) {
				byte prevCursor = shopCursor;
				shopCursor--;
				// The cursor clamps at the first entry instead of wrapping.
				if (shopCursor < 0) {
					shopCursor = 0;
				}
				if (shopCursor < listPos) listPos--;
				if (prevCursor != shopCursor) {
					// The animation flag is raised only when the cursor actually moved, so presses
					// at either end do nothing visible.
					addFlags((short) 4);
				}
			} else if ((inputFlags & 2) == 2) {
				byte prevCursor = shopCursor;
				shopCursor++;
				if (shopCursor >= shopCars.length) {
					// The cursor clamps at the last entry.
					shopCursor = (byte) (shopCars.length - 1);
				}
				// Scrolls the window down by one once the cursor passes its last visible row.
				if (shopCursor - listPos >= listLimit) {
					listPos++;
				}
				if (prevCursor != shopCursor) {
					addFlags((short) 4);
				}
			}
		} else if (carOwned[shopCars[shopCursor]]) {
			openDialog(15, Layout.ownedText);
		} else if (addMoney(-Layout.carPrices[shopCars[shopCursor]])) {
			addMoney(Layout.carPrices[shopCars[shopCursor]]);
			openDialog(22, Layout.buyQuestion);
		} else {
			openDialog(15, Layout.noMoneyText);
		}
		// The stat bar targets are reloaded from the car under the cursor on every call, so the
		// bars always follow the selection.
		for (int i = 0; i < barTarget.length; i++) {
			barTarget[i] = Layout.CAR_STATS[shopCars[shopCursor]][i];
		}
		// Clearing the flags makes each key press take effect once.
		inputFlags = 0;
	}

	// Adds a car id unless it is already known; its equipment row starts empty (-1).
	public final void addOwnedCar(byte newCarId) {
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
		// example, a width of 48 gives 6 + 1 = 7 tiles. The count uses Layout.uiSheetRects[3][2] but the step
		// uses tileImage's width, so the two must agree.
		int tileCount = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int k = 0; k < tileCount; k++)
		{
			drawImage(graphics, tileImage, k * tileImage.getWidth(), 0);
		}
		drawRegion(graphics, borderImage, Layout.uiSheetRects[1][0], Layout.uiSheetRects[1][1], Layout.uiSheetRects[1][2], Layout.uiSheetRects[1][3], panelX, 5);
		if (leftPanelMark != -1)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[19 + leftPanelMark][0], Layout.uiSheetRects[19 + leftPanelMark][1], Layout.uiSheetRects[19 + leftPanelMark][2], Layout.uiSheetRects[19 + leftPanelMark][3], panelX + Layout.uiOffsets[2 + leftPanelMark][0],
					5 + Layout.uiOffsets[2 + leftPanelMark][1]);
		}
		// stat bars: base bar, then an overlay showing the value after the selected change
		for (int k = 0; k < Layout.barY.length; k++)
		{
			graphics.setClip(panelX + 27, 5 + Layout.barY[k], statBarWidths[k], barImages[0].getHeight());
			drawImage(graphics, barImages[0], panelX + 27, 5 + Layout.barY[k]);
			// barPreview is the previewed value and barTarget the current one. A zero count means there
			// is no preview. A lower preview uses barImages[1] and a higher one uses barImages[2].
			if (barPreview[k] != 0 && barPreview[k] != barTarget[k] && barPreview[k] < barTarget[k])
			{
				// The overlay width scales the value on a 0..999 range. For example, 500 on a 120-pixel
				// image gives 500 * 120 / 999 = 60 pixels. This clip is not limited by statBarWidths.
				graphics.setClip(panelX + 27, 5 + Layout.barY[k], barPreview[k] * barImages[1].getWidth() / 999, barImages[1].getHeight());
				drawImage(graphics, barImages[1], panelX + 27, 5 + Layout.barY[k]);
			}
			else if (barPreview[k] != 0 && barPreview[k] != barTarget[k] && barPreview[k] > barTarget[k])
			{
				graphics.setClip(panelX + 27, 5 + Layout.barY[k], barPreview[k] * barImages[2].getWidth() / 999, barImages[2].getHeight());
				drawImage(graphics, barImages[2], panelX + 27, 5 + Layout.barY[k]);
			}
		}
		graphics.setClip(0, 0, 320, 240);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3], rightPanelX, 14);
		if (rightPanelMark != -1)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[15 + rightPanelMark][0], Layout.uiSheetRects[15 + rightPanelMark][1], Layout.uiSheetRects[15 + rightPanelMark][2], Layout.uiSheetRects[15 + rightPanelMark][3], rightPanelX + Layout.uiOffsets[5][0],
					5 + Layout.uiOffsets[5][1] - Layout.uiSheetRects[15 + rightPanelMark][3] / 2 + 9);
		}
		if (carImages != null && carImages[carIndex] != null)
		{
			drawImage(graphics, carImages[carIndex], iconX, 5);
		}
		// - binds tighter than >>, so x is (320 - w) / 2, which centers the panel. For example, w =
		// 250 gives x = 35.
		drawRegion(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1], Layout.panelRects[0][2], Layout.panelRects[0][3], 320 - Layout.panelRects[0][2] >> 1, 10 + Layout.uiSheetRects[1][3]);
		// The middle rows unroll one per rowCount. The bottom cap follows them until rowCount reaches
		// fullPanelRows, and only then is it pinned and the content drawn.
		for (int k = 0; k < rowCount; k++)
		{
			drawRegion(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1], Layout.panelRects[1][2], Layout.panelRects[1][3], 320 - Layout.panelRects[0][2] >> 1,
					k * Layout.panelRects[1][3] + 10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3]);
		}
		if (rowCount == fullPanelRows)
		{
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1, 230 - Layout.panelRects[2][3]);
		}
		else
		{
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
					10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3] + rowCount * Layout.panelRects[1][3]);
		}
		// panel fully unrolled: draw its content
		if (rowCount == fullPanelRows)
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
				drawRegion(graphics, labelSheet, Layout.labelRects[0][0], Layout.labelRects[0][1], Layout.labelRects[0][2], Layout.labelRects[0][3], (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 15,
						10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1 + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
				drawRegion(graphics, labelSheet, Layout.labelRects[1][0], Layout.labelRects[1][1], Layout.labelRects[1][2], Layout.labelRects[1][3], 175,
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
						drawTiles(graphics, inCareer ? 0 : findCarClass(carIds[row + listPos]), 170,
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
					drawRegion(graphics, partCategoryIcons, category * 15, 0, 15, 15, (320 - Layout.panelRects[17][2] + 6 >> 1) + category * (Layout.panelRects[12][2] + 8),
							10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3]);
					if (category == garageCategory)
					{
						// Each category icon is 15 pixels wide in the strip. The 8th cell, at x = 105 (7 *
						// 15), is the overlay for the selected category.
						drawRegion(graphics, partCategoryIcons, 105, 0, 15, 15, (320 - Layout.panelRects[17][2] + 6 >> 1) + category * (Layout.panelRects[12][2] + 8),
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
				drawRegion(graphics, labelSheet, Layout.labelRects[3 + garageCategory][0], Layout.labelRects[3 + garageCategory][1], Layout.labelRects[3 + garageCategory][2], Layout.labelRects[3 + garageCategory][3], 320 - Layout.labelRects[3 + garageCategory][2] >> 1,
						11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[5][3] - Layout.labelRects[3 + garageCategory][3] >> 1));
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
				for (int part = 0; part < partOwned[garageCategory].length; part++)
				{
					if (partOwned[garageCategory][part])
					{
						if (shown - 1 == garagePartCursor)
						{
							short scroll = this.nameScrollX;
							drawText(Layout.partNames[garageCategory][part], graphics, Layout.textShadowColor, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + scroll,
									11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + Layout.panelRects[4][3]);
							drawText(Layout.partNames[garageCategory][part], graphics, Layout.textColor, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1 + scroll,
									11 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[4][3] + 1));
							// The fitted-part mark sits outside the name clip, so the clip is widened for it and
							// restored afterwards.
							graphics.setClip(0, 0, 320, 240);
							// mark the part currently fitted to the car
							if (carEquipment[carIndex][garageCategory] == part)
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
					// The clip is one line high, and statDiffText is shifted by statDiffScroll inside it.
					graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 205, Layout.panelRects[0][2] - (margin[0] << 1), lineHeight + 2);
					drawText(statDiffText, graphics, Layout.textShadowColor, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + statDiffScroll, 205);
					drawText(statDiffText, graphics, Layout.textColor, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1 + statDiffScroll, 206);
				}
			}
			graphics.setClip(0, 0, 320, 240);
		}
	}

	private void updateGarage()
	{
		int[] margin = {35, 23};
		String partName = "";
		if (leftKeyLabel != Layout.LABEL_OK) leftKeyLabel = Layout.LABEL_OK;
		if (rightKeyLabel != Layout.LABEL_BACK) rightKeyLabel = Layout.LABEL_BACK;
		checkTouch();

		if ((inputFlags & 0x100) != 256 && (inputFlags & 0x10) != 16)
		{
			if ((inputFlags & 0x200) == 512)
			{
				// Backing out of the parts tab also clears the preview bars. From the car tab it leaves
				// the screen.
				if (listSel > 0) { listSel--; for (int k = 0; k < barPreview.length; k++) barPreview[k] = 0; }
				else enterScreen(inCareer ? Layout.CAREER : Layout.MAIN_MENU);
			}
			else if ((inputFlags & 4) == 4)
			{
				if (listSel == 1) { garageCategory--;
														// Categories wrap within 0..6, and the part cursor restarts at the
														// first part.
														if (garageCategory < 0) garageCategory = 6; garagePartCursor = 0; updateStatDiff();
														}
			}
			else if ((inputFlags & 8) == 8)
			{
				if (listSel == 1) { garageCategory++;
														if (garageCategory > 6) garageCategory = 0; garagePartCursor = 0; updateStatDiff();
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
				else { garagePartCursor--; if (garagePartCursor < 0) garagePartCursor = 0;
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
															 garagePartCursor++;
															 for (int k = 0; k < partOwned[garageCategory].length; k++)
															 { if (partOwned[garageCategory][k]) n++; }
															 // Clamps the cursor at the last available part, with no wrap. When
															 // n is 0 this would give -1, so the next line resets it to 0.
															 if (garagePartCursor >= n) garagePartCursor = (byte) (n - 1);
															 if (n == 0) garagePartCursor = 0;
															 updateStatDiff();
															 }
			}
		}
		else if (listSel != 0)
		{
			// n starts at -1 so it counts available parts from zero, matching garagePartCursor.
			int n = -1;
			for (int q = 0; q < partOwned[garageCategory].length; q++)
			{
				if (partOwned[garageCategory][q]) n++;
				// Confirming the part already fitted opens screen 23 and returns early. This clears
				// inputFlags and skips the scroll updates below.
				if (garagePartCursor == n && carEquipment[carIndex][garageCategory] == q) { openDialog(23, Layout.alreadyEquippedText); inputFlags = 0; return; }
			}
			// With more than one car and at least one available part, screen 18 opens instead of fitting
			// the part here.
			if (carCount > 1 && n >= 0) openDialog(18, null);
			else
				if (n != -1)
				{ int index = -1;
					for (int q = 0; q < partOwned[garageCategory].length; q++)
						if (partOwned[garageCategory][q])
						{ index++;
							// Stores the partOwned index of the garagePartCursor-th available part, not the cursor
							// position itself.
							if (garagePartCursor == index) { carEquipment[carIndex][garageCategory] = (byte) q; break; } }
					// The preview is cleared once the part is fitted.
					for (int k = 0; k < barPreview.length; k++) barPreview[k] = 0;
					openDialog(15, Layout.textFitted); }
		}
		else { listSel = 1; updateStatDiff(); }

		// scroll texts that are wider than the panel
		int nameWidth = font.stringWidth(statDiffText);
		if (nameWidth > Layout.panelRects[0][2] - (margin[0] << 1))
		{
			// The text moves 5 pixels per call. Once it is fully off the left edge, it restarts at the
			// right edge of the inner width.
			statDiffScroll -= 5;
			if (statDiffScroll < -nameWidth) statDiffScroll = (short) (Layout.panelRects[0][2] - (margin[0] << 1));
		}
		// rank stays "" when no part is available. Its width is then 0, so the name does not scroll.
		int partOrdinal = 0;
		for (int k = 0; k < partOwned[garageCategory].length; k++)
			if (partOwned[garageCategory][k])
			{ if (garagePartCursor == partOrdinal) { partName = Layout.partNames[garageCategory][k]; break; }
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
			// idx becomes the partOwned index of the garagePartCursor-th available part, counting from
			// zero. If the cursor is past the last available part, idx stays 0.
			for (int part = 0; part < partOwned[this.garageCategory].length; part++)
				if (partOwned[this.garageCategory][part])
					{ if (availableCount == this.garagePartCursor) { selectedPart = part; } availableCount++; }
			// With no available part in the category, the preview bars and the text are cleared.
			if (availableCount != 0)
			{
				byte rIdx = this.garageCategory, cIdx = this.carIndex;
				int chosenPart = selectedPart;
				byte chosenCategory = rIdx;
				GameCanvas cvs = this;

						// start from the current stats, remove the fitted part and add the selected one
						for (int k = 0; k < cvs.barTarget.length; k++) cvs.barPreview[k] = cvs.barTarget[k];
						// The labelled loops only act where category == chosenCategory and level == chosenPart. If chosenPart is not below
						// Layout.PART_LEVELS[chosenCategory].length, no change is applied and barPreview stays equal to
						// barTarget.
						scan:
						for (int category = 0; category < Layout.PART_LEVELS.length; category++)
							if (chosenCategory == category)
								for (int level = 0; level < Layout.PART_LEVELS[category].length; level++)
									if (chosenPart == level)
									{
										// -1 means the category has nothing fitted, so there is nothing to subtract.
										if (cvs.carEquipment[cIdx][category] != -1)
											for (int q = 0; q < Layout.partStats[category][cvs.carEquipment[cIdx][category]].length; q += 2)
												cvs.barPreview[Layout.partStats[category][cvs.carEquipment[cIdx][category]][q]] -= Layout.partStats[category][cvs.carEquipment[cIdx][category]][q + 1];
										for (int q = 0; q < Layout.partStats[category][chosenPart].length; q += 2)
										{ cvs.barPreview[Layout.partStats[category][chosenPart][q]] += Layout.partStats[category][chosenPart][q + 1]; } break scan;
									}
				statDiffText = "";
						for (int k = 0; k < barPreview.length; k++)
							if (barPreview[k] != barTarget[k]) statDiffText = statDiffText + Layout.statNames[k] + barTarget[k] + "-" + barPreview[k] + "  ";
				statDiffScroll = 0;
				return;
			}
			for (int k = 0; k < barPreview.length; k++) barPreview[k] = 0;
			statDiffText = "";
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
     * Draws nothing while no track is loaded. The scene and HUD are drawn only while overlayFlags bit 2
     * is clear, and while bit 4 is clear or screen 21 is showing.
     */
    private void drawRace() {
        if (this.map == null) {
            return;
        }
        this.map.paintRoad(this.graphics, 160, 240, (this.overlayFlags & 2) != 2);
        int row = 0;
        int playerListed = 0;
        if ((this.overlayFlags & 2) != 2 && ((this.overlayFlags & 4) != 4 || this.dialogId == 21)) {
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
                            this.cars[carNo].draw(this.graphics, 160, 240 - this.map.segments[i][1] - this.carLeanY - this.carBounce, 0, getCarImage(this.cars[carNo].model), this.tyreImage, this.carRiseImage, this.carAccelImage, this.carEdgeImage, this.carSwerveImage, this.badImage, this.carHitImage, this.aimImage, null);
                        } else {
                            this.cars[carNo].draw(this.graphics, 160 + this.map.segments[i][0] + laneX - this.cars[0].getX(), 240 - this.map.segments[i][1], i, getCarImage(this.cars[carNo].model), this.tyreImage, null, null, null, null, null, null, null, this.carFountImage);
                        }
                    }
                    if (carNo == this.targetCar) {
                        // Small moves are ignored so the cursor does not jitter; a jump of 8 px or
                        // more snaps it to the target. It is drawn centered on the stored
                        // position.
                        if (mag(this.cursorPos[0] - this.cars[carNo].screenX) > 7 || mag(this.cursorPos[1] - this.cars[carNo].screenY) > 7) {
                            this.cursorPos[0] = this.cars[carNo].screenX;
                            this.cursorPos[1] = this.cars[carNo].screenY;
                        }
                        drawRegion(this.graphics, this.aimImage, Layout.aimFrames[this.aimFrame][0], Layout.aimFrames[this.aimFrame][1], Layout.aimFrames[this.aimFrame][2], Layout.aimFrames[this.aimFrame][3], this.cursorPos[0] - Layout.aimFrames[this.aimFrame][2] / 2, this.cursorPos[1] - Layout.aimFrames[this.aimFrame][3] / 2);
                    }
                }
                // Objects and markers are drawn after this row's cars, so they overlap cars on the
                // same row but are covered by nearer rows.
                this.map.drawItemBoxes(this.graphics, 160, 240, segIndex, i, this.arkImage);
                this.map.drawCoins(this.graphics, 160, 240, this.cars[0].getLap(), segIndex, i, this.roadMoneySheet);
            }
            this.map.paintFinishBanner(this.graphics, 160, 240);
            // The label's y is shifted by the height difference, so its bottom lines up with the
            // lap digits drawn at y 5.
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[7][0], Layout.hudFrames[7][1], Layout.hudFrames[7][2], Layout.hudFrames[7][3], 10, 5 + (Layout.lapFrames[0][3] - Layout.hudFrames[7][3]));
            int lapDigitX = 10 + (Layout.hudFrames[7][2] + 3);
            byte lap;
            // Lap 0, before the start line is crossed, shows as 1, and laps past the last one show
            // as the lap count. lap - 1 indexes the digit frames, so lap must stay at least 1.
            if ((lap = this.cars[0].getLap() == 0 ? (byte) 1 : this.cars[0].getLap()) > Scene.raceLaps) {
                lap = Scene.raceLaps;
            }
            drawRegion(this.graphics, this.lapSheet, Layout.lapFrames[lap - 1][0], Layout.lapFrames[lap - 1][1], Layout.lapFrames[lap - 1][2], Layout.lapFrames[lap - 1][3], lapDigitX, 5);
            int lapSlashX = lapDigitX + (Layout.lapFrames[lap - 1][2] + 3);
            drawRegion(this.graphics, this.lapSheet, Layout.lapFrames[3][0], Layout.lapFrames[3][1], Layout.lapFrames[3][2], Layout.lapFrames[3][3], lapSlashX, 5 + (Layout.lapFrames[0][3] - Layout.lapFrames[3][3]));
            int totalLapsX = lapSlashX + (Layout.lapFrames[3][2] + 3);
            // Frame 3 is the separator, and frames from 3 + Scene.raceLaps on are read as the total
            // laps.
            drawRegion(this.graphics, this.lapSheet, Layout.lapFrames[3 + Scene.raceLaps][0], Layout.lapFrames[3 + Scene.raceLaps][1], Layout.lapFrames[3 + Scene.raceLaps][2], Layout.lapFrames[3 + Scene.raceLaps][3], totalLapsX, 5 + (Layout.lapFrames[0][3] - Layout.lapFrames[3 + Scene.raceLaps][3]));
            this.map.paintMinimap(this.graphics, 10, 20);
            for (int car = 1; car < this.cars.length; car++) {
                this.map.paintMarker(this.graphics, 10, 20, this.cars[car].trackIndex, false);
            }
            // The player's minimap marker is drawn last so that it sits on top of the others.
            this.map.paintMarker(this.graphics, 10, 20, this.cars[0].trackIndex, true);
            // race time in hundredths of a second, shown as mm:ss:hh (-1 draws the separator)
            int raceTime = this.cars[0].getRaceTime();
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[20][0], Layout.hudFrames[20][1], Layout.hudFrames[20][2], Layout.hudFrames[20][3], 320 - Layout.hudFrames[20][2] - Layout.hudFrames[21][2], 0);
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[21][0], Layout.hudFrames[21][1], Layout.hudFrames[21][2], Layout.hudFrames[21][3], 320 - Layout.hudFrames[21][2], 0);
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
            drawImage(this.graphics, this.racerHeadPortraits[0], rankIconX, 0);
            rankIconX += 26;
            // Rank is 1-based, so rank 1 uses frame 0.
            drawRegion(this.graphics, this.rankSheet, Layout.rankFrames[this.cars[0].rank - 1][0], Layout.rankFrames[this.cars[0].rank - 1][1], Layout.rankFrames[this.cars[0].rank - 1][2], Layout.rankFrames[this.cars[0].rank - 1][3], rankIconX, 21 - Layout.rankFrames[this.cars[0].rank - 1][3]);
            int moneyX = 320 - Layout.hudFrames[2][2];
            short moneyPanelY = Layout.hudFrames[20][3];
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[2][0], Layout.hudFrames[2][1], Layout.hudFrames[2][2], Layout.hudFrames[2][3], moneyX, moneyPanelY);
            moneyX += 75;
            int goalLineY = moneyPanelY + Layout.hudFrames[2][3];
            drawMoneyNumber(this.graphics, moneyX, goalLineY - 5 - this.moneyDigits.getHeight(), this.money);
            goalLineY += 20;
            // Each goal line is right-aligned and drawn twice: a shadow, then the text 1 px right
            // and 1 px down. Goal column 5 uses -1 for "no goal", while the others use 0.
            if (this.gameMode == 2) {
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
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[0][0], Layout.hudFrames[0][1], Layout.hudFrames[0][2], Layout.hudFrames[0][3], chargeBarX, chargeBarY);
            chargeBarX += 5;
            chargeBarY += 8;
            // The charge fill is clipped to a width scaled from the percentage. For example, an 80
            // px bar at 25% shows 20 px. At exactly 100, an animated 6 px strip chosen by barFrame
            // replaces the fill.
            int chargeFillWidth = Layout.hudFrames[5][2] * this.skillMeter.getCharge() / 100;
            if (this.skillMeter.getCharge() == 100) {
                drawRegion(this.graphics, this.skillFullImage, 0, this.barFrame * 6, this.skillFullImage.getWidth(), 6, chargeBarX, chargeBarY);
            } else {
                this.graphics.setClip(chargeBarX, chargeBarY, chargeFillWidth, Layout.hudFrames[5][3]);
                drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[5][0], Layout.hudFrames[5][1], Layout.hudFrames[5][2], Layout.hudFrames[5][3], chargeBarX, chargeBarY);
                // The clip must be restored to the full screen, or everything drawn later would be
                // cut to the bar.
                this.graphics.setClip(0, 0, 320, 240);
            }
            int firstSlotX = 320 - Layout.hudFrames[1][2];
            int slotY = 240 - Layout.hudFrames[8][3] - 20;
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[1][0], Layout.hudFrames[1][1], Layout.hudFrames[1][2], Layout.hudFrames[1][3], firstSlotX, slotY);
            // -1 marks an empty item slot. The sheet has two columns of 8 icons: the right half
            // serves slot 0 and the left half serves slot 1. The second value picks a 7 px wide
            // frame in the toolDigits strip.
            if (this.cars[0].items[0][0] != -1) {
                drawRegion(this.graphics, this.smallToolSheet, this.smallToolSheet.getWidth() >> 1, this.cars[0].items[0][0] * (this.smallToolSheet.getHeight() / 8), this.smallToolSheet.getWidth() >> 1, this.smallToolSheet.getHeight() / 8, firstSlotX + 3, slotY + 3);
                drawRegion(this.graphics, this.toolDigits, this.cars[0].items[0][1] * 7, 0, 7, 10, firstSlotX + 15, slotY + 15);
            }
            int secondSlotX = 320 - Layout.hudFrames[8][2] - 25;
            slotY += 20;
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[8][0], Layout.hudFrames[8][1], Layout.hudFrames[8][2], Layout.hudFrames[8][3], secondSlotX, slotY);
            if (this.cars[0].items[1][0] != -1) {
                drawRegion(this.graphics, this.smallToolSheet, 0, this.cars[0].items[1][0] * (this.smallToolSheet.getHeight() / 8), this.smallToolSheet.getWidth() >> 1, this.smallToolSheet.getHeight() / 8, secondSlotX + 6, slotY + 6);
                drawRegion(this.graphics, this.toolDigits, this.cars[0].items[1][1] * 7, 0, 7, 10, secondSlotX + 20, slotY + 20);
            }
            int nitroY = 240 - Layout.hudFrames[3][3];
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[3][0], Layout.hudFrames[3][1], Layout.hudFrames[3][2], Layout.hudFrames[3][3], 0, nitroY, 2);
            nitroY += 29;
            // The nitro fill is clipped by percentage in the same way as the charge bar.
            int nitroFillWidth = Layout.hudFrames[4][2] * this.cars[0].getEnergy() / 100;
            this.graphics.setClip(66, nitroY, nitroFillWidth, Layout.hudFrames[4][3]);
            drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[4][0], Layout.hudFrames[4][1], Layout.hudFrames[4][2], Layout.hudFrames[4][3], 66, nitroY);
            this.graphics.setClip(0, 0, 320, 240);
            if (this.cars[0].getEnergy() == 100) {
                int overlayTransform = 0;
                // When full, the overlay swaps sheet halves every 2 ticks and is drawn with
                // transform 1 only while animTick / 2 is 2.
                if (this.animTick / 2 == 2) {
                    overlayTransform = 1;
                }
                drawRegion(this.graphics, this.maxAccelImage, 0, this.animTick / 2 % 2 * (this.maxAccelImage.getHeight() >> 1), this.maxAccelImage.getWidth(), this.maxAccelImage.getHeight() >> 1, 66, nitroY - 1, overlayTransform);
            }
            nitroY += 7;
            // This gives 0 to 10 speed bars, with speed above the maximum capped at 10. A maximum
            // speed of 0 throws ArithmeticException.
            int speedBars = this.cars[0].speed * 10 / this.cars[0].getMaxSpeed();
            for (int bar = 0; bar < (speedBars > 10 ? 10 : speedBars); bar++) {
                // Each bar is centered on x 34, and all bars share a bottom edge.
                drawRegion(this.graphics, this.hudSheet, Layout.hudFrames[bar + 10][0], Layout.hudFrames[bar + 10][1], Layout.hudFrames[bar + 10][2], Layout.hudFrames[bar + 10][3], 34 - (Layout.hudFrames[bar + 10][2] >> 1), nitroY - Layout.hudFrames[bar + 10][3]);
            }
            drawNumber(this.graphics, 46, 210, this.cars[0].speed);
            if (this.energyFull && this.animFrame > 2) {
                drawOutlinedText(Layout.messages[1], 320 - this.font.stringWidth(Layout.messages[1]) >> 1, 210);
            }
            // blinkTick 2 hides the flash, and 0 or 1 picks the top or bottom half of the sheet.
            // turnWarnDir 2 draws the same frame with transform 2.
            if (this.turnWarnMs != 0 && this.blinkTick != 2 && this.turnWarnDir == 1) {
                drawRegion(this.graphics, this.turnSignImage, 0, this.blinkTick * (this.turnSignImage.getHeight() >> 1), this.turnSignImage.getWidth(), this.turnSignImage.getHeight() >> 1, 320 - this.turnSignImage.getWidth() >> 1, 240 - this.turnSignImage.getHeight() >> 1);
            } else if (this.turnWarnMs != 0 && this.blinkTick != 2 && this.turnWarnDir == 2) {
                drawRegion(this.graphics, this.turnSignImage, 0, this.blinkTick * (this.turnSignImage.getHeight() >> 1), this.turnSignImage.getWidth(), this.turnSignImage.getHeight() >> 1, 320 - this.turnSignImage.getWidth() >> 1, 240 - this.turnSignImage.getHeight() >> 1, 2);
            }
            if (this.racePhase == 1 && this.countdownStartMs != 0L) {
                // start countdown: frames 2, 1, 0, then the go frame
                int countdownFrame;
                // Whole seconds since countdownStartMs are counted down from 2. For example, 1500 ms
                // gives 1, and 3000 ms or more gives -1, which is clamped so that later frames
                // stay on the go frame.
                if ((countdownFrame = 2 - (int) ((System.currentTimeMillis() - this.countdownStartMs) / 1000L)) < -1) {
                    countdownFrame = -1;
                }
                if (countdownFrame == -1) {
                    drawRegion(this.graphics, this.countdownSheet, Layout.countdownFrames[3][0], Layout.countdownFrames[3][1], Layout.countdownFrames[3][2], Layout.countdownFrames[3][3], 320 - Layout.countdownFrames[3][2] >> 1, 240 - Layout.countdownFrames[3][3] >> 1);
                } else {
                    drawRegion(this.graphics, this.countdownSheet, Layout.countdownFrames[countdownFrame][0], Layout.countdownFrames[countdownFrame][1], Layout.countdownFrames[countdownFrame][2], Layout.countdownFrames[countdownFrame][3], 320 - Layout.countdownFrames[countdownFrame][2] >> 1, 240 - Layout.countdownFrames[countdownFrame][3] >> 1);
                }
            } else if (this.racePhase == 2) {
                this.graphics.setColor(0);
                // One black line is drawn every other pixel row per unit, so 120 units cover all
                // 240 rows. Until then the method returns early, which also skips the indicator,
                // effects and notice below.
                for (int blackLine = 0; blackLine < this.blackoutLines; blackLine++) {
                    this.graphics.fillRect(0, blackLine << 1, 320, 1);
                }
                if (this.blackoutLines != 120) {
                    return;
                }
                // The result list is centered vertically for at most 5 rows.
                int resultsTop = 240 - (this.resultRowImage.getHeight() + 10) * (this.cars.length > 5 ? 5 : this.cars.length) >> 1;
                int placeIndex = 0;
                // At most 4 rows are shown, and never more than resultRowsShown + 1.
                for (; placeIndex < this.raceOrder.length && row < 4 && row <= this.resultRowsShown; row++, placeIndex++) {
                    // the fourth row goes to the player if not listed yet
                    if (row == 3 && playerListed == 0) {
                        // This skips ahead to the player's entry (id 0) so the player's own place
                        // and time are shown. raceOrder must contain 0 from here on, or the index
                        // runs past the end.
                        for (; this.raceOrder[placeIndex] != 0; placeIndex++) {}
                    }
                    // Rows before resultRowsShown are centered. The row equal to resultRowsShown is drawn at
                    // lastRowX, and only when resultRowsShown is at most 4.
                    if (row < this.resultRowsShown) {
                        int rowX = 320 - this.resultRowImage.getWidth() >> 1;
                        int rowY = resultsTop + row * (this.resultRowImage.getHeight() + 10);
                        drawImage(this.graphics, this.resultRowImage, rowX, rowY);
                        drawImage(this.graphics, this.racerHeadPortraits[this.raceOrder[placeIndex]], rowX + 20, rowY + 8);
                        // The player's row gets the nitro marker just left of its frame.
                        if (this.raceOrder[placeIndex] == 0) {
                            playerListed = 1;
                            drawImage(this.graphics, this.winImage, rowX - this.winImage.getWidth(), rowY + (this.resultRowImage.getHeight() - this.winImage.getHeight() >> 1));
                        }
                        drawRegion(this.graphics, this.rankSheet, Layout.rankFrames[placeIndex][0], Layout.rankFrames[placeIndex][1], Layout.rankFrames[placeIndex][2], Layout.rankFrames[placeIndex][3], rowX + 48, rowY + 17 - Layout.rankFrames[placeIndex][3]);
                        // The time uses the same mm:ss:hh layout as the race clock, drawn right to
                        // left from x + 97 in 7 px steps.
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.finishTimes[placeIndex] % 100 % 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.finishTimes[placeIndex] % 100 / 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.finishTimes[placeIndex] % 6000 / 100 % 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.finishTimes[placeIndex] % 6000 / 100 / 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, -1);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.finishTimes[placeIndex] / 6000 % 10);
                        rowX -= 7;
                        drawScoreOrDash(this.graphics, rowX + 97, rowY + 21, this.finishTimes[placeIndex] / 6000 / 10);
                    } else if (this.resultRowsShown <= 4) {
                        // This local copy is stepped left per digit, and the lastRowX field itself is
                        // left unchanged.
                        int lastRowX = this.rowSlideX;
                        int lastRowY = resultsTop + row * (this.resultRowImage.getHeight() + 10);
                        drawImage(this.graphics, this.resultRowImage, lastRowX, lastRowY);
                        drawImage(this.graphics, this.racerHeadPortraits[this.raceOrder[placeIndex]], lastRowX + 20, lastRowY + 8);
                        if (this.raceOrder[placeIndex] == 0) {
                            playerListed = 1;
                        }
                        drawRegion(this.graphics, this.rankSheet, Layout.rankFrames[placeIndex][0], Layout.rankFrames[placeIndex][1], Layout.rankFrames[placeIndex][2], Layout.rankFrames[placeIndex][3], lastRowX + 48, lastRowY + 17 - Layout.rankFrames[placeIndex][3]);
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.finishTimes[placeIndex] % 100 % 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.finishTimes[placeIndex] % 100 / 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, -1);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.finishTimes[placeIndex] % 6000 / 100 % 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.finishTimes[placeIndex] % 6000 / 100 / 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, -1);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.finishTimes[placeIndex] / 6000 % 10);
                        lastRowX -= 7;
                        drawScoreOrDash(this.graphics, lastRowX + 97, lastRowY + 21, this.finishTimes[placeIndex] / 6000 / 10);
                    }
                }
            }
            if (lapBanner != -1) {
                // The chosen frame is centered between frames 6 and 7, which sit 25 px left of
                // center and at x 185.
                drawRegion(this.graphics, this.countdownSheet, Layout.countdownFrames[6][0], Layout.countdownFrames[6][1], Layout.countdownFrames[6][2], Layout.countdownFrames[6][3], 160 - Layout.countdownFrames[6][2] - 25, 240 - Layout.countdownFrames[6][3] >> 1);
                drawRegion(this.graphics, this.countdownSheet, Layout.countdownFrames[lapBanner - 1][0], Layout.countdownFrames[lapBanner - 1][1], Layout.countdownFrames[lapBanner - 1][2], Layout.countdownFrames[lapBanner - 1][3], 320 - Layout.countdownFrames[lapBanner - 1][2] >> 1, 240 - Layout.countdownFrames[lapBanner - 1][3] >> 1);
                drawRegion(this.graphics, this.countdownSheet, Layout.countdownFrames[7][0], Layout.countdownFrames[7][1], Layout.countdownFrames[7][2], Layout.countdownFrames[7][3], 185, 240 - Layout.countdownFrames[7][3] >> 1);
            }
            // The demo race draws the speed lines too.
            if (this.cars[0].isBoosting() && (this.racePhase == 3 || this.screenState == Layout.DEMO_RACE)) {
                // White lines are drawn 50 px above the player's screen position. The count comes
                // from shuffleFrontLines(), which is called again on every loop test.
                this.graphics.setColor(16777215);
                for (int frontLine = 0; frontLine < shuffleFrontLines(); frontLine++) {
                    this.graphics.drawLine(this.cars[0].screenX + Layout.speedLinesFront[this.frontLineOrder[frontLine]][0], this.cars[0].screenY + Layout.speedLinesFront[this.frontLineOrder[frontLine]][1] - 50, this.cars[0].screenX + Layout.speedLinesFront[this.frontLineOrder[frontLine]][2], this.cars[0].screenY + Layout.speedLinesFront[this.frontLineOrder[frontLine]][3] - 50);
                }
                // Gray lines are drawn at the player's screen position, with the count from
                // shuffleRearLines().
                this.graphics.setColor(10526880);
                for (int rearLine = 0; rearLine < shuffleRearLines(); rearLine++) {
                    this.graphics.drawLine(this.cars[0].screenX + Layout.speedLinesRear[this.rearLineOrder[rearLine]][0], this.cars[0].screenY + Layout.speedLinesRear[this.rearLineOrder[rearLine]][1], this.cars[0].screenX + Layout.speedLinesRear[this.rearLineOrder[rearLine]][2], this.cars[0].screenY + Layout.speedLinesRear[this.rearLineOrder[rearLine]][3]);
                }
            }
            if (this.bossRace) {
                // The notice is centered horizontally at mid-screen height.
                drawOutlinedText(Layout.noticeText, 320 - this.font.stringWidth(Layout.noticeText) >> 1, 120);
            }
            // The demo race blinks its bottom message, shown only while animFrame is above 2.
            if (this.screenState == Layout.DEMO_RACE && this.animFrame > 2) {
                drawOutlinedText(Layout.bottomMessage, 320 - this.font.stringWidth(Layout.bottomMessage) >> 1, 190);
            }
        }
    }

	// race modes held in `racePhase` (drawRace tests the same values 1/2/3 as literals)
	private static final int MODE_COUNTDOWN = 1;
	private static final int MODE_RESULTS = 2;	// the post-race results phase
	private static final int MODE_PLAY = 3;

  private void updateRaceScreen() {

     leftKeyLabel   = null;
     rightKeyLabel    = null;
     switch( racePhase ) {
         // countdown before the race starts
         case MODE_COUNTDOWN:
            cooldown    = 0;
            // The first countdown frame only stamps the start time. The race begins 4000 ms after
            // it.
            if( countdownStartMs == 0L )
            {
               countdownStartMs = System.currentTimeMillis();
               cars[0].startState   = 0;
               break;
            }
            if( System.currentTimeMillis() - countdownStartMs >= 4000L )
            {
               for ( int i = cars.length - 1; i >= 0; i-- )
               {
                  cars[i].reset();
                  cars[i].prepare();
               }

               layoutStartGrid();
               // Zeroing timerStart makes the first play frame report an elapsed time of 0.
               countdownStartMs          = 0L;
               timerStart      = 0L;
               cars[0].startState       = -1;

               // In gameMode 2, stats are reset only when challenge rule 4 is off. When it is on, car
               // 0 starts with effect 7 instead.
               if( gameMode == 2 && Layout.challengeRules[chosenStage][4] != 0 )
               {
                  cars[0].items[1][0]     = 7;
                  cars[0].items[1][1]     = 3;
               }
               else if( gameMode == 2 )
               {
                  for ( int i = 0; i < stats.length; i++ )
                  {
                     stats[i]    = 0;
                  }
               }

               racePhase        = MODE_PLAY;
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
            turnWarnDir   = 0;
            turnWarnMs = 0;

            // Input is dropped until the first four result rows have been revealed.
            if( resultRowsShown < 4 && resultRowsShown < cars.length )
            {
               inputFlags  = 0;
            }
            else if( leftKeyLabel != Layout.LABEL_OK )
            {
               leftKeyLabel   = Layout.LABEL_OK;
            }

            // results still being revealed: keep the cars rolling and slide the panel in
            if( ( inputFlags & 0x100 ) != 0x100 && ( inputFlags & 0x10 ) != 0x10 )
            {
               if( carLeanY > 0 )
               {
                  carLeanY--;
               }
               for( int i = 0; i < cars.length; i++ )
               {
                  updateCar( position, i );
                  cars[i].followRoad( mag( position[1] ), map.getHeading(), (byte)i );
                  cars[i].coast();
               }
               skillMeter.cancelSkill();

               // The panel slides in 10 px per frame and is clamped at 120, which takes 12 frames.
               // Nothing below runs until it has arrived.
               if( blackoutLines < 120 )
               {
                  blackoutLines += 10;
                  if( blackoutLines >= 120 )
                  {
                     blackoutLines = 120;
                  }
                  break;
               }

               if( resultRowsShown < 5 && resultRowsShown < cars.length )
               {
                  rowSlideTick++;
                  if( rowSlideTick > 5 )
                  {
                     rowSlideTick = 0;
                     resultRowsShown++;
                  }
                  // rowSlideTick runs 0..5, so each banner step lasts two frames: off the left edge, 6 px
                  // past center, then centered. Every six frames the next result row (resultRowsShown) is
                  // shown.
                  switch( rowSlideTick / 2 )
                  {
                     case 0:
                        rowSlideX = (short)( 5 - resultRowImage.getWidth() );
                        break;
                     case 1:
                        // Shift binds looser than minus, so this is (320 - width) / 2, which
                        // centers the banner on a 320-wide screen. With a banner 200 wide this
                        // gives 60, plus 6 is 66.
                        rowSlideX = (short)( ( 320 - resultRowImage.getWidth() >> 1 ) + 6 );
                        break;
                     case 2:
                        rowSlideX = (short)( 320 - resultRowImage.getWidth() >> 1 );
                        break;
                     default:
                        break;
                  }
               }
               break;
            }

            // The record prompt is skipped in gameMode 2, and in gameMode 1 when bossRace is set.
            if( gameMode != 2 && ( gameMode != 1 || !bossRace ) )
            {
               inputFlags  = 0;

               // a new record for this track asks for the player's name
               for( int i = 0; i < bestTimes[map.mapId].length; i++ )
               {
                  // A slot of -1 counts as empty, so any free slot or slower stored time makes
                  // this a new record.
                  if(
                        bestTimes[map.mapId][i] == -1 ||
                        bestTimes[map.mapId][i] > cars[0].getRaceTime()
                     )
                  {
                     recordsTrack   = map.mapId;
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

               judgeRace();
               break;
            }

            judgeRace();
            break;
         }

         case MODE_PLAY:
            updateRace();
            break;

         default:
            break;
      }

      // The map updates every frame whatever the racePhase, once it exists.
      if( map != null )
      {
         map.updateScene();
      }
   }

   public final void onPlayerFinished() {
      if( bossRace )
      {
         racePhase  = MODE_COUNTDOWN;
         enterScreen( Layout.STATE_ROUND_END );
         return;
      }
      racePhase  = MODE_RESULTS;
   }

   private void judgeRace() {
      if( resultRowsShown < 4 && resultRowsShown < cars.length )
      {
         return;
      }

      if( gameMode == 1 )
      {
         // these stages have a time limit
         if( curStage == 3 || curStage == 5 || curStage == 7 || curStage == 10 )
         {
            // Stages 3, 5, 7 and 10 read limits 0, 2, 4 and 7, so the table needs at least eight
            // entries. Race time is divided by 100 to compare whole seconds.
            int timeLimit  = Layout.stageTimeLimits[curStage - 3];

           if( ( cars[0].getRaceTime() / 100 ) < timeLimit )
            {
               racePhase    = MODE_COUNTDOWN;
               resultRowsShown = 0;
               blackoutLines       = 0;
               rowSlideTick     = 0;

               enterScreen( Layout.STATE_ROUND_END );

               raceIndex++;
            }
            else
            {
            openDialog( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
            }
         }
         else
         {
            // raceOrder[0] == 0 means car 0 finished first.
            if( raceOrder[0] == 0 || stageScript.passRuleOf( raceIndex ) == 0 )
            {
               racePhase    = MODE_COUNTDOWN;
               resultRowsShown = 0;
               blackoutLines       = 0;
               rowSlideTick     = 0;

               enterScreen( Layout.STATE_ROUND_END );

               raceIndex++;
            }
            else
            {
               openDialog( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
            }
         }
      }
      else if( gameMode == 2 )
      {
         // 20 only marks the challenge as passed so far. Any rule that fails resets it to 0.
         prizeLeft     = 20;

         // every rule of the challenge that is not met clears the reward
         if( Layout.challengeRules[chosenStage][1] != 0 && ( cars[0].getRaceTime() / 100 ) >= Layout.challengeRules[chosenStage][1] ) prizeLeft  = 0;

         if( Layout.challengeRules[chosenStage][5] != ( (byte)-1 ) && stats[2] > Layout.challengeRules[chosenStage][5] ) prizeLeft  = 0;

         if( Layout.challengeRules[chosenStage][6] != 0 && stats[1] < Layout.challengeRules[chosenStage][6] ) prizeLeft  = 0;

         if( Layout.challengeRules[chosenStage][7] != 0 && cars[0].crashCount > Layout.challengeRules[chosenStage][7] ) prizeLeft  = 0;

         if( Layout.challengeRules[chosenStage][9] != 0 && stats[0] < Layout.challengeRules[chosenStage][9] ) prizeLeft  = 0;

         if( Layout.challengeRules[chosenStage][11] != 0 && stats[3] < Layout.challengeRules[chosenStage][11] ) prizeLeft  = 0;

         if( prizeLeft == 0 )
         {
         prizeLeft = 0;

            openDialog( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
         }
         else
         {
            if( challengeCleared[chosenStage] )
            {
            enterScreen( Layout.CHALLENGES );
            }
            else
            {
               prizeLeft = Layout.challengeRewards[chosenStage][1];
               // The reward is paid out in five steps; for example, 100 gives 20 per step.
               prizeStep  = prizeLeft / 5;

               openDialog( 20, Layout.rewardPrefix + prizeLeft + Layout.rewardSuffix );
            }
         }
      }
      else
      {
         prizeLeft = 0;
         for( int i = 0; i < 3 && i < raceOrder.length; i++ )
         {
            if( raceOrder[i] == 0 )
            {
               // Rows are chosen by car count minus 2, and each place uses an odd column: place 0
               // reads column 1, place 1 column 3, place 2 column 5. Only the first three places
               // pay.
               prizeLeft = Layout.raceRewards[raceOrder.length - 2][( i << 1 ) + 1];
               break;
            }
         }

         if( prizeLeft == 0 )
         {
            openDialog( 24, null );
         }
         else
         {
            prizeStep  = prizeLeft / 5;

            openDialog( 20, Layout.rewardPrefix + prizeLeft + Layout.rewardSuffix );
         }
      }
   }

   private void updateRace()
   {
      int temp;

      leftKeyLabel               = Layout.LABEL_YES;
      rightKeyLabel             = Layout.LABEL_PAUSE;

      // touch buttons on screen
      if( touchEnabled )
      {
         if( touchPending )
         {
            // Button hit areas are anchored to the bottom-right of a 320x240 screen.
            temp  = 320 - Layout.hudFrames[1][2];
            int  y  = 240 - Layout.hudFrames[8][3] - 20;
            if( isInside( touchPoint[0], touchPoint[1], temp, y, Layout.hudFrames[1][2], Layout.hudFrames[1][3] ) ) inputFlags |= 0x20;

            temp  = 320 - Layout.hudFrames[8][2] - 25;
            y     += 20;
            if( isInside( touchPoint[0], touchPoint[1], temp, y, Layout.hudFrames[8][2], Layout.hudFrames[8][3] ) ) inputFlags |= 0x20;

            temp        = 320 - Layout.hudFrames[8][2] - 25 - Layout.hudFrames[ 0 ][2] + 4 + 5;
            y                 = 240 - Layout.hudFrames[0][3] + 8;
            if( isInside( touchPoint[0], touchPoint[1], temp, y, skillFullImage.getWidth(), 6 ) ) inputFlags |= 0x80;
         }
      }

      checkTouch();

      if( timerStart == 0L )
      {
         timerStart    = System.currentTimeMillis();
         timerElapsed = 0;
      }
      else
      {
         // timerElapsed is the time since the previous frame. Moving timerStart forward by the same
         // amount makes it the current frame's time.
         timerElapsed = (int)( System.currentTimeMillis() - timerStart );

         timerStart += (long)timerElapsed;
      }

      // the highlighted car is cleared after three seconds
      if( lapBanner != -1 )
      {
         if( lapBannerMs == 0L )
         {
            lapBannerMs  = System.currentTimeMillis();
         }
         else if( System.currentTimeMillis() - lapBannerMs > 3000L )
         {
            lapBanner   = -1;
            lapBannerMs  = 0L;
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

      if( !bossRace )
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
            cars[0].useItem();
         }
         else if( ( inputFlags & 0x40 ) == 0x40 )
         {
            inputFlags ^= 0x40;
            cars[0].useItem();
         }
         else if( ( inputFlags & 0x10 ) == 0x10 )
         {
            if( cars[0].attack( targetCar == -1 ? null : cars[targetCar] ) )
            {
               skillMeter.onHit();
            }

            inputFlags ^= 0x10;
         }

         if( ( inputFlags & 1 ) == 1 )
         {
            if( cars[0].getEnergy() == 100 )
            {
               cars[0].setNitroState( (byte)4 );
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
            if( skillMeter.getCharge() == 100 )
            {
               skillMeter.discharge();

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
         turnWarnMs  = 2000;
         turnWarnDir   = 1;
         if( temp == 2 )
         {
            turnWarnDir   = 2;
         }
      }

      if( turnWarnMs > 0 )
      {
         // The 2000 ms turn warning counts down by frame time and is clamped at 0.
         turnWarnMs   -= timerElapsed;
         if( turnWarnMs <= 0 )
         {
            turnWarnMs   = 0;
         }
      }

      // blinkTick cycles 0..2, barFrame 0..8, animTick 0..5 and aimFrame 0..3.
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

      aimFrame++;
      aimFrame %= 4;

      // first pickup of an item kind is announced
      if( cars[0].pickups[ 0 ] != -1 && !pickupTipSeen[cars[0].pickups[ 0 ]] )
      {
         pickupTipSeen[cars[0].pickups[ 0 ]]   = true;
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

      if( gameMode != 2 || Layout.challengeRules[chosenStage][8] != 0 )
      {
         skillMeter.charge( timerElapsed );

         if( skillMeter.getCharge() == 100 )
         {
            showTipOnce( (byte)2 );
         }
      }

      // carLeanY leans between -5 and 5 with acceleration or braking, then eases back to 0 by 1
      // per frame.
      if( cars[0].isAccelerating() )
      {
         carLeanY++;
         if( carLeanY >= 5 )
         {
            carLeanY   = 5;
         }
      }
      else if( cars[0].isBraking() )
      {
         carLeanY--;
         if( carLeanY <= -5 )
         {
            carLeanY   = -5;
         }
      }
      else if( carLeanY > 0 )
      {
         carLeanY--;
      }
      else if( carLeanY < 0 )
      {
         carLeanY++;
      }

      energyFull = false;
      for( int i = 0; i < cars.length; i++ )
      {
         cars[i].updateEnergy( timerElapsed );

         if( i == 0 && cars[i].getEnergy() == 100 )
          {
            showTipOnce( (byte)1 );
         }

         cars[i].setRoadAngle( map.headingAt( cars[i].trackIndex ) );

         boolean ahead  = updateCar( position, i );

              cars[i].followRoad( mag( position[1] ), map.getHeading(), (byte)i );

              // Once racePhase has left MODE_PLAY, the frame stops, and later cars in the list are not
              // updated.
              if( racePhase != MODE_PLAY )
                  return;

         if( !ahead )
         {
            position[0] = -position[0];
         }

         // The player's steering takes a seventh of the lateral offset while other cars take a
         // tenth, so the player reacts more strongly.
         cars[i].steer( ( i == 0 ) ? position[0] / 7 : position[0] / 10, Scene.halfRoadWidth() );
         cars[i].move( timerElapsed );
         cars[i].updateTimers( timerElapsed );

                if( i == 0 )
                      {
            if( cooldown > 0 )
            {
               cooldown -= timerElapsed;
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

      map.updateItemBoxes( timerElapsed );
      map.advanceCoins();

      cars[0].updateParallax();

      if(    skillMeter.tick( timerElapsed ) )
     {
    cars[0].activeSkill     = 0;

        if( skillMeter.skill == 4 )
            {
            cars[0].clearSpeedBonus();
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
          targetCar = (byte)j;
            // Returning keeps the target but skips the blink and frame updates below for this
            // frame.
            return;
           }
        }
      }
   }
      targetCar = -1;

      if(    cars[0].speed > 0 )
   {
      // carBounce toggles between 0 and 1 while the car moves and rests at 0 when it stops.
      carBounce = (byte)( ( carBounce + 1 ) % 2 );
   }
      else
    {
         carBounce = 0;
      }

      if( energyFull )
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
        if( index == 0 && mag( (int) map.segments[ map.segments.length - 1 ][ 0 ] ) < 15 && ( this.cars[0].controlBits & 2 ) != 2 && ( this.cars[0].controlBits & 4 ) != 4 )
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
      drawImage( graphics, careerMapHalves[0], scrollX, 0 );
      drawImage( graphics, careerMapHalves[1], careerMapHalves[0].getWidth() + scrollX, 0 );

      // careerProgress 0 is clamped to the first stage position.
      drawRegion( graphics, careerMapMarkers, Layout.markerRects[1][0], Layout.markerRects[1][1], Layout.markerRects[1][2], Layout.markerRects[1][3], Layout.mapNodes[careerProgress - 1 < 0 ? 0 : careerProgress - 1][0] - ( Layout.markerRects[1][2] >> 1 ) + scrollX, Layout.mapNodes[careerProgress - 1 < 0 ? 0 : careerProgress - 1][1] - ( Layout.markerRects[1][3] >> 1 ) );

      if( blinkOn )
      {
         drawRegion( graphics, careerMapMarkers, Layout.markerRects[3][0], Layout.markerRects[3][1], Layout.markerRects[3][2], Layout.markerRects[3][3], Layout.mapNodes[careerProgress - 1 < 0 ? 0 : careerProgress - 1][0] - ( Layout.markerRects[1][2] >> 1 ) + 9 + scrollX, Layout.mapNodes[careerProgress - 1 < 0 ? 0 : careerProgress - 1][1] - ( Layout.markerRects[1][3] >> 1 ) + 4 );
      }

         if( careerProgress < Layout.mapNodes.length && careerProgress != 0 )
    {
      // pathDotsShown dots walk from the previous stage toward this one, each 1/pathDotCount further
      // along. From x 100 to x 150 with pathDotCount 5, the dots fall at 110, 120, and so on.
      int nodeDx   = Layout.mapNodes[careerProgress - 1][0] - Layout.mapNodes[careerProgress][0];
      int nodeDy   = Layout.mapNodes[careerProgress - 1][1] - Layout.mapNodes[careerProgress][1];

      int times   = 0;
      while( times < pathDotsShown )
      {
        drawRegion(
                    graphics, careerMapMarkers,
                     Layout.markerRects[2][0], Layout.markerRects[2][1], Layout.markerRects[2][2], Layout.markerRects[2][3],
                  Layout.mapNodes[careerProgress - 1][0] + -nodeDx * ( times + 1 ) / pathDotCount - ( Layout.markerRects[2][2] >> 1 ) + scrollX, Layout.mapNodes[careerProgress - 1][1] + -nodeDy * ( times + 1 ) / pathDotCount - ( Layout.markerRects[2][3] >> 1 )
                     );

        times++;
      }
    }

      // locks needs at least one entry per stage from careerProgress onward. Each entry raises that
      // stage's sprite.
      for( int i = careerProgress; i < Layout.mapNodes.length; i++ )
   {
        drawRegion(
                graphics, careerMapSprites,
                 Layout.mapSpriteRects[1][0], Layout.mapSpriteRects[1][1], Layout.mapSpriteRects[1][2], Layout.mapSpriteRects[1][3],
                  Layout.mapNodes[i][0] - Layout.mapSpriteRects[1][2] / 2 + scrollX, Layout.mapNodes[i][1] - 30 - locks[i - careerProgress]
                  );
   }

      drawRegion( graphics, careerMapMarkers, Layout.markerRects[0][0], Layout.markerRects[0][1], Layout.markerRects[0][2], Layout.markerRects[0][3], Layout.mapNodes[curStage][0] - ( Layout.markerRects[0][2] >> 1 ) - offsetX + scrollX, Layout.mapNodes[curStage][1] - 10 - markerBob - Layout.markerRects[0][3] - offsetY );

      drawRegion( graphics, careerMapSprites, Layout.mapSpriteRects[0][0], Layout.mapSpriteRects[0][1], Layout.mapSpriteRects[0][2], Layout.mapSpriteRects[0][3], 0, 0 );

      // The stage number is curStage + 1. The ones digit is drawn at x 58, and the tens digit at x
      // 49 only from 10 up; digit d uses sprite rect 2 + d. Stage 12 uses rects 4 and 3.
      drawRegion( graphics, careerMapSprites, Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][0], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][1], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][2], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][3], 58, 6 );
      if( ( curStage + 1 ) / 10 > 0 )
    {
        drawRegion( graphics, careerMapSprites, Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][0], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][1], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][2], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][3], 49, 6 );
    }
   }

	// Map node selection: the direction keys move to a neighbouring node lying in that direction
	private void updateCareer()
	{
		if (this.leftKeyLabel != Layout.LABEL_OK)
		{
			this.leftKeyLabel = Layout.LABEL_OK;
		}
		if (this.rightKeyLabel != Layout.LABEL_BACK)
		{
			this.rightKeyLabel = Layout.LABEL_BACK;
		}

		// While a slide is in progress all keys are dropped, so a new target can only be chosen
		// after the marker has reached its node.
		if (curStage != targetStage)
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
			if (targetStage == curStage)
			{
				if (targetStage == 0 || targetStage == 13)
				{
					if (targetStage == 0)
					{
						if (Layout.mapNodes[curStage + 1][0] < Layout.mapNodes[curStage][0])
						{
							targetStage++;
							// A move never passes the node numbered by careerProgress, and never past node
							// 13.
							if (targetStage > careerProgress)
								targetStage = (byte) careerProgress;
							if (targetStage > 13)
								targetStage = 13;
						}
					}
					else
					{
						if (Layout.mapNodes[curStage - 1][0] < Layout.mapNodes[curStage][0])
						{
							targetStage--;
							if (targetStage < 0)
								targetStage = 0;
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
						targetStage--;
						if (targetStage < 0)
							targetStage = 0;
					}
					else if (Layout.mapNodes[curStage + 1][0] < Layout.mapNodes[curStage][0])
					{
						targetStage++;
						if (targetStage > careerProgress)
							targetStage = (byte) careerProgress;
						if (targetStage > 13)
							targetStage = 13;
					}
				}
			}
		}
		else if ((inputFlags & 0x0001) == 0x0001)
		{
			if (targetStage == curStage)
			{
				if (targetStage == 0 || targetStage == 13)
				{
					if (targetStage == 0)
					{
						if (Layout.mapNodes[curStage + 1][1] < Layout.mapNodes[curStage][1])
						{
							targetStage++;
							if (targetStage > careerProgress)
								targetStage = (byte) careerProgress;
							if (targetStage > 13)
								targetStage = 13;
						}
					}
					else
					{
						if (Layout.mapNodes[curStage - 1][1] < Layout.mapNodes[curStage][1])
						{
							targetStage--;
							if (targetStage < 0)
								targetStage = 0;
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
						targetStage--;
						if (targetStage < 0)
							targetStage = 0;
					}
					else if (Layout.mapNodes[curStage + 1][1] < Layout.mapNodes[curStage][1])
					{
						targetStage++;
						if (targetStage > careerProgress)
							targetStage = (byte) careerProgress;
						if (targetStage > 13)
							targetStage = 13;
					}
				}
			}
		}
		else if ((inputFlags & 0x0008) == 0x0008)
		{
			if (targetStage == curStage)
			{
				// From node 9 the target starts at 10 before the neighbour test, and that test can
				// still shift it by one from 10.
				if (curStage == 9)
				{
					targetStage = 10;
				}
				if (targetStage == 0 || targetStage == 13)
				{
					if (targetStage == 0)
					{
						if (Layout.mapNodes[curStage + 1][0] > Layout.mapNodes[curStage][0])
						{
							targetStage++;
							if (targetStage > careerProgress)
								targetStage = (byte) careerProgress;
							if (targetStage > 13)
								targetStage = 13;
						}
					}
					else
					{
						if (Layout.mapNodes[curStage - 1][0] > Layout.mapNodes[curStage][0])
						{
							targetStage--;
							if (targetStage < 0)
								targetStage = 0;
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
						targetStage--;
						if (targetStage < 0)
							targetStage = 0;
					}
					else if (Layout.mapNodes[curStage + 1][0] > Layout.mapNodes[curStage][0])
					{
						targetStage++;
						if (targetStage > careerProgress)
							targetStage = (byte) careerProgress;
						if (targetStage > 13)
							targetStage = 13;
					}
				}
			}
		}
		else if ((inputFlags & 0x0002) == 0x0002)
		{
			if (targetStage == curStage)
			{
				if (targetStage == 0 || targetStage == 13)
				{
					if (targetStage == 0)
					{
						if (Layout.mapNodes[curStage + 1][1] > Layout.mapNodes[curStage][1])
						{
							targetStage++;
							if (targetStage > careerProgress)
								targetStage = (byte) careerProgress;
							if (targetStage > 13)
								targetStage = 13;
						}
					}
					else
					{
						if (Layout.mapNodes[curStage - 1][1] > Layout.mapNodes[curStage][1])
						{
							targetStage--;
							if (targetStage < 0)
								targetStage = 0;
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
						targetStage--;
						if (targetStage < 0)
							targetStage = 0;
					}
					else if (Layout.mapNodes[curStage + 1][1] > Layout.mapNodes[curStage][1])
					{
						targetStage++;
						if (targetStage > careerProgress)
							targetStage = (byte) careerProgress;
						if (targetStage > 13)
							targetStage = 13;
					}
				}
			}
		}

		if (pulseUp)
		{
			markerBob += 1;
			// The markerBob rises to 11 and then falls to -1 before turning again, so its values span
			// -1..11.
			if (markerBob > 10)
			{
				pulseUp = !pulseUp;
			}
		}
		else
		{
			markerBob -= 1;
			if (markerBob < 0)
			{
				pulseUp = !pulseUp;
			}
		}
		// lockRising must be at least as long as locks.
		if (locks != null)
		{
			for (int j = 0; j < locks.length; j++)
			{
				if (lockRising[j])
				{
					locks[j] += 1;
					if (locks[j] > 10)
					{
						lockRising[j] = !lockRising[j];
					}
				}
				else
				{
					locks[j] -= 1;
					if (locks[j] < 0)
					{
						lockRising[j] = !lockRising[j];
					}
				}
			}
		}

		pathDotsShown++;

		// pathDotsShown cycles over 0..pathDotCount.
		if (pathDotsShown > pathDotCount)
			pathDotsShown = 0;
		blinkOn = !blinkOn;

		// slide from the current node to the target node in ten steps
		int dx = 0;
		if (curStage != targetStage)
		{
			dx = Layout.mapNodes[curStage][0] - Layout.mapNodes[targetStage][0];
			int dy = Layout.mapNodes[curStage][1] - Layout.mapNodes[targetStage][1];

			// Integer division drops the remainder each step, so the offset never quite reaches
			// the full distance. For example, dx = 45 adds 4 per step. That is why the offsets are
			// zeroed on arrival rather than relied on.
			offsetX += dx / 10;
			offsetY += dy / 10;
			stageSlideStep++;
			// stageSlideStep runs from 1 to 11, so the offset is added eleven times before the snap.
			if (stageSlideStep > 10)
			{
				curStage = targetStage;
				stageSlideStep = 0;
				offsetX = 0;
				offsetY = 0;
			}
		}

		// dx is 0 when no slide is running, so the map only scrolls while moving. Scrolling starts
		// when the target's screen x reaches 300 or falls to 20, and scrollX stays within
		// -320..0.
		if (Layout.mapNodes[targetStage][0] + scrollX >= 300)
		{
			scrollX += dx / 10;
			if (scrollX < -320)
				scrollX = -320;
		}

		if (Layout.mapNodes[targetStage][0] + scrollX <= 20)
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
				320 - Layout.uiSheetRects[0][2] >> 1, classPanelY);
		// Class icons are drawn only once the reveal is closed.
		if (revealHeight == 0)
		{
			for (int j = 0; j < Layout.classIconPos.length; j++)
			{
				drawImage(graphics, headPortraits[j], (320 - Layout.uiSheetRects[0][2] >> 1) + Layout.classIconPos[j][0],
						classPanelY + Layout.classIconPos[j][1] + 2);
				if (j == classIndex)
				{
					drawImage(graphics, selectRectImage, (320 - Layout.uiSheetRects[0][2] >> 1) + Layout.classIconPos[j][0] - 3,
							classPanelY + Layout.classIconPos[j][1] - 3);
				}
				else
				{
					drawImage(graphics, clipImage, (320 - Layout.uiSheetRects[0][2] >> 1) + Layout.classIconPos[j][0] + 2,
							classPanelY + Layout.classIconPos[j][1] + 2);
				}
			}
		}
		// Two windows, both revealHeight tall, are clipped here. The first is anchored to the
		// bottom edge of its slot and the second to the top edge, so a revealHeight of 0 hides
		// both.
		graphics.setClip((320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[7][0],
				classPanelY + Layout.uiOffsets[7][1] + Layout.uiSheetRects[5][3] - revealHeight, Layout.uiSheetRects[5][2], revealHeight);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[5][0], Layout.uiSheetRects[5][1], Layout.uiSheetRects[5][2], Layout.uiSheetRects[5][3],
				(320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[7][0], classPanelY + Layout.uiOffsets[7][1], 1);
		graphics.setClip((320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[6][0], classPanelY + Layout.uiOffsets[6][1],
				Layout.uiSheetRects[5][2], revealHeight);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[5][0], Layout.uiSheetRects[5][1], Layout.uiSheetRects[5][2], Layout.uiSheetRects[5][3],
				(320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[6][0], classPanelY + Layout.uiOffsets[6][1]);
		graphics.setClip(0, 0, 320, 240);

		drawRegion(graphics, borderImage, Layout.uiSheetRects[1][0], Layout.uiSheetRects[1][1], Layout.uiSheetRects[1][2], Layout.uiSheetRects[1][3],
				panelX, Layout.uiSheetRects[0][3]);

		if (leftPanelMark != -1)
		{
			// A mark of -1 means no mark. Otherwise it indexes Layout.uiSheetRects from 19 and uiOffsets
			// from 2.
			drawRegion(graphics, borderImage, Layout.uiSheetRects[19 + leftPanelMark][0], Layout.uiSheetRects[19 + leftPanelMark][1],
					Layout.uiSheetRects[19 + leftPanelMark][2], Layout.uiSheetRects[19 + leftPanelMark][3],
					panelX + Layout.uiOffsets[2 + leftPanelMark][0], Layout.uiSheetRects[0][3] + Layout.uiOffsets[2 + leftPanelMark][1]);
		}

		for (int j = 0; j < Layout.barY.length; j++)
		{
			// Each bar is clipped to its own width in statBarWidths, which holds 7 entries, so
			// Layout.barY must not be longer than that.
			graphics.setClip(panelX + 27, Layout.uiSheetRects[0][3] + Layout.barY[j], statBarWidths[j], barImages[0].getHeight());
			drawImage(graphics, barImages[0], panelX + 27, Layout.uiSheetRects[0][3] + Layout.barY[j]);
		}

		graphics.setClip(0, 0, 320, 240);

		drawRegion(graphics, borderImage, Layout.uiSheetRects[14][0], Layout.uiSheetRects[14][1], Layout.uiSheetRects[14][2], Layout.uiSheetRects[14][3],
				rightPanelX + 14, panelOffsetY + Layout.uiSheetRects[0][3] + 9);
		// The cursor row is counted from carListTop, the first visible entry.
		drawImage(graphics, selectCarImage, rightPanelX + 27,
				panelOffsetY + Layout.uiSheetRects[0][3] + 9 + (carIndex - carListTop) * selectCarImage.getHeight() + 3);

		if (carImages != null)
		{
			// At most carListRows rows are shown, starting from carListTop.
			for (int j = carListTop; j < classCarIds.length && j - carListTop < carListRows; j++)
			{
				drawTiles(graphics, 6 + classCarIds[j], rightPanelX + 25,
						panelOffsetY + Layout.uiSheetRects[0][3] + 9 + (j - carListTop) * selectCarImage.getHeight() + 3, 0);
			}
		}

		if (selectStep == 0)
		{
			// The two panels are placed symmetrically about x = 160. With panelGap at 160 they
			// sit just off the left and right edges, and at 0 they meet in the middle. The y is
			// centred 20 pixels low: a height of 100 gives 90.
			drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3],
					160 - panelGap - Layout.uiSheetRects[2][2], 240 - Layout.uiSheetRects[2][3] + 40 >> 1);
			drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3],
					160 + panelGap, 240 - Layout.uiSheetRects[2][3] + 40 >> 1, 2);

			if (overlayFlags == 0)
			{
				// scrolling class description, drawn twice with a one pixel offset
				graphics.setClip(160 - Layout.uiSheetRects[2][2] + 28, (240 - Layout.uiSheetRects[2][3] + 40 >> 1) + 21,
						Layout.uiSheetRects[2][2] - 28 << 1, Layout.uiSheetRects[2][3] - 42);
				// The returned text height is kept in descHeight so the update can restart the
				// scroll once the whole description has passed. descScrollY is the vertical scroll
				// offset, counting down from 30.
				descHeight = drawTextBlock(Layout.classDescriptions[classIndex], graphics, Layout.textShadowColor,
						160 - Layout.uiSheetRects[2][2] + 28, (240 - Layout.uiSheetRects[2][3] + 40 >> 1) + 21 + descScrollY,
						Layout.uiSheetRects[2][2] - 28 << 1);
				// The second pass is one pixel to the right in Layout.textColor, over the shadow pass.
				drawTextBlock(Layout.classDescriptions[classIndex], graphics, Layout.textColor,
						160 - Layout.uiSheetRects[2][2] + 28 + 1, (240 - Layout.uiSheetRects[2][3] + 40 >> 1) + 21 + descScrollY,
						Layout.uiSheetRects[2][2] - 28 << 1);
				graphics.setClip(0, 0, 320, 240);
			}
		}

		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3],
				rightPanelX, Layout.uiSheetRects[0][3] + 9);

		if (rightPanelMark != -1)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[15 + rightPanelMark][0], Layout.uiSheetRects[15 + rightPanelMark][1],
					Layout.uiSheetRects[15 + rightPanelMark][2], Layout.uiSheetRects[15 + rightPanelMark][3], rightPanelX + Layout.uiOffsets[5][0],
					Layout.uiSheetRects[0][3] + Layout.uiOffsets[5][1] - Layout.uiSheetRects[15 + rightPanelMark][3] / 2 + 9);
		}

		if (arrowsShown)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[4][0], Layout.uiSheetRects[4][1], Layout.uiSheetRects[4][2], Layout.uiSheetRects[4][3],
					(320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[0][0], classPanelY + Layout.uiOffsets[0][1]);
			drawRegion(graphics, borderImage, Layout.uiSheetRects[4][0], Layout.uiSheetRects[4][1], Layout.uiSheetRects[4][2], Layout.uiSheetRects[4][3],
					(320 - Layout.uiSheetRects[0][2] >> 1) + Layout.uiOffsets[1][0], classPanelY + Layout.uiOffsets[1][1], 2);
		}

		if (selectStep == 0)
		{
			drawRegion(graphics, borderImage, Layout.uiSheetRects[12][0], Layout.uiSheetRects[12][1], Layout.uiSheetRects[12][2], Layout.uiSheetRects[12][3],
					teamSignX + Layout.uiSheetRects[8 + teamSignFrame % 4][2], 210 - Layout.uiSheetRects[12][3] + 9);
			int side = 0;
			// teamSignFrame 0..3 draws with side 0, and 4 and above with side 1. The frame region is
			// picked by teamSignFrame % 4.
			if (teamSignFrame / 4 > 0)
				side = 1;
			drawRegion(graphics, borderImage, Layout.uiSheetRects[8 + teamSignFrame % 4][0], Layout.uiSheetRects[8 + teamSignFrame % 4][1],
					Layout.uiSheetRects[8 + teamSignFrame % 4][2], Layout.uiSheetRects[8 + teamSignFrame % 4][3],
					teamSignX, 210 - Layout.uiSheetRects[8 + teamSignFrame % 4][3] / 2, side);

			graphics.setClip(teamSignX + Layout.uiOffsets[8][0], 210 - teamSignHeight / 2, teamSigns[0].getWidth(), teamSignHeight);
			// teamSigns holds six entries, so class 6 shows image 0. It takes its stats from
			// class 0 as well.
			drawImage(graphics, teamSigns[classIndex == 6 ? (byte) 0 : classIndex], teamSignX + Layout.uiOffsets[8][0],
					210 - teamSigns[0].getHeight() / 2);
			graphics.setClip(0, 0, 320, 240);
			drawImage(graphics, halfPortraits[classIndex], 5, classPortraitY);
			drawRegion(graphics, borderImage, Layout.uiSheetRects[13][0], Layout.uiSheetRects[13][1], Layout.uiSheetRects[13][2], Layout.uiSheetRects[13][3],
					72, classPortraitY + halfPortraits[classIndex].getHeight() - Layout.uiSheetRects[13][3]);
			drawTiles(graphics, classIndex, 90, classPortraitY + halfPortraits[classIndex].getHeight() - Layout.uiSheetRects[13][3] + 3, 0);
		}

		// Car pictures appear only in the list and options stages.
		if (carImages != null && carImages[carIndex] != null && selectStep != 0)
		{
			drawImage(graphics, carImages[carIndex], iconX, Layout.uiSheetRects[0][3]);
		}

		if (selectStep == 2)
		{
			// race options dialog: opponent count and track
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
			drawNumber(graphics, (320 - chooseEnemyImage.getWidth() >> 1) + 91, (240 - chooseEnemyImage.getHeight() >> 1) + 6, opponentCount);
			drawRegion(graphics, trackNameSheet, Layout.trackNameRects[chosenTrack][0], Layout.trackNameRects[chosenTrack][1],
					Layout.trackNameRects[chosenTrack][2], Layout.trackNameRects[chosenTrack][3],
					(320 - chooseEnemyImage.getWidth() >> 1) + 69, (240 - chooseEnemyImage.getHeight() >> 1) + 32);
			drawImage(graphics, smallMapImages[chosenTrack], (320 - chooseEnemyImage.getWidth() >> 1) + 12, (240 - chooseEnemyImage.getHeight() >> 1) + 65);
			// Option 0 is the opponent count and option 1 the track, with rows 28 pixels apart.
			drawImage(graphics, selectEnemyImage, (320 - chooseEnemyImage.getWidth() >> 1) + 54, (240 - chooseEnemyImage.getHeight() >> 1) + 1 + panelFocus * 28);
		}
	}

	// Car selection: class (selectStep 0), car list (1), race options (2)
	private void updateQuickRaceSetup()
	{
		if (this.leftKeyLabel != Layout.LABEL_OK)
		{
			this.leftKeyLabel = Layout.LABEL_OK;
		}
		if (this.rightKeyLabel != Layout.LABEL_BACK)
		{
			this.rightKeyLabel = Layout.LABEL_BACK;
		}
		if ((inputFlags & 0x0100) == 0x0100 || (inputFlags & 0x0010) == 0x0010)
		{
			if (selectStep == 0)
			{
				carImages = null;
				this.carIndex = 0;
				carListTop = 0;

				if (carImages == null)
				{
					classCarIds = null;
					int count = 0;
					for (int i = 0; i < carCount; i++)
					{
						// The counting loop and the filling loop below must pick the same cars, or
						// the arrays sized here will be too short or leave empty slots. A car whose
						// second group (secondGroup) is classIndex is taken too: class 6 lists them all.
						if (findCarClass(carIds[i]) == classIndex || secondGroup == classIndex)
						{
							count++;
						}
					}

					carImages = new Image[count];
					classCarIds = new byte[count];

					int fillIndex = 0;
					for (int i = 0; i < carCount; i++)
					{
						if (findCarClass(carIds[i]) == classIndex)
						{
							carImages[fillIndex] = loadImage("/res/car/" + carIds[i] + ".png");
							classCarIds[fillIndex] = carIds[i];
							fillIndex++;
						}
						else if (secondGroup == classIndex)
						{
							carImages[fillIndex] = loadImage("/res/car/" + carIds[i] + ".png");
							classCarIds[fillIndex] = carIds[i];
							fillIndex++;
						}
					}
				}

				opponentCount = 0;
				chosenTrack = 0;
				// Class 6 has no stats of its own and uses those of class 0.
				applyCarStats(classIndex == 6 ? 0 : (int) classIndex);

				selectStep = 1;
				addFlags((short) 0x0004);
			}
			else if (selectStep == 1)
			{
				selectStep = 2;
				opponentCount = 7;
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
			if (selectStep > 0)
			{
				selectStep--;
				if (selectStep == 0)
				{
					resetFlag((short) 0x0004);
					descScrollY = 30;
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
			if (selectStep == 0)
			{
				classIndex--;
				// classIndex wraps over 0..classCount-1.
				if (classIndex < 0)
					classIndex = (byte) (classCount - 1);
				descScrollY = 30;
				addFlags((short) 0x0008);
				addFlags((short) 0x0040);
			}
			else if (selectStep == 2)
			{
				if (panelFocus == 0)
				{
					opponentCount--;
					// opponentCount wraps over 1..7, and chosenTrack over 0..5 to match the six smallMapImages.
					if (opponentCount < 1)
						opponentCount = 7;
				}
				else
				{
					chosenTrack--;
					if (chosenTrack < 0)
						chosenTrack = 5;
				}
			}
		}
		else if ((inputFlags & 0x0001) == 0x0001)
		{
			if (selectStep == 1)
			{
				byte beforeCarID = this.carIndex;
				this.carIndex--;
				if (this.carIndex < 0)
				{
					this.carIndex = (byte) (carImages.length - 1);
					// Wrapping to the last car scrolls the list so that it fills the window. For
					// example, 5 cars with carListRows 3 give carListTop 2, showing entries 2..4.
					carListTop = (byte) (carImages.length - carListRows > 0 ? carImages.length - carListRows : 0);
				}
				// This keeps the cursor inside the visible window.
				if (this.carIndex < carListTop)
					carListTop--;

				if (beforeCarID != this.carIndex)
				{
					addFlags((short) 0x0010);
				}
				// Stats are looked up by the car's position in carIds, not by its position in
				// the filtered list.
				for (int i = 0; i < carIds.length; i++)
				{
					if (classCarIds[this.carIndex] == carIds[i])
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
			if (selectStep == 0)
			{
				classIndex++;
				if (classIndex >= classCount)
					classIndex = 0;

				descScrollY = 30;
				addFlags((short) 0x0008);
				addFlags((short) 0x0040);
			}
			else if (selectStep == 2)
			{
				if (panelFocus == 0)
				{
					opponentCount++;
					if (opponentCount > 7)
						opponentCount = 1;
				}
				else
				{
					chosenTrack++;
					if (chosenTrack > 5)
						chosenTrack = 0;
				}
			}
		}
		else if ((inputFlags & 0x0002) == 0x0002)
		{
			if (selectStep == 1)
			{
				byte beforeCarID = this.carIndex;
				this.carIndex++;
				if (this.carIndex == carImages.length)
				{
					this.carIndex = 0;
					carListTop = 0;
				}

				// The window scrolls down once the cursor passes its last visible row.
				if (this.carIndex - carListTop >= carListRows)
				{
					carListTop++;
				}
				if (beforeCarID != this.carIndex)
				{
					addFlags((short) 0x0010);
				}

				for (int i = 0; i < carIds.length; i++)
				{
					if (classCarIds[this.carIndex] == carIds[i])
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
		if (selectStep == 0 && overlayFlags == 0)
		{
			descScrollY--;
			// The scroll restarts at 30 once the text has moved up by its full height. For
			// example, with a height of 80 it runs from 30 down to -80 and then jumps back.
			if (descScrollY < -descHeight)
				descScrollY = 30;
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
		drawImage(graphics, storyBanners[bannerState],
				(320 - storyBanners[bannerState].getWidth()) >> 1, 20);
		// Text is clipped to the area below the banner, so lines scroll out of sight under it.
		graphics.setClip(0, 40 + storyBanners[bannerState].getHeight(), 320,
				180 - storyBanners[bannerState].getHeight());
		int textX = 40; // 文字绘制的X坐标
		int lineY = this.storyTextY; // 当前行的Y坐标
		for (int charIndex = 0; charIndex < Layout.introTexts[0].length(); charIndex++) {
			// A newline is not drawn but still takes a character cell, so lines break only on
			// width.
			if (Layout.introTexts[0].charAt(charIndex) != '\n') {
				// 绘制文字及其偏移1像素的副本
				graphics.setColor(Layout.textShadowColor);
				drawSubstring(Layout.introTexts[0], graphics, charIndex, 1, textX, lineY);
				graphics.setColor(Layout.textColor);
				// The shadow is drawn first and the text one pixel right and down, so the text
				// sits on top.
				drawSubstring(Layout.introTexts[0], graphics, charIndex, 1, textX + 1, lineY + 1);
			}
			// A line wraps before a character would cross x=280, which leaves a 40 px margin on
			// each side of the 320 px screen.
			textX += charWidth;
			// 检查文字是否需要换行（超过屏幕宽度）
			if (textX + charWidth > 280) {
				textX = 40; // 重置X坐标（新行）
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
		if (leftKeyLabel != null) {
			// Clearing the left label also stops checkTouch from reporting a left soft-key touch.
			leftKeyLabel = null;
		}
		if (rightKeyLabel != Layout.LABEL_SKIP) {
			rightKeyLabel = Layout.LABEL_SKIP;
		}
		// Bit 512 is the right soft key, labelled skip here. It ends the intro at once and marks
		// it done.
		if ((inputFlags & 512) == 512) {
			storySeen = true;
			enterScreen(Layout.CAREER);
			inputFlags = 0;
			return;
		}
		// 文字向上滚动
		storyTextY -= 2;
		int storyLines = Layout.introTexts[0].length() / (280 / charWidth) + 1; // 文字行数
		// Scrolling ends once every estimated line has moved above the clip top, which is at 40
		// plus the current banner height.
		if (storyTextY < -(lineHeight + 1) * storyLines + (40 + storyBanners[bannerState].getHeight())) { // 滚动完成条件
			storySeen = true;
			enterScreen(Layout.CAREER);
			inputFlags = 0;
			return;
		} // 按滚动进度切换标题图像
		// The banner image switches at one third and two thirds of the scroll distance. The
		// thresholds use the current image's height, so banners of different heights move the
		// switch points.
		if (bannerState == 0 && storyTextY < -(lineHeight + 1) * storyLines / 3 + (40 + storyBanners[bannerState].getHeight())) {
			bannerState = 1;
		} else if (bannerState == 1 && storyTextY < (-((lineHeight + 1) * storyLines) << 1) / 3 + (40 + storyBanners[bannerState].getHeight())) {
			bannerState = 2;
		}
		inputFlags = 0;
	}

	/**
	 * 处理关卡选择界面输入
	 */
	private void updateChallenges() {
		// 初始化左右软键文字
		if (leftKeyLabel != Layout.LABEL_OK) {
			// Labels are compared by reference and assigned only when they differ.
			leftKeyLabel = Layout.LABEL_OK;
		}
		if (rightKeyLabel != Layout.LABEL_BACK) {
			rightKeyLabel = Layout.LABEL_BACK;
		}
		// Uses the same bit meanings as the shop screen, but left and right page by stagesPerPage stages
		// and up and down step by one.
		if ((inputFlags & 256) != 256 && (inputFlags & 16) != 16) {
			if ((inputFlags & 512) == 512) {
				enterScreen(inCareer ? Layout.CAREER : Layout.MAIN_MENU);
			} else if ((inputFlags & 4) == 4) {
				chosenStage -= stagesPerPage;
				if (chosenStage < 0) {
					chosenStage = 0;
				}
				stageListTop -= stagesPerPage;
				if (stageListTop < 0) {
					stageListTop = 0;
				}
				// The reset value is minus the width of the description clip used in drawChallenges,
				// so the text restarts at the clip's right edge. With uiSheetRects[2][2] of 76 the clip
				// is 100 px wide and stageDescScroll starts at -100.
				stageDescScroll = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
			} else if ((inputFlags & 1) == 1) {
				chosenStage--;
				if (chosenStage < stageListTop) {
					// Moving above the window shifts it up one page, or to 0 when fewer than stagesPerPage
					// stages lie above it. For example, stageListTop 2 with stagesPerPage 3 becomes 0.
					stageListTop -= ((stageListTop - stagesPerPage) >= 0) ? stagesPerPage : stageListTop;
				}
				if (chosenStage < 0) {
					chosenStage = 0;
				}
				stageDescScroll = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
			} else if ((inputFlags & 8) == 8) {
				chosenStage += stagesPerPage;
				// Stages run from 0 to 29 and the window start from 0 to 27, so these clamps only
				// fit a page of three rows.
				if (chosenStage > 29) {
					chosenStage = 29;
				}
				stageListTop += stagesPerPage;
				if (stageListTop > 27) {
					stageListTop = 27;
				}
				stageDescScroll = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
			} else if ((inputFlags & 2) == 2) {
				chosenStage++;
				if (chosenStage >= stageListTop + stagesPerPage) {
					// Past the last page the window start becomes 30 - stagesPerPage, the last full
					// window. For example, with stagesPerPage 3, stageListTop 25 and chosenStage moving to
					// 28, stageListTop ends at 27 rather than 28.
					stageListTop += ((stageListTop + stagesPerPage) >= 28) ? 30 - stagesPerPage - stageListTop : stagesPerPage;
				}
				if (chosenStage > 29) {
					chosenStage = 29;
				}
				stageDescScroll = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
			}
		} else {
			if (chosenStage != -1) {
				enterScreen(Layout.RACE_SETUP);
			}
		} // 关卡说明文字滚动
		// The description moves 5 px per update. Once stageDescScroll passes the string width, the text
		// has left the clip on the left and restarts from the right. Before a stage is chosen (-1)
		// there is no description to measure.
		stageDescScroll += 5;
		if (chosenStage != -1 && stageDescScroll > font.stringWidth(Layout.challengeDescriptions[chosenStage])) {
			stageDescScroll = (short) (-((Layout.uiSheetRects[2][2] - 26) << 1));
		}
		inputFlags = 0;
	}

	/**
	 * 绘制关卡选择列表
	 */
	private void drawChallenges() {
		int bgTileCount = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int tile = 0; tile < bgTileCount; tile++) {
			drawImage(graphics, tileImage, tile * tileImage.getWidth(), 0);
		}
		drawRegion(graphics, panelImage, Layout.panelRects[16][0], Layout.panelRects[16][1], Layout.panelRects[16][2],
				Layout.panelRects[16][3], (320 - Layout.panelRects[16][2]) >> 1, stageBannerY);
		if (itemCount > 0) {
			drawRegion(graphics, panelImage, Layout.panelRects[21][0], Layout.panelRects[21][1], Layout.panelRects[21][2],
					Layout.panelRects[21][3], (320 - Layout.panelRects[21][2]) >> 1, stageBannerY + Layout.panelRects[16][3], 1);
		}
		for (int bodyRow = 0; bodyRow < itemCount - 1 && itemCount < stagesPerPage; bodyRow++) {
			drawRegion(graphics, panelImage, Layout.panelRects[20][0], Layout.panelRects[20][1], Layout.panelRects[20][2],
					Layout.panelRects[20][3], (320 - Layout.panelRects[20][2]) >> 1,
					stageBannerY + Layout.panelRects[16][3] + Layout.panelRects[21][3] + bodyRow * Layout.panelRects[20][3]);
		}
		if (itemCount > 0) {
			drawRegion(graphics, panelImage, Layout.panelRects[21][0], Layout.panelRects[21][1], Layout.panelRects[21][2],
					Layout.panelRects[21][3], (320 - Layout.panelRects[21][2]) >> 1,
					stageBannerY + Layout.panelRects[16][3] + Layout.panelRects[21][3] + (itemCount - 1) * Layout.panelRects[20][3]);
		}
		// panelGap is the gap from the screen centre to each border piece. The right piece is the
		// left one mirrored with transform 2, and both sit 20 px above the bottom.
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2],
				Layout.uiSheetRects[2][3], 160 - panelGap - Layout.uiSheetRects[2][2],
				240 - Layout.uiSheetRects[2][3] - 20);
		drawRegion(graphics, borderImage, Layout.uiSheetRects[2][0], Layout.uiSheetRects[2][1], Layout.uiSheetRects[2][2],
				Layout.uiSheetRects[2][3], 160 + panelGap, 240 - Layout.uiSheetRects[2][3] - 20, 2);
		if (chosenStage != -1) {
			for (int row = 0; row < stagesPerPage; row++) {
				// 关卡编号
				Input.drawNumber(graphics, ((320 - Layout.panelRects[20][2]) >> 1) + 36,
						stageBannerY + Layout.panelRects[16][3] + row * Layout.panelRects[20][3] + 8, row + stageListTop + 1);
				Graphics graphics = this.graphics;
				int starRowX = ((320 - Layout.panelRects[20][2]) >> 1) + 36;
				int starRowY = stageBannerY + Layout.panelRects[16][3] + row * Layout.panelRects[20][3] + 6 + lineHeight;
				// Row row shows stage stageListTop + row, and the number drawn above is one-based.
				int rowStage = row + stageListTop;
				int starY = starRowY;
				int starX = starRowX;
				Graphics g = graphics;
				GameCanvas canvas = this;
				// One star is drawn per rating point, each spaced by its width plus 2 px.
				for (int star = 0; star < Layout.challengeRatings[rowStage]; star++) {
					drawRegion(g, canvas.panelImage, Layout.panelRects[15][0], Layout.panelRects[15][1],
							Layout.panelRects[15][2], Layout.panelRects[15][3], starX, starY);
					starX += Layout.panelRects[15][2] + 2;
				}
				// Stages with challengeCleared set show icon 14 and the rest icon 13, both
				// right-aligned to x=235.
				if (challengeCleared[row + stageListTop]) {
					drawRegion(graphics, panelImage, Layout.panelRects[14][0], Layout.panelRects[14][1],
							Layout.panelRects[14][2], Layout.panelRects[14][3],
							235 - Layout.panelRects[14][2],
							stageBannerY + Layout.panelRects[16][3] + row * Layout.panelRects[20][3] + Layout.panelRects[20][3] + 5
									- Layout.panelRects[14][3] - 3);
				} else {
					drawRegion(graphics, panelImage, Layout.panelRects[13][0], Layout.panelRects[13][1],
							Layout.panelRects[13][2], Layout.panelRects[13][3],
							235 - Layout.panelRects[13][2],
							stageBannerY + Layout.panelRects[16][3] + row * Layout.panelRects[20][3] + Layout.panelRects[20][3] + 5
									- Layout.panelRects[13][3] - 3);
				}
				if (chosenStage == row + stageListTop) {
					drawImage(graphics, taskSelectImage, ((320 - Layout.panelRects[20][2]) >> 1) + 33,
							stageBannerY + Layout.panelRects[16][3] + row * Layout.panelRects[20][3] + 6);
				}
			}
			// The description clip is 2*(uiSheetRects[2][2]-26) px wide and centred on x=160.
			graphics.setClip(160 - Layout.uiSheetRects[2][2] + 26,
					220 - (Layout.uiSheetRects[2][3] >> 1) - (lineHeight >> 1) - 1, (Layout.uiSheetRects[2][2] - 26) << 1,
					lineHeight + 2);
			drawText(Layout.challengeDescriptions[chosenStage], graphics, Layout.textShadowColor,
					160 - Layout.uiSheetRects[2][2] + 26 - stageDescScroll, 220 - (Layout.uiSheetRects[2][3] >> 1) - (lineHeight >> 1) - 1);
			drawText(Layout.challengeDescriptions[chosenStage], graphics, Layout.textColor,
					160 - Layout.uiSheetRects[2][2] + 27 - stageDescScroll, 220 - (Layout.uiSheetRects[2][3] >> 1) - (lineHeight >> 1));
			graphics.setClip(0, 0, 320, 240);
		}
	}

	/**
	 * 绘制商品列表界面
	 */
	private void drawPartsShop() {
		// 平铺背景
		int bgTileCount = 320 / Layout.uiSheetRects[3][2] + 1;
		for (int tile = 0; tile < bgTileCount; tile++) {
			drawImage(graphics, tileImage, tile * tileImage.getWidth(), 0);
		}
		drawRegion(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1], Layout.panelRects[0][2],
				Layout.panelRects[0][3], (320 - Layout.panelRects[0][2]) >> 1, 10);
		for (int panelRow = 0; panelRow < rowCount; panelRow++) {
			drawRegion(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1], Layout.panelRects[1][2],
					Layout.panelRects[1][3],
					(320 - Layout.panelRects[0][2]) >> 1, panelRow * Layout.panelRects[1][3] + 10 + Layout.panelRects[0][3]);
		}
		// The footer is pinned to the bottom only once rowCount has reached fullPanelRows. Until then it
		// follows the last body row as the panel grows, and the list contents stay hidden.
		if (rowCount == fullPanelRows) {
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
		for (int category = 0; category < 7; category++) {
			drawRegion(graphics, panelImage, Layout.panelRects[12][0], Layout.panelRects[12][1], Layout.panelRects[12][2],
					Layout.panelRects[12][3],
					((320 - Layout.panelRects[17][2] + 6) >> 1) + category * (Layout.panelRects[12][2] + 8),
					32 + Layout.panelRects[17][3] + 3);
			drawRegion(graphics, partCategoryIcons, category * 15, 0, 15, 15,
					((320 - Layout.panelRects[17][2] + 6) >> 1) + category * (Layout.panelRects[12][2] + 8),
					32 + Layout.panelRects[17][3] + 3);
			if (category == shopCategory) {
				// The cell at x=105, after the seven tab icons, is an overlay marking the selected
				// category.
				drawRegion(graphics, partCategoryIcons, 105, 0, 15, 15,
						((320 - Layout.panelRects[17][2] + 6) >> 1) + category * (Layout.panelRects[12][2] + 8),
						32 + Layout.panelRects[17][3] + 3);
			}
		}
		// 面板展开完成后绘制列表内容
		if (rowCount == fullPanelRows) {
			int[] panelInsets = { 35, 53 };
			int headerTileCount = (Layout.panelRects[0][2] - (panelInsets[0] << 1)) / Layout.panelRects[5][2] + 1;
			// This counts the rows of height+1 px that fit between y=63 and y=188. With 24 px rows
			// that is 125/25 = 5, the header plus four items, which matches shopVisibleItems and the row <
			// 5 test.
			int visibleRows = (188 - (10 + panelInsets[1])) / (Layout.panelRects[4][3] + 1);
			graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0], 10 + panelInsets[1],
					Layout.panelRects[0][2] - (panelInsets[0] << 1), Layout.panelRects[5][3]);
			for (int headerTile = 0; headerTile < headerTileCount; headerTile++) {
				drawRegion(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2],
						Layout.panelRects[5][3], ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + headerTile * Layout.panelRects[5][2],
						10 + panelInsets[1]);
				// Subtraction binds before the shift, so this is (320 - width) >> 1 and the
				// category picture is centred.
				drawRegion(graphics, labelSheet, Layout.labelRects[shopCategory + 3][0], Layout.labelRects[shopCategory + 3][1],
						Layout.labelRects[shopCategory + 3][2], Layout.labelRects[shopCategory + 3][3],
						320 - (Layout.labelRects[shopCategory + 3][2]) >> 1,
						10 + panelInsets[1] + ((Layout.panelRects[5][3] - Layout.labelRects[shopCategory + 3][3]) >> 1));
			}
			graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0], 0, Layout.panelRects[0][2] - (panelInsets[0] << 1), 240);
			for (int gridRow = 0; gridRow < visibleRows; gridRow++) {
				for (int column = 0; column < headerTileCount; column++) {
					drawRegion(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2],
							Layout.panelRects[4][3], ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + column * Layout.panelRects[5][2],
							12 + panelInsets[1] + Layout.panelRects[5][3] + gridRow * (Layout.panelRects[4][3] + 1));
				}
				// Row 0 is the column header, so row gridRow shows item shopItem + gridRow - 1 and the
				// selected item sits one row lower.
				if (gridRow == shopItem - shopItemTop + 1) {
					graphics.setColor(0x8D5F74);
					graphics.fillRect(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 1, 12 + panelInsets[1] + Layout.panelRects[5][3] + gridRow * (Layout.panelRects[4][3] + 1) + 1, Layout.panelRects[0][2] - (panelInsets[0] << 1) - 2, Layout.panelRects[4][3] - 2);
					graphics.setColor(0x26343B);
					graphics.drawRect(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0], 12 + panelInsets[1] + Layout.panelRects[5][3] + gridRow * (Layout.panelRects[4][3] + 1), Layout.panelRects[0][2] - (panelInsets[0] << 1) - 1, Layout.panelRects[4][3]);
				}
			}
			for (int row = 0; row < visibleRows; row++) {
				if (row == 0) {
					drawText(Layout.nameHeader, graphics, Layout.textShadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 15, 12 + panelInsets[1] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])) - 1);
					drawText(Layout.nameHeader, graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 16, 12 + panelInsets[1] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])));
					drawText(Layout.priceHeader, graphics, Layout.textShadowColor, 190, 12 + panelInsets[1] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])) - 1);
					drawText(Layout.priceHeader, graphics, Layout.textColor, 191, 12 + panelInsets[1] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])));
				} else if (row <= Layout.partNames[shopCategory].length && row < 5) {
					short rowScrollX = this.itemNameScroll;
					// Only the selected row's name scrolls; other rows draw from their start.
					if (row != shopItem - shopItemTop + 1) {
						rowScrollX = 0;
					}
					// Names are clipped to the left half of the inner area and prices to the right
					// half from x=160, so a scrolled name cannot run into its price.
					graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0], 0, (Layout.panelRects[0][2] >> 1) - panelInsets[0], 240);
					drawText(Layout.partNames[shopCategory][shopItemTop + row - 1], graphics, Layout.textShadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 2 - rowScrollX, 12 + panelInsets[1] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1) - 1);
					drawText(Layout.partNames[shopCategory][shopItemTop + row - 1], graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 3 - rowScrollX, 12 + panelInsets[1] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1));
					graphics.setClip(160, 0, (Layout.panelRects[0][2] >> 1) - panelInsets[0], 240);
					if (partOwned[shopCategory][shopItemTop + row - 1]) {
						drawImage(graphics, checkImages[1], 240 - checkImages[1].getWidth() / 2 - 20, 12 + panelInsets[1] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1) + (Layout.panelRects[4][3] - checkImages[1].getHeight()) - 1);
					}
					else {
						drawMoneyNumber(graphics, 320 - panelInsets[0] - ((320 - Layout.panelRects[0][2]) >> 1) - 10, 12 + panelInsets[1] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1) + (Layout.panelRects[4][3] - 13) - 1 + ((Layout.panelRects[4][3] - moneyDigits.getHeight()) >> 1), Layout.partPrices[shopCategory][shopItemTop + row - 1]);
					}
				}
			}
			// The money total held in money is drawn in the price column of the last visible row.
			drawMoneyNumber(graphics, 320 - panelInsets[0] - ((320 - Layout.panelRects[0][2]) >> 1) - 10, 12 + panelInsets[1] + Layout.panelRects[5][3] + (visibleRows - 1) * (Layout.panelRects[4][3] + 1) - (moneyDigits.getHeight() - Layout.panelRects[4][3]), money);
			graphics.setClip(0, 0, 320, 240);
			drawText(Layout.infoLabel, graphics, Layout.textShadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 5, 224 - lineHeight - 4);
			drawText(Layout.infoLabel, graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 6, 224 - lineHeight - 3);
			// 在标签右侧的裁剪区域内滚动显示当前条目说明
			int infoLabelWidth = font.stringWidth(Layout.infoLabel);
			// The entry text is clipped to the space right of the label and scrolls by itemInfoScroll.
			graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 6 + infoLabelWidth, 224 - lineHeight - 3, Layout.panelRects[0][2] - (panelInsets[0] << 1) - infoLabelWidth - 4, lineHeight + 1);
			drawText(formatPartStats(shopCategory, shopItem), graphics, Layout.textShadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 5 + infoLabelWidth - itemInfoScroll, 224 - lineHeight - 4);
			drawText(formatPartStats(shopCategory, shopItem), graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + panelInsets[0] + 6 + infoLabelWidth - itemInfoScroll, 224 - lineHeight - 3);
			graphics.setClip(0, 0, 320, 240);
		}
	}

	/**
	 * 处理商品列表界面输入
	 */
	private void updatePartsShop() {
		if (leftKeyLabel != Layout.LABEL_OK) {
			leftKeyLabel = Layout.LABEL_OK;
		}
		if (rightKeyLabel != Layout.LABEL_BACK) {
			rightKeyLabel = Layout.LABEL_BACK;
		}
		int[] shopInsets = { 35, 53 };
		checkTouch();
		// Bits 256 (left soft key) and 16 both confirm. Otherwise 512 goes back, to the main menu
		// in the career and the game menu otherwise; 4 and 8 move left and right, 1 and 2 move up
		// and down. Only one of these is handled per update.
		if ((inputFlags & 256) != 256 && (inputFlags & 16) != 16) {
			if ((inputFlags & 512) == 512) {
				enterScreen(inCareer ? Layout.CAREER : Layout.MAIN_MENU);
			} else if ((inputFlags & 4) == 4) {
				shopCategory--;
				if (shopCategory < 0) {
					// Categories wrap around in both directions, and changing category resets the
					// selection and both scroll offsets.
					shopCategory = (byte) (Layout.partNames.length - 1);
				}
				itemNameScroll = 0;
				shopItem = 0;
				shopItemTop = 0;
				itemInfoScroll = 0;
			} else if ((inputFlags & 8) == 8) {
				shopCategory++;
				if (shopCategory >= Layout.partNames.length) {
					shopCategory = 0;
				}
				shopItem = 0;
				shopItemTop = 0;
				itemNameScroll = 0;
				itemInfoScroll = 0;
			} else if ((inputFlags & 1) == 1) {
				shopItem--;
				if (shopItem < 0) {
					shopItem = 0;
				}
				if (shopItemTop > shopItem) {
					shopItemTop = shopItem;
				}
				itemNameScroll = 0;
			} else if ((inputFlags & 2) == 2) {
				shopItem++;
				if (shopItem >= Layout.partNames[shopCategory].length) {
					shopItem = (byte) (Layout.partNames[shopCategory].length - 1);
				}
				// The window scrolls by one once the selection moves below the shopVisibleItems visible
				// rows.
				if (shopItem - shopItemTop >= shopVisibleItems) {
					shopItemTop++;
				}
				itemNameScroll = 0;
			}
		} else {
			// Confirming an owned item only shows a message.
			if (partOwned[shopCategory][shopItem]) {
				openDialog(15, Layout.ownedText);
			} else {
				if (addMoney(-Layout.partPrices[shopCategory][shopItem])) {
					addMoney(Layout.partPrices[shopCategory][shopItem]);
					openDialog(22, Layout.buyQuestion);
				} else {
					openDialog(15, Layout.noMoneyText);
				}
			}
		} // 名称过长时滚动显示
		// Only names wider than the name clip scroll. Each update moves 3 px, and the wrap
		// restarts the name six pixels short of a full width to the right; a 90 px name restarts
		// 84 px right of its start.
		if ((Layout.panelRects[0][2] >> 1) - shopInsets[0] < font.stringWidth(Layout.partNames[shopCategory][shopItem])) {
			itemNameScroll += 3;
			if (itemNameScroll > font.stringWidth(Layout.partNames[shopCategory][shopItem])) {
				itemNameScroll = (short) (-font.stringWidth(Layout.partNames[shopCategory][shopItem]) + 6);
			}
		}
		int entryTextWidth = font.stringWidth(formatPartStats(shopCategory, shopItem));
		// The entry text always scrolls and wraps the same way as the name.
		itemInfoScroll += 3;
		if (itemInfoScroll >= entryTextWidth) {
			itemInfoScroll = (short) (-entryTextWidth + 6);
		}
		// Flags are cleared after every update so that one press is handled once.
		inputFlags = 0;
	}


	/**
	 * 检测左右软键区域的触摸
	 */
	private void checkTouch() {
		// Both soft-key areas share the size in Layout.SOFTKEY_RECTS[0] and sit on the bottom edge, one at
		// each side.
		int softKeyY = 239 - Layout.SOFTKEY_RECTS[0][3];
		int rightKeyX = 320 - Layout.SOFTKEY_RECTS[0][2];
		if (touchEnabled && touchPending) {
			// A soft key responds only while its label is non-null. The left key is checked first,
			// and clearing touchPending consumes the touch.
			if (leftKeyLabel != null && isInside(touchPoint[0], touchPoint[1], 0, softKeyY, Layout.SOFTKEY_RECTS[0][2], Layout.SOFTKEY_RECTS[0][3])) {
				inputFlags |= 256;
			} else if (rightKeyLabel != null && isInside(touchPoint[0], touchPoint[1], rightKeyX, softKeyY, Layout.SOFTKEY_RECTS[0][2], Layout.SOFTKEY_RECTS[0][3])) {
				inputFlags |= 512;
			}
			touchPending = false;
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
		// -1 means nothing is marked. Otherwise leftPanelMark picks both the rectangle (19 + leftPanelMark) and its
		// offset (2 + leftPanelMark), so the two tables must stay in step.
		if (leftPanelMark != -1) {
			drawRegion(graphics, borderImage, Layout.uiSheetRects[19 + leftPanelMark][0], Layout.uiSheetRects[19 + leftPanelMark][1],
					Layout.uiSheetRects[19 + leftPanelMark][2], Layout.uiSheetRects[19 + leftPanelMark][3] + 0,
					panelX + Layout.uiOffsets[2 + leftPanelMark][0],
					TOP_H + 0 + Layout.uiOffsets[2 + leftPanelMark][1]);
		}
		for (int i = 0; i < Layout.barY.length; i++) {
			// GameData.barY must have no more than 7 entries, because statBarWidths, barTarget and
			// barPreview are indexed by the same i and hold 7 each.
			graphics.setClip(panelX + 27, TOP_H + Layout.barY[i],
					statBarWidths[i], barImages[0].getHeight());
			drawImage(graphics, barImages[0], panelX + 27, TOP_H + Layout.barY[i]);
			if (barPreview[i] != 0) {
				if (barPreview[i] != barTarget[i]) {
					if (barPreview[i] < barTarget[i]) {
						// A count of 0..999 maps linearly onto the overlay width: with a 100 px
						// image, 500 clips to 50 px and 999 shows it whole. The overlay is drawn
						// only while the count differs from its target, using the second image
						// below the target and the third above it.
						graphics.setClip(panelX + 27, TOP_H + Layout.barY[i],
								barPreview[i] * barImages[1].getWidth()
								/ 999,
								barImages[1].getHeight());
						drawImage(graphics, barImages[1], panelX + 27,
								TOP_H + Layout.barY[i]);
					} else if (barPreview[i] > barTarget[i]) {
						graphics.setClip(panelX + 27, TOP_H + Layout.barY[i],
								barPreview[i] * barImages[2].getWidth()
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
				Layout.uiSheetRects[2][2], Layout.uiSheetRects[2][3] + 0, rightPanelX, TOP_H + 9 + 0);
		if (rightPanelMark != -1) {
			// The y offset subtracts half the region height, so the highlight is centred
			// vertically on the anchor point.
			drawRegion(graphics, borderImage, Layout.uiSheetRects[15 + rightPanelMark][0], Layout.uiSheetRects[15 + rightPanelMark][1],
					Layout.uiSheetRects[15 + rightPanelMark][2], Layout.uiSheetRects[15 + rightPanelMark][3] + 0,
					rightPanelX + Layout.uiOffsets[5][0],
					TOP_H + Layout.uiOffsets[5][1] - Layout.uiSheetRects[15 + rightPanelMark][3] / 2 + 9);
		}

		// Icon of the selected entry.
		if (carImages != null) {
			if (carImages[setupCarIndex] != null) {
				drawImage(graphics, carImages[setupCarIndex], iconX, TOP_H + 0);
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
		// rowCount equal to fullPanelRows means the panel is fully open. The bottom edge is then pinned
		// at y = 230 - its height; while opening, it follows the last drawn row.
		if (rowCount == fullPanelRows) {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1],
					Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
					230 - Layout.panelRects[2][3]);
		} else {
			drawRegion(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1],
					Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
					10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3] + rowCount * Layout.panelRects[1][3]);
		}

		// Fully opened panel: show the list contents.
		if (rowCount == fullPanelRows) {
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
			drawRegion(graphics, labelSheet, Layout.labelRects[0][0], Layout.labelRects[0][1],
					Layout.labelRects[0][2], Layout.labelRects[0][3], (320 - Layout.panelRects[0][2] >> 1)
					+ margin[0] + 15 + 0,
					10 + Layout.uiSheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1
					+ (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
			drawRegion(graphics, labelSheet, Layout.labelRects[1][0], Layout.labelRects[1][1],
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
				if (i + listPos == setupCarIndex) {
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
		if (leftKeyLabel != Layout.LABEL_OK) leftKeyLabel = Layout.LABEL_OK;
		if (rightKeyLabel != Layout.LABEL_BACK) rightKeyLabel = Layout.LABEL_BACK;

		if ((inputFlags & 0x100) == 0x100 ||
				(inputFlags & 0x10) == 0x10) {
			enterScreen(Layout.RACE);
		} else if ((inputFlags & 0x200) == 0x200) {
			// Back: the target screen depends on the current gameMode.
			if (gameMode == 0) {
				enterScreen(Layout.QUICK_RACE_SETUP);
			} else if (gameMode == 1) {
				enterScreen(Layout.CAREER);
			} else {
				enterScreen(Layout.CHALLENGES);
			}
		} else if ((inputFlags & 1) == 1) {
			// Up. The list length is carImages.length, which must be non-null here. Wrapping
			// from the first entry jumps to the last and scrolls so the final page of listLimit
			// rows is shown.
			byte prevSelection = setupCarIndex;
			setupCarIndex--;
			if (setupCarIndex < 0) {
				setupCarIndex = (byte)(carImages.length - 1);
				listPos = (byte)(carImages.length - listLimit);
			}
			if (listPos > setupCarIndex) {
				listPos--;
			}
			// The change flag is raised only when the index actually moved, for example not on a
			// one-entry list.
			if (prevSelection != setupCarIndex) {
				addFlags((short)0x0010);
			}
			applyCarStats(setupCarIndex);
		} else if ((inputFlags & 2) == 2) {
			byte prevSelection = setupCarIndex;
			// Down. Wrapping past the end returns to the top with no scroll.
			setupCarIndex++;
			if (setupCarIndex >= carImages.length) {
				setupCarIndex = 0;
				listPos = 0;
			}
			// This scrolls once the selection leaves the window. With listLimit 4 and listPos 0,
			// moving to index 4 gives 0 <= 0, so listPos becomes 1 and rows 1..4 show.
			if (listPos <= setupCarIndex - listLimit) {
				listPos++;
			}
			if (prevSelection != setupCarIndex) {
				addFlags((short)0x0010);
			}
			applyCarStats(setupCarIndex);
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
			int creditY = endingTextY;
			for (int v_i = 0; v_i < Layout.creditsText.length(); ++v_i) {                
				// The text is laid out one character at a time. It wraps to x = 10 once x passes
				// 310, and each line advances by lineHeight + 1.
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
		if (leftKeyLabel != null) leftKeyLabel = null;
		if (rightKeyLabel != Layout.LABEL_SKIP) rightKeyLabel = Layout.LABEL_SKIP;

		// The text rises 3 px per call until it rests at y = 80.
		endingTextY -= 3;    
		if (endingTextY <= 80) {
			endingTextY = 80;
			// A endingRestMs of 0 means the resting timer has not started. It starts on the first
			// frame at rest and is reset whenever the text is still moving.
			if (endingRestMs == 0)
				endingRestMs = System.currentTimeMillis();
		} else {
			endingRestMs = 0;
		}

		if (endingRestMs != 0) {
			// After 3 s at rest, the screen moves on to the career map.
			if (System.currentTimeMillis() - endingRestMs >= 3000) {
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
		if (leftKeyLabel != null)
		{
			leftKeyLabel = null;
		}
		if (rightKeyLabel != null)
		{
			rightKeyLabel = null;
		}

		if (touchEnabled)
		{
			if (touchPending)
			{            
				// The touch zones are one character cell in the bottom-left and bottom-right
				// corners. They map to the same bits as the two soft keys.
				if (isInside(touchPoint[0],touchPoint[1], 1, 238 - lineHeight, charWidth+1, lineHeight+1))//left
				{
					inputFlags |= 0x100;
				}
				else if (isInside(touchPoint[0],touchPoint[1], 318 - charWidth, 238 - lineHeight, charWidth+1, lineHeight+1))//right
				{
					inputFlags |= 0x200;
				}
				// The pending touch is consumed whether or not it hit a zone.
				touchPending = false;
			}
		}
		
		// Both choices go to the start screen and differ only in the paused value they leave.
		if ((inputFlags & 0x100) == 0x100)
		{
			soundOn = true;
			enterScreen(Layout.SPLASH);
		}        
		else if ((inputFlags & 0x200) == 0x200)
		{
			soundOn = false;
			enterScreen(Layout.SPLASH);
		}

		inputFlags = 0;
	}
	
	private void updateDemoRace()
	{   
		if (leftKeyLabel != null) leftKeyLabel = null;
		if (rightKeyLabel != null) rightKeyLabel = null;

		// The first call only records the start time, so its frame delta is 0. After that, each
		// delta is measured from the previous frame's time.
		if (timerStart == 0)
		{
			timerStart = System.currentTimeMillis();
			timerElapsed = 0;
		}
		else
		{
			timerElapsed = (int)(System.currentTimeMillis() - timerStart);
			timerStart += timerElapsed;
		}

		elapsed += timerElapsed;
		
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
			car.updateEnergy(timerElapsed);
				
			car.setRoadAngle(map.headingAt(car.trackIndex));            
			
			boolean result = updateCar(carMotion,i);
						
			car.followRoad(mag(carMotion[1]), map.getHeading(), (byte)i);
						
			// When updateCar reports false, the thrust is reversed. The player car (index 0) takes
			// a seventh of it and the others a tenth.
			if (!result) carMotion[0] = - carMotion[0];
			car.steer((i == 0 ? carMotion[0] / 7 : carMotion[0] / 10), Scene.halfRoadWidth());            
			car.move(timerElapsed);
			car.updateTimers(timerElapsed);
			// Car 0 comes first in the loop, so the cooldown is counted down before any other car
			// tests for a collision in the same frame.
			if (i == 0)
			{
				if (cooldown > 0)
					cooldown -= timerElapsed;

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
				cars[0].setNitroState((byte)4);
				cars[0].releaseEnergy();
			}
		}
		// Ranks are assigned after all cars have moved and before the scene is updated and
		// scrolled.
		assignRanks();
		map.advanceCoins();
		map.updateItemBoxes(timerElapsed);
		map.updateScene();
		this.skillMeter.charge(timerElapsed);
		if (this.skillMeter.tick(timerElapsed))
			cars[0].activeSkill = 0;
		
		cars[0].updateParallax();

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
		touchPoint[0] = touchCoord;
		touchPoint[1] = touchCoord;
	}

	// Stops the race HUD: no lap banner and no aimed car.
	private void endRace() {
		lapBanner = -1;
		targetCar = -1;
	}

	/**
	 * Switches screens. It clears per-screen text and input, shows the loading screen, loads the
	 * target state's resources with updateFrame between loads, and sets nextState for the
	 * states that enter through it. It can call itself once and return from two branches.
	 */
	private void enterScreen(int state) {
		clearKeys();
		energyFull = false;
		turnWarnMs = 0;
		turnWarnDir = 0;
		if (leftKeyLabel != null) {
			leftKeyLabel = null;
		}
		if (rightKeyLabel != null) {
			rightKeyLabel = null;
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
		raceLoadKind = 0;
		overlayFlags = 0;
		bossRace = false;
		int mapNumber = 0;
		// Default music. The menu, game, title, demo and round branches set their own value.
		musicId = 2;
		// The in-race transitions keep input and the running race between rounds. Every other
		// target drops input and calls releaseResources before loading.
		if (state != Layout.STATE_NEXT_ROUND && state != Layout.STATE_ROUND_END && state != Layout.STATE_NEXT_MAP) {
			stageScript = null;
			releaseResources();
		}
		animBlocksUpdate = true;
		setTouchPoint((short) -1);
		if (state == Layout.MAIN_MENU) {
			recordsTrack = 0;
			menuFrame = loadImage("/res/bianjiao.png");
			updateFrame();
			hudSheet = loadImage("/res/gamestart.png");
			updateFrame();
			menuBackground = loadImage("/res/menuback.png");
			updateFrame();
			gameMode = 0;
			inCareer = false;
			menuSheet = loadImage("/res/menu.png");
			updateFrame();
			trackNameSheet = loadImage("/res/smallmap/smallmapname.png");
			updateFrame();
			smallToolSheet = loadImage("/res/smalltool.png");
			updateFrame();
			moneyDigits = loadImage("/res/moneynum.png");
			updateFrame();
			scrollArrows = loadImage("/res/trun.png");
			updateFrame();
			helpImage = loadImage("/res/help.png");
			updateFrame();
			menuActions = new byte[10];
			// The ranking table is built only once. A time of -1 with an empty name marks an
			// unused slot, and these defaults stay whenever the store is empty or cannot be read.
			if (bestTimes == null) {
				bestTimes = new int[6][5];
				highScoreNames = new String[6][5];
				for (int i = 0; i < bestTimes.length; i++) {
					for (int j = 0; j < bestTimes[i].length; j++) {
						bestTimes[i][j] = -1;
						highScoreNames[i][j] = "";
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
							for (int i = 0; i < bestTimes.length; i++) {
								for (int j = 0; j < bestTimes[i].length; j++) {
									bestTimes[i][j] = stream.readInt();
									highScoreNames[i][j] = stream.readUTF();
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
			fullMenuEdgeSegments = (byte) ((240 - (Layout.menuFrameRects[0][3] << 1)) / Layout.menuFrameRects[1][3] + 1 >> 1);
			menuEdgeSegments = fullMenuEdgeSegments;
			rowBlinkPhase = 0;
			menuRowX = 0;
			labelX = 500;
			rowBlinkStep = -1;
			musicId = 1;
			updateFrame();
		} else if (state == Layout.CAR_SHOP) {
			checkImages[1] = loadImage("/res/otherword2.png");
			borderImage = loadImage("/res/choosemen.png");
			labelSheet = loadImage("/res/word.png");
			updateFrame();
			panelImage = loadImage("/res/shop.png");
			moneyDigits = loadImage("/res/moneynum.png");
			updateFrame();
			barImages[0] = loadImage("/res/attnum1.png");
			barImages[1] = loadImage("/res/attnum2.png");
			barImages[2] = loadImage("/res/attnum3.png");
			// initShopCars must run first, because carImages is sized from shopCars. Shop ids
			// are 0-based, so id 4 loads car/5.png.
			initShopCars();
			carImages = new Image[shopCars.length];
			nameTileSheet = loadImage("/res/nameword.png");
			for (int i = 0; i < carImages.length; i++) {
				carImages[i] = loadImage("/res/car/" + (shopCars[i] + 1) + ".png");
				updateFrame();
			}
			shopCursor = 0;
			// The car slide-in (flag 16) measures carImages[carIndex], which the garage may have left
			// past the end of this shorter list.
			carIndex = 0;
			// Stat bars animate up from zero, and the shown stats start at the first shop car.
			// This needs at least one entry in shopCars.
			for (int i = 0; i < statBarWidths.length; i++) {
				statBarWidths[i] = 0;
				barPreview[i] = 0;
				barTarget[i] = Layout.CAR_STATS[shopCars[0]][i];
			}
			updateFrame();
			listLimit = 3;
			listPos = 0;
			// Rows that fit between the panel header and the list footer in a 230-pixel area. With
			// footer 20, panel 40, header 20 and row height 30: (230 - 20 - 70) / 30 + 1 = 5. The
			// same formula is used for car select and task car select, so keep all three in step.
			fullPanelRows = (byte) ((230 - Layout.panelRects[2][3] - (10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3])) / Layout.panelRects[1][3] + 1);
			updateFrame();
		} else if (state == Layout.PARTS_SHOP) {
			checkImages[1] = loadImage("/res/otherword2.png");
			updateFrame();
			partCategoryIcons = loadImage("/res/tool.png");
			moneyDigits = loadImage("/res/moneynum.png");
			panelImage = loadImage("/res/shop.png");
			updateFrame();
			labelSheet = loadImage("/res/word.png");
			selectEnemyImage = loadImage("/res/selectenemy.png");
			// The tool shop list fits in 148 pixels and adds no extra row. With footer 20 and rows
			// 30 high: (148 - 20) / 30 = 4 rows.
			fullPanelRows = (byte) ((148 - Layout.panelRects[2][3]) / Layout.panelRects[1][3]);
			updateFrame();
		} else if (state == Layout.GARAGE) {
			updateFrame();
			carIndex = 0;
			checkImages[0] = loadImage("/res/otherword1.png");
			borderImage = loadImage("/res/choosemen.png");
			updateFrame();
			partCategoryIcons = loadImage("/res/tool.png");
			statDiffText = "";
			statDiffScroll = 0;
			nameTileSheet = loadImage("/res/nameword.png");
			panelImage = loadImage("/res/shop.png");
			updateFrame();
			if (barImages == null) {
				barImages = new Image[3];
			}
			barImages[0] = loadImage("/res/attnum1.png");
			barImages[1] = loadImage("/res/attnum2.png");
			barImages[2] = loadImage("/res/attnum3.png");
			labelSheet = loadImage("/res/word.png");
			updateFrame();
			carImages = new Image[carCount];
			for (int i = 0; i < carCount; i++) {
				// carIds entries are used as file numbers as they stand, unlike shop ids, which
				// get + 1. carImages is sized by carCount, so carIds must hold at least
				// that many entries.
				carImages[i] = loadImage("/res/car/" + carIds[i] + ".png");
			}
			updateFrame();
			for (int i = 0; i < statBarWidths.length; i++) {
				statBarWidths[i] = 0;
				barPreview[i] = 0;
			}
			applyCarStats(0);
			listLimit = 2;
			listPos = 0;
			listSel = 0;
			garageCategory = 0;
			fullPanelRows = (byte) ((230 - Layout.panelRects[2][3] - (10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3])) / Layout.panelRects[1][3] + 1);
			updateFrame();
		} else if (state == Layout.RACE) {
			// cursor must already exist here. It is reset for every race mode before the
			// mode-specific setup.
			this.skillMeter.reset();
			raceIndex = 0;
			racerHeadPortraits = null;
			timerStart = 0L;
			map = null;
			stageScript = null;
			raceOrder = null;
			finishTimes = null;
			resultRowsShown = 0;
			blackoutLines = 0;
			rowSlideTick = 0;
			currentSlot = 0;
			listTop = 0;
			musicId = 3;
			Scene.raceLaps = 3;
			targetCar = -1;
			updateFrame();
			if (gameMode == 1) {
				// championship race
				stageScript = new Input(curStage);
				classIndex = 0;
				cars = new Car[1];
				cars[0] = new Car((byte) 0, true, null, this, (byte) 0);
				loadCarSprite(1);
				updateFrame();
				// On a map that is not the newest one, input is stepped until advance returns 2,
				// and mapNumber keeps the map of the last step. Map files are numbered from 1 and
				// Scene takes the index from 0, so map3.png pairs with index 2.
				if (curStage != careerProgress) {
					int i = 0;
					while (stageScript.advance(this) != 2) {
						mapNumber = stageScript.getMap(i);
						i++;
					}
					sceneryImage = loadImage("/res/map" + mapNumber + ".png");
					map = new Scene((byte) (mapNumber - 1), cars[0], sceneryImage);
				} else {
					int firstMap = stageScript.getMap(0);
					sceneryImage = loadImage("/res/map" + firstMap + ".png");
					map = new Scene((byte) (firstMap - 1), cars[0], sceneryImage);
				}
				map.loadMap();
				map.initMarkers();
				map.initItemBoxes(true);
				map.initCoinsRandom();
				updateFrame();
				// Portraits load only for opponents that lack one. The array index is the opponent
				// id and the file is id + 1, so ids must stay below 13.
				for (int i = 0; i < stageScript.stageSpeakers.length; i++) {
					if (halfPortraits[stageScript.stageSpeakers[i]] == null) {
						halfPortraits[stageScript.stageSpeakers[i]] = loadImage("/res/half/" + (stageScript.stageSpeakers[i] + 1) + ".png");
					}
				}
				updateFrame();
				tyreImage = loadImage("/res/tyre.png");
			} else if (gameMode == 2) {
				// task race
				Scene.raceLaps = 1;
				// Task columns used here: 2 is the 0-based map index, 0 gives the head icon count
				// minus one and the opponent setup, 3 == 1 unlocks the cursor, 4 != 0 sets part
				// row 1, 10 == 1 loads tools, 8 == 1 loads the skill images, and 12 is the road
				// money amount.
				sceneryImage = loadImage("/res/map" + (Layout.challengeRules[chosenStage][2] + 1) + ".png");
				racerHeadPortraits = new Image[Layout.challengeRules[chosenStage][0] + 1];
				setupTaskRace(Layout.challengeRules[chosenStage][0], carIds[setupCarIndex]);
				updateFrame();
				map = new Scene(Layout.challengeRules[chosenStage][2], cars[0], sceneryImage);
				map.loadMap();
				map.initMarkers();
				updateFrame();
				if (Layout.challengeRules[chosenStage][3] == 1) {
					this.skillMeter.unlockAll();
				}
				if (Layout.challengeRules[chosenStage][4] != 0) {
					cars[0].items[1][0] = 7;
					cars[0].items[1][1] = 3;
				}
				updateFrame();
				if (Layout.challengeRules[chosenStage][10] == 1) {
					// Effect slot 1 is never loaded here, in the free race, in the demo or in the
					// next round. Keep these four loops identical so the effect arrays line up.
					for (int i = 0; i < effectImages.length; i++) {
						if (i != 1) {
							effectImages[i] = loadImage("/res/tooleffect/" + i + ".png");
							effectClips[i] = readClips("/res/tooleffect/toolclip" + i + ".bin");
							effectFrames[i] = readFrameSets("/res/tooleffect/toolframe" + i + ".bin");
						}
					}
					gateLampSheet = loadImage("/res/line.png");
					arkImage = loadImage("/res/ark.png");
					aimImage = loadImage("/res/aim.png");
					toolDigits = loadImage("/res/toolnum.png");
					map.initItemBoxes(true);
				} else {
					map.initItemBoxes(false);
				}
				updateFrame();
				if (Layout.challengeRules[chosenStage][8] == 1) {
					skillEffectSheet = loadImage("/res/tooleffect/skill/0.png");
					skillFullImage = loadImage("/res/skillfull.png");
					skillBanner = loadImage("/res/tooleffect/skill/skill.png");
					skillPicture = loadImage("/res/tooleffect/skill/s1.png");
				}
				updateFrame();
				if (Layout.challengeRules[chosenStage][12] != 0) {
					roadMoneySheet = loadImage("/res/roadmoney.png");
					map.initCoins(Layout.challengeRules[chosenStage][12]);
				} else {
					map.initCoins(0);
				}
				// Tool counts start at zero only in task races. The other modes keep the current
				// counts.
				for (int i = 0; i < stats.length; i++) {
					stats[i] = 0;
				}
				halfPortraits[0] = loadImage("/res/half/1.png");
				tyreImage = loadImage("/res/tyre.png");
				carRiseImage = loadImage("/res/carrise.png");
				updateFrame();
				carAccelImage = loadImage("/res/caracce.png");
				carHitImage = loadImage("/res/carhit.png");
				carEdgeImage = loadImage("/res/caredge.png");
				badImage = loadImage("/res/bad.png");
				updateFrame();
				carSwerveImage = loadImage("/res/carswerve.png");
				carFountImage = loadImage("/res/carfount.png");
				racerHeadPortraits[0] = loadImage("/res/headimg/1.png");
				classIndex = 0;
				this.skillMeter.skill = 0;
				updateFrame();
				racePhase = 1;
			} else {
				// free race
				sceneryImage = loadImage("/res/map" + (chosenTrack + 1) + ".png");
				racerHeadPortraits = new Image[opponentCount + 1];
				setupFreeRace(opponentCount, classCarIds[carIndex]);
				map = new Scene(chosenTrack, cars[0], sceneryImage);
				map.loadMap();
				map.initMarkers();
				map.initItemBoxes(true);
				map.initCoinsRandom();
				updateFrame();
				this.skillMeter.skill = classIndex;
				for (int i = 0; i < effectImages.length; i++) {
					if (i != 1) {
						effectImages[i] = loadImage("/res/tooleffect/" + i + ".png");
						effectClips[i] = readClips("/res/tooleffect/toolclip" + i + ".bin");
						effectFrames[i] = readFrameSets("/res/tooleffect/toolframe" + i + ".bin");
					}
				}
				updateFrame();
				gateLampSheet = loadImage("/res/line.png");
				arkImage = loadImage("/res/ark.png");
				aimImage = loadImage("/res/aim.png");
				updateFrame();
				toolDigits = loadImage("/res/toolnum.png");
				// classIndex picks the skill sheet, the half portrait at that index (file index +
				// 1) and head icon index + 1. It is copied to skillMeter.skill above and only cleared
				// to 0 after all of these loads, so the reset must stay last.
				skillEffectSheet = loadImage("/res/tooleffect/skill/" + classIndex + ".png");
				halfPortraits[classIndex] = loadImage("/res/half/" + (classIndex + 1) + ".png");
				updateFrame();
				skillFullImage = loadImage("/res/skillfull.png");
				skillBanner = loadImage("/res/tooleffect/skill/skill.png");
				updateFrame();
				// Skill 6 uses s6.png. Every other skill uses index + 1, so skill 2 loads s3.png.
				if (classIndex == 6) {
					skillPicture = loadImage("/res/tooleffect/skill/s6.png");
				} else {
					skillPicture = loadImage("/res/tooleffect/skill/s" + (classIndex + 1) + ".png");
				}
				updateFrame();
				// Skill 0 loads no frame or data files. Only the other skills have them.
				if (classIndex != 0) {
					skillPartRects = readSkillParts("/res/tooleffect/skill/" + classIndex + ".bin");
					skillAnimFrames = readSkillData("/res/tooleffect/skill/data" + classIndex + ".bin");
				}
				roadMoneySheet = loadImage("/res/roadmoney.png");
				updateFrame();
				tyreImage = loadImage("/res/tyre.png");
				carRiseImage = loadImage("/res/carrise.png");
				carAccelImage = loadImage("/res/caracce.png");
				carHitImage = loadImage("/res/carhit.png");
				updateFrame();
				carEdgeImage = loadImage("/res/caredge.png");
				badImage = loadImage("/res/bad.png");
				carSwerveImage = loadImage("/res/carswerve.png");
				updateFrame();
				carFountImage = loadImage("/res/carfount.png");
				racerHeadPortraits[0] = loadImage("/res/headimg/" + (classIndex + 1) + ".png");
				classIndex = 0;
				racePhase = 1;
			}
			countdownStartMs = 0L;
			lapBannerMs = 0L;
			lapBanner = -1;
			lapSheet = loadImage("/res/loop.png");
			winImage = loadImage("/res/win.png");
			maxAccelImage = loadImage("/res/maxacce.png");
			rankSheet = loadImage("/res/list.png");
			this.countdownSheet = loadImage("/res/other.png");
			updateFrame();
			resultRowImage = loadImage("/res/result.png");
			// The result banner starts fully off the left edge: a 120-pixel image starts at -120.
			rowSlideX = (short) -resultRowImage.getWidth();
			speedDigits = loadImage("/res/speednum.png");
			moneyDigits = loadImage("/res/moneynum.png");
			updateFrame();
			hudSheet = loadImage("/res/gamestart.png");
			scrollArrows = loadImage("/res/trun.png");
			helpImage = loadImage("/res/help.png");
			turnSignImage = loadImage("/res/showdir.png");
			toolWordSheet = loadImage("/res/toolword.png");
			updateFrame();
			smallToolSheet = loadImage("/res/smalltool.png");
			rectImage = loadImage("/res/rect.png");
			trackNameSheet = loadImage("/res/smallmap/smallmapname.png");
			updateFrame();
			// Every car is reset before layoutStartGrid runs, so the order comes from the reset values.
			if (cars != null) {
				for (int i = cars.length - 1; i >= 0; i--) {
					cars[i].reset();
				}
				layoutStartGrid();
			}
			updateFrame();
		} else if (state == Layout.QUICK_RACE_SETUP) {
			carIndex = 0;
			borderImage = loadImage("/res/choosemen.png");
			updateFrame();
			for (int i = 0; i < teamSigns.length; i++) {
				teamSigns[i] = loadImage("/res/teamsign/" + i + ".png");
			}
			updateFrame();
			for (int i = 0; i < 7; i++) {
				halfPortraits[i] = loadImage("/res/half/" + (i + 1) + ".png");
				headPortraits[i] = loadImage("/res/headimg/" + (i + 1) + ".png");
			}
			updateFrame();
			clipImage = loadImage("/res/clip.png");
			selectRectImage = loadImage("/res/selectrect.png");
			barImages[0] = loadImage("/res/attnum1.png");
			barImages[1] = loadImage("/res/attnum2.png");
			barImages[2] = loadImage("/res/attnum3.png");
			updateFrame();
			selectCarImage = loadImage("/res/selectcar.png");
			chooseEnemyImage = loadImage("/res/chooseenemy.png");
			panelImage = loadImage("/res/shop.png");
			updateFrame();
			selectEnemyImage = loadImage("/res/selectenemy.png");
			nameTileSheet = loadImage("/res/nameword.png");
			moneyDigits = loadImage("/res/moneynum.png");
			updateFrame();
			for (int i = 0; i < smallMapImages.length; i++) {
				smallMapImages[i] = loadImage("/res/smallmap/" + (i + 1) + ".png");
			}
			updateFrame();
			trackNameSheet = loadImage("/res/smallmap/smallmapname.png");
			speedDigits = loadImage("/res/speednum.png");
			for (int i = 0; i < statBarWidths.length; i++) {
				statBarWidths[i] = 0;
				barTarget[i] = 0;
			}
			panelFocus = 0;
			timerStart = 0L;
			descScrollY = 30;
			classIndex = 0;
			// panels start off screen and slide in
			arrowsShown = false;
			classPanelY = (short) -Layout.uiSheetRects[0][3];
			panelX = (short) -Layout.uiSheetRects[1][2];
			rightPanelX = 320;
			revealHeight = Layout.uiSheetRects[5][3];
			panelOffsetY = 0;
			hitRow = -1;
			leftPanelMark = -1;
			classPortraitY = 240;
			teamSignX = 320;
			iconX = 320;
			teamSignFrame = 0;
			teamSignHeight = 0;
			panelStep = -1;
			selectStep = 0;
			classCount = 7;
			updateFrame();
		} else if (state == Layout.CAREER) {
			cars = null;
			map = null;
			System.gc();
			updateFrame();
			inCareer = true;
			careerMapHalves[0] = loadImage("/res/leftmap.png");
			careerMapHalves[1] = loadImage("/res/rightmap.png");
			updateFrame();
			careerMapMarkers = loadImage("/res/bigMapSelect.png");
			careerMapSprites = loadImage("/res/mapother.png");
			updateFrame();
			// With no map chosen yet, start on the last opened map, clamped to 0. With careerProgress
			// = 3 the map screen opens on map 2.
			if (curStage == -1) {
				curStage = (byte) (careerProgress - 1 < 0 ? 0 : careerProgress - 1);
			}
			// keep the current map inside the visible area
			if (Layout.mapNodes[curStage][0] + scrollX >= 300) {
				scrollX = -320;
			}
			if (Layout.mapNodes[curStage][0] + scrollX <= 20) {
				scrollX = 0;
			}
			targetStage = curStage;
			// One random value and one reveal flag for each map not yet opened, out of 14. They
			// are made only once, and stay null when all 14 are open.
			if (locks == null && careerProgress < 14) {
				locks = new byte[14 - careerProgress];
				lockRising = new boolean[14 - careerProgress];
				for (int i = 0; i < locks.length; i++) {
					locks[i] = (byte) random(0, 10);
					lockRising[i] = false;
				}
			}
			updateFrame();
			stageSlideStep = 0;
		} else if (state == Layout.STORY) {
			updateFrame();
			storyTextY = 220;
			bannerState = 0;
			for (int i = 0; i < storyBanners.length; i++) {
				storyBanners[i] = loadImage("/res/gur" + i + ".png");
			}
			updateFrame();
			rectImage = loadImage("/res/rect.png");
			updateFrame();
			menuBackground = loadImage("/res/menuback.png");
			updateFrame();
		} else if (state == Layout.CHALLENGES) {
			updateFrame();
			borderImage = loadImage("/res/choosemen.png");
			stageDescScroll = 0;
			updateFrame();
			panelImage = loadImage("/res/shop.png");
			taskSelectImage = loadImage("/res/taskselect.png");
			updateFrame();
			chosenStage = -1;
			stageListTop = 0;
			// first task not yet completed
			int i = 0;
			// Only the first 29 tasks are scanned. The result is capped at 26, so a first open
			// task of 28 gives 26. If every task is complete, stageListTop stays 0.
			while (i < 29) {
				if (challengeCleared[i]) {
					i++;
					continue;
				}
				stageListTop = (byte) i;
				if (stageListTop > 26) {
					stageListTop = 26;
				}
				break;
			}
			if (stageScript == null) {
				stageScript = new Input();
			}
			// The minus is applied before the shift. With a panel width of 100: -(100 - 26) << 1 =
			// -148.
			stageDescScroll = (short) (-(Layout.uiSheetRects[2][2] - 26) << 1);
			updateFrame();
		} else if (state == Layout.SPLASH) {
			cars = null;
			map = null;
			System.gc();
			updateFrame();
			musicId = 0;
			String aboutText = "";
			for (int i = 0; i < Layout.ABOUT_PARTS.length; i++) {
				aboutText = aboutText + Layout.ABOUT_PARTS[i];
			}
			helpPageLines = new String[4][];
			for (int i = 0; i < Layout.HELP_TEXTS.length; i++) {
				helpPageLines[i] = splitText(Layout.HELP_TEXTS[i]);
			}
			updateFrame();
			// Slot 3 always holds the joined about text. It replaces anything HELP_TEXTS put
			// there, so at most three help texts survive.
			helpPageLines[3] = splitText(aboutText);
			softKeySheet = loadImage("/res/leftmenu.png");
			partOwned = new boolean[Layout.PART_LEVELS.length][];
			for (int i = 0; i < Layout.PART_LEVELS.length; i++) {
				partOwned[i] = new boolean[Layout.PART_LEVELS[i].length];
			}
			// One flag per CAR_STATS row after the first 14. These arrays must exist before
			// loadProgress fills them.
			carOwned = new boolean[Layout.CAR_STATS.length - 14];
			challengeCleared = new boolean[Layout.challengeDescriptions.length];
			loadProgress();
			updateFrame();
			titleImage = loadImage("/title.png");
			updateFrame();
		} else if (state == Layout.RACE_SETUP) {
			// In a championship, a nonzero getSlot(0) skips car selection and goes straight into
			// the race. The return stops this call from going on to load the car list and
			// overwrite nextState and inputFlags after the nested call has set them up.
			if (gameMode == 1) {
				stageScript = new Input(curStage);
				int status;
				if ((status = stageScript.getSlot(0)) != 0) {
					enterScreen(Layout.RACE);
					return;
				}
			}
			statDiffText = "";
			statDiffScroll = 0;
			setupCarIndex = 0;
			updateFrame();
			borderImage = loadImage("/res/choosemen.png");
			updateFrame();
			nameTileSheet = loadImage("/res/nameword.png");
			panelImage = loadImage("/res/shop.png");
			updateFrame();
			barImages[0] = loadImage("/res/attnum1.png");
			barImages[1] = loadImage("/res/attnum2.png");
			barImages[2] = loadImage("/res/attnum3.png");
			labelSheet = loadImage("/res/word.png");
			updateFrame();
			carImages = new Image[carCount];
			updateFrame();
			for (int i = 0; i < carCount; i++) {
				carImages[i] = loadImage("/res/car/" + carIds[i] + ".png");
			}
			updateFrame();
			for (int i = 0; i < statBarWidths.length; i++) {
				statBarWidths[i] = 0;
				barPreview[i] = 0;
			}
			applyCarStats(0);
			listLimit = 2;
			listPos = 0;
			listSel = 0;
			garageCategory = 0;
			fullPanelRows = (byte) ((230 - Layout.panelRects[2][3] - (10 + Layout.uiSheetRects[1][3] + Layout.panelRects[0][3])) / Layout.panelRects[1][3] + 1);
			updateFrame();
		} else if (state == Layout.ENDING) {
			// Credits start scrolling from y = 240. Credits and quit set screenState directly
			// rather than waiting on the loading screen.
			endingTextY = 240;
			screenState = state;
		} else if (state == Layout.SOUND_PROMPT) {
			screenState = state;
		} else if (state == Layout.DEMO_RACE) {
			halfPortraits[0] = loadImage("/res/half/1.png");
			updateFrame();
			skillEffectSheet = loadImage("/res/tooleffect/skill/0.png");
			halfPortraits[0] = loadImage("/res/half/1.png");
			updateFrame();
			skillPicture = loadImage("/res/tooleffect/skill/s1.png");
			if (this.skillMeter == null) {
				this.skillMeter = new Cursor();
			}
			this.skillMeter.skill = 0;
			updateFrame();
			for (int i = 0; i < effectImages.length; i++) {
				if (i != 1) {
					effectImages[i] = loadImage("/res/tooleffect/" + i + ".png");
					effectClips[i] = readClips("/res/tooleffect/toolclip" + i + ".bin");
					effectFrames[i] = readFrameSets("/res/tooleffect/toolframe" + i + ".bin");
				}
			}
			updateFrame();
			gateLampSheet = loadImage("/res/line.png");
			arkImage = loadImage("/res/ark.png");
			aimImage = loadImage("/res/aim.png");
			toolDigits = loadImage("/res/toolnum.png");
			updateFrame();
			skillFullImage = loadImage("/res/skillfull.png");
			skillBanner = loadImage("/res/tooleffect/skill/skill.png");
			updateFrame();
			cars = new Car[8];
			cars[0] = new Car((byte) 2, true, null, this, (byte) 16);
			loadCarSprite(3);
			for (int i = 1; i < cars.length; i++) {
				// Demo row 6 ids of 24 or more all use car type and sprite 24. Lower ids use their
				// own type and sprite id + 1.
				if (Layout.rosterTable[6][i - 1] >= 24) {
					cars[i] = new Car((byte) 24, false, null, this, Layout.rosterTable[6][i - 1]);
					loadCarSprite(24);
				} else {
					cars[i] = new Car(Layout.rosterTable[6][i - 1], false, null, this, Layout.rosterTable[6][i - 1]);
					loadCarSprite(Layout.rosterTable[6][i - 1] + 1);
				}
			}
			// starting grid of the demo race
			int i = 150;
			for (int j = 1; j < cars.length; j++) {
				if (j < 5) {
					cars[j].lane = (byte) j;
					cars[j].trackIndex = i;
				} else {
					cars[j].lane = (byte) (j + 1);
					cars[j].trackIndex = i - 4;
				}
				cars[j].speed = 200;
				i -= 4;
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
			sceneryImage = loadImage("/res/map3.png");
			Scene.raceLaps = 3;
			map = new Scene((byte) 2, cars[0], sceneryImage);
			map.loadMap();
			map.initMarkers();
			map.initItemBoxes(true);
			map.initCoinsRandom();
			racerHeadPortraits = new Image[1];
			racerHeadPortraits[0] = loadImage("/res/headimg/1.png");
			lapSheet = loadImage("/res/loop.png");
			roadMoneySheet = loadImage("/res/roadmoney.png");
			updateFrame();
			tyreImage = loadImage("/res/tyre.png");
			carRiseImage = loadImage("/res/carrise.png");
			carAccelImage = loadImage("/res/caracce.png");
			carHitImage = loadImage("/res/carhit.png");
			updateFrame();
			carEdgeImage = loadImage("/res/caredge.png");
			badImage = loadImage("/res/bad.png");
			carSwerveImage = loadImage("/res/carswerve.png");
			updateFrame();
			carFountImage = loadImage("/res/carfount.png");
			maxAccelImage = loadImage("/res/maxacce.png");
			rankSheet = loadImage("/res/list.png");
			updateFrame();
			speedDigits = loadImage("/res/speednum.png");
			moneyDigits = loadImage("/res/moneynum.png");
			updateFrame();
			hudSheet = loadImage("/res/gamestart.png");
			turnSignImage = loadImage("/res/showdir.png");
			toolWordSheet = loadImage("/res/toolword.png");
			updateFrame();
			smallToolSheet = loadImage("/res/smalltool.png");
			updateFrame();
			elapsed = 0;
			timerStart = 0L;
			cars[0].controlType = 1;
			cars[0].setEnergy(100000);
			this.skillMeter.fill();
			this.skillMeter.setChargeRate(1000);
			musicId = 0;
			updateFrame();
		}
		// The three in-race transitions match no branch of the chain above, so they are handled
		// here. The final else sends every other state except SOUND_PROMPT on to nextState,
		// including the screens loaded above.
		if (state == Layout.STATE_NEXT_ROUND) {
			musicId = 3;
			// A round number ending in 5 (5, 15, 25, ...) is a boss race. The player then starts
			// 300 units before the end of the scene, in race phase 3.
			if (stageScript.getRound() % 10 == 5) {
				bossRace = true;
			}
			raceLoadKind = 1;
			updateFrame();
			// The previous round's portraits are dropped and collected before this round's effect
			// images load.
			if (halfPortraits != null) {
				for (int i = 0; i < halfPortraits.length; i++) {
					halfPortraits[i] = null;
				}
			}
			System.gc();
			carRiseImage = loadImage("/res/carrise.png");
			carAccelImage = loadImage("/res/caracce.png");
			carEdgeImage = loadImage("/res/caredge.png");
			updateFrame();
			badImage = loadImage("/res/bad.png");
			carSwerveImage = loadImage("/res/carswerve.png");
			updateFrame();
			carFountImage = loadImage("/res/carfount.png");
			carHitImage = loadImage("/res/carhit.png");
			updateFrame();
			for (int i = 0; i < effectImages.length; i++) {
				if (i != 1) {
					effectImages[i] = loadImage("/res/tooleffect/" + i + ".png");
					effectClips[i] = readClips("/res/tooleffect/toolclip" + i + ".bin");
					effectFrames[i] = readFrameSets("/res/tooleffect/toolframe" + i + ".bin");
				}
			}
			updateFrame();
			gateLampSheet = loadImage("/res/line.png");
			arkImage = loadImage("/res/ark.png");
			aimImage = loadImage("/res/aim.png");
			updateFrame();
			winImage = loadImage("/res/win.png");
			roadMoneySheet = loadImage("/res/roadmoney.png");
			toolDigits = loadImage("/res/toolnum.png");
			updateFrame();
			map.initItemBoxes(true);
			// Rival type 0 gives the player skill 1 with its frame data. Any other type gives
			// skill 0, which has no frame data, so skillPartRects is cleared to match.
			if (stageScript.rivalType == 0) {
				skillEffectSheet = loadImage("/res/tooleffect/skill/1.png");
				skillPartRects = readSkillParts("/res/tooleffect/skill/1.bin");
				skillAnimFrames = readSkillData("/res/tooleffect/skill/data1.bin");
				halfPortraits[1] = loadImage("/res/half/2.png");
				skillPicture = loadImage("/res/tooleffect/skill/s2.png");
				this.skillMeter.skill = 1;
			} else {
				skillPartRects = null;
				skillEffectSheet = loadImage("/res/tooleffect/skill/0.png");
				halfPortraits[0] = loadImage("/res/half/1.png");
				skillPicture = loadImage("/res/tooleffect/skill/s1.png");
				this.skillMeter.skill = 0;
			}
			updateFrame();
			skillFullImage = loadImage("/res/skillfull.png");
			updateFrame();
			skillBanner = loadImage("/res/tooleffect/skill/skill.png");
			updateFrame();
			nextState = Layout.RACE;
			if (bossRace) {
				racePhase = 3;
				// The player is placed 300 units before the end of the scene.
				cars[0].trackIndex = map.trackLength() - 300;
				cars[0].phase = 3;
			} else {
				racePhase = 1;
			}
		} else if (state == Layout.STATE_ROUND_END) {
			musicId = 3;
			// Replaying an older map steps input until advance returns 2 (go on racing) or 1. A 1
			// sends play back to the map screen, and the return keeps the rest of this call from
			// touching the race.
			if (curStage != careerProgress) {
				int status;
				for (status = stageScript.advance(this); status != 2 && status != 1; status = stageScript.advance(this)) {
				}
				if (status == 1) {
					enterScreen(Layout.CAREER);
					return;
				}
			}
			raceLoadKind = 2;
			// free race images before loading the opponents' portraits
			carRiseImage = null;
			carAccelImage = null;
			carEdgeImage = null;
			badImage = null;
			carSwerveImage = null;
			carFountImage = null;
			carHitImage = null;
			roadMoneySheet = null;
			updateFrame();
			for (int i = 0; i < effectImages.length; i++) {
				effectImages[i] = null;
				effectClips[i] = null;
				effectFrames[i] = null;
			}
			gateLampSheet = null;
			arkImage = null;
			aimImage = null;
			toolDigits = null;
			skillEffectSheet = null;
			skillFullImage = null;
			skillPartRects = null;
			skillPicture = null;
			winImage = null;
			skillBanner = null;
			updateFrame();
			System.gc();
			// After the effect images are freed, only missing opponent portraits are reloaded.
			for (int i = 0; i < stageScript.stageSpeakers.length; i++) {
				if (halfPortraits[stageScript.stageSpeakers[i]] == null) {
					halfPortraits[stageScript.stageSpeakers[i]] = loadImage("/res/half/" + (stageScript.stageSpeakers[i] + 1) + ".png");
				}
				updateFrame();
			}
			updateFrame();
			nextState = Layout.RACE;
			updateFrame();
		} else if (state == Layout.STATE_NEXT_MAP) {
			System.gc();
			updateFrame();
			sceneryImage = null;
			// The old map reference is cleared before loading, so its memory can be reclaimed. Map
			// file nextMapNumber goes with scene index nextMapNumber - 1.
			sceneryImage = loadImage("/res/map" + nextMapNumber + ".png");
			updateFrame();
			map.selectMap((byte) (nextMapNumber - 1), sceneryImage);
			updateFrame();
			map.loadMap();
			updateFrame();
			map.initMarkers();
			updateFrame();
			nextState = Layout.RACE;
		} else if (state != Layout.SOUND_PROMPT) {
			nextState = state;
		}
		// This runs at the end of every call that does not return early. A nested call clears inputFlags
		// on its own.
		inputFlags = 0;
	}

	/**
	 * Game loop. Each pass draws one frame, checks memory, then sleeps out the rest of the frame
	 * time.
	 */
	public final void run() {
		while (true) {
			long frameStart = System.currentTimeMillis();
			updateFrame();
			// Collection is forced whenever more than 500000 bytes of heap are in use after a
			// frame.
			if (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > 500000L) {
				System.gc();
			}
			int frameMillis = (int) (System.currentTimeMillis() - frameStart);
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
	 * animation and race handlers run according to the bits of overlayFlags, followed by the fade or
	 * the per-screen update. Every path ends in a repaint that is serviced before returning.
	 */
	private void updateFrame() {
		if (!this.resumed) {
			if ((this.inputFlags & 0x100) == 256) {
				// Only bit 0x100 makes the canvas visible again. The player restarts only when
				// soundOn is on. All other input pressed while hidden is discarded.
				this.resumed = true;
				if (this.soundOn) {
					restartMusic();
				}
			}
			this.inputFlags = 0;
		} else if (this.screenState == 0) {
			// cycle through the start-up logos every three seconds
			this.timerElapsed = (int) (System.currentTimeMillis() - this.timerStart);
			if (this.timerElapsed > 3000) {
				this.timerStart = System.currentTimeMillis();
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
				if (this.overlayFlags != 0) {
					menuInput: {
						// bit 4: a dialog or menu is open and takes the input
						if ((this.overlayFlags & 4) == 4) {
							boolean enteredEnding = false;
							// The && binds tighter than ||. Screen 26 therefore gets the Back
							// label only after its one-second lock has cleared tipLockStart. The
							// screens that openDialog opens with a Back label get it back here too.
							if ((this.dialogId == 6 || this.dialogId == 15 || this.dialogId == 26 && this.tipLockStart == 0L || this.dialogId == 1 || this.dialogId == 3
									|| this.dialogId == 4 || this.dialogId == 5 || this.dialogId == 7 || this.dialogId == 18 || this.dialogId == 27 || this.dialogId == 28
									|| this.dialogId == 2 && this.screenState != Layout.RACE)
									&& this.rightKeyLabel != Layout.LABEL_BACK) {
								this.rightKeyLabel = Layout.LABEL_BACK;
							}
							// Screens 26 and 15 keep whatever left label they were opened with.
							if (this.dialogId != 26 && this.dialogId != 15 && this.leftKeyLabel != Layout.LABEL_OK) {
								this.leftKeyLabel = Layout.LABEL_OK;
							}
							checkTouch();
							int optionCount = this.dialogOptions == null ? 0 : this.dialogOptions.length;
							// While the dialog text is still being revealed, input is dropped and
							// both labels are hidden.
							if (this.targetTilesWide != this.frameTilesWide) {
								this.inputFlags = 0;
								this.leftKeyLabel = null;
								this.rightKeyLabel = null;
							}
							// Screen 20 takes no input until the prize has been fully counted out.
							if (this.dialogId == 20 && this.prizeLeft != 0) {
								this.inputFlags = 0;
							}
							if (this.dialogId == 26) {
								// Screen 26 shows its full text at once. While tipLockStart is
								// set, all input is dropped for one second.
								this.frameTilesWide = this.targetTilesWide;
								this.frameTilesHigh = this.targetTilesHigh;
								if (this.tipLockStart != 0L) {
									this.inputFlags = 0;
									if (System.currentTimeMillis() - this.tipLockStart > 1000L) {
										this.tipLockStart = 0L;
									}
								}
							}
							// count the prize money up in steps
							if (this.targetTilesWide == this.frameTilesWide && this.dialogId == 20 && this.prizeLeft != 0) {
								// On the last step only the remainder is passed, so the total
								// handed over equals the prize. For example, 232 with a step of 46
								// gives five calls of 46 and then one of 2.
								addMoney(this.prizeLeft - this.prizeStep >= 0 ? this.prizeStep : this.prizeLeft);
								this.prizeLeft -= this.prizeStep;
								if (this.prizeLeft < 0) {
									this.prizeLeft = 0;
								}
								if (this.prizeLeft != 0) {
									this.inputFlags = 0;
								}
							}
							// Bits 0x100 and 0x10 confirm the selected item. Otherwise, bit 0x200
							// goes back, bits 4 and 8 turn pages, and bits 1 and 2 move the
							// cursor.
							if ((this.inputFlags & 0x100) != 256 && (this.inputFlags & 0x10) != 16) {
								if ((this.inputFlags & 0x200) == 512) {
									if (this.rightKeyLabel != null) {
										// The XOR clears bit 4 because this branch runs only while
										// it is set. The dialog closes only when rightKeyLabel is set.
										this.overlayFlags ^= 4;
									}
									if (this.dialogId == 20) {
										if (this.gameMode == 1) {
											// Score moves on only when the level just raced is the
											// current one, so replaying an earlier level gives no
											// progress. Reaching 14 goes to the ending instead of
											// the career screen.
											if (this.careerProgress == this.stageScript.level) {
												this.careerProgress++;
												saveProgress();
												if (this.careerProgress == 14) {
													enterScreen(Layout.ENDING);
													enteredEnding = true;
												}
											}
											if (!enteredEnding) {
												enterScreen(Layout.CAREER);
											}
										} else if (this.gameMode == 2) {
											// chosenStage must already be 0 or more, as the stage
											// banner's last frame sets it.
											if (!this.challengeCleared[this.chosenStage]) {
												this.challengeCleared[this.chosenStage] = true;
												saveProgress();
											}
											openDialog(25, new StringBuffer().append(Layout.notTopThreeTexts[0]).append(Layout.failTexts[0]).toString());
										} else {
											saveProgress();
											openDialog(24, null);
										}
									}
								} else if ((this.inputFlags & 4) == 4) {
									if (this.dialogId == 5) {
										this.helpPageIndex--;
										// The help pages wrap over four pages (0 to 3) and
										// recordsTrack wraps over six entries (0 to 5). Turning a
										// page returns to its first line.
										if (this.helpPageIndex < 0) {
											this.helpPageIndex = 3;
										}
										this.helpTopLine = 0;
									}
									if (this.dialogId == 2) {
										this.recordsTrack--;
										if (this.recordsTrack < 0) {
											this.recordsTrack = 5;
										}
									}
								} else if ((this.inputFlags & 1) == 1) {
									// selectedOption is the cursor over the built menu and wraps at
									// both ends. With no items it stays where it is.
									if (optionCount != 0) {
										this.selectedOption--;
										if (this.selectedOption < 0) {
											this.selectedOption = optionCount - 1;
										}
									}
									if (this.dialogId == 4) {
										// On screen 4, either cursor direction flips soundOn and
										// stops or restarts the player to match.
										this.soundOn = !this.soundOn;
										if (!this.soundOn) {
											stopMusic();
										} else {
											restartMusic();
										}
									}
									if (this.dialogId == 5) {
										this.helpTopLine--;
										if (this.helpTopLine < 0) {
											this.helpTopLine = 0;
										}
									}
								} else if ((this.inputFlags & 8) == 8) {
									if (this.dialogId == 5) {
										this.helpPageIndex++;
										if (this.helpPageIndex > 3) {
											this.helpPageIndex = 0;
										}
										this.helpTopLine = 0;
									}
									if (this.dialogId == 2) {
										this.recordsTrack++;
										if (this.recordsTrack > 5) {
											this.recordsTrack = 0;
										}
									}
								} else if ((this.inputFlags & 2) == 2) {
									if (optionCount != 0) {
										this.selectedOption++;
										if (this.selectedOption >= optionCount) {
											this.selectedOption = 0;
										}
									}
									if (this.dialogId == 4) {
										this.soundOn = !this.soundOn;
										if (!this.soundOn) {
											stopMusic();
										} else {
											restartMusic();
										}
									}
									if (this.dialogId == 5) {
										// The help text area is 106 pixels tall. For example, a
										// font height of 13 gives 106 / 14 = 7 lines. The clamp
										// keeps the last line at the bottom: with 20 lines,
										// helpTopLine stops at 13. A page that fits stays at 0.
										int visibleLines = 106 / (lineHeight + 1);
										this.helpTopLine++;
										if (this.helpTopLine + visibleLines >= this.helpPageLines[this.helpPageIndex].length) {
											this.helpTopLine = (byte) (this.helpPageLines[this.helpPageIndex].length - visibleLines);
										}
										if (this.helpTopLine < 0) {
											this.helpTopLine = 0;
										}
									}
								}
							} else {
								if (this.leftKeyLabel == null) {
									// Leaving the block here also skips the cursor blink and the
									// input reset at its end, so these flags are still set when
									// the rest of this step runs.
									break menuInput;
								}
								if (this.dialogId != 26) {
									// Screen 26 stays open after a confirm. Every other screen
									// closes its dialog here.
									this.overlayFlags ^= 4;
								}
								// During a race, confirming screen 4 or 5, or screen 28 with any
								// item but the first, returns to screen 21.
								if (this.screenState == Layout.RACE
										&& (this.dialogId == 4 || this.dialogId == 5 || this.dialogId == 5 || this.dialogId == 28 && this.selectedOption != 0)) {
									openDialog(21, null);
								}
								if (this.dialogId == 7) {
									if (this.selectedOption == 0) {
										this.midlet.quit();
									}
								} else if (this.dialogId == 3) {
									switch (this.selectedOption) {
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
								} else if (this.dialogId != 13) {
									if (this.dialogId == 10) {
										switch (this.selectedOption) {
											case 0:
												enterScreen(Layout.RACE);
												break;
											case 1:
												this.midlet.quit();
												break;
											default:
												break;
										}
									} else if (this.dialogId == 11) {
										switch (this.selectedOption) {
											case 0: {
												boolean canRace = false;
												// gameMode is 1 for career races and 2 for challenges.
												// Other values take the quick-race branches on
												// screen 20.
												this.gameMode = 1;
												// A stage other than the current one can be raced
												// only if one of its stageOps entries exceeds 9.
												// Otherwise screen 15 shows the locked text.
												if (this.curStage != this.careerProgress) {
													for (int part = 0; part < Input.stageOps[this.curStage].length; part++) {
														if (Input.stageOps[this.curStage][part] > 9) {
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
												this.gameMode = 2;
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
									} else if (this.dialogId == 18) {
										if (this.selectedOption != 0) {
											int shown = 0;
											for (int part = 0; part < this.partOwned[this.garageCategory].length; part++) {
												if (this.partOwned[this.garageCategory][part]) {
													if (this.garagePartCursor == shown) {
														// garagePartCursor counts only owned parts. It is mapped
														// back to a part index by counting the owned
														// entries. For example, with owned flags F,T,F,T a
														// cursor of 1 selects part 3.
														this.carEquipment[this.carIndex][this.garageCategory] = (byte) part;
														applyCarStats(this.carIndex);
														break;
													}
													shown++;
												}
											}
											for (int slot = 0; slot < this.statBarWidths.length; slot++) {
												// A bar target of 999 fills the width of the bar
												// image. For example, 500 with a 60-pixel image
												// gives 30.
												this.statBarWidths[slot] = this.barTarget[slot] * this.barImages[0].getWidth() / 999;
											}
											saveProgress();
											openDialog(15, Layout.textFitted);
										} else {
											// fit the chosen part to every car
											int shown = 0;
											for (int part = 0; part < this.partOwned[this.garageCategory].length; part++) {
												if (this.partOwned[this.garageCategory][part]) {
													if (this.garagePartCursor == shown) {
														for (int car = 0; car < this.carCount; car++) {
															this.carEquipment[car][this.garageCategory] = (byte) part;
															applyCarStats(this.carIndex);
														}
													}
													shown++;
												}
											}
											for (int slot = 0; slot < this.statBarWidths.length; slot++) {
												this.statBarWidths[slot] = this.barTarget[slot] * this.barImages[0].getWidth() / 999;
											}
											saveProgress();
											openDialog(15, Layout.textFittedAll);
										}
										// Clearing barPreview after fitting lets the bars restart
										// from zero.
										for (int slot = 0; slot < this.barPreview.length; slot++) {
											this.barPreview[slot] = 0;
										}
									} else if (this.dialogId == 20) {
										if (this.gameMode == 1) {
											// Same progress rule as the 0x200 path above. Here, a
											// finished challenge returns to the challenge list
											// rather than to screen 25.
											if (this.careerProgress == this.stageScript.level) {
												this.careerProgress++;
												saveProgress();
												if (this.careerProgress == 14) {
													enterScreen(Layout.ENDING);
													enteredEnding = true;
												}
											}
											if (!enteredEnding) {
												enterScreen(Layout.CAREER);
											}
										} else if (this.gameMode == 2) {
											if (!this.challengeCleared[this.chosenStage]) {
												this.challengeCleared[this.chosenStage] = true;
												saveProgress();
											}
											enterScreen(Layout.CHALLENGES);
										} else {
											saveProgress();
											openDialog(24, null);
										}
									} else if (this.dialogId == 21) {
										if (this.selectedOption == 1) {
											openDialog(5, null);
										} else if (this.selectedOption == 2) {
											openDialog(4, null);
										} else if (this.selectedOption == 3) {
											openDialog(28, null);
										} else if (this.selectedOption != 4 && this.selectedOption == 5) {}
									} else if (this.dialogId == 22) {
										if (this.selectedOption == 0) {
											if (this.screenState == Layout.PARTS_SHOP) {
												// The price is passed negated, while the prize
												// count-up passes positive amounts.
												addMoney(-Layout.partPrices[this.shopCategory][this.shopItem]);
												this.partOwned[this.shopCategory][this.shopItem] = true;
												saveProgress();
												openDialog(15, Layout.textPurchased);
											} else {
												addMoney(-Layout.carPrices[this.shopCars[this.shopCursor]]);
												// Car ids are stored as the car index plus one.
												// carOwned marks the same index as bought.
												addOwnedCar((byte) (this.shopCars[this.shopCursor] + 1));
												this.carOwned[this.shopCars[this.shopCursor]] = true;
												saveProgress();
												openDialog(15, Layout.textPurchased);
											}
										}
									} else if (this.dialogId == 23) {
										if (this.selectedOption == 0) {
											// Removing a part writes -1 into the slot and
											// recalculates the car's stats.
											this.carEquipment[this.carIndex][this.garageCategory] = -1;
											applyCarStats(this.carIndex);
											updateStatDiff();
										}
									} else if (this.dialogId == 24) {
										switch (this.selectedOption) {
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
									} else if (this.dialogId == 25) {
										if (this.selectedOption == 0) {
											resetRace();
										} else {
											enterScreen(Layout.CAREER);
										}
									} else if (this.dialogId == 2) {
										if (this.screenState == Layout.RACE) {
											judgeRace();
										}
									} else if (this.dialogId == 27) {
										if (this.selectedOption == 0) {
											enterScreen(Layout.MAIN_MENU);
										}
									} else if (this.dialogId == 28) {
										if (this.selectedOption == 0) {
											if (this.gameMode == 0) {
												enterScreen(Layout.MAIN_MENU);
											} else {
												enterScreen(Layout.CAREER);
											}
										}
									} else if (this.dialogId == 1) {
										if (this.selectedOption == 0) {
											// storySeen sends a returning player straight to the
											// career screen instead of the story.
											if (this.storySeen) {
												enterScreen(Layout.CAREER);
											} else {
												enterScreen(Layout.STORY);
											}
										} else {
											openDialog(29, null);
											this.inputFlags = 0;
										}
									} else if (this.dialogId == 29 && this.selectedOption == 0) {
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
										this.careerStarted = false;
										for (int row = 0; row < this.partOwned.length; row++) {
											for (int col = 0; col < this.partOwned[row].length; col++) {
												this.partOwned[row][col] = false;
											}
										}
										for (int car = 1; car < this.carOwned.length; car++) {
											this.carOwned[car] = false;
										}
										// Cars 0, 4, 7, 10, 13 and 16 start out marked, while
										// every other car from index 1 is cleared.
										this.carOwned[0] = true;
										this.carOwned[4] = true;
										this.carOwned[7] = true;
										this.carOwned[10] = true;
										this.carOwned[13] = true;
										this.carOwned[16] = true;
										for (int stage = 0; stage < this.challengeCleared.length; stage++) {
											this.challengeCleared[stage] = false;
										}
										// A new game starts with six cars, each with all seven
										// equipment slots empty.
										this.carCount = 6;
										this.carIds = null;
										this.carIds = new byte[this.carCount];
										// Each starting id is one more than a carOwned index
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
										this.careerProgress = 0;
										// The map's locks were sized for the old careerProgress and its
										// marker stood on an old stage: both are made again.
										this.locks = null;
										this.curStage = -1;
										this.money = 0;
										for (int flag = 0; flag < 8; flag++) {
											this.pickupTipSeen[flag] = false;
										}
										for (int flag = 0; flag < this.hintSeen.length; flag++) {
											this.hintSeen[flag] = false;
										}
										this.storySeen = false;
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
					if ((this.overlayFlags & 1) == 1) {
						if (this.leftKeyLabel != null) {
							this.leftKeyLabel = null;
						}
						if (this.rightKeyLabel != null) {
							this.rightKeyLabel = null;
						}
						if ((this.animFlags & 1) == 1) {
							// shakeStep is -1 when there is no shake. A shake steps through the
							// four offsets once and then stops.
							this.shakeStep++;
							if (this.shakeStep >= this.shakeOffsets.length) {
								this.shakeStep = -1;
								this.animFlags ^= 1;
							}
						}
						if ((this.animFlags & 2) == 2) {
							this.classPanelStep++;
							if (this.classPanelStep >= this.classPanelFrames) {
								this.classPanelStep = -1;
								this.animFlags ^= 2;
							} else {
								switch (this.classPanelStep) {
									case 0:
										// The title bounces in horizontally through x = 0, 6, 4,
										// 2, 0. It then drops in thirds of its height; for
										// example, 30 gives 20, 10 and 0, flipping on each step.
										this.classPanelY = (short) (-Layout.uiSheetRects[0][3] >> 1);
										this.arrowsShown = false;
										this.revealHeight = Layout.uiSheetRects[5][3];
										break;
									case 1:
										this.classPanelY = 0;
										break;
									case 2:
										this.classPanelY = 6;
										break;
									case 3:
										this.classPanelY = 4;
										break;
									case 4:
										this.classPanelY = 2;
										break;
									case 5:
										this.classPanelY = 0;
										break;
									case 6:
										this.arrowsShown = !this.arrowsShown;
										// The doubling happens before the division by 3, so a
										// height of 31 gives 20, not 18.
										this.revealHeight = (short) ((Layout.uiSheetRects[5][3] << 1) / 3);
										break;
									case 7:
										this.arrowsShown = !this.arrowsShown;
										this.revealHeight = (short) (Layout.uiSheetRects[5][3] / 3);
										break;
									case 8:
										this.arrowsShown = !this.arrowsShown;
										this.revealHeight = 0;
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 4) == 4) {
							this.panelStep++;
							if (this.panelStep >= this.panelFrames) {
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
										this.rightPanelX = 320;
										this.panelOffsetY = 0;
										this.hitRow = -1;
										this.leftPanelMark = -1;
										this.iconX = 320;
										break;
									case 1:
										this.panelX = (short) (-Layout.uiSheetRects[1][2] >> 1);
										this.rightPanelX = (short) (320 - (Layout.uiSheetRects[2][2] >> 1));
										break;
									case 2:
										this.panelX = 0;
										this.rightPanelX = (short) (320 - Layout.uiSheetRects[2][2]);
										this.hitRow = 0;
										break;
									// The road sign appears at frame 2 and changes at frame 3. The
									// lights then run through three states before they are
									// cleared.
									case 3:
										this.panelX = -2;
										this.rightPanelX = (short) (320 - Layout.uiSheetRects[2][2] + 2);
										this.hitRow = 1;
										break;
									case 4:
										this.panelX = 0;
										this.rightPanelX = (short) (320 - Layout.uiSheetRects[2][2]);
										this.hitRow = -1;
										break;
									case 5:
										this.panelX = -2;
										this.rightPanelX = (short) (320 - Layout.uiSheetRects[2][2] + 2);
										break;
									case 6:
										this.panelX = 0;
										this.rightPanelX = (short) (320 - Layout.uiSheetRects[2][2]);
										this.leftPanelMark = 0;
										break;
									case 7:
										this.leftPanelMark = 1;
										this.panelOffsetY = (short) (Layout.uiSheetRects[2][3] >> 1);
										break;
									case 8:
										this.leftPanelMark = 2;
										this.panelOffsetY = Layout.uiSheetRects[2][3];
										break;
									case 9:
										this.leftPanelMark = -1;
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
							this.carShowStep++;
							if (this.carShowStep >= this.carShowFrames) {
								this.carShowStep = -1;
								this.animFlags ^= 0x10;
							} else {
								switch (this.carShowStep) {
									case 0:
										this.rightPanelMark = -1;
										this.iconX = 320;
										break;
									case 1:
										this.rightPanelMark = 0;
										for (int slot = 0; slot < this.statBarWidths.length; slot++) {
											// Frames 1 to 5 move each bar toward its target width.
											// The target uses the same 999 scale as the fitting
											// code.
											this.statBarWidths[slot] = approach(this.statBarWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 1);
										}
										break;
									case 2:
										this.rightPanelMark = 1;
										for (int slot = 0; slot < this.statBarWidths.length; slot++) {
											this.statBarWidths[slot] = approach(this.statBarWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 2);
										}
										break;
									case 3:
										this.rightPanelMark = 3;
										for (int slot = 0; slot < this.statBarWidths.length; slot++) {
											this.statBarWidths[slot] = approach(this.statBarWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 3);
										}
										break;
									case 4:
										this.rightPanelMark = 2;
										for (int slot = 0; slot < this.statBarWidths.length; slot++) {
											this.statBarWidths[slot] = approach(this.statBarWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 4);
										}
										break;
									case 5:
										this.rightPanelMark = 1;
										for (int slot = 0; slot < this.statBarWidths.length; slot++) {
											this.statBarWidths[slot] = approach(this.statBarWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 5);
										}
										break;
									case 6:
										this.rightPanelMark = 3;
										break;
									case 7:
										this.rightPanelMark = 3;
										this.iconX = 315;
										break;
									case 8:
										this.rightPanelMark = -1;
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
							this.classPortraitStep++;
							if (this.classPortraitStep >= this.classPortraitFrames) {
								this.classPortraitStep = -1;
								this.animFlags ^= 8;
							} else {
								switch (this.classPortraitStep) {
									case 0:
										this.classPortraitY = 240;
										this.teamSignFrame = 0;
										this.teamSignHeight = 0;
										this.teamSignX = 320;
										break;
									case 1:
										// The picture rises from y = 240 by a third of its height,
										// then to its full height, and jiggles by 2. The gauge
										// slides in from x = 320 as the gear changes, and its
										// width opens in two halves.
										this.classPortraitY = (short) (240 - this.halfPortraits[this.classIndex].getHeight() / 3);
										break;
									case 2:
										this.classPortraitY = (short) (240 - this.halfPortraits[this.classIndex].getHeight() + 2);
										this.teamSignX = (short) (320 - Layout.uiSheetRects[8][2] - Layout.uiSheetRects[12][2]);
										break;
									case 3:
										this.classPortraitY = (short) (240 - this.halfPortraits[this.classIndex].getHeight());
										this.teamSignX = (short) (320 - Layout.uiSheetRects[8][2] - Layout.uiSheetRects[12][2] + 2);
										break;
									case 4:
										this.classPortraitY = (short) (240 - this.halfPortraits[this.classIndex].getHeight() + 2);
										break;
									case 5:
										this.classPortraitY = (short) (240 - this.halfPortraits[this.classIndex].getHeight());
										this.teamSignX = (short) (320 - Layout.uiSheetRects[8][2] - Layout.uiSheetRects[12][2] + 2);
										break;
									case 6:
										this.classPortraitY = (short) (240 - this.halfPortraits[this.classIndex].getHeight() + 2);
										// The gauge position follows the width of the gear sprite
										// shown: sprites 8 to 11 each give a different offset from
										// x = 320.
										this.teamSignX = (short) (320 - Layout.uiSheetRects[9][2] - Layout.uiSheetRects[12][2]);
										this.teamSignFrame = 1;
										break;
									case 7:
										this.classPortraitY = (short) (240 - this.halfPortraits[this.classIndex].getHeight());
										this.teamSignX = (short) (320 - Layout.uiSheetRects[10][2] - Layout.uiSheetRects[12][2]);
										this.teamSignFrame = 2;
										break;
									case 8:
										this.teamSignX = (short) (320 - Layout.uiSheetRects[11][2] - Layout.uiSheetRects[12][2]);
										this.teamSignFrame = 3;
										break;
									case 9:
										this.teamSignX = (short) (320 - Layout.uiSheetRects[10][2] - Layout.uiSheetRects[12][2]);
										this.teamSignFrame = 6;
										break;
									case 10:
										this.teamSignX = (short) (320 - Layout.uiSheetRects[9][2] - Layout.uiSheetRects[12][2]);
										this.teamSignFrame = 5;
										break;
									case 11:
										this.teamSignX = (short) (320 - Layout.uiSheetRects[8][2] - Layout.uiSheetRects[12][2]);
										this.teamSignFrame = 0;
										break;
									case 12:
										// The gauge opens to half the width of its image and then
										// to the full width.
										this.teamSignHeight = (short) (this.teamSigns[0].getWidth() >> 1);
										break;
									case 13:
										this.teamSignHeight = (short) this.teamSigns[0].getWidth();
										break;
									case 14:
										this.teamSignHeight = (short) this.teamSigns[0].getWidth();
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x20) == 32) {
							this.panelOpenStep++;
							if (this.panelOpenStep >= this.panelOpenFrames) {
								this.panelOpenStep = -1;
								this.animFlags ^= 0x20;
							} else {
								switch (this.panelOpenStep) {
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
										this.rowCount = (byte) (this.fullPanelRows / 4);
										break;
									case 4:
										// Integer division rounds down; for example, a target of
										// 10 gives 2, 5, 7 and 10.
										this.rowCount = (byte) ((this.fullPanelRows << 1) / 4);
										break;
									case 5:
										this.rowCount = (byte) (this.fullPanelRows * 3 / 4);
										break;
									case 6:
										this.rowCount = this.fullPanelRows;
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x40) == 64) {
							this.bannerStep++;
							if (this.bannerStep >= this.bannerFrames) {
								this.bannerStep = -1;
								this.animFlags ^= 0x40;
							} else {
								switch (this.bannerStep) {
									case 0:
										this.stageBannerY = (short) -Layout.panelRects[16][3];
										// The banner slides in from the left by its width, then
										// drops from y = 160 toward the top while its phase
										// alternates.
										this.panelGap = 160;
										this.itemCount = 0;
										break;
									case 1:
										this.stageBannerY = (short) (-Layout.panelRects[16][3] + 3);
										break;
									case 2:
										this.stageBannerY = 0;
										break;
									case 3:
										this.stageBannerY = 3;
										break;
									case 4:
										this.stageBannerY = 0;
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
										this.panelGap = 156;
										break;
									case 9:
										this.panelGap = 2;
										break;
									case 10:
										this.panelGap = 0;
										break;
									case 11:
										this.panelGap = 2;
										break;
									case 12: {
										// preselect the first stage not finished yet
										this.panelGap = 0;
										// If every one of the first 29 stages is done, the
										// preselection stays on 0. challengeCleared must have at
										// least 29 entries.
										this.chosenStage = 0;
										int stage = 0;
										while (true) {
											if (stage >= 29) {
												break;
											}
											if (!this.challengeCleared[stage]) {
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
							this.menuSlideStep++;
							if (this.menuSlideStep >= this.menuSlideFrames) {
								this.menuSlideStep = -1;
								this.animFlags ^= 0x80;
							} else {
								switch (this.menuSlideStep) {
									case 0:
										// The menu offset falls in fifths; for example, a start of
										// 50 gives 50, 40, 30, 20, 10 and 0. The x offset then
										// doubles from 20 up to 160.
										this.menuEdgeSegments = this.fullMenuEdgeSegments;
										this.menuRowX = 0;
										break;
									case 1:
										this.menuEdgeSegments = (byte) ((this.fullMenuEdgeSegments << 2) / 5);
										break;
									case 2:
										this.menuEdgeSegments = (byte) (this.fullMenuEdgeSegments * 3 / 5);
										break;
									case 3:
										// Integer division rounds down; for example, a start of 7
										// gives 5, 4, 2, 1 and 0.
										this.menuEdgeSegments = (byte) ((this.fullMenuEdgeSegments << 1) / 5);
										break;
									case 4:
										this.menuEdgeSegments = (byte) (this.fullMenuEdgeSegments / 5);
										break;
									case 5:
										this.menuEdgeSegments = 0;
										break;
									case 6:
										this.menuRowX = 20;
										break;
									case 7:
										this.menuRowX = 40;
										break;
									case 8:
										this.menuRowX = 80;
										break;
									case 9:
										this.menuRowX = 160;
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
							this.rowBlinkStep++;
							if (this.rowBlinkStep >= this.rowBlinkFrames) {
								this.rowBlinkStep = -1;
								this.animFlags ^= 0x100;
							} else {
								switch (this.rowBlinkStep) {
									case 0:
										// The blink cycles through phases 0 to 3 and then returns
										// to 0.
										this.rowBlinkPhase = 0;
										break;
									case 1:
										this.rowBlinkPhase = 1;
										break;
									case 2:
										this.rowBlinkPhase = 2;
										break;
									case 3:
										this.rowBlinkPhase = 3;
										break;
									case 4:
										this.rowBlinkPhase = 0;
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x200) == 512) {
							// reveal the dialog text a few characters at a time
							this.frameTilesWide += 4;
							// The line count follows the share of characters shown. For example,
							// 12 of 40 characters over 5 lines gives 1 line.
							this.frameTilesHigh = (byte) (this.frameTilesWide * this.targetTilesHigh / this.targetTilesWide);
							boolean done;
							// The reveal stops at targetTilesWide, and all lines are shown on the last
							// step.
							if (this.frameTilesWide >= this.targetTilesWide) {
								this.frameTilesWide = this.targetTilesWide;
								this.frameTilesHigh = this.targetTilesHigh;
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
							if (this.curtainShrinking) {
								this.cellSizeOdd -= 2;
								// Shrinking empties the top bar first, then the bottom bar.
								if (this.cellSizeOdd <= 0) {
									this.cellSizeOdd = 0;
									this.cellSizeEven -= 2;
									if (this.cellSizeEven <= 0) {
										this.cellSizeEven = 0;
									}
								}
								// The width shrinks by 20 per step and is capped at 0.
								this.curtainWidth -= 20;
								if (this.curtainWidth <= 0) {
									this.curtainWidth = 0;
								}
							} else {
								this.cellSizeOdd += 2;
								// The top bar fills before the bottom bar starts to move.
								if (this.cellSizeOdd >= this.cellSize) {
									this.cellSizeOdd = this.cellSize;
									this.cellSizeEven += 2;
									if (this.cellSizeEven >= this.cellSize) {
										this.cellSizeEven = this.cellSize;
									}
								}
								this.curtainWidth += 20;
								if (this.curtainWidth >= 320) {
									this.curtainWidth = 320;
								}
							}
							// The growing direction ends by setting curtainShrinking. The following
							// run shrinks everything back to zero and then starts the race. Both
							// directions take 16 steps: 320 / 20 for the width, and 8 steps of 2
							// for each bar up to cellSize of 16.
							if (this.curtainShrinking && this.cellSizeEven == 0 && this.curtainWidth == 0) {
								this.animFlags ^= 0x400;
								enterScreen(Layout.STATE_NEXT_MAP);
								this.curtainShrinking = false;
							} else if (!this.curtainShrinking && this.curtainWidth == 320) {
								this.animFlags ^= 0x400;
								this.curtainShrinking = true;
							}
						}
						if ((this.animFlags & 0x800) == 2048) {
							this.skillCutInStep++;
							// The comparison is greater-than, so the countdown plays
							// skillCutInLength + 1 frames (0 to 30) before it ends.
							if (this.skillCutInStep > this.skillCutInLength) {
								this.skillCutInStep = -1;
								this.animFlags ^= 0x800;
								// The car's round is read from skillMeter before skillMeter.startSkill is called.
								// At skillMeter round 4 the car's speed is set to 50.
								this.cars[0].activeSkill = (byte) (this.skillMeter.skill + 1);
								this.skillMeter.startSkill();
								if (this.skillMeter.skill == 4) {
									this.cars[0].setSpeedBonus(50);
								}
							} else {
								switch (this.skillCutInStep) {
									case 0:
										// The countdown drives shakeStep directly, using only the
										// last two entries of shakeOffsets.
										this.shakeStep = 2;
										// The countdown opens with a shake and a flash offset of
										// 60. The banner then slides in from x = 320 through 80
										// and -80 to 0.
										this.cutInSplit = 60;
										this.portraitShiftX = 320;
										break;
									case 1:
										this.shakeStep = 3;
										this.cutInSplit = 0;
										break;
									case 2:
										this.shakeStep = -1;
										break;
									case 3:
										this.portraitShiftX = 80;
										break;
									case 4:
										this.portraitShiftX = -80;
										break;
									case 5:
										this.portraitShiftX = 0;
										break;
									case 6:
										this.shakeStep = 2;
										break;
									case 7:
										this.shakeStep = 3;
										break;
									case 8:
										// skillIconShown is set partway through the countdown, not
										// at its end.
										this.skillIconShown = true;
										break;
									case 9:
										this.shakeStep = 2;
										break;
									case 10:
										this.shakeStep = 3;
										break;
									case 11:
										this.shakeStep = -1;
										break;
									default:
										break;
								}
							}
						}
						if ((this.animFlags & 0x1000) == 4096) {
							this.flashStep++;
							boolean done;
							// The flash lasts 11 steps. flashStep is reset to 0 for the next
							// flash.
							if (this.flashStep > 10) {
								this.flashStep = 0;
								done = true;
							} else {
								done = false;
							}
							if (done) {
								this.animFlags ^= 0x1000;
							}
						}
						// When every animation has finished, animation mode ends, and animBlocksUpdate
						// is cleared the first time this happens.
						if (this.animFlags == 0) {
							this.overlayFlags ^= 1;
							if (this.animBlocksUpdate) {
								this.animBlocksUpdate = !this.animBlocksUpdate;
							}
						}
					} else if ((this.overlayFlags & 2) == 2) {
						// bit 2: the race itself is running
						if (this.leftKeyLabel != null) {
							this.leftKeyLabel = null;
						}
						// During the race, rightKeyLabel shows Layout.LABEL_PAUSE and the left text is
						// cleared.
						if (this.rightKeyLabel != Layout.LABEL_PAUSE) {
							this.rightKeyLabel = Layout.LABEL_PAUSE;
						}
						boolean pressed = false;
						// Input bits 0x100 and 0x10 are passed to stageScript.update as a press. Bit
						// 0x200 goes to skipDialogue instead.
						if ((this.inputFlags & 0x100) != 256 && (this.inputFlags & 0x10) != 16) {
							if ((this.inputFlags & 0x200) == 512) {
								this.inputFlags = 0;
								this.speakerPortrait = -1;
								int result;
								// The soft key is handled by stageScript. A result of 1 ends the race
								// the same way a finish does, and 10 or more starts the curtain
								// with the rest kept in nextMapNumber. Either way, the race is not
								// updated this step.
								if ((result = this.stageScript.skipDialogue(this)) == 1) {
									this.overlayFlags ^= 2;
									// Prize money applies only when the race was the current
									// career level. A zero prize advances careerProgress at once and saves.
									if (this.careerProgress == this.stageScript.level) {
										this.prizeLeft = Layout.levelPrizes[this.stageScript.level][1];
										if (this.prizeLeft != 0) {
											// The prize is counted out in fifths on screen 20. For
											// example, 230 gives a step of 46.
											this.prizeStep = this.prizeLeft / 5;
											openDialog(20, new StringBuffer().append(Layout.textPrize).append(this.prizeLeft).toString());
											break update;
										}
										// With no prize to count, the level is marked as cleared
										// at once.
										this.careerProgress++;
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
									this.nextMapNumber = (byte) (result - 10);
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
						// portraitSlideX counts up from a negative start by 15 per step. A start of
						// -60 reaches 0 after four steps and is cleared on the fifth, when it
						// passes 0.
						if (this.portraitSliding) {
							// portraitSliding is cleared as soon as portraitSlideX rises above 0.
							this.portraitSlideX += 15;
							if (this.portraitSlideX > 0) {
								this.portraitSlideX = 0;
								this.portraitSliding = false;
							}
							this.inputFlags = 0;
						} else {
							int result;
							// A result of 10 or more stores result minus 10 and starts the
							// curtain. 1 is a finish, 2 starts a shake, 3 adds stageScript.prizeCar,
							// and 4 starts the flash. For 0 and other values, only the game-over
							// check follows.
							if ((result = this.stageScript.update(pressed)) >= 10) {
								this.nextMapNumber = (byte) (result - 10);
								addFlags((short) 1024);
							} else if (result == 1) {
								this.overlayFlags ^= 2;
								if (this.careerProgress == this.stageScript.level) {
									this.prizeLeft = Layout.levelPrizes[this.stageScript.level][1];
									if (this.prizeLeft != 0) {
										this.prizeStep = this.prizeLeft / 5;
										openDialog(20, new StringBuffer().append(Layout.textPrize).append(this.prizeLeft).toString());
									} else {
										this.careerProgress++;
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
									// Result 3 adds the car given by stageScript.prizeCar.
									addOwnedCar((byte) this.stageScript.prizeCar);
								} else if (result == 4) {
									// Result 4 starts the 11-step flash.
									addFlags((short) 4096);
								} else if (result != 0) {
									this.speakerPortrait = -1;
								}
								// When stageScript reports that the dialogue before a race is over, the
								// script bits are wiped and the race's cars are built before the
								// race is started.
								if (this.stageScript.isOver()) {
									endRace();
									this.overlayFlags = 0;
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
			// per-screen update wait. Once animBlocksUpdate is cleared, they run alongside any later
			// animation. A plain break out of the update block still reaches this point, so a
			// break skips the race step but not the fade, the screen update or the repaint.
			if (this.overlayFlags == 0 || !this.animBlocksUpdate && (this.overlayFlags & 1) == 1) {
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
						} else if (this.screenState == Layout.RACE && this.gameMode == 1 && (this.raceLoadKind == 0 || this.raceLoadKind == 2)) {
							this.overlayFlags = 2;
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
							this.timerStart = System.currentTimeMillis();
						} else if (this.screenState == Layout.DEMO_RACE) {
							// Entering the credits restarts their elapsed time and clock.
							this.elapsed = 0;
							this.timerStart = 0L;
						} else if (this.screenState == Layout.STATE_NEXT_MAP) {
							// The curtain bit was cleared when the curtain finished shrinking, so
							// the XOR here sets it again. Since curtainShrinking was reset to false,
							// the curtain now runs in the growing direction over the race.
							this.overlayFlags |= 2;
							this.overlayFlags |= 1;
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
					} else if (System.currentTimeMillis() - this.timerStart > 10000L) {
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
		if (!resumed) {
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
				if (titleImage != null)
					drawImage(graphics, titleImage, (320 - titleImage.getWidth()) >> 1,
							(240 - titleImage.getHeight()) >> 1);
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
			if ((overlayFlags & 0x4) == 0x4)
				drawDialog();
			if ((overlayFlags & 0x1) == 0x1)
				drawSkillBanner();
			if ((overlayFlags & 0x2) == 0x2)
				drawSpeechBox();
		}
		if (!resumed) {
			drawImage(g, backBuffer, 0, 0);
		} else {
			// This blacks out the finished screen before the soft-key labels go on top, so only
			// the labels stay visible.
			if (flashStep != 0) {
				graphics.setColor(0x0);
				graphics.fillRect(0, 0, 320, 240);
			}
			if (leftKeyLabel != null || rightKeyLabel != null) {
				int labelY = 239 - Layout.SOFTKEY_RECTS[0][3];
				int rightX = 320 - Layout.SOFTKEY_RECTS[0][2];
				// Labels are compared by reference, so leftKeyLabel and rightKeyLabel must hold the exact
				// Consts constants. An equal string from elsewhere draws no label.
				if (leftKeyLabel == Layout.LABEL_OK) {
					drawRegion(graphics, softKeySheet, Layout.SOFTKEY_RECTS[0][0],
							Layout.SOFTKEY_RECTS[0][1], Layout.SOFTKEY_RECTS[0][2],
							Layout.SOFTKEY_RECTS[0][3], 0, labelY);
				} else if (leftKeyLabel == Layout.LABEL_YES) {
					drawRegion(graphics, softKeySheet, Layout.SOFTKEY_RECTS[1][0],
							Layout.SOFTKEY_RECTS[1][1], Layout.SOFTKEY_RECTS[1][2],
							Layout.SOFTKEY_RECTS[1][3], 0, labelY);
				}

				if (rightKeyLabel == Layout.LABEL_BACK) {
					drawRegion(graphics, softKeySheet, Layout.SOFTKEY_RECTS[2][0],
							Layout.SOFTKEY_RECTS[2][1], Layout.SOFTKEY_RECTS[2][2],
							Layout.SOFTKEY_RECTS[2][3], rightX, labelY);
				} else if (rightKeyLabel == Layout.LABEL_NO) {
					drawRegion(graphics, softKeySheet, Layout.SOFTKEY_RECTS[3][0],
							Layout.SOFTKEY_RECTS[3][1], Layout.SOFTKEY_RECTS[3][2],
							Layout.SOFTKEY_RECTS[3][3], rightX, labelY);
				} else if (rightKeyLabel == Layout.LABEL_SKIP) {
					drawRegion(graphics, softKeySheet, Layout.SOFTKEY_RECTS[4][0],
							Layout.SOFTKEY_RECTS[4][1], Layout.SOFTKEY_RECTS[4][2],
							Layout.SOFTKEY_RECTS[4][3], rightX, labelY);
				} else if (rightKeyLabel == Layout.LABEL_PAUSE) {
					drawRegion(graphics, softKeySheet, Layout.SOFTKEY_RECTS[5][0],
							Layout.SOFTKEY_RECTS[5][1], Layout.SOFTKEY_RECTS[5][2],
							Layout.SOFTKEY_RECTS[5][3], rightX, labelY);
				}
			}

			byte shake = 0;
			if (shakeStep != -1) {
				shake = shakeOffsets[shakeStep];
			}

			// Checkerboard transition. Columns are shown only while col*cellSize < curtainWidth, so
			// raising curtainWidth reveals the screen from left to right. With cellSize 16 that is up to
			// 21 columns by 16 rows. Cells whose column and row parity differ are clipped to
			// cellSizeOdd; the others are clipped to cellSizeEven.
			if ((animFlags & 1024) == 1024) {
				g.setColor(0x0);
				g.fillRect(0, 0, 320, 240);

				// checkerboard transition: alternating cells are revealed with two clip sizes
				for (int col = 0; col < 320 / cellSize + 1
						&& col * cellSize < curtainWidth; ++col) {
					for (int row = 0; row < 240 / cellSize + 1; ++row) {
						if (col % 2 != row % 2) {
							g.setClip(col * cellSize, row * cellSize,
									cellSizeOdd, cellSizeOdd);
						} else {
							g.setClip(col * cellSize, row * cellSize, cellSizeEven,
									cellSizeEven);
						}

						drawImage(g, backBuffer, 0, 0);
					}
				}
			} else {
				// shake is a vertical offset of ±5 taken from shakeOffsets[shakeStep]. shakeStep
				// -1 means no offset, and any other value must be 0..3.
				drawImage(g, backBuffer, 0, shake + 0);
			}
		}
	}


	/**
	 * Does nothing unless soundOn is set. The old player is closed and released before a new one is
	 * built.
	 */
	private void restartMusic() {
		if (!soundOn)
			return;
		if (player != null) {
			player.close();
			player = null;
			System.gc();
		}
		player = new Player();
		player.musicId = -1;
		player.load(musicId, musicId);
		player.setVolume(6);
		player.play(-1);
	}
	 //刷新player
	private void stopMusic() {
		if (player != null)
			player.stopMusic();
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
	 * Stores the press position. touchPending stays true until the pointer is released.
	 */
	protected final void pointerPressed(int x, int y) {
		touchPending = true;
		touchPoint[0] = (short) x;
		touchPoint[1] = (short) y;
	}


	protected final void pointerReleased(int x, int y) {
		touchPending = false;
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
		} catch (Exception e) {
			e.printStackTrace();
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
				careerStarted = dataInputStream.readBoolean();
				for (int i = 0; i < partOwned.length; i++) {
					for (int j = 0; j < partOwned[i].length; j++) {
						partOwned[i][j] = dataInputStream
								.readBoolean();
					}
				}
				for (int i = 0; i < carOwned.length; i++) {
					carOwned[i] = dataInputStream.readBoolean();
				}
				for (int i = 0; i < challengeCleared.length; i++) {
					challengeCleared[i] = dataInputStream.readBoolean();
				}
				careerProgress = dataInputStream.readInt();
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
				money = dataInputStream.readInt();
				for (int i = 0; i < 8; i++) {
					pickupTipSeen[i] = dataInputStream.readBoolean();
				}
				for (int i = 0; i < hintSeen.length; i++) {
					hintSeen[i] = dataInputStream.readBoolean();
				}
				storySeen = dataInputStream.readBoolean();
				recordStore.closeRecordStore();
				return true;
			} else {
				careerStarted = false;
				for (int i = 0; i < partOwned.length; i++) {
					for (int j = 0; j < partOwned[i].length; j++) {
						partOwned[i][j] = false;
					}
				}
				for (int i = 1; i < carOwned.length; i++)
					carOwned[i] = false;
				// carOwned needs at least 17 entries. Writing index 16 would otherwise throw,
				// and that exception is not caught here.
				carOwned[0] = true;
				carOwned[4] = true;
				carOwned[7] = true;
				carOwned[10] = true;
				carOwned[13] = true;
				carOwned[16] = true;
				for (int i = 0; i < challengeCleared.length; i++) {
					challengeCleared[i] = false;
				}
				careerProgress = 0;
				money = 0;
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
					pickupTipSeen[i] = false;
				}
				for (int i = 0; i < hintSeen.length; i++) {
					hintSeen[i] = false;
				}
				storySeen = false;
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
	 * The write order here is the save format: one flag, partOwned, carOwned, challengeCleared,
	 * careerProgress, carCount, carCount×7 equipment bytes, carCount ids, money, 8 pickupTipSeen flags,
	 * hintSeen, storySeen. loadProgress reads the same sequence, so any change must be made in
	 * both methods at once.
	 */
	private void  saveProgress() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeBoolean(careerStarted);
			for (int i = 0; i < partOwned.length; i++) {
				for (int j = 0; j < partOwned[i].length; j++) {
					dos.writeBoolean(partOwned[i][j]);
				}
			}
			for (int i = 0; i < carOwned.length; i++) {
				dos.writeBoolean(carOwned[i]);
			}
			for (int i = 0; i < challengeCleared.length; i++) {
				dos.writeBoolean(challengeCleared[i]);
			}
			dos.writeInt(careerProgress);
			dos.writeInt(carCount);
			for (int i = 0; i < carCount; i++) {
				for (int j = 0; j < 7; j++) {
					dos.writeByte(carEquipment[i][j]);
				}
			}
			for (int i = 0; i < carCount; i++) {
				dos.writeByte(carIds[i]);
			}
			dos.writeInt(money);
			for (int i = 0; i < 8; i++) {
				dos.writeBoolean(pickupTipSeen[i]);
			}
			for (int i = 0; i < hintSeen.length; i++) {
				dos.writeBoolean(hintSeen[i]);
			}
			dos.writeBoolean(storySeen);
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
	 * Drops every loaded image and table in batches, with gc between them. The next screen loads
	 * only after all the references are cleared.
	 */
	private void releaseResources() {
		cars = null; map = null;
		System.gc();
		for (int i = 0; i < effectImages.length; i++) {
			effectImages[i] = null;
			effectClips[i] = null;
			effectFrames[i] = null;
		}
		gateLampSheet = null;
		skillPartRects = null;
		skillAnimFrames = null;
		roadMoneySheet = null;
		titleImage = null;
		menuBackground = null;
		menuFrame = null;
		logoImage = null;
		menuSheet = null;
		hudSheet = null;
		turnSignImage = null;
		moneyDigits = null;
		speedDigits = null;
		rankSheet = null;
		countdownSheet = null;
		lapSheet = null;
		borderImage = null;
		maxAccelImage = null;
		skillBanner = null;
		skillPicture = null;
		skillFullImage = null;
		carRiseImage = null;
		carAccelImage = null;
		carEdgeImage = null;
		carSwerveImage = null;
		badImage = null;
		carFountImage = null;
		scrollArrows = null;
		helpImage = null;
		carHitImage = null;
		System.gc();
		for(int i = 0; i < teamSigns.length; i++)
			teamSigns[i] = null;
		for(int i = 0; i < effectImages.length; i++)
			effectImages[i] = null;
		for(int i = 0; i < checkImages.length; i++)
			checkImages[i] = null;
		
		if (halfPortraits != null) 
			for (int i = 0; i < halfPortraits.length; i++)
				halfPortraits[i] = null;
		for (int i = 0; i < headPortraits.length; i++)
			headPortraits[i] = null;
		for(int i = 0; i < storyBanners.length; i++)
			storyBanners[i] = null;
		clipImage = null;
		System.gc();
		selectRectImage = null;
		if(carImages != null) {
			for(int i = 0; i < carImages.length; i++)
				carImages[i] = null;
			carImages = null;
		}
		System.gc();
		for(int i = 0; i < barImages.length; i++)
			barImages[i] = null;
		if(racerHeadPortraits != null) {
			for(int t = 0; t < racerHeadPortraits.length; t++)
				racerHeadPortraits[t] = null;
			racerHeadPortraits = null;
		}
		panelImage = null;
		selectCarImage = null;
		taskSelectImage = null;
		System.gc();
		chooseEnemyImage = null;
		selectEnemyImage = null;
		nameTileSheet = null;
		sceneryImage = null;
		System.gc();
		labelSheet = null;
		partCategoryIcons = null;
		skillEffectSheet = null;
		rectImage = null;
		for(int i = 0; i < careerMapHalves.length; i++)
			careerMapHalves[i] = null;
		careerMapMarkers = null;
		careerMapSprites = null;
		System.gc();
		trackNameSheet = null;
		for(int i = 0; i < smallMapImages.length; i++)
			smallMapImages[i] = null;
		arkImage = null;
		smallToolSheet = null;
		toolDigits = null;
		aimImage = null;
		for(int i = 0; i < carBodySheets.length; i++)
			carBodySheets[i] = null;
		tyreImage = null;
		skillPartRects = null;
		skillAnimFrames = null;
		resultRowImage = null;
		System.gc();
		updateFrame();
	}

	/**
	 * Digits are drawn right to left, each ending 11 px left of the previous one, so x is the
	 * right edge. Glyphs sit every 12 px in speedDigits. For example, 305 at x=100 draws '5' at 89,
	 * '0' at 78 and '3' at 67, with '3' taken from source x 36.
	 */
	private void drawNumber(Graphics g, int x, int y, int shownNumber) {
		String digit_s = shownNumber + "";
		char digit_c[] = digit_s.toCharArray();
		for (int i = digit_c.length - 1; i >= 0; i--) {
			x -= 11;
			drawRegion(g, speedDigits, 12 * (digit_c[i] - '0'), 0, 11,
					speedDigits.getHeight(), x, y);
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
			drawRegion(graphics, moneyDigits, Layout.smallDigits[str[i] - 48][0], Layout.smallDigits[str[i] - 48][1],
					Layout.smallDigits[str[i] - 48][2], Layout.smallDigits[str[i] - 48][3], x, y);
			x -= 7;
		}

	}

	/**
	 * -1 draws one dash from Layout.hudFrames[9]. Other values are right-aligned in 13-pixel steps, so
	 * 305 puts 5 at x, 0 at x - 13 and 3 at x - 26.
	 */
	private void drawScoreOrDash(Graphics graphics, int x, int y, int value) {
		if(value == -1) {
			drawRegion(graphics, hudSheet, Layout.hudFrames[9][0], Layout.hudFrames[9][1],
					Layout.hudFrames[9][2], Layout.hudFrames[9][3], x, y);
		} else {
			char[] str = new StringBuffer().append("").append(value).toString().toCharArray();

			for(int i = str.length - 1; i >= 0; --i) {
				drawRegion(graphics, hudSheet, Layout.largeDigits[str[i] - 48][0], Layout.largeDigits[str[i] - 48][1],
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
		for(int row = Scene.raceLaps; row >= 0; --row) {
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
	 * moneyDelta is signed: negative spends and positive earns. A spend is refused only if the balance
	 * would drop below zero, so with 50 held moneyDelta = -80 fails and moneyDelta = -50 leaves 0.
	 */
	public final boolean addMoney(int moneyDelta) {
		if(money < -moneyDelta) {
			return false;
		} else {
			money += moneyDelta;
			// The balance is capped at eight digits.
			if(money > 99999999) {
				money = 99999999;
			}

			return true;
		}

	}

	/**
	 * Counting first and filling second sizes shopCars exactly. It lists unlocked cars with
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

		shopCars = new byte[count];
		int nextSlot = 0;

		for(index = 0; index < Layout.carPrices.length; ++index) {
			if(Layout.carPrices[index] > 0 && Layout.carUnlocked[index]) {
				shopCars[nextSlot] = (byte)index;
				++nextSlot;
			}
		}

	}

	/**
	 * Returns the first roster group that contains the car; a second matching
	 * group is kept in portraitGroup.
	 */
	private int findCarClass(int car) {
		// secondGroup is cleared on every call; with three or more matches it holds the last
		// one.
		secondGroup = -1;
		int result = -1;

		for(int i = 0; i < Layout.rosterGroups.length; ++i) {
			for(int j = 0; j < Layout.rosterGroups[i].length; ++j) {
				if(car == Layout.rosterGroups[i][j]) {
					if(result != -1) {
						secondGroup = (byte)i;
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
			drawRegion(graphics, nameTileSheet, (col << 4), (row << 4), 16, 16, (x), (y));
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
				// Layout.partStats rows are (stat index, delta) pairs, so a pair 2, 5 adds 5 to
				// barTarget[2].
				for(j = 0; j < Layout.partStats[i][this.carEquipment[garageSlot][i]].length; j += 2) {
					this.barTarget[Layout.partStats[i][this.carEquipment[garageSlot][i]][j]] +=
							Layout.partStats[i][this.carEquipment[garageSlot][i]][j + 1];
				}
			}
		}

	}

	/**
	 * Slot 0 is the player's car whose id equals playerCarId. Slots 1 to opponents come from row opponents - 1 of
	 * rosterTable. If playerCarId is not among carIds, cars[0] stays null.
	 */
	private void setupTaskRace(int opponents, int playerCarId) {
		this.cars = null;
		raceOrder = new byte[opponents + 1];

		int i;
		for(i = 0; i < this.raceOrder.length; ++i) {
			this.raceOrder[i] = -1;
		}

		finishTimes = new int[opponents + 1];
		this.cars = new Car[opponents + 1];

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
			if(Layout.rosterTable[opponents - 1][i - 1] >= 24) {
				// Opponents get partPresets[2] only when there are more than five of them.
				this.cars[i] = new Car((byte)24, false, opponents > 5 ? Layout.partPresets[2] : null, this,
						Layout.rosterTable[opponents - 1][i - 1]);
				if(racerHeadPortraits != null) {
					racerHeadPortraits[i] = loadImage("/res/headimg/8.png");
				}

				loadCarSprite(24);
			} else {
				this.cars[i] = new Car(Layout.rosterTable[opponents - 1][i - 1], false, opponents > 5 ?
						Layout.partPresets[2] : null, this, Layout.rosterTable[opponents - 1][i - 1]);
				if(racerHeadPortraits != null) {
					racerHeadPortraits[i] = loadImage(new StringBuffer().append("/res/headimg/")
							.append(this.findCarClass(Layout.rosterTable[opponents - 1][i - 1] + 1) + 1).append(".png")
							.toString());
				}

				loadCarSprite(Layout.rosterTable[opponents - 1][i - 1] + 1);
			}
		}

	}

	private void setupFreeRace(int opponents, int playerCarId) {
		this.cars = null;
		raceOrder = new byte[opponents + 1];

		int i;
		for(i = 0; i < this.raceOrder.length; ++i) {
			this.raceOrder[i] = -1;
		}

		finishTimes = new int[opponents + 1];

		int index;
		// indexOrder is static and shared, so it is reset to identity before every shuffle.
		for(i = 0; i < indexOrder.length; ++i) {
			indexOrder[i] = i;
		}

		// shuffle the first `opponents` roster groups
		for(i = 0; i < opponents; ++i) {
			index = random(i, opponents);
			int n = indexOrder[i];
			indexOrder[i] = indexOrder[index];
			indexOrder[index] = n;
		}

		this.cars = new Car[opponents + 1];

		for(i = 0; i < this.carCount; ++i) {
			if(this.carIds[i] == playerCarId) {
				this.cars[0] = new Car((byte)(this.carIds[i] - 1), true, this.carEquipment[i], this, (byte)
						(this.carIds[i] - 1));
				loadCarSprite(playerCarId);
				break;
			}
		}

		i = 0;

		for(index = 1; index < this.cars.length; ++index) {
			// The group equal to classIndex is skipped once per slot, so no opponent comes from it.
			// Because of the skip this can read indexOrder[opponents], so opponents must be at most 7.
			if(indexOrder[i] == classIndex) {
				++i;
			}

			// Group 7 stands for car type 24 with id 26 and head image 8.png instead of a roster
			// pick.
			if(indexOrder[i] == 7) {
				this.cars[index] = new Car((byte)24, false, null, this, (byte)26);
				// racerHeadPortraits is written here without a null check, so it must already be
				// allocated.
				racerHeadPortraits[index] = loadImage("/res/headimg/8.png");
				loadCarSprite(24);
				++i;
			} else {
				int candIndex = random(0, Layout.rosterGroups[indexOrder[i]].length);
				this.cars[index] = new Car((byte)(Layout.rosterGroups[indexOrder[i]][candIndex] - 1), false, null, this,
						(byte)(Layout.rosterGroups[indexOrder[i]][candIndex] - 1));
				racerHeadPortraits[index] = loadImage(new StringBuffer().append("/res/headimg/")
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
		this.racerHeadPortraits = null;
		this.cars = null;
		int carTotal = 1;
		int[] opponentIds = this.stageScript.getCarList(this.raceIndex);
		// In mode 5 the list is ignored, and a null list also leaves only the player's car. In
		// both cases the opponent loop below does not run.
		if(this.stageScript.getMode() != 5) {
			carTotal += opponentIds == null ? 0 : opponentIds.length;
		}

		raceOrder = new byte[carTotal];
		finishTimes = new int[carTotal];
		this.racerHeadPortraits = new Image[carTotal];

		int car;
		for(car = 0; car < this.raceOrder.length; ++car) {
			this.raceOrder[car] = -1;
		}

		this.cars = new Car[carTotal];
		// Slot 0 means the player's chosen car with its equipment. Slots 2 and 3 use a fixed car
		// with head 1 and skill s1, and any other value uses head 2 and skill s2. Slot values
		// above 24 become car type 24 with image 25.
		if(this.stageScript.getSlot(this.raceIndex) == 0) {
			this.cars[0] = new Car((byte)(this.carIds[this.setupCarIndex] - 1), true, this.carEquipment[this.setupCarIndex],
					this, (byte)(this.carIds[this.setupCarIndex] - 1));
			this.racerHeadPortraits[0] = loadImage("/res/headimg/1.png");
			this.skillPicture = loadImage("/res/tooleffect/skill/s1.png");
			this.loadCarSprite(this.carIds[this.setupCarIndex]);
		} else if(this.stageScript.getSlot(this.raceIndex) == 2 || this.stageScript.getSlot(this.raceIndex) == 3) {
			this.cars[0] = new Car((byte)(this.stageScript.getSlot(this.raceIndex) > 24 ? 24 :
					(this.stageScript.getSlot(this.raceIndex) - 1)), true, null, this, (byte)
					(this.stageScript.getSlot(this.raceIndex) - 1));
			this.racerHeadPortraits[0] = loadImage("/res/headimg/1.png");
			this.skillPicture = loadImage("/res/tooleffect/skill/s1.png");
			this.loadCarSprite(this.stageScript.getSlot(this.raceIndex) > 24 ? 25 :
					this.stageScript.getSlot(this.raceIndex));
		} else {
			this.cars[0] = new Car((byte)(this.stageScript.getSlot(this.raceIndex) > 24 ? 24 :
					(this.stageScript.getSlot(this.raceIndex) - 1)), true, null, this, (byte)
					(this.stageScript.getSlot(this.raceIndex) - 1));
			this.skillPicture = loadImage("/res/tooleffect/skill/s2.png");
			this.racerHeadPortraits[0] = loadImage("/res/headimg/2.png");
			this.loadCarSprite(this.stageScript.getSlot(this.raceIndex) > 24 ? 25 :
					this.stageScript.getSlot(this.raceIndex));
		}

		byte[] opponentPalette = null;
		// On these stages only the first opponent gets palette 2; it is cleared for later
		// opponents.
		if(this.curStage == 0 || this.curStage == 3 || this.curStage == 5 || this.curStage == 7 || this.curStage == 10) {
			opponentPalette = Layout.partPresets[2];
		}

		for(car = 1; car < this.cars.length; ++car) {
			if(car > 1) {
				opponentPalette = null;
			}

			int carId;
			// List ids are 1-based. Those above 29 map through rivalCarTypes, 25 to 29 share type
			// 24, and the rest drop by one, so id 12 gives type 11.
			if(opponentIds[car - 1] > 29) {
				carId = Layout.rivalCarTypes[opponentIds[car - 1] - 30];
			} else if(opponentIds[car - 1] > 24) {
				carId = 24;
			} else {
				carId = opponentIds[car - 1] - 1;
			}

			this.cars[car] = new Car((byte)carId, false, opponentPalette, this, (byte)(opponentIds[car - 1] - 1));
			int rosterGroup = this.findCarClass(opponentIds[car - 1]);
			// An id in no roster group gets head 3 if it is 26 and head 8 otherwise.
			if(rosterGroup == -1) {
				if(opponentIds[car - 1] == 26) {
					this.racerHeadPortraits[car] = loadImage("/res/headimg/3.png");
				} else {
					this.racerHeadPortraits[car] = loadImage("/res/headimg/8.png");
				}
			} else {
				this.racerHeadPortraits[car] = loadImage(new StringBuffer().append("/res/headimg/")
						.append(rosterGroup + 1).append(".png").toString());
			}

			this.loadCarSprite(carId + 1);
		}

		// prepare() runs from the last car to the first, the same order resetRace uses.
		for(car = this.cars.length - 1; car >= 0; --car) {
			this.cars[car].prepare();
		}

		this.layoutStartGrid();
		this.map.setCar(this.cars[0]);
		this.map.initItemBoxes(true);
	}

	/**
	 * skillAnimFrames[frame] holds 5-byte records: part index into skillPartRects, x offset, y offset, a
	 * fourth byte not read here, and flip type.
	 */
	public final void drawSkillAura(int x, int y, int frame, boolean mirrored) {
		byte maxPartX = -1;
		int frameWidth = 0;
		if(skillAnimFrames == null) return;

		// width of the right-most part, used to center the whole frame
		for(int i = 0; i < skillAnimFrames[frame].length; i += 5) {
			// Finds the part with the greatest x offset. That offset plus its width is the frame
			// width, which centres the frame: offset 30 and width 20 give 50, so drawing starts at
			// x - 25.
			if(maxPartX < skillAnimFrames[frame][i + 1]) {
				frameWidth = skillAnimFrames[frame][i + 1] + skillPartRects[skillAnimFrames[frame][i]][2];
				maxPartX = skillAnimFrames[frame][i + 1];
			}
		}

		for(int record = 0; record < skillAnimFrames[frame].length; record += 5) {
			byte type = skillAnimFrames[frame][record + 4];
			// skillPartRects bytes are stored signed, so 256 is added to negatives to read source
			// coordinates as 0..255. Unmirrored parts hang above y by their height, and mirrored
			// ones hang from y. Flip type 1 passes transform 2 and type 2 passes 1.
			drawRegion(graphics, skillEffectSheet,
					(skillPartRects[skillAnimFrames[frame][record]][0] < 0 ? skillPartRects[skillAnimFrames[frame][record]][0] + 256
							: (int) skillPartRects[skillAnimFrames[frame][record]][0]),
					(skillPartRects[skillAnimFrames[frame][record]][1] < 0 ? skillPartRects[skillAnimFrames[frame][record]][1] + 256
							: (int) skillPartRects[skillAnimFrames[frame][record]][1]),
					(skillPartRects[skillAnimFrames[frame][record]][2] < 0 ? skillPartRects[skillAnimFrames[frame][record]][2] + 256
							: (int) skillPartRects[skillAnimFrames[frame][record]][2]),
					(skillPartRects[skillAnimFrames[frame][record]][3] < 0 ? skillPartRects[skillAnimFrames[frame][record]][3] + 256
							: (int) skillPartRects[skillAnimFrames[frame][record]][3]),
					x + skillAnimFrames[frame][record + 1] - (frameWidth >> 1),
					(y
							+ skillAnimFrames[frame][record + 2]
							- (mirrored ? (byte) 0 : skillPartRects[skillAnimFrames[frame][record]][3])),
					(type == 1 ? 2 : type == 2 ? 1 : 0));
		}
	}

	/**
	 * The mark is drawn twice, mirrored about x. The left copy uses transform 2 and ends
	 * sideMarks[frame][4] pixels left of x - 4, and the right copy starts that far right of x + 4.
	 */
	public final void drawSideMarker(int x, int y, int frame) {
		if(this.skillEffectSheet == null) {
			return;
		}

		x -= 4;
		drawRegion(graphics, skillEffectSheet, Layout.sideMarks[frame][0], Layout.sideMarks[frame][1], Layout.sideMarks[frame][2], Layout.sideMarks[frame][3], x - Layout.sideMarks[frame][4] - Layout.sideMarks[frame][2], y + Layout.sideMarks[frame][5], 2);
		x += 8;
		drawRegion(graphics, skillEffectSheet, Layout.sideMarks[frame][0], Layout.sideMarks[frame][1], Layout.sideMarks[frame][2], Layout.sideMarks[frame][3], x + Layout.sideMarks[frame][4], y + Layout.sideMarks[frame][5]);
	}

	public final void drawItemEffect(int x, int y, int effect, int anim, int frame) {
		// Each record is four bytes: clip index into effectClips[effect], x offset, y offset and a
		// flip flag, where 1 passes transform 2.
		for(int i = 0; i < this.effectFrames[effect][anim][frame].length; i += 4) {
			// Every nonzero stored y byte becomes its unsigned value minus 256, so parts sit 1 to
			// 255 pixels above y and only 0 stays level. A stored 200 gives -56 and a stored 100
			// gives -156.
			drawRegion(graphics, effectImages[effect],
					this.effectClips[effect][this.effectFrames[effect][anim][frame][i]][0],
					this.effectClips[effect][this.effectFrames[effect][anim][frame][i]][1],
					this.effectClips[effect][this.effectFrames[effect][anim][frame][i]][2],
					this.effectClips[effect][this.effectFrames[effect][anim][frame][i]][3],
			(x + this.effectFrames[effect][anim][frame][i + 1]),
					(y + (this.effectFrames[effect][anim][frame][i + 2] > 0 ? this.effectFrames[effect][anim][frame][i + 2] - 256
							: (int) this.effectFrames[effect][anim][frame][i + 2])), this.effectFrames[effect][anim][frame][i + 3] == 1 ?
							2 : 0);
		}

	}

	/**
	 * The sprite is centred horizontally on ox, with its top at oy.
	 */
	public final void drawPointer(int ox, int oy, int n, int clip) {
		drawRegion(graphics, effectImages[3],
				this.effectClips[3][clip][0],
				this.effectClips[3][clip][1],
				this.effectClips[3][clip][2],
				this.effectClips[3][clip][3],
		((ox - (this.effectClips[3][clip][2] / 2))), (oy));
	}

	/**
	 * gateLampRects holds four left/right pairs per lampRow. The left rect is at lampRow*8 + frame*2, so lampRow 1 and frame 2
	 * give 12, and the right one is at 13. The left lamp is centred on x and ends at y; the right
	 * one starts at y.
	 */
	public final void drawLeftLamp(int x, int y, int frame, int lampRow) {
		drawRegion(graphics, gateLampSheet, Layout.gateLampRects[(lampRow << 3) + ((frame << 1))][0], Layout.gateLampRects[(lampRow << 3) + ((frame << 1))][1],  Layout.gateLampRects[(lampRow << 3) + ((frame << 1))][2], Layout.gateLampRects[(lampRow << 3) + ((frame << 1))][3],
				( x - (Layout.gateLampRects[(lampRow << 3) + ((frame << 1))][2] / 2)),
				( y - Layout.gateLampRects[(lampRow << 3) + ((frame << 1))][3]));
	}

	public final void drawRightLamp(int x, int y, int frame, int lampRow) {
		drawRegion(graphics, gateLampSheet, Layout.gateLampRects[(lampRow << 3) + ((frame << 1) + 1)][0], Layout.gateLampRects[(lampRow << 3) + ((frame << 1) + 1)][1],
				Layout.gateLampRects[(lampRow << 3) + ((frame << 1) + 1)][2], Layout.gateLampRects[(lampRow << 3) + ((frame << 1) + 1)][3],
				(x - (Layout.gateLampRects[(lampRow << 3) + ((frame << 1) + 1)][2] / 2)), y);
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
			// The gap flattens rows into columns. With a track length of 10, a car at row 3, column 4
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
		// A car at speed 100 while screenState is still RACE is switched to state 4 and
		// advanced, and its queued skill is not applied on this call.
		if(this.cars[index].getEnergy() == 100 && this.screenState == Layout.RACE) {
			this.cars[index].setNitroState((byte)4);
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
					if((this.cars[index].controlBits & 2) == 2) {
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

		if(this.carBodySheets[id - 1] == null) {
			this.carBodySheets[id - 1] = loadImage("/res/car_" + id + ".png");
		}

	}

	/**
	 * Here id is 0-based, and every id from 24 up reads the shared entry 24.
	 */
	private Image getCarImage(int id) {
		return this.carBodySheets[(id < 24 ? id : 24)];
	}

	/**
	 * An entry fills the first free slot and is dropped when none is left.
	 */
	public final void recordFinish(byte finisher, int finishTime) {
		for(int i = 0; i < this.raceOrder.length; ++i) {
			if(this.raceOrder[i] == -1) {
				this.raceOrder[i] = finisher;
				this.finishTimes[i] = finishTime;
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
				for(int j = start; j < this.finishTimes.length; ++j) {
					if(this.raceOrder[j] == -1) {
						this.finishTimes[j] = key;
						this.raceOrder[j] = (byte)car;
						break;
					}

					// Strict > places a car after earlier cars with the same key.
					if(this.finishTimes[j] > key) {
						int prevTime = this.finishTimes[j];
						this.finishTimes[j] = key;
						byte prevIndex = this.raceOrder[j];
						this.raceOrder[j] = (byte)car;

						// Displaced entries shift right until one lands in the first free slot.
						for(int m = j + 1; m < this.finishTimes.length; ++m) {
							if(this.raceOrder[m] == -1) {
								this.finishTimes[m] = prevTime;
								this.raceOrder[m] = prevIndex;
								break;
							}

							int tmp = this.finishTimes[m];
							this.finishTimes[m] = prevTime;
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

		// in gameMode 1 with four cars, move car 1 to the front unless car 0 or 1 already leads
		if(this.gameMode == 1 && this.cars.length == 4 && (this.raceOrder[0] != 1 && this.raceOrder[0] != 0)) {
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

		this.resultRowsShown = 0;
		this.blackoutLines = 0;
		this.rowSlideTick = 0;

		// Cars are reset and prepared before layoutStartGrid reads them.
		for(int i = this.cars.length - 1; i >= 0; --i) {
			this.cars[i].reset();
			this.cars[i].prepare();
		}

		this.layoutStartGrid();
		this.screenState = Layout.RACE;
		this.overlayFlags = 0;
		this.racePhase = 1;
		lapBanner = -1;
		this.lapBannerMs = 0L;
		this.skillMeter.cancelSkill();
		this.map.resetCoins();

		int j;
		// In gameMode 2, a stage with flag 4 set starts the player with skill 7 and value 3 queued.
		// Mode 2 always zeroes stats, so a retry is judged on its own counts.
		if(this.gameMode == 2 && Layout.challengeRules[this.chosenStage][4] != 0) {
			this.cars[0].items[1][0] = 7;
			this.cars[0].items[1][1] = 3;
		}
		if(this.gameMode == 2) {
			for(j = 0; j < this.stats.length; ++j) {
				this.stats[j] = 0;
			}
		}

		this.targetCar = -1;
		this.turnWarnMs = 0;
		this.turnWarnDir = 0;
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
			switch (this.map.mapId) {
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
			String playerName = this.nameField.getString();
			// The limit counts encoded bytes, not characters, so multi-byte characters use it up
			// faster. A rejected name leaves the scores untouched, and the alert returns to
			// resultForm.
			if (playerName.getBytes().length > 4) {
				if (this.alert == null) {
					this.alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc74\u4e2a\u5b57", null, AlertType.WARNING);
				}
				this.alert.setTimeout(1000);
				this.display.setCurrent(this.alert, this.resultForm);
				return;
			}
			// A value of -1 marks an empty slot. The new time takes the first empty slot, or
			// overwrites the last slot when the table is full.
			for (int n = 0; n < this.bestTimes[this.recordsTrack].length; n++) {
				if (this.bestTimes[this.recordsTrack][n] == -1 || n == this.bestTimes[this.recordsTrack].length - 1) {
					this.bestTimes[this.recordsTrack][n] = this.cars[0].getRaceTime();
					this.highScoreNames[this.recordsTrack][n] = playerName;
					this.highlightIndex = (byte) n;
					break;
				}
			}
			// Selection sort into ascending time order. Empty (-1) slots are never picked as the
			// minimum, and highlightIndex follows the new entry when it moves forward.
			for (int s = 0; s < this.bestTimes[this.recordsTrack].length - 1; s++) {
				int min = s;
				for (int m = s + 1; m < this.bestTimes[this.recordsTrack].length; m++) {
					if (this.bestTimes[this.recordsTrack][m] != -1 && this.bestTimes[this.recordsTrack][min] > this.bestTimes[this.recordsTrack][m]) {
						min = m;
					}
				}
				if (min != s) {
					if (this.highlightIndex == min) {
						this.highlightIndex = (byte) s;
					}
					int temptime = this.bestTimes[this.recordsTrack][min];
					this.bestTimes[this.recordsTrack][min] = this.bestTimes[this.recordsTrack][s];
					this.bestTimes[this.recordsTrack][s] = temptime;
					String tempname = this.highScoreNames[this.recordsTrack][min];
					this.highScoreNames[this.recordsTrack][min] = this.highScoreNames[this.recordsTrack][s];
					this.highScoreNames[this.recordsTrack][s] = tempname;
				}
			}
			saveHighScores();
			openDialog(2, null);
			this.display.setCurrent(this);
			this.resumed = true;
		}
	}

	private byte shuffleFrontLines() {
		// Every index starts at its own position, so the swaps only reorder the indices and never
		// duplicate one.
		for (int i = 0; i < this.frontLineOrder.length; i++) {
			this.frontLineOrder[i] = (byte) i;
		}
		for (int pos = 0; pos < this.frontLineOrder.length; pos++) {
			int rand = random(pos, Layout.speedLinesFront.length);
			byte temp = this.frontLineOrder[pos];
			this.frontLineOrder[pos] = this.frontLineOrder[rand];
			this.frontLineOrder[rand] = temp;
		}
		byte frontLineCount = (byte) random(3, Layout.speedLinesFront.length);
		return frontLineCount;
	}

	private byte shuffleRearLines() {
		for (int i = 0; i < this.rearLineOrder.length; i++) {
			this.rearLineOrder[i] = (byte) i;
		}
		for (int pos = 0; pos < this.rearLineOrder.length; pos++) {
			int rand = random(pos, this.rearLineOrder.length);
			byte temp = this.rearLineOrder[pos];
			this.rearLineOrder[pos] = this.rearLineOrder[rand];
			this.rearLineOrder[rand] = temp;
		}
		byte rearLineCount = (byte) random(0, this.rearLineOrder.length);
		return rearLineCount;
	}

	public final void drawNumber(int x, int y) {
		// Draws "1" when gameMode is 2 and "10" otherwise. For "10" the zero is centred on x and the
		// one sits a zero-width to its left.
		int value = this.gameMode == 2 ? 1 : 10;
		drawRegion(this.graphics, this.toolWordSheet, Layout.digitRects[value % 10][0], Layout.digitRects[value % 10][1],
				Layout.digitRects[value % 10][2], Layout.digitRects[value % 10][3], x - (Layout.digitRects[value % 10][2] >> 1), y);
		if (value >= 10) {
			drawRegion(this.graphics, this.toolWordSheet, Layout.digitRects[1][0], Layout.digitRects[1][1],
					Layout.digitRects[1][2], Layout.digitRects[1][3],
					(x - (Layout.digitRects[1][2] >> 1)) - Layout.digitRects[0][2], y);
		}
	}

	public final void drawPickupWord(int x, int y, int wordKind) {
		// Entry 10 and entry n+11 are centred together on x, so n+11 must be a valid index into
		// digitRects.
		int numwidth = Layout.digitRects[10][2] + Layout.digitRects[wordKind + 11][2];
		drawRegion(this.graphics, this.toolWordSheet, Layout.digitRects[10][0], Layout.digitRects[10][1],
				Layout.digitRects[10][2], Layout.digitRects[10][3], x - (numwidth >> 1), y);
		drawRegion(this.graphics, this.toolWordSheet, Layout.digitRects[wordKind + 11][0], Layout.digitRects[wordKind + 11][1],
				Layout.digitRects[wordKind + 11][2], Layout.digitRects[wordKind + 11][3],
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
		// The message and flag are set only on the first unlock. Item 1 sets energyFull on every
		// call.
		if (!this.hintSeen[tipIndex]) {
			openDialog(26, Layout.tipMessages[tipIndex]);
			this.hintSeen[tipIndex] = true;
			saveProgress();
		}
		if (tipIndex == 1) {
			this.energyFull = true;
		}
	}

	protected final void hideNotify() {
		stopMusic();
		// Stops the loop. Submitting a name in commandAction starts it again.
		this.resumed = false;
	}

	protected final void showNotify() {
	}
}
