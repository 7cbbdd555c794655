import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game canvas. It keeps the input bit mask and the saved progress, and it picks what to draw
 * each frame from screenState.
 */
public final class GameCanvas extends BaseCanvas implements Runnable,
		CommandListener {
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
	private Image backgroundImage2 = null;
	private Image backBuffer = null;
	private Image backgroundImage3 = null;
	private Image backgroundImage4 = null;
	private Image buttonImage = null;
	private Image bgImage2 = null;
	private Image arrowImage4 = null;
	private Image cursorImage = null;
	private Image badImage = null;
	private Image brakeImage = null;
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
	private Image sideImage = null;
	private Image imgRoad = null;
	private Image rectImage = null;
	private Image[] barImages2 = new Image[2];
	private Image panelImage2 = null;
	private Image cornerLeftImage = null;
	private Image arrowImage2 = null;
	private Image[] borderImages = new Image[6];
	private Image arkImage = null;
	private Image barSheet = null;
	private Image heart = null;
	private Image aimImage = null;
	private Image dialogSheet = null;
	private Image[] carImages2 = new Image[25];
	private Image carImage = null;
	private Image effectImage2 = null;
	private Image[] bonusImages = null;
	private Image arrowImage3 = null;
	private Image[] checkImages = new Image[2];
	private Image gaugeBarImage = null;
	private Image backgroundImage = null;
	private Image gem = null;
	private Image flashImage = null;
	private Image dividerImage = null;
	private Image titleImage = null;
	private Image bianjiaoImage = null;
	private Image progressImage = null;
	private Image[] buttonImages2 = new Image[3];
	private Image actorImage = null;
	private Image auraImage = null;
	private Image caredgeImage = null;
	private Image carswerveImage = null;
	private Image carfountImage = null;
	private Image dirtImage = null;
	private Image overlayImage = null;
	private Image[] effectImages = new Image[5];
	private Image borderImage2 = null;
	private Image gaugeImage = null;
	private Graphics graphics = null;
	private boolean dirty = false;
	private byte phase = -1;
	private Player player = null;
	private byte[][] carData = null;
	private byte[][] layoutTable = null;
	private short[][][] effectClips = new short[6][][];
	private byte[][][][] animData = new byte[6][][][];
	private int inputFlags = 0;
	private boolean busy = false;
	private short[] offsets = new short[2];
	private int screenState = 0;
	private int dirtyFlags = 0;
	private int animFlags = 0;
	private short bonusA = 0;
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
	/**效果*/
	private byte cellSizeOdd = 0;
	/**效果*/
	private byte armor = 0;
	/**
	 * Reveal width in pixels for the checkerboard transition in paint.
	 */
	private short energy = 0;
	private byte cellSize = 16;
	private byte logoIndex = 0;
	private short offsetY = 0;
	private int[][] bestTimes = null;
	private String[][] highScoreNames = null;
	private byte lastLane = 0;
	private String titleText = null;
	private String descText = null;
	public static byte activeCar = -1;
	private byte[] shakeOffsets = { 5, -5, 5, -5 };
	/**
	 * Index into shakeOffsets. -1 turns the shake off.
	 */
	private byte lastSwipe = -1;
	private RecordStore recordStore;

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
			if (backgroundImage2 != null)
				drawImage(graphics, backgroundImage2,
						(320 - backgroundImage2.getWidth()) >> 1,
						(240 - backgroundImage2.getHeight()) >> 1);
			drawText("logo" + logoIndex, graphics, Consts.COLOR_TEXT,
					(320 - font.stringWidth("logo" + logoIndex)) >> 1, 120 - charHeight);
		} else {
			if (screenState == Consts.SCREEN_HUD2)
				drawHud2();
			else if (screenState == Consts.SCREEN_ROAD)
				drawRoad();
			else if (screenState == Consts.SCREEN_GAME)
				updateGame();
			else if (screenState == Consts.SCREEN_PANEL)
				drawPanel();
			else if (screenState == Consts.SCREEN_MAIN)
				drawScreen();
			else if (screenState == Consts.SCREEN_HUD)
				paintHud();
			else if (screenState == Consts.SCREEN_HUD3)
				drawHud3();
			else if (screenState == Consts.SCREEN_VIEW)
				paintScreen();
			else if (screenState == Consts.SCREEN_LIST)
				drawList();
			else if (screenState == Consts.SCREEN_OPTIONS)
				drawOptions();
			else if (screenState == Consts.SCREEN_SPLASH) {
				if (bgImage != null)
					drawImage(graphics, bgImage, (320 - bgImage.getWidth()) >> 1,
							(240 - bgImage.getHeight()) >> 1);
			} else if (screenState == Consts.SCREEN_RESULTS)
				drawResults();
			else if (screenState == Consts.SCREEN_CREDITS)
				drawCredits();
			else if (screenState == Consts.SCREEN_PROMPT) {
				graphics.setColor(0x0);
				graphics.fillRect(0, 0, 320, 240);
				// This draws an outline pass and then the text pass one pixel right and down,
				// which gives a shadowed look.
				drawText(Consts.PROMPT_TEXT, graphics, Consts.COLOR_OUTLINE,
						(320 - font.stringWidth(Consts.PROMPT_TEXT)) >> 1, 120);
				drawText(Consts.PROMPT_TEXT, graphics, Consts.COLOR_TEXT,
						((320 - font.stringWidth(Consts.PROMPT_TEXT)) >> 1) + 1, 121);
				drawText(Consts.PROMPT_LEFT, graphics, Consts.COLOR_OUTLINE, 2, 238 - charHeight);
				drawText(Consts.PROMPT_LEFT, graphics, Consts.COLOR_TEXT, 3,
						239 - charHeight);
				drawText(Consts.PROMPT_RIGHT, graphics, Consts.COLOR_OUTLINE,
						318 - charWidth, 238 - charHeight);
				drawText(Consts.PROMPT_RIGHT, graphics, Consts.COLOR_TEXT,
						319 - charWidth, 239 - charHeight);
			} else if (screenState == Consts.SCREEN_STATUS)
				drawHud();
			// Overlays are drawn after the screen in the order grid, background, frame, so a later
			// one covers an earlier one.
			if ((dirtyFlags & 0x4) == 0x4)
				drawGrid();
			if ((dirtyFlags & 0x1) == 0x1)
				drawBackground();
			if ((dirtyFlags & 0x2) == 0x2)
				paintFrame();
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
				int labelY = 239 - Consts.SOFTKEY_RECTS[0][3];
				int rightX = 320 - Consts.SOFTKEY_RECTS[0][2];
				// Labels are compared by reference, so titleText and descText must hold the exact
				// Consts constants. An equal string from elsewhere draws no label.
				if (titleText == Consts.LABEL_OK) {
					drawRegion(graphics, dialogSheet, Consts.SOFTKEY_RECTS[0][0],
							Consts.SOFTKEY_RECTS[0][1], Consts.SOFTKEY_RECTS[0][2],
							Consts.SOFTKEY_RECTS[0][3], 0, labelY);
				} else if (titleText == Consts.LABEL_YES) {
					drawRegion(graphics, dialogSheet, Consts.SOFTKEY_RECTS[1][0],
							Consts.SOFTKEY_RECTS[1][1], Consts.SOFTKEY_RECTS[1][2],
							Consts.SOFTKEY_RECTS[1][3], 0, labelY);
				}

				if (descText == Consts.LABEL_BACK) {
					drawRegion(graphics, dialogSheet, Consts.SOFTKEY_RECTS[2][0],
							Consts.SOFTKEY_RECTS[2][1], Consts.SOFTKEY_RECTS[2][2],
							Consts.SOFTKEY_RECTS[2][3], rightX, labelY);
				} else if (descText == Consts.LABEL_NO) {
					drawRegion(graphics, dialogSheet, Consts.SOFTKEY_RECTS[3][0],
							Consts.SOFTKEY_RECTS[3][1], Consts.SOFTKEY_RECTS[3][2],
							Consts.SOFTKEY_RECTS[3][3], rightX, labelY);
				} else if (descText == Consts.LABEL_EXIT) {
					drawRegion(graphics, dialogSheet, Consts.SOFTKEY_RECTS[4][0],
							Consts.SOFTKEY_RECTS[4][1], Consts.SOFTKEY_RECTS[4][2],
							Consts.SOFTKEY_RECTS[4][3], rightX, labelY);
				} else if (descText == Consts.LABEL_CANCEL) {
					drawRegion(graphics, dialogSheet, Consts.SOFTKEY_RECTS[5][0],
							Consts.SOFTKEY_RECTS[5][1], Consts.SOFTKEY_RECTS[5][2],
							Consts.SOFTKEY_RECTS[5][3], rightX, labelY);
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

        serviceRepaints();
    }


	/**
	 * Does nothing unless dirty is set. The old player is closed and released before a new one is
	 * built.
	 */
	private void resetPlayer() {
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
	private void updatePlayer() {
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
	}
//高信息的存储备份
	private void saveHighScores() {
		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
		DataOutputStream dos1 = new DataOutputStream(baos1);
		try {
			for (int i = 0; i < bestTimes.length; i++)
				for (int j = 0; j < bestTimes[i].length; j++) {
					dos1.writeInt(bestTimes[i][j]);
					dos1.writeUTF(highScoreNames[i][j]);
				}

			dos1.close();
			byte data[] = baos1.toByteArray();
			recordStore = RecordStore.openRecordStore(Consts.SCORE_STORE, true);
			// Only record id 1 is used. It is overwritten when it exists and created otherwise.
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data, 0, data.length);
			else
				recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		} catch (Exception exception1) {
		}
	}
     //存储
	private boolean loadProgress() {
		try {
			recordStore = RecordStore.openRecordStore(Consts.SAVE_STORE, true);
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
				score = 12;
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
			recordStore = RecordStore.openRecordStore(Consts.SAVE_STORE,true);
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data, 0, data.length);
			else {
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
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
		int w2 = width / charWidth;
		int h2 = height / (charHeight + 1);
		int len = s.length();
		int ycount = len % w2 == 0 ? len / w2 : len / w2 + 1;
		g.setColor(color);
		for (int j = 0; j < h2 && j < ycount; j++) {
			drawSubstring(s, g, j * w2, (j == ycount - 1 ? len - j * w2 : w2), x, y);
			y += charHeight + 1;
		}
		g.setClip(0, 0, 320, 240);
	}


	// draws the whole text wrapped to the given width and returns the height used
	private static short drawTextBlock(String s, Graphics g, int x1, int x0, int x2,
			int h) {
		int str_len = s.length();
		int w2 = 0;
		int h2 = 0;
		w2 = h / charWidth;
		g.setColor(x1);
		for (int i = 0; i < str_len; i += w2) {
			drawSubstring(s, g, i, (i + w2 < str_len ? w2 : str_len - i), x0, x2);
			x2 += charHeight + 1;
			h2++;
		}
		return (short) (h2 * (charHeight + 1));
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
		titleImage = null;
		bianjiaoImage = null;
		backgroundImage2 = null;
		backgroundImage3 = null;
		backgroundImage4 = null;
		flashImage = null;
		buttonImage = null;
		bgImage2 = null;
		arrowImage4 = null;
		cursorImage = null;
		badImage = null;
		brakeImage = null;
		gaugeBarImage = null;
		backgroundImage = null;
		gem = null;
		progressImage = null;
		actorImage = null;
		auraImage = null;
		caredgeImage = null;
		carswerveImage = null;
		carfountImage = null;
		overlayImage = null;
		dividerImage = null;
		gaugeImage = null;
		dirtImage = null;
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
		sideImage = null;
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
		reloadResources();
	}

	/**
	 * Digits are drawn right to left, each ending 11 px left of the previous one, so x is the
	 * right edge. Glyphs sit every 12 px in bgImage2. For example, 305 at x=100 draws '5' at 89,
	 * '0' at 78 and '3' at 67, with '3' taken from source x 36.
	 */
	private void drawNumber(Graphics g, int x, int y, int digit) {
		String digit_s = digit + "";
		char digit_c[] = digit_s.toCharArray();
		for (int i = digit_c.length - 1; i >= 0; i--) {
			x -= 11;
			drawRegion(g, bgImage2, 12 * (digit_c[i] - '0'), 0, 11,
					bgImage2.getHeight(), x, 210);
		}
	}

}
