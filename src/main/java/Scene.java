/*
 * Builds a pseudo-3D road view for a 320x240 screen from a closed list of 2D track points, and
 * holds the items laid on that road: coins, boost pads, item boxes, signposts and a finish gate.
 * selectMap sets the palette and scenery for a map, and loadMap then reads its points. Each time
 * the car's trackIndex changes, updateScene projects the 20 points from one behind the car into
 * segments as sideways offset and depth, and refreshes the backdrop scroll, the gate geometry and
 * the smoothed angle. paintRoad and the other draw methods read this shared state, so updateScene
 * must run before them in each frame. Headings come from 16.16 fixed-point trig, a quarter-wave
 * sine table and an integer atan2. Hit tests compare the car's sideways position with lane centres
 * a quarter of the road width apart.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {
  /**
   * Heading of the chord from startIndex to the point 8 ahead, in atan2Deg degrees. updateScene
   * recomputes it.
   */
  private int heading;

  /**
   * Smoothed copy of heading that moves toward it by at most 3 degrees per updateScene and drives
   * the backdrop scroll. It can leave 0..359 because it is only unwrapped relative to heading.
   */
  public int angle;

  /**
   * Map number 0..6. Map 6 reuses map 1's track and minimap, draws one full-screen image and no
   * road.
   */
  public byte mapId = 0;
  /**
   * [x, y] per track point, filled by loadMap. Indexes into it go through wrapIndex, so the track
   * is treated as a loop.
   */
  private short[][] track = null;
  /**
   * Twenty projected rows of [sideways x, depth]. Row 0 is nearest the car, and depth grows with
   * the row index.
   */
  public short[][] segments = null;
  /**
   * Set only by the constructor and used for the ground band and tunnel side fills.
   */
  private int screenW = 0;
  private int screenH = 0;

  /**
   * Road width at depth 0. Lane centres sit at plus or minus halfRoadWidth()/2, which is 87 for
   * 350.
   */
  public static short roadWidth = 350;

  /**
   * Depth at which segWidth narrows to 44. paintRoad skips rows deeper than maxDepth + 1.
   */
  private static short maxDepth = 140;
  /**
   * Depth gap from row 0 to row 1 before the car's depth shift. Each later gap is 95/120 of the
   * one before.
   */
  private static short segStep = 35;

  /**
   * Track indices that carry roadside signs, filled by initMarkers.
   */
  private short[] markers = new short[180];

  /**
   * Twelve rows of three lanes. Each lane holds the track index of a pad, or -1 when that lane is
   * empty.
   */
  private short[][] boostPads = new short[12][3];

  /**
   * coinPoint, coinFrame and coinLane are parallel arrays with one entry per coin. coinFrame holds
   * the kind: 0..4 animate, 6 marks a fresh hit, and -1 hides the coin.
   */
  private short[] coinPoint = null;
  private byte[] coinFrame = null;
  private byte[] coinLane = null;
  /**
   * Depth meaning an item box is standing; updateItemBoxes raises lower depths back to it.
   */
  private static short boxRespawnMs = 5000;

  /**
   * Coins are only drawn and hit on laps 1..raceLaps.
   */
  public static byte raceLaps = 1;

  /**
   * Track index shown at segment 0, one point behind the car.
   */
  public int startIndex = 0;
  /**
   * finishSeg / 3 from the last updateScene that saw the finish. It narrows gate points and widens
   * the banner.
   */
  private byte scaleStep = 0;

  /**
   * Source of trackIndex, getX, scrollX and depthShift for projection and drawing.
   */
  private Car car;
  /**
   * Atlas image for the backdrops, signs and strips, cut by Layout.sceneRegions for the current
   * map.
   */
  private Image sceneImage = null;

  private Image minimapImage = null;
  /**
   * Horizontal scroll of backdrop region 0, wrapped by updateScene into a per-map range.
   */
  private short backdropX = 0;
  /**
   * Scroll of the near strip, region 1. It is used on maps 3 and 5, and selectMap resets it.
   */
  private short nearStripX = 0;

  /**
   * On/off state of three flags on map 5, toggled at random in updateScene.
   */
  private short[] flags = null;
  /**
   * Item box rows as [track index, sideways offset, depth], built by initItemBoxes.
   */
  private short[][] itemBoxes = null;
  /**
   * Item box animation step per box: 0 when idle, 1..6 while playing after a hit.
   */
  private short[] boxFrame = null;
  /**
   * roadColor and tunnelShade are overwritten by selectMap. Inside a tunnel the road is drawn as
   * their difference.
   */
  private int roadColor = 0xa9793b;
  private int tunnelShade = 0x744e2b;
  /**
   * Two ground band colours that alternate along the track.
   */
  private int[] groundColors = new int[2];
  private int[] accentColors = new int[5];
  private int[] altColors = new int[2];
  private int[] tunnelColors = { 0x535151, 0x272626 };
  /**
   * [type, x, y] per backdrop sprite on map 0. type picks its frame pair and its spriteOffsets
   * shift while shown.
   */
  private short[][] sprites = { { 0, 58, 46 }, { 1, 55, 130 }, { 2, 68, 135 }, { 2, 134, 53 }, { 1, 146, 47 },
      { 3, 153, 48 }, { 2, 130, 92 }, { 3, 149, 86 }, { 2, 131, 135 }, { 2, 145, 135 }, { 2, 324, 52 },
      { 1, 337, 47 }, { 0, 324, 85 }, { 0, 325, 129 }, { 0, 403, 45 }, { 2, 401, 135 }, { 1, 414, 130 },
      { 3, 421, 129 } };
  /**
   * spriteVisible, spriteTimes and spriteDelays run per-sprite twinkle timers on map 0. selectMap
   * sets them to null on every other map.
   */
  private byte[] spriteVisible = null;
  private long[] spriteTimes = null;
  private short[] spriteDelays = null;
  /**
   * Per sprite type, an [x, y] nudge applied while that sprite shows its second frame.
   */
  private byte[][] spriteOffsets = {
      { -2, 0, },
      { 0, -3, },
      { -1, 0, },
      { 0, 0, }
  };
  /**
   * [x, y] offsets of the gate outline with y growing upward. Rows 0..11 are used by the gate
   * quads, and rows 12..15 by the banner.
   */
  private byte[][] gateOffsets = {
      { 12, 76, },
      { 19, 76, },
      { 0, 62, },
      { 9, 62, },
      { 0, 46, },
      { 9, 46, },
      { 0, 40, },
      { 6, 40, },

      { 19, 17 },
      { 0, 0 },
      { 6, 0 },
      { 9, 0 },

      { 19, 66, },
      { 9, 55, },
      { 9, 37, },
      { 14, 62 },
  };
  /**
   * gateOffsets adjusted for the current finish-gate distance.
   */
  private short[][] gatePos = new short[gateOffsets.length][2];
  // Sine of 0..90 degrees in 16.16 fixed point.
  private static final int[] SIN_TABLE = new int[] {
      0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120,
      10252, 11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160,
      20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729,
      29752, 30767, 31772, Short.MAX_VALUE, 33753, 34728, 35693, 36647,
      37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695,
      45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643,
      52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319,
      57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583,
      61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331,
      64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496,
      65526, 65536,
  };

  /**
   * Full sideways widths for hits. The hit tests halve coinHitWidth and boxHitWidth after adding
   * the caller's reach bonus.
   */
  private int coinHitWidth = 40;
  private int boxHitWidth = 35;

  /**
   * Only prepares the scene. loadMap must run before updateScene or any method that reads track.
   */
  public Scene(byte mapId, Car car, Image sceneImage) {
    this.screenW = 320;
    this.screenH = 240;
    // Twenty rows: row 0 sits at the car and rows 1..19 reach ahead.
    this.segments = new short[20][2];
    this.car = car;
    // selectMap sets the palette and image, but the track is not read yet.
    selectMap(mapId, sceneImage);
  }

  /**
   * Switches palette and scenery. Only map 0 allocates the sprite timers, and updateScene reads
   * them on map 0 only. flags for map 5 is allocated once and kept across map changes.
   */
  public final void selectMap(byte mapId, Image sceneImage) {
    // The three sprite arrays are cleared first, so only case 0 leaves them allocated.
    this.mapId = mapId;
    this.spriteVisible = null;
    this.spriteTimes = null;
    this.spriteDelays = null;
    this.nearStripX = 0;
    // Both scroll offsets restart at 0, and updateScene recomputes them from angle.
    this.backdropX = 0;
    switch (this.mapId) {
      case 0:
        this.spriteVisible = new byte[this.sprites.length];
        this.spriteTimes = new long[this.sprites.length];
        this.spriteDelays = new short[this.sprites.length];
        for (int i = 0; i < this.spriteVisible.length; i++) {
          this.spriteVisible[i] = 0;
          this.spriteTimes[i] = 0;
          this.spriteDelays[i] = 0;
        }
        this.roadColor = 0xe1cc7d;
        this.tunnelShade = 0xc0a53f;
        this.groundColors[0] = 0xa5553d;
        this.groundColors[1] = 0x94331e;
        this.accentColors[0] = 0xb49b00;
        this.accentColors[1] = 0x773600;
        this.accentColors[2] = 0x975b00;
        this.accentColors[3] = 0xfba029;
        this.accentColors[4] = 0x4c3900;
        break;
      case 1:
        this.roadColor = 0xb0b0b0;
        this.tunnelShade = 0x848181;
        this.groundColors[0] = 0x5f586e;
        this.groundColors[1] = 0x433c57;
        this.altColors[0] = 0x3e3941;
        this.altColors[1] = 0x7d7d7d;
        break;
      case 2:
        this.roadColor = 0xd5e591;
        this.tunnelShade = 0x8b9d40;
        this.groundColors[0] = 0x91f35b;
        this.groundColors[1] = 0x5bce78;
        this.altColors[0] = 0x809058;
        this.altColors[1] = 0x729469;
        break;
      case 3:
        this.roadColor = 0xa3a499;
        this.tunnelShade = 0x75766e;
        this.groundColors[0] = 0xbec3b8;
        this.groundColors[1] = 0xa09d98;
        this.altColors[0] = 0x02081c;
        this.altColors[1] = 0x9b9f91;
        break;
      case 4:
        this.roadColor = 0x87736e;
        this.tunnelShade = 0x665652;
        this.groundColors[0] = 0xc88850;
        this.groundColors[1] = 0xb26d41;
        this.altColors[0] = 0x412518;
        this.altColors[1] = 0x836b65;
        break;
      case 5:
        this.roadColor = 0x1c3241;
        this.tunnelShade = 0x152530;
        // Kept across map changes so the flag states persist when map 5 is selected again.
        if (this.flags == null) {
          this.flags = new short[3];
        }
        this.groundColors[0] = 0xa313e47;
        this.groundColors[1] = 0x626868;

        this.accentColors[0] = 0x334762;
        this.accentColors[1] = 0x14182a;
        this.accentColors[2] = 0x1c2739;
        this.accentColors[3] = 0x656777;
        this.accentColors[4] = 0x081727;
        break;
      case 6:
        break;
    }
    // The image is stored after the switch and read by drawRegionPart, drawSign and map 6's paint
    // path.
    this.sceneImage = sceneImage;
  }

  /**
   * Reads map<mapId>.dat, a short count followed by count [x, y] short pairs, and loads the
   * matching minimap. It then projects the first view and lays out random boost pads. Requires car
   * to be set.
   */
  public final void loadMap() {
    this.track = null;
    DataInputStream input;
    // Map 6 has no data of its own and reads map 1's points and minimap.
    if (this.mapId == 6) {
      input = new DataInputStream(getClass().getResourceAsStream("map1.dat"));
      this.minimapImage = BaseCanvas.loadImage("/res/map/" + "1" + ".png");
    } else {
      input = new DataInputStream(getClass().getResourceAsStream("map" + this.mapId + ".dat"));
      this.minimapImage = BaseCanvas.loadImage("/res/map/" + this.mapId + ".png");
    }
    try {
      // The count comes first in the stream and sizes track before any points are read.
      short count = input.readShort();
      this.track = new short[count][2];
      for (int i = 0; i < count; i++) {
        this.track[i][0] = input.readShort();
        this.track[i][1] = input.readShort();
      }
    } catch (IOException readError) {
      // A read error is printed and loading carries on with the points read so far.
      readError.printStackTrace();
    }
    try {
      input.close();
    } catch (IOException closeError) {
    }
    // Projects the view once so that heading is valid before angle is copied from it.
    updateScene();
    // Starting angle at heading stops the backdrop from sweeping around when the race begins.
    this.angle = this.heading;
    // Pad rows are evenly spaced at k * length/13 for k = 1..12. With 390 points the spacing is
    // 30, so rows fall at 30, 60, …, 360.
    int padSpacing = this.track.length / (this.boostPads.length + 1);
    for (int rowNumber = 1; rowNumber <= this.boostPads.length; rowNumber++) {
      // The roll picks lanes. 90 and above gives lanes 0 and 1, 80..89 gives 0 and 2, 70..79 gives
      // 1 and 2, 51..69 gives lane 0 alone, 31..50 gives lane 2 alone, and anything lower gives
      // lane 1 alone.
      int v = BaseCanvas.random(0, 100);
      if (v >= 70) {
        if (v >= 90) {
          this.boostPads[rowNumber - 1][0] = (short) (rowNumber * padSpacing);
          this.boostPads[rowNumber - 1][1] = (short) (rowNumber * padSpacing);
          this.boostPads[rowNumber - 1][2] = -1;
        } else if (v >= 80) {
          this.boostPads[rowNumber - 1][0] = (short) (rowNumber * padSpacing);
          this.boostPads[rowNumber - 1][2] = (short) (rowNumber * padSpacing);
          this.boostPads[rowNumber - 1][1] = -1;
        } else {
          this.boostPads[rowNumber - 1][2] = (short) (rowNumber * padSpacing);
          this.boostPads[rowNumber - 1][1] = (short) (rowNumber * padSpacing);
          this.boostPads[rowNumber - 1][0] = -1;
        }
      } else if (v > 50) {
        this.boostPads[rowNumber - 1][0] = (short) (rowNumber * padSpacing);
        this.boostPads[rowNumber - 1][1] = -1;
        this.boostPads[rowNumber - 1][2] = -1;
      } else if (v > 30) {
        this.boostPads[rowNumber - 1][0] = -1;
        this.boostPads[rowNumber - 1][2] = (short) (rowNumber * padSpacing);
        this.boostPads[rowNumber - 1][1] = -1;
      } else {
        this.boostPads[rowNumber - 1][2] = -1;
        this.boostPads[rowNumber - 1][1] = (short) (rowNumber * padSpacing);
        this.boostPads[rowNumber - 1][0] = -1;
      }
    }
  }

  public final void setCar(Car car) {
    this.car = car;
  }

  /**
   * Returns 0 before loadMap, while track is still null.
   */
  public final int trackLength() {
    if (this.track != null) {
      return this.track.length;
    }
    return 0;
  }

  public final int getHeading() {
    return this.heading;
  }

  /**
   * Adds whole track lengths until the index is non-negative, then takes the remainder. With 300
   * points, -5 gives 295 and 305 gives 5.
   */
  public final int wrapIndex(int index) {
    int wrapped = index;
    while (wrapped < 0) {
      wrapped += this.track.length;
    }
    return wrapped % this.track.length;
  }

  /**
   * Heading of the chord from point to point+10, in atan2Deg's degrees.
   */
  public final int headingAt(int point) {
    return atan2Deg(this.track[wrapIndex(point + 10)][1] - this.track[wrapIndex(point)][1],
        this.track[wrapIndex(point + 10)][0] - this.track[wrapIndex(point)][0]);
  }

  /**
   * Classifies the bend at point. It rotates the vector from point to point+20 by the heading of
   * the chord to point+10 and reads the sideways part. A value above 15 units returns 2, below -15
   * returns 1, and otherwise it returns 0.
   */
  public final int turnAt(int point, int offsetLimit) {
    int basePoint = wrapIndex(point);
    int chordHeading = atan2Deg(this.track[wrapIndex(basePoint + 10)][1] - this.track[wrapIndex(basePoint)][1],
        this.track[wrapIndex(basePoint + 10)][0] - this.track[wrapIndex(basePoint)][0]);
    // cos and sin are 16.16 fixed point, so the products below are scaled by 65536.
    int cos = cos(chordHeading);
    int sin = sin(chordHeading);
    int diff = ((this.track[wrapIndex(basePoint + 20)][0] - this.track[basePoint][0]) * cos)
        - ((this.track[wrapIndex(basePoint + 20)][1] - this.track[basePoint][1]) * sin);
    // Shifting right by 16 brings the rotated component back to track units.
    int sideOffset = diff >> 16;
    if (sideOffset > 15) {
      return 2;
    }
    return sideOffset < -15 ? 1 : 0;
  }

  /**
   * Draws far to near so nearer strips overwrite farther ones. Each strip spans segment seg (far
   * edge) to seg - 1 (near edge). Screen y is 240 minus depth, and x is centred at 160 shifted by
   * the segment x and the car's x. Strip colours alternate on the parity of seg + startIndex, so
   * stripes stay fixed to the track as it scrolls.
   */
  public final void paintRoad(Graphics g, int centerX, int baseY, boolean showGate) {
    // The backdrop is drawn first so the road strips paint over it.
    switch (this.mapId) {
      case 0:
        // Five copies W apart with alternating flip values cover the range [-2W, 0] that
        // updateScene keeps backdropX in for map 0.
        drawRegionPart(g, 0, this.backdropX, 0, 0);
        drawRegionPart(g, 0, this.backdropX + (layoutW(0)), 0, 2);
        drawRegionPart(g, 0, this.backdropX + ((layoutW(0) << 1)), 0, 0);
        drawRegionPart(g, 0, this.backdropX + ((layoutW(0) * 3)), 0, 2);
        drawRegionPart(g, 0, this.backdropX + ((layoutW(0) << 2)), 0, 0);
        // Each sprite's region is 1 + 2*type + visible, so every type owns a frame pair. Each
        // sprite is drawn twice, 2W apart, so it repeats along with the backdrop.
        for (int sprite = 0; sprite < this.sprites.length; sprite++) {
          byte shiftX = 0;
          byte shiftY = 0;
          if (this.spriteVisible[sprite] == 1) {
            shiftX = this.spriteOffsets[this.sprites[sprite][0]][0];
            shiftY = this.spriteOffsets[this.sprites[sprite][0]][1];
          }
          drawRegionPart(g, (1 + (this.sprites[sprite][0] << 1)) + this.spriteVisible[sprite],
              this.backdropX + this.sprites[sprite][1] + shiftX, this.sprites[sprite][2] + shiftY, 0);
          drawRegionPart(g, (1 + (this.sprites[sprite][0] << 1)) + this.spriteVisible[sprite],
              this.backdropX + this.sprites[sprite][1] + (layoutW(0) << 1) + shiftX, this.sprites[sprite][2] + shiftY, 0);
        }
        break;
      case 1:
      case 2:
      case 4:
        drawRegionPart(g, 0, this.backdropX, 0, 0);
        // The second copy goes on whichever side leaves a gap, because backdropX is wrapped into
        // [-W, W] for these maps.
        drawRegionPart(g, 0, this.backdropX > 0 ? this.backdropX - layoutW(0) : this.backdropX + layoutW(0), 0, 2);
        if (this.backdropX > 0) {
          drawRegionPart(g, 0, this.backdropX + layoutW(0), 0, 2);
          break;
        } else {
          drawRegionPart(g, 0, this.backdropX + (layoutW(0) << 1), 0, 0);
          break;
        }
      case 3:
        drawRegionPart(g, 0, this.backdropX, 0, 0);
        drawRegionPart(g, 0, this.backdropX > 0 ? this.backdropX - layoutW(0) : this.backdropX + layoutW(0), 0, 2);
        if (this.backdropX > 0) {
          drawRegionPart(g, 0, this.backdropX + layoutW(0), 0, 2);
        } else {
          drawRegionPart(g, 0, this.backdropX + (layoutW(0) << 1), 0, 0);
        }
        // Maps 3 and 5 add a nearer strip, region 1, placed on the bottom edge of region 0 and
        // scrolled by nearStripX.
        drawRegionPart(g, 1, this.nearStripX - (layoutW(1)), layoutH(0) - layoutH(1), 2);
        drawRegionPart(g, 1, this.nearStripX, layoutH(0) - layoutH(1), 0);
        drawRegionPart(g, 1, this.nearStripX + (layoutW(1)), layoutH(0) - layoutH(1), 2);
        drawRegionPart(g, 1, this.nearStripX + (layoutW(1) << 1), layoutH(0) - layoutH(1), 0);
        break;
      case 5:
        drawRegionPart(g, 0, this.backdropX, 0, 0);
        drawRegionPart(g, 0, this.backdropX > 0 ? this.backdropX - layoutW(0) : this.backdropX + layoutW(0), 0, 2);
        if (this.backdropX > 0) {
          drawRegionPart(g, 0, this.backdropX + layoutW(0), 0, 2);
        } else {
          drawRegionPart(g, 0, this.backdropX + (layoutW(0) << 1), 0, 0);
        }
        // The stand follows the backdrop at x offset 202. Past 40 it is pulled back by 2W to stay
        // in the wrapped copy.
        int standX = this.backdropX > 40 ? (this.backdropX - (layoutW(0) << 1)) + 202 : this.backdropX + 202;
        drawRegionPart(g, 2, standX, 34, 0);
        drawRegionPart(g, 2, standX + layoutW(2), 34, 2);
        for (int flag = 0; flag < 3; flag++) {
          if (this.flags[flag] == 1) {
            // Flag k uses region 3 + k and sits at its Layout.flagOffsets position on the stand.
            drawRegionPart(g, flag + 3, standX + Layout.flagOffsets[flag][0], 35 + Layout.flagOffsets[flag][1],
                0);
          }
        }
        // Eight copies of the strip cover the screen, since nearStripX lies in (-W, 0].
        for (int stripCopy = 0; stripCopy < 8; stripCopy++) {
          drawRegionPart(g, 1, this.nearStripX + (stripCopy * (layoutW(1))), layoutH(0) - layoutH(1), 0);
        }
        break;
      case 6:
        BaseCanvas.drawImage(g, this.sceneImage, 0, 0);
        break;
    }
    // Map 6 shows only its image, with no road, gate or tunnel.
    if (this.mapId == 6) {
      return;
    }
    for (int seg = this.segments.length - 1; seg > 0; seg--) {
      // Rows deeper than maxDepth + 1 are skipped. With no depth shift those are rows 18 and 19,
      // at depths 145 and 146.
      if (this.segments[seg][1] > maxDepth + 1) {
        continue;
      } else {
        // The ground band spans the full screen width between this row's far y and the next row's
        // near y, filled as two triangles.
        int fillColor = (seg + this.startIndex) % 2 == 0 ? this.groundColors[0] : this.groundColors[1];
        g.setColor(fillColor);
        g.fillTriangle(0, 240 - this.segments[seg][1], this.screenW,
            240 - this.segments[seg][1], 0, 240 - this.segments[seg - 1][1]);
        g.fillTriangle(this.screenW, 240 - this.segments[seg][1], 0,
            240 - this.segments[seg - 1][1], this.screenW, 240 - this.segments[seg - 1][1]);
        // Each map picks a sign region and tries signs at 80, 250 or 500 units beyond the edge,
        // rotating with (seg + startIndex) % 3. drawSign draws one only where a marker lies, and
        // map 4 adds a second sign set at 200 or 400.
        switch (this.mapId) {
          case 0:
            if ((seg + this.startIndex) % 3 == 0) {
              drawSign(g, 160, 240, 9, seg, 80, true);
              drawSign(g, 160, 240, 9, seg, 80, false);
            } else if ((seg + this.startIndex) % 3 == 1) {
              drawSign(g, 160, 240, 9, seg, 250, true);
              drawSign(g, 160, 240, 9, seg, 250, false);
            } else {
              drawSign(g, 160, 240, 9, seg, 500, true);
              drawSign(g, 160, 240, 9, seg, 500, false);
            }
            break;
          case 1:
          case 2:
            if ((seg + this.startIndex) % 3 == 0) {
              drawSign(g, 160, 240, 1, seg, 80, true);
              drawSign(g, 160, 240, 1, seg, 80, false);
            } else if ((seg + this.startIndex) % 3 == 1) {
              drawSign(g, 160, 240, 1, seg, 250, true);
              drawSign(g, 160, 240, 1, seg, 250, false);
            } else {
              drawSign(g, 160, 240, 1, seg, 500, true);
              drawSign(g, 160, 240, 1, seg, 500, false);
            }
            break;
          case 3:
            if ((seg + this.startIndex) % 3 == 0) {
              drawSign(g, 160, 240, 2, seg, 80, true);
              drawSign(g, 160, 240, 2, seg, 80, false);
            } else if ((seg + this.startIndex) % 3 == 1) {
              drawSign(g, 160, 240, 2, seg, 250, true);
              drawSign(g, 160, 240, 2, seg, 250, false);
            } else {
              drawSign(g, 160, 240, 2, seg, 500, true);
              drawSign(g, 160, 240, 2, seg, 500, false);
            }
            break;
          case 4:
            if ((seg + this.startIndex) % 3 == 0) {
              drawSign(g, 160, 240, 1, seg, 80, true);
              drawSign(g, 160, 240, 1, seg, 80, false);
            } else if ((seg + this.startIndex) % 3 == 1) {
              drawSign(g, 160, 240, 1, seg, 250, true);
              drawSign(g, 160, 240, 1, seg, 250, false);
              drawSign(g, 160, 240, 5, seg, 200, true);
              drawSign(g, 160, 240, 5, seg, 200, false);
            } else {
              drawSign(g, 160, 240, 1, seg, 500, true);
              drawSign(g, 160, 240, 1, seg, 500, false);
              drawSign(g, 160, 240, 5, seg, 400, true);
              drawSign(g, 160, 240, 5, seg, 400, false);
            }
            break;
          case 5:
            if ((seg + this.startIndex) % 3 == 0) {
              drawSign(g, 160, 240, 6, seg, 80, true);
              drawSign(g, 160, 240, 6, seg, 80, false);
            } else if ((seg + this.startIndex) % 3 == 1) {
              drawSign(g, 160, 240, 6, seg, 250, true);
              drawSign(g, 160, 240, 6, seg, 250, false);
            } else {
              drawSign(g, 160, 240, 6, seg, 500, true);
              drawSign(g, 160, 240, 6, seg, 500, false);
            }
            break;
        }
        // Widths of this row's far edge and the next row's near edge, shrinking with depth.
        int farWidth = segWidth(seg);
        int nearWidth = segWidth(seg - 1);
        int roadFill = this.roadColor;
        // Kerbs alternate red and white with the index parity, so they stay fixed to the track.
        int kerbColor = (seg + this.startIndex) % 2 == 0 ? 0xff0000 : 0xffffff;
        int shadeRange = 0;
        while (true) {
          // tunnelRanges holds [start, end] pairs of track indices, exclusive at both ends. Inside
          // one the road colour becomes roadColor - tunnelShade and the kerbs switch to darker shades. The
          // subtraction is per channel only while each channel of roadColor is at least that of
          // tunnelShade, which holds for every pair set in selectMap.
          if (shadeRange < Layout.tunnelRanges[this.mapId].length) {
            // An index counts as inside a range only when it lies strictly between the pair. When
            // it is not, the search moves on to the next pair.
            if (seg + this.startIndex <= Layout.tunnelRanges[this.mapId][shadeRange]
                || seg + this.startIndex >= Layout.tunnelRanges[this.mapId][shadeRange + 1]) {
              shadeRange += 2;
            } else {
              // Only the first range that matches applies, and the loop then exits.
              roadFill -= this.tunnelShade;
              kerbColor = (seg + this.startIndex) % 2 == 0 ? 0xa50505 : 0xb9b9b9;
              break;
            }
          } else {
            break;
          }
        }
        g.setColor(roadFill);
        // The road trapezoid, with its far edge at 240 - depth of seg and its near edge at 240 -
        // depth of seg - 1, is filled as two triangles. The car's x shifts the whole road
        // sideways.
        g.fillTriangle(160 + this.segments[seg][0] - (farWidth >> 1) - this.car.getX(),
            240 - this.segments[seg][1], 160 + this.segments[seg - 1][0] - (nearWidth >> 1) - this.car.getX(),
            240 - this.segments[seg - 1][1], 160 + this.segments[seg][0] + (farWidth >> 1) - this.car.getX(),
            240 - this.segments[seg][1]);
        g.fillTriangle(160 + this.segments[seg][0] + (farWidth >> 1) - this.car.getX(),
            240 - this.segments[seg][1], 160 + this.segments[seg - 1][0] - (nearWidth >> 1) - this.car.getX(),
            240 - this.segments[seg - 1][1], 160 + this.segments[seg - 1][0] + (nearWidth >> 1) - this.car.getX(),
            240 - this.segments[seg - 1][1]);
        // The left kerb grows outward from the road edge. Its thickness is segHeight, for example
        // 52 at depth 0 and 3 at depth 140.
        int leftFarX = 160 + this.segments[seg][0] - (farWidth >> 1) - this.car.getX();
        int leftFarY = 240 - this.segments[seg][1];
        int leftNearX = 160 + this.segments[seg - 1][0] - (nearWidth >> 1) - this.car.getX();
        int leftNearY = 240 - this.segments[seg - 1][1];
        g.setColor(kerbColor);
        int leftFarKerb = segHeight(seg);
        int leftNearKerb = segHeight(seg - 1);
        g.fillTriangle(leftFarX, leftFarY, leftNearX, leftNearY, leftFarX - leftFarKerb, leftFarY);
        g.fillTriangle(leftNearX, leftNearY, leftFarX - leftFarKerb, leftFarY, leftNearX - leftNearKerb, leftNearY);
        // The right kerb mirrors the left one, growing outward to the right.
        int rightFarX = 160 + this.segments[seg][0] + (farWidth >> 1) - this.car.getX();
        int rightFarY = 240 - this.segments[seg][1];
        int rightNearX = 160 + this.segments[seg - 1][0] + (nearWidth >> 1) - this.car.getX();
        int rightNearY = 240 - this.segments[seg - 1][1];
        g.setColor(kerbColor);
        int rightFarKerb = segHeight(seg);
        int rightNearKerb = segHeight(seg - 1);
        g.fillTriangle(rightFarX, rightFarY, rightNearX, rightNearY, rightFarX + rightFarKerb, rightFarY);
        g.fillTriangle(rightNearX, rightNearY, rightFarX + rightFarKerb, rightFarY, rightNearX + rightNearKerb, rightNearY);
        // Boost pad rows show as chevrons in their lanes: lane 0 a quarter strip width left, lane 1
        // centred, lane 2 a quarter right. Taller strips get a second chevron above 5 px and a
        // third above 15 px.
        for (int padRow = 0; padRow < this.boostPads.length; padRow++) {
          for (int padLane = 0; padLane < 3; padLane++) {
            // wrapIndex keeps the match working across the lap seam, where seg + startIndex passes
            // the track length.
            if (this.boostPads[padRow][padLane] != -1
                && wrapIndex(seg + this.startIndex) == this.boostPads[padRow][padLane]) {
              int farLaneX = 0;
              int nearLaneX = 0;
              if (padLane == 0) {
                farLaneX = -(farWidth >> 2);
              } else if (padLane == 1) {
                farLaneX = 0;
              } else {
                farLaneX = farWidth >> 2;
              }
              if (padLane == 0) {
                nearLaneX = -(nearWidth >> 2);
              } else if (padLane == 1) {
                nearLaneX = 0;
              } else {
                nearLaneX = nearWidth >> 2;
              }
              g.setColor(0x55f7f9);
              // Each chevron is two lines from the far-centre point down to plus and minus
              // nearWidth/8 at the near edge. Each line is doubled one pixel sideways to make it
              // thicker.
              g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + farLaneX,
                  240 - this.segments[seg][1], (160 + this.segments[seg - 1][0])
                      + (nearWidth >> 3) - this.car.getX()
                      + nearLaneX,
                  240 - this.segments[seg - 1][1]);
              g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + 1 + farLaneX,
                  240 - this.segments[seg][1], (160 + this.segments[seg - 1][0])
                      + (nearWidth >> 3) - this.car.getX() + 1 + nearLaneX,
                  240 - this.segments[seg - 1][1]);
              g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + farLaneX,
                  240 - this.segments[seg][1], (160 + this.segments[seg - 1][0])
                      - (nearWidth >> 3) - this.car.getX() + nearLaneX,
                  240 - this.segments[seg - 1][1]);
              g.drawLine((160 + this.segments[seg][0]) - this.car.getX() - 1 + farLaneX,
                  240 - this.segments[seg][1], (160 + this.segments[seg - 1][0])
                      - (nearWidth >> 3) - this.car.getX() - 1 + nearLaneX,
                  240 - this.segments[seg - 1][1]);
              // Screen height of the strip. The extra chevrons start half or a quarter of it below
              // the far edge and pull in by the same amount so they keep their angle.
              int stripHeight = this.segments[seg][1] - this.segments[seg - 1][1];
              if (stripHeight > 5) {
                g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + farLaneX,
                    (240 - this.segments[seg][1]) + (stripHeight / 2),
                    ((160 + this.segments[seg - 1][0]) + (nearWidth >> 3)) - this.car.getX() - (stripHeight / 2) + nearLaneX,
                    240 - this.segments[seg - 1][1]);
                g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + 1 + farLaneX,
                    (240 - this.segments[seg][1]) + (stripHeight / 2),
                    (((160 + this.segments[seg - 1][0]) + (nearWidth >> 3)) - this.car.getX()) + 1
                        - (stripHeight / 2) + nearLaneX,
                    240 - this.segments[seg - 1][1]);
                g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + farLaneX,
                    (240 - this.segments[seg][1]) + (stripHeight / 2),
                    (((160 + this.segments[seg - 1][0]) - (nearWidth >> 3)) - this.car.getX()) + (stripHeight / 2)
                        + nearLaneX,
                    240 - this.segments[seg - 1][1]);
                g.drawLine(
                    ((160 + this.segments[seg][0]) - this.car.getX()) - 1 + farLaneX, (240 - this.segments[seg][1])
                        + (stripHeight / 2),
                    (((160 + this.segments[seg - 1][0]) - (nearWidth >> 3)) - this.car.getX()) - 1 + (stripHeight / 2)
                        + nearLaneX,
                    240 - this.segments[seg - 1][1]);
              }
              if (stripHeight > 15) {
                g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + farLaneX,
                    (240 - this.segments[seg][1]) + (stripHeight / 4),
                    ((160 + this.segments[seg - 1][0]) + (nearWidth >> 3)) - this.car.getX() - (stripHeight / 4) + nearLaneX,
                    240 - this.segments[seg - 1][1]);
                g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + 1 + farLaneX,
                    (240 - this.segments[seg][1]) + (stripHeight / 4),
                    (((160 + this.segments[seg - 1][0]) + (nearWidth >> 3)) - this.car.getX()) + 1
                        - (stripHeight / 4) + nearLaneX,
                    240 - this.segments[seg - 1][1]);
                g.drawLine((160 + this.segments[seg][0]) - this.car.getX() + farLaneX,
                    (240 - this.segments[seg][1]) + (stripHeight / 4),
                    (((160 + this.segments[seg - 1][0]) - (nearWidth >> 3)) - this.car.getX()) + (stripHeight / 4)
                        + nearLaneX,
                    240 - this.segments[seg - 1][1]);
                g.drawLine(
                    ((160 + this.segments[seg][0]) - this.car.getX()) - 1 + farLaneX, (240 - this.segments[seg][1])
                        + (stripHeight / 4),
                    (((160 + this.segments[seg - 1][0]) - (nearWidth >> 3)) - this.car.getX()) - 1 + (stripHeight / 4)
                        + nearLaneX,
                    240 - this.segments[seg - 1][1]);
              }
            }
          }
        }
        // Wall and rib thickness follows the same depth scale as the kerbs.
        int farWall = segHeight(seg);
        int nearWall = segHeight(seg - 1);
        // Tunnel walls are drawn only strictly inside a tunnelRanges pair, the same rule the road
        // colour uses.
        for (int wallRange = 0; wallRange < Layout.tunnelRanges[this.mapId].length; wallRange += 2) {
          if (seg + this.startIndex > Layout.tunnelRanges[this.mapId][wallRange]
              && seg + this.startIndex < Layout.tunnelRanges[this.mapId][wallRange + 1]) {
            // Walls darken by 4 per channel per row and the ceiling by 2. At row 19 they reach
            // 0x070505 and 0x010000, so no channel goes negative for the 20 rows.
            fillColor = this.tunnelColors[0] - (seg * 0x40404);
            int ceilingColor = this.tunnelColors[1] - (seg * 0x20202);
            g.setColor(fillColor);
            // Only at the farthest row, a rectangle from y 85 with height depth - 85 fills the
            // tunnel mouth.
            if (seg == this.segments.length - 1) {
              g.fillRect(((160 + this.segments[seg][0]) - (farWidth >> 1)) - this.car.getX() - farWall,
                  85, farWidth + (farWall << 1), this.segments[seg][1] - 85);
            }
            // The ceiling line for a row is 85 minus the depth gap to the farthest row. Farthest
            // 146 against a near depth of 35 gives -26, above the top of the screen.
            g.setColor(this.tunnelColors[0]);
            // Ribs in the base tunnel colour run from the road up to the ceiling, between nearWall
            // and 2*nearWall outside each road edge, and are joined by a beam across the ceiling.
            g.fillTriangle(
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - nearWall,
                240 - this.segments[seg - 1][1],
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - (nearWall << 1),
                240 - this.segments[seg - 1][1], ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1))
                    - this.car.getX() - nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]));
            g.fillTriangle(
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - (nearWall << 1),
                240 - this.segments[seg - 1][1], ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1))
                    - this.car.getX() - nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - (nearWall << 1),
                (85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1])) - farWall);
            g.fillTriangle(((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                240 - this.segments[seg - 1][1],
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + (nearWall << 1),
                240 - this.segments[seg - 1][1],
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]));
            g.fillTriangle(
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + (nearWall << 1),
                240 - this.segments[seg - 1][1],
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + (nearWall << 1),
                (85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1])) - farWall);
            g.fillTriangle(
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - (nearWall << 1),
                (85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1])) - farWall,
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]));
            g.fillTriangle(
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - (nearWall << 1),
                (85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1])) - farWall,
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + (nearWall << 1),
                (85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1])) - farWall);
            // The side walls between this row and the next, filled from the kerb line up to the
            // ceiling line in the darkened colour.
            g.setColor(fillColor);
            g.fillTriangle(
                ((160 + this.segments[seg][0]) - (farWidth >> 1)) - this.car.getX() - farWall, 240 - this.segments[seg][1],
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - nearWall,
                240 - this.segments[seg - 1][1],
                ((160 + this.segments[seg][0]) - (farWidth >> 1)) - this.car.getX() - farWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]));
            g.fillTriangle(
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - nearWall,
                240 - this.segments[seg - 1][1],
                ((160 + this.segments[seg][0]) - (farWidth >> 1)) - this.car.getX() - farWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]),
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]));
            g.fillTriangle(((160 + this.segments[seg][0]) + (farWidth >> 1)) - this.car.getX() + farWall,
                240 - this.segments[seg][1],
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                240 - this.segments[seg - 1][1],
                ((160 + this.segments[seg][0]) + (farWidth >> 1)) - this.car.getX() + farWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]));
            g.fillTriangle(
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                240 - this.segments[seg - 1][1],
                ((160 + this.segments[seg][0]) + (farWidth >> 1)) - this.car.getX() + farWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]),
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]));
            // The ceiling panel spans both walls between the two rows' ceiling lines.
            g.setColor(ceilingColor);
            g.fillTriangle(
                ((160 + this.segments[seg][0]) - (farWidth >> 1)) - this.car.getX() - farWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]),
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                ((160 + this.segments[seg][0]) + (farWidth >> 1)) - this.car.getX() + farWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]));
            g.fillTriangle(
                ((160 + this.segments[seg][0]) + (farWidth >> 1)) - this.car.getX() + farWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]),
                ((160 + this.segments[seg - 1][0]) - (nearWidth >> 1)) - this.car.getX() - nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                ((160 + this.segments[seg - 1][0]) + (nearWidth >> 1)) - this.car.getX() + nearWall,
                85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]));
            // For the nearest drawn row, the triangles fill from the wall lines to the screen
            // sides so the tunnel reaches the edges of the screen.
            if (seg == 1) {
              g.setColor(fillColor);
              g.fillTriangle(
                  ((160 + this.segments[seg][0]) - (farWidth >> 1)) - this.car.getX() - nearWall, 240 - this.segments[seg][1],
                  ((160 + this.segments[seg][0]) - (farWidth >> 1)) - this.car.getX() - nearWall, 0, 0, this.screenH);
              g.fillTriangle(
                  ((160 + this.segments[seg][0]) - (farWidth >> 1)) - this.car.getX() - nearWall, 0, 0, this.screenH, 0,
                  0);
              g.fillTriangle(
                  ((160 + this.segments[seg][0]) + (farWidth >> 1)) - this.car.getX() + nearWall, 240 - this.segments[seg][1],
                  ((160 + this.segments[seg][0]) + (farWidth >> 1)) - this.car.getX() + nearWall, 0, this.screenW,
                  this.screenH);
              g.fillTriangle(
                  ((160 + this.segments[seg][0]) + (farWidth >> 1)) - this.car.getX() + nearWall, 0, this.screenW,
                  this.screenH, this.screenW, 0);
            }
            // A ceiling lamp on every 8th track index, a narrow yellow strip with a darker band
            // below it.
            if ((seg + this.startIndex) % 8 == 0) {
              g.setColor(0xfff353);
              g.fillTriangle(
                  ((160 + this.segments[seg][0]) - (farWidth >> 4)) - this.car.getX() - (farWall >> 2),
                  85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]),
                  ((160 + this.segments[seg - 1][0]) - (nearWidth >> 4)) - this.car.getX() - (nearWall >> 2),
                  85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                  ((160 + this.segments[seg][0]) + (farWidth >> 4)) - this.car.getX() + (farWall >> 2),
                  85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]));
              g.fillTriangle(
                  ((160 + this.segments[seg][0]) + (farWidth >> 4)) - this.car.getX() + (farWall >> 2),
                  85 - (this.segments[this.segments.length - 1][1] - this.segments[seg][1]),
                  ((160 + this.segments[seg - 1][0]) - (nearWidth >> 4)) - this.car.getX() - (nearWall >> 2),
                  85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                  ((160 + this.segments[seg - 1][0]) + (nearWidth >> 4)) - this.car.getX() + (farWall >> 2),
                  85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]));
              g.setColor(0xb7a009);
              // The lamp band is a quarter of the strip's height.
              int lampHeight = (this.segments[seg][1] - this.segments[seg - 1][1]) / 4;
              g.fillRect((((160 + this.segments[seg - 1][0]) - (nearWidth >> 4)) - this.car.getX()) - (nearWall >> 2),
                  85 - (this.segments[this.segments.length - 1][1] - this.segments[seg - 1][1]),
                  (((nearWidth >> 4)) + (nearWall >> 2)) << 1, lampHeight);
            }
          }
        }
        continue;
      }
    }
    // The finish gate is built from gatePos quads and their mirrors across the road width plus 12.
    // It is drawn at the first segment that reaches the track end, and the method returns there.
    if (showGate) {
      int gateBaseY = 240;
      int gateCenterX = 160;
      for (int gateSeg = this.segments.length - 1; gateSeg > 0; gateSeg--) {
        // The gate is drawn on the row where the track ends ahead of the car, that is trackIndex +
        // gateSeg equals the length.
        if (this.car.trackIndex + gateSeg == this.track.length) {
          // 12 wider than the road so the posts stand outside the kerbs.
          int gateWidth = segWidth(gateSeg) + 12;
          // Left-side quads run from the left edge. Their mirrors run from the right edge so the
          // gate is symmetric.
          drawQuad(g, 0, 1, 2, 3, (gateCenterX + this.segments[gateSeg][0]) - this.car.getX() - (gateWidth >> 1),
              gateBaseY - this.segments[gateSeg][1], 0xcdd2bc);
          drawQuadMirror(g, 0, 1, 2, 3, ((gateCenterX + this.segments[gateSeg][0]) - this.car.getX())
              - (gateWidth >> 1) + gateWidth, gateBaseY - this.segments[gateSeg][1], 0xcdd2bc);
          drawQuad(g, 2, 3, 9, 10, (gateCenterX + this.segments[gateSeg][0]) - this.car.getX() - (gateWidth >> 1),
              gateBaseY - this.segments[gateSeg][1], 0x6b735e);
          drawQuadMirror(g, 2, 3, 9, 10, ((gateCenterX + this.segments[gateSeg][0]) - this.car.getX())
              - (gateWidth >> 1) + gateWidth, gateBaseY - this.segments[gateSeg][1], 0x6b735e);
          drawQuad(g, 1, 3, 8, 10, (gateCenterX + this.segments[gateSeg][0]) - this.car.getX() - (gateWidth >> 1),
              gateBaseY - this.segments[gateSeg][1], 0x5e664f);
          drawQuadMirror(g, 1, 3, 8, 10, ((gateCenterX + this.segments[gateSeg][0]) - this.car.getX())
              - (gateWidth >> 1) + gateWidth, gateBaseY - this.segments[gateSeg][1], 0x5e664f);
          drawQuad(g, 4, 5, 6, 7, (gateCenterX + this.segments[gateSeg][0]) - this.car.getX() - (gateWidth >> 1),
              gateBaseY - this.segments[gateSeg][1], 0xcdd5c0);
          drawQuadMirror(g, 4, 5, 6, 7, ((gateCenterX + this.segments[gateSeg][0]) - this.car.getX())
              - (gateWidth >> 1) + gateWidth, gateBaseY - this.segments[gateSeg][1], 0xcdd5c0);
          drawQuad(g, 6, 7, 9, 10, (gateCenterX + this.segments[gateSeg][0]) - this.car.getX() - (gateWidth >> 1),
              gateBaseY - this.segments[gateSeg][1], 0x88907b);
          drawQuadMirror(g, 6, 7, 9, 10, ((gateCenterX + this.segments[gateSeg][0]) - this.car.getX())
              - (gateWidth >> 1) + gateWidth, gateBaseY - this.segments[gateSeg][1], 0x88907b);
          drawQuad(g, 5, 7, 10, 11, (gateCenterX + this.segments[gateSeg][0]) - this.car.getX() - (gateWidth >> 1),
              gateBaseY - this.segments[gateSeg][1], 0x485039);
          drawQuadMirror(g, 5, 7, 10, 11, ((gateCenterX + this.segments[gateSeg][0]) - this.car.getX())
              - (gateWidth >> 1) + gateWidth, gateBaseY - this.segments[gateSeg][1], 0x485039);
          return;
        }
      }
    }
  }

  public final void paintMinimap(Graphics g, int originX, int originY) {
    if (this.mapId == 6) {
      return;
    }
    // Drawn at a fixed (10, 20). paintMarker uses the same origin for its dots.
    BaseCanvas.drawImage(g, this.minimapImage, 10, 20);
  }

  public final void paintMarker(Graphics g, int originX, int originY, int trackPoint, boolean isPlayer) {
    int wrapIndex = wrapIndex(trackPoint);
    if (isPlayer) {
      g.setColor(0xff8a00);
    } else {
      g.setColor(0x8aff);
    }
    // Track coordinates are divided by 12 onto the minimap and drawn as 4x4 squares offset by -1.
    // Point (120, 240) lands at (19, 39).
    g.fillRect((10 + (this.track[wrapIndex][0] / 12)) - 1, (20 + (this.track[wrapIndex][1] / 12))
        - 1, 4, 4);
  }

  /**
   * Draws the finish banner: two bands between gatePos rows 12-13 and 13-14, then on each side two
   * rows of four checker squares with opposite phase. Square size is half the height between rows
   * 12 and 13. gatePos must come from the latest updateScene.
   */
  public final void paintFinishBanner(Graphics g, int centerX, int baseY) {
    // Half the height between banner rows 12 and 13. It sizes both the checker squares and their
    // step.
    int squareSize = (this.gatePos[12][1] - this.gatePos[13][1]) / 2;
    for (int bannerSeg = this.segments.length - 1; bannerSeg > 0; bannerSeg--) {
      if (this.car.trackIndex + bannerSeg == this.track.length) {
        int segCenterX = 160 + this.segments[bannerSeg][0];
        // The banner widens by 2*scaleStep, which grows as the finish row lies farther ahead.
        int bannerWidth = segWidth(bannerSeg) + 12 + (this.scaleStep << 1);
        int segY = 240 - this.segments[bannerSeg][1];
        int bannerX = ((segCenterX - this.car.getX()) - (bannerWidth >> 1));
        int bannerY = segY;
        g.setColor(0x7e837c);
        // Right-side corners are bannerWidth minus the same offsets, mirroring the left side.
        g.fillTriangle(bannerX + this.gatePos[12][0], bannerY - this.gatePos[12][1],
            (bannerX - this.gatePos[12][0]) + bannerWidth, bannerY - this.gatePos[12][1], bannerX + this.gatePos[13][0],
            bannerY - this.gatePos[13][1]);
        g.fillTriangle((bannerX - this.gatePos[12][0]) + bannerWidth, bannerY - this.gatePos[12][1], bannerX
            + this.gatePos[13][0], bannerY - this.gatePos[13][1], (bannerX - this.gatePos[13][0]) + bannerWidth,
            bannerY - this.gatePos[13][1]);
        g.setColor(0x424c44);
        g.fillTriangle(bannerX + this.gatePos[13][0], bannerY - this.gatePos[13][1],
            (bannerX - this.gatePos[13][0]) + bannerWidth, bannerY - this.gatePos[13][1], bannerX + this.gatePos[14][0],
            bannerY - this.gatePos[14][1]);
        g.fillTriangle((bannerX - this.gatePos[13][0]) + bannerWidth, bannerY - this.gatePos[13][1], bannerX
            + this.gatePos[14][0], bannerY - this.gatePos[14][1], (bannerX - this.gatePos[14][0]) + bannerWidth,
            bannerY - this.gatePos[14][1]);
        for (int upperSquare = 0; upperSquare < 4; upperSquare++) {
          // The upper row puts white on odd squares and the lower row on even squares, which makes
          // the checker pattern.
          if (upperSquare % 2 != 0) {
            g.setColor(0xffffff);
          } else {
            g.setColor(0);
          }
          g.fillTriangle((bannerX + this.gatePos[12][0]) + (upperSquare * squareSize), bannerY - this.gatePos[12][1],
              (bannerX + this.gatePos[12][0]) + ((upperSquare + 1) * squareSize), bannerY - this.gatePos[12][1],
              (bannerX + this.gatePos[15][0]) + (upperSquare * squareSize), (bannerY - this.gatePos[12][1]) + squareSize);
          g.fillTriangle((bannerX + this.gatePos[12][0]) + ((upperSquare + 1) * squareSize), bannerY - this.gatePos[12][1],
              (bannerX + this.gatePos[15][0]) + (upperSquare * squareSize), (bannerY - this.gatePos[12][1]) + squareSize,
              (bannerX + this.gatePos[15][0]) + ((upperSquare + 1) * squareSize), bannerY - this.gatePos[15][1]);
          g.fillTriangle((bannerX - this.gatePos[12][0]) - (upperSquare * squareSize) + bannerWidth, bannerY - this.gatePos[12][1],
              (bannerX - this.gatePos[12][0]) - ((upperSquare + 1) * squareSize) + bannerWidth, bannerY - this.gatePos[12][1],
              (bannerX - this.gatePos[15][0]) - (upperSquare * squareSize) + bannerWidth, (bannerY - this.gatePos[12][1]) + squareSize);
          g.fillTriangle((bannerX - this.gatePos[12][0]) - ((upperSquare + 1) * squareSize) + bannerWidth,
              bannerY - this.gatePos[12][1], (bannerX - this.gatePos[15][0]) - (upperSquare * squareSize) + bannerWidth,
              (bannerY - this.gatePos[12][1]) + squareSize, (bannerX - this.gatePos[15][0]) - ((upperSquare + 1) * squareSize) + bannerWidth,
              bannerY - this.gatePos[15][1]);
        }
        for (int lowerSquare = 0; lowerSquare < 4; lowerSquare++) {
          if (lowerSquare % 2 == 0) {
            g.setColor(0xffffff);
          } else {
            g.setColor(0);
          }
          g.fillTriangle((bannerX + this.gatePos[15][0]) + (lowerSquare * squareSize), bannerY - this.gatePos[15][1],
              (bannerX + this.gatePos[15][0]) + ((lowerSquare + 1) * squareSize), bannerY - this.gatePos[15][1],
              (bannerX + this.gatePos[13][0]) + (lowerSquare * squareSize), (bannerY - this.gatePos[15][1]) + squareSize);
          g.fillTriangle((bannerX + this.gatePos[15][0]) + ((lowerSquare + 1) * squareSize), bannerY - this.gatePos[15][1],
              (bannerX + this.gatePos[13][0]) + (lowerSquare * squareSize), (bannerY - this.gatePos[15][1]) + squareSize,
              (bannerX + this.gatePos[13][0]) + ((lowerSquare + 1) * squareSize), bannerY - this.gatePos[13][1]);
          g.fillTriangle((bannerX - this.gatePos[15][0]) - (lowerSquare * squareSize) + bannerWidth, bannerY - this.gatePos[15][1],
              (bannerX - this.gatePos[15][0]) - ((lowerSquare + 1) * squareSize) + bannerWidth, bannerY - this.gatePos[15][1],
              (bannerX - this.gatePos[13][0]) - (lowerSquare * squareSize) + bannerWidth, (bannerY - this.gatePos[15][1]) + squareSize);
          g.fillTriangle((bannerX - this.gatePos[15][0]) - ((lowerSquare + 1) * squareSize) + bannerWidth,
              bannerY - this.gatePos[15][1], (bannerX - this.gatePos[13][0]) - (lowerSquare * squareSize) + bannerWidth,
              (bannerY - this.gatePos[15][1]) + squareSize, (bannerX - this.gatePos[13][0]) - ((lowerSquare + 1) * squareSize) + bannerWidth,
              bannerY - this.gatePos[13][1]);
        }
        return;
      }
    }
  }

  /**
   * Fills the quad of gatePos points pointA, pointB, pointC, pointD as two triangles, relative to origin (quadX, quadY)
   * with y growing upward. pointB and pointC must be the shared diagonal for the two triangles to tile the
   * quad.
   */
  private void drawQuad(Graphics g, int pointA, int pointB, int pointC, int pointD, int quadX, int quadY, int quadColor) {
    g.setColor(quadColor);
    g.fillTriangle(quadX + this.gatePos[pointA][0], quadY - this.gatePos[pointA][1], quadX + this.gatePos[pointB][0],
        quadY - this.gatePos[pointB][1], quadX + this.gatePos[pointC][0], quadY - this.gatePos[pointC][1]);
    g.fillTriangle(quadX + this.gatePos[pointB][0], quadY - this.gatePos[pointB][1], quadX + this.gatePos[pointC][0],
        quadY - this.gatePos[pointC][1], quadX + this.gatePos[pointD][0], quadY - this.gatePos[pointD][1]);
  }

  /**
   * Same tiling as drawQuad, but the x offsets are subtracted so the quad is mirrored about
   * mirrorX.
   */
  private void drawQuadMirror(Graphics g, int pointA, int pointB, int pointC, int pointD, int mirrorX, int mirrorY, int mirrorColor) {
    g.setColor(mirrorColor);
    g.fillTriangle(mirrorX - this.gatePos[pointA][0], mirrorY - this.gatePos[pointA][1], mirrorX - this.gatePos[pointB][0],
        mirrorY - this.gatePos[pointB][1], mirrorX - this.gatePos[pointC][0], mirrorY - this.gatePos[pointC][1]);
    g.fillTriangle(mirrorX - this.gatePos[pointB][0], mirrorY - this.gatePos[pointB][1], mirrorX - this.gatePos[pointC][0],
        mirrorY - this.gatePos[pointC][1], mirrorX - this.gatePos[pointD][0], mirrorY - this.gatePos[pointD][1]);
  }

  public static int sin(int degrees) {
    // Adding 3600 lets inputs down to -3600 reduce into 0..359, since Java's % keeps the sign. For
    // example, -30 gives 3570 % 360 = 330, which returns -SIN_TABLE[30].
    int shiftedDeg = degrees + 3600;
    int reducedDeg = shiftedDeg % 360;
    // Quadrants fold onto the 0..90 table. The result is a 16.16 value in -65536..65536.
    if (reducedDeg <= 90) {
      return SIN_TABLE[reducedDeg];
    }
    if (reducedDeg <= 180) {
      return SIN_TABLE[180 - reducedDeg];
    }
    if (reducedDeg <= 270) {
      return -SIN_TABLE[reducedDeg - 180];
    }
    return -SIN_TABLE[360 - reducedDeg];
  }

  /**
   * The cosine is sin shifted by 90 degrees. cos(0) = sin(90) = 65536, and for 300 the second
   * branch gives sin(30).
   */
  public static int cos(int degrees) {
    int shiftedDeg = degrees + 3600;
    int reducedDeg = shiftedDeg % 360;
    if (reducedDeg <= 270) {
      return sin(reducedDeg + 90);
    }
    return sin(reducedDeg - 270);
  }

  /**
   * Returns a bearing in 0..359. 0 points along +y and 90 along +x when dy is 0, and the angle
   * grows toward +x. A zero vector returns 270.
   */
  private int atan2Deg(int deltaY, int deltaX) {
    int degrees = 0;
    if (deltaY == 0) {
      if (deltaX > 0) {
        return 90;
      }
      return 270;
    }
    // dx is taken to 16.16 so that dx / r can be compared against SIN_TABLE directly.
    int scaledDeltaX = deltaX << 16;
    int radiusSq = (deltaY * deltaY) + (deltaX * deltaX);
    // The root search starts at bit 1<<20, so it is exact only while dx*dx + dy*dy stays below
    // 1<<22, that is for vectors shorter than 2048 units. radiusSq is at least 1 here because dy is
    // non-zero, so the divide below never sees 0.
    int bit = 1048576;
    int radius = 0;
    // Integer square root of radiusSq into radius.
    while (bit != 0) {
      int trial = radius + bit;
      radius >>= 1;
      if (trial <= radiusSq) {
        radiusSq -= trial;
        radius += bit;
      }
      bit >>= 2;
    }
    // asin of |dx|/r by table search. dy = 3, dx = 4 gives r 5 and 262144 / 5 = 52428, which lies
    // between SIN_TABLE[53] and [54], so the result is 53.
    int acuteAngle = findSinIndex(BaseCanvas.mag(scaledDeltaX / radius), 0);
    // Quadrants come from the signs. dy > 0 keeps the acute angle or gives 360 minus it, and dy <
    // 0 gives 180 minus it or 180 plus it.
    if (deltaY > 0 && deltaX >= 0) {
      degrees = acuteAngle;
    } else if (deltaY > 0 && deltaX < 0) {
      degrees = 360 - acuteAngle;
    } else if (deltaY < 0 && deltaX >= 0) {
      degrees = 180 - acuteAngle;
    } else {
      degrees = acuteAngle + 180;
    }
    return degrees;
  }

  /**
   * Linear search from index for the k with SIN_TABLE[k] <= sineValue < SIN_TABLE[k+1]. Anything at or
   * above SIN_TABLE[90] returns 90. Started at 0 it recurses up to 91 levels.
   */
  private int findSinIndex(int sineValue, int index) {
    if (index + 1 > 90) {
      return 90;
    }
    if (sineValue < SIN_TABLE[index] || sineValue >= SIN_TABLE[index + 1]) {
      return findSinIndex(sineValue, index + 1);
    }
    return index;
  }

  /**
   * 175 for the default width. Lane centres use half of this again.
   */
  public static int halfRoadWidth() {
    return roadWidth >> 1;
  }

  /**
   * Interpolates linearly from roadWidth at depth 0 to 44 at maxDepth. Depth 70 gives 44 +
   * 306*70/140 = 197. The negative depth of row 0 after a depth shift gives more than roadWidth.
   */
  public final int segWidth(int seg) {
    return 44 + ((roadWidth - 44) * (maxDepth - this.segments[seg][1]) / maxDepth);
  }

  /**
   * Kerb and wall thickness, 3 + 7*(140 - depth)/20. It is 52 at depth 0, 3 at 140, and less than
   * 3 beyond that.
   */
  private int segHeight(int seg) {
    return 3 + ((7 * (maxDepth - this.segments[seg][1])) / 20);
  }

  /**
   * Rebuilds the 20 projected road points starting one point behind the car, taking the heading
   * from the point 8 ahead. It must run after the car's trackIndex changes and before painting.
   * paintRoad, paintFinishBanner and the coin, item box and marker draws all read segments, startIndex
   * and gatePos.
   */
  public final void updateScene() {
    // One point behind the car so that row 0 sits just behind it.
    this.startIndex = wrapIndex(this.car.trackIndex - 1);
    this.heading = atan2Deg(
        this.track[wrapIndex(this.startIndex + 8)][1] - this.track[this.startIndex][1],
        this.track[wrapIndex(this.startIndex + 8)][0] - this.track[this.startIndex][0]);
    // Fixed-point sin and cos of heading rotate every relative point into the view frame.
    int sin = sin(this.heading);
    int cos = cos(this.heading);
    int[] rotated = new int[2];
    int i = 0;
    // Row 0 is the origin, and its depth is replaced by -s further down.
    this.segments[0][0] = 0;
    this.segments[0][1] = 0;
    int depthStep = segStep;
    int s = this.car.depthShift();
    for (int seg = 1; seg < this.segments.length; seg++) {
      int wrapIndex = wrapIndex(seg + this.startIndex);
      int relX = this.track[wrapIndex][0] - this.track[this.startIndex][0];
      int relY = this.track[wrapIndex][1] - this.track[this.startIndex][1];
      // Rotation by heading, with >>16 dropping the 16.16 scale. Only the sideways part is kept.
      rotated[0] = ((relX * cos) - (relY * sin)) >> 16;
      rotated[1] = ((relX * sin) + (relY * cos)) >> 16;
      // Negated so that the sideways sign matches screen x.
      rotated[0] = -rotated[0];
      // Depth accumulates decaying steps of 35, 27, 21, 16, 12, 9, 7, 5, 3, 2, 1, 0. A step of 0
      // is raised to 1 so depths keep increasing, giving depths 35, 62, 83, 99, 111, 120, 127,
      // 132, 135, 137, 138 and then 139..146.
      this.segments[seg][1] = (short) (this.segments[seg - 1][1] + (depthStep <= 0 ? 1 : depthStep));
      depthStep = (depthStep * 95) / 120;
      this.segments[seg][0] = (short) rotated[0];
      // Sideways offsets under 2 in magnitude copy the previous row, so tiny drifts do not make
      // the road jitter near the centre.
      if (BaseCanvas.mag(this.segments[seg][0]) < 2) {
        this.segments[seg][0] = this.segments[seg - 1][0];
      }
    }
    // Row 0 is pulled back by the car's depth shift. The loop then pulls rows 1..10 by a shift
    // that decays the same way. s = 10 pulls rows 1..5 by 10, 7, 5, 3 and 2 and stops when s
    // reaches 1.
    this.segments[0][1] = (short) (-s);
    while (true) {
      int pulledCount = i;
      if (pulledCount >= 10 || s <= 1) {
        break;
      }
      short[] sArr = this.segments[pulledCount + 1];
      sArr[1] = (short) (sArr[1] - s);
      s = (s * 95) / 120;
      i = pulledCount + 1;
    }
    // The finish gate is finishSeg segments ahead when trackIndex + finishSeg equals the track length. gatePos
    // is rebuilt from gateOffsets there. Heights drop by how much shallower that segment is than
    // the farthest one, and some x offsets narrow by scaleStep = finishSeg/3. With no finish in view,
    // gatePos keeps its last values.
    for (int finishSeg = this.segments.length - 1; finishSeg > 0; finishSeg--) {
      if (this.car.trackIndex + finishSeg == this.track.length) {
        // The depth gap between the finish row and the farthest row. It is zero when the finish is
        // the farthest row.
        int heightDrop = this.segments[finishSeg][1] - this.segments[this.segments.length - 1][1];
        this.scaleStep = (byte) (finishSeg / 3);
        for (int point = 0; point < this.gateOffsets.length; point++) {
          for (int axis = 0; axis < 2; axis++) {
            this.gatePos[point][axis] = this.gateOffsets[point][axis];
          }
        }
        this.gatePos[0][1] = (short) (this.gateOffsets[0][1] - heightDrop);
        this.gatePos[1][1] = (short) (this.gateOffsets[1][1] - heightDrop);
        this.gatePos[2][1] = (short) (this.gateOffsets[2][1] - heightDrop);
        this.gatePos[3][1] = (short) (this.gateOffsets[3][1] - heightDrop);
        this.gatePos[12][1] = (short) (this.gateOffsets[12][1] - heightDrop);
        this.gatePos[13][1] = (short) (this.gateOffsets[13][1] - heightDrop);
        // Row 14 also rises by finishSeg, which deepens the lower banner band as the finish nears
        // the car.
        this.gatePos[14][1] = (short) ((this.gateOffsets[14][1] - heightDrop) + finishSeg);
        this.gatePos[15][1] = (short) (this.gateOffsets[15][1] - heightDrop);
        this.gatePos[1][0] = (short) (this.gateOffsets[1][0] - this.scaleStep);
        this.gatePos[3][0] = (short) (this.gateOffsets[3][0] - this.scaleStep);
        this.gatePos[5][0] = (short) (this.gateOffsets[5][0] - this.scaleStep);
        this.gatePos[7][0] = (short) (this.gateOffsets[7][0] - this.scaleStep);
        this.gatePos[8][0] = (short) (this.gateOffsets[8][0] - this.scaleStep);
        this.gatePos[10][0] = (short) (this.gateOffsets[10][0] - this.scaleStep);
        this.gatePos[11][0] = (short) (this.gateOffsets[11][0] - this.scaleStep);
      }
    }
    switch (this.mapId) {
      case 0:
        // Maps angle onto two backdrop widths, shifts by the car's scrollX, and wraps into [-2W,
        // 0] for the five-copy layout. With W = 160 and angle 90, -320*270/360 = -240.
        this.backdropX = (short) (-(layoutW(0) << 1) * (360 - this.angle) / 360);
        this.backdropX -= this.car.scrollX;
        if (this.backdropX > 0) {
          this.backdropX -= layoutW(0) << 1;
        } else if (this.backdropX < (-layoutW(0)) << 1) {
          this.backdropX += layoutW(0) << 1;
        }
        // Twinkle cycle. An idle sprite with time 0 stamps the time and draws a delay in
        // sprite*500..(sprite+1)*500 ms. After the delay it shows, and 300 ms later it hides with
        // its time cleared, so the next call starts a new cycle.
        for (int sprite = 0; sprite < this.spriteVisible.length; sprite++) {
          if (this.spriteVisible[sprite] == 0 && this.spriteTimes[sprite] == 0) {
            this.spriteTimes[sprite] = System.currentTimeMillis();
            this.spriteDelays[sprite] = (short) BaseCanvas.random(sprite * 500, (sprite + 1) * 500);
          } else if (System.currentTimeMillis() - this.spriteTimes[sprite] > this.spriteDelays[sprite]
              && this.spriteVisible[sprite] == 0) {
            this.spriteVisible[sprite] = 1;
          } else if (this.spriteVisible[sprite] == 1
              && System.currentTimeMillis() - this.spriteTimes[sprite] > 300 + this.spriteDelays[sprite]) {
            this.spriteVisible[sprite] = 0;
            this.spriteTimes[sprite] = 0;
          }
        }
        break;
      case 1:
      case 2:
      case 4:
        this.backdropX = (short) (-(layoutW(0) << 1) * (360 - this.angle) / 360);
        this.backdropX -= this.car.scrollX;
        // These maps draw three copies, so backdropX is kept in [-W, W].
        if (this.backdropX > layoutW(0)) {
          this.backdropX -= layoutW(0) << 1;
          break;
        } else if (this.backdropX < -layoutW(0)) {
          this.backdropX += layoutW(0) << 1;
          break;
        }
        break;
      case 3:
        this.backdropX = (short) (-(layoutW(0) << 1) * (360 - this.angle) / 360);
        this.backdropX -= this.car.scrollX;
        if (this.backdropX > layoutW(0)) {
          this.backdropX -= layoutW(0) << 1;
        } else if (this.backdropX < -layoutW(0)) {
          this.backdropX += layoutW(0) << 1;
        }
        // The near strip scrolls four strip widths per 360 degrees, faster than the backdrop.
        this.nearStripX = (short) (-(layoutW(1) << 2) * (360 - this.angle) / 360);
        this.nearStripX -= this.car.scrollX;
        if (this.nearStripX > layoutW(1)) {
          this.nearStripX -= layoutW(1) << 1;
          break;
        } else if (this.nearStripX < -layoutW(1)) {
          this.nearStripX += layoutW(1) << 1;
          break;
        }
        break;
      case 5:
        this.backdropX = (short) (-(layoutW(0) << 1) * (360 - this.angle) / 360);
        this.backdropX -= this.car.scrollX;
        if (this.backdropX > layoutW(0)) {
          this.backdropX -= layoutW(0) << 1;
        } else if (this.backdropX < -layoutW(0)) {
          this.backdropX += layoutW(0) << 1;
        }
        // One roll per call decides all flags. Flag k toggles when the roll exceeds 90 + 2k, so
        // higher flags flip less often.
        int random = BaseCanvas.random(0, 100);
        for (int flag = 0; flag < 3; flag++) {
          if (random > 90 + (flag << 1)) {
            if (this.flags[flag] == 0) {
              this.flags[flag] = 1;
            } else {
              this.flags[flag] = 0;
            }
          }
        }
        // On map 5 the strip scrolls six widths per turn and is wrapped by single widths to match
        // the eight repeated copies.
        this.nearStripX = (short) ((-(layoutW(1) * 6) * (360 - this.angle)) / 360);
        this.nearStripX -= this.car.scrollX;
        // Brings nearStripX into (-W, 0] for the strip that paintRoad repeats 8 times.
        while (this.nearStripX <= (-layoutW(1))) {
          this.nearStripX += layoutW(1);
        }
        if (this.nearStripX > 0) {
          this.nearStripX -= layoutW(1);
          break;
        }
        break;
    }
    // Unwraps angle to within 180 degrees of heading so it turns the short way round. Angle 350
    // with heading 10 becomes -10, and the step below then makes it -7.
    if (this.angle - this.heading > 180) {
      this.angle -= 360;
    }
    if (this.angle - this.heading < -180) {
      this.angle += 360;
    }
    // Moves at most 3 degrees per call, which smooths the backdrop scroll on sharp bends.
    if (this.angle > this.heading) {
      this.angle -= (this.angle - this.heading) > 3 ? 3 : this.angle - this.heading;
    } else if (this.angle < this.heading) {
      this.angle += (this.heading - this.angle) > 3 ? 3 : this.heading - this.angle;
    }
  }

  /**
   * Width column of the current map's given region in Layout.sceneRegions.
   */
  private int layoutW(int region) {
    return Layout.sceneRegions[this.mapId][region][2];
  }

  /**
   * Height column of the current map's given region in Layout.sceneRegions.
   */
  private int layoutH(int region) {
    return Layout.sceneRegions[this.mapId][region][3];
  }

  /**
   * Cuts row drawIndex, [x, y, w, h], of the current map's sceneRegions from sceneImage. The last
   * argument passes through to BaseCanvas.drawRegion, and paintRoad alternates 0 and 2 between
   * neighbouring copies.
   */
  private void drawRegionPart(Graphics graphics, int drawIndex, int destX, int destY, int flip) {
    BaseCanvas.drawRegion(graphics, this.sceneImage,
        Layout.sceneRegions[this.mapId][drawIndex][0], Layout.sceneRegions[this.mapId][drawIndex][1],
        Layout.sceneRegions[this.mapId][drawIndex][2], Layout.sceneRegions[this.mapId][drawIndex][3],
        destX, destY, flip);
  }

  /**
   * Places coinCount coins evenly in the centre lane at k*length/(coinCount+1), using hundredths to
   * keep the fractional spacing. 300 points with coinCount 4 gives 60, 120, 180, 240. Kinds start at coin %
   * 4 so neighbours animate out of step. Counts outside 1..100 leave no coins.
   */
  public final void initCoins(int coinCount) {
    this.coinPoint = null;
    this.coinFrame = null;
    this.coinLane = null;
    // Out-of-range counts return with all three coin arrays left null, which the coin methods
    // treat as no coins.
    if (coinCount <= 0 || coinCount > 100)
      return;
    // Spacing in hundredths of a point avoids losing the fraction. 300 points and 4 coins give
    // 30000/5 = 6000, which is exactly 60 points.
    int spacingHundredths = (this.track.length * 100) / (coinCount + 1);
    this.coinPoint = new short[coinCount];
    this.coinFrame = new byte[coinCount];
    this.coinLane = new byte[coinCount];
    for (int coin = 0; coin < coinCount; coin++) {
      this.coinFrame[coin] = (byte) (coin % 4);
    }
    for (int coinNumber = 1; coinNumber <= coinCount; coinNumber++) {
      this.coinPoint[coinNumber - 1] = (short) ((coinNumber * spacingHundredths) / 100);
    }
    for (int coinIdx = 0; coinIdx < coinCount; coinIdx++) {
      this.coinLane[coinIdx] = 1;
    }
  }

  /**
   * Builds up to 100 coins in groups of random size whose total reaches at least 96, topped up
   * with one filler group while still under 100. Groups are spread evenly along the track, with
   * members 2 points apart and all in one random lane.
   */
  public final void initCoinsRandom() {
    this.coinPoint = null;
    this.coinFrame = null;
    this.coinLane = null;
    this.coinPoint = new short[100];
    this.coinFrame = new byte[100];
    this.coinLane = new byte[100];
    for (int i = 0; i < this.coinFrame.length; i++) {
      this.coinFrame[i] = (byte) (i % 4);
    }
    // Group sizes are kept in draw order and then placed one group per slot.
    byte[] groupSizes = new byte[40];
    int coinTotal = 0;
    int groupCount = 0;
    // Groups of random size are drawn until the total reaches 96.
    while (coinTotal < 96) {
      int random = BaseCanvas.random(3, 6);
      coinTotal += random;
      groupSizes[groupCount] = (byte) random;
      groupCount++;
    }
    if (coinTotal < 100) {
      groupSizes[groupCount] = (byte) (100 - coinTotal);
      groupCount++;
    }
    // Slot spacing in hundredths. Group g goes to slot g, filled from the last slot backward. 600
    // points with 25 groups gives 60000/26 = 2307, so slot 25 lands at 576 with members at 576,
    // 578 and 580.
    int length = (this.track.length * 100) / (groupCount + 1);
    int group = groupCount;
    int slot = groupCount;
    int nextCoin = 0;
    while (slot > 0) {
      // One roll per group gives all its members the same lane, laneRoll % 3.
      int laneRoll = BaseCanvas.random(0, 100);
      int member = 0;
      while (true) {
        if (member < groupSizes[group - 1]) {
          this.coinPoint[nextCoin] = (short) ((slot * length) / 100 + (member << 1));
          this.coinLane[nextCoin] = (byte) (laneRoll % 3);
          nextCoin++;
          member++;
        } else {
          break;
        }
      }
      slot--;
      group--;
    }
  }

  /**
   * Also revives coins marked -1 or 6.
   */
  public final void resetCoins() {
    if (this.coinFrame != null) {
      for (int i = 0; i < this.coinFrame.length; i++) {
        // Restores the staggered kinds, i % 4, that both init methods set.
        this.coinFrame[i] = (byte) (i % 4);
      }
    }
  }

  /**
   * Draws coins at track index coinTrackPoint on segment coinSeg, only for coinLap in 1..raceLaps. Kinds 0..4 are
   * frames of a 5-frame set chosen by sizeClass(coinSeg); -1 and 6 are not drawn. Sprites are centred on
   * their lane and stand on the strip's far edge.
   */
  public final void drawCoins(Graphics g, int centerX, int baseY, int coinLap, int coinTrackPoint, int coinSeg, Image image) {
    if (this.coinPoint == null) {
      return;
    }
    int laneX = 0;
    int stripWidth = segWidth(coinSeg);
    for (int coin = 0; coin < this.coinPoint.length; coin++) {
      if (this.coinFrame[coin] != -1 && this.coinPoint[coin] == coinTrackPoint && coinLap != 0
          && coinLap <= raceLaps) {
        // Lane 2 is a quarter strip width right, lane 0 a quarter left, and lane 1 centred.
        if (this.coinLane[coin] == 2) {
          laneX = stripWidth >> 2;
        } else if (this.coinLane[coin] == 0) {
          laneX = -stripWidth >> 2;
        } else {
          laneX = 0;
        }
        // The size bucket picks a block of 5 frames in Layout.coinFrames, and the coin's kind
        // picks the frame within it.
        int sizeClass = BaseCanvas.sizeBucket(coinSeg);
        if (this.coinFrame[coin] < 5) {
          BaseCanvas.drawSprite(g, image, Layout.coinFrames[(sizeClass * 5) + this.coinFrame[coin]][0],
              Layout.coinFrames[(sizeClass * 5) + this.coinFrame[coin]][1],
              Layout.coinFrames[(sizeClass * 5) + this.coinFrame[coin]][2],
              Layout.coinFrames[(sizeClass * 5) + this.coinFrame[coin]][3],
              (laneX + 160 + this.segments[coinSeg][0]) - this.car.getX()
                  - (Layout.coinFrames[(sizeClass * 5) + this.coinFrame[coin]][2] >> 1),
              (240 - this.segments[coinSeg][1]) - Layout.coinFrames[(sizeClass * 5) + this.coinFrame[coin]][3]);
        }
      }
    }
  }

  /**
   * Tests the car's sideways position against every coin at trackPos. Lane centres are -87, 0
   * and +87 for the default width. A hit needs |carPos - centre| <= (coinHitWidth + reachBonus)/2,
   * which is 20 units with a zero fourth argument. Only the first hit is taken and marked 6, so
   * advanceCoins removes it on its next call.
   */
  public final boolean hitCoin(int currentLap, int trackPos, int carPos, int reachBonus) {
    if (this.coinPoint == null) {
      return false;
    }
    boolean hit = false;
    for (int i = 0; i < this.coinPoint.length; i++) {
      // Only live kinds match. Hidden -1 coins and the lap gate are excluded here exactly as in
      // drawCoins.
      if (this.coinFrame[i] <= 5 && this.coinFrame[i] != -1
          && this.coinPoint[i] == trackPos && currentLap != 0 && currentLap <= raceLaps) {
        if (this.coinLane[i] == 0) {
          // Lane 0's centre is -87, so -87 + 87 = 0 means dead centre of that lane.
          if (BaseCanvas.mag((halfRoadWidth() >> 1) + carPos) <= (coinHitWidth + reachBonus) >> 1) {
            hit = true;
            this.coinFrame[i] = 6;
            break;
          }
        } else if (this.coinLane[i] == 1) {
          if (BaseCanvas.mag(carPos) <= (coinHitWidth + reachBonus) >> 1) {
            hit = true;
            this.coinFrame[i] = 6;
            break;
          }
        } else {
          if (BaseCanvas.mag(carPos - (halfRoadWidth() >> 1)) <= (coinHitWidth + reachBonus) >> 1) {
            hit = true;
            this.coinFrame[i] = 6;
            break;
          }
        }
      }
    }
    return hit;
  }

  /**
   * Reports whether sideways position sideX is within padReach of an occupied lane in the boostPads rows at
   * track index padPoint. Nothing is marked.
   */
  public final boolean hitBoostPad(int padPoint, int sideX, int padReach) {
    boolean hit = false;
    // 87 with the default width, the same lane centres used for coins.
    int laneOffset = halfRoadWidth() >> 1;
    int padRow = 0;
    while (true) {
      if (padRow >= this.boostPads.length) {
        break;
      }
      for (int padLane = 0; padLane < this.boostPads[padRow].length; padLane++) {
        if (this.boostPads[padRow][padLane] != -1 && padPoint == this.boostPads[padRow][padLane]) {
          if (padLane == 0) {
            if (BaseCanvas.mag(sideX + laneOffset) <= padReach) {
              hit = true;
              // The break leaves only the lane loop. Later rows are still scanned, but hit stays
              // true.
              break;
            }
          } else if (padLane == 1) {
            if (BaseCanvas.mag(sideX) <= padReach) {
              hit = true;
              break;
            }
          } else {
            if (BaseCanvas.mag(sideX - laneOffset) <= padReach) {
              hit = true;
              break;
            }
          }
        }
      }
      padRow++;
    }
    return hit;
  }

  /**
   * Ten rows of three item boxes at (k+1)*length/11: one centred, one at -roadWidth/4 and one at
   * +roadWidth/4. Each row holds [track index, sideways offset, depth], where boxRespawnMs means
   * standing. boxFrame starts at 0.
   */
  public final void initItemBoxes(boolean enabled) {
    if (enabled) {
      // Rows at k*length/11 for k = 1..10. With 550 points they fall at 50, 100, …, 500.
      int length = this.track.length / 11;
      this.itemBoxes = new short[10 * 3][3];
      this.boxFrame = new short[10 * 3];
      for (int i = 0; i < 10; i++) {
        this.itemBoxes[i * 3][0] = (short) ((i + 1) * length);
        this.itemBoxes[(i * 3) + 1][0] = (short) ((i + 1) * length);
        this.itemBoxes[(i * 3) + 2][0] = (short) ((i + 1) * length);
        this.itemBoxes[i * 3][1] = 0;
        // The sideways offsets are plus and minus roadWidth/4, the same 87 used as coin lane
        // centres.
        this.itemBoxes[(i * 3) + 1][1] = (short) ((-roadWidth) / 4);
        this.itemBoxes[(i * 3) + 2][1] = (short) (roadWidth / 4);
        this.itemBoxes[i * 3][2] = boxRespawnMs;
        this.itemBoxes[(i * 3) + 1][2] = boxRespawnMs;
        this.itemBoxes[(i * 3) + 2][2] = boxRespawnMs;
      }
      return;
    }
    this.itemBoxes = null;
  }

  /**
   * Only standing item boxes on track index boxPoint are drawn. The frame is sizeBucket(boxSeg)*7 + state,
   * centred on the strip's far edge and a quarter strip width toward the side of its offset.
   */
  public final void drawItemBoxes(Graphics g, int centerX, int baseY, int boxPoint, int boxSeg, Image image) {
    if (this.itemBoxes == null) {
      return;
    }
    int boxShiftX = 0;
    int segWidth = segWidth(boxSeg);
    for (int box = 0; box < this.itemBoxes.length; box++) {
      if (this.itemBoxes[box][2] == boxRespawnMs && this.itemBoxes[box][0] == boxPoint) {
        // Only the sign of the stored offset is used here. The sprite moves a quarter of the strip
        // width so it follows perspective.
        if (this.itemBoxes[box][1] > 0) {
          boxShiftX = segWidth >> 2;
        } else if (this.itemBoxes[box][1] < 0) {
          boxShiftX = -segWidth >> 2;
        } else {
          boxShiftX = 0;
        }
        if (boxPoint == this.itemBoxes[box][0]) {
          // Each size bucket owns 7 frames, one per animation state 0..6.
          BaseCanvas.drawSprite(g, image, Layout.itemBoxFrames[(BaseCanvas.sizeBucket(boxSeg) * 7)
              + this.boxFrame[box]][0], Layout.itemBoxFrames[(BaseCanvas.sizeBucket(boxSeg) * 7) + this.boxFrame[box]][1],
              Layout.itemBoxFrames[(BaseCanvas.sizeBucket(boxSeg) * 7) + this.boxFrame[box]][2],
              Layout.itemBoxFrames[(BaseCanvas.sizeBucket(boxSeg) * 7) + this.boxFrame[box]][3],
              (160 + this.segments[boxSeg][0]) + boxShiftX - this.car.getX()
                  - (Layout.itemBoxFrames[(BaseCanvas.sizeBucket(boxSeg) * 7) + this.boxFrame[box]][2] / 2),
              (240 - this.segments[boxSeg][1])
                  - (Layout.itemBoxFrames[(BaseCanvas.sizeBucket(boxSeg) * 7) + this.boxFrame[box]][3] / 2));
        }
      }
    }
  }

  /**
   * Only a standing item box in state 0 can be hit, within (35 + reachBonus)/2 units sideways. The hit
   * starts its 7-frame animation; blocked true disables hits.
   */
  public final boolean hitItemBox(int trackPos, int carPos, int reachBonus, boolean blocked) {
    boolean hit = false;
    if (this.itemBoxes == null || blocked) {
      return false;
    }
    int box = 0;
    while (true) {
      if (box >= this.itemBoxes.length) {
        break;
      }
      if (this.itemBoxes[box][2] == boxRespawnMs && this.itemBoxes[box][0] == trackPos
          && this.boxFrame[box] == 0 && trackPos == this.itemBoxes[box][0]
          && BaseCanvas.mag(this.itemBoxes[box][1] - carPos) <= (boxHitWidth + reachBonus) >> 1) {
        // Setting frame 1 makes updateItemBoxes start the animation. A box that is animating
        // cannot be hit again because its frame is not 0.
        this.boxFrame[box] = 1;
        hit = true;
        break;
      }
      box++;
    }
    return hit;
  }

  /**
   * Each call advances running animations one frame. After frame 6 the item box drops to depth 0,
   * then climbs back by elapsedMs per call, clamped at boxRespawnMs. It is drawable and hittable again only
   * once it gets there; with elapsedMs = 100 that takes 50 calls.
   */
  public final void updateItemBoxes(int elapsedMs) {
    if (this.itemBoxes == null) {
      return;
    }
    for (int box = 0; box < this.itemBoxes.length; box++) {
      // Only boxes below full depth climb, so standing boxes are left alone.
      if (this.itemBoxes[box][2] != boxRespawnMs) {
        short[] sArr = this.itemBoxes[box];
        sArr[2] = (short) (sArr[2] + elapsedMs);
        if (this.itemBoxes[box][2] > boxRespawnMs) {
          this.itemBoxes[box][2] = boxRespawnMs;
        }
      }
      // The frame steps on each call. Hit at 1, it reaches 7 on the sixth call and is then reset.
      if (this.boxFrame[box] != 0) {
        short[] sArr2 = this.boxFrame;
        sArr2[box] = (short) (sArr2[box] + 1);
        if (this.boxFrame[box] > 6) {
          // The depth drops to 0 after this call's climb step, so climbing starts on the next
          // call.
          this.itemBoxes[box][2] = 0;
          this.boxFrame[box] = 0;
        }
      }
    }
  }

  /**
   * Cycles live kinds through 0..4. A kind reaching 6 or more, such as a hit coin, becomes -1
   * and stays hidden until resetCoins.
   */
  public final void advanceCoins() {
    if (this.coinPoint == null) {
      return;
    }
    for (int i = 0; i < this.coinPoint.length; i++) {
      if (this.coinFrame[i] != -1) {
        byte[] bArr = this.coinFrame;
        bArr[i] = (byte) (bArr[i] + 1);
        // Kinds wrap around 4 → 5 → 0, and a hit kind goes 6 → 7 → -1.
        if (this.coinFrame[i] < 6) {
          this.coinFrame[i] = (byte) (this.coinFrame[i] % 5);
        } else {
          this.coinFrame[i] = -1;
        }
      }
    }
  }

  /**
   * Spreads 180 signposts: the first 90 are length/180 apart, the rest share what remains. A track
   * under 180 points gives a spacing of 0. On map 6 the first half is -1, which makes drawSign
   * draw none.
   */
  public final void initMarkers() {
    int i;
    // 900 points give spacing 5, so markers run 5, 10, …, 450. The second half uses (900 - 450)/90
    // = 5 and continues 455, 460, and so on.
    int signSpacing = this.track.length / this.markers.length;
    for (i = 0; i < this.markers.length / 2; i++) {
      if (this.mapId == 6) {
        this.markers[i] = -1;
      } else {
        this.markers[i] = (short) ((i + 1) * signSpacing);
      }
    }
    // i is 90 here, so markers[i - 1] is the last marker of the first half.
    int restSpacing = (this.track.length - this.markers[i - 1]) / (this.markers.length >> 1);
    for (int restIdx = 0; restIdx < this.markers.length / 2; restIdx++) {
      if (this.mapId == 6) {
        this.markers[restIdx] = -1;
      } else {
        this.markers[restIdx + (this.markers.length / 2)] = (short) (this.markers[(this.markers.length / 2) - 1]
            + ((restIdx + 1) * restSpacing));
      }
    }
  }

  /**
   * Draws the roadside sign for segment signSeg when its track index holds a marker. It stands signDistance units
   * beyond the road edge, scaled to the strip width, on the left when leftSide. signDistance = 250 is 250 units at
   * full width 350 and 44*250/350 = 31 at depth 140. Nothing is drawn inside a tunnel or when
   * marker 0 is -1. Region baseRegion + sizeClass picks the size variant.
   */
  private void drawSign(Graphics g, int centerX, int baseY, int baseRegion, int signSeg, int signDistance, boolean leftSide) {
    int signX;
    if (this.markers[0] == -1) {
      return;
    }
    int tunnelRange = 0;
    while (true) {
      if (tunnelRange >= Layout.tunnelRanges[this.mapId].length) {
        break;
      }
      // Rows inside a tunnel get no signs, using the same exclusive test as paintRoad.
      if (wrapIndex(this.startIndex + signSeg) > Layout.tunnelRanges[this.mapId][tunnelRange]
          && wrapIndex(this.startIndex + signSeg) < Layout.tunnelRanges[this.mapId][tunnelRange + 1]) {
        return;
      }
      tunnelRange += 2;
    }
    // Scales signDistance by the strip width, so a sign keeps its place relative to the road as it
    // recedes.
    int segWidth = (segWidth(signSeg) * signDistance) / roadWidth;
    int sizeClass = BaseCanvas.sizeBucket(signSeg);
    int stripWidth = segWidth(signSeg);
    if (leftSide) {
      signX = (centerX + this.segments[signSeg][0] - (stripWidth >> 1)
          - this.car.getX() - segWidth) - (Layout.sceneRegions[this.mapId][baseRegion + sizeClass][2] / 2);
    } else {
      signX = (centerX + this.segments[signSeg][0] + (stripWidth >> 1)
          - this.car.getX() + segWidth) - (Layout.sceneRegions[this.mapId][baseRegion + sizeClass][2] / 2);
    }
    for (int marker = 0; marker < this.markers.length; marker++) {
      // The sign stands one strip height above the far edge.
      int signLift = this.segments[signSeg][1] - this.segments[signSeg - 1][1];
      // Every marker is checked, so duplicate marker indices would draw the same sign again.
      if (wrapIndex(this.startIndex + signSeg) == this.markers[marker]) {
        BaseCanvas.drawSprite(g, this.sceneImage,
            Layout.sceneRegions[this.mapId][baseRegion + sizeClass][0],
            Layout.sceneRegions[this.mapId][baseRegion + sizeClass][1],
            Layout.sceneRegions[this.mapId][baseRegion + sizeClass][2],
            Layout.sceneRegions[this.mapId][baseRegion + sizeClass][3], signX,
            (baseY - this.segments[signSeg][1]) - signLift - Layout.sceneRegions[this.mapId][baseRegion + sizeClass][3]);
        // On map 2, size classes 0 and 1 get an extra overlay from region 5 at the same spot.
        if (this.mapId == 2 && sizeClass < 2) {
          BaseCanvas.drawSprite(g, this.sceneImage,
              Layout.sceneRegions[this.mapId][5][0],
              Layout.sceneRegions[this.mapId][5][1],
              Layout.sceneRegions[this.mapId][5][2],
              Layout.sceneRegions[this.mapId][5][3], signX,
              (baseY - this.segments[signSeg][1]) - signLift
                  - Layout.sceneRegions[this.mapId][5][3]);
        }
      }
    }
  }

  /**
   * Returns the depth step from segment k to k+1 for the segment showing track index trackPoint. Only
   * segments 0..length-3 are searched; it returns 0 when none matches. Without a depth shift,
   * segment 1 gives 62 - 35 = 27.
   */
  public final int depthStepAt(int trackPoint) {
    for (int seg = 0; seg < this.segments.length; seg++) {
      // Stops before row length - 2 so that seg + 1 stays in range and the deepest rows are never
      // matched.
      if (seg > this.segments.length - 3) {
        return 0;
      }
      if (wrapIndex(seg + this.startIndex) == trackPoint) {
        // The depth gap to the next row, for example 27 between rows 1 and 2 with no shift.
        return -(this.segments[seg][1] - this.segments[seg + 1][1]);
      }
    }
    return 0;
  }
}
