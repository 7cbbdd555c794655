import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing assumes a 320x240 screen: clips are reset to that size, and HUD positions are measured
 * from the right and bottom edges of that area.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener 
{
    private CarMidlet midlet = null;
    public Track map = null;
    private Car[] cars = null;
    private Hud hud = null;
    private GameState state = null;
    private Display display = null;
    private boolean firstRun = true;
    private Font font = null;
    private Thread thread = null;
    private Image screenImage = null;
    private Image overlayImage = null;
    private Image bgImage = null;
    private Image buttonImage = null;
    private Image arrowImage4 = null;
    private Image cursorImage = null;
    private Image lapDigitsImage = null;
    private Image[] frameImages = new Image[6];
    private Image panelImage = null;
    private Image badImage = null;
    private Image barSheet = null;
    private Image heart = null;
    private Image aimImage = null;
    private Image carImage = null;
    private Image effectImage2 = null;
    private Image[] bonusImages = null;
    private Image markerImage = null;
    private Image gaugeBarImage = null;
    private Image imgNitro = null;
    private Image flashImage = null;
    private Image progressImage = null;
    private Image[] iconImages = new Image[3];
    private Image actorImage = null;
    private Image auraImage = null;
    private Image caredgeImage = null;
    private Image carswerveImage = null;
    private Image arrowImage = null;
    private Image brakeImage = null;
    private Image carfountImage = null;
    private Graphics graphics = null;
    private boolean loaded = false;
    private byte selectedItem = -1;
    private byte[][] tileData = null;
    private byte[][][][] animData = new byte[6][][][];
    private int dirtyFlags = 0;
    private int screenId = 0;
    private byte mode = 0;
    private byte activeIndex = 0;
    private byte carType = 0;
    private short bestTime = 0;
    private short listX = 0;
    private byte[] raceOrder = null;
    private int[] highScores = null;
    private int animTick = 0;
    private byte blinkTick = 0;
    private short bonusB = 0;
    private byte bonusCount = 0;
    private byte barFrame = 0;
    private byte[] fxIndexA = new byte[12];
    private byte[] fxIndexB = new byte[4];
    /**
     * Aim cursor position as x, y; it moves only when the target has moved more than 7 px away on
     * either axis.
     */
    private short[] cursorPos = new short[2];
    private long startTime = 0L;
    private int counter = 0;
    private int bonus = 0;
    private boolean[] keyStates = new boolean[8];
    private boolean[] optionFlags = new boolean[4];
    private byte animFrame = 0;
    private boolean anyOverflow = false;
    private byte chosenStage = -1;
    public byte[] stats = new byte[4];
    private boolean bonusFlag = false;
    /**
     * Shared between instances; -1 hides the centered indicator, and any other value is a 1-based
     * index into the countdown frames.
     */
    public static byte activeCar = -1;
    private byte offsetTop = 0;
    private byte blinkPhase2 = 0;
    private long lastInputMs = 0L;
    public byte mode2 = 0;
    private byte cursorIndex = -1;

    /**
     * Each entry is a flat list of (name index, value) pairs, joined as name, value and a space.
     * For example, pairs {0, 5, 2, 3} give "<name0>5 <name2>3 ". An empty entry gives "", and an
     * odd-length entry throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private static String formatEntry(int group, int index) {
        String result = "";
        for (int i = 0; i < Layout.statEntries[group][index].length; i += 2) {
            result = new StringBuffer().append(result).append(Layout.statNames[Layout.statEntries[group][index][i]]).append(Layout.statEntries[group][index][i + 1]).append(" ").toString();
        }
        return result;
    }

    /**
     * Draws nothing while no track is loaded. The scene and HUD are drawn only while dirty bit 2
     * is clear, and while bit 4 is clear or screen 21 is showing.
     */
    private void paintHud() {
        if (this.map == null) {
            return;
        }
        this.map.drawBackground(this.graphics, 160, 240, (this.dirtyFlags & 2) != 2);
        int row = 0;
        int playerListed = 0;
        if ((this.dirtyFlags & 2) != 2 && ((this.dirtyFlags & 4) != 4 || this.screenId == 21)) {
            // road rows are drawn from the horizon towards the viewer
            for (int i = 19; i >= 0; i--) {
                // Row i maps to a track segment shifted by the track's scroll offset, so the same
                // row shows different segments as the track advances.
                int k = this.map.segmentAt(i + this.map.offset);
                for (int i2 = 0; i2 < this.cars.length; i2++) {
                    if (this.cars[i2].segment == k) {
                        // The car's lane offset is scaled by this row's road width, so the same
                        // offset spreads wider on nearer rows.
                        int i3 = this.map.widthAt(i) * this.cars[i2].getLaneOffset() / Track.roadScale;
                        // The player car stays at center x 160, and the other cars are shifted by
                        // the player's lane offset, which keeps the view centered on the player.
                        if (i2 == 0) {
                            this.cars[i2].draw(this.graphics, 160, 240 - this.map.points[i][1] - this.offsetTop - this.blinkPhase2, 0, getCarImage(this.cars[i2].model), this.carImage, this.actorImage, this.auraImage, this.caredgeImage, this.carswerveImage, this.arrowImage, this.brakeImage, this.aimImage, null);
                        } else {
                            this.cars[i2].draw(this.graphics, 160 + this.map.points[i][0] + i3 - this.cars[0].getLaneOffset(), 240 - this.map.points[i][1], i, getCarImage(this.cars[i2].model), this.carImage, null, null, null, null, null, null, null, this.carfountImage);
                        }
                    }
                    if (i2 == this.cursorIndex) {
                        // Small moves are ignored so the cursor does not jitter; a jump of 8 px or
                        // more snaps it to the target. It is drawn centered on the stored
                        // position.
                        if (abs(this.cursorPos[0] - this.cars[i2].screenX) > 7 || abs(this.cursorPos[1] - this.cars[i2].screenY) > 7) {
                            this.cursorPos[0] = this.cars[i2].screenX;
                            this.cursorPos[1] = this.cars[i2].screenY;
                        }
                        drawRegion(this.graphics, this.aimImage, Layout.aimFrames[this.activeIndex][0], Layout.aimFrames[this.activeIndex][1], Layout.aimFrames[this.activeIndex][2], Layout.aimFrames[this.activeIndex][3], this.cursorPos[0] - Layout.aimFrames[this.activeIndex][2] / 2, this.cursorPos[1] - Layout.aimFrames[this.activeIndex][3] / 2);
                    }
                }
                // Objects and markers are drawn after this row's cars, so they overlap cars on the
                // same row but are covered by nearer rows.
                this.map.drawSegmentObjects(this.graphics, 160, 240, k, i, this.badImage);
                this.map.drawSegmentMarker(this.graphics, 160, 240, this.cars[0].getLap(), k, i, this.markerImage);
            }
            this.map.drawForeground(this.graphics, 160, 240);
            // The label's y is shifted by the height difference, so its bottom lines up with the
            // lap digits drawn at y 5.
            drawRegion(this.graphics, this.bgImage, Layout.hudFrames[7][0], Layout.hudFrames[7][1], Layout.hudFrames[7][2], Layout.hudFrames[7][3], 10, 5 + (Layout.lapFrames[0][3] - Layout.hudFrames[7][3]));
            int width2 = 10 + (Layout.hudFrames[7][2] + 3);
            byte lap;
            // Lap 0, before the start line is crossed, shows as 1, and laps past the last one show
            // as the lap count. lap - 1 indexes the digit frames, so lap must stay at least 1.
            if ((lap = this.cars[0].getLap() == 0 ? (byte) 1 : this.cars[0].getLap()) > Track.lapCount) {
                lap = Track.lapCount;
            }
            drawRegion(this.graphics, this.lapDigitsImage, Layout.lapFrames[lap - 1][0], Layout.lapFrames[lap - 1][1], Layout.lapFrames[lap - 1][2], Layout.lapFrames[lap - 1][3], width2, 5);
            int i4 = width2 + (Layout.lapFrames[lap - 1][2] + 3);
            drawRegion(this.graphics, this.lapDigitsImage, Layout.lapFrames[3][0], Layout.lapFrames[3][1], Layout.lapFrames[3][2], Layout.lapFrames[3][3], i4, 5 + (Layout.lapFrames[0][3] - Layout.lapFrames[3][3]));
            int i5 = i4 + (Layout.lapFrames[3][2] + 3);
            // Frame 3 is the separator, and frames from 3 + lapCount on are read as the total
            // laps.
            drawRegion(this.graphics, this.lapDigitsImage, Layout.lapFrames[3 + Track.lapCount][0], Layout.lapFrames[3 + Track.lapCount][1], Layout.lapFrames[3 + Track.lapCount][2], Layout.lapFrames[3 + Track.lapCount][3], i5, 5 + (Layout.lapFrames[0][3] - Layout.lapFrames[3 + Track.lapCount][3]));
            this.map.drawMinimap(this.graphics, 10, 20);
            for (int i6 = 1; i6 < this.cars.length; i6++) {
                this.map.drawMinimapCar(this.graphics, 10, 20, this.cars[i6].segment, false);
            }
            // The player's minimap marker is drawn last so that it sits on top of the others.
            this.map.drawMinimapCar(this.graphics, 10, 20, this.cars[0].segment, true);
            // race time in hundredths of a second, shown as mm:ss:hh (-1 draws the separator)
            int raceTime = this.cars[0].getRaceTime();
            drawRegion(this.graphics, this.bgImage, Layout.hudFrames[20][0], Layout.hudFrames[20][1], Layout.hudFrames[20][2], Layout.hudFrames[20][3], 320 - Layout.hudFrames[20][2] - Layout.hudFrames[21][2], 0);
            drawRegion(this.graphics, this.bgImage, Layout.hudFrames[21][0], Layout.hudFrames[21][1], Layout.hudFrames[21][2], Layout.hudFrames[21][3], 320 - Layout.hudFrames[21][2], 0);
            // Digits are drawn right to left, 7 px apart. For example, 12345 hundredths gives
            // 12345 / 6000 = 2 minutes, 345 / 100 = 3 seconds and 45 hundredths, shown as
            // 02:03:45.
            drawDigit(this.graphics, 310, 9, raceTime % 100 % 10);
            drawDigit(this.graphics, 303, 9, raceTime % 100 / 10);
            drawDigit(this.graphics, 296, 9, -1);
            drawDigit(this.graphics, 289, 9, raceTime % 6000 / 100 % 10);
            drawDigit(this.graphics, 282, 9, raceTime % 6000 / 100 / 10);
            drawDigit(this.graphics, 275, 9, -1);
            drawDigit(this.graphics, 268, 9, raceTime / 6000 % 10);
            drawDigit(this.graphics, 261, 9, raceTime / 6000 / 10);
            int i7 = 320 - Layout.hudFrames[20][2] - Layout.hudFrames[21][2] + 8;
            drawImage(this.graphics, this.bonusImages[0], i7, 0);
            i7 += 26;
            // Rank is 1-based, so rank 1 uses frame 0.
            drawRegion(this.graphics, this.arrowImage4, Layout.rankFrames[this.cars[0].rank - 1][0], Layout.rankFrames[this.cars[0].rank - 1][1], Layout.rankFrames[this.cars[0].rank - 1][2], Layout.rankFrames[this.cars[0].rank - 1][3], i7, 21 - Layout.rankFrames[this.cars[0].rank - 1][3]);
            int i9 = 320 - Layout.hudFrames[2][2];
            short i10 = Layout.hudFrames[20][3];
            drawRegion(this.graphics, this.bgImage, Layout.hudFrames[2][0], Layout.hudFrames[2][1], Layout.hudFrames[2][2], Layout.hudFrames[2][3], i9, i10);
            i9 += 75;
            int i13 = i10 + Layout.hudFrames[2][3];
            drawBonusValue(this.graphics, i9, i13 - 5 - this.buttonImage.getHeight(), this.bonus);
            i13 += 20;
            // Each goal line is right-aligned and drawn twice: a shadow, then the text 1 px right
            // and 1 px down. Goal column 5 uses -1 for "no goal", while the others use 0.
            if (this.mode2 == 2) {
                if (Layout.stageGoals[this.chosenStage][7] != 0) {
                    String str = Layout.goalTexts[6];
                    drawColoredString(str, this.graphics, Layout.shadowColor, 320 - this.font.stringWidth(str) - 3, i13);
                    drawColoredString(str, this.graphics, Layout.textColor, 320 - this.font.stringWidth(str) - 2, i13 + 1);
                    i13 += this.lineHeight + 4;
                }
                if (Layout.stageGoals[this.chosenStage][1] != 0) {
                    String stringBuffer = new StringBuffer().append(Layout.goalTexts[0]).append(Layout.stageGoals[this.chosenStage][1]).append(Layout.goalTexts[7]).toString();
                    drawColoredString(stringBuffer, this.graphics, Layout.shadowColor, 320 - this.font.stringWidth(stringBuffer) - 3, i13);
                    drawColoredString(stringBuffer, this.graphics, Layout.textColor, 320 - this.font.stringWidth(stringBuffer) - 2, i13 + 1);
                    i13 += this.lineHeight + 4;
                }
                if (Layout.stageGoals[this.chosenStage][9] != 0) {
                    String stringBuffer2 = new StringBuffer().append(Layout.goalTexts[1]).append(this.stats[0]).append(Layout.goalTexts[5]).append(Layout.stageGoals[this.chosenStage][9]).toString();
                    drawColoredString(stringBuffer2, this.graphics, Layout.shadowColor, 320 - this.font.stringWidth(stringBuffer2) - 3, i13);
                    drawColoredString(stringBuffer2, this.graphics, Layout.textColor, 320 - this.font.stringWidth(stringBuffer2) - 2, i13 + 1);
                    i13 += this.lineHeight + 4;
                }
                if (Layout.stageGoals[this.chosenStage][5] != -1) {
                    String stringBuffer3 = new StringBuffer().append(Layout.goalTexts[2]).append(this.stats[2]).append(Layout.goalTexts[5]).append(Layout.stageGoals[this.chosenStage][5]).toString();
                    drawColoredString(stringBuffer3, this.graphics, Layout.shadowColor, 320 - this.font.stringWidth(stringBuffer3) - 3, i13);
                    drawColoredString(stringBuffer3, this.graphics, Layout.textColor, 320 - this.font.stringWidth(stringBuffer3) - 2, i13 + 1);
                    i13 += this.lineHeight + 4;
                }
                if (Layout.stageGoals[this.chosenStage][6] != 0) {
                    String stringBuffer4 = new StringBuffer().append(Layout.goalTexts[3]).append(this.stats[1]).append(Layout.goalTexts[5]).append(Layout.stageGoals[this.chosenStage][6]).toString();
                    drawColoredString(stringBuffer4, this.graphics, Layout.shadowColor, 320 - this.font.stringWidth(stringBuffer4) - 3, i13);
                    drawColoredString(stringBuffer4, this.graphics, Layout.textColor, 320 - this.font.stringWidth(stringBuffer4) - 2, i13 + 1);
                    i13 += this.lineHeight + 4;
                }
                if (Layout.stageGoals[this.chosenStage][11] != 0) {
                    String stringBuffer5 = new StringBuffer().append(Layout.goalTexts[4]).append(this.stats[3]).append(Layout.goalTexts[5]).append(Layout.stageGoals[this.chosenStage][11]).toString();
                    drawColoredString(stringBuffer5, this.graphics, Layout.shadowColor, 320 - this.font.stringWidth(stringBuffer5) - 3, i13);
                    drawColoredString(stringBuffer5, this.graphics, Layout.textColor, 320 - this.font.stringWidth(stringBuffer5) - 2, i13 + 1);
                }
            }
            int i14 = 320 - Layout.hudFrames[8][2] - 25 - Layout.hudFrames[0][2] + 4;
            int i15 = 240 - Layout.hudFrames[0][3];
            drawRegion(this.graphics, this.bgImage, Layout.hudFrames[0][0], Layout.hudFrames[0][1], Layout.hudFrames[0][2], Layout.hudFrames[0][3], i14, i15);
            i14 += 5;
            i15 += 8;
            // The charge fill is clipped to a width scaled from the percentage. For example, an 80
            // px bar at 25% shows 20 px. At exactly 100, an animated 6 px strip chosen by barFrame
            // replaces the fill.
            int a2 = Layout.hudFrames[5][2] * this.hud.getCharge() / 100;
            if (this.hud.getCharge() == 100) {
                drawRegion(this.graphics, this.progressImage, 0, this.barFrame * 6, this.progressImage.getWidth(), 6, i14, i15);
            } else {
                this.graphics.setClip(i14, i15, a2, Layout.hudFrames[5][3]);
                drawRegion(this.graphics, this.bgImage, Layout.hudFrames[5][0], Layout.hudFrames[5][1], Layout.hudFrames[5][2], Layout.hudFrames[5][3], i14, i15);
                // The clip must be restored to the full screen, or everything drawn later would be
                // cut to the bar.
                this.graphics.setClip(0, 0, 320, 240);
            }
            int i18 = 320 - Layout.hudFrames[1][2];
            int i19 = 240 - Layout.hudFrames[8][3] - 20;
            drawRegion(this.graphics, this.bgImage, Layout.hudFrames[1][0], Layout.hudFrames[1][1], Layout.hudFrames[1][2], Layout.hudFrames[1][3], i18, i19);
            // -1 marks an empty item slot. The sheet has two columns of 8 icons: the right half
            // serves slot 0 and the left half serves slot 1. The second value picks a 7 px wide
            // frame in the heart strip.
            if (this.cars[0].items[0][0] != -1) {
                drawRegion(this.graphics, this.barSheet, this.barSheet.getWidth() >> 1, this.cars[0].items[0][0] * (this.barSheet.getHeight() / 8), this.barSheet.getWidth() >> 1, this.barSheet.getHeight() / 8, i18 + 3, i19 + 3);
                drawRegion(this.graphics, this.heart, this.cars[0].items[0][1] * 7, 0, 7, 10, i18 + 15, i19 + 15);
            }
            int i20 = 320 - Layout.hudFrames[8][2] - 25;
            i19 += 20;
            drawRegion(this.graphics, this.bgImage, Layout.hudFrames[8][0], Layout.hudFrames[8][1], Layout.hudFrames[8][2], Layout.hudFrames[8][3], i20, i19);
            if (this.cars[0].items[1][0] != -1) {
                drawRegion(this.graphics, this.barSheet, 0, this.cars[0].items[1][0] * (this.barSheet.getHeight() / 8), this.barSheet.getWidth() >> 1, this.barSheet.getHeight() / 8, i20 + 6, i19 + 6);
                drawRegion(this.graphics, this.heart, this.cars[0].items[1][1] * 7, 0, 7, 10, i20 + 20, i19 + 20);
            }
            int i23 = 240 - Layout.hudFrames[3][3];
            drawRegionTransformed(this.graphics, this.bgImage, Layout.hudFrames[3][0], Layout.hudFrames[3][1], Layout.hudFrames[3][2], Layout.hudFrames[3][3], 0, i23, 2);
            i23 += 29;
            // The nitro fill is clipped by percentage in the same way as the charge bar.
            int e = Layout.hudFrames[4][2] * this.cars[0].getNitroPercent() / 100;
            this.graphics.setClip(66, i23, e, Layout.hudFrames[4][3]);
            drawRegion(this.graphics, this.bgImage, Layout.hudFrames[4][0], Layout.hudFrames[4][1], Layout.hudFrames[4][2], Layout.hudFrames[4][3], 66, i23);
            this.graphics.setClip(0, 0, 320, 240);
            if (this.cars[0].getNitroPercent() == 100) {
                int i24 = 0;
                // When full, the overlay swaps sheet halves every 2 ticks and is drawn with
                // transform 1 only while animTick / 2 is 2.
                if (this.animTick / 2 == 2) {
                    i24 = 1;
                }
                drawRegionTransformed(this.graphics, this.gaugeBarImage, 0, this.animTick / 2 % 2 * (this.gaugeBarImage.getHeight() >> 1), this.gaugeBarImage.getWidth(), this.gaugeBarImage.getHeight() >> 1, 66, i23 - 1, i24);
            }
            i23 += 7;
            // This gives 0 to 10 speed bars, with speed above the maximum capped at 10. A maximum
            // speed of 0 throws ArithmeticException.
            int j = this.cars[0].speed * 10 / this.cars[0].getMaxSpeed();
            for (int i26 = 0; i26 < (j > 10 ? 10 : j); i26++) {
                // Each bar is centered on x 34, and all bars share a bottom edge.
                drawRegion(this.graphics, this.bgImage, Layout.hudFrames[i26 + 10][0], Layout.hudFrames[i26 + 10][1], Layout.hudFrames[i26 + 10][2], Layout.hudFrames[i26 + 10][3], 34 - (Layout.hudFrames[i26 + 10][2] >> 1), i23 - Layout.hudFrames[i26 + 10][3]);
            }
            drawSpeed(this.graphics, 46, 210, this.cars[0].speed);
            if (this.anyOverflow && this.animFrame > 2) {
                drawString(Layout.messages[1], 320 - this.font.stringWidth(Layout.messages[1]) >> 1, 210);
            }
            // blinkTick 2 hides the flash, and 0 or 1 picks the top or bottom half of the sheet.
            // bonusCount 2 draws the same frame with transform 2.
            if (this.bonusB != 0 && this.blinkTick != 2 && this.bonusCount == 1) {
                drawRegion(this.graphics, this.flashImage, 0, this.blinkTick * (this.flashImage.getHeight() >> 1), this.flashImage.getWidth(), this.flashImage.getHeight() >> 1, 320 - this.flashImage.getWidth() >> 1, 240 - this.flashImage.getHeight() >> 1);
            } else if (this.bonusB != 0 && this.blinkTick != 2 && this.bonusCount == 2) {
                drawRegionTransformed(this.graphics, this.flashImage, 0, this.blinkTick * (this.flashImage.getHeight() >> 1), this.flashImage.getWidth(), this.flashImage.getHeight() >> 1, 320 - this.flashImage.getWidth() >> 1, 240 - this.flashImage.getHeight() >> 1, 2);
            }
            if (this.mode == 1 && this.lastInputMs != 0L) {
                // start countdown: frames 2, 1, 0, then the go frame
                int currentTimeMillis;
                // Whole seconds since lastInputMs are counted down from 2. For example, 1500 ms
                // gives 1, and 3000 ms or more gives -1, which is clamped so that later frames
                // stay on the go frame.
                if ((currentTimeMillis = 2 - (int) ((System.currentTimeMillis() - this.lastInputMs) / 1000L)) < -1) {
                    currentTimeMillis = -1;
                }
                if (currentTimeMillis == -1) {
                    drawRegion(this.graphics, this.cursorImage, Layout.countdownFrames[3][0], Layout.countdownFrames[3][1], Layout.countdownFrames[3][2], Layout.countdownFrames[3][3], 320 - Layout.countdownFrames[3][2] >> 1, 240 - Layout.countdownFrames[3][3] >> 1);
                } else {
                    drawRegion(this.graphics, this.cursorImage, Layout.countdownFrames[currentTimeMillis][0], Layout.countdownFrames[currentTimeMillis][1], Layout.countdownFrames[currentTimeMillis][2], Layout.countdownFrames[currentTimeMillis][3], 320 - Layout.countdownFrames[currentTimeMillis][2] >> 1, 240 - Layout.countdownFrames[currentTimeMillis][3] >> 1);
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
                int length = 240 - (this.effectImage2.getHeight() + 10) * (this.cars.length > 5 ? 5 : this.cars.length) >> 1;
                int i29 = 0;
                // At most 4 rows are shown, and never more than carType + 1.
                for (; i29 < this.raceOrder.length && row < 4 && row <= this.carType; row++, i29++) {
                    // the fourth row goes to the player if not listed yet
                    if (row == 3 && playerListed == 0) {
                        // This skips ahead to the player's entry (id 0) so the player's own place
                        // and time are shown. raceOrder must contain 0 from here on, or the index
                        // runs past the end.
                        for (; this.raceOrder[i29] != 0; i29++) {}
                    }
                    // Rows before carType are centered. The row equal to carType is drawn at
                    // listX, and only when carType is at most 4.
                    if (row < this.carType) {
                        int i30 = 320 - this.effectImage2.getWidth() >> 1;
                        int height = length + row * (this.effectImage2.getHeight() + 10);
                        drawImage(this.graphics, this.effectImage2, i30, height);
                        drawImage(this.graphics, this.bonusImages[this.raceOrder[i29]], i30 + 20, height + 8);
                        // The player's row gets the nitro marker just left of its frame.
                        if (this.raceOrder[i29] == 0) {
                            playerListed = 1;
                            drawImage(this.graphics, this.imgNitro, i30 - this.imgNitro.getWidth(), height + (this.effectImage2.getHeight() - this.imgNitro.getHeight() >> 1));
                        }
                        drawRegion(this.graphics, this.arrowImage4, Layout.rankFrames[i29][0], Layout.rankFrames[i29][1], Layout.rankFrames[i29][2], Layout.rankFrames[i29][3], i30 + 48, height + 17 - Layout.rankFrames[i29][3]);
                        // The time uses the same mm:ss:hh layout as the race clock, drawn right to
                        // left from x + 97 in 7 px steps.
                        drawDigit(this.graphics, i30 + 97, height + 21, this.highScores[i29] % 100 % 10);
                        i30 -= 7;
                        drawDigit(this.graphics, i30 + 97, height + 21, this.highScores[i29] % 100 / 10);
                        i30 -= 7;
                        drawDigit(this.graphics, i30 + 97, height + 21, -1);
                        i30 -= 7;
                        drawDigit(this.graphics, i30 + 97, height + 21, this.highScores[i29] % 6000 / 100 % 10);
                        i30 -= 7;
                        drawDigit(this.graphics, i30 + 97, height + 21, this.highScores[i29] % 6000 / 100 / 10);
                        i30 -= 7;
                        drawDigit(this.graphics, i30 + 97, height + 21, -1);
                        i30 -= 7;
                        drawDigit(this.graphics, i30 + 97, height + 21, this.highScores[i29] / 6000 % 10);
                        i30 -= 7;
                        drawDigit(this.graphics, i30 + 97, height + 21, this.highScores[i29] / 6000 / 10);
                    } else if (this.carType <= 4) {
                        // This local copy is stepped left per digit, and the listX field itself is
                        // left unchanged.
                        int listX = this.listX;
                        int height2 = length + row * (this.effectImage2.getHeight() + 10);
                        drawImage(this.graphics, this.effectImage2, listX, height2);
                        drawImage(this.graphics, this.bonusImages[this.raceOrder[i29]], listX + 20, height2 + 8);
                        if (this.raceOrder[i29] == 0) {
                            playerListed = 1;
                        }
                        drawRegion(this.graphics, this.arrowImage4, Layout.rankFrames[i29][0], Layout.rankFrames[i29][1], Layout.rankFrames[i29][2], Layout.rankFrames[i29][3], listX + 48, height2 + 17 - Layout.rankFrames[i29][3]);
                        drawDigit(this.graphics, listX + 97, height2 + 21, this.highScores[i29] % 100 % 10);
                        listX -= 7;
                        drawDigit(this.graphics, listX + 97, height2 + 21, this.highScores[i29] % 100 / 10);
                        listX -= 7;
                        drawDigit(this.graphics, listX + 97, height2 + 21, -1);
                        listX -= 7;
                        drawDigit(this.graphics, listX + 97, height2 + 21, this.highScores[i29] % 6000 / 100 % 10);
                        listX -= 7;
                        drawDigit(this.graphics, listX + 97, height2 + 21, this.highScores[i29] % 6000 / 100 / 10);
                        listX -= 7;
                        drawDigit(this.graphics, listX + 97, height2 + 21, -1);
                        listX -= 7;
                        drawDigit(this.graphics, listX + 97, height2 + 21, this.highScores[i29] / 6000 % 10);
                        listX -= 7;
                        drawDigit(this.graphics, listX + 97, height2 + 21, this.highScores[i29] / 6000 / 10);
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
            if (this.cars[0].hasEffect() && this.mode == 3) {
                // White lines are drawn 50 px above the player's screen position. The count comes
                // from shuffleOrder(), which is called again on every loop test.
                this.graphics.setColor(16777215);
                for (int i47 = 0; i47 < shuffleOrder(); i47++) {
                    this.graphics.drawLine(this.cars[0].screenX + Layout.sparkLines[this.fxIndexA[i47]][0], this.cars[0].screenY + Layout.sparkLines[this.fxIndexA[i47]][1] - 50, this.cars[0].screenX + Layout.sparkLines[this.fxIndexA[i47]][2], this.cars[0].screenY + Layout.sparkLines[this.fxIndexA[i47]][3] - 50);
                }
                // Gray lines are drawn at the player's screen position, with the count from
                // shuffleSlots().
                this.graphics.setColor(10526880);
                for (int i48 = 0; i48 < shuffleSlots(); i48++) {
                    this.graphics.drawLine(this.cars[0].screenX + Layout.smokeLines[this.fxIndexB[i48]][0], this.cars[0].screenY + Layout.smokeLines[this.fxIndexB[i48]][1], this.cars[0].screenX + Layout.smokeLines[this.fxIndexB[i48]][2], this.cars[0].screenY + Layout.smokeLines[this.fxIndexB[i48]][3]);
                }
            }
            if (this.bonusFlag) {
                // The notice is centered horizontally at mid-screen height.
                drawString(Layout.noticeText, 320 - this.font.stringWidth(Layout.noticeText) >> 1, 120);
            }
        }
    }

}
