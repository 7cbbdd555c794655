import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the whole game: start-up logos, menus, shop, garage, career and the race. Each
 * call to updateLogic advances it by one step.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    private CarMidlet midlet = null;
    public Session session = null;
    private Car[] cars = null;
    private Hud hud = null;
    private Input battle = null;
    private boolean initialized = false;
    private boolean gameStarted = false;
    private Display display = null;
    private boolean visible = true;
    private Font font = null;
    private Thread thread = null;
    private static int[] slotOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    private Image backgroundImage = null;
    private Image logoImage = null;
    private Image titleImage = null;
    private Image menuFrameImage = null;
    private Image cursorImage = null;
    private Image[] gaugeImages = new Image[6];
    private Image[] pictureImages = new Image[13];
    private Image arrowLeftImage = null;
    private Image[] carImages = null;
    private Image[] barImages = new Image[3];
    private Image arrowRightImage = null;
    private Image arrowUpImage = null;
    private Image arrowDownImage = null;
    private Image panelImage = null;
    private Image buttonImage = null;
    private Image moneyIconImage = null;
    private Image lockImage = null;
    private Image starImage = null;
    private Image flagImage = null;
    private Image trackImage = null;
    private Image roadImage = null;
    private Image skyImage = null;
    private Image signImage = null;
    private Image lightsImage = null;
    private Image smokeImage = null;
    private Image finishImage = null;
    private Image fontImage = null;
    private int elapsed = 0;
    private boolean needFlush = false;
    private int inputFlags = 0;
    private boolean inputLocked = false;
    private int screenState = 0;
    private int nextState = -1;
    private int speed = 0;
    private int dirtyFlags = 0;
    private int screenId = 0;
    private int animFlags = 0;
    private boolean firstFrame = true;
    private short timerValue = 0;
    private byte stepCounter = 0;
    private int prizeLeft = 0;
    private int prizeStep = 0;
    private byte countdownFrame = -1;
    private byte countdownLength = 30;
    private short flashOffset = 0;
    private short bannerX = 0;
    private boolean countdownDone = false;
    private long dialogOpenedAt = 0L;
    private boolean[][] ownedParts = null;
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
    private byte curtainTop = 0;
    private byte curtainBottom = 0;
    private short curtainWidth = 0;
    private boolean curtainClosed = false;
    private byte curtainMax = 16;
    private byte logoIndex = 0;
    private byte menuItem = 0;
    private byte menuSlideFrame = -1;
    private byte blinkFrame = -1;
    private byte menuSlideLength = 10;
    private byte blinkLength = 5;
    private byte menuSlideStart = 0;
    private byte menuSlideOffset = 0;
    private int menuSlideX = 0;
    private byte blinkPhase = 0;
    private short menuTop = 0;
    private byte[] menuItemTypes = null;
    private byte fadeLevel = 0;
    private byte fadePhase = 0;
    private long logoTime = 0L;
    private int logoElapsed = 0;
    private byte curStage = -1;
    private String[] menuItems = null;
    private int labelWidth = 0;
    private byte textLength = 0;
    private byte textLines = 0;
    private byte textShown = 0;
    private byte linesShown = 0;
    private byte cursorBlink = 0;
    private byte helpLine = 0;
    private byte helpPage = 0;
    private String[][] helpTexts = null;
    private byte settingIndex = 0;
    private int[][] bestTimes = null;
    private String[][] highScoreNames = null;
    private byte panelTarget = 0;
    private byte panelOffset = 0;
    private byte panelFrame = -1;
    private byte panelLength = 7;
    private byte keyRepeat = 0;
    private byte rowIndex = 0;
    private byte[] carOrder = null;
    private byte cardCursor = 0;
    private byte gridRow = 0;
    private byte cursorRow2 = 0;
    private short stageBannerX = 0;
    private short stageBannerY = 160;
    private byte stageBannerFrame = -1;
    private byte stageBannerLength = 13;
    private byte stageBannerPhase = 0;
    private byte chosenStage = -1;
    private boolean isStuck = false;
    private byte pendingEvent = -1;
    private short stuckCounter = 0;
    private byte resultCode = 0;
    private byte flashTimer = 0;
    private String titleText = null;
    private String descText = null;
    private byte pictureIndex = 0;
    private byte carIndex = 0;
    public static byte selectedSlot = -1;
    private byte[] shakeOffsets = {5, -5, 5, -5};
    private byte shakeIndex = -1;
    public byte mode2 = 0;
    private byte titleFrame = -1;
    private byte roadFrame = -1;
    private byte pictureFrame = -1;
    private byte carFrame = -1;
    private byte titleLength = 9;
    private byte roadLength = 13;
    private byte pictureLength = 15;
    private byte carLength = 12;
    private byte roadSign = -1;
    private byte roadLight = -1;
    private byte carSpark = -1;
    private byte pictureGear = 0;
    private boolean titleFlip = false;
    private short titleX = 0;
    private short titleY = 0;
    private short roadX = 0;
    private short roadY = 0;
    private short roadHeight = 0;
    private short pictureY = 0;
    private short gaugeX = 0;
    private short carX = 0;
    private short gaugeWidth = 0;
    private int[] slotWidths = new int[7];
    private int[] barTarget = new int[7];
    private int[] barCounts = new int[7];

    /**
     * One logic step. While hidden, it only waits for input bit 0x100. Otherwise the dialog,
     * animation and race handlers run according to the bits of dirtyFlags, followed by the fade or
     * the per-screen update. Every path ends in a repaint that is serviced before returning.
     */
    private void updateLogic() {
        if (!this.visible) {
            if ((this.inputFlags & 0x100) == 256) {
                // Only bit 0x100 makes the canvas visible again. The player restarts only when
                // needFlush is on. All other input pressed while hidden is discarded.
                this.visible = true;
                if (this.needFlush) {
                    resetPlayer();
                }
            }
            this.inputFlags = 0;
        } else if (this.screenState == 0) {
            // cycle through the start-up logos every three seconds
            this.logoElapsed = (int) (System.currentTimeMillis() - this.logoTime);
            if (this.logoElapsed > 3000) {
                this.logoTime = System.currentTimeMillis();
                this.logoIndex++;
                // When loadLogo returns false, no logos are left. Input pressed during the logos
                // is dropped before the intro starts.
                if (!loadLogo()) {
                    this.logoIndex = 0;
                    this.inputFlags = 0;
                    enterScreen(Res.INTRO);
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
                            // label only after its one-second lock has cleared dialogOpenedAt.
                            if ((this.screenId == 6 || this.screenId == 15 || this.screenId == 26 && this.dialogOpenedAt == 0L || this.screenId == 1 || this.screenId == 3)
                                    && this.descText != Res.labelBack) {
                                this.descText = Res.labelBack;
                            }
                            // Screens 26 and 15 keep whatever left label they were opened with.
                            if (this.screenId != 26 && this.screenId != 15 && this.titleText != Res.labelSelect) {
                                this.titleText = Res.labelSelect;
                            }
                            buildMenu();
                            int itemCount = this.menuItems == null ? 0 : this.menuItems.length;
                            // While the dialog text is still being revealed, input is dropped and
                            // both labels are hidden.
                            if (this.textLength != this.textShown) {
                                this.inputFlags = 0;
                                this.titleText = null;
                                this.descText = null;
                            }
                            // Screen 20 takes no input until the prize has been fully counted out.
                            if (this.screenId == 20 && this.prizeLeft != 0) {
                                this.inputFlags = 0;
                            }
                            if (this.screenId == 26) {
                                // Screen 26 shows its full text at once. While dialogOpenedAt is
                                // set, all input is dropped for one second.
                                this.textShown = this.textLength;
                                this.linesShown = this.textLines;
                                if (this.dialogOpenedAt != 0L) {
                                    this.inputFlags = 0;
                                    if (System.currentTimeMillis() - this.dialogOpenedAt > 1000L) {
                                        this.dialogOpenedAt = 0L;
                                    }
                                }
                            }
                            // count the prize money up in steps
                            if (this.textLength == this.textShown && this.screenId == 20 && this.prizeLeft != 0) {
                                // On the last step only the remainder is passed, so the total
                                // handed over equals the prize. For example, 232 with a step of 46
                                // gives five calls of 46 and then one of 2.
                                spendMoney(this.prizeLeft - this.prizeStep >= 0 ? this.prizeStep : this.prizeLeft);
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
                                                    enterScreen(Res.ENDING);
                                                    enteredEnding = true;
                                                }
                                            }
                                            if (!enteredEnding) {
                                                enterScreen(Res.CAREER);
                                            }
                                        } else if (this.mode2 == 2) {
                                            // chosenStage must already be 0 or more, as the stage
                                            // banner's last frame sets it.
                                            if (!this.checkpointHit[this.chosenStage]) {
                                                this.checkpointHit[this.chosenStage] = true;
                                                saveProgress();
                                            }
                                            setScreen(25, new StringBuffer().append(Res.rewardHeader[0]).append(Res.rewardBody[0]).toString());
                                        } else {
                                            saveProgress();
                                            setScreen(24, null);
                                        }
                                    }
                                } else if ((this.inputFlags & 4) == 4) {
                                    if (this.screenId == 5) {
                                        this.helpPage--;
                                        // The help pages wrap over four pages (0 to 3) and
                                        // settingIndex wraps over six entries (0 to 5). Turning a
                                        // page returns to its first line.
                                        if (this.helpPage < 0) {
                                            this.helpPage = 3;
                                        }
                                        this.helpLine = 0;
                                    }
                                    if (this.screenId == 2) {
                                        this.settingIndex--;
                                        if (this.settingIndex < 0) {
                                            this.settingIndex = 5;
                                        }
                                    }
                                } else if ((this.inputFlags & 1) == 1) {
                                    // labelWidth is the cursor over the built menu and wraps at
                                    // both ends. With no items it stays where it is.
                                    if (itemCount != 0) {
                                        this.labelWidth--;
                                        if (this.labelWidth < 0) {
                                            this.labelWidth = itemCount - 1;
                                        }
                                    }
                                    if (this.screenId == 4) {
                                        // On screen 4, either cursor direction flips needFlush and
                                        // stops or restarts the player to match.
                                        this.needFlush = !this.needFlush;
                                        if (!this.needFlush) {
                                            stopPlayer();
                                        } else {
                                            resetPlayer();
                                        }
                                    }
                                    if (this.screenId == 5) {
                                        this.helpLine--;
                                        if (this.helpLine < 0) {
                                            this.helpLine = 0;
                                        }
                                    }
                                } else if ((this.inputFlags & 8) == 8) {
                                    if (this.screenId == 5) {
                                        this.helpPage++;
                                        if (this.helpPage > 3) {
                                            this.helpPage = 0;
                                        }
                                        this.helpLine = 0;
                                    }
                                    if (this.screenId == 2) {
                                        this.settingIndex++;
                                        if (this.settingIndex > 5) {
                                            this.settingIndex = 0;
                                        }
                                    }
                                } else if ((this.inputFlags & 2) == 2) {
                                    if (itemCount != 0) {
                                        this.labelWidth++;
                                        if (this.labelWidth >= itemCount) {
                                            this.labelWidth = 0;
                                        }
                                    }
                                    if (this.screenId == 4) {
                                        this.needFlush = !this.needFlush;
                                        if (!this.needFlush) {
                                            stopPlayer();
                                        } else {
                                            resetPlayer();
                                        }
                                    }
                                    if (this.screenId == 5) {
                                        // The help text area is 106 pixels tall. For example, a
                                        // font height of 13 gives 106 / 14 = 7 lines. The clamp
                                        // keeps the last line at the bottom: with 20 lines,
                                        // helpLine stops at 13.
                                        int visibleLines = 106 / (fontHeight + 1);
                                        this.helpLine++;
                                        if (this.helpLine + visibleLines >= this.helpTexts[this.helpPage].length) {
                                            this.helpLine = (byte) (this.helpTexts[this.helpPage].length - visibleLines);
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
                                if (this.screenState == Res.RACE
                                        && (this.screenId == 4 || this.screenId == 5 || this.screenId == 5 || this.screenId == 28 && this.labelWidth != 0)) {
                                    setScreen(21, null);
                                }
                                if (this.screenId == 7) {
                                    if (this.labelWidth == 0) {
                                        this.midlet.quit();
                                    }
                                } else if (this.screenId == 3) {
                                    switch (this.labelWidth) {
                                        case 0:
                                            enterScreen(Res.QUICK_RACE);
                                            break;
                                        case 1:
                                            enterScreen(Res.SHOP);
                                            break;
                                        case 2:
                                            enterScreen(Res.GARAGE);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (this.screenId != 13) {
                                    if (this.screenId == 10) {
                                        switch (this.labelWidth) {
                                            case 0:
                                                enterScreen(Res.RACE);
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
                                                        setScreen(15, Res.textLocked);
                                                        break;
                                                    }
                                                    enterScreen(Res.RACE_SETUP);
                                                    break;
                                                }
                                                enterScreen(Res.RACE_SETUP);
                                                break;
                                            }
                                            case 1:
                                                this.mode2 = 2;
                                                enterScreen(Res.CHALLENGES);
                                                break;
                                            case 2:
                                                enterScreen(Res.SHOP);
                                                break;
                                            case 3:
                                                enterScreen(Res.GARAGE);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (this.screenId == 18) {
                                        if (this.labelWidth != 0) {
                                            int shown = 0;
                                            for (int part = 0; part < this.ownedParts[this.gridRow].length; part++) {
                                                if (this.ownedParts[this.gridRow][part]) {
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
                                            setScreen(15, Res.textFitted);
                                        } else {
                                            // fit the chosen part to every car
                                            int shown = 0;
                                            for (int part = 0; part < this.ownedParts[this.gridRow].length; part++) {
                                                if (this.ownedParts[this.gridRow][part]) {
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
                                            setScreen(15, Res.textFittedAll);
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
                                                    enterScreen(Res.ENDING);
                                                    enteredEnding = true;
                                                }
                                            }
                                            if (!enteredEnding) {
                                                enterScreen(Res.CAREER);
                                            }
                                        } else if (this.mode2 == 2) {
                                            if (!this.checkpointHit[this.chosenStage]) {
                                                this.checkpointHit[this.chosenStage] = true;
                                                saveProgress();
                                            }
                                            enterScreen(Res.CHALLENGES);
                                        } else {
                                            saveProgress();
                                            setScreen(24, null);
                                        }
                                    } else if (this.screenId == 21) {
                                        if (this.labelWidth == 1) {
                                            setScreen(5, null);
                                        } else if (this.labelWidth == 2) {
                                            setScreen(4, null);
                                        } else if (this.labelWidth == 3) {
                                            setScreen(28, null);
                                        } else if (this.labelWidth != 4 && this.labelWidth == 5) {}
                                    } else if (this.screenId == 22) {
                                        if (this.labelWidth == 0) {
                                            if (this.screenState == Res.SHOP) {
                                                // The price is passed negated, while the prize
                                                // count-up passes positive amounts.
                                                spendMoney(-Res.partPrices[this.keyRepeat][this.rowIndex]);
                                                this.ownedParts[this.keyRepeat][this.rowIndex] = true;
                                                saveProgress();
                                                setScreen(15, Res.textPurchased);
                                            } else {
                                                spendMoney(-Res.carPrices[this.carOrder[this.cardCursor]]);
                                                // Car ids are stored as the car index plus one.
                                                // laneBlocked marks the same index as bought.
                                                addEntry((byte) (this.carOrder[this.cardCursor] + 1));
                                                this.laneBlocked[this.carOrder[this.cardCursor]] = true;
                                                saveProgress();
                                                setScreen(15, Res.textPurchased);
                                            }
                                        }
                                    } else if (this.screenId == 23) {
                                        if (this.labelWidth == 0) {
                                            // Removing a part writes -1 into the slot and
                                            // recalculates the car's stats.
                                            this.carEquipment[this.carIndex][this.gridRow] = -1;
                                            applyCarStats(this.carIndex);
                                            updatePlayer();
                                        }
                                    } else if (this.screenId == 24) {
                                        switch (this.labelWidth) {
                                            case 0:
                                                resetRace();
                                                break;
                                            case 1:
                                                enterScreen(Res.TRACK_SELECT);
                                                break;
                                            case 2:
                                                enterScreen(Res.MAIN_MENU);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (this.screenId == 25) {
                                        if (this.labelWidth == 0) {
                                            resetRace();
                                        } else {
                                            enterScreen(Res.CAREER);
                                        }
                                    } else if (this.screenId == 2) {
                                        if (this.screenState == Res.RACE) {
                                            checkStart();
                                        }
                                    } else if (this.screenId == 27) {
                                        if (this.labelWidth == 0) {
                                            enterScreen(Res.MAIN_MENU);
                                        }
                                    } else if (this.screenId == 28) {
                                        if (this.labelWidth == 0) {
                                            if (this.mode2 == 0) {
                                                enterScreen(Res.MAIN_MENU);
                                            } else {
                                                enterScreen(Res.CAREER);
                                            }
                                        }
                                    } else if (this.screenId == 1) {
                                        if (this.labelWidth == 0) {
                                            // allDone sends a returning player straight to the
                                            // career screen instead of the story.
                                            if (this.allDone) {
                                                enterScreen(Res.CAREER);
                                            } else {
                                                enterScreen(Res.STORY);
                                            }
                                        } else {
                                            setScreen(29, null);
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
                                        this.gameStarted = false;
                                        for (int row = 0; row < this.ownedParts.length; row++) {
                                            for (int col = 0; col < this.ownedParts[row].length; col++) {
                                                this.ownedParts[row][col] = false;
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
                                        enterScreen(Res.STORY);
                                    }
                                }
                            }
                            // The cursor blink cycles through 0 to 3, one step for each dialog
                            // update.
                            this.cursorBlink++;
                            if (this.cursorBlink > 3) {
                                this.cursorBlink = 0;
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
                            // shakeIndex is -1 when there is no shake. A shake steps through the
                            // four offsets once and then stops.
                            this.shakeIndex++;
                            if (this.shakeIndex >= this.shakeOffsets.length) {
                                this.shakeIndex = -1;
                                this.animFlags ^= 1;
                            }
                        }
                        if ((this.animFlags & 2) == 2) {
                            this.titleFrame++;
                            if (this.titleFrame >= this.titleLength) {
                                this.titleFrame = -1;
                                this.animFlags ^= 2;
                            } else {
                                switch (this.titleFrame) {
                                    case 0:
                                        // The title bounces in horizontally through x = 0, 6, 4,
                                        // 2, 0. It then drops in thirds of its height; for
                                        // example, 30 gives 20, 10 and 0, flipping on each step.
                                        this.titleX = (short) (-Res.spriteSizes[0][3] >> 1);
                                        this.titleFlip = false;
                                        this.titleY = Res.spriteSizes[5][3];
                                        break;
                                    case 1:
                                        this.titleX = 0;
                                        break;
                                    case 2:
                                        this.titleX = 6;
                                        break;
                                    case 3:
                                        this.titleX = 4;
                                        break;
                                    case 4:
                                        this.titleX = 2;
                                        break;
                                    case 5:
                                        this.titleX = 0;
                                        break;
                                    case 6:
                                        this.titleFlip = !this.titleFlip;
                                        // The doubling happens before the division by 3, so a
                                        // height of 31 gives 20, not 18.
                                        this.titleY = (short) ((Res.spriteSizes[5][3] << 1) / 3);
                                        break;
                                    case 7:
                                        this.titleFlip = !this.titleFlip;
                                        this.titleY = (short) (Res.spriteSizes[5][3] / 3);
                                        break;
                                    case 8:
                                        this.titleFlip = !this.titleFlip;
                                        this.titleY = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if ((this.animFlags & 4) == 4) {
                            this.roadFrame++;
                            if (this.roadFrame >= this.roadLength) {
                                this.roadFrame = -1;
                                this.animFlags ^= 4;
                            } else {
                                switch (this.roadFrame) {
                                    case 0:
                                        // The road starts at y = 320, with its x offset by the
                                        // sprite width, and rises by the sprite height in two
                                        // steps. It jiggles by 2 pixels while the sign and lights
                                        // change, then grows to full height with small dips.
                                        this.roadX = (short) -Res.spriteSizes[1][2];
                                        this.roadY = 320;
                                        this.roadHeight = 0;
                                        this.roadSign = -1;
                                        this.roadLight = -1;
                                        this.carX = 320;
                                        break;
                                    case 1:
                                        this.roadX = (short) (-Res.spriteSizes[1][2] >> 1);
                                        this.roadY = (short) (320 - (Res.spriteSizes[2][2] >> 1));
                                        break;
                                    case 2:
                                        this.roadX = 0;
                                        this.roadY = (short) (320 - Res.spriteSizes[2][2]);
                                        this.roadSign = 0;
                                        break;
                                    // The road sign appears at frame 2 and changes at frame 3. The
                                    // lights then run through three states before they are
                                    // cleared.
                                    case 3:
                                        this.roadX = -2;
                                        this.roadY = (short) (320 - Res.spriteSizes[2][2] + 2);
                                        this.roadSign = 1;
                                        break;
                                    case 4:
                                        this.roadX = 0;
                                        this.roadY = (short) (320 - Res.spriteSizes[2][2]);
                                        this.roadSign = -1;
                                        break;
                                    case 5:
                                        this.roadX = -2;
                                        this.roadY = (short) (320 - Res.spriteSizes[2][2] + 2);
                                        break;
                                    case 6:
                                        this.roadX = 0;
                                        this.roadY = (short) (320 - Res.spriteSizes[2][2]);
                                        this.roadLight = 0;
                                        break;
                                    case 7:
                                        this.roadLight = 1;
                                        this.roadHeight = (short) (Res.spriteSizes[2][3] >> 1);
                                        break;
                                    case 8:
                                        this.roadLight = 2;
                                        this.roadHeight = Res.spriteSizes[2][3];
                                        break;
                                    case 9:
                                        this.roadLight = -1;
                                        this.roadHeight = (short) (Res.spriteSizes[2][3] - 2);
                                        break;
                                    case 10:
                                        this.roadHeight = Res.spriteSizes[2][3];
                                        break;
                                    case 11:
                                        this.roadHeight = (short) (Res.spriteSizes[2][3] - 2);
                                        break;
                                    case 12:
                                        this.roadHeight = Res.spriteSizes[2][3];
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
                            this.carFrame++;
                            if (this.carFrame >= this.carLength) {
                                this.carFrame = -1;
                                this.animFlags ^= 0x10;
                            } else {
                                switch (this.carFrame) {
                                    case 0:
                                        this.carSpark = -1;
                                        this.carX = 320;
                                        break;
                                    case 1:
                                        this.carSpark = 0;
                                        for (int slot = 0; slot < this.slotWidths.length; slot++) {
                                            // Frames 1 to 5 move each bar toward its target width.
                                            // The target uses the same 999 scale as the fitting
                                            // code.
                                            this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 1);
                                        }
                                        break;
                                    case 2:
                                        this.carSpark = 1;
                                        for (int slot = 0; slot < this.slotWidths.length; slot++) {
                                            this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 2);
                                        }
                                        break;
                                    case 3:
                                        this.carSpark = 3;
                                        for (int slot = 0; slot < this.slotWidths.length; slot++) {
                                            this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 3);
                                        }
                                        break;
                                    case 4:
                                        this.carSpark = 2;
                                        for (int slot = 0; slot < this.slotWidths.length; slot++) {
                                            this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 4);
                                        }
                                        break;
                                    case 5:
                                        this.carSpark = 1;
                                        for (int slot = 0; slot < this.slotWidths.length; slot++) {
                                            this.slotWidths[slot] = approach(this.slotWidths[slot], this.barTarget[slot] * this.barImages[0].getWidth() / 999, 5, 5);
                                        }
                                        break;
                                    case 6:
                                        this.carSpark = 3;
                                        break;
                                    case 7:
                                        this.carSpark = 3;
                                        this.carX = 315;
                                        break;
                                    case 8:
                                        this.carSpark = -1;
                                        // The car settles against the right edge at x = 320 minus
                                        // its width, jiggling by 2 pixels.
                                        this.carX = (short) (320 - this.carImages[this.carIndex].getWidth() - 2);
                                        break;
                                    case 9:
                                        this.carX = (short) (320 - this.carImages[this.carIndex].getWidth());
                                        break;
                                    case 10:
                                        this.carX = (short) (320 - this.carImages[this.carIndex].getWidth() - 2);
                                        break;
                                    case 11:
                                        this.carX = (short) (320 - this.carImages[this.carIndex].getWidth());
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if ((this.animFlags & 8) == 8) {
                            this.pictureFrame++;
                            if (this.pictureFrame >= this.pictureLength) {
                                this.pictureFrame = -1;
                                this.animFlags ^= 8;
                            } else {
                                switch (this.pictureFrame) {
                                    case 0:
                                        this.pictureY = 240;
                                        this.pictureGear = 0;
                                        this.gaugeWidth = 0;
                                        this.gaugeX = 320;
                                        break;
                                    case 1:
                                        // The picture rises from y = 240 by a third of its height,
                                        // then to its full height, and jiggles by 2. The gauge
                                        // slides in from x = 320 as the gear changes, and its
                                        // width opens in two halves.
                                        this.pictureY = (short) (240 - this.pictureImages[this.pictureIndex].getHeight() / 3);
                                        break;
                                    case 2:
                                        this.pictureY = (short) (240 - this.pictureImages[this.pictureIndex].getHeight() + 2);
                                        this.gaugeX = (short) (320 - Res.spriteSizes[8][2] - Res.spriteSizes[12][2]);
                                        break;
                                    case 3:
                                        this.pictureY = (short) (240 - this.pictureImages[this.pictureIndex].getHeight());
                                        this.gaugeX = (short) (320 - Res.spriteSizes[8][2] - Res.spriteSizes[12][2] + 2);
                                        break;
                                    case 4:
                                        this.pictureY = (short) (240 - this.pictureImages[this.pictureIndex].getHeight() + 2);
                                        break;
                                    case 5:
                                        this.pictureY = (short) (240 - this.pictureImages[this.pictureIndex].getHeight());
                                        this.gaugeX = (short) (320 - Res.spriteSizes[8][2] - Res.spriteSizes[12][2] + 2);
                                        break;
                                    case 6:
                                        this.pictureY = (short) (240 - this.pictureImages[this.pictureIndex].getHeight() + 2);
                                        // The gauge position follows the width of the gear sprite
                                        // shown: sprites 8 to 11 each give a different offset from
                                        // x = 320.
                                        this.gaugeX = (short) (320 - Res.spriteSizes[9][2] - Res.spriteSizes[12][2]);
                                        this.pictureGear = 1;
                                        break;
                                    case 7:
                                        this.pictureY = (short) (240 - this.pictureImages[this.pictureIndex].getHeight());
                                        this.gaugeX = (short) (320 - Res.spriteSizes[10][2] - Res.spriteSizes[12][2]);
                                        this.pictureGear = 2;
                                        break;
                                    case 8:
                                        this.gaugeX = (short) (320 - Res.spriteSizes[11][2] - Res.spriteSizes[12][2]);
                                        this.pictureGear = 3;
                                        break;
                                    case 9:
                                        this.gaugeX = (short) (320 - Res.spriteSizes[10][2] - Res.spriteSizes[12][2]);
                                        this.pictureGear = 6;
                                        break;
                                    case 10:
                                        this.gaugeX = (short) (320 - Res.spriteSizes[9][2] - Res.spriteSizes[12][2]);
                                        this.pictureGear = 5;
                                        break;
                                    case 11:
                                        this.gaugeX = (short) (320 - Res.spriteSizes[8][2] - Res.spriteSizes[12][2]);
                                        this.pictureGear = 0;
                                        break;
                                    case 12:
                                        // The gauge opens to half the width of its image and then
                                        // to the full width.
                                        this.gaugeWidth = (short) (this.gaugeImages[0].getWidth() >> 1);
                                        break;
                                    case 13:
                                        this.gaugeWidth = (short) this.gaugeImages[0].getWidth();
                                        break;
                                    case 14:
                                        this.gaugeWidth = (short) this.gaugeImages[0].getWidth();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if ((this.animFlags & 0x20) == 32) {
                            this.panelFrame++;
                            if (this.panelFrame >= this.panelLength) {
                                this.panelFrame = -1;
                                this.animFlags ^= 0x20;
                            } else {
                                switch (this.panelFrame) {
                                    case 0:
                                        this.panelOffset = 0;
                                        break;
                                    case 1:
                                        this.panelOffset = 0;
                                        break;
                                    case 2:
                                        this.panelOffset = 0;
                                        break;
                                    case 3:
                                        // The panel holds for three frames, then moves in
                                        // quarters. For example, a target of 40 gives 10, 20, 30
                                        // and 40.
                                        this.panelOffset = (byte) (this.panelTarget / 4);
                                        break;
                                    case 4:
                                        // Integer division rounds down; for example, a target of
                                        // 10 gives 2, 5, 7 and 10.
                                        this.panelOffset = (byte) ((this.panelTarget << 1) / 4);
                                        break;
                                    case 5:
                                        this.panelOffset = (byte) (this.panelTarget * 3 / 4);
                                        break;
                                    case 6:
                                        this.panelOffset = this.panelTarget;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if ((this.animFlags & 0x40) == 64) {
                            this.stageBannerFrame++;
                            if (this.stageBannerFrame >= this.stageBannerLength) {
                                this.stageBannerFrame = -1;
                                this.animFlags ^= 0x40;
                            } else {
                                switch (this.stageBannerFrame) {
                                    case 0:
                                        this.stageBannerX = (short) -Res.iconSizes[16][3];
                                        // The banner slides in from the left by its width, then
                                        // drops from y = 160 toward the top while its phase
                                        // alternates.
                                        this.stageBannerY = 160;
                                        this.stageBannerPhase = 0;
                                        break;
                                    case 1:
                                        this.stageBannerX = (short) (-Res.iconSizes[16][3] + 3);
                                        break;
                                    case 2:
                                        this.stageBannerX = 0;
                                        break;
                                    case 3:
                                        this.stageBannerX = 3;
                                        break;
                                    case 4:
                                        this.stageBannerX = 0;
                                        this.stageBannerPhase = 1;
                                        break;
                                    case 5:
                                        this.stageBannerPhase = 2;
                                        break;
                                    case 6:
                                        this.stageBannerPhase = 1;
                                        break;
                                    case 7:
                                        this.stageBannerPhase = 2;
                                        break;
                                    case 8:
                                        this.stageBannerPhase = 2;
                                        this.stageBannerY = 156;
                                        break;
                                    case 9:
                                        this.stageBannerY = 2;
                                        break;
                                    case 10:
                                        this.stageBannerY = 0;
                                        break;
                                    case 11:
                                        this.stageBannerY = 2;
                                        break;
                                    case 12: {
                                        // preselect the first stage not finished yet
                                        this.stageBannerY = 0;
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
                            this.menuSlideFrame++;
                            if (this.menuSlideFrame >= this.menuSlideLength) {
                                this.menuSlideFrame = -1;
                                this.animFlags ^= 0x80;
                            } else {
                                switch (this.menuSlideFrame) {
                                    case 0:
                                        // The menu offset falls in fifths; for example, a start of
                                        // 50 gives 50, 40, 30, 20, 10 and 0. The x offset then
                                        // doubles from 20 up to 160.
                                        this.menuSlideOffset = this.menuSlideStart;
                                        this.menuSlideX = 0;
                                        break;
                                    case 1:
                                        this.menuSlideOffset = (byte) ((this.menuSlideStart << 2) / 5);
                                        break;
                                    case 2:
                                        this.menuSlideOffset = (byte) (this.menuSlideStart * 3 / 5);
                                        break;
                                    case 3:
                                        // Integer division rounds down; for example, a start of 7
                                        // gives 5, 4, 2, 1 and 0.
                                        this.menuSlideOffset = (byte) ((this.menuSlideStart << 1) / 5);
                                        break;
                                    case 4:
                                        this.menuSlideOffset = (byte) (this.menuSlideStart / 5);
                                        break;
                                    case 5:
                                        this.menuSlideOffset = 0;
                                        break;
                                    case 6:
                                        this.menuSlideX = 20;
                                        break;
                                    case 7:
                                        this.menuSlideX = 40;
                                        break;
                                    case 8:
                                        this.menuSlideX = 80;
                                        break;
                                    case 9:
                                        this.menuSlideX = 160;
                                        this.menuTop = 160;
                                        // The slide's last frame starts a shake, and it opens
                                        // screen 3 when the selected item's type is 3.
                                        addFlags((short) 1);
                                        // menuItemTypes must have an entry for menuItem when the
                                        // slide ends.
                                        if (this.menuItemTypes[this.menuItem] == 3) {
                                            setScreen(3, null);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if ((this.animFlags & 0x100) == 256) {
                            this.blinkFrame++;
                            if (this.blinkFrame >= this.blinkLength) {
                                this.blinkFrame = -1;
                                this.animFlags ^= 0x100;
                            } else {
                                switch (this.blinkFrame) {
                                    case 0:
                                        // The blink cycles through phases 0 to 3 and then returns
                                        // to 0.
                                        this.blinkPhase = 0;
                                        break;
                                    case 1:
                                        this.blinkPhase = 1;
                                        break;
                                    case 2:
                                        this.blinkPhase = 2;
                                        break;
                                    case 3:
                                        this.blinkPhase = 3;
                                        break;
                                    case 4:
                                        this.blinkPhase = 0;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if ((this.animFlags & 0x200) == 512) {
                            // reveal the dialog text a few characters at a time
                            this.textShown += 4;
                            // The line count follows the share of characters shown. For example,
                            // 12 of 40 characters over 5 lines gives 1 line.
                            this.linesShown = (byte) (this.textShown * this.textLines / this.textLength);
                            boolean done;
                            // The reveal stops at textLength, and all lines are shown on the last
                            // step.
                            if (this.textShown >= this.textLength) {
                                this.textShown = this.textLength;
                                this.linesShown = this.textLines;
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
                            if (this.curtainClosed) {
                                this.curtainTop -= 2;
                                // Shrinking empties the top bar first, then the bottom bar.
                                if (this.curtainTop <= 0) {
                                    this.curtainTop = 0;
                                    this.curtainBottom -= 2;
                                    if (this.curtainBottom <= 0) {
                                        this.curtainBottom = 0;
                                    }
                                }
                                // The width shrinks by 20 per step and is capped at 0.
                                this.curtainWidth -= 20;
                                if (this.curtainWidth <= 0) {
                                    this.curtainWidth = 0;
                                }
                            } else {
                                this.curtainTop += 2;
                                // The top bar fills before the bottom bar starts to move.
                                if (this.curtainTop >= this.curtainMax) {
                                    this.curtainTop = this.curtainMax;
                                    this.curtainBottom += 2;
                                    if (this.curtainBottom >= this.curtainMax) {
                                        this.curtainBottom = this.curtainMax;
                                    }
                                }
                                this.curtainWidth += 20;
                                if (this.curtainWidth >= 320) {
                                    this.curtainWidth = 320;
                                }
                            }
                            // The growing direction ends by setting curtainClosed. The following
                            // run shrinks everything back to zero and then starts the race. Both
                            // directions take 16 steps: 320 / 20 for the width, and 8 steps of 2
                            // for each bar up to curtainMax of 16.
                            if (this.curtainClosed && this.curtainBottom == 0 && this.curtainWidth == 0) {
                                this.animFlags ^= 0x400;
                                enterScreen(Res.RACE_START);
                                this.curtainClosed = false;
                            } else if (!this.curtainClosed && this.curtainWidth == 320) {
                                this.animFlags ^= 0x400;
                                this.curtainClosed = true;
                            }
                        }
                        if ((this.animFlags & 0x800) == 2048) {
                            this.countdownFrame++;
                            // The comparison is greater-than, so the countdown plays
                            // countdownLength + 1 frames (0 to 30) before it ends.
                            if (this.countdownFrame > this.countdownLength) {
                                this.countdownFrame = -1;
                                this.animFlags ^= 0x800;
                                // The car's round is read from hud before hud.nextRound is called.
                                // At hud round 4 the car's speed is set to 50.
                                this.cars[0].round = (byte) (this.hud.round + 1);
                                this.hud.nextRound();
                                if (this.hud.round == 4) {
                                    this.cars[0].setSpeed(50);
                                }
                            } else {
                                switch (this.countdownFrame) {
                                    case 0:
                                        // The countdown drives shakeIndex directly, using only the
                                        // last two entries of shakeOffsets.
                                        this.shakeIndex = 2;
                                        // The countdown opens with a shake and a flash offset of
                                        // 60. The banner then slides in from x = 320 through 80
                                        // and -80 to 0.
                                        this.flashOffset = 60;
                                        this.bannerX = 320;
                                        break;
                                    case 1:
                                        this.shakeIndex = 3;
                                        this.flashOffset = 0;
                                        break;
                                    case 2:
                                        this.shakeIndex = -1;
                                        break;
                                    case 3:
                                        this.bannerX = 80;
                                        break;
                                    case 4:
                                        this.bannerX = -80;
                                        break;
                                    case 5:
                                        this.bannerX = 0;
                                        break;
                                    case 6:
                                        this.shakeIndex = 2;
                                        break;
                                    case 7:
                                        this.shakeIndex = 3;
                                        break;
                                    case 8:
                                        // countdownDone is set partway through the countdown, not
                                        // at its end.
                                        this.countdownDone = true;
                                        break;
                                    case 9:
                                        this.shakeIndex = 2;
                                        break;
                                    case 10:
                                        this.shakeIndex = 3;
                                        break;
                                    case 11:
                                        this.shakeIndex = -1;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        if ((this.animFlags & 0x1000) == 4096) {
                            this.flashTimer++;
                            boolean done;
                            // The flash lasts 11 steps. flashTimer is reset to 0 for the next
                            // flash.
                            if (this.flashTimer > 10) {
                                this.flashTimer = 0;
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
                        // During the race, descText shows Res.labelPause and the left text is
                        // cleared.
                        if (this.descText != Res.labelPause) {
                            this.descText = Res.labelPause;
                        }
                        boolean pressed = false;
                        // Input bits 0x100 and 0x10 are passed to battle.update as a press. Bit
                        // 0x200 goes to handleSoftKey instead.
                        if ((this.inputFlags & 0x100) != 256 && (this.inputFlags & 0x10) != 16) {
                            if ((this.inputFlags & 0x200) == 512) {
                                this.inputFlags = 0;
                                this.pendingEvent = -1;
                                int result;
                                // The soft key is handled by battle. A result of 1 ends the race
                                // the same way a finish does, and 10 or more starts the curtain
                                // with the rest kept in resultCode. Either way, the race is not
                                // updated this step.
                                if ((result = this.battle.handleSoftKey(this)) == 1) {
                                    this.dirtyFlags ^= 2;
                                    // Prize money applies only when the race was the current
                                    // career level. A zero prize advances score at once and saves.
                                    if (this.score == this.battle.level) {
                                        this.prizeLeft = Res.levelPrizes[this.battle.level][1];
                                        if (this.prizeLeft != 0) {
                                            // The prize is counted out in fifths on screen 20. For
                                            // example, 230 gives a step of 46.
                                            this.prizeStep = this.prizeLeft / 5;
                                            setScreen(20, new StringBuffer().append(Res.textPrize).append(this.prizeLeft).toString());
                                            break update;
                                        }
                                        // With no prize to count, the level is marked as cleared
                                        // at once.
                                        this.score++;
                                        enterScreen(Res.CAREER);
                                        saveProgress();
                                        break update;
                                    }
                                    enterScreen(Res.CAREER);
                                    break update;
                                }
                                // The 10 offset separates the curtain results from the small codes
                                // handled below.
                                if (result >= 10) {
                                    this.resultCode = (byte) (result - 10);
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
                        // stuckCounter counts up from a negative start by 15 per step. A start of
                        // -60 reaches 0 after four steps and is cleared on the fifth, when it
                        // passes 0.
                        if (this.isStuck) {
                            // isStuck is cleared as soon as stuckCounter rises above 0.
                            this.stuckCounter += 15;
                            if (this.stuckCounter > 0) {
                                this.stuckCounter = 0;
                                this.isStuck = false;
                            }
                            this.inputFlags = 0;
                        } else {
                            int result;
                            // A result of 10 or more stores result minus 10 and starts the
                            // curtain. 1 is a finish, 2 starts a shake, 3 adds battle.prizeCar,
                            // and 4 starts the flash. For 0 and other values, only the game-over
                            // check follows.
                            if ((result = this.battle.update(pressed)) >= 10) {
                                this.resultCode = (byte) (result - 10);
                                addFlags((short) 1024);
                            } else if (result == 1) {
                                this.dirtyFlags ^= 2;
                                if (this.score == this.battle.level) {
                                    this.prizeLeft = Res.levelPrizes[this.battle.level][1];
                                    if (this.prizeLeft != 0) {
                                        this.prizeStep = this.prizeLeft / 5;
                                        setScreen(20, new StringBuffer().append(Res.textPrize).append(this.prizeLeft).toString());
                                    } else {
                                        this.score++;
                                        enterScreen(Res.CAREER);
                                        saveProgress();
                                    }
                                } else {
                                    enterScreen(Res.CAREER);
                                }
                            } else if (result == 2) {
                                // Result 2 starts the shake animation during the race.
                                addFlags((short) 1);
                            } else {
                                if (result == 3) {
                                    // Result 3 adds the car given by battle.prizeCar.
                                    addEntry((byte) this.battle.prizeCar);
                                } else if (result == 4) {
                                    // Result 4 starts the 11-step flash.
                                    addFlags((short) 4096);
                                } else if (result != 0) {
                                    this.pendingEvent = -1;
                                }
                                // When battle reports the game over, the race bits are wiped and
                                // the race is cleared before the game-over screen is entered.
                                if (this.battle.isOver()) {
                                    endRace();
                                    this.dirtyFlags = 0;
                                    clearRace();
                                    enterScreen(Res.GAME_OVER);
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
                if (this.screenState == Res.FADE) {
                    // The fade reaches 100 after 20 steps of 5. fadePhase alternates between 0 and
                    // 1 on each step.
                    this.fadeLevel += 5;
                    this.fadePhase++;
                    this.fadePhase %= 2;
                    // The state switches only once the fade is full and a target is set. Each
                    // target state starts its entry animations here through addFlags.
                    if (this.fadeLevel >= 100 && this.nextState != -1) {
                        this.screenState = this.nextState;
                        // Entering the main menu starts the menu slide, which may open screen 3 at
                        // its end.
                        if (this.screenState == Res.MAIN_MENU) {
                            addFlags((short) 128);
                        } else if (this.screenState == Res.QUICK_RACE) {
                            addFlags((short) 4);
                            addFlags((short) 32);
                        } else if (this.screenState == Res.SHOP) {
                            addFlags((short) 32);
                        } else if (this.screenState == Res.GARAGE) {
                            addFlags((short) 4);
                            addFlags((short) 32);
                        } else if (this.screenState == Res.RACE && this.mode2 == 1 && (this.speed == 0 || this.speed == 2)) {
                            this.dirtyFlags = 2;
                        } else if (this.screenState == Res.TRACK_SELECT) {
                            // Track select plays the title, picture and stage banner animations
                            // together.
                            addFlags((short) 2);
                            addFlags((short) 8);
                            addFlags((short) 64);
                        } else if (this.screenState == Res.CHALLENGES) {
                            // The challenge list replays the stage banner, whose last frame
                            // preselects the first challenge not yet finished.
                            addFlags((short) 64);
                        } else if (this.screenState == Res.RACE_SETUP) {
                            addFlags((short) 4);
                            addFlags((short) 32);
                        } else if (this.screenState == Res.CREDITS) {
                            // Entering the credits restarts their elapsed time and clock.
                            this.elapsed = 0;
                            this.logoTime = 0L;
                        } else if (this.screenState == Res.RACE_START) {
                            // The curtain bit was cleared when the curtain finished shrinking, so
                            // the XOR here sets it again. Since curtainClosed was reset to false,
                            // the curtain now runs in the growing direction over the race.
                            this.dirtyFlags |= 2;
                            this.dirtyFlags |= 1;
                            this.animFlags ^= 0x400;
                            this.screenState = Res.RACE;
                        }
                        // The player is reset on every state switch made by a fade.
                        resetPlayer();
                    }
                    // The clamp keeps the byte from passing 127 and wrapping while a fade keeps
                    // running with no next state (nextState is -1).
                    if (this.fadeLevel >= 100) {
                        this.fadeLevel = 100;
                    }
                } else if (this.screenState == Res.MAIN_MENU) {
                    updateMainMenu();
                } else if (this.screenState == Res.QUICK_RACE) {
                    updateQuickRace();
                } else if (this.screenState == Res.SHOP) {
                    updateShop();
                } else if (this.screenState == Res.GARAGE) {
                    updateGarage();
                } else if (this.screenState == Res.RACE) {
                    updateRace();
                } else if (this.screenState == Res.CAREER) {
                    updateCareer();
                } else if (this.screenState == Res.TRACK_SELECT) {
                    updateTrackSelect();
                } else if (this.screenState == Res.STORY) {
                    updateStory();
                } else if (this.screenState == Res.CHALLENGES) {
                    updateChallenges();
                } else if (this.screenState == Res.SPLASH) {
                    // On the splash screen, any input goes to the main menu.
                    if (this.inputFlags != 0) {
                        this.inputFlags = 0;
                        enterScreen(Res.MAIN_MENU);
                    }
                } else if (this.screenState == Res.RACE_SETUP) {
                    updateRaceSetup();
                } else if (this.screenState == Res.ENDING) {
                    updateEnding();
                } else if (this.screenState == Res.INTRO) {
                    updateIntro();
                } else if (this.screenState == Res.CREDITS) {
                    updateCredits();
                }
            }
        }
        repaint();
        // serviceRepaints blocks until the pending paint has run, so each step is drawn before the
        // next step starts.
        serviceRepaints();
    }
}
