import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener
{
    private static final short TOP_H = 5;

  //----------------------------------------------------------------------
    public Scene map = null;
            
  //----------------------------------------------------------------------
    private Car[] cars = null;
    
    private Cursor hud = null;
    
    // 通用字库
    private Font font = null;

    private Image iconImage_bg = null;

    private Image hudImage = null;

    private Image[] iconImage_tc = new Image[7];

    private Image badgeImage = null;

    private Image goImage = null;

    private Image[] teamIconImages = null;

    private Image[] goldIconImages = new Image[3];

    private Image iconImage_tc_move = null;
    
    private Image image_other = null;

    private Image image_bar = null;

    private Image iconImage_zt_tc = null;
    
    private Image iconImage_tile = null;
    private Image bianjiaoImage = null;
    private Image frameImage = null;
        
    private Graphics graphics = null;

    private int elapsed = 0;    
        
    private boolean paused = false;
    
    private int inputFlags = 0;
    
    // set while a touch is waiting to be handled
    private boolean busy = false;
    private boolean touchEnabled = true;
    // last touch point
    private short[] offsets = new short[2];
    
    private byte barFrame = 0;
    private int cooldown = 0;
    
    private int carCount = 0;
    
    private byte[] carIds = null;

  //----------------------------------------------------------------------
    private byte animFrame = 0;

    private byte maxRows = 0;

    private byte[] menuActions = null;

  //----------------------------------------------------------------------
    
    private long startTime2 = 0;
    private int elapsed2 = 0;

    private byte barBase = 0;

    private byte rowCount = 0;

    private byte listLimit = 0;
    private byte listPos= 0;
    
    private short sceneY = 0;

    private long gameStartMs = 0;
    
  //----------------------------------------------------------------------    
    private String titleText = null;    
    private String descText = null;
    
    private byte carIndex2=0;
            
    public byte mode2 = 0;
    
    private byte hitA = -1;

    private byte focusIndex = -1;
    
    private short panelX = 0;

    private short panelY = 0;
    
    private short iconX = 0;

    private int[] slotWidths = new int[7];
    
    private int[] barTarget = new int[7];
    
    private int[] barCounts = new int[7];
    

  //----------------------------------------------------------------------
    
    private void resetOrder() {
        // Restores the default action order.
        maxRows = 8;
        // menuActions must hold at least 8 entries. This restores the identity order 0..7.
        for (int i = 0; i < 6; i++) {
            menuActions[i] = (byte) i;
        }
        menuActions[7] = 7;
        menuActions[6] = 6;
    }
        
    private void drawFrame() {
        // Paints the repeating background strip across the screen.
        int repeatCount = 320 / GameData.hudRects[3][2] + 1;
        for (int i = 0; i < repeatCount; i++) {
            drawImage(graphics, iconImage_tile,
                    i * iconImage_tile.getWidth(), 0);
        }

        // Left HUD strip.
        drawRegion(graphics, hudImage, GameData.hudRects[1][0], GameData.hudRects[1][1],
                GameData.hudRects[1][2], GameData.hudRects[1][3] + 0, panelX, TOP_H + 0);
        // -1 means nothing is marked. Otherwise hitA picks both the rectangle (19 + hitA) and its
        // offset (2 + hitA), so the two tables must stay in step.
        if (hitA != -1) {
            drawRegion(graphics, hudImage, GameData.hudRects[19 + hitA][0], GameData.hudRects[19 + hitA][1],
                    GameData.hudRects[19 + hitA][2], GameData.hudRects[19 + hitA][3] + 0,
                    panelX + GameData.hudOffsets[2 + hitA][0],
                    TOP_H + 0 + GameData.hudOffsets[2 + hitA][1]);
        }
        for (int i = 0; i < GameData.barY.length; i++) {
            // GameData.barY must have no more than 7 entries, because slotWidths, barTarget and
            // barCounts are indexed by the same i and hold 7 each.
            graphics.setClip(panelX + 27, TOP_H + GameData.barY[i],
                    slotWidths[i], goldIconImages[0].getHeight());
            drawImage(graphics, goldIconImages[0], panelX + 27, TOP_H + GameData.barY[i]);
            if (barCounts[i] != 0) {
                if (barCounts[i] != barTarget[i]) {
                    if (barCounts[i] < barTarget[i]) {
                        // A count of 0..999 maps linearly onto the overlay width: with a 100 px
                        // image, 500 clips to 50 px and 999 shows it whole. The overlay is drawn
                        // only while the count differs from its target, using the second image
                        // below the target and the third above it.
                        graphics.setClip(panelX + 27, TOP_H + GameData.barY[i],
                                barCounts[i] * goldIconImages[1].getWidth()
                                / 999,
                                goldIconImages[1].getHeight());
                        drawImage(graphics, goldIconImages[1], panelX + 27,
                                TOP_H + GameData.barY[i]);
                    } else if (barCounts[i] > barTarget[i]) {
                        graphics.setClip(panelX + 27, TOP_H + GameData.barY[i],
                                barCounts[i] * goldIconImages[2].getWidth()
                                / 999,
                                goldIconImages[2].getHeight());
                        drawImage(graphics, goldIconImages[2], panelX + 27,
                                TOP_H + GameData.barY[i]);
                    }
                }
            }
        }
        // The full-screen clip is restored so later HUD parts are not trimmed by the last bar
        // clip.
        graphics.setClip(0, 0, 320, 240);

        // Right HUD strip.
        drawRegion(graphics, hudImage, GameData.hudRects[2][0], GameData.hudRects[2][1],
                GameData.hudRects[2][2], GameData.hudRects[2][3] + 0, panelY, TOP_H + 9 + 0);
        if (focusIndex != -1) {
            // The y offset subtracts half the region height, so the highlight is centred
            // vertically on the anchor point.
            drawRegion(graphics, hudImage, GameData.hudRects[15 + focusIndex][0], GameData.hudRects[15 + focusIndex][1],
                    GameData.hudRects[15 + focusIndex][2], GameData.hudRects[15 + focusIndex][3] + 0,
                    panelY + GameData.hudOffsets[5][0],
                    TOP_H + GameData.hudOffsets[5][1] - GameData.hudRects[15 + focusIndex][3] / 2 + 9);
        }

        // Icon of the selected entry.
        if (teamIconImages != null) {
            if (teamIconImages[carIndex2] != null) {
                drawImage(graphics, teamIconImages[carIndex2], iconX, TOP_H + 0);
            }
        }

        // Panel backdrop: top, rows and bottom edge.
        drawRegion(graphics, iconImage_tc_move, GameData.panelRects[0][0], GameData.panelRects[0][1],
                GameData.panelRects[0][2], GameData.panelRects[0][3], 320 - GameData.panelRects[0][2] >> 1, 10 + GameData.hudRects[1][3]);
        for (int i = 0; i < rowCount; i++) {
            drawRegion(graphics, iconImage_tc_move, GameData.panelRects[1][0], GameData.panelRects[1][1],
                    GameData.panelRects[1][2], GameData.panelRects[1][3], 320 - GameData.panelRects[0][2] >> 1,
                    i * GameData.panelRects[1][3] + 10 + GameData.hudRects[1][3] + GameData.panelRects[0][3]);
        }
        // rowCount equal to barBase means the panel is fully open. The bottom edge is then pinned
        // at y = 230 - its height; while opening, it follows the last drawn row.
        if (rowCount == barBase) {
            drawRegion(graphics, iconImage_tc_move, GameData.panelRects[2][0], GameData.panelRects[2][1],
                    GameData.panelRects[2][2], GameData.panelRects[2][3], 320 - GameData.panelRects[0][2] >> 1,
                    230 - GameData.panelRects[2][3]);
        } else {
            drawRegion(graphics, iconImage_tc_move, GameData.panelRects[2][0], GameData.panelRects[2][1],
                    GameData.panelRects[2][2], GameData.panelRects[2][3], 320 - GameData.panelRects[0][2] >> 1,
                    10 + GameData.hudRects[1][3] + GameData.panelRects[0][3] + rowCount * GameData.panelRects[1][3]);
        }

        // Fully opened panel: show the list contents.
        if (rowCount == barBase) {
            int[] margin = {35, 23};
            // The number of ornament tiles across the inner width, plus one for the remainder,
            // which the clip then trims. With a 250 px panel and 35 px margins the inner width is
            // 180; with 40 px tiles that gives 4 + 1 = 5 tiles.
            int popCount = (GameData.panelRects[0][2] - (margin[0] << 1)) / GameData.panelRects[5][2] + 1;
            // The number of rows that fit between the list top and y = 188. Each row takes its
            // height plus a 1 px gap.
            int rowVisible = (188
                    - (10 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[5][3]))
                    / (GameData.panelRects[4][3] + 1);

            // Title plaque.
            drawRegion(graphics, iconImage_tc_move, GameData.panelRects[6][0], GameData.panelRects[6][1],
                    GameData.panelRects[6][2], GameData.panelRects[6][3], 158 - GameData.panelRects[6][2],
                    10 + GameData.hudRects[1][3] + margin[1]);
            drawRegion(graphics, iconImage_tc_move, GameData.panelRects[8][0], GameData.panelRects[8][1],
                    GameData.panelRects[8][2], GameData.panelRects[8][3],
                    158 - GameData.panelRects[6][2] + (GameData.panelRects[6][2] - GameData.panelRects[8][2]) / 2,
                    10 + GameData.hudRects[1][3] + margin[1]
                    + (GameData.panelRects[6][3] - GameData.panelRects[8][3]) / 2);

            // Horizontal ornament bar (clipped to panel width).
            graphics.setClip((320 - GameData.panelRects[0][2] >> 1) + margin[0],
                    10 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[6][3] - 1,
                    GameData.panelRects[0][2] - (margin[0] << 1), GameData.panelRects[5][3]);
            for (int j = 0; j < popCount; j++) {
                drawRegion(graphics, iconImage_tc_move, GameData.panelRects[5][0], GameData.panelRects[5][1],
                        GameData.panelRects[5][2], GameData.panelRects[5][3],
                        (320 - GameData.panelRects[0][2] >> 1) + margin[0] + j * GameData.panelRects[5][2],
                        10 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[6][3] - 1);
            }
            graphics.setClip(0, 0, 320, 240);

            // Header icons.
            drawRegion(graphics, image_bar, GameData.rankRects[0][0], GameData.rankRects[0][1],
                    GameData.rankRects[0][2], GameData.rankRects[0][3], (320 - GameData.panelRects[0][2] >> 1)
                    + margin[0] + 15 + 0,
                    10 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[6][3] - 1
                    + (GameData.panelRects[5][3] - GameData.rankRects[0][3] >> 1));
            drawRegion(graphics, image_bar, GameData.rankRects[1][0], GameData.rankRects[1][1],
                    GameData.rankRects[1][2], GameData.rankRects[1][3], 175,
                    10 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[6][3] - 1
                    + (GameData.panelRects[5][3] - GameData.rankRects[0][3] >> 1));

            // List rows with selection highlight, clipped to the panel.
            graphics.setClip((320 - GameData.panelRects[0][2] >> 1) + margin[0],
                    11 + GameData.hudRects[1][3] + margin[1]
                        + GameData.panelRects[6][3] + GameData.panelRects[5][3], GameData.panelRects[0][2] - (margin[0] << 1),
                        188 - (10 + GameData.hudRects[1][3] + margin[1]));
            int i, j;
            for (i = 0; i < rowVisible; i++) {
                for (j = 0; j < popCount; j++) {
                    drawRegion(graphics, iconImage_tc_move, GameData.panelRects[4][0],
                            GameData.panelRects[4][1], GameData.panelRects[4][2], GameData.panelRects[4][3],
                            (320 - GameData.panelRects[0][2] >> 1) + margin[0]
                            + j * GameData.panelRects[5][2], 11 + GameData.hudRects[1][3] + margin[1]
                            + GameData.panelRects[6][3] + GameData.panelRects[5][3]
                                + i * (GameData.panelRects[4][3] + 1));
                }
                // The highlight compares the absolute index (visible row plus scroll offset) with
                // the selection.
                if (i + listPos == carIndex2) {
                    graphics.setColor(0x8d5f74);
                    graphics.fillRect(
                            (320 - GameData.panelRects[0][2] >> 1) + margin[0] + 1,
                            11 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[6][3]
                                    + GameData.panelRects[5][3] + i * (GameData.panelRects[4][3]
                                    + 1) + 1, GameData.panelRects[0][2] - (margin[0] << 1)
                                    - 2, GameData.panelRects[4][3] - 2);
                    graphics.setColor(0x26343b);
                    graphics.drawRect(
                            (320 - GameData.panelRects[0][2] >> 1) + margin[0],
                            11 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[6][3]
                                    + GameData.panelRects[5][3] + i * (GameData.panelRects[4][3]
                                    + 1), GameData.panelRects[0][2] - (margin[0] << 1)
                                    - 1, GameData.panelRects[4][3]);
                }
                // Rows past carCount keep their background but get no text.
                if (i + listPos < carCount) {
                    drawTextById(graphics, 6 + carIds[i + listPos], (320
                            - GameData.panelRects[0][2] >> 1) + margin[0] + 3,
                            11 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[6][3]
                                    + GameData.panelRects[5][3] + i * (GameData.panelRects[4][3] + 1), 2);
                    drawTextById(graphics, 0, 170,
                            11 + GameData.hudRects[1][3] + margin[1] + GameData.panelRects[6][3]
                                    + GameData.panelRects[5][3] + i * (GameData.panelRects[4][3] + 1), 2);
                }
            }
            graphics.setClip(0, 0, 320, 240);
        }

    }
           
    private void handleNavigation() {
        if (titleText != GameData.selectTitle) titleText = GameData.selectTitle;
        if (descText != GameData.selectDescAlt) descText = GameData.selectDesc;

        if ((inputFlags & 0x100) == 0x100 ||
                (inputFlags & 0x10) == 0x10) {
            enterScreen(GameData.stateRace);
        } else if ((inputFlags & 0x200) == 0x200) {
            // Back: the target screen depends on the current mode.
            if (mode2 == 0) {
                enterScreen(GameData.stateModeMenu);
            } else if (mode2 == 1) {
                enterScreen(GameData.stateMainMenu);
            } else {
                enterScreen(GameData.stateExtraMenu);
            }
        } else if ((inputFlags & 1) == 1) {
            // Up. The list length is teamIconImages.length, which must be non-null here. Wrapping
            // from the first entry jumps to the last and scrolls so the final page of listLimit
            // rows is shown.
            byte ln = carIndex2;
            carIndex2--;
            if (carIndex2 < 0) {
                carIndex2 = (byte)(teamIconImages.length - 1);
                listPos = (byte)(teamIconImages.length - listLimit);
            }
            if (listPos > carIndex2) {
                listPos--;
            }
            // The change flag is raised only when the index actually moved, for example not on a
            // one-entry list.
            if (ln != carIndex2) {
                addFlags((short)0x0010);
            }
            applyCarStats(carIndex2);
        } else if ((inputFlags & 2) == 2) {
            byte ln = carIndex2;
            // Down. Wrapping past the end returns to the top with no scroll.
            carIndex2++;
            if (carIndex2 >= teamIconImages.length) {
                carIndex2 = 0;
                listPos = 0;
            }
            // This scrolls once the selection leaves the window. With listLimit 4 and listPos 0,
            // moving to index 4 gives 0 <= 0, so listPos becomes 1 and rows 1..4 show.
            if (listPos <= carIndex2 - listLimit) {
                listPos++;
            }
            if (ln != carIndex2) {
                addFlags((short)0x0010);
            }
            applyCarStats(carIndex2);
        }

        // Flags are cleared on every call, so each press is acted on only once.
        inputFlags = 0;
    }

    private void drawCredits()
    {        
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 320, 240);
            // The clip stops the scrolling text above the bottom 20 px strip.
            graphics.setClip(0, 0, 320, 220);            
            graphics.setColor(0x00ffffff);
            int v_x = 10;
            int v_y = sceneY;
            for (int v_i = 0; v_i < GameData.creditsText.length(); ++v_i) {                
                // The text is laid out one character at a time. It wraps to x = 10 once x passes
                // 310, and each line advances by charHeight + 1.
                drawWrappedText(GameData.creditsText, graphics, v_i, 1, v_x, v_y);
                v_x += charWidth;
                if (v_x > 310) {
                    v_x = 10;
                    v_y += charHeight+1;
                }
            }
            
            // This leaves two line steps of gap before the centred footer.
            v_y += charHeight+1;            
            v_y += charHeight+1;
            drawText(GameData.creditsFooter, graphics, 0x00ffffff, (320 - font.stringWidth(GameData.creditsFooter)) >> 1, v_y);
            
            graphics.setClip(0, 0, 320, 240);
    }  
    
    private void updateSplash()
    {
        if (titleText != null) titleText = null;
        if (descText != GameData.creditsDesc) descText = GameData.creditsDesc;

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
            // After 3 s at rest, the screen moves on to the main menu.
            if (System.currentTimeMillis() - gameStartMs >= 3000) {
                inputFlags = 0;
                enterScreen(GameData.stateMainMenu);
            }
        }

        if ((inputFlags&0x200) == 0x200) {
            inputFlags = 0;
            enterScreen(GameData.stateMainMenu);
        }
    }

    private void handleTouch()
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
                if (hitTest(offsets[0],offsets[1], 1, 238 - charHeight, charWidth+1, charHeight+1))//left
                {
                    inputFlags |= 0x100;
                }
                else if (hitTest(offsets[0],offsets[1], 318 - charWidth, 238 - charHeight, charWidth+1, charHeight+1))//right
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
            paused = true;
            enterScreen(GameData.stateStart);
        }        
        else if ((inputFlags & 0x200) == 0x200)
        {
            paused = false;
            enterScreen(GameData.stateStart);
        }

        inputFlags = 0;
    }
    
    private void updateGame()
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
            enterScreen(GameData.stateResult);
            return;
        }

        inputFlags = 0;
        

        // animFrame cycles through 0..5.
        ++animFrame; animFrame %= 6;
        int[] ret = new int[2];
        
        for (int i = 0; i < cars.length; ++i)
        {
            Car car = cars[i];            
            car.tick(elapsed2);
                
            car.setTarget(map.nodeAt(car.trackPos));            
            
            boolean result = updateCar(ret,i);
                        
            car.updateDirection(convert(ret[1]), map.currentNode(), (byte)i);
                        
            // When updateCar reports false, the thrust is reversed. The player car (index 0) takes
            // a seventh of it and the others a tenth.
            if (!result) ret[0] = - ret[0];
            car.accelerate((i == 0 ? ret[0] / 7 : ret[0] / 10), Scene.speedScale());            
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
            if (cars[7].slots[0][0] != -1){
                applyCarSkill(7);                 
                 applyCarSkill(5);
                 applyCarSkill(4);
                 applyCarSkill(3);
                 applyCarSkill(1);
                 applyCarSkill(0);
            }
        }
        if (elapsed > 8000) {
            if (cars[2].slots[0][0] != -1){    
                 applyCarSkill(2);                
            }            
        }
        if (elapsed > 12000) {
            if (cars[6].slots[0][0] != -1){    
                 applyCarSkill(2);                
            }                                    
        }    
        
        if (elapsed > 15000) {            
            if (cars[7].slots[1][0] != -1){
                applyCarSkill(7);                 
                
                 applyCarSkill(5);
                 applyCarSkill(4);
                 applyCarSkill(3);
                
                 applyCarSkill(6);
            }
        }
        if (elapsed > 19000) {            
            // After 19 s, car 0 at level 100 is switched to state 4.
            if (cars[0].getLevel() == 100){
                cars[0].setState((byte)4);
                cars[0].applyState();
            }
        }
        // Ranks are assigned after all cars have moved and before the scene is updated and
        // scrolled.
        assignRanks();
        map.update();
        map.scroll(elapsed2);
        map.refresh();
        this.hud.tick(elapsed2);
        if (this.hud.isDone(elapsed2))
            cars[0].counter = 0;
        
        cars[0].updateView();

        ++barFrame;
        // barFrame cycles through 0..8, which is 9 values.
        if (barFrame > 8) barFrame = 0;
    }
}
