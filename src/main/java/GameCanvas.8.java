import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener
{
	private Cursor cursor = null;

	private Image screenImage = null;
	private Image overlayImage = null;
	private Image panelImage = null;
	private Image uiSheet = null;
	private Image[] classCarImages = new Image[6];
	private Image[] classBannerImages = new Image[13];
	private Image[] classIconImages = new Image[7];
	private Image iconFrame = null;
	private Image iconHighlight = null;
	private Image[] bmC = null;
	private Image[] statBarImages = new Image[3];
	private Image dialogSheet = null;
	private Image listCursor = null;
	private Image dialogPanel = null;
	private Image optionCursor = null;
	private Image aiLevelSheet = null;
	private Image[] aiImages = new Image[6];
	private Image backgroundTile = null;
	private Graphics graphics = null;
	private int keyFlags = 0;
	private boolean inputLocked = false;
	private short[] savedValues = new short[2];
	private int previousScreen = -1;
	private int dirtyFlags = 0;
	private byte[] bmCID = null;
	private int[] recordTimes = null;
	private int menuIndex = 0;
	private int menuOffset = 0;
	private int score;
	private int cartNu = 0;
	private byte[] bmCIDOrig = null;

	private boolean[] carUnlocked = new boolean[8];
	private boolean[] mapUnlocked = new boolean[4];

	private short mapScrollX = 0;
	private short moveOffsetX = 0;
	private short moveOffsetY = 0;
	private byte pulse = 0;

	private byte[] itemPulse = null;
	private boolean[] itemPulseUp = null;

	private boolean pulseUp = true;
	private boolean blinkOn = false;

	private byte frameLimit = 5;
	private byte frameCounter = 0;

	private byte currentNode = -1;
	private byte targetNode = 0;

	private byte moveStep = 0;

	private short panelSlide = 160;

	private String titleText = null;
	private String descText = null;
	private byte animIndex = 0;

	private byte helpPage = 7;
	private byte bonusKind = 0;
	private byte carID = 0;
	private byte option = 0;
	private byte listTop = 0;
	private byte startLight = 3;
	private byte finalID = -1;
	private byte laps = 1;
	private byte aiID = 0;

	private short blinkTimer = 0;
	private short roadCurve = 0;

	public static byte pendingMode = -1;
	private byte statsPanelMark = -1;
	private byte listPanelMark = -1;
	private byte arrowFrame = 0;
	private boolean showArrows = false;

	private short classPanelY = 0;
	private short revealHeight = 0;
	private short statsPanelX = 0;
	private short listPanelX = 0;
	private short listPanelY = 0;
	private short bannerY = 0;
	private short previewX = 0;
	private short carImageX = 0;
	private short previewClipHeight = 0;
	private int[] statBarWidths = new int[7];

	// Map node selection: the direction keys move to a neighbouring node lying in that direction
	private void updateMapScreen()
	{
		if (this.titleText != GameData.titleLabel)
		{
			this.titleText = GameData.titleLabel;
		}
		if (this.descText != GameData.descLabel)
		{
			this.descText = GameData.mapDescLabel;
		}

		// While a slide is in progress all keys are dropped, so a new target can only be chosen
		// after the marker has reached its node.
		if (currentNode != targetNode)
		{
			keyFlags = 0;
		}
		if ((keyFlags & 0x0100) == 0x0100 || (keyFlags & 0x0010) == 0x0010)
		{
			setScreen(11, null);
		}
		else if ((keyFlags & 0x0200) == 0x0200)
		{
			setScreen(27, null);
		}
		else if ((keyFlags & 0x0004) == 0x0004)
		{
			if (targetNode == currentNode)
			{
				if (targetNode == 0 || targetNode == 13)
				{
					if (targetNode == 0)
					{
						if (GameData.mapNodes[currentNode + 1][0] < GameData.mapNodes[currentNode][0])
						{
							targetNode++;
							// A move never passes the node numbered by score, and never past node
							// 13.
							if (targetNode > score)
								targetNode = (byte) score;
							if (targetNode > 13)
								targetNode = 13;
						}
					}
					else
					{
						if (GameData.mapNodes[currentNode - 1][0] < GameData.mapNodes[currentNode][0])
						{
							targetNode--;
							if (targetNode < 0)
								targetNode = 0;
						}
					}
				}
				else
				{
					// When both neighbours lie in the pressed direction, the choice is ambiguous
					// and the marker stays put.
					if (GameData.mapNodes[currentNode - 1][0] < GameData.mapNodes[currentNode][0] && GameData.mapNodes[currentNode + 1][0] < GameData.mapNodes[currentNode][0])
					{
						// both neighbours qualify: stay
					}
					else if (GameData.mapNodes[currentNode - 1][0] < GameData.mapNodes[currentNode][0])
					{
						targetNode--;
						if (targetNode < 0)
							targetNode = 0;
					}
					else if (GameData.mapNodes[currentNode + 1][0] < GameData.mapNodes[currentNode][0])
					{
						targetNode++;
						if (targetNode > score)
							targetNode = (byte) score;
						if (targetNode > 13)
							targetNode = 13;
					}
				}
			}
		}
		else if ((keyFlags & 0x0001) == 0x0001)
		{
			if (targetNode == currentNode)
			{
				if (targetNode == 0 || targetNode == 13)
				{
					if (targetNode == 0)
					{
						if (GameData.mapNodes[currentNode + 1][1] < GameData.mapNodes[currentNode][1])
						{
							targetNode++;
							if (targetNode > score)
								targetNode = (byte) score;
							if (targetNode > 13)
								targetNode = 13;
						}
					}
					else
					{
						if (GameData.mapNodes[currentNode - 1][1] < GameData.mapNodes[currentNode][1])
						{
							targetNode--;
							if (targetNode < 0)
								targetNode = 0;
						}
					}
				}
				else
				{
					if (GameData.mapNodes[currentNode - 1][1] < GameData.mapNodes[currentNode][1] && GameData.mapNodes[currentNode + 1][1] < GameData.mapNodes[currentNode][1])
					{
						// both neighbours qualify: stay
					}
					else if (GameData.mapNodes[currentNode - 1][1] < GameData.mapNodes[currentNode][1])
					{
						targetNode--;
						if (targetNode < 0)
							targetNode = 0;
					}
					else if (GameData.mapNodes[currentNode + 1][1] < GameData.mapNodes[currentNode][1])
					{
						targetNode++;
						if (targetNode > score)
							targetNode = (byte) score;
						if (targetNode > 13)
							targetNode = 13;
					}
				}
			}
		}
		else if ((keyFlags & 0x0008) == 0x0008)
		{
			if (targetNode == currentNode)
			{
				// From node 9 the target starts at 10 before the neighbour test, and that test can
				// still shift it by one from 10.
				if (currentNode == 9)
				{
					targetNode = 10;
				}
				if (targetNode == 0 || targetNode == 13)
				{
					if (targetNode == 0)
					{
						if (GameData.mapNodes[currentNode + 1][0] > GameData.mapNodes[currentNode][0])
						{
							targetNode++;
							if (targetNode > score)
								targetNode = (byte) score;
							if (targetNode > 13)
								targetNode = 13;
						}
					}
					else
					{
						if (GameData.mapNodes[currentNode - 1][0] > GameData.mapNodes[currentNode][0])
						{
							targetNode--;
							if (targetNode < 0)
								targetNode = 0;
						}
					}
				}
				else
				{
					if (GameData.mapNodes[currentNode - 1][0] > GameData.mapNodes[currentNode][0] && GameData.mapNodes[currentNode + 1][0] > GameData.mapNodes[currentNode][0])
					{
						// both neighbours qualify: stay
					}
					else if (GameData.mapNodes[currentNode - 1][0] > GameData.mapNodes[currentNode][0])
					{
						targetNode--;
						if (targetNode < 0)
							targetNode = 0;
					}
					else if (GameData.mapNodes[currentNode + 1][0] > GameData.mapNodes[currentNode][0])
					{
						targetNode++;
						if (targetNode > score)
							targetNode = (byte) score;
						if (targetNode > 13)
							targetNode = 13;
					}
				}
			}
		}
		else if ((keyFlags & 0x0002) == 0x0002)
		{
			if (targetNode == currentNode)
			{
				if (targetNode == 0 || targetNode == 13)
				{
					if (targetNode == 0)
					{
						if (GameData.mapNodes[currentNode + 1][1] > GameData.mapNodes[currentNode][1])
						{
							targetNode++;
							if (targetNode > score)
								targetNode = (byte) score;
							if (targetNode > 13)
								targetNode = 13;
						}
					}
					else
					{
						if (GameData.mapNodes[currentNode - 1][1] > GameData.mapNodes[currentNode][1])
						{
							targetNode--;
							if (targetNode < 0)
								targetNode = 0;
						}
					}
				}
				else
				{
					if (GameData.mapNodes[currentNode - 1][1] > GameData.mapNodes[currentNode][1] && GameData.mapNodes[currentNode + 1][1] > GameData.mapNodes[currentNode][1])
					{
						// both neighbours qualify: stay
					}
					else if (GameData.mapNodes[currentNode - 1][1] > GameData.mapNodes[currentNode][1])
					{
						targetNode--;
						if (targetNode < 0)
							targetNode = 0;
					}
					else if (GameData.mapNodes[currentNode + 1][1] > GameData.mapNodes[currentNode][1])
					{
						targetNode++;
						if (targetNode > score)
							targetNode = (byte) score;
						if (targetNode > 13)
							targetNode = 13;
					}
				}
			}
		}

		if (pulseUp)
		{
			pulse += 1;
			// The pulse rises to 11 and then falls to -1 before turning again, so its values span
			// -1..11.
			if (pulse > 10)
			{
				pulseUp = !pulseUp;
			}
		}
		else
		{
			pulse -= 1;
			if (pulse < 0)
			{
				pulseUp = !pulseUp;
			}
		}
		// itemPulseUp must be at least as long as itemPulse.
		if (itemPulse != null)
		{
			for (int j = 0; j < itemPulse.length; j++)
			{
				if (itemPulseUp[j])
				{
					itemPulse[j] += 1;
					if (itemPulse[j] > 10)
					{
						itemPulseUp[j] = !itemPulseUp[j];
					}
				}
				else
				{
					itemPulse[j] -= 1;
					if (itemPulse[j] < 0)
					{
						itemPulseUp[j] = !itemPulseUp[j];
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
		if (currentNode != targetNode)
		{
			dx = GameData.mapNodes[currentNode][0] - GameData.mapNodes[targetNode][0];
			int dy = GameData.mapNodes[currentNode][1] - GameData.mapNodes[targetNode][1];

			// Integer division drops the remainder each step, so the offset never quite reaches
			// the full distance. For example, dx = 45 adds 4 per step. That is why the offsets are
			// zeroed on arrival rather than relied on.
			moveOffsetX += dx / 10;
			moveOffsetY += dy / 10;
			moveStep++;
			// moveStep runs from 1 to 11, so the offset is added eleven times before the snap.
			if (moveStep > 10)
			{
				currentNode = targetNode;
				moveStep = 0;
				moveOffsetX = 0;
				moveOffsetY = 0;
			}
		}

		// dx is 0 when no slide is running, so the map only scrolls while moving. Scrolling starts
		// when the target's screen x reaches 300 or falls to 20, and mapScrollX stays within
		// -320..0.
		if (GameData.mapNodes[targetNode][0] + mapScrollX >= 300)
		{
			mapScrollX += dx / 10;
			if (mapScrollX < -320)
				mapScrollX = -320;
		}

		if (GameData.mapNodes[targetNode][0] + mapScrollX <= 20)
		{
			mapScrollX += dx / 10;
			if (mapScrollX > 0)
				mapScrollX = 0;
		}

		if (mapScrollX > 0)
		{
			mapScrollX = 0;
		}

		keyFlags = 0;
	}

	private void paintCarScreen()
	{
		// The tile count is taken from the width of uiRegions[3], but the tiles are stepped by the
		// width of backgroundTile, so the two should match. For example, a width of 64 gives 6
		// tiles covering 384 pixels.
		int repeat = 320 / GameData.uiRegions[3][2] + 1;

		for (int k = 0; k < repeat; k++)
		{
			drawImage(this.graphics, this.backgroundTile, k * this.backgroundTile.getWidth(), 0);
		}

		// Subtraction binds tighter than the shift, so this is (320 - width) / 2, the x that
		// centres the panel. For example, a width of 200 gives 60.
		drawRegion(graphics, uiSheet, GameData.uiRegions[0][0], GameData.uiRegions[0][1], GameData.uiRegions[0][2], GameData.uiRegions[0][3],
				320 - GameData.uiRegions[0][2] >> 1, classPanelY);
		// Class icons are drawn only once the reveal is closed.
		if (revealHeight == 0)
		{
			for (int j = 0; j < GameData.classIconPos.length; j++)
			{
				drawImage(graphics, classIconImages[j], (320 - GameData.uiRegions[0][2] >> 1) + GameData.classIconPos[j][0],
						classPanelY + GameData.classIconPos[j][1] + 2);
				if (j == animIndex)
				{
					drawImage(graphics, iconHighlight, (320 - GameData.uiRegions[0][2] >> 1) + GameData.classIconPos[j][0] - 3,
							classPanelY + GameData.classIconPos[j][1] - 3);
				}
				else
				{
					drawImage(graphics, iconFrame, (320 - GameData.uiRegions[0][2] >> 1) + GameData.classIconPos[j][0] + 2,
							classPanelY + GameData.classIconPos[j][1] + 2);
				}
			}
		}
		// Two windows, both revealHeight tall, are clipped here. The first is anchored to the
		// bottom edge of its slot and the second to the top edge, so a revealHeight of 0 hides
		// both.
		graphics.setClip((320 - GameData.uiRegions[0][2] >> 1) + GameData.uiOffsets[7][0],
				classPanelY + GameData.uiOffsets[7][1] + GameData.uiRegions[5][3] - revealHeight, GameData.uiRegions[5][2], revealHeight);
		drawRegion(graphics, uiSheet, GameData.uiRegions[5][0], GameData.uiRegions[5][1], GameData.uiRegions[5][2], GameData.uiRegions[5][3],
				(320 - GameData.uiRegions[0][2] >> 1) + GameData.uiOffsets[7][0], classPanelY + GameData.uiOffsets[7][1], 1);
		graphics.setClip((320 - GameData.uiRegions[0][2] >> 1) + GameData.uiOffsets[6][0], classPanelY + GameData.uiOffsets[6][1],
				GameData.uiRegions[5][2], revealHeight);
		drawRegion(graphics, uiSheet, GameData.uiRegions[5][0], GameData.uiRegions[5][1], GameData.uiRegions[5][2], GameData.uiRegions[5][3],
				(320 - GameData.uiRegions[0][2] >> 1) + GameData.uiOffsets[6][0], classPanelY + GameData.uiOffsets[6][1]);
		graphics.setClip(0, 0, 320, 240);

		drawRegion(graphics, uiSheet, GameData.uiRegions[1][0], GameData.uiRegions[1][1], GameData.uiRegions[1][2], GameData.uiRegions[1][3],
				statsPanelX, GameData.uiRegions[0][3]);

		if (statsPanelMark != -1)
		{
			// A mark of -1 means no mark. Otherwise it indexes uiRegions from 19 and uiOffsets
			// from 2.
			drawRegion(graphics, uiSheet, GameData.uiRegions[19 + statsPanelMark][0], GameData.uiRegions[19 + statsPanelMark][1],
					GameData.uiRegions[19 + statsPanelMark][2], GameData.uiRegions[19 + statsPanelMark][3],
					statsPanelX + GameData.uiOffsets[2 + statsPanelMark][0], GameData.uiRegions[0][3] + GameData.uiOffsets[2 + statsPanelMark][1]);
		}

		for (int j = 0; j < GameData.statBarY.length; j++)
		{
			// Each bar is clipped to its own width in statBarWidths, which holds 7 entries, so
			// statBarY must not be longer than that.
			graphics.setClip(statsPanelX + 27, GameData.uiRegions[0][3] + GameData.statBarY[j], statBarWidths[j], statBarImages[0].getHeight());
			drawImage(graphics, statBarImages[0], statsPanelX + 27, GameData.uiRegions[0][3] + GameData.statBarY[j]);
		}

		graphics.setClip(0, 0, 320, 240);

		drawRegion(graphics, uiSheet, GameData.uiRegions[14][0], GameData.uiRegions[14][1], GameData.uiRegions[14][2], GameData.uiRegions[14][3],
				listPanelX + 14, listPanelY + GameData.uiRegions[0][3] + 9);
		// The cursor row is counted from listTop, the first visible entry.
		drawImage(graphics, listCursor, listPanelX + 27,
				listPanelY + GameData.uiRegions[0][3] + 9 + (carID - listTop) * listCursor.getHeight() + 3);

		if (bmC != null)
		{
			// At most startLight rows are shown, starting from listTop.
			for (int j = listTop; j < bmCID.length && j - listTop < startLight; j++)
			{
				drawTiles(graphics, 6 + bmCID[j], listPanelX + 25,
						listPanelY + GameData.uiRegions[0][3] + 9 + (j - listTop) * listCursor.getHeight() + 3, 0);
			}
		}

		if (bonusKind == 0)
		{
			// The two panels are placed symmetrically about x = 160. With panelSlide at 160 they
			// sit just off the left and right edges, and at 0 they meet in the middle. The y is
			// centred 20 pixels low: a height of 100 gives 90.
			drawRegion(graphics, uiSheet, GameData.uiRegions[2][0], GameData.uiRegions[2][1], GameData.uiRegions[2][2], GameData.uiRegions[2][3],
					160 - panelSlide - GameData.uiRegions[2][2], 240 - GameData.uiRegions[2][3] + 40 >> 1);
			drawRegion(graphics, uiSheet, GameData.uiRegions[2][0], GameData.uiRegions[2][1], GameData.uiRegions[2][2], GameData.uiRegions[2][3],
					160 + panelSlide, 240 - GameData.uiRegions[2][3] + 40 >> 1, 2);

			if (dirtyFlags == 0)
			{
				// scrolling class description, drawn twice with a one pixel offset
				graphics.setClip(160 - GameData.uiRegions[2][2] + 28, (240 - GameData.uiRegions[2][3] + 40 >> 1) + 21,
						GameData.uiRegions[2][2] - 28 << 1, GameData.uiRegions[2][3] - 42);
				// The returned text height is kept in roadCurve so the update can restart the
				// scroll once the whole description has passed. blinkTimer is the vertical scroll
				// offset, counting down from 30.
				roadCurve = drawWrappedTextHeight(GameData.classDescriptions[animIndex], graphics, GameData.descShadowColor,
						160 - GameData.uiRegions[2][2] + 28, (240 - GameData.uiRegions[2][3] + 40 >> 1) + 21 + blinkTimer,
						GameData.uiRegions[2][2] - 28 << 1);
				// The second pass is one pixel to the right in descColor, over the shadow pass.
				drawWrappedTextHeight(GameData.classDescriptions[animIndex], graphics, GameData.descColor,
						160 - GameData.uiRegions[2][2] + 28 + 1, (240 - GameData.uiRegions[2][3] + 40 >> 1) + 21 + blinkTimer,
						GameData.uiRegions[2][2] - 28 << 1);
				graphics.setClip(0, 0, 320, 240);
			}
		}

		drawRegion(graphics, uiSheet, GameData.uiRegions[2][0], GameData.uiRegions[2][1], GameData.uiRegions[2][2], GameData.uiRegions[2][3],
				listPanelX, GameData.uiRegions[0][3] + 9);

		if (listPanelMark != -1)
		{
			drawRegion(graphics, uiSheet, GameData.uiRegions[15 + listPanelMark][0], GameData.uiRegions[15 + listPanelMark][1],
					GameData.uiRegions[15 + listPanelMark][2], GameData.uiRegions[15 + listPanelMark][3], listPanelX + GameData.uiOffsets[5][0],
					GameData.uiRegions[0][3] + GameData.uiOffsets[5][1] - GameData.uiRegions[15 + listPanelMark][3] / 2 + 9);
		}

		if (showArrows)
		{
			drawRegion(graphics, uiSheet, GameData.uiRegions[4][0], GameData.uiRegions[4][1], GameData.uiRegions[4][2], GameData.uiRegions[4][3],
					(320 - GameData.uiRegions[0][2] >> 1) + GameData.uiOffsets[0][0], classPanelY + GameData.uiOffsets[0][1]);
			drawRegion(graphics, uiSheet, GameData.uiRegions[4][0], GameData.uiRegions[4][1], GameData.uiRegions[4][2], GameData.uiRegions[4][3],
					(320 - GameData.uiRegions[0][2] >> 1) + GameData.uiOffsets[1][0], classPanelY + GameData.uiOffsets[1][1], 2);
		}

		if (bonusKind == 0)
		{
			drawRegion(graphics, uiSheet, GameData.uiRegions[12][0], GameData.uiRegions[12][1], GameData.uiRegions[12][2], GameData.uiRegions[12][3],
					previewX + GameData.uiRegions[8 + arrowFrame % 4][2], 210 - GameData.uiRegions[12][3] + 9);
			int side = 0;
			// arrowFrame 0..3 draws with side 0, and 4 and above with side 1. The frame region is
			// picked by arrowFrame % 4.
			if (arrowFrame / 4 > 0)
				side = 1;
			drawRegion(graphics, uiSheet, GameData.uiRegions[8 + arrowFrame % 4][0], GameData.uiRegions[8 + arrowFrame % 4][1],
					GameData.uiRegions[8 + arrowFrame % 4][2], GameData.uiRegions[8 + arrowFrame % 4][3],
					previewX, 210 - GameData.uiRegions[8 + arrowFrame % 4][3] / 2, side);

			graphics.setClip(previewX + GameData.uiOffsets[8][0], 210 - previewClipHeight / 2, classCarImages[0].getWidth(), previewClipHeight);
			// classCarImages holds six entries, so class 6 shows image 0. It takes its stats from
			// class 0 as well.
			drawImage(graphics, classCarImages[animIndex == 6 ? (byte) 0 : animIndex], previewX + GameData.uiOffsets[8][0],
					210 - classCarImages[0].getHeight() / 2);
			graphics.setClip(0, 0, 320, 240);
			drawImage(graphics, classBannerImages[animIndex], 5, bannerY);
			drawRegion(graphics, uiSheet, GameData.uiRegions[13][0], GameData.uiRegions[13][1], GameData.uiRegions[13][2], GameData.uiRegions[13][3],
					72, bannerY + classBannerImages[animIndex].getHeight() - GameData.uiRegions[13][3]);
			drawTiles(graphics, animIndex, 90, bannerY + classBannerImages[animIndex].getHeight() - GameData.uiRegions[13][3] + 3, 0);
		}

		// Car pictures appear only in the list and options stages.
		if (bmC != null && bmC[carID] != null && bonusKind != 0)
		{
			drawImage(graphics, bmC[carID], carImageX, GameData.uiRegions[0][3]);
		}

		if (bonusKind == 2)
		{
			// race options dialog: laps and opponent
			drawRegion(graphics, dialogSheet, GameData.dialogRegions[0][0], GameData.dialogRegions[0][1], GameData.dialogRegions[0][2],
					GameData.dialogRegions[0][3], 320 - GameData.dialogRegions[0][2] >> 1, (240 - dialogPanel.getHeight() >> 1) - 30);
			// The extra row covers any remainder of the division. For example, a panel height of
			// 120, a top height of 50 and a middle height of 16 give (120 - 20) / 16 + 1 = 7 rows.
			int rows = (dialogPanel.getHeight() - (GameData.dialogRegions[0][3] - 30)) / GameData.dialogRegions[1][3] + 1;
			for (int j = 0; j < rows; j++)
			{
				drawRegion(graphics, dialogSheet, GameData.dialogRegions[1][0], GameData.dialogRegions[1][1], GameData.dialogRegions[1][2],
						GameData.dialogRegions[1][3], 320 - GameData.dialogRegions[1][2] >> 1,
						(240 - dialogPanel.getHeight() >> 1) - 30 + GameData.dialogRegions[0][3] + j * GameData.dialogRegions[1][3]);
			}
			drawRegion(graphics, dialogSheet, GameData.dialogRegions[2][0], GameData.dialogRegions[2][1], GameData.dialogRegions[2][2],
					GameData.dialogRegions[2][3], 320 - GameData.dialogRegions[2][2] >> 1, 240 + dialogPanel.getHeight() >> 1);
			drawImage(graphics, dialogPanel, 320 - dialogPanel.getWidth() >> 1, 240 - dialogPanel.getHeight() >> 1);
			drawNumber(graphics, (320 - dialogPanel.getWidth() >> 1) + 91, (240 - dialogPanel.getHeight() >> 1) + 6, laps);
			drawRegion(graphics, aiLevelSheet, GameData.aiLevelRegions[aiID][0], GameData.aiLevelRegions[aiID][1],
					GameData.aiLevelRegions[aiID][2], GameData.aiLevelRegions[aiID][3],
					(320 - dialogPanel.getWidth() >> 1) + 69, (240 - dialogPanel.getHeight() >> 1) + 32);
			drawImage(graphics, aiImages[aiID], (320 - dialogPanel.getWidth() >> 1) + 12, (240 - dialogPanel.getHeight() >> 1) + 65);
			// Option 0 is laps and option 1 is the opponent, with rows 28 pixels apart.
			drawImage(graphics, optionCursor, (320 - dialogPanel.getWidth() >> 1) + 54, (240 - dialogPanel.getHeight() >> 1) + 1 + option * 28);
		}
	}

	// Car selection: class (bonusKind 0), car list (1), race options (2)
	private void updateCarScreen()
	{
		if (this.titleText != GameData.titleLabel)
		{
			this.titleText = GameData.titleLabel;
		}
		if (this.descText != GameData.descLabel)
		{
			this.descText = GameData.descLabel;
		}
		if ((keyFlags & 0x0100) == 0x0100 || (keyFlags & 0x0010) == 0x0010)
		{
			if (bonusKind == 0)
			{
				bmC = null;
				this.carID = 0;
				listTop = 0;

				if (bmC == null)
				{
					bmCID = null;
					int count = 0;
					for (int i = 0; i < cartNu; i++)
					{
						// The counting loop and the filling loop below must pick the same cars, or
						// the arrays sized here will be too short or leave empty slots. When
						// finalID equals animIndex, every car in bmCIDOrig is taken.
						if (findCarSlot(bmCIDOrig[i]) == animIndex || finalID == animIndex)
						{
							count++;
						}
					}

					bmC = new Image[count];
					bmCID = new byte[count];

					int popID = 0;
					for (int i = 0; i < cartNu; i++)
					{
						if (findCarSlot(bmCIDOrig[i]) == animIndex)
						{
							bmC[popID] = loadImage("/res/car/" + bmCIDOrig[i] + ".png");
							bmCID[popID] = bmCIDOrig[i];
							popID++;
						}
						else if (finalID == animIndex)
						{
							bmC[popID] = loadImage("/res/car/" + bmCIDOrig[i] + ".png");
							bmCID[popID] = bmCIDOrig[i];
							popID++;
						}
					}
				}

				laps = 0;
				aiID = 0;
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
				enterScreen(GameData.raceScreen);
			}
		}
		else if ((keyFlags & 0x0200) == 0x0200)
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
				enterScreen(GameData.backScreen);
			}
		}
		else if ((keyFlags & 0x0004) == 0x0004)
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
				if (option == 0)
				{
					laps--;
					// laps wraps over 1..7, and aiID over 0..5 to match the six aiImages.
					if (laps < 1)
						laps = 7;
				}
				else
				{
					aiID--;
					if (aiID < 0)
						aiID = 5;
				}
			}
		}
		else if ((keyFlags & 0x0001) == 0x0001)
		{
			if (bonusKind == 1)
			{
				byte beforeCarID = this.carID;
				this.carID--;
				if (this.carID < 0)
				{
					this.carID = (byte) (bmC.length - 1);
					// Wrapping to the last car scrolls the list so that it fills the window. For
					// example, 5 cars with startLight 3 give listTop 2, showing entries 2..4.
					listTop = (byte) (bmC.length - startLight > 0 ? bmC.length - startLight : 0);
				}
				// This keeps the cursor inside the visible window.
				if (this.carID < listTop)
					listTop--;

				if (beforeCarID != this.carID)
				{
					addFlags((short) 0x0010);
				}
				// Stats are looked up by the car's position in bmCIDOrig, not by its position in
				// the filtered list.
				for (int i = 0; i < bmCIDOrig.length; i++)
				{
					if (bmCID[this.carID] == bmCIDOrig[i])
					{
						applyCarStats(i);
					}
				}
			}
			else
			{
				// Outside the car list, up and down toggle option between 0 and 1.
				option++;
				option %= 2;
			}
		}
		else if ((keyFlags & 0x0008) == 0x0008)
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
				if (option == 0)
				{
					laps++;
					if (laps > 7)
						laps = 1;
				}
				else
				{
					aiID++;
					if (aiID > 5)
						aiID = 0;
				}
			}
		}
		else if ((keyFlags & 0x0002) == 0x0002)
		{
			if (bonusKind == 1)
			{
				byte beforeCarID = this.carID;
				this.carID++;
				if (this.carID == bmC.length)
				{
					this.carID = 0;
					listTop = 0;
				}

				// The window scrolls down once the cursor passes its last visible row.
				if (this.carID - listTop >= startLight)
				{
					listTop++;
				}
				if (beforeCarID != this.carID)
				{
					addFlags((short) 0x0010);
				}

				for (int i = 0; i < bmCIDOrig.length; i++)
				{
					if (bmCID[this.carID] == bmCIDOrig[i])
					{
						applyCarStats(i);
					}
				}
			}
			else
			{
				option++;
				option %= 2;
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
		keyFlags = 0;
	}
}
