import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    public Scene scene = null;
    private Cursor cursor = null;
    private Input input = null;
    private Font font = null; // 字体对象
    private Image backgroundImage2 = null;
    private Image buttonImage = null;
    private Image bgImage2 = null;
    private Image arrowImage4 = null;
    private Image cursorImage = null;
    private Image arrowImage3 = null;
    private Image borderImage = null;
    private Image[] digitImages = new Image[6];
    private Image[] numberImages = new Image[13];
    private Image panelImage = null; // 面板图像
    private Image imgButton = null;
    private Image imgFinish = null;
    private Image iconSheet = null;
    private Image iconImage = null;
    private Image rectImage = null;
    private Image cornerLeftImage = null;
    private Image arrowImage2 = null;
    private Image[] borderImages = new Image[6];
    private Image tileImage = null; // 贴图
    private Image[] checkImages = new Image[2];
    private Image titleImage = null;
    private Image[] buttonImages2 = new Image[3];
    private Image carfountImage = null;
    private Image gaugeFillImage = null;
    private Graphics graphics = null; // 图形上下文
    private short[][][] effectClips = new short[6][][];
    private int inputFlags = 0; // 输入标志
    private boolean busy = false; // 有待处理的触摸
    private boolean touchEnabled = true; // 触摸标志
    private short[] offsets = new short[2]; // 触摸点坐标
    private int screenState = 0;
    private byte[] carIds2 = null;
    private boolean hardMode = false;
    private boolean[][] collisionMap = null;
    private boolean[] checkpointHit = null;
    private int bonus = 0;
    private boolean allDone = false;
    private boolean[] shadowFlags = new boolean[8];
    private boolean[] highlightFlags = new boolean[4];
    private short bannerX = 0;
    private byte bannerState = 0;
    private byte barBase = 0;
    private byte rowCount = 0;
    /**
     * Selected shop category, from 0 to itemNames.length - 1.
     */
    private byte keyRepeat = 0;
    private byte gearCount = 4; // 列表可见行数
    private byte firstRow = 0; // 列表中第一个可见数据下标
    private byte rowIndex = 0; // 列表中当前数据下标
    private short ghostX = 0;
    private short ghostY = 0;
    private short bonus2 = 0;
    private short horizonY = 160;
    private byte itemCount = 0;
    /**
     * Also serves as the number of stage rows per page in the stage list.
     */
    private byte lives = 3;
    /**
     * -1 means no stage is chosen, and the rows and description are drawn only when it is not -1.
     */
    private byte chosenStage = -1;
    private byte cursorTop = 0;
    private short lapTime = 0;
    private String titleText = null; // 左软键文字
    private String descText = null; // 右软键文字

    /**
     * 绘制开场边框和滚动文字
     */
    private void drawTicker() {
        drawImage(graphics, titleImage, 0, 0);
        // One extra segment covers the remainder of the width. For example, 40 px segments give
        // 310/40+1 = 8 segments, or 320 px.
        byte b1 = (byte) (310 / Layout.tickerFrameRects[1][2] + 1); // 上下边框段数
        byte b2 = (byte) (60 / Layout.tickerFrameRects[3][3] + 1); // 左右边框段数
        for (int i = 0; i < b1; i++) {
            drawRegion(graphics, rectImage, Layout.tickerFrameRects[1][0], Layout.tickerFrameRects[1][1], Layout.tickerFrameRects[1][2],
                    Layout.tickerFrameRects[1][3], Layout.tickerFrameRects[0][0] + i * Layout.tickerFrameRects[1][2], 5);
            drawRegion(graphics, rectImage, Layout.tickerFrameRects[5][0], Layout.tickerFrameRects[5][1], Layout.tickerFrameRects[5][2],
                    Layout.tickerFrameRects[5][3], Layout.tickerFrameRects[0][0] + i * Layout.tickerFrameRects[1][2], 95 - Layout.tickerFrameRects[5][3]);
        }
        for (int i = 0; i < b2; i++) {
            drawRegion(graphics, rectImage, Layout.tickerFrameRects[3][0], Layout.tickerFrameRects[3][1], Layout.tickerFrameRects[3][2],
                    Layout.tickerFrameRects[3][3], 0, 5 + Layout.tickerFrameRects[0][3] + i * Layout.tickerFrameRects[3][3]);
            drawRegion(graphics, rectImage, Layout.tickerFrameRects[7][0], Layout.tickerFrameRects[7][1], Layout.tickerFrameRects[7][2],
                    Layout.tickerFrameRects[7][3], 320 - Layout.tickerFrameRects[7][2], 5 + Layout.tickerFrameRects[0][3] + i * Layout.tickerFrameRects[3][3]);
        }
        // Corners are drawn after the edges so they cover the ends of the repeated segments.
        drawRegion(graphics, rectImage, Layout.tickerFrameRects[0][0], Layout.tickerFrameRects[0][1], Layout.tickerFrameRects[0][2],
                Layout.tickerFrameRects[0][3], 0, 5);
        drawRegion(graphics, rectImage, Layout.tickerFrameRects[4][0], Layout.tickerFrameRects[4][1], Layout.tickerFrameRects[4][2],
                Layout.tickerFrameRects[4][3], 0, 95 - Layout.tickerFrameRects[4][3]);
        drawRegion(graphics, rectImage, Layout.tickerFrameRects[2][0], Layout.tickerFrameRects[2][1], Layout.tickerFrameRects[2][2],
                Layout.tickerFrameRects[0][3], 320 - Layout.tickerFrameRects[2][2], 5);
        drawRegion(graphics, rectImage, Layout.tickerFrameRects[6][0], Layout.tickerFrameRects[6][1], Layout.tickerFrameRects[6][2],
                Layout.tickerFrameRects[6][3], 320 - Layout.tickerFrameRects[6][2], 95 - Layout.tickerFrameRects[6][3]);
        drawImage(graphics, buttonImages2[bannerState],
                (320 - buttonImages2[bannerState].getWidth()) >> 1, 20);
        // Text is clipped to the area below the banner, so lines scroll out of sight under it.
        graphics.setClip(0, 40 + buttonImages2[bannerState].getHeight(), 320,
                180 - buttonImages2[bannerState].getHeight());
        int i = 40; // 文字绘制的X坐标
        int bannerX = this.bannerX; // 当前行的Y坐标
        for (int i1 = 0; i1 < Layout.introTexts[0].length(); i1++) {
            // A newline is not drawn but still takes a character cell, so lines break only on
            // width.
            if (Layout.introTexts[0].charAt(i1) != '\n') {
                // 绘制文字及其偏移1像素的副本
                graphics.setColor(Layout.shadowColor);
                drawChars(Layout.introTexts[0], graphics, i1, 1, i, bannerX);
                graphics.setColor(Layout.textColor);
                // The shadow is drawn first and the text one pixel right and down, so the text
                // sits on top.
                drawChars(Layout.introTexts[0], graphics, i1, 1, i + 1, bannerX + 1);
            }
            // A line wraps before a character would cross x=280, which leaves a 40 px margin on
            // each side of the 320 px screen.
            i += charWidth;
            // 检查文字是否需要换行（超过屏幕宽度）
            if (i + charWidth > 280) {
                i = 40; // 重置X坐标（新行）
                bannerX += (lineHeight + 1); // 下移一行
            }
        }
        // Restores the full 320x240 clip for later drawing.
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * 更新开场滚动文字
     */
    private void updateTicker() {
        // 软键文字
        if (titleText != null) {
            // Clearing the left label also stops checkTouch from reporting a left soft-key touch.
            titleText = null;
        }
        if (descText != Layout.skipText) {
            descText = Layout.skipText;
        }
        // Bit 512 is the right soft key, labelled skip here. It ends the intro at once and marks
        // it done.
        if ((inputFlags & 512) == 512) {
            allDone = true;
            enterScreen(Layout.mainMenuScreen);
            inputFlags = 0;
            return;
        }
        // 文字向上滚动
        bannerX -= 2;
        int i = Layout.introTexts[0].length() / (280 / charWidth) + 1; // 文字行数
        // Scrolling ends once every estimated line has moved above the clip top, which is at 40
        // plus the current banner height.
        if (bannerX < -(lineHeight + 1) * i + (40 + buttonImages2[bannerState].getHeight())) { // 滚动完成条件
            allDone = true;
            enterScreen(Layout.mainMenuScreen);
            inputFlags = 0;
            return;
        } // 按滚动进度切换标题图像
        // The banner image switches at one third and two thirds of the scroll distance. The
        // thresholds use the current image's height, so banners of different heights move the
        // switch points.
        if (bannerState == 0 && bannerX < -(lineHeight + 1) * i / 3 + (40 + buttonImages2[bannerState].getHeight())) {
            bannerState = 1;
        } else if (bannerState == 1 && bannerX < (-((lineHeight + 1) * i) << 1) / 3 + (40 + buttonImages2[bannerState].getHeight())) {
            bannerState = 2;
        }
        inputFlags = 0;
    }

    /**
     * 处理关卡选择界面输入
     */
    private void handleStageInput() {
        // 初始化左右软键文字
        if (titleText != Layout.okText) {
            // Labels are compared by reference and assigned only when they differ.
            titleText = Layout.okText;
        }
        if (descText != Layout.backText) {
            descText = Layout.backText;
        }
        // Uses the same bit meanings as the shop screen, but left and right page by lives stages
        // and up and down step by one.
        if ((inputFlags & 256) != 256 && (inputFlags & 16) != 16) {
            if ((inputFlags & 512) == 512) {
                enterScreen(hardMode ? Layout.mainMenuScreen : Layout.gameMenuScreen);
            } else if ((inputFlags & 4) == 4) {
                chosenStage -= lives;
                if (chosenStage < 0) {
                    chosenStage = 0;
                }
                cursorTop -= lives;
                if (cursorTop < 0) {
                    cursorTop = 0;
                }
                // The reset value is minus the width of the description clip used in drawCarPanel,
                // so the text restarts at the clip's right edge. With uiRects[2][2] of 76 the clip
                // is 100 px wide and lapTime starts at -100.
                lapTime = (short) (-((Layout.uiRects[2][2] - 26) << 1));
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
                lapTime = (short) (-((Layout.uiRects[2][2] - 26) << 1));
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
                lapTime = (short) (-((Layout.uiRects[2][2] - 26) << 1));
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
                lapTime = (short) (-((Layout.uiRects[2][2] - 26) << 1));
            }
        } else {
            if (chosenStage != -1) {
                enterScreen(Layout.stageStartScreen);
            }
        } // 关卡说明文字滚动
        // The description moves 5 px per update. Once lapTime passes the string width, the text
        // has left the clip on the left and restarts from the right.
        lapTime += 5;
        if (lapTime > font.stringWidth(Layout.stageDescriptions[chosenStage])) {
            lapTime = (short) (-((Layout.uiRects[2][2] - 26) << 1));
        }
        inputFlags = 0;
    }

    /**
     * 绘制关卡选择列表
     */
    private void drawCarPanel() {
        int i = 320 / Layout.uiRects[3][2] + 1;
        for (int i1 = 0; i1 < i; i1++) {
            drawImage(graphics, tileImage, i1 * tileImage.getWidth(), 0);
        }
        drawRegion(graphics, panelImage, Layout.panelRects[16][0], Layout.panelRects[16][1], Layout.panelRects[16][2],
                Layout.panelRects[16][3], (320 - Layout.panelRects[16][2]) >> 1, bonus2);
        if (itemCount > 0) {
            drawTransformedRegion(graphics, panelImage, Layout.panelRects[21][0], Layout.panelRects[21][1], Layout.panelRects[21][2],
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
        drawTransformedRegion(graphics, borderImage, Layout.uiRects[2][0], Layout.uiRects[2][1], Layout.uiRects[2][2],
                Layout.uiRects[2][3], 160 - horizonY - Layout.uiRects[2][2],
                240 - Layout.uiRects[2][3] - 20);
        drawTransformedRegion(graphics, borderImage, Layout.uiRects[2][0], Layout.uiRects[2][1], Layout.uiRects[2][2],
                Layout.uiRects[2][3], 160 + horizonY, 240 - Layout.uiRects[2][3] - 20, 2);
        if (chosenStage != -1) {
            for (int i1 = 0; i1 < lives; i1++) {
                // 关卡编号
                Input.drawNumber(graphics, ((320 - Layout.panelRects[20][2]) >> 1) + 36,
                        bonus2 + Layout.panelRects[16][3] + i1 * Layout.panelRects[20][3] + 8, i1 + cursorTop + 1);
                Graphics graphics = this.graphics;
                int i2 = ((320 - Layout.panelRects[20][2]) >> 1) + 36;
                int i3 = bonus2 + Layout.panelRects[16][3] + i1 * Layout.panelRects[20][3] + 6 + lineHeight;
                // Row i1 shows stage cursorTop + i1, and the number drawn above is one-based.
                int i4 = i1 + cursorTop;
                int i5 = i3;
                int i6 = i2;
                Graphics g2 = graphics;
                GameCanvas canvas = this;
                // One star is drawn per rating point, each spaced by its width plus 2 px.
                for (int i7 = 0; i7 < Layout.stageRatings[i4]; i7++) {
                    drawRegion(g2, canvas.panelImage, Layout.panelRects[15][0], Layout.panelRects[15][1],
                            Layout.panelRects[15][2], Layout.panelRects[15][3], i6, i5);
                    i6 += Layout.panelRects[15][2] + 2;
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
            // The description clip is 2*(uiRects[2][2]-26) px wide and centred on x=160.
            graphics.setClip(160 - Layout.uiRects[2][2] + 26,
                    220 - (Layout.uiRects[2][3] >> 1) - (lineHeight >> 1) - 1, (Layout.uiRects[2][2] - 26) << 1,
                    lineHeight + 2);
            drawText(Layout.stageDescriptions[chosenStage], graphics, Layout.shadowColor,
                    160 - Layout.uiRects[2][2] + 26 - lapTime, 220 - (Layout.uiRects[2][3] >> 1) - (lineHeight >> 1) - 1);
            drawText(Layout.stageDescriptions[chosenStage], graphics, Layout.textColor,
                    160 - Layout.uiRects[2][2] + 27 - lapTime, 220 - (Layout.uiRects[2][3] >> 1) - (lineHeight >> 1));
            graphics.setClip(0, 0, 320, 240);
        }
    }

    /**
     * 绘制商品列表界面
     */
    private void drawStagePanel() {
        // 平铺背景
        int i = 320 / Layout.uiRects[3][2] + 1;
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
            drawRegion(graphics, iconImage, i1 * 15, 0, 15, 15,
                    ((320 - Layout.panelRects[17][2] + 6) >> 1) + i1 * (Layout.panelRects[12][2] + 8),
                    32 + Layout.panelRects[17][3] + 3);
            if (i1 == keyRepeat) {
                // The cell at x=105, after the seven tab icons, is an overlay marking the selected
                // category.
                drawRegion(graphics, iconImage, 105, 0, 15, 15,
                        ((320 - Layout.panelRects[17][2] + 6) >> 1) + i1 * (Layout.panelRects[12][2] + 8),
                        32 + Layout.panelRects[17][3] + 3);
            }
        }
        // 面板展开完成后绘制列表内容
        if (rowCount == barBase) {
            int[] is = { 35, 53 };
            int i1 = (Layout.panelRects[0][2] - (is[0] << 1)) / Layout.panelRects[5][2] + 1;
            // This counts the rows of height+1 px that fit between y=63 and y=188. With 24 px rows
            // that is 125/25 = 5, the header plus four items, which matches gearCount and the i3 <
            // 5 test.
            int i2 = (188 - (10 + is[1])) / (Layout.panelRects[4][3] + 1);
            graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + is[0], 10 + is[1],
                    Layout.panelRects[0][2] - (is[0] << 1), Layout.panelRects[5][3]);
            for (int i3 = 0; i3 < i1; i3++) {
                drawRegion(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2],
                        Layout.panelRects[5][3], ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + i3 * Layout.panelRects[5][2],
                        10 + is[1]);
                // Subtraction binds before the shift, so this is (320 - width) >> 1 and the
                // category picture is centred.
                drawRegion(graphics, iconSheet, Layout.iconRects[keyRepeat + 3][0], Layout.iconRects[keyRepeat + 3][1],
                        Layout.iconRects[keyRepeat + 3][2], Layout.iconRects[keyRepeat + 3][3],
                        320 - (Layout.iconRects[keyRepeat + 3][2]) >> 1,
                        10 + is[1] + ((Layout.panelRects[5][3] - Layout.iconRects[keyRepeat + 3][3]) >> 1));
            }
            graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + is[0], 0, Layout.panelRects[0][2] - (is[0] << 1), 240);
            for (int i3 = 0; i3 < i2; i3++) {
                for (int i4 = 0; i4 < i1; i4++) {
                    drawRegion(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2],
                            Layout.panelRects[4][3], ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + i4 * Layout.panelRects[5][2],
                            12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1));
                }
                // Row 0 is the column header, so row i3 shows item firstRow + i3 - 1 and the
                // selected item sits one row lower.
                if (i3 == rowIndex - firstRow + 1) {
                    graphics.setColor(0x8D5F74);
                    graphics.fillRect(((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 1, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1) + 1, Layout.panelRects[0][2] - (is[0] << 1) - 2, Layout.panelRects[4][3] - 2);
                    graphics.setColor(0x26343B);
                    graphics.drawRect(((320 - Layout.panelRects[0][2]) >> 1) + is[0], 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1), Layout.panelRects[0][2] - (is[0] << 1) - 1, Layout.panelRects[4][3]);
                }
            }
            for (int i3 = 0; i3 < i2; i3++) {
                if (i3 == 0) {
                    drawText(Layout.nameHeader, graphics, Layout.shadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 15, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])) - 1);
                    drawText(Layout.nameHeader, graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 16, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])));
                    drawText(Layout.priceHeader, graphics, Layout.shadowColor, 190, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])) - 1);
                    drawText(Layout.priceHeader, graphics, Layout.textColor, 191, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1 + (lineHeight - Layout.panelRects[4][3])));
                } else if (i3 <= Layout.itemNames[keyRepeat].length && i3 < 5) {
                    short ghostX = this.ghostX;
                    // Only the selected row's name scrolls; other rows draw from their start.
                    if (i3 != rowIndex - firstRow + 1) {
                        ghostX = 0;
                    }
                    // Names are clipped to the left half of the inner area and prices to the right
                    // half from x=160, so a scrolled name cannot run into its price.
                    graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + is[0], 0, (Layout.panelRects[0][2] >> 1) - is[0], 240);
                    drawText(Layout.itemNames[keyRepeat][firstRow + i3 - 1], graphics, Layout.shadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 2 - ghostX, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1) - 1);
                    drawText(Layout.itemNames[keyRepeat][firstRow + i3 - 1], graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 3 - ghostX, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1));
                    graphics.setClip(160, 0, (Layout.panelRects[0][2] >> 1) - is[0], 240);
                    if (collisionMap[keyRepeat][firstRow + i3 - 1]) {
                        drawImage(graphics, checkImages[1], 240 - checkImages[1].getWidth() / 2 - 20, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1) + (Layout.panelRects[4][3] - checkImages[1].getHeight()) - 1);
                    }
                    else {
                        drawPrice(graphics, 320 - is[0] - ((320 - Layout.panelRects[0][2]) >> 1) - 10, 12 + is[1] + Layout.panelRects[5][3] + i3 * (Layout.panelRects[4][3] + 1) + (Layout.panelRects[4][3] - 13) - 1 + ((Layout.panelRects[4][3] - buttonImage.getHeight()) >> 1), Layout.itemPrices[keyRepeat][firstRow + i3 - 1]);
                    }
                }
            }
            // The money total held in bonus is drawn in the price column of the last visible row.
            drawPrice(graphics, 320 - is[0] - ((320 - Layout.panelRects[0][2]) >> 1) - 10, 12 + is[1] + Layout.panelRects[5][3] + (i2 - 1) * (Layout.panelRects[4][3] + 1) - (buttonImage.getHeight() - Layout.panelRects[4][3]), bonus);
            graphics.setClip(0, 0, 320, 240);
            drawText(Layout.infoLabel, graphics, Layout.shadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 5, 224 - lineHeight - 4);
            drawText(Layout.infoLabel, graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 6, 224 - lineHeight - 3);
            // 在标签右侧的裁剪区域内滚动显示当前条目说明
            int stringWidth = font.stringWidth(Layout.infoLabel);
            // The entry text is clipped to the space right of the label and scrolls by ghostY.
            graphics.setClip(((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 6 + stringWidth, 224 - lineHeight - 3, Layout.panelRects[0][2] - (is[0] << 1) - stringWidth - 4, lineHeight + 1);
            drawText(formatEntry(keyRepeat, rowIndex), graphics, Layout.shadowColor, ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 5 + stringWidth - ghostY, 224 - lineHeight - 4);
            drawText(formatEntry(keyRepeat, rowIndex), graphics, Layout.textColor, ((320 - Layout.panelRects[0][2]) >> 1) + is[0] + 6 + stringWidth - ghostY, 224 - lineHeight - 3);
            graphics.setClip(0, 0, 320, 240);
        }
    }

    /**
     * 处理商品列表界面输入
     */
    private void handleStageSelect() {
        if (titleText != Layout.okText) {
            titleText = Layout.okText;
        }
        if (descText != Layout.backText) {
            descText = Layout.backText;
        }
        int[] is = { 35, 53 };
        checkTouch();
        // Bits 256 (left soft key) and 16 both confirm. Otherwise 512 goes back, to the main menu
        // in hard mode and the game menu otherwise; 4 and 8 move left and right, 1 and 2 move up
        // and down. Only one of these is handled per update.
        if ((inputFlags & 256) != 256 && (inputFlags & 16) != 16) {
            if ((inputFlags & 512) == 512) {
                enterScreen(hardMode ? Layout.mainMenuScreen : Layout.gameMenuScreen);
            } else if ((inputFlags & 4) == 4) {
                keyRepeat--;
                if (keyRepeat < 0) {
                    // Categories wrap around in both directions, and changing category resets the
                    // selection and both scroll offsets.
                    keyRepeat = (byte) (Layout.itemNames.length - 1);
                }
                ghostX = 0;
                rowIndex = 0;
                firstRow = 0;
                ghostY = 0;
            } else if ((inputFlags & 8) == 8) {
                keyRepeat++;
                if (keyRepeat >= Layout.itemNames.length) {
                    keyRepeat = 0;
                }
                rowIndex = 0;
                firstRow = 0;
                ghostX = 0;
                ghostY = 0;
            } else if ((inputFlags & 1) == 1) {
                rowIndex--;
                if (rowIndex < 0) {
                    rowIndex = 0;
                }
                if (firstRow > rowIndex) {
                    firstRow = rowIndex;
                }
                ghostX = 0;
            } else if ((inputFlags & 2) == 2) {
                rowIndex++;
                if (rowIndex >= Layout.itemNames[keyRepeat].length) {
                    rowIndex = (byte) (Layout.itemNames[keyRepeat].length - 1);
                    firstRow = 0;
                }
                // The window scrolls by one once the selection moves below the gearCount visible
                // rows.
                if (rowIndex - firstRow >= gearCount) {
                    firstRow++;
                }
                ghostX = 0;
            }
        } else {
            // Confirming an owned item only shows a message.
            if (collisionMap[keyRepeat][rowIndex]) {
                showMessage(15, Layout.ownedText);
            } else {
                if (spendMoney(-Layout.itemPrices[keyRepeat][rowIndex])) {
                    spendMoney(Layout.itemPrices[keyRepeat][rowIndex]);
                    showMessage(22, Layout.purchasedText);
                } else {
                    showMessage(15, Layout.noMoneyText);
                }
            }
        } // 名称过长时滚动显示
        // Only names wider than the name clip scroll. Each update moves 3 px, and the wrap
        // restarts the name six pixels short of a full width to the right; a 90 px name restarts
        // 84 px right of its start.
        if ((Layout.panelRects[0][2] >> 1) - is[0] < font.stringWidth(Layout.itemNames[keyRepeat][rowIndex])) {
            ghostX += 3;
            if (ghostX > font.stringWidth(Layout.itemNames[keyRepeat][rowIndex])) {
                ghostX = (short) (-font.stringWidth(Layout.itemNames[keyRepeat][rowIndex]) + 6);
            }
        }
        int stringWidth = font.stringWidth(formatEntry(keyRepeat, rowIndex));
        // The entry text always scrolls and wraps the same way as the name.
        ghostY += 3;
        if (ghostY >= stringWidth) {
            ghostY = (short) (-stringWidth + 6);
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
        int i = 239 - Layout.softKeyRects[0][3];
        int i1 = 320 - Layout.softKeyRects[0][2];
        if (touchEnabled && busy) {
            // A soft key responds only while its label is non-null. The left key is checked first,
            // and clearing busy consumes the touch.
            if (titleText != null && isInRect(offsets[0], offsets[1], 0, i, Layout.softKeyRects[0][2], Layout.softKeyRects[0][3])) {
                inputFlags |= 256;
            } else if (descText != null && isInRect(offsets[0], offsets[1], i1, i, Layout.softKeyRects[0][2], Layout.softKeyRects[0][3])) {
                inputFlags |= 512;
            }
            busy = false;
        }
    }

}
