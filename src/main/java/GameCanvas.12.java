import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One canvas serves every screen. changeState loads each screen's resources, and run drives the
 * frames.
 */
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {

    private CarMidlet midlet = null;
    public Scene scene = null;
    private Car[] cars = null;
    private Cursor cursor = null;
    private Input input = null;

    private boolean busy = false;
    private boolean ready = false;

    private Display display = null;
    private boolean running = true;
    private Font font = null;
    private Thread thread = null;

    private static int[] carIndexMap = {0, 1, 2, 3, 4, 5, 6, 7};

    private Image titleImage = null;
    private Image splashImage = null;
    private Image backdropImage = null;
    private Image menuImage = null;
    private Image gameStartImage = null;
    private Image moneyNumImage = null;
    private Image speedNumImage = null;
    private Image listImage = null;
    private Image otherImage = null;
    private Image loopImage = null;
    private Image chooseMenImage = null;
    private Image[] teamSignImages = new Image[6];
    private Image[] halfImages = new Image[13];
    private Image[] headImages = new Image[7];
    private Image clipImage = null;
    private Image selectRectImage = null;
    private Image[] carImages = null;
    private Image[] attNumImages = new Image[3];
    private Image shopImage = null;
    private Image selectCarImage = null;
    private Image taskSelectImage = null;
    private Image chooseEnemyImage = null;
    private Image selectEnemyImage = null;
    private Image nameWordImage = null;
    private Image mapImage = null;
    private Image wordImage = null;
    private Image toolImage = null;
    private Image skillImage = null;
    private Image rectImage = null;
    private Image[] mapSideImages = new Image[2];
    private Image bigMapSelectImage = null;
    private Image mapOtherImage = null;
    private Image smallMapNameImage = null;
    private Image[] smallMapImages = new Image[6];
    private Image loadingImage = null;
    private Image arkImage = null;
    private Image smallToolImage = null;
    private Image toolNumImage = null;
    private Image aimImage = null;
    private Image leftMenuImage = null;
    private Image tyreImage = null;
    private Image resultImage = null;
    private Image[] headIcons = null;
    private Image backImage = null;
    private Image roadMoneyImage = null;
    private Image[] otherWordImages = new Image[2];
    private Image maxAcceImage = null;
    private Image skillIconImage = null;
    private Image skillEffectImage = null;
    private Image winImage = null;
    private Image showDirImage = null;
    private Image turnImage = null;
    private Image menuBackImage = null;
    private Image borderImage = null;
    private Image skillFullImage = null;
    private Image[] gurImages = new Image[3];
    private Image carRiseImage = null;
    private Image carAcceImage = null;
    private Image carEdgeImage = null;
    private Image carSwerveImage = null;
    private Image badImage = null;
    private Image carHitImage = null;
    private Image carFountImage = null;
    private Image[] toolEffectImages = new Image[5];
    private Image lineImage = null;
    private Image helpImage = null;
    private Image toolWordImage = null;
    private Graphics bufferGraphics = null;
    private int frameCount = 0;
    private byte loadPhase = -1;
    private byte[][] skillFrames = null;
    private byte[][] skillData = null;
    private short[][][] effectFrames = new short[6][][];
    private byte[][][][] effectData = new byte[6][][][];
    private int stateTimer = 0;
    private boolean stateChanged = false;
    private int screenState = 0;
    private int nextGameState = -1;
    private int raceStep = 0;
    private int raceSubStep = 0;
    private int scrollIndex = 0;
    private byte racePhase = 0;
    private boolean redraw = true;
    private byte[] selectableCars = null;
    private boolean fromMap = false;
    private byte menuFlag = 0;
    private byte raceCountdown = 0;
    private short bonusTime = 0;
    private short resultX = 0;
    private byte hitCount = 0;
    private byte[] rankOrder = null;
    private int[] raceTimes = null;
    private byte lapIndex = 0;
    private short textOffset = 0;
    private byte textLine = 0;
    private byte[] keyStates = new byte[4];
    private boolean[][] unlockedParts = null;
    private boolean[] unlockedCars = null;
    private boolean[] completedTasks = null;
    private int openedMaps;
    private int ownedCarCount = 0;
    private byte[] ownedCars = null;
    private boolean textShown = false;
    private short storyScrollY = 0;
    private byte storyPage = 0;
    private byte pickedItems = 0;
    private byte usedItems = 0;
    private byte pressedItem = -1;
    private byte menuRows = 0;
    private byte menuRowsShown = 0;
    private int menuScrollY = 0;
    private byte menuIndex = 0;
    private short menuDelay = 0;
    private byte[] keyBuffer = null;
    private byte inputLength = 0;
    private long raceStartTime = 0L;
    private short mapScrollX = 0;
    private byte[] mapRandoms = null;
    private boolean[] mapRevealed = null;
    private byte currentMap = -1;
    private byte selectedMap = 0;
    private byte mapBlink = 0;
    private String[][] helpTexts = null;
    private byte menuState = 0;
    private int[][] bestTimes = null;
    private String[][] bestNames = null;
    private byte listRows = 0;
    private byte[] shopCarIds = null;
    private byte shopIndex = 0;
    private byte panelState = 0;
    private byte panelIndex = 0;
    private byte panelScroll = 0;
    private byte panelOffset = 0;
    private String inputText = null;
    private short inputCursor = 0;
    private byte taskIndex = -1;
    private byte firstOpenTask = 0;
    private short taskScrollY = 0;
    private byte nextMapId = 0;
    public byte[] toolCounts = new byte[4];
    private boolean bossRace = false;
    private short creditsY = 0;
    private String messageTitle = null;
    private String messageText = null;
    private byte skillIndex = 0;
    private byte enemyCount = 7;
    private byte enemyIndex = 0;
    private byte carSelection = 0;
    private byte teamPage = 0;
    private byte opponentCount = 1;
    private byte freeMapIndex = 0;
    private short selectTimer = 0;
    private byte taskCarIndex = 0;
    public static byte raceResult = -1;
    private long pauseStart = 0L;
    private long pausedTotal = 0L;
    public byte gameMode = 0;
    private byte teamAnimStep = -1;
    private byte leftTeam = -1;
    private byte rightTeam = -1;
    private byte introFrame = 0;
    private boolean introDone = false;
    private short titleY = 0;
    private short panelHeight = 0;
    private short bannerX = 0;
    private short listX = 0;
    private short listOffset = 0;
    private short teamPanelX = 0;
    private short carPanelX = 0;
    private short mapPanelX = 0;
    private short fadeLevel = 0;

    /**
     * Switches screens. It clears per-screen text and input, shows the loading screen, loads the
     * target state's resources with updateFrame between loads, and sets nextGameState for the
     * states that enter through it. It can call itself once and return from two branches.
     */
    private void changeState(int state) {
        clearKeys();
        textShown = false;
        textOffset = 0;
        textLine = 0;
        if (messageTitle != null) {
            messageTitle = null;
        }
        if (messageText != null) {
            messageText = null;
        }
        nextGameState = -1;
        inputLength = 0;
        // The previous screen's references are collected before the new screen's images are
        // allocated.
        System.gc();
        // The loading and back images are kept for the life of the canvas, since every state
        // change draws the loading screen before anything else is loaded.
        if (loadingImage == null) {
            loadingImage = loadImage("/res/loading.png");
        }
        if (backImage == null) {
            backImage = loadImage("/res/back.png");
        }
        // The loading state is set before the first updateFrame, so each updateFrame below redraws
        // progress while resources load.
        screenState = Const.STATE_LOADING;
        updateFrame();
        scrollIndex = 0;
        raceStep = 0;
        raceSubStep = 0;
        bossRace = false;
        int mapNumber = 0;
        // Default load phase. The menu, game, title, demo and round branches set their own value.
        loadPhase = 2;
        // The in-race transitions keep input and the running race between rounds. Every other
        // target drops input and calls releaseRace before loading.
        if (state != Const.STATE_NEXT_ROUND && state != Const.STATE_ROUND_END && state != Const.STATE_NEXT_MAP) {
            input = null;
            releaseRace();
        }
        redraw = true;
        setHint((short) -1);
        if (state == Const.STATE_MENU) {
            menuState = 0;
            borderImage = loadImage("/res/bianjiao.png");
            updateFrame();
            gameStartImage = loadImage("/res/gamestart.png");
            updateFrame();
            menuBackImage = loadImage("/res/menuback.png");
            updateFrame();
            gameMode = 0;
            fromMap = false;
            menuImage = loadImage("/res/menu.png");
            updateFrame();
            smallMapNameImage = loadImage("/res/smallmap/smallmapname.png");
            updateFrame();
            smallToolImage = loadImage("/res/smalltool.png");
            updateFrame();
            moneyNumImage = loadImage("/res/moneynum.png");
            updateFrame();
            turnImage = loadImage("/res/trun.png");
            updateFrame();
            helpImage = loadImage("/res/help.png");
            updateFrame();
            keyBuffer = new byte[10];
            // The ranking table is built only once. A time of -1 with an empty name marks an
            // unused slot, and these defaults stay whenever the store is empty or cannot be read.
            if (bestTimes == null) {
                bestTimes = new int[6][5];
                bestNames = new String[6][5];
                for (int i1 = 0; i1 < bestTimes.length; i1++) {
                    for (int i2 = 0; i2 < bestTimes[i1].length; i2++) {
                        bestTimes[i1][i2] = -1;
                        bestNames[i1][i2] = "";
                    }
                }
                // load the saved ranking, if any
                try {
                    recordStore = RecordStore.openRecordStore(Const.RANKING_NAME, true);
                    if (recordStore.getNumRecords() > 0) {
                        // Record 1 holds the 6 x 5 table row by row, each slot an int time
                        // followed by a UTF name. The read order must match the order it was
                        // written in. If reading fails part way, slots already read keep their
                        // stored values and the rest keep the defaults.
                        byte[] record = recordStore.getRecord(1);
                        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
                        for (int i1 = 0; i1 < bestTimes.length; i1++) {
                            for (int i2 = 0; i2 < bestTimes[i1].length; i2++) {
                                bestTimes[i1][i2] = stream.readInt();
                                bestNames[i1][i2] = stream.readUTF();
                            }
                        }
                        recordStore.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }
            }
            initMenu();
            // The shift binds after the add, so this is half the row count, rounded up. With a top
            // margin of 20 and rows 20 high: (240 - 40) / 20 = 10, then (10 + 1) >> 1 = 5 rows.
            menuRows = (byte) ((240 - (Const.MENU_LAYOUT[0][3] << 1)) / Const.MENU_LAYOUT[1][3] + 1 >> 1);
            menuRowsShown = menuRows;
            menuIndex = 0;
            menuScrollY = 0;
            menuDelay = 500;
            pressedItem = -1;
            loadPhase = 1;
            updateFrame();
        } else if (state == Const.STATE_CAR_SHOP) {
            otherWordImages[1] = loadImage("/res/otherword2.png");
            chooseMenImage = loadImage("/res/choosemen.png");
            wordImage = loadImage("/res/word.png");
            updateFrame();
            shopImage = loadImage("/res/shop.png");
            moneyNumImage = loadImage("/res/moneynum.png");
            updateFrame();
            attNumImages[0] = loadImage("/res/attnum1.png");
            attNumImages[1] = loadImage("/res/attnum2.png");
            attNumImages[2] = loadImage("/res/attnum3.png");
            // initShopCars must run first, because carImages is sized from shopCarIds. Shop ids
            // are 0-based, so id 4 loads car/5.png.
            initShopCars();
            carImages = new Image[shopCarIds.length];
            nameWordImage = loadImage("/res/nameword.png");
            for (int i1 = 0; i1 < carImages.length; i1++) {
                carImages[i1] = loadImage("/res/car/" + (shopCarIds[i1] + 1) + ".png");
                updateFrame();
            }
            shopIndex = 0;
            // Stat bars animate up from zero, and the shown stats start at the first shop car.
            // This needs at least one entry in shopCarIds.
            for (int i1 = 0; i1 < statAnim.length; i1++) {
                statAnim[i1] = 0;
                statBonus[i1] = 0;
                carStats[i1] = Const.CAR_STATS[shopCarIds[0]][i1];
            }
            updateFrame();
            panelState = 3;
            panelIndex = 0;
            // Rows that fit between the panel header and the list footer in a 230-pixel area. With
            // footer 20, panel 40, header 20 and row height 30: (230 - 20 - 70) / 30 + 1 = 5. The
            // same formula is used for car select and task car select, so keep all three in step.
            listRows = (byte) ((230 - Const.LIST_LAYOUT[2][3] - (10 + Const.PANEL_LAYOUT[1][3] + Const.LIST_LAYOUT[0][3])) / Const.LIST_LAYOUT[1][3] + 1);
            updateFrame();
        } else if (state == Const.STATE_TOOL_SHOP) {
            otherWordImages[1] = loadImage("/res/otherword2.png");
            updateFrame();
            toolImage = loadImage("/res/tool.png");
            moneyNumImage = loadImage("/res/moneynum.png");
            shopImage = loadImage("/res/shop.png");
            updateFrame();
            wordImage = loadImage("/res/word.png");
            selectEnemyImage = loadImage("/res/selectenemy.png");
            // The tool shop list fits in 148 pixels and adds no extra row. With footer 20 and rows
            // 30 high: (148 - 20) / 30 = 4 rows.
            listRows = (byte) ((148 - Const.LIST_LAYOUT[2][3]) / Const.LIST_LAYOUT[1][3]);
            updateFrame();
        } else if (state == Const.STATE_CAR_SELECT) {
            updateFrame();
            carSelection = 0;
            otherWordImages[0] = loadImage("/res/otherword1.png");
            chooseMenImage = loadImage("/res/choosemen.png");
            updateFrame();
            toolImage = loadImage("/res/tool.png");
            inputText = "";
            inputCursor = 0;
            nameWordImage = loadImage("/res/nameword.png");
            shopImage = loadImage("/res/shop.png");
            updateFrame();
            if (attNumImages == null) {
                attNumImages = new Image[3];
            }
            attNumImages[0] = loadImage("/res/attnum1.png");
            attNumImages[1] = loadImage("/res/attnum2.png");
            attNumImages[2] = loadImage("/res/attnum3.png");
            wordImage = loadImage("/res/word.png");
            updateFrame();
            carImages = new Image[ownedCarCount];
            for (int i1 = 0; i1 < ownedCarCount; i1++) {
                // ownedCars entries are used as file numbers as they stand, unlike shop ids, which
                // get + 1. carImages is sized by ownedCarCount, so ownedCars must hold at least
                // that many entries.
                carImages[i1] = loadImage("/res/car/" + ownedCars[i1] + ".png");
            }
            updateFrame();
            for (int i1 = 0; i1 < statAnim.length; i1++) {
                statAnim[i1] = 0;
                statBonus[i1] = 0;
            }
            selectCar(0);
            panelState = 2;
            panelIndex = 0;
            panelScroll = 0;
            panelOffset = 0;
            listRows = (byte) ((230 - Const.LIST_LAYOUT[2][3] - (10 + Const.PANEL_LAYOUT[1][3] + Const.LIST_LAYOUT[0][3])) / Const.LIST_LAYOUT[1][3] + 1);
            updateFrame();
        } else if (state == Const.STATE_GAME) {
            // cursor must already exist here. It is reset for every race mode before the
            // mode-specific setup.
            this.cursor.reset();
            lapIndex = 0;
            headIcons = null;
            raceStartTime = 0L;
            scene = null;
            input = null;
            rankOrder = null;
            raceTimes = null;
            raceCountdown = 0;
            bonusTime = 0;
            hitCount = 0;
            pickedItems = 0;
            usedItems = 0;
            loadPhase = 3;
            Scene.raceType = 3;
            lastRank = -1;
            updateFrame();
            if (gameMode == 1) {
                // championship race
                input = new Input(currentMap);
                skillIndex = 0;
                cars = new Car[1];
                cars[0] = new Car((byte) 0, true, null, this, (byte) 0);
                loadCarSprite(1);
                updateFrame();
                // On a map that is not the newest one, input is stepped until advance returns 2,
                // and mapNumber keeps the map of the last step. Map files are numbered from 1 and
                // Scene takes the index from 0, so map3.png pairs with index 2.
                if (currentMap != openedMaps) {
                    int i1 = 0;
                    while (input.advance(this) != 2) {
                        mapNumber = input.getMap(i1);
                        i1++;
                    }
                    mapImage = loadImage("/res/map" + mapNumber + ".png");
                    scene = new Scene((byte) (mapNumber - 1), cars[0], mapImage);
                } else {
                    int firstMap = input.getMap(0);
                    mapImage = loadImage("/res/map" + firstMap + ".png");
                    scene = new Scene((byte) (firstMap - 1), cars[0], mapImage);
                }
                scene.init();
                scene.reset();
                scene.setToolsEnabled(true);
                scene.placeItems();
                updateFrame();
                // Portraits load only for opponents that lack one. The array index is the opponent
                // id and the file is id + 1, so ids must stay below 13.
                for (int i1 = 0; i1 < input.opponents.length; i1++) {
                    if (halfImages[input.opponents[i1]] == null) {
                        halfImages[input.opponents[i1]] = loadImage("/res/half/" + (input.opponents[i1] + 1) + ".png");
                    }
                }
                updateFrame();
                tyreImage = loadImage("/res/tyre.png");
            } else if (gameMode == 2) {
                // task race
                Scene.raceType = 1;
                // Task columns used here: 2 is the 0-based map index, 0 gives the head icon count
                // minus one and the opponent setup, 3 == 1 unlocks the cursor, 4 != 0 sets part
                // row 1, 10 == 1 loads tools, 8 == 1 loads the skill images, and 12 is the road
                // money amount.
                mapImage = loadImage("/res/map" + (Const.TASKS[taskIndex][2] + 1) + ".png");
                headIcons = new Image[Const.TASKS[taskIndex][0] + 1];
                setupTaskRace(Const.TASKS[taskIndex][0], ownedCars[taskCarIndex]);
                updateFrame();
                scene = new Scene(Const.TASKS[taskIndex][2], cars[0], mapImage);
                scene.init();
                scene.reset();
                updateFrame();
                if (Const.TASKS[taskIndex][3] == 1) {
                    this.cursor.unlockAll();
                }
                if (Const.TASKS[taskIndex][4] != 0) {
                    cars[0].parts[1][0] = 7;
                    cars[0].parts[1][1] = 3;
                }
                updateFrame();
                if (Const.TASKS[taskIndex][10] == 1) {
                    // Effect slot 1 is never loaded here, in the free race, in the demo or in the
                    // next round. Keep these four loops identical so the effect arrays line up.
                    for (int i1 = 0; i1 < toolEffectImages.length; i1++) {
                        if (i1 != 1) {
                            toolEffectImages[i1] = loadImage("/res/tooleffect/" + i1 + ".png");
                            effectFrames[i1] = readClips("/res/tooleffect/toolclip" + i1 + ".bin");
                            effectData[i1] = readFrameSets("/res/tooleffect/toolframe" + i1 + ".bin");
                        }
                    }
                    lineImage = loadImage("/res/line.png");
                    arkImage = loadImage("/res/ark.png");
                    aimImage = loadImage("/res/aim.png");
                    toolNumImage = loadImage("/res/toolnum.png");
                    scene.setToolsEnabled(true);
                } else {
                    scene.setToolsEnabled(false);
                }
                updateFrame();
                if (Const.TASKS[taskIndex][8] == 1) {
                    skillImage = loadImage("/res/tooleffect/skill/0.png");
                    skillFullImage = loadImage("/res/skillfull.png");
                    skillIconImage = loadImage("/res/tooleffect/skill/skill.png");
                    skillEffectImage = loadImage("/res/tooleffect/skill/s1.png");
                }
                updateFrame();
                if (Const.TASKS[taskIndex][12] != 0) {
                    roadMoneyImage = loadImage("/res/roadmoney.png");
                    scene.setRoadMoney(Const.TASKS[taskIndex][12]);
                } else {
                    scene.setRoadMoney(0);
                }
                // Tool counts start at zero only in task races. The other modes keep the current
                // counts.
                for (int i1 = 0; i1 < toolCounts.length; i1++) {
                    toolCounts[i1] = 0;
                }
                halfImages[0] = loadImage("/res/half/1.png");
                tyreImage = loadImage("/res/tyre.png");
                carRiseImage = loadImage("/res/carrise.png");
                updateFrame();
                carAcceImage = loadImage("/res/caracce.png");
                carHitImage = loadImage("/res/carhit.png");
                carEdgeImage = loadImage("/res/caredge.png");
                badImage = loadImage("/res/bad.png");
                updateFrame();
                carSwerveImage = loadImage("/res/carswerve.png");
                carFountImage = loadImage("/res/carfount.png");
                headIcons[0] = loadImage("/res/headimg/1.png");
                skillIndex = 0;
                this.cursor.skill = 0;
                updateFrame();
                racePhase = 1;
            } else {
                // free race
                mapImage = loadImage("/res/map" + (freeMapIndex + 1) + ".png");
                headIcons = new Image[opponentCount + 1];
                setupFreeRace(opponentCount, selectableCars[carSelection]);
                scene = new Scene(freeMapIndex, cars[0], mapImage);
                scene.init();
                scene.reset();
                scene.setToolsEnabled(true);
                scene.placeItems();
                updateFrame();
                this.cursor.skill = skillIndex;
                for (int i1 = 0; i1 < toolEffectImages.length; i1++) {
                    if (i1 != 1) {
                        toolEffectImages[i1] = loadImage("/res/tooleffect/" + i1 + ".png");
                        effectFrames[i1] = readClips("/res/tooleffect/toolclip" + i1 + ".bin");
                        effectData[i1] = readFrameSets("/res/tooleffect/toolframe" + i1 + ".bin");
                    }
                }
                updateFrame();
                lineImage = loadImage("/res/line.png");
                arkImage = loadImage("/res/ark.png");
                aimImage = loadImage("/res/aim.png");
                updateFrame();
                toolNumImage = loadImage("/res/toolnum.png");
                // skillIndex picks the skill sheet, the half portrait at that index (file index +
                // 1) and head icon index + 1. It is copied to cursor.skill above and only cleared
                // to 0 after all of these loads, so the reset must stay last.
                skillImage = loadImage("/res/tooleffect/skill/" + skillIndex + ".png");
                halfImages[skillIndex] = loadImage("/res/half/" + (skillIndex + 1) + ".png");
                updateFrame();
                skillFullImage = loadImage("/res/skillfull.png");
                skillIconImage = loadImage("/res/tooleffect/skill/skill.png");
                updateFrame();
                // Skill 6 uses s6.png. Every other skill uses index + 1, so skill 2 loads s3.png.
                if (skillIndex == 6) {
                    skillEffectImage = loadImage("/res/tooleffect/skill/s6.png");
                } else {
                    skillEffectImage = loadImage("/res/tooleffect/skill/s" + (skillIndex + 1) + ".png");
                }
                updateFrame();
                // Skill 0 loads no frame or data files. Only the other skills have them.
                if (skillIndex != 0) {
                    skillFrames = readSkillFrames("/res/tooleffect/skill/" + skillIndex + ".bin");
                    skillData = readSkillData("/res/tooleffect/skill/data" + skillIndex + ".bin");
                }
                roadMoneyImage = loadImage("/res/roadmoney.png");
                updateFrame();
                tyreImage = loadImage("/res/tyre.png");
                carRiseImage = loadImage("/res/carrise.png");
                carAcceImage = loadImage("/res/caracce.png");
                carHitImage = loadImage("/res/carhit.png");
                updateFrame();
                carEdgeImage = loadImage("/res/caredge.png");
                badImage = loadImage("/res/bad.png");
                carSwerveImage = loadImage("/res/carswerve.png");
                updateFrame();
                carFountImage = loadImage("/res/carfount.png");
                headIcons[0] = loadImage("/res/headimg/" + (skillIndex + 1) + ".png");
                skillIndex = 0;
                racePhase = 1;
            }
            pauseStart = 0L;
            pausedTotal = 0L;
            raceResult = -1;
            loopImage = loadImage("/res/loop.png");
            winImage = loadImage("/res/win.png");
            maxAcceImage = loadImage("/res/maxacce.png");
            listImage = loadImage("/res/list.png");
            this.otherImage = loadImage("/res/other.png");
            updateFrame();
            resultImage = loadImage("/res/result.png");
            // The result banner starts fully off the left edge: a 120-pixel image starts at -120.
            resultX = (short) -resultImage.getWidth();
            speedNumImage = loadImage("/res/speednum.png");
            moneyNumImage = loadImage("/res/moneynum.png");
            updateFrame();
            gameStartImage = loadImage("/res/gamestart.png");
            turnImage = loadImage("/res/trun.png");
            helpImage = loadImage("/res/help.png");
            showDirImage = loadImage("/res/showdir.png");
            toolWordImage = loadImage("/res/toolword.png");
            updateFrame();
            smallToolImage = loadImage("/res/smalltool.png");
            rectImage = loadImage("/res/rect.png");
            smallMapNameImage = loadImage("/res/smallmap/smallmapname.png");
            updateFrame();
            // Every car is reset before sortCars runs, so the order comes from the reset values.
            if (cars != null) {
                for (int i1 = cars.length - 1; i1 >= 0; i1--) {
                    cars[i1].reset();
                }
                sortCars();
            }
            updateFrame();
        } else if (state == Const.STATE_TEAM_SELECT) {
            carSelection = 0;
            chooseMenImage = loadImage("/res/choosemen.png");
            updateFrame();
            for (int i1 = 0; i1 < teamSignImages.length; i1++) {
                teamSignImages[i1] = loadImage("/res/teamsign/" + i1 + ".png");
            }
            updateFrame();
            for (int i1 = 0; i1 < 7; i1++) {
                halfImages[i1] = loadImage("/res/half/" + (i1 + 1) + ".png");
                headImages[i1] = loadImage("/res/headimg/" + (i1 + 1) + ".png");
            }
            updateFrame();
            clipImage = loadImage("/res/clip.png");
            selectRectImage = loadImage("/res/selectrect.png");
            attNumImages[0] = loadImage("/res/attnum1.png");
            attNumImages[1] = loadImage("/res/attnum2.png");
            attNumImages[2] = loadImage("/res/attnum3.png");
            updateFrame();
            selectCarImage = loadImage("/res/selectcar.png");
            chooseEnemyImage = loadImage("/res/chooseenemy.png");
            shopImage = loadImage("/res/shop.png");
            updateFrame();
            selectEnemyImage = loadImage("/res/selectenemy.png");
            nameWordImage = loadImage("/res/nameword.png");
            moneyNumImage = loadImage("/res/moneynum.png");
            updateFrame();
            for (int i1 = 0; i1 < smallMapImages.length; i1++) {
                smallMapImages[i1] = loadImage("/res/smallmap/" + (i1 + 1) + ".png");
            }
            updateFrame();
            smallMapNameImage = loadImage("/res/smallmap/smallmapname.png");
            for (int i1 = 0; i1 < statAnim.length; i1++) {
                statAnim[i1] = 0;
                carStats[i1] = 0;
            }
            teamPage = 0;
            raceStartTime = 0L;
            selectTimer = 30;
            skillIndex = 0;
            // panels start off screen and slide in
            introDone = false;
            titleY = (short) -Const.PANEL_LAYOUT[0][3];
            bannerX = (short) -Const.PANEL_LAYOUT[1][2];
            listX = 320;
            panelHeight = Const.PANEL_LAYOUT[5][3];
            listOffset = 0;
            leftTeam = -1;
            rightTeam = -1;
            teamPanelX = 240;
            carPanelX = 320;
            mapPanelX = 320;
            introFrame = 0;
            fadeLevel = 0;
            teamAnimStep = -1;
            enemyIndex = 0;
            enemyCount = 7;
            updateFrame();
        } else if (state == Const.STATE_MAP) {
            cars = null;
            scene = null;
            System.gc();
            updateFrame();
            fromMap = true;
            mapSideImages[0] = loadImage("/res/leftmap.png");
            mapSideImages[1] = loadImage("/res/rightmap.png");
            updateFrame();
            bigMapSelectImage = loadImage("/res/bigMapSelect.png");
            mapOtherImage = loadImage("/res/mapother.png");
            updateFrame();
            // With no map chosen yet, start on the last opened map, clamped to 0. With openedMaps
            // = 3 the map screen opens on map 2.
            if (currentMap == -1) {
                currentMap = (byte) (openedMaps - 1 < 0 ? 0 : openedMaps - 1);
            }
            // keep the current map inside the visible area
            if (Const.MAP_POSITIONS[currentMap][0] + mapScrollX >= 300) {
                mapScrollX = -320;
            }
            if (Const.MAP_POSITIONS[currentMap][0] + mapScrollX <= 20) {
                mapScrollX = 0;
            }
            selectedMap = currentMap;
            // One random value and one reveal flag for each map not yet opened, out of 14. They
            // are made only once, and stay null when all 14 are open.
            if (mapRandoms == null && openedMaps < 14) {
                mapRandoms = new byte[14 - openedMaps];
                mapRevealed = new boolean[14 - openedMaps];
                for (int i1 = 0; i1 < mapRandoms.length; i1++) {
                    mapRandoms[i1] = (byte) random(0, 10);
                    mapRevealed[i1] = false;
                }
            }
            updateFrame();
            mapBlink = 0;
        } else if (state == Const.STATE_STORY) {
            updateFrame();
            storyScrollY = 220;
            storyPage = 0;
            for (int i1 = 0; i1 < gurImages.length; i1++) {
                gurImages[i1] = loadImage("/res/gur" + i1 + ".png");
            }
            updateFrame();
            rectImage = loadImage("/res/rect.png");
            updateFrame();
            menuBackImage = loadImage("/res/menuback.png");
            updateFrame();
        } else if (state == Const.STATE_TASKS) {
            updateFrame();
            chooseMenImage = loadImage("/res/choosemen.png");
            taskScrollY = 0;
            updateFrame();
            shopImage = loadImage("/res/shop.png");
            taskSelectImage = loadImage("/res/taskselect.png");
            updateFrame();
            taskIndex = -1;
            firstOpenTask = 0;
            // first task not yet completed
            int i1 = 0;
            // Only the first 29 tasks are scanned. The result is capped at 26, so a first open
            // task of 28 gives 26. If every task is complete, firstOpenTask stays 0.
            while (i1 < 29) {
                if (completedTasks[i1]) {
                    i1++;
                    continue;
                }
                firstOpenTask = (byte) i1;
                if (firstOpenTask > 26) {
                    firstOpenTask = 26;
                }
                break;
            }
            if (input == null) {
                input = new Input();
            }
            // The minus is applied before the shift. With a panel width of 100: -(100 - 26) << 1 =
            // -148.
            taskScrollY = (short) (-(Const.PANEL_LAYOUT[2][2] - 26) << 1);
            updateFrame();
        } else if (state == Const.STATE_TITLE) {
            cars = null;
            scene = null;
            System.gc();
            updateFrame();
            loadPhase = 0;
            String s = "";
            for (int i1 = 0; i1 < Const.ABOUT_PARTS.length; i1++) {
                s = s + Const.ABOUT_PARTS[i1];
            }
            helpTexts = new String[4][];
            for (int i1 = 0; i1 < Const.HELP_TEXTS.length; i1++) {
                helpTexts[i1] = splitText(Const.HELP_TEXTS[i1]);
            }
            updateFrame();
            // Slot 3 always holds the joined about text. It replaces anything HELP_TEXTS put
            // there, so at most three help texts survive.
            helpTexts[3] = splitText(s);
            leftMenuImage = loadImage("/res/leftmenu.png");
            unlockedParts = new boolean[Const.PART_LEVELS.length][];
            for (int i1 = 0; i1 < Const.PART_LEVELS.length; i1++) {
                unlockedParts[i1] = new boolean[Const.PART_LEVELS[i1].length];
            }
            // One flag per CAR_STATS row after the first 14. These arrays must exist before
            // loadProgress fills them.
            unlockedCars = new boolean[Const.CAR_STATS.length - 14];
            completedTasks = new boolean[Const.TASK_LIST.length];
            loadProgress();
            updateFrame();
            titleImage = loadImage("/title.png");
            updateFrame();
        } else if (state == Const.STATE_TASK_CAR) {
            // In a championship, a nonzero getStatus(0) skips car selection and goes straight into
            // the race. The return stops this call from going on to load the car list and
            // overwrite nextGameState and stateTimer after the nested call has set them up.
            if (gameMode == 1) {
                input = new Input(currentMap);
                int status;
                if ((status = input.getStatus(0)) != 0) {
                    changeState(Const.STATE_GAME);
                    return;
                }
            }
            inputText = "";
            inputCursor = 0;
            taskCarIndex = 0;
            updateFrame();
            chooseMenImage = loadImage("/res/choosemen.png");
            updateFrame();
            nameWordImage = loadImage("/res/nameword.png");
            shopImage = loadImage("/res/shop.png");
            updateFrame();
            attNumImages[0] = loadImage("/res/attnum1.png");
            attNumImages[1] = loadImage("/res/attnum2.png");
            attNumImages[2] = loadImage("/res/attnum3.png");
            wordImage = loadImage("/res/word.png");
            updateFrame();
            carImages = new Image[ownedCarCount];
            updateFrame();
            for (int i1 = 0; i1 < ownedCarCount; i1++) {
                carImages[i1] = loadImage("/res/car/" + ownedCars[i1] + ".png");
            }
            updateFrame();
            for (int i1 = 0; i1 < statAnim.length; i1++) {
                statAnim[i1] = 0;
                statBonus[i1] = 0;
            }
            selectCar(0);
            panelState = 2;
            panelIndex = 0;
            panelScroll = 0;
            panelOffset = 0;
            listRows = (byte) ((230 - Const.LIST_LAYOUT[2][3] - (10 + Const.PANEL_LAYOUT[1][3] + Const.LIST_LAYOUT[0][3])) / Const.LIST_LAYOUT[1][3] + 1);
            updateFrame();
        } else if (state == Const.STATE_CREDITS) {
            // Credits start scrolling from y = 240. Credits and quit set screenState directly
            // rather than waiting on the loading screen.
            creditsY = 240;
            screenState = state;
        } else if (state == Const.STATE_QUIT) {
            screenState = state;
        } else if (state == Const.STATE_DEMO) {
            halfImages[0] = loadImage("/res/half/1.png");
            updateFrame();
            skillImage = loadImage("/res/tooleffect/skill/0.png");
            halfImages[0] = loadImage("/res/half/1.png");
            updateFrame();
            skillEffectImage = loadImage("/res/tooleffect/skill/s1.png");
            if (this.cursor == null) {
                this.cursor = new Cursor();
            }
            this.cursor.skill = 0;
            updateFrame();
            for (int i1 = 0; i1 < toolEffectImages.length; i1++) {
                if (i1 != 1) {
                    toolEffectImages[i1] = loadImage("/res/tooleffect/" + i1 + ".png");
                    effectFrames[i1] = readClips("/res/tooleffect/toolclip" + i1 + ".bin");
                    effectData[i1] = readFrameSets("/res/tooleffect/toolframe" + i1 + ".bin");
                }
            }
            updateFrame();
            lineImage = loadImage("/res/line.png");
            arkImage = loadImage("/res/ark.png");
            aimImage = loadImage("/res/aim.png");
            toolNumImage = loadImage("/res/toolnum.png");
            updateFrame();
            skillFullImage = loadImage("/res/skillfull.png");
            skillIconImage = loadImage("/res/tooleffect/skill/skill.png");
            updateFrame();
            cars = new Car[8];
            cars[0] = new Car((byte) 2, true, null, this, (byte) 16);
            loadCarSprite(3);
            for (int i1 = 1; i1 < cars.length; i1++) {
                // Demo row 6 ids of 24 or more all use car type and sprite 24. Lower ids use their
                // own type and sprite id + 1.
                if (Const.DEMO_CARS[6][i1 - 1] >= 24) {
                    cars[i1] = new Car((byte) 24, false, null, this, Const.DEMO_CARS[6][i1 - 1]);
                    loadCarSprite(24);
                } else {
                    cars[i1] = new Car(Const.DEMO_CARS[6][i1 - 1], false, null, this, Const.DEMO_CARS[6][i1 - 1]);
                    loadCarSprite(Const.DEMO_CARS[6][i1 - 1] + 1);
                }
            }
            // starting grid of the demo race
            int i1 = 150;
            for (int i2 = 1; i2 < cars.length; i2++) {
                if (i2 < 5) {
                    cars[i2].lane = (byte) i2;
                    cars[i2].position = i1;
                } else {
                    cars[i2].lane = (byte) (i2 + 1);
                    cars[i2].position = i1 - 4;
                }
                cars[i2].speed = 200;
                i1 -= 4;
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
            cars[0].position = 134;
            cars[1].parts[0][0] = 0;
            cars[1].parts[0][1] = 1;
            cars[1].parts[1][0] = 0;
            cars[1].parts[1][1] = 1;
            cars[0].parts[0][0] = 0;
            cars[0].parts[0][1] = 1;
            cars[0].parts[1][0] = 0;
            cars[0].parts[1][1] = 1;
            cars[2].parts[0][0] = 6;
            cars[2].parts[0][1] = 1;
            cars[2].parts[1][0] = 6;
            cars[2].parts[1][1] = 1;
            cars[3].parts[0][0] = 0;
            cars[3].parts[0][1] = 1;
            cars[3].parts[1][0] = 0;
            cars[3].parts[1][1] = 1;
            cars[4].parts[0][0] = 0;
            cars[4].parts[0][1] = 1;
            cars[4].parts[1][0] = 0;
            cars[4].parts[1][1] = 1;
            cars[5].parts[0][0] = 0;
            cars[5].parts[0][1] = 1;
            cars[5].parts[1][0] = 0;
            cars[5].parts[1][1] = 1;
            cars[6].parts[0][0] = 4;
            cars[6].parts[0][1] = 1;
            cars[6].parts[1][0] = 4;
            cars[6].parts[1][1] = 1;
            cars[7].parts[0][0] = 7;
            cars[7].parts[0][1] = 1;
            cars[7].parts[1][0] = 7;
            cars[7].parts[1][1] = 1;
            mapImage = loadImage("/res/map3.png");
            Scene.raceType = 3;
            scene = new Scene((byte) 2, cars[0], mapImage);
            scene.init();
            scene.reset();
            scene.setToolsEnabled(true);
            scene.placeItems();
            headIcons = new Image[1];
            headIcons[0] = loadImage("/res/headimg/1.png");
            loopImage = loadImage("/res/loop.png");
            roadMoneyImage = loadImage("/res/roadmoney.png");
            updateFrame();
            tyreImage = loadImage("/res/tyre.png");
            carRiseImage = loadImage("/res/carrise.png");
            carAcceImage = loadImage("/res/caracce.png");
            carHitImage = loadImage("/res/carhit.png");
            updateFrame();
            carEdgeImage = loadImage("/res/caredge.png");
            badImage = loadImage("/res/bad.png");
            carSwerveImage = loadImage("/res/carswerve.png");
            updateFrame();
            carFountImage = loadImage("/res/carfount.png");
            maxAcceImage = loadImage("/res/maxacce.png");
            listImage = loadImage("/res/list.png");
            updateFrame();
            speedNumImage = loadImage("/res/speednum.png");
            moneyNumImage = loadImage("/res/moneynum.png");
            updateFrame();
            gameStartImage = loadImage("/res/gamestart.png");
            showDirImage = loadImage("/res/showdir.png");
            toolWordImage = loadImage("/res/toolword.png");
            updateFrame();
            smallToolImage = loadImage("/res/smalltool.png");
            updateFrame();
            frameCount = 0;
            raceStartTime = 0L;
            cars[0].controlType = 1;
            cars[0].setEnergy(100000);
            this.cursor.fill();
            this.cursor.setPower(1000);
            loadPhase = 0;
            updateFrame();
        }
        // The three in-race transitions match no branch of the chain above, so they are handled
        // here. The final else sends every other state except STATE_QUIT on to nextGameState,
        // including the screens loaded above.
        if (state == Const.STATE_NEXT_ROUND) {
            loadPhase = 3;
            // A round number ending in 5 (5, 15, 25, ...) is a boss race. The player then starts
            // 300 units before the end of the scene, in race phase 3.
            if (input.getRound() % 10 == 5) {
                bossRace = true;
            }
            raceStep = 1;
            updateFrame();
            // The previous round's portraits are dropped and collected before this round's effect
            // images load.
            if (halfImages != null) {
                for (int i1 = 0; i1 < halfImages.length; i1++) {
                    halfImages[i1] = null;
                }
            }
            System.gc();
            carRiseImage = loadImage("/res/carrise.png");
            carAcceImage = loadImage("/res/caracce.png");
            carEdgeImage = loadImage("/res/caredge.png");
            updateFrame();
            badImage = loadImage("/res/bad.png");
            carSwerveImage = loadImage("/res/carswerve.png");
            updateFrame();
            carFountImage = loadImage("/res/carfount.png");
            carHitImage = loadImage("/res/carhit.png");
            updateFrame();
            for (int i1 = 0; i1 < toolEffectImages.length; i1++) {
                if (i1 != 1) {
                    toolEffectImages[i1] = loadImage("/res/tooleffect/" + i1 + ".png");
                    effectFrames[i1] = readClips("/res/tooleffect/toolclip" + i1 + ".bin");
                    effectData[i1] = readFrameSets("/res/tooleffect/toolframe" + i1 + ".bin");
                }
            }
            updateFrame();
            lineImage = loadImage("/res/line.png");
            arkImage = loadImage("/res/ark.png");
            aimImage = loadImage("/res/aim.png");
            updateFrame();
            winImage = loadImage("/res/win.png");
            roadMoneyImage = loadImage("/res/roadmoney.png");
            toolNumImage = loadImage("/res/toolnum.png");
            updateFrame();
            scene.setToolsEnabled(true);
            // Rival type 0 gives the player skill 1 with its frame data. Any other type gives
            // skill 0, which has no frame data, so skillFrames is cleared to match.
            if (input.rivalType == 0) {
                skillImage = loadImage("/res/tooleffect/skill/1.png");
                skillFrames = readSkillFrames("/res/tooleffect/skill/1.bin");
                skillData = readSkillData("/res/tooleffect/skill/data1.bin");
                halfImages[1] = loadImage("/res/half/2.png");
                skillEffectImage = loadImage("/res/tooleffect/skill/s2.png");
                this.cursor.skill = 1;
            } else {
                skillFrames = null;
                skillImage = loadImage("/res/tooleffect/skill/0.png");
                halfImages[0] = loadImage("/res/half/1.png");
                skillEffectImage = loadImage("/res/tooleffect/skill/s1.png");
                this.cursor.skill = 0;
            }
            updateFrame();
            skillFullImage = loadImage("/res/skillfull.png");
            updateFrame();
            skillIconImage = loadImage("/res/tooleffect/skill/skill.png");
            updateFrame();
            nextGameState = Const.STATE_GAME;
            if (bossRace) {
                racePhase = 3;
                // The player is placed 300 units before the end of the scene.
                cars[0].position = scene.getLength() - 300;
                cars[0].phase = 3;
            } else {
                racePhase = 1;
            }
        } else if (state == Const.STATE_ROUND_END) {
            loadPhase = 3;
            // Replaying an older map steps input until advance returns 2 (go on racing) or 1. A 1
            // sends play back to the map screen, and the return keeps the rest of this call from
            // touching the race.
            if (currentMap != openedMaps) {
                int status;
                for (status = input.advance(this); status != 2 && status != 1; status = input.advance(this)) {
                }
                if (status == 1) {
                    changeState(Const.STATE_MAP);
                    return;
                }
            }
            raceStep = 2;
            // free race images before loading the opponents' portraits
            carRiseImage = null;
            carAcceImage = null;
            carEdgeImage = null;
            badImage = null;
            carSwerveImage = null;
            carFountImage = null;
            carHitImage = null;
            roadMoneyImage = null;
            updateFrame();
            for (int i1 = 0; i1 < toolEffectImages.length; i1++) {
                toolEffectImages[i1] = null;
                effectFrames[i1] = null;
                effectData[i1] = null;
            }
            lineImage = null;
            arkImage = null;
            aimImage = null;
            toolNumImage = null;
            skillImage = null;
            skillFullImage = null;
            skillFrames = null;
            skillEffectImage = null;
            winImage = null;
            skillIconImage = null;
            updateFrame();
            System.gc();
            // After the effect images are freed, only missing opponent portraits are reloaded.
            for (int i1 = 0; i1 < input.opponents.length; i1++) {
                if (halfImages[input.opponents[i1]] == null) {
                    halfImages[input.opponents[i1]] = loadImage("/res/half/" + (input.opponents[i1] + 1) + ".png");
                }
                updateFrame();
            }
            updateFrame();
            nextGameState = Const.STATE_GAME;
            updateFrame();
        } else if (state == Const.STATE_NEXT_MAP) {
            System.gc();
            updateFrame();
            mapImage = null;
            // The old map reference is cleared before loading, so its memory can be reclaimed. Map
            // file nextMapId goes with scene index nextMapId - 1.
            mapImage = loadImage("/res/map" + nextMapId + ".png");
            updateFrame();
            scene.setMap((byte) (nextMapId - 1), mapImage);
            updateFrame();
            scene.init();
            updateFrame();
            scene.reset();
            updateFrame();
            nextGameState = Const.STATE_GAME;
        } else if (state != Const.STATE_QUIT) {
            nextGameState = state;
        }
        // This runs at the end of every call that does not return early. A nested call resets the
        // timer on its own.
        stateTimer = 0;
    }

    /**
     * Game loop. Each pass draws one frame, checks memory, then sleeps out the rest of the frame
     * time.
     */
    public final void run() {
        long lastTick = 0L;
        while (true) {
            long startTime = System.currentTimeMillis();
            updateFrame();
            long usedMemory;
            // Collection is forced whenever more than 500000 bytes of heap are in use after a
            // frame.
            if ((usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) > 500000L) {
                System.gc();
            }
            long endTime;
            int elapsed = (int) ((endTime = System.currentTimeMillis()) - startTime);
            // keep each frame at about 100 ms
            try {
                // Frames aim at 100 ms, about 10 per second. A 30 ms frame sleeps 70 ms. A frame
                // of 100 ms or more does not sleep, and the lost time is not made up.
                if (elapsed < 100) {
                    Thread.sleep(100 - elapsed);
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
