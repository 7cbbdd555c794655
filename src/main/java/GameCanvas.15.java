import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {

    public Scene map = null;
    private Car[] cars = null;
    private Cursor hud = null;
    private Input battle = null;
    private boolean running = false;
    private static int[] indexOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
    private Image tile = null;
    private Image largeDigitImage = null;
    private Image smallDigitImage = null;
    private Image barIcon = null;
    private Image laneCell = null;
    private Image woodBg = null;
    private Image[] badgeImages = new Image[2];
    private Image ladder = null;
    private Image canvasBg = null;
    private Image list = null;
    private Image[] carImages = new Image[25];
    private Image[] headImages = null;
    private Image previewImage = null;
    private Image[] spriteSheets = new Image[5];
    private Image rectImage = null;
    private Graphics graphics = null;
    private int face = 0;
    private byte[][] carData = null;
    private byte[][] rectTable = null;
    private short[][][] carSprites = new short[6][][];
    private byte[][][][] frameData = new byte[6][][][];
    private int screenState = 0;
    private int dirtyFlags = 0;
    private byte phase = 0;
    private byte carType = 0;
    private short finishEffectTimer = 0;
    private byte activeCar = 0;
    private byte[] raceOrder = null;
    private int[] highScores = null;
    private byte levelCount = 0;
    private short tickCount = 0;
    private short bonusB = 0;
    private byte bonusCount = 0;
    private int carCount = 0;
    private byte[] carIds = null;
    private byte[][] carEquipment = null;
    private int bonus = 0;
    private short frameTimer = 0;
    private byte curStage = -1;
    private byte[] carOrder = null;
    private byte chosenStage = -1;
    public byte[] stats = new byte[4];
    private byte newValue = 0;
    private byte portraitGroup = -1;
    private byte carIndex2 = 0;
    public static byte finishAnimIndex = -1;
    private long finishAnimTicks = 0L;
    public byte mode2 = 0;
    private int[] barTarget = new int[7];
    private byte cursorIndex = -1;

    /**
     * The value is drawn right-aligned: the last digit sits at x and each earlier digit 7 pixels
     * further left. It must be non-negative, since a '-' would index below the digit table.
     */
    private void drawNumberLarge(Graphics graphics, int x, int y, int value) {
        char[] str = new StringBuffer().append("").append(value).toString().toCharArray();

        for(int i = str.length - 1; i >= 0; --i) {
            // Subtracting 48 turns '0'..'9' into 0..9.
            drawRegion(graphics, smallDigitImage, GameData.smallDigits[str[i] - 48][0], GameData.smallDigits[str[i] - 48][1],
                    GameData.smallDigits[str[i] - 48][2], GameData.smallDigits[str[i] - 48][3], x, y);
            x -= 7;
        }

    }

    /**
     * -1 draws one dash from dashRects[9]. Other values are right-aligned in 13-pixel steps, so
     * 305 puts 5 at x, 0 at x - 13 and 3 at x - 26.
     */
    private void drawScoreOrDash(Graphics graphics, int x, int y, int value) {
        if(value == -1) {
            drawRegion(graphics, largeDigitImage, GameData.dashRects[9][0], GameData.dashRects[9][1],
                    GameData.dashRects[9][2], GameData.dashRects[9][3], x, y);
        } else {
            char[] str = new StringBuffer().append("").append(value).toString().toCharArray();

            for(int i = str.length - 1; i >= 0; --i) {
                drawRegion(graphics, largeDigitImage, GameData.largeDigits[str[i] - 48][0], GameData.largeDigits[str[i] - 48][1],
                        GameData.largeDigits[str[i] - 48][2], GameData.largeDigits[str[i] - 48][3], x, y);
                x -= 13;
            }

        }
    }

    /**
     * Finished cars keep their ranks. Unfinished ones are ranked after them by how far along the
     * map they are.
     */
    private void assignRanks() {
        byte rank = 1;

        for(int index = 0; index < this.cars.length; ++index) {
            if(this.cars[index].finished) {
                // With 4 cars and 1 finished, unfinished ranks start at 2 and run to 4.
                ++rank;
            } else {
                // An unfinished car that the scan never meets keeps rank 0.
                this.cars[index].rank = 0;
            }
        }

        // Scanning from the highest row and column down gives the lowest rank to the car furthest
        // along. Cars on the same cell rank by array index.
        for(int row = Scene.maxRow; row >= 0; --row) {
            for(int col = this.map.laneCount(); col >= 0; --col) {
                for(int j = 0; j < this.cars.length; ++j) {
                    if(this.cars[j].row() == row && this.cars[j].column == col && !this.cars[j].finished) {
                        this.cars[j].rank = rank;
                        // The scan stops once every rank up to the car count is handed out.
                        if(++rank > this.cars.length) {
                            return;
                        }
                    }
                }
            }
        }

    }

    /**
     * n is signed: negative spends and positive earns. A spend is refused only if the balance
     * would drop below zero, so with 50 held n = -80 fails and n = -50 leaves 0.
     */
    public final boolean spendMoney(int n) {
        if(bonus < -n) {
            return false;
        } else {
            bonus += n;
            // The balance is capped at eight digits.
            if(bonus > 99999999) {
                bonus = 99999999;
            }

            return true;
        }

    }

    /**
     * Counting first and filling second sizes carOrder exactly. It lists unlocked cars with
     * positive cost in index order and is empty when none qualify.
     */
    private void collectPlayableCars() {
        int count = 0;

        int index;
        for(index = 0; index < GameData.costs.length; ++index) {
            if(GameData.costs[index] > 0 && GameData.carUnlocked[index]) {
                ++count;
            }
        }

        carOrder = new byte[count];
        int n = 0;

        for(index = 0; index < GameData.costs.length; ++index) {
            if(GameData.costs[index] > 0 && GameData.carUnlocked[index]) {
                carOrder[n] = (byte)index;
                ++n;
            }
        }

    }

    /**
     * Returns the first roster group that contains the car; a second matching
     * group is kept in portraitGroup.
     */
    private int findCarSlot(int car) {
        // portraitGroup is cleared on every call; with three or more matches it holds the last
        // one.
        portraitGroup = -1;
        int result = -1;

        for(int i = 0; i < GameData.rosterGroups.length; ++i) {
            for(int j = 0; j < GameData.rosterGroups[i].length; ++j) {
                if(car == GameData.rosterGroups[i][j]) {
                    if(result != -1) {
                        portraitGroup = (byte)i;
                    } else {
                        result = i;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Draws a row of 16x16 tiles taken from a 15-column sheet, left to right;
     * each tile advances x by 14 - spacing.
     */
    private void drawTiles(Graphics graphics, int firstTileIndex, int x, int y, int spacing) {
        for(int i = 0; i < GameData.slotTiles[firstTileIndex].length; ++i) {
            // Tile 17 sits at column 2, row 1, which is source (32, 16).
            int col = GameData.slotTiles[firstTileIndex][i] % 15;
            int row = GameData.slotTiles[firstTileIndex][i] / 15;
            drawRegion(graphics, barIcon, (col << 4), (row << 4), 16, 16, (x), (y));
            // With spacing 0, neighbouring 16-pixel tiles overlap by 2 pixels.
            x += 14 - spacing;
        }

    }

    /**
     * Build barTarget = base attributes of the car plus the equipped items' effects.
     */
    private void applyCarStats(int carIndex) {
        int i;
        int j;
        // carIds are 1-based, so the base row is the id minus one.
        for(i = 0; i < barTarget.length; ++i) {
            this.barTarget[i] = GameData.baseStats[this.carIds[carIndex] - 1][i];
        }

        for(i = 0; i < this.carEquipment[carIndex].length; ++i) {
            // -1 marks an empty equipment slot.
            if(this.carEquipment[carIndex][i] != -1) {
                // effectSteps rows are (stat index, delta) pairs, so a pair 2, 5 adds 5 to
                // barTarget[2].
                for(j = 0; j < GameData.effectSteps[i][this.carEquipment[carIndex][i]].length; j += 2) {
                    this.barTarget[GameData.effectSteps[i][this.carEquipment[carIndex][i]][j]] +=
                            GameData.effectSteps[i][this.carEquipment[carIndex][i]][j + 1];
                }
            }
        }

    }

    /**
     * Slot 0 is the player's car whose id equals car1. Slots 1 to gates come from row gates - 1 of
     * rosterTable. If car1 is not among carIds, cars[0] stays null.
     */
    private void buildFixedRoster(int gates, int car1) {
        this.cars = null;
        raceOrder = new byte[gates + 1];

        int i;
        for(i = 0; i < this.raceOrder.length; ++i) {
            this.raceOrder[i] = -1;
        }

        highScores = new int[gates + 1];
        this.cars = new Car[gates + 1];

        for(i = 0; i < this.carCount; ++i) {
            if(this.carIds[i] == car1) {
                this.cars[0] = new Car((byte)(this.carIds[i] - 1), true, this.carEquipment[i], this, (byte)
                        (this.carIds[i] - 1));
                loadCarImage(car1);
                break;
            }
        }

        for(i = 1; i < this.cars.length; ++i) {
            // Roster ids of 24 and above all share car type 24 and head image 8.png.
            if(GameData.rosterTable[gates - 1][i - 1] >= 24) {
                // Opponents get paletteRefs[2] only when there are more than five of them.
                this.cars[i] = new Car((byte)24, false, gates > 5 ? GameData.paletteRefs[2] : null, this,
                        GameData.rosterTable[gates - 1][i - 1]);
                if(headImages != null) {
                    headImages[i] = loadImage("/res/headimg/8.png");
                }

                loadCarImage(24);
            } else {
                this.cars[i] = new Car(GameData.rosterTable[gates - 1][i - 1], false, gates > 5 ?
                        GameData.paletteRefs[2] : null, this, GameData.rosterTable[gates - 1][i - 1]);
                if(headImages != null) {
                    headImages[i] = loadImage(new StringBuffer().append("/res/headimg/")
                            .append(this.findCarSlot(GameData.rosterTable[gates - 1][i - 1] + 1) + 1).append(".png")
                            .toString());
                }

                loadCarImage(GameData.rosterTable[gates - 1][i - 1] + 1);
            }
        }

    }

    private void buildShuffledRoster(int gates, int car1) {
        this.cars = null;
        raceOrder = new byte[gates + 1];

        int i;
        for(i = 0; i < this.raceOrder.length; ++i) {
            this.raceOrder[i] = -1;
        }

        highScores = new int[gates + 1];

        int index;
        // indexOrder is static and shared, so it is reset to identity before every shuffle.
        for(i = 0; i < indexOrder.length; ++i) {
            indexOrder[i] = i;
        }

        // shuffle the first `gates` roster groups
        for(i = 0; i < gates; ++i) {
            index = random(i, gates);
            int n = indexOrder[i];
            indexOrder[i] = indexOrder[index];
            indexOrder[index] = n;
        }

        this.cars = new Car[gates + 1];

        for(i = 0; i < this.carCount; ++i) {
            if(this.carIds[i] == car1) {
                this.cars[0] = new Car((byte)(this.carIds[i] - 1), true, this.carEquipment[i], this, (byte)
                        (this.carIds[i] - 1));
                loadCarImage(car1);
                break;
            }
        }

        i = 0;

        for(index = 1; index < this.cars.length; ++index) {
            // The group equal to newValue is skipped once per slot, so no opponent comes from it.
            // Because of the skip this can read indexOrder[gates], so gates must be at most 7.
            if(indexOrder[i] == newValue) {
                ++i;
            }

            // Group 7 stands for car type 24 with id 26 and head image 8.png instead of a roster
            // pick.
            if(indexOrder[i] == 7) {
                this.cars[index] = new Car((byte)24, false, null, this, (byte)26);
                // headImages is written here without a null check, so it must already be
                // allocated.
                headImages[index] = loadImage("/res/headimg/8.png");
                loadCarImage(24);
                ++i;
            } else {
                int candIndex = random(0, GameData.rosterGroups[indexOrder[i]].length);
                this.cars[index] = new Car((byte)(GameData.rosterGroups[indexOrder[i]][candIndex] - 1), false, null, this,
                        (byte)(GameData.rosterGroups[indexOrder[i]][candIndex] - 1));
                headImages[index] = loadImage(new StringBuffer().append("/res/headimg/")
                        .append(indexOrder[i] + 1).append(".png").toString());
                loadCarImage(GameData.rosterGroups[indexOrder[i]][candIndex]);
                ++i;
            }
        }

    }

    /**
     * Slot 0 is built from the level's slot value, with one opponent per entry of getCarList.
     */
    private void initCarSlots() {
        this.headImages = null;
        this.cars = null;
        int carFam = 1;
        int[] apertures = this.battle.getCarList(this.levelCount);
        // In mode 5 the list is ignored, and a null list also leaves only the player's car. In
        // both cases the opponent loop below does not run.
        if(this.battle.getMode() != 5) {
            carFam += apertures == null ? 0 : apertures.length;
        }

        raceOrder = new byte[carFam];
        highScores = new int[carFam];
        this.headImages = new Image[carFam];

        int i;
        for(i = 0; i < this.raceOrder.length; ++i) {
            this.raceOrder[i] = -1;
        }

        this.cars = new Car[carFam];
        // Slot 0 means the player's chosen car with its equipment. Slots 2 and 3 use a fixed car
        // with head 1 and skill s1, and any other value uses head 2 and skill s2. Slot values
        // above 24 become car type 24 with image 25.
        if(this.battle.getSlot(this.levelCount) == 0) {
            this.cars[0] = new Car((byte)(this.carIds[this.carIndex2] - 1), true, this.carEquipment[this.carIndex2],
                    this, (byte)(this.carIds[this.carIndex2] - 1));
            this.headImages[0] = loadImage("/res/headimg/1.png");
            this.previewImage = loadImage("/res/tooleffect/skill/s1.png");
            this.loadCarImage(this.carIds[this.carIndex2]);
        } else if(this.battle.getSlot(this.levelCount) == 2 || this.battle.getSlot(this.levelCount) == 3) {
            this.cars[0] = new Car((byte)(this.battle.getSlot(this.levelCount) > 24 ? 24 :
                    (this.battle.getSlot(this.levelCount) - 1)), true, null, this, (byte)
                    (this.battle.getSlot(this.levelCount) - 1));
            this.headImages[0] = loadImage("/res/headimg/1.png");
            this.previewImage = loadImage("/res/tooleffect/skill/s1.png");
            this.loadCarImage(this.battle.getSlot(this.levelCount) > 24 ? 25 :
                    this.battle.getSlot(this.levelCount));
        } else {
            this.cars[0] = new Car((byte)(this.battle.getSlot(this.levelCount) > 24 ? 24 :
                    (this.battle.getSlot(this.levelCount) - 1)), true, null, this, (byte)
                    (this.battle.getSlot(this.levelCount) - 1));
            this.previewImage = loadImage("/res/tooleffect/skill/s2.png");
            this.headImages[0] = loadImage("/res/headimg/2.png");
            this.loadCarImage(this.battle.getSlot(this.levelCount) > 24 ? 25 :
                    this.battle.getSlot(this.levelCount));
        }

        byte[] skinPtr = null;
        // On these stages only the first opponent gets palette 2; it is cleared for later
        // opponents.
        if(this.curStage == 0 || this.curStage == 3 || this.curStage == 5 || this.curStage == 7 || this.curStage == 10) {
            skinPtr = GameData.paletteRefs[2];
        }

        for(i = 1; i < this.cars.length; ++i) {
            if(i > 1) {
                skinPtr = null;
            }

            int carId;
            // List ids are 1-based. Those above 29 map through bonusCarIndex, 25 to 29 share type
            // 24, and the rest drop by one, so id 12 gives type 11.
            if(apertures[i - 1] > 29) {
                carId = GameData.bonusCarIndex[apertures[i - 1] - 30];
            } else if(apertures[i - 1] > 24) {
                carId = 24;
            } else {
                carId = apertures[i - 1] - 1;
            }

            this.cars[i] = new Car((byte)carId, false, skinPtr, this, (byte)(apertures[i - 1] - 1));
            int slotIndex = this.findCarSlot(apertures[i - 1]);
            // An id in no roster group gets head 3 if it is 26 and head 8 otherwise.
            if(slotIndex == -1) {
                if(apertures[i - 1] == 26) {
                    this.headImages[i] = loadImage("/res/headimg/3.png");
                } else {
                    this.headImages[i] = loadImage("/res/headimg/8.png");
                }
            } else {
                this.headImages[i] = loadImage(new StringBuffer().append("/res/headimg/")
                        .append(slotIndex + 1).append(".png").toString());
            }

            this.loadCarImage(carId + 1);
        }

        // prepare() runs from the last car to the first, the same order resetRace uses.
        for(i = this.cars.length - 1; i >= 0; --i) {
            this.cars[i].prepare();
        }

        this.layoutPieces();
        this.map.setLeadLock(this.cars[0]);
        this.map.setLocked(true);
    }

    /**
     * rectTable[system] holds 5-byte records: part index into carData, x offset, y offset, a
     * fourth byte not read here, and flip type.
     */
    public final void drawCarFrame(int x, int y, int system, boolean mirrored) {
        byte var = -1;
        int nLeft = 0;
        if(rectTable == null) return;

        // width of the right-most part, used to center the whole frame
        for(int i = 0; i < rectTable[system].length; i += 5) {
            // Finds the part with the greatest x offset. That offset plus its width is the frame
            // width, which centres the frame: offset 30 and width 20 give 50, so drawing starts at
            // x - 25.
            if(var < rectTable[system][i + 1]) {
                nLeft = rectTable[system][i + 1] + carData[rectTable[system][i]][2];
                var = rectTable[system][i + 1];
            }
        }

        for(int i1 = 0; i1 < rectTable[system].length; i1 += 5) {
            byte type = rectTable[system][i1 + 4];
            // carData bytes are stored signed, so 256 is added to negatives to read source
            // coordinates as 0..255. Unmirrored parts hang above y by their height, and mirrored
            // ones hang from y. Flip type 1 passes transform 2 and type 2 passes 1.
            drawRegion(graphics, laneCell,
                    (carData[rectTable[system][i1]][0] < 0 ? carData[rectTable[system][i1]][0] + 256
                            : (int) carData[rectTable[system][i1]][0]),
                    (carData[rectTable[system][i1]][1] < 0 ? carData[rectTable[system][i1]][1] + 256
                            : (int) carData[rectTable[system][i1]][1]),
                    (carData[rectTable[system][i1]][2] < 0 ? carData[rectTable[system][i1]][2] + 256
                            : (int) carData[rectTable[system][i1]][2]),
                    (carData[rectTable[system][i1]][3] < 0 ? carData[rectTable[system][i1]][3] + 256
                            : (int) carData[rectTable[system][i1]][3]),
                    x + rectTable[system][i1 + 1] - (nLeft >> 1),
                    (y
                            + rectTable[system][i1 + 2]
                            - (mirrored ? (byte) 0 : carData[rectTable[system][i1]][3])),
                    (type == 1 ? 2 : type == 2 ? 1 : 0));
        }
    }

    /**
     * The mark is drawn twice, mirrored about x. The left copy uses transform 2 and ends
     * sideMarks[n][4] pixels left of x - 4, and the right copy starts that far right of x + 4.
     */
    public final void drawSideMarker(int x, int y, int n) {
        if(this.laneCell == null) {
            return;
        }

        x -= 4;
        drawRegion(graphics, laneCell, GameData.sideMarks[n][0], GameData.sideMarks[n][1], GameData.sideMarks[n][2], GameData.sideMarks[n][3], x - GameData.sideMarks[n][4] - GameData.sideMarks[n][2], y + GameData.sideMarks[n][5], 2);
        x += 8;
        drawRegion(graphics, laneCell, GameData.sideMarks[n][0], GameData.sideMarks[n][1], GameData.sideMarks[n][2], GameData.sideMarks[n][3], x + GameData.sideMarks[n][4], y + GameData.sideMarks[n][5]);
    }

    public final void drawShapeParts(int x, int y, int n, int tile, int index) {
        // Each record is four bytes: sprite index into carSprites[n], x offset, y offset and a
        // flip flag, where 1 passes transform 2.
        for(int i = 0; i < this.frameData[n][tile][index].length; i += 4) {
            // Every nonzero stored y byte becomes its unsigned value minus 256, so parts sit 1 to
            // 255 pixels above y and only 0 stays level. A stored 200 gives -56 and a stored 100
            // gives -156.
            drawRegion(graphics, spriteSheets[n],
            		this.carSprites[n][this.frameData[n][tile][index][i]][0],
                    this.carSprites[n][this.frameData[n][tile][index][i]][1],
                    this.carSprites[n][this.frameData[n][tile][index][i]][2],
                    this.carSprites[n][this.frameData[n][tile][index][i]][3],
            (x + this.frameData[n][tile][index][i + 1]),
                    (y + (this.frameData[n][tile][index][i + 2] > 0 ? this.frameData[n][tile][index][i + 2] - 256
							: (int) this.frameData[n][tile][index][i + 2])), this.frameData[n][tile][index][i + 3] == 1 ?
		            		2 : 0);
        }

    }

    /**
     * The sprite is centred horizontally on ox, with its top at oy.
     */
    public final void drawPointer(int ox, int oy, int n, int index) {
        drawRegion(graphics, spriteSheets[3],
        		this.carSprites[3][index][0],
        		this.carSprites[3][index][1],
        		this.carSprites[3][index][2],
        		this.carSprites[3][index][3],
        ((ox - (this.carSprites[3][index][2] / 2))), (oy));
    }

    /**
     * lampRects holds four left/right pairs per m. The left rect is at m*8 + l*2, so m 1 and l 2
     * give 12, and the right one is at 13. The left lamp is centred on x and ends at y; the right
     * one starts at y.
     */
    public final void drawLeftLamp(int x, int y, int l, int m) {
        drawRegion(graphics, rectImage, GameData.lampRects[(m << 3) + ((l << 1))][0], GameData.lampRects[(m << 3) + ((l << 1))][1],  GameData.lampRects[(m << 3) + ((l << 1))][2], GameData.lampRects[(m << 3) + ((l << 1))][3],
                ( x - (GameData.lampRects[(m << 3) + ((l << 1))][2] / 2)),
                ( y - GameData.lampRects[(m << 3) + ((l << 1))][3]));
    }

    public final void drawRightLamp(int x, int y, int l, int m) {
        drawRegion(graphics, rectImage, GameData.lampRects[(m << 3) + ((l << 1) + 1)][0], GameData.lampRects[(m << 3) + ((l << 1) + 1)][1],
                GameData.lampRects[(m << 3) + ((l << 1) + 1)][2], GameData.lampRects[(m << 3) + ((l << 1) + 1)][3],
                (x - (GameData.lampRects[(m << 3) + ((l << 1) + 1)][2] / 2)), y);
    }

    /**
     * Sets the 0x80 lane flag on every other car whose first attribute is zero.
     */
    public final void lockOtherCars(Car except) {
        // OR keeps the other lane bits, so repeated calls change nothing further. except is
        // matched by reference.
        for(int i = 0; i < cars.length; ++i) {
            if(this.cars[i] != except && this.cars[i].attributes[0] == 0) {
                this.cars[i].lane |= 0x80;
            }
        }

    }

    public final void triggerLeadCar() {
        this.cars[0].launch();
    }

    /**
     * Picks a steering action from the car's offset, then gives each car close
     * in rank to the lead car its gap to it.
     */
    private void steerCar(int index) {
        // A nonzero attributes[3] swaps the turn actions, so an offset below -20 gives 2 instead
        // of 4. Within ±20 the action is always 1.
        if(this.cars[index].attributes[3] != 0 && this.cars[index].offsetX() < -20) {
            this.cars[index].setAction((byte)2);
        } else if(this.cars[index].attributes[3] != 0 && this.cars[index].offsetX() > 20) {
            this.cars[index].setAction((byte)4);
        } else if(this.cars[index].offsetX() < -20) {
            this.cars[index].setAction((byte)4);
        } else if(this.cars[index].offsetX() > 20) {
            this.cars[index].setAction((byte)2);
        } else {
            this.cars[index].setAction((byte)1);
        }

        for(int k = 1; k < this.cars.length; ++k) {
            // The gap flattens rows into columns. With laneCount 10, a car at row 3, column 4
            // against the lead at row 2, column 7 gives 10 - 3 = 7. Cars more than 2 ranks from
            // the lead get 0.
            int gap = (this.cars[k].row() - this.cars[0].row()) * this.map.laneCount() + this.cars[k].column
                    - this.cars[0].column;
            if(abs(this.cars[k].rank - this.cars[0].rank) < 3) {
                this.cars[k].setDistance(gap);
            } else {
                this.cars[k].setDistance(0);
            }
        }

    }

    /**
     * Applies the car's queued skill; targeting skills look for cars 3 to 19
     * columns ahead.
     */
    private void applyCarSkill(int index) {
        int k;
        // A car at speed 100 while screenState is still finalLevel is switched to state 4 and
        // advanced, and its queued skill is not applied on this call.
        if(this.cars[index].speed() == 100 && this.screenState == GameData.finalLevel) {
            this.cars[index].setState((byte)4);
            this.cars[index].advance();
        } else {
            // -1 means no skill is queued.
            if(this.cars[index].actions[1][0] == -1) {
                return;
            }

            switch(this.cars[index].actions[1][0]) {
                case 0:
                case 1:
                case 2:
                case 7:
                    this.cars[index].follow(null);
                    break;
                case 3:
                    // Bit 2 of flags blocks this skill before any target is chosen.
                    if((this.cars[index].flags & 2) == 2) {
                        return;
                    }

                    // No break follows a match, so the last follow() call wins. With k counting
                    // down from 19 to 3, the target ends up as the nearest car ahead, and within
                    // that column the one with the highest index.
                    for(k = 19; k > 2; --k) {
                        for(int j = 0; j < this.cars.length; ++j) {
                            if(this.cars[j].column == this.map.wrap(k + this.cars[index].column)) {
                                this.cars[index].follow(this.cars[j]);
                            }
                        }
                    }
                    break;
                case 4:
                    // This is the same nearest-wins search as skill 3, without the flag guard.
                    for(k = 19; k > 2; --k) {
                        for(int j = 0; j < this.cars.length; ++j) {
                            if(this.cars[j].column == this.map.wrap(k + this.cars[index].column)) {
                                this.cars[index].follow(this.cars[j]);
                            }
                        }
                    }
                    break;
                case 5:
                    for(k = 19; k > 2; --k) {
                        for(int j = 0; j < this.cars.length; ++j) {
                            if(this.cars[j].column == this.map.wrap(k + this.cars[index].column)) {
                                this.cars[index].follow(this.cars[j]);
                            }
                        }
                    }
                    break;
                case 6:
                    for(k = 19; k > 2; --k) {
                        for(int j = 0; j < this.cars.length; ++j) {
                            if(this.cars[j].column == this.map.wrap(k + this.cars[index].column)) {
                                this.cars[index].follow(this.cars[j]);
                            }
                        }
                    }
            }
            return;
        }

    }

    /**
     * id is 1-based. Ids 24 to 28 share car_25.png, and ids above 28 map through bonusCarIndex.
     * Each file is loaded once and cached, so id 26 loads car_25.png into carImages[24].
     */
    private void loadCarImage(int id) {
        if(id > 28) {
            id = GameData.bonusCarIndex[id - 28] + 1;
        } else if(id > 23) {
            id = 25;
        }

        if(this.carImages[id - 1] == null) {
            this.carImages[id - 1] = loadImage("/res/car_" + id + ".png");
        }

    }

    /**
     * Here id is 0-based, and every id from 24 up reads the shared entry 24.
     */
    private Image getCarImage(int id) {
        return this.carImages[(id < 24 ? id : 24)];
    }

    /**
     * An entry fills the first free slot and is dropped when none is left.
     */
    public final void addSlotEntry(byte carIndex, int finishTime) {
        for(int i = 0; i < this.raceOrder.length; ++i) {
            if(this.raceOrder[i] == -1) {
                this.raceOrder[i] = carIndex;
                this.highScores[i] = finishTime;
                break;
            }
        }

    }

    /**
     * Inserts the unfinished cars into raceOrder after the finished ones,
     * kept sorted by their rank key.
     */
    public final void sortSlots() {
        // find first empty slot in raceOrder
        int start = this.raceOrder.length - 1;

        // If no slot is free, start stays at the last index.
        for(int k = 0; k < this.raceOrder.length; ++k) {
            if(this.raceOrder[k] == -1) {
                start = k;
                break;
            }
        }

        // insertion-sort unfinished cars
        for(int car = 0; car < this.cars.length; ++car) {
            if(!this.cars[car].finished) {
                int key = this.cars[car].rankKey();

                // Entries before start are finished cars and never move.
                for(int j = start; j < this.highScores.length; ++j) {
                    if(this.raceOrder[j] == -1) {
                        this.highScores[j] = key;
                        this.raceOrder[j] = (byte)car;
                        break;
                    }

                    // Strict > places a car after earlier cars with the same key.
                    if(this.highScores[j] > key) {
                        int prevTime = this.highScores[j];
                        this.highScores[j] = key;
                        byte prevIndex = this.raceOrder[j];
                        this.raceOrder[j] = (byte)car;

                        // Displaced entries shift right until one lands in the first free slot.
                        for(int m = j + 1; m < this.highScores.length; ++m) {
                            if(this.raceOrder[m] == -1) {
                                this.highScores[m] = prevTime;
                                this.raceOrder[m] = prevIndex;
                                break;
                            }

                            int tmp = this.highScores[m];
                            this.highScores[m] = prevTime;
                            prevTime = tmp;
                            byte tmpIdx = this.raceOrder[m];
                            this.raceOrder[m] = prevIndex;
                            prevIndex = tmpIdx;
                        }
                        break;
                    }
                }
            }
        }

        // in mode 1 with four cars, move car 1 to the front unless car 0 or 1 already leads
        if(this.mode2 == 1 && this.cars.length == 4 && (this.raceOrder[0] != 1 && this.raceOrder[0] != 0)) {
            // The previous leader swaps into car 1's old place.
            for(int k = 1; k < this.raceOrder.length; ++k) {
                if(this.raceOrder[k] == 1) {
                    byte tmp = this.raceOrder[0];
                    this.raceOrder[0] = 1;
                    this.raceOrder[k] = tmp;
                    break;
                }
            }
        }

    }

    /**
     * Clears the race order and resets every car and the race state for a new race.
     */
    private void resetRace() {
        for(int i = 0; i < raceOrder.length; ++i) {
            this.raceOrder[i] = -1;
        }

        this.carType = 0;
        this.finishEffectTimer = 0;
        this.activeCar = 0;

        // Cars are reset and prepared before layoutPieces reads them.
        for(int i = this.cars.length - 1; i >= 0; --i) {
            this.cars[i].reset();
            this.cars[i].prepare();
        }

        this.layoutPieces();
        this.screenState = GameData.finalLevel;
        this.dirtyFlags = 0;
        this.phase = 1;
        finishAnimIndex = -1;
        this.finishAnimTicks = 0L;
        this.hud.refresh();
        this.map.clearAll();

        int j;
        // In mode 2, a stage with flag 4 set starts the player with skill 7 and value 3 queued,
        // and stats keep their old values. Otherwise mode 2 zeroes stats.
        if(this.mode2 == 2 && GameData.stageFlags[this.chosenStage][4] != 0) {
            this.cars[0].actions[1][0] = 7;
            this.cars[0].actions[1][1] = 3;
        } else if(this.mode2 == 2) {
            for(j = 0; j < this.stats.length; ++j) {
                this.stats[j] = 0;
            }
        }

        this.cursorIndex = -1;
        this.bonusB = 0;
        this.bonusCount = 0;
    }
}
