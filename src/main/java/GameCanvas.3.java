import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener
{

    // Maps
    public Scene map = null;
    // Declaration: Game content
    private Car[] cars = null;
    private Cursor hud = null;
    private Font font = null;
    private Image backgroundImage3 = null, backgroundImage4 = null, bgImage2 = null;
    private Image[] numberImages = new Image[13];
    private Image selectEnemyImage = null, rectImage = null, panelImage2 = null, arrowImage2 = null, barSheet = null, carImage = null, backgroundImage = null, gem = null,
            imgNitro = null, dividerImage = null, gaugeImage = null;
    private Graphics graphics = null;
    private byte phase = -1;
    private int screenState = 0,
            nextState = -1,
            dirtyFlags = 0,
            screenId = 0,
            animFlags = 0;
    private boolean firstFrame = true;
    private short dialogX = 0, bonusA = 0;
    private boolean crashed = false;
    private boolean[] checkpointHit = null;
    private int bonus = 0;
    private boolean[] shadowFlags = new boolean[8];
    private boolean[] highlightFlags = new boolean[4];
    // Dialog: Parameters
    private String message = null;
    private String[] lines = null;
    private int labelWidth = 0;
    private short fadeAlpha = 0, glowAlpha = 0, boxWidth = 0, boxHeight = 0;
    private byte animStep = 0, cursorX = 0, crashFrames = 0, arrowGap = 0, bumpFrames = 0, rollFrames = 0;
    private String[][] menuTexts = null;
    private byte lastTrack = 0;
    private byte highlightIndex = -1;
    private int[][] bestTimes = null;
    private String[][] highScoreNames = null;

    private void drawGrid() {
        graphics.setColor(1514012);
        // Fills the area behind the frame: the tiles' origin moved in by 6 px, and 32 px plus one
        // tile per step in each direction.
        graphics.fillRect(((320 - this.cursorX * Layout.valAsset[1][2]) >> 1) - Layout.valAsset[0][2] + 6,
                ((240 - this.crashFrames * Layout.valAsset[3][3]) >> 1) - Layout.valAsset[0][3] + 6,
                32 + (this.cursorX * Layout.valAsset[1][2]),
                34 + (this.crashFrames * Layout.valAsset[3][3]));
        int i;
        // Draw both rows of squares at the same time
        if (this.cursorX % 2 == 0) {
            for (i = 0; i < this.cursorX + 2; ++i) {
                if (i % 2 == 0) {
                    // Even i places a tile left of centre and odd i places one right of it. For
                    // example, i = 0 draws at 160 - w, i = 1 at 160, i = 2 at 160 - 2w.
                    drawSprite(graphics, rectImage, Layout.valAsset[1][0], Layout.valAsset[1][1], Layout.valAsset[1][2], Layout.valAsset[1][3], 160 - ((i / 2 + 1) * Layout.valAsset[1][2]), ((240 - (this.crashFrames * Layout.valAsset[3][3])) >> 1) - Layout.valAsset[0][3]);
                    drawSprite(graphics, rectImage, Layout.valAsset[5][0], Layout.valAsset[5][1], Layout.valAsset[5][2], Layout.valAsset[5][3], 160 - ((i / 2 + 1) * Layout.valAsset[1][2]), (240 + (this.crashFrames * Layout.valAsset[3][3])) >> 1);
                } else {
                    drawSprite(graphics, rectImage, Layout.valAsset[1][0], Layout.valAsset[1][1], Layout.valAsset[1][2], Layout.valAsset[1][3], 160 + (i / 2 * Layout.valAsset[1][2]), ((240 - (this.crashFrames * Layout.valAsset[3][3])) >> 1) - Layout.valAsset[0][3]);
                    drawSprite(graphics, rectImage, Layout.valAsset[5][0], Layout.valAsset[5][1], Layout.valAsset[5][2], Layout.valAsset[5][3], 160 + (i / 2 * Layout.valAsset[1][2]), (240 + (this.crashFrames * Layout.valAsset[3][3])) >> 1);
                }
            }
        } else {
            // Centre tile for an odd count. Its left edge is half a tile width left of x 160.
            drawSprite(graphics, rectImage, Layout.valAsset[1][0], Layout.valAsset[1][1], Layout.valAsset[1][2], Layout.valAsset[1][3], 160 - (Layout.valAsset[1][2] / 2), ((240 - (this.crashFrames * Layout.valAsset[3][3])) >> 1) - Layout.valAsset[0][3]);
            drawSprite(graphics, rectImage, Layout.valAsset[5][0], Layout.valAsset[5][1], Layout.valAsset[5][2], Layout.valAsset[5][3], 160 - (Layout.valAsset[1][2] / 2), (240 + (this.crashFrames * Layout.valAsset[3][3])) >> 1);
            for (i = 1; i < this.cursorX + 2; ++i) {
                if ((i - 1) % 2 == 0) {
                    drawSprite(graphics, rectImage, Layout.valAsset[1][0], Layout.valAsset[1][1], Layout.valAsset[1][2], Layout.valAsset[1][3], 160 - (Layout.valAsset[1][2] / 2) - (((i + 1) / 2) * Layout.valAsset[1][2]), ((240 - (this.crashFrames * Layout.valAsset[3][3])) >> 1) - Layout.valAsset[0][3]);
                    drawSprite(graphics, rectImage, Layout.valAsset[5][0], Layout.valAsset[5][1], Layout.valAsset[5][2], Layout.valAsset[5][3], 160 - (Layout.valAsset[1][2] / 2) - (((i + 1) / 2) * Layout.valAsset[1][2]), (240 + (this.crashFrames * Layout.valAsset[3][3])) >> 1);
                } else {
                    drawSprite(graphics, rectImage, Layout.valAsset[1][0], Layout.valAsset[1][1], Layout.valAsset[1][2], Layout.valAsset[1][3], 160 + (Layout.valAsset[1][2] / 2) + (((i - 1) / 2) * Layout.valAsset[1][2]), ((240 - (this.crashFrames * Layout.valAsset[3][3])) >> 1) - Layout.valAsset[0][3]);
                    drawSprite(graphics, rectImage, Layout.valAsset[5][0], Layout.valAsset[5][1], Layout.valAsset[5][2], Layout.valAsset[5][3], 160 + (Layout.valAsset[1][2] / 2) + (((i - 1) / 2) * Layout.valAsset[1][2]), (240 + (this.crashFrames * Layout.valAsset[3][3])) >> 1);
                }
            }
        }
        // Draw columns at the same time
        if (this.crashFrames % 2 == 0) {
            for (i = 0; i < this.crashFrames + 2; ++i) {
                if (i % 2 == 0) {
                    drawSprite(graphics, rectImage, Layout.valAsset[3][0], Layout.valAsset[3][1], Layout.valAsset[3][2], Layout.valAsset[3][3], ((320 - (this.cursorX * Layout.valAsset[1][2])) >> 1) - Layout.valAsset[0][2], 120 - ((i / 2 + 1) * Layout.valAsset[3][3]));
                    drawSprite(graphics, rectImage, Layout.valAsset[7][0], Layout.valAsset[7][1], Layout.valAsset[7][2], Layout.valAsset[7][3], (320 + (this.cursorX * Layout.valAsset[1][2])) >> 1, 120 - ((i / 2 + 1) * Layout.valAsset[3][3]));
                } else {
                    drawSprite(graphics, rectImage, Layout.valAsset[3][0], Layout.valAsset[3][1], Layout.valAsset[3][2], Layout.valAsset[3][3], ((320 - (this.cursorX * Layout.valAsset[1][2])) >> 1) - Layout.valAsset[0][2], 120 + (i / 2 * Layout.valAsset[3][3]));
                    drawSprite(graphics, rectImage, Layout.valAsset[7][0], Layout.valAsset[7][1], Layout.valAsset[7][2], Layout.valAsset[7][3], (320 + (this.cursorX * Layout.valAsset[1][2])) >> 1, 120 + (i / 2 * Layout.valAsset[3][3]));
                }
            }
        } else {
            drawSprite(graphics, rectImage, Layout.valAsset[3][0], Layout.valAsset[3][1], Layout.valAsset[3][2], Layout.valAsset[3][3], ((320 - (this.cursorX * Layout.valAsset[1][2])) >> 1) - Layout.valAsset[0][2], (240 - Layout.valAsset[3][3]) >> 1);
            drawSprite(graphics, rectImage, Layout.valAsset[7][0], Layout.valAsset[7][1], Layout.valAsset[7][2], Layout.valAsset[7][3], (320 + (this.cursorX * Layout.valAsset[1][2])) >> 1, (240 - Layout.valAsset[3][3]) >> 1);
            for (i = 1; i < this.crashFrames + 2; ++i) {
                if ((i - 1) % 2 == 0) {
                    drawSprite(graphics, rectImage, Layout.valAsset[3][0], Layout.valAsset[3][1], Layout.valAsset[3][2], Layout.valAsset[3][3], ((320 - (this.cursorX * Layout.valAsset[1][2])) >> 1) - Layout.valAsset[0][2], ((240 - Layout.valAsset[3][3]) >> 1) - (((i + 1) / 2) * Layout.valAsset[3][3]));
                    drawSprite(graphics, rectImage, Layout.valAsset[7][0], Layout.valAsset[7][1], Layout.valAsset[7][2], Layout.valAsset[7][3], (320 + (this.cursorX * Layout.valAsset[1][2])) >> 1, ((240 - Layout.valAsset[3][3]) >> 1) - (((i + 1) / 2) * Layout.valAsset[3][3]));
                } else {
                    drawSprite(graphics, rectImage, Layout.valAsset[3][0], Layout.valAsset[3][1], Layout.valAsset[3][2], Layout.valAsset[3][3], ((320 - (this.cursorX * Layout.valAsset[1][2])) >> 1) - Layout.valAsset[0][2], ((240 - Layout.valAsset[3][3]) >> 1) + (((i - 1) / 2) * Layout.valAsset[3][3]));
                    drawSprite(graphics, rectImage, Layout.valAsset[7][0], Layout.valAsset[7][1], Layout.valAsset[7][2], Layout.valAsset[7][3], (320 + (this.cursorX * Layout.valAsset[1][2])) >> 1, ((240 - Layout.valAsset[3][3]) >> 1) + (((i - 1) / 2) * Layout.valAsset[3][3]));
                }
            }
        }
        // Corners
        drawSprite(graphics, rectImage, Layout.valAsset[0][0], Layout.valAsset[0][1], Layout.valAsset[0][2], Layout.valAsset[0][3], ((320 - (this.cursorX * Layout.valAsset[1][2])) >> 1) - Layout.valAsset[0][2], ((240 - (this.crashFrames * Layout.valAsset[3][3])) >> 1) - Layout.valAsset[0][3]);
        drawSprite(graphics, rectImage, Layout.valAsset[2][0], Layout.valAsset[2][1], Layout.valAsset[2][2], Layout.valAsset[2][3], (320 + (this.cursorX * Layout.valAsset[1][2])) >> 1, ((240 - (this.crashFrames * Layout.valAsset[3][3])) >> 1) - Layout.valAsset[0][3]);
        drawSprite(graphics, rectImage, Layout.valAsset[4][0], Layout.valAsset[4][1], Layout.valAsset[4][2], Layout.valAsset[4][3], ((320 - (this.cursorX * Layout.valAsset[1][2])) >> 1) - Layout.valAsset[0][2], (240 + (this.crashFrames * Layout.valAsset[3][3])) >> 1);
        drawSprite(graphics, rectImage, Layout.valAsset[6][0], Layout.valAsset[6][1], Layout.valAsset[6][2], Layout.valAsset[6][3], (320 + (this.cursorX * Layout.valAsset[1][2])) >> 1, (240 + (this.crashFrames * Layout.valAsset[3][3])) >> 1);
        // Draw the main dialog text (if animStep is equal to cursorX)
        if (this.animStep == this.cursorX) {
            int y;
            // Credits lines
            if (this.screenId == 6) {
                y = 40;
                for (i = 0; i < Layout.creditLines.length; ++i) {
                    // Every text is drawn twice, first in the shadow colour and then in the text
                    // colour 1 px right and down. Swapping the order would put the shadow on top.
                    drawShadowedText(Layout.creditLines[i], graphics, Layout.textShadowColor, (320 - font.stringWidth(Layout.creditLines[i])) >> 1, y);
                    drawShadowedText(Layout.creditLines[i], graphics, Layout.textColor, ((320 - font.stringWidth(Layout.creditLines[i])) >> 1) + 1, y + 1);
                    y += 30;
                }
                return;
            }
            if (this.screenId == 2) {
                i = 0;
                drawShadowedText(Layout.recordsTitle, graphics, Layout.textShadowColor, (320 - font.stringWidth(Layout.recordsTitle)) >> 1, 20);
                drawShadowedText(Layout.recordsTitle, graphics, Layout.textColor, ((320 - font.stringWidth(Layout.recordsTitle)) >> 1) + 1, 21);
                y = 20 + this.lineHeight + 12;
                // Selection box with arrows on both sides
                graphics.setColor(Layout.textColor);
                graphics.drawRect(110, y, 100, 34);
                graphics.drawRect(112, y + 2, 96, 30);
                graphics.drawLine(20, y - 5, 300, y - 5);
                // The arrows sit arrowGap/2 px outside the selection box on each side, so changing
                // arrowGap moves them apart or together.
                drawSprite(graphics, selectEnemyImage, Layout.valAsset_y[0][0], Layout.valAsset_y[0][1], Layout.valAsset_y[0][2], Layout.valAsset_y[0][3], 100 - Layout.valAsset_y[0][2] - (this.arrowGap / 2), y + 10);
                drawSprite(graphics, selectEnemyImage, Layout.valAsset_y[1][0], Layout.valAsset_y[1][1], Layout.valAsset_y[1][2], Layout.valAsset_y[1][3], 100 + 120 + (this.arrowGap / 2), y + 10);
                y += 10;
                drawSprite(graphics, arrowImage2, Layout.trackIconRects[this.lastTrack][0], Layout.trackIconRects[this.lastTrack][1], Layout.trackIconRects[this.lastTrack][2], Layout.trackIconRects[this.lastTrack][3], (320 - Layout.trackIconRects[this.lastTrack][2]) >> 1, y);
                // The step uses icon 0's height for every track. The rows below stay in place only
                // while all track icons are that tall.
                y += Layout.trackIconRects[0][3] + 21;
                graphics.drawLine(20, y - 5, 300, y - 5);
                // Column headers
                drawShadowedText(Layout.recordsHeaders[0], graphics, Layout.textShadowColor, 80 - ((font.stringWidth(Layout.recordsHeaders[0])) >> 1), y);
                drawShadowedText(Layout.recordsHeaders[0], graphics, Layout.textColor, 81 - ((font.stringWidth(Layout.recordsHeaders[0])) >> 1), y + 1);
                drawShadowedText(Layout.recordsHeaders[1], graphics, Layout.textShadowColor, 160 - ((font.stringWidth(Layout.recordsHeaders[1])) >> 1), y);
                drawShadowedText(Layout.recordsHeaders[1], graphics, Layout.textColor, 161 - ((font.stringWidth(Layout.recordsHeaders[1])) >> 1), y + 1);
                drawShadowedText(Layout.recordsHeaders[2], graphics, Layout.textShadowColor, 240 - ((font.stringWidth(Layout.recordsHeaders[2])) >> 1), y);
                drawShadowedText(Layout.recordsHeaders[2], graphics, Layout.textColor, 241 - ((font.stringWidth(Layout.recordsHeaders[2])) >> 1), y + 1);

                y += this.lineHeight + 8;
                i = 0;
                // Spreads five rows evenly between y and 220. If a track held more than five
                // times, the extra rows would fall below 220.
                int lineSpacing = (220 - y) / 5;
                for (int i2 = 0; i2 < this.bestTimes[this.lastTrack].length; ++i2) {
                    // Highlight the player's newly inserted score
                    if (this.highlightIndex == i2 && this.map.trackId == this.lastTrack) {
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
                        drawShadowedText(Layout.noRecordText, graphics, Layout.textShadowColor, 240, y + i2 * lineSpacing);
                        drawShadowedText(Layout.noRecordText, graphics, Layout.textColor, 241, y + i2 * lineSpacing + 1);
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
                    drawShadowedText(this.highScoreNames[this.lastTrack][i2], graphics, Layout.textShadowColor, 240 - ((font.stringWidth(this.highScoreNames[this.lastTrack][i2])) >> 1), y + i2 * lineSpacing);
                    drawShadowedText(this.highScoreNames[this.lastTrack][i2], graphics, Layout.textColor, 241 - ((font.stringWidth(this.highScoreNames[this.lastTrack][i2])) >> 1) + 1, y + i2 * lineSpacing + 1);
                }
                return;
            }
            if (this.screenId == 5) {
                i = 0;
                drawShadowedText(Layout.trackInfoTitle, graphics, Layout.textShadowColor, (320 - font.stringWidth(Layout.trackInfoTitle)) >> 1, 20);
                drawShadowedText(Layout.trackInfoTitle, graphics, Layout.textColor, ((320 - font.stringWidth(Layout.trackInfoTitle)) >> 1) + 1, 21);
                y = 20 + this.lineHeight + 12;
                // Selection box with arrows on both sides
                graphics.setColor(Layout.textColor);
                graphics.drawRect(110, y, 100, 34);
                graphics.drawRect(112, y + 2, 96, 30);
                graphics.drawLine(20, y - 5, 300, y - 5);
                drawSprite(graphics, selectEnemyImage, Layout.valAsset_y[0][0], Layout.valAsset_y[0][1], Layout.valAsset_y[0][2], Layout.valAsset_y[0][3], 100 - Layout.valAsset_y[0][2] - (this.arrowGap / 2), y + 10);
                drawSprite(graphics, selectEnemyImage, Layout.valAsset_y[1][0], Layout.valAsset_y[1][1], Layout.valAsset_y[1][2], Layout.valAsset_y[1][3], 100 + 120 + (this.arrowGap / 2), y + 10);
                y += 10;
                // Track image
                drawSprite(graphics, gaugeImage, Layout.trackImageRects[this.rollFrames][0], Layout.trackImageRects[this.rollFrames][1], Layout.trackImageRects[this.rollFrames][2], Layout.trackImageRects[this.rollFrames][3], (320 - Layout.trackImageRects[this.rollFrames][2]) >> 1, y);
                y += Layout.trackImageRects[this.rollFrames][3] + 21;
                graphics.drawLine(20, y - 5, 300, y - 5);
                int x = 114;
                int lineLimit;
                // This is how many lines of lineHeight + 1 px fit in 106 px. For example,
                // lineHeight 13 gives 106 / 14 = 7. The value is capped at length - 1, so a short
                // list never shows its last entry.
                if ((lineLimit = 106 / (this.lineHeight + 1)) >= this.menuTexts[this.rollFrames].length) {
                    lineLimit = this.menuTexts[this.rollFrames].length - 1;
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
                            drawShadowedText(this.menuTexts[this.rollFrames][i], graphics, Layout.textShadowColor, 20, x);
                            drawShadowedText(this.menuTexts[this.rollFrames][i], graphics, Layout.textColor, 21, x + 1);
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
                    drawShadowedText(this.message, graphics, Layout.textShadowColor, x, y);
                    drawShadowedText(this.message, graphics, Layout.textColor, x + 1, y + 1);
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
                        drawWrappedTextHeight(this.message, graphics, i2, 1,
                                x, y);
                        graphics.setColor(Layout.textColor);
                        drawWrappedTextHeight(this.message, graphics, i2, 1,
                                x + 1, y + 1);
                        // Each character advances by charSpacing. It wraps once x passes 25 px
                        // short of the box's right edge, which matches the 15 px left margin plus
                        // the drawn character width.
                        if ((x += this.charSpacing) > this.fadeAlpha + this.boxWidth - 25) {
                            x = this.fadeAlpha + 15;
                            y += this.lineHeight + 1;
                        }
                    }
                }
                return;
            } else if (this.screenId == 15) {
                // A single centred line, so the message must be non-null here.
                drawShadowedText(this.message, graphics, Layout.textShadowColor, (320 - font.stringWidth(this.message)) >> 1, (240 - this.lineHeight) >> 1);
                drawShadowedText(this.message, graphics, Layout.textColor, ((320 - font.stringWidth(this.message)) >> 1) + 1, ((240 - this.lineHeight) >> 1) + 1);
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
                    drawShadowedText(this.lines[i], graphics, Layout.textShadowColor, x - 1, y - 1);
                    drawShadowedText(this.lines[i], graphics, Layout.textColor, x, y);
                    // labelWidth is compared with the option index, so it marks the selected
                    // option that gets the arrows.
                    if (i == this.labelWidth) {
                        drawSprite(graphics, selectEnemyImage, Layout.valAsset_y[0][0], Layout.valAsset_y[0][1], Layout.valAsset_y[0][2], Layout.valAsset_y[0][3], x - 10 - Layout.valAsset_y[0][2], y);
                        drawSprite(graphics, selectEnemyImage, Layout.valAsset_y[1][0], Layout.valAsset_y[1][1], Layout.valAsset_y[1][2], Layout.valAsset_y[1][3], x + font.stringWidth(this.lines[i]) + 10, y);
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
                x = x + textWidth + 15 - Layout.panelRects[2][2];
                y += textHeight;
                drawSprite(graphics, backgroundImage4, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], x, y - Layout.panelRects[2][3]);
                x += 74;
                y = y - 11 - 5;
                this.drawNumberLarge(graphics, x, y, this.bonus);
            }
            return;
        }
    }

    private void drawBackground() {
        // Drawn only while bit 0x800 of animFlags is set.
        if ((this.animFlags & 0x800) == 0x800) {
            // hud.index selects one of the 13 numberImages. The image is shifted left by bonusA
            // and placed so its bottom is 55 px below the background's top.
            drawImageAt(graphics, this.numberImages[this.hud.index], ((320 - this.numberImages[this.hud.index].getWidth()) >> 1) - this.bonusA, ((240 - this.backgroundImage.getHeight()) >> 1) + 55 - this.numberImages[this.hud.index].getHeight());
            // The background is drawn as two halves. dialogX pushes the top half up and the bottom
            // half down from the centre line, so 0 shows the image whole.
            drawSprite(graphics, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() >> 1, (320 - backgroundImage.getWidth()) >> 1, ((240 - backgroundImage.getHeight()) >> 1) - this.dialogX);
            drawSprite(graphics, backgroundImage, 0, backgroundImage.getHeight() >> 1, backgroundImage.getWidth(), backgroundImage.getHeight() >> 1, (320 - backgroundImage.getWidth()) >> 1, 120 + this.dialogX);
            if (this.crashed) {
                // A wide image is drawn as two clipped strips
                if (gem.getWidth() > 112) {
                    this.graphics.setClip(((320 - backgroundImage.getWidth()) >> 1) + 84, 0, 112, 240);
                    drawImageAt(graphics, gem, ((320 - backgroundImage.getWidth()) >> 1) + 84, ((240 - backgroundImage.getHeight()) >> 1) + 53);
                    drawImageAt(graphics, gem, ((320 - backgroundImage.getWidth()) >> 1) + 84 - 112, ((240 - backgroundImage.getHeight()) >> 1) + 71);
                    // Restores the full 320x240 clip so later drawing is not cut to the window.
                    this.graphics.setClip(0, 0, 320, 240);
                } else if (this.hud.index == 6) {
                    // For index 6, the 16x16 cell at source x 16 is repeated six times across.
                    for (int i = 0; i < 6; ++i) {
                        drawSprite(graphics, gem, 16, 0, 16, 16, ((320 - backgroundImage.getWidth()) >> 1) + 84 + (i << 4), ((240 - backgroundImage.getHeight()) >> 1) + 62);
                    }
                } else {
                    drawImageAt(graphics, gem, ((320 - backgroundImage.getWidth()) >> 1) + 84, ((240 - backgroundImage.getHeight()) >> 1) + 62);
                }
            }
        }
    }

    // Add animation flags to the current frame
    private void addFlags(final short n) {
        // Flag 512 also sets firstFrame. Setting it before the flag is added keeps it ready when
        // the flag is first seen.
        if (n == 512) {
            this.firstFrame = true;
        }
        // resetFlag runs before the bit is set again, then bit 0 of dirtyFlags is raised.
        resetFlag(n);
        this.dirtyFlags |= 0x1;
        this.animFlags |= n;
    }
}
