import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    public Scene map = null;
    private Car[] cars = null;
    private Cursor hud = null;
    private Input battle = null;
    private Display display = null;
    private boolean running2 = true;
    private Image backgroundImage2 = null;
    private Image iconBar = null;
    private Image imgFinish = null;
    private Image imgBadge = null;
    private Image arrowImage2 = null;
    private Image[] borderImages = new Image[6];
    private Image glowImage = null;
    private Image[] buttonImages2 = new Image[3];
    private Image gaugeFillImage = null;
    private Graphics graphics = null;
    private byte[] fxIndexA = new byte[12];
    private byte[] fxIndexB = new byte[4];
    private int carCount = 0;
    private boolean[] highlightFlags = new boolean[4];
    private boolean anyOverflow = false;
    private byte lastTrack = 0;
    private byte highlightIndex = -1;
    private int[][] bestTimes = null;
    private String[][] highScoreNames = null;
    private Form resultForm = null;
    private Alert alert;
    private Command okCommand = null;
    private TextField nameField = null;
    public byte mode2 = 0;

    // Places the cars on the starting grid, from the last car backwards.
    private void layoutPieces() {
        // Cars alternate between a quarter road width right and left of centre, and each pair of
        // columns sits gap units further back.
        int startOffset = Scene.roadWidth >> 2;
        int gap = this.cars.length - 1;
        this.cars[this.cars.length - 1].position = this.map.getStartLine() - 3;
        this.cars[this.cars.length - 1].rank = (byte) 1;
        this.cars[this.cars.length - 1].lateralOffset = startOffset;
        int offset = startOffset - (Scene.roadWidth >> 1);
        // Walks from the second-last car down to car 0. With one car the loop never runs, and only
        // then are the last two lines reached.
        for (int i = this.cars.length - 2; i >= 0; i--) {
            switch (this.map.trackType) {
                case 0:
                case 1:
                    this.cars[i].angle = 90;
                    break;
                case 2:
                    this.cars[i].angle = 38;
                    break;
                case 3:
                    this.cars[i].angle = 0;
                    break;
                case 4:
                    this.cars[i].angle = 270;
                    break;
                case 5:
                    this.cars[i].angle = 210;
                    break;
            }
            // Example with 4 cars and roadWidth 40: car 3 is at start-3 and +10, car 2 at start-6
            // and -10, car 1 at start-7 and +10, car 0 at start-8 and 0.
            this.cars[i].position = this.cars[i + 1].position - gap;
            this.cars[i].lateralOffset = offset;
            this.cars[i].rank = (byte) (this.cars.length - i);
            // Car 0 is always centred and ends the layout here, so the view-position line below is
            // skipped whenever there are two or more cars.
            if (i == 0) {
                this.cars[i].lateralOffset = 0;
                this.cars[i].position = this.cars[i + 1].position - gap;
                this.map.updateView();
                return;
            }
            offset -= Scene.roadWidth >> 1;
            // (-roadWidth)>>2 shifts arithmetically, so the left limit is -roadWidth/4 rounded
            // toward negative infinity. Stepping past it wraps the offset back to the right column
            // and shrinks the gap, which never drops below 1.
            if (offset < (-Scene.roadWidth) >> 2) {
                offset = Scene.roadWidth >> 2;
                gap -= this.cars.length / 2;
                if (gap < 1) {
                    gap = 1;
                }
            }
        }
        this.map.updateView();
        this.map.viewPosition = this.map.computeViewPosition();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            String pl_name = this.nameField.getString();
            // The limit counts encoded bytes, not characters, so multi-byte characters use it up
            // faster. A rejected name leaves the scores untouched, and the alert returns to
            // resultForm.
            if (pl_name.getBytes().length > 4) {
                if (this.alert == null) {
                    this.alert = new Alert("\u63d0\u793a", "\u4e0d\u80fd\u8d85\u8fc74\u4e2a\u5b57", null, AlertType.WARNING);
                }
                this.alert.setTimeout(1000);
                this.display.setCurrent(this.alert, this.resultForm);
                return;
            }
            // A value of -1 marks an empty slot. The new time takes the first empty slot, or
            // overwrites the last slot when the table is full.
            for (int n = 0; n < this.bestTimes[this.lastTrack].length; n++) {
                if (this.bestTimes[this.lastTrack][n] == -1 || n == this.bestTimes[this.lastTrack].length - 1) {
                    this.bestTimes[this.lastTrack][n] = this.cars[0].getRaceTime();
                    this.highScoreNames[this.lastTrack][n] = pl_name;
                    this.highlightIndex = (byte) n;
                    break;
                }
            }
            // Selection sort into ascending time order. Empty (-1) slots are never picked as the
            // minimum, and highlightIndex follows the new entry when it moves forward.
            for (int s = 0; s < this.bestTimes[this.lastTrack].length - 1; s++) {
                int min = s;
                for (int m = s + 1; m < this.bestTimes[this.lastTrack].length; m++) {
                    if (this.bestTimes[this.lastTrack][m] != -1 && this.bestTimes[this.lastTrack][min] > this.bestTimes[this.lastTrack][m]) {
                        min = m;
                    }
                }
                if (min != s) {
                    if (this.highlightIndex == min) {
                        this.highlightIndex = (byte) s;
                    }
                    int temptime = this.bestTimes[this.lastTrack][min];
                    this.bestTimes[this.lastTrack][min] = this.bestTimes[this.lastTrack][s];
                    this.bestTimes[this.lastTrack][s] = temptime;
                    String tempname = this.highScoreNames[this.lastTrack][min];
                    this.highScoreNames[this.lastTrack][min] = this.highScoreNames[this.lastTrack][s];
                    this.highScoreNames[this.lastTrack][s] = tempname;
                }
            }
            saveHighScores();
            setScreen(2, null);
            this.display.setCurrent(this);
            this.running2 = true;
        }
    }

    private byte shuffleOrder() {
        // Every index starts at its own position, so the swaps only reorder the indices and never
        // duplicate one.
        for (int i = 0; i < this.fxIndexA.length; i++) {
            this.fxIndexA[i] = (byte) i;
        }
        for (int i2 = 0; i2 < this.fxIndexA.length; i2++) {
            int rand = randomInt(i2, Layout.effects.length);
            byte temp = this.fxIndexA[i2];
            this.fxIndexA[i2] = this.fxIndexA[rand];
            this.fxIndexA[rand] = temp;
        }
        byte carIdx = (byte) randomInt(3, Layout.effects.length);
        return carIdx;
    }

    private byte shuffleSlots() {
        for (int i = 0; i < this.fxIndexB.length; i++) {
            this.fxIndexB[i] = (byte) i;
        }
        for (int i2 = 0; i2 < this.fxIndexB.length; i2++) {
            int rand = randomInt(i2, this.fxIndexB.length);
            byte temp = this.fxIndexB[i2];
            this.fxIndexB[i2] = this.fxIndexB[rand];
            this.fxIndexB[rand] = temp;
        }
        byte trackIdx = (byte) randomInt(0, this.fxIndexB.length);
        return trackIdx;
    }

    public final void drawNumber(int x, int y) {
        // Draws "1" when mode2 is 2 and "10" otherwise. For "10" the zero is centred on x and the
        // one sits a zero-width to its left.
        int j = this.mode2 == 2 ? 1 : 10;
        drawRegion(this.graphics, this.gaugeFillImage, Layout.digitRects[j % 10][0], Layout.digitRects[j % 10][1],
                Layout.digitRects[j % 10][2], Layout.digitRects[j % 10][3], x - (Layout.digitRects[j % 10][2] >> 1), y);
        if (j >= 10) {
            drawRegion(this.graphics, this.gaugeFillImage, Layout.digitRects[1][0], Layout.digitRects[1][1],
                    Layout.digitRects[1][2], Layout.digitRects[1][3],
                    (x - (Layout.digitRects[1][2] >> 1)) - Layout.digitRects[0][2], y);
        }
    }

    public final void drawTwoDigits(int x, int y, int n) {
        // Entry 10 and entry n+11 are centred together on x, so n+11 must be a valid index into
        // digitRects.
        int numwidth = Layout.digitRects[10][2] + Layout.digitRects[n + 11][2];
        drawRegion(this.graphics, this.gaugeFillImage, Layout.digitRects[10][0], Layout.digitRects[10][1],
                Layout.digitRects[10][2], Layout.digitRects[10][3], x - (numwidth >> 1), y);
        drawRegion(this.graphics, this.gaugeFillImage, Layout.digitRects[n + 11][0], Layout.digitRects[n + 11][1],
                Layout.digitRects[n + 11][2], Layout.digitRects[n + 11][3],
                (x - (numwidth >> 1)) + Layout.digitRects[10][2], y);
    }

    private void drawOutlinedText(String s, int x, int y) {
        // Four diagonal one-pixel copies in the outline colour come first, so the main text is
        // drawn over them.
        drawText(s, this.graphics, Layout.outlineColor, x - 1, y - 1);
        drawText(s, this.graphics, Layout.outlineColor, x + 1, y - 1);
        drawText(s, this.graphics, Layout.outlineColor, x - 1, y + 1);
        drawText(s, this.graphics, Layout.outlineColor, x + 1, y + 1);
        drawText(s, this.graphics, Layout.textColor, x, y);
    }

    private void unlockItem(byte n) {
        // The message and flag are set only on the first unlock. Item 1 sets anyOverflow on every
        // call.
        if (!this.highlightFlags[n]) {
            setScreen(26, Layout.unlockMessages[n]);
            this.highlightFlags[n] = true;
            refreshBadges();
        }
        if (n == 1) {
            this.anyOverflow = true;
        }
    }

    protected final void hideNotify() {
        updatePlayer();
        // Stops the loop. Submitting a name in commandAction starts it again.
        this.running2 = false;
    }

    protected final void showNotify() {
    }
}
