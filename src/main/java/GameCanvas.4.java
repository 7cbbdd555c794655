import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every layout below assumes a fixed 320x240 screen; the full-screen clip is restored as
 * setClip(0, 0, 320, 240).
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    public Scene map = null;
    private Cursor hud = null;
    private Input battle = null;
    private boolean running = false;
    private boolean exitRequested = false;
    private Image borderImage = null;
    private Image[] numberImages = new Image[13];
    private Image[] carImages = null;
    private Image[] barImages = new Image[3];
    private Image panelImage = null;
    private Image iconSheet = null;
    private Image rectImage = null;
    private Image tileImage = null;
    private Image[] checkImages = new Image[2];
    private Graphics graphics = null;
    private short[][][] effectClips = new short[6][][];
    private int inputFlags = 0;
    private boolean busy = false;
    private short[] offsets = new short[2];
    private int animFlags = 0;
    private boolean firstFrame = true;
    private byte costs = 0;
    private int costStep = 0;
    private short dialogX = 0;
    private short bonusA = 0;
    private boolean crashed = false;
    private boolean[] laneBlocked = null;
    private int carCount = 0;
    private byte[] carIds = null;
    private byte[][] carEquipment = null;
    private int bonus = 0;
    private byte cellSizeOdd = 0;
    private byte armor = 0;
    private short energy = 0;
    private boolean draining = false;
    private byte cellSize = 16;
    private byte hoverIndex = -1;
    private byte selectedIndex = -1;
    private byte baseBarWidth = 0;
    private byte barWidth = 0;
    private int roadEdgeX = 0;
    private byte carSkin = 0;
    private byte cursorX = 0;
    private byte barBase = 0;
    private byte rowCount = 0;
    private byte animStepE = -1;
    private byte[] carOrder = null;
    private byte cardCursor = 0;
    private byte listLimit = 0;
    private byte listPos = 0;
    private short bonus2 = 0;
    private short horizonY = 160;
    private byte pushStep = -1;
    private byte itemCount = 0;
    private boolean blocked = false;
    private byte finishPlace = -1;
    private short cooldown2 = 0;
    private boolean musicPlaying = false;
    private String titleText = null;
    private String descText = null;
    public static byte activeCar = -1;
    private byte lastSwipe = -1;
    private byte leftIndex = -1;
    private byte panelStep = -1;
    private byte exitIndex = -1;
    private byte keyRightCode = -1;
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

    // Clears the given animation flag and resets the state that belongs to it.
    private void resetFlag(short s) {
        if ((animFlags & s) == s) {
            // XOR runs only after the check, so a flag that is not set is never turned on here.
            // The matching state is reset either way.
            animFlags ^= s;
        }
        switch (s) {
            case 1:
                lastSwipe = 0;
                return;
            case 2:
                // Starts the logo half its width off the left edge. For example, a width of 100
                // gives -50.
                logoX = (short) (-Assets.menuRects[0][3] >> 1);
                flipped = false;
                logoY = Assets.menuRects[5][3];
                leftIndex = 0;
                return;
            case 4:
                // Puts the panel exactly its own width off the left edge, and the side panel at x
                // 320, just past the right edge.
                panelX = (short) -Assets.menuRects[1][2];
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
                bonus2 = (short) -Assets.panelRects[16][3];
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

    private void paintFrame() {
        graphics.setColor(1514012);
        graphics.fillRect(3, 158, 314, 80);
        // One extra tile covers the remainder. For example, a tile width of 20 gives 314 / 20 + 1
        // = 16 tiles = 320 px, so the edge reaches the far side.
        byte b1 = (byte) (314 / Assets.frameRects[1][2] + 1);
        // Side edges tile down a 90 px span, with one extra tile for the same reason.
        byte b2 = (byte) (90 / Assets.frameRects[3][3] + 1);
        for (int i = 0; i < b1; i++) {
            drawRegion(graphics, rectImage, Assets.frameRects[1][0], Assets.frameRects[1][1], Assets.frameRects[1][2], Assets.frameRects[1][3], Assets.frameRects[0][0] + i * Assets.frameRects[1][2], 150);
            drawRegion(graphics, rectImage, Assets.frameRects[5][0], Assets.frameRects[5][1], Assets.frameRects[5][2], Assets.frameRects[5][3], Assets.frameRects[0][0] + i * Assets.frameRects[1][2], 240 - Assets.frameRects[5][3]);
        }
        for (int i = 0; i < b2; i++) {
            drawRegion(graphics, rectImage, Assets.frameRects[3][0], Assets.frameRects[3][1], Assets.frameRects[3][2], Assets.frameRects[3][3], 0, 150 + Assets.frameRects[0][3] + i * Assets.frameRects[3][3]);
            drawRegion(graphics, rectImage, Assets.frameRects[7][0], Assets.frameRects[7][1], Assets.frameRects[7][2], Assets.frameRects[7][3], 320 - Assets.frameRects[7][2],
                    150 + Assets.frameRects[0][3] + i * Assets.frameRects[3][3]);
        }
        // Corners are drawn after the tiled edges so they sit on top of the edge tiles they
        // overlap.
        drawRegion(graphics, rectImage, Assets.frameRects[0][0], Assets.frameRects[0][1], Assets.frameRects[0][2], Assets.frameRects[0][3], 0, 150);
        drawRegion(graphics, rectImage, Assets.frameRects[4][0], Assets.frameRects[4][1], Assets.frameRects[4][2], Assets.frameRects[4][3], 0, 240 - Assets.frameRects[4][3]);
        drawRegion(graphics, rectImage, Assets.frameRects[2][0], Assets.frameRects[2][1], Assets.frameRects[2][2], Assets.frameRects[0][3], 320 - Assets.frameRects[2][2], 150);
        drawRegion(graphics, rectImage, Assets.frameRects[6][0], Assets.frameRects[6][1], Assets.frameRects[6][2], Assets.frameRects[6][3], 320 - Assets.frameRects[6][2], 240 - Assets.frameRects[6][3]);
        byte a1;
        // A new pick is taken only while not blocked and only when it differs from the current
        // one. Once a slide starts, blocked stays set until cleared elsewhere.
        if (!blocked && (a1 = battle.pickIndex(graphics, 10, 160, 300, 80, finishPlace)) != -1 && a1 != finishPlace) {
            // Picks 7 and 13 are recorded but start no slide and are never drawn.
            if (a1 != 7 && a1 != 13) {
                blocked = true;
                // Each slide switches side. cooldown2 starts at minus the image width, fully off
                // screen.
                musicPlaying = !musicPlaying;
                cooldown2 = (short) -numberImages[a1].getWidth();
            }
            finishPlace = (byte) a1;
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

    private void paintShop() {
        int i = 320 / Assets.menuRects[3][2] + 1;
        for (int i1 = 0; i1 < i; i1++) {
            drawImage(graphics, tileImage, i1 * tileImage.getWidth(), 0);
        }
        drawRegion(graphics, borderImage, Assets.menuRects[1][0], Assets.menuRects[1][1], Assets.menuRects[1][2], Assets.menuRects[1][3], panelX, 5);
        if (hitA != -1) {
            drawRegion(graphics, borderImage, Assets.menuRects[19 + hitA][0], Assets.menuRects[19 + hitA][1], Assets.menuRects[19 + hitA][2], Assets.menuRects[19 + hitA][3], panelX + Assets.menuOffsets[2 + hitA][0],
                    5 + Assets.menuOffsets[2 + hitA][1]);
        }
        for (int i1 = 0; i1 < Assets.barRows.length; i1++) {
            // Each bar image is clipped to slotWidths[i1], so only that much of the full bar
            // shows.
            graphics.setClip(panelX + 27, 5 + Assets.barRows[i1], slotWidths[i1], barImages[0].getHeight());
            drawImage(graphics, barImages[0], panelX + 27, 5 + Assets.barRows[i1]);
        }
        graphics.setClip(0, 0, 320, 240);
        int i1 = 0;
        drawRegion(graphics, borderImage, Assets.menuRects[2][0], Assets.menuRects[2][1], Assets.menuRects[2][2], Assets.menuRects[2][3], panelY, 14);
        if (focusIndex != -1) {
            drawRegion(graphics, borderImage, Assets.menuRects[15 + focusIndex][0], Assets.menuRects[15 + focusIndex][1], Assets.menuRects[15 + focusIndex][2], Assets.menuRects[15 + focusIndex][3], panelY + Assets.menuOffsets[5][0],
                    5 + Assets.menuOffsets[5][1] - Assets.menuRects[15 + focusIndex][3] / 2 + 9);
        }
        drawImage(graphics, carImages[cardCursor], iconX, 5);
        // Since minus binds tighter than >>, this is (320 - width) / 2, which centres the panel. A
        // width of 250 gives 35.
        drawRegion(graphics, panelImage, Assets.panelRects[0][0], Assets.panelRects[0][1], Assets.panelRects[0][2], Assets.panelRects[0][3], 320 - Assets.panelRects[0][2] >> 1, 10 + Assets.menuRects[1][3]);
        for (int i2 = 0; i2 < rowCount; i2++) {
            drawRegion(graphics, panelImage, Assets.panelRects[1][0], Assets.panelRects[1][1], Assets.panelRects[1][2], Assets.panelRects[1][3], 320 - Assets.panelRects[0][2] >> 1,
                    i2 * Assets.panelRects[1][3] + 10 + Assets.menuRects[1][3] + Assets.panelRects[0][3]);
        }
        // rowCount grows toward barBase while the panel opens. The footer follows the last row
        // until it is fully open, then it is pinned at y = 230 minus its height.
        if (rowCount == barBase) {
            drawRegion(graphics, panelImage, Assets.panelRects[2][0], Assets.panelRects[2][1], Assets.panelRects[2][2], Assets.panelRects[2][3], 320 - Assets.panelRects[0][2] >> 1, 230 - Assets.panelRects[2][3]);
        } else {
            drawRegion(graphics, panelImage, Assets.panelRects[2][0], Assets.panelRects[2][1], Assets.panelRects[2][2], Assets.panelRects[2][3], 320 - Assets.panelRects[0][2] >> 1,
                    10 + Assets.menuRects[1][3] + Assets.panelRects[0][3] + rowCount * Assets.panelRects[1][3]);
        }
        if (rowCount == barBase) {
            // Horizontal and vertical insets of the list area inside the panel.
            int[] is = {35, 23};
            // Number of header tiles needed to span the inner width (panel width minus both
            // insets), plus one for the remainder.
            int i2 = (Assets.panelRects[0][2] - (is[0] << 1)) / Assets.panelRects[5][2] + 1;
            // Rows are spaced one pixel apart, hence height + 1.
            int i3 = (188 - (10 + Assets.menuRects[1][3] + is[1])) / (Assets.panelRects[4][3] + 1);
            // The inner width split into thirds gives the column positions. For example, 250 - 70
            // = 180 gives steps of 60 px.
            int i4 = (Assets.panelRects[0][2] - (is[0] << 1)) / 3;
            graphics.setClip((320 - Assets.panelRects[0][2] >> 1) + is[0], 10 + Assets.menuRects[1][3] + is[1], Assets.panelRects[0][2] - (is[0] << 1), Assets.panelRects[5][3]);
            for (int i5 = 0; i5 < i2; i5++) {
                drawRegion(graphics, panelImage, Assets.panelRects[5][0], Assets.panelRects[5][1], Assets.panelRects[5][2], Assets.panelRects[5][3],
                        (320 - Assets.panelRects[0][2] >> 1) + is[0] + i5 * Assets.panelRects[5][2], 10 + Assets.menuRects[1][3] + is[1]);
            }
            drawRegion(graphics, iconSheet, Assets.iconRects[0][0], Assets.iconRects[0][1], Assets.iconRects[0][2], Assets.iconRects[0][3], (320 - Assets.panelRects[0][2] >> 1) + is[0],
                    10 + Assets.menuRects[1][3] + is[1] + (Assets.panelRects[5][3] - Assets.iconRects[0][3] >> 1));
            drawRegion(graphics, iconSheet, Assets.iconRects[10][0], Assets.iconRects[10][1], Assets.iconRects[10][2], Assets.iconRects[10][3], (320 - Assets.panelRects[0][2] >> 1) + is[0] + (i4 << 1),
                    10 + Assets.menuRects[1][3] + is[1] + (Assets.panelRects[5][3] - Assets.iconRects[0][3] >> 1));
            drawRegion(graphics, iconSheet, Assets.iconRects[2][0], Assets.iconRects[2][1], Assets.iconRects[2][2], Assets.iconRects[2][3], (320 - Assets.panelRects[0][2] >> 1) + is[0] + i4 + 20,
                    10 + Assets.menuRects[1][3] + is[1] + (Assets.panelRects[5][3] - Assets.iconRects[0][3] >> 1));
            // This clip stops the row tiles at y 218 so they do not run into the footer.
            graphics.setClip((320 - Assets.panelRects[0][2] >> 1) + is[0], 10 + Assets.menuRects[1][3] + is[1], Assets.panelRects[0][2] - (is[0] << 1),
                    218 - (10 + Assets.menuRects[1][3] + is[1]));
            for (int i5 = 0; i5 < i2; i5++) {
                for (int i6 = 0; i6 < i3; i6++) {
                    drawRegion(graphics, panelImage, Assets.panelRects[4][0], Assets.panelRects[4][1], Assets.panelRects[4][2], Assets.panelRects[4][3],
                            (320 - Assets.panelRects[0][2] >> 1) + is[0] + i5 * Assets.panelRects[5][2],
                            12 + Assets.menuRects[1][3] + is[1] + Assets.panelRects[5][3] + i6 * (Assets.panelRects[4][3] + 1));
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
                    graphics.fillRect((320 - Assets.panelRects[0][2] >> 1) + is[0] + 1,
                            12 + Assets.menuRects[1][3] + is[1] + Assets.panelRects[5][3] + (row - listPos) * (Assets.panelRects[4][3] + 1) + 1,
                            Assets.panelRects[0][2] - (is[0] << 1) - 2, Assets.panelRects[4][3] - 2);
                    graphics.setColor(2503739);
                    graphics.drawRect((320 - Assets.panelRects[0][2] >> 1) + is[0],
                            12 + Assets.menuRects[1][3] + is[1] + Assets.panelRects[5][3] + (row - listPos) * (Assets.panelRects[4][3] + 1),
                            Assets.panelRects[0][2] - (is[0] << 1) - 1, Assets.panelRects[4][3]);
                }
                drawTiles(graphics, carOrder[row] + 7, (320 - Assets.panelRects[0][2] >> 1) + is[0],
                        12 + Assets.menuRects[1][3] + is[1] + Assets.panelRects[5][3] + (row - listPos) * (Assets.panelRects[4][3] + 1), 2);
                // A car marked in laneBlocked shows the check image instead of its price.
                if (laneBlocked[carOrder[row]]) {
                    drawImage(graphics, checkImages[1], 160 - checkImages[1].getWidth() / 2 - 20,
                            12 + Assets.menuRects[1][3] + is[1] + Assets.panelRects[5][3] + (row - listPos) * (Assets.panelRects[4][3] + 1)
                            + (Assets.panelRects[4][3] - checkImages[1].getHeight() >> 1));
                } else {
                    drawNumberLarge(graphics, (320 - Assets.panelRects[0][2] >> 1) + is[0] + (i4 << 1) - 10,
                            12 + Assets.menuRects[1][3] + is[1] + Assets.panelRects[5][3] + (row - listPos) * (Assets.panelRects[4][3] + 1)
                            + (Assets.panelRects[4][3] - 13 >> 1), Assets.carPrices[carOrder[row]]);
                }
                drawTiles(graphics, findCarSlot(carOrder[row] + 1), (320 - Assets.panelRects[0][2] >> 1) + is[0] + (i4 << 1) + 10,
                        12 + Assets.menuRects[1][3] + is[1] + Assets.panelRects[5][3] + (row - listPos) * (Assets.panelRects[4][3] + 1), 2);
            }
            drawNumberLarge(graphics, 320 - (320 - Assets.panelRects[0][2] >> 1) - is[0] - 10, 210, bonus);
        }
    }

    private void handleInput2() {
        if (titleText != Assets.titleLabel) {
            titleText = Assets.titleLabel;
        }
        if (descText != Assets.currentDescription) {
            descText = Assets.descriptionLabel;
        }
        refreshLists();
        // Bits 0x100 and 0x10 both act as confirm. 0x200 leaves for the menu, bit 1 moves up and
        // bit 2 moves down.
        if ((inputFlags & 0x100) != 256 && (inputFlags & 0x10) != 16) {
            if ((inputFlags & 0x200) == 512) {
                enterScreen(Assets.menuScreen);
            } else if ((inputFlags & 1) == 1) {
                byte dl = cardCursor;
                cardCursor--;
                // The cursor clamps at the first entry instead of wrapping.
                if (cardCursor < 0) {
                    cardCursor = 0;
                }
                if (dl != cardCursor) {
                    // The animation flag is raised only when the cursor actually moved, so presses
                    // at either end do nothing visible.
                    addFlags((short) 4);
                }
            } else if ((inputFlags & 2) == 2) {
                byte dl = cardCursor;
                cardCursor++;
                if (cardCursor >= carOrder.length) {
                    // The cursor clamps at the last entry.
                    cardCursor = (byte) (carOrder.length - 1);
                }
                // Scrolls the window down by one once the cursor passes its last visible row.
                if (cardCursor - listPos >= listLimit) {
                    listPos++;
                }
                if (dl != cardCursor) {
                    addFlags((short) 4);
                }
            }
        } else if (laneBlocked[carOrder[cardCursor]]) {
            setScreen(15, Assets.msgAlreadyOwned);
        } else if (spendMoney(-Assets.carPrices[carOrder[cardCursor]])) {
            spendMoney(Assets.carPrices[carOrder[cardCursor]]);
            setScreen(22, Assets.msgPurchased);
        } else {
            setScreen(15, Assets.msgNoMoney);
        }
        // The stat bar targets are reloaded from the car under the cursor on every call, so the
        // bars always follow the selection.
        for (int i = 0; i < barTarget.length; i++) {
            barTarget[i] = Assets.carStats[carOrder[cardCursor]][i];
        }
        // Clearing the flags makes each key press take effect once.
        inputFlags = 0;
    }

    // Adds a car id unless it is already known; its equipment row starts empty (-1).
    public final void addEntry(byte b1) {
        Object o = null;
        Object o1 = null;
        // A duplicate id returns here and leaves both arrays unchanged.
        for (int i = 0; i < carIds.length; i++) {
            if (carIds[i] == b1) {
                return;
            }
        }
        // Both arrays grow by exactly one entry per new id.
        carCount++;
        byte[][] bs = new byte[carCount][7];
        System.arraycopy(carEquipment, 0, bs, 0, carEquipment.length);
        for (int i = 0; i < carEquipment.length; i++) {
            System.arraycopy(carEquipment[i], 0, bs[i], 0, carEquipment[i].length);
        }
        // The added row starts with all seven slots at -1, meaning empty.
        for (int i = 0; i < 7; i++) {
            bs[carEquipment.length][i] = -1;
        }
        carEquipment = bs;
        byte[] bs1 = new byte[carCount];
        System.arraycopy(carIds, 0, bs1, 0, carIds.length);
        bs1[carCount - 1] = b1;
        carIds = bs1;
    }
}
