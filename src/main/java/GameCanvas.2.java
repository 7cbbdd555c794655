import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener 
{
    private Font font = null;
    private Image backgroundImage4 = null;
    private Image buttonImage = null;
    private Image cursorImage = null;
    private Image arrowImage = null;
    private Image borderImage = null;
    private Image digitImages[] = new Image[6];
    private Image numberImages[] = new Image[13];
    private Image buttonImages[] = new Image[7];
    private Image clipImage = null;
    private Image carImages[] = null;
    private Image barImages[] = new Image[3];
    private Image panelImage = null;
    private Image dialogImage = null;
    private Image imgButton = null;
    private Image chooseEnemyImage = null;
    private Image selectEnemyImage = null;
    private Image iconBar = null;
    private Image rankImage = null;
    private Image imgRoad = null;
    private Image rectImage = null;
    private Image barImages2[] = new Image[2];
    private Image panelImage2 = null;
    private Image glowImage = null;
    private Image checkImages[] = new Image[2];
    private Image gaugeBarImage = null;
    private Image backgroundImage = null;
    private Image dividerImage = null;
    private boolean dirty = false;
    private int screenState = 0;
    private int dirtyFlags = 0;
    private int screenId = 0;
    private long startTime = 0L;
    private long startTime2 = 0L;
    private String message = null;
    private String lines[] = null;
    private int labelWidth = 0;
    private short fadeAlpha = 0;
    private short glowAlpha = 0;
    private short boxWidth = 0;
    private short boxHeight = 0;
    private byte animStep = 0;
    private byte maxValue = 0;
    private byte cursorX = 0;
    private byte crashFrames = 0;
    private byte bumpFrames = 0;
    private byte rollFrames = 0;
    private String titleText = null;
    private String descText = null;

    // Prepares the dialog box for the given screen: its texts, options, size and centred position.
    private void setScreen(int screen, String text)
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
            boxHeight = (short)(2 * fontHeight);
            titleText = null;
            descText = Layout.labelBack;
            break;

        case 4: // '\004'
            message = Layout.toggleQuestion;
            lines = new String[2];
            lines[0] = Layout.labelOn;
            lines[1] = Layout.labelOff;
            titleText = Layout.labelSelect;
            descText = Layout.labelBack;
            // Preselects the option that matches the current state: index 0 (On) when dirty is
            // set, 1 (Off) otherwise. Every other screen keeps the 0 set above.
            labelWidth = dirty ? 0 : 1;
            boxWidth = 150;
            boxHeight = (short)(4 * fontHeight);
            break;

        case 5: // '\005'
            message = null;
            lines = null;
            titleText = null;
            descText = Layout.labelBack;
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
            boxHeight = (short)(9 * fontHeight + 4);
            bumpFrames = 0;
            rollFrames = 0;
            // Records when this screen opened. Screens 5 and 26 also restart both frame counters.
            startTime = System.currentTimeMillis();
            break;

        case 10: // '\n'
            message = null;
            lines = new String[2];
            lines[0] = Layout.labelNewGame;
            lines[1] = Layout.labelLoadGame;
            boxWidth = 200;
            boxHeight = (short)(3 * fontHeight);
            titleText = Layout.labelSelect;
            descText = null;
            break;

        case 3: // '\003'
            message = null;
            lines = Layout.mainMenuItems;
            boxWidth = 200;
            boxHeight = (short)(4 * fontHeight);
            titleText = Layout.labelSelect;
            descText = Layout.labelBack;
            break;

        case 29: // '\035'
            message = Layout.resetQuestion;
            lines = new String[2];
            lines[0] = Layout.labelYes;
            lines[1] = Layout.labelNo;
            boxWidth = 200;
            boxHeight = (short)(8 * fontHeight + 4);
            titleText = null;
            descText = null;
            break;

        case 7: // '\007'
            message = Layout.exitQuestion;
            lines = new String[2];
            lines[0] = Layout.labelYes;
            lines[1] = Layout.labelNo;
            titleText = Layout.labelSelect;
            descText = Layout.labelBack;
            boxWidth = 150;
            boxHeight = (short)(5 * fontHeight);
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
            boxHeight = (short)(5 * fontHeight);
            titleText = Layout.labelSelect;
            descText = null;
            break;

        case 27: // '\033'
            message = Layout.restartQuestion;
            lines = new String[2];
            lines[0] = Layout.labelYes;
            lines[1] = Layout.labelNo;
            titleText = Layout.labelSelect;
            descText = Layout.labelBack;
            boxWidth = 150;
            boxHeight = (short)(5 * fontHeight);
            break;

        case 1: // '\001'
            message = null;
            lines = new String[2];
            lines[0] = Layout.labelResume;
            lines[1] = Layout.labelQuit;
            boxWidth = 150;
            boxHeight = (short)(2 * fontHeight + 4);
            titleText = null;
            descText = null;
            break;

        case 2: // '\002'
            message = Layout.helpText;
            lines = null;
            titleText = null;
            // Help opened from the main menu shows no back label.
            descText = screenState != Layout.stateMainMenu ? Layout.labelBack : null;
            boxWidth = 320;
            boxHeight = 190;
            break;

        case 6: // '\006'
            message = null;
            lines = null;
            titleText = null;
            descText = Layout.labelBack;
            boxWidth = 320;
            boxHeight = 190;
            break;

        case 11: // '\013'
            message = null;
            lines = new String[5];
            lines[0] = Layout.labelPauseResume;
            lines[1] = Layout.labelRestart;
            lines[2] = Layout.labelOptions;
            // The quit entry reuses the third main menu label so both menus read the same.
            lines[3] = Layout.mainMenuItems[2];
            lines[4] = Layout.labelBack;
            boxWidth = 100;
            boxHeight = (short)(6 * fontHeight);
            titleText = Layout.labelSelect;
            descText = null;
            break;

        case 18: // '\022'
            message = Layout.saveQuestion;
            lines = new String[2];
            lines[0] = Layout.labelYes;
            lines[1] = Layout.labelNo;
            boxWidth = 150;
            boxHeight = (short)(5 * fontHeight + 4);
            titleText = Layout.labelSelect;
            descText = Layout.labelBack;
            break;

        // Screens 20 to 25 do not assign titleText or descText, so they keep whatever the
        // previously prepared screen left there.
        case 20: // '\024'
            message = text;
            lines = null;
            boxWidth = 120;
            boxHeight = (short)(5 * fontHeight + 4);
            break;

        case 21: // '\025'
            message = null;
            lines = new String[4];
            lines[0] = Layout.labelResume;
            lines[1] = Layout.statusLabels[0];
            lines[2] = Layout.statusLabels[1];
            lines[3] = Layout.statusLabels[6];
            boxHeight = (short)(5 * fontHeight + 4);
            boxWidth = 150;
            break;

        case 23: // '\027'
            message = text;
            lines = new String[2];
            lines[0] = Layout.labelYes;
            lines[1] = Layout.labelNo;
            boxWidth = 150;
            boxHeight = (short)(5 * fontHeight + 4);
            break;

        case 24: // '\030'
            message = text;
            lines = new String[3];
            lines[0] = Layout.choiceLabels[0];
            lines[1] = Layout.choiceLabels[1];
            lines[2] = Layout.choiceLabels[2];
            boxWidth = 150;
            boxHeight = (short)(3 * fontHeight + 4);
            break;

        case 25: // '\031'
            message = text;
            lines = new String[2];
            lines[0] = Layout.labelYes;
            lines[1] = Layout.answerLabels[1];
            boxWidth = 150;
            boxHeight = (short)(5 * fontHeight + 4);
            break;

        case 28: // '\034'
            message = Layout.exitQuestion;
            lines = new String[2];
            lines[0] = Layout.labelYes;
            lines[1] = Layout.labelNo;
            titleText = Layout.labelSelect;
            descText = Layout.labelBack;
            boxWidth = 150;
            boxHeight = (short)(5 * fontHeight);
            break;

        case 22: // '\026'
            message = text;
            lines = new String[2];
            lines[0] = Layout.labelYes;
            lines[1] = Layout.labelNo;
            boxWidth = 150;
            boxHeight = (short)(5 * fontHeight + 4);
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
        animStep = (byte)(boxWidth / Layout.frameTiles[1][3] + 1);
        maxValue = (byte)(boxHeight / Layout.frameTiles[3][3] + 1);
        // Left offset that centres the box on a 320-pixel-wide screen. Subtraction binds before
        // the shift, so a width of 150 gives (320 - 150) >> 1 = 85.
        fadeAlpha = (short)(320 - boxWidth >> 1);
        // Same centring on a 240-pixel height: a 190-pixel box gives (240 - 190) >> 1 = 25.
        glowAlpha = (short)(240 - boxHeight >> 1);
        // Flags are raised only after every field above is set.
        addFlags((short)512);
    }

}
