import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Garage section of the main canvas: car list, part categories and stat bars.
// Members used here, declared in other parts of the class:
//   private void refreshTexts()
//   private void enterScreen(int)
//   private void setScreen(int, String)
//   private void addFlags(short)
//   private void applyCarStats(int)
//   private void drawSprite(Graphics, int, int, int, int)
//   private int findCarSlot(int)
public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener
{
  private Cursor hud = null;
  private Display display = null;
  private boolean firstRun = true;
  private Font font = null;
  private Image sheetImage = null;
  private Image[] digitImages = new Image[13];
  private Image[] carImages = null;
  private Image[] barImages = new Image[3];
  private Image panelImage = null;
  private Image labelImage = null;
  private Image categoryIcons = null;
  private Image[] carImages2 = new Image[25];
  private Image tileImage = null;
  private Image[] markImages = new Image[2];
  private Image arrowImage = null;
  private Image frameImage = null;
  private Image borderImage = null;
  private Image bufferImage = null;
  private Graphics graphics = null;
  private short[][][] shapeTables = new short[6][][];
  private int inputFlags = 0;
  private boolean needsRepaint = false;
  private short[] pendingSounds = new short[2];
  private boolean hardMode = false;
  private int costStep = 0;
  private boolean[][] collisionMap = null;
  private int carCount = 0;
  private byte[] carIds = null;
  private byte[][] carEquipment = null;
  private boolean[] shadowFlags = new boolean[8];
  private boolean[] highlightFlags = new boolean[4];
  private byte rowCount = 0;
  private byte barBase = 0;
  private byte listLimit = 0;
  private byte listPos = 0;
  private byte listSel = 0;
  private byte gridRow = 0;
  private byte cursorRow2 = 0;
  private String nameText = null;
  private short nameCursor = 0;
  private byte nameScrollX = 0;
  private String titleText = null;
  private String descText = null;
  private byte carIndex = 0;
  public static byte activeCar = -1;
  private byte focusIndex = -1;
  private byte hitA = -1;
  private short iconX = 0;
  private short panelX = 0;
  private short panelY = 0;
  private int[] slotWidths = new int[7];
  private int[] barTarget = new int[7];
  private int[] barCounts = new int[7];

  private void drawGarage()
  {
    // The extra tile covers the remainder when 320 is not a multiple of the tile width. For
    // example, a width of 48 gives 6 + 1 = 7 tiles. The count uses sheetRects[3][2] but the step
    // uses tileImage's width, so the two must agree.
    int tileCount = 320 / Layout.sheetRects[3][2] + 1;
    for (int k = 0; k < tileCount; k++)
    {
      drawImage(graphics, tileImage, k * tileImage.getWidth(), 0);
    }
    drawImage(graphics, sheetImage, Layout.sheetRects[1][0], Layout.sheetRects[1][1], Layout.sheetRects[1][2], Layout.sheetRects[1][3], iconX, 5);
    if (focusIndex != -1)
    {
      drawImage(graphics, sheetImage, Layout.sheetRects[19 + focusIndex][0], Layout.sheetRects[19 + focusIndex][1], Layout.sheetRects[19 + focusIndex][2], Layout.sheetRects[19 + focusIndex][3], iconX + Layout.iconOffsets[2 + focusIndex][0],
          5 + Layout.iconOffsets[2 + focusIndex][1]);
    }
    // stat bars: base bar, then an overlay showing the value after the selected change
    for (int k = 0; k < Layout.barOffsets.length; k++)
    {
      graphics.setClip(iconX + 27, 5 + Layout.barOffsets[k], slotWidths[k], barImages[0].getHeight());
      drawImage(graphics, barImages[0], iconX + 27, 5 + Layout.barOffsets[k]);
      // barCounts is the previewed value and barTarget the current one. A zero count means there
      // is no preview. A lower preview uses barImages[1] and a higher one uses barImages[2].
      if (barCounts[k] != 0 && barCounts[k] != barTarget[k] && barCounts[k] < barTarget[k])
      {
        // The overlay width scales the value on a 0..999 range. For example, 500 on a 120-pixel
        // image gives 500 * 120 / 999 = 60 pixels. This clip is not limited by slotWidths.
        graphics.setClip(iconX + 27, 5 + Layout.barOffsets[k], barCounts[k] * barImages[1].getWidth() / 999, barImages[1].getHeight());
        drawImage(graphics, barImages[1], iconX + 27, 5 + Layout.barOffsets[k]);
      }
      else if (barCounts[k] != 0 && barCounts[k] != barTarget[k] && barCounts[k] > barTarget[k])
      {
        graphics.setClip(iconX + 27, 5 + Layout.barOffsets[k], barCounts[k] * barImages[2].getWidth() / 999, barImages[2].getHeight());
        drawImage(graphics, barImages[2], iconX + 27, 5 + Layout.barOffsets[k]);
      }
    }
    graphics.setClip(0, 0, 320, 240);
    drawImage(graphics, sheetImage, Layout.sheetRects[2][0], Layout.sheetRects[2][1], Layout.sheetRects[2][2], Layout.sheetRects[2][3], panelX, 14);
    if (hitA != -1)
    {
      drawImage(graphics, sheetImage, Layout.sheetRects[15 + hitA][0], Layout.sheetRects[15 + hitA][1], Layout.sheetRects[15 + hitA][2], Layout.sheetRects[15 + hitA][3], panelX + Layout.iconOffsets[5][0],
          5 + Layout.iconOffsets[5][1] - Layout.sheetRects[15 + hitA][3] / 2 + 9);
    }
    if (carImages != null && carImages[carIndex] != null)
    {
      drawImage(graphics, carImages[carIndex], panelY, 5);
    }
    // - binds tighter than >>, so x is (320 - w) / 2, which centers the panel. For example, w =
    // 250 gives x = 35.
    drawImage(graphics, panelImage, Layout.panelRects[0][0], Layout.panelRects[0][1], Layout.panelRects[0][2], Layout.panelRects[0][3], 320 - Layout.panelRects[0][2] >> 1, 10 + Layout.sheetRects[1][3]);
    // The middle rows unroll one per barBase. The bottom cap follows them until barBase reaches
    // rowCount, and only then is it pinned and the content drawn.
    for (int k = 0; k < barBase; k++)
    {
      drawImage(graphics, panelImage, Layout.panelRects[1][0], Layout.panelRects[1][1], Layout.panelRects[1][2], Layout.panelRects[1][3], 320 - Layout.panelRects[0][2] >> 1,
          k * Layout.panelRects[1][3] + 10 + Layout.sheetRects[1][3] + Layout.panelRects[0][3]);
    }
    if (barBase == rowCount)
    {
      drawImage(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1, 230 - Layout.panelRects[2][3]);
    }
    else
    {
      drawImage(graphics, panelImage, Layout.panelRects[2][0], Layout.panelRects[2][1], Layout.panelRects[2][2], Layout.panelRects[2][3], 320 - Layout.panelRects[0][2] >> 1,
          10 + Layout.sheetRects[1][3] + Layout.panelRects[0][3] + barBase * Layout.panelRects[1][3]);
    }
    // panel fully unrolled: draw its content
    if (barBase == rowCount)
    {
      // These margins must match the ones in handleInput3, which sizes the text scrolling from
      // them.
      int[] margin = {35, 23};
      // One extra column covers a partial tile, and the clip trims the overflow.
      int columns = (Layout.panelRects[0][2] - (margin[0] << 1)) / Layout.panelRects[5][2] + 1;
      // Rows fill the space down to y = 188, each taking the row height plus a 1-pixel gap.
      int rows = (188 - (10 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[5][3])) / (Layout.panelRects[4][3] + 1);
      // listSel is 0 for the car list and 1 for parts. The rect indices 7 - listSel and 11 -
      // listSel are only meaningful for those two values.
      if (listSel == 0)
      {
        drawImage(graphics, panelImage, Layout.panelRects[6 + listSel][0], Layout.panelRects[6 + listSel][1], Layout.panelRects[6 + listSel][2], Layout.panelRects[6 + listSel][3], 158 - Layout.panelRects[6][2],
            10 + Layout.sheetRects[1][3] + margin[1]);
        drawImage(graphics, panelImage, Layout.panelRects[8 + listSel][0], Layout.panelRects[8 + listSel][1], Layout.panelRects[8 + listSel][2], Layout.panelRects[8 + listSel][3],
            158 - Layout.panelRects[6][2] + (Layout.panelRects[6][2] - Layout.panelRects[8][2]) / 2,
            10 + Layout.sheetRects[1][3] + margin[1] + (Layout.panelRects[6][3] - Layout.panelRects[8][3]) / 2);
      }
      else
      {
        drawImage(graphics, panelImage, Layout.panelRects[7 - listSel][0], Layout.panelRects[7 - listSel][1], Layout.panelRects[7 - listSel][2], Layout.panelRects[7 - listSel][3], 162,
            10 + Layout.sheetRects[1][3] + margin[1]);
        drawImage(graphics, panelImage, Layout.panelRects[11 - listSel][0], Layout.panelRects[11 - listSel][1], Layout.panelRects[11 - listSel][2], Layout.panelRects[11 - listSel][3],
            162 + (Layout.panelRects[6][2] - Layout.panelRects[8][2]) / 2, 10 + Layout.sheetRects[1][3] + margin[1] + (Layout.panelRects[6][3] - Layout.panelRects[8][3]) / 2);
      }
      if (listSel == 0)
      {
        // car list
        graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 10 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1,
            Layout.panelRects[0][2] - (margin[0] << 1), Layout.panelRects[5][3]);
        for (int col = 0; col < columns; col++)
        {
          drawImage(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2], Layout.panelRects[5][3],
              (320 - Layout.panelRects[0][2] >> 1) + margin[0] + col * Layout.panelRects[5][2], 10 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1);
        }
        graphics.setClip(0, 0, 320, 240);
        drawImage(graphics, labelImage, Layout.labelRects[0][0], Layout.labelRects[0][1], Layout.labelRects[0][2], Layout.labelRects[0][3], (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 15,
            10 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1 + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
        drawImage(graphics, labelImage, Layout.labelRects[1][0], Layout.labelRects[1][1], Layout.labelRects[1][2], Layout.labelRects[1][3], 175,
            10 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] - 1 + (Layout.panelRects[5][3] - Layout.labelRects[0][3] >> 1));
        graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3],
            Layout.panelRects[0][2] - (margin[0] << 1), 188 - (10 + Layout.sheetRects[1][3] + margin[1]));
        for (int row = 0; row < rows; row++)
        {
          for (int col = 0; col < columns; col++)
          {
            drawImage(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2], Layout.panelRects[4][3],
                (320 - Layout.panelRects[0][2] >> 1) + margin[0] + col * Layout.panelRects[5][2],
                11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1));
          }
          // listPos is the car index shown in the first visible row.
          if (row + listPos == carIndex)
          {
            graphics.setColor(9265012);
            graphics.fillRect((320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1,
                11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1) + 1,
                Layout.panelRects[0][2] - (margin[0] << 1) - 2, Layout.panelRects[4][3] - 2);
            graphics.setColor(2503739);
            graphics.drawRect((320 - Layout.panelRects[0][2] >> 1) + margin[0],
                11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1),
                Layout.panelRects[0][2] - (margin[0] << 1) - 1, Layout.panelRects[4][3]);
          }
          // Rows past carCount stay empty.
          if (row + listPos < carCount)
          {
            drawSprite(graphics, 6 + carIds[row + listPos], (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 3,
                11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1), 2);
            drawSprite(graphics, hardMode ? 0 : findCarSlot(carIds[row + listPos]), 170,
                11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1), 2);
          }
        }
      }
      else
      {
        // part categories
        for (int category = 0; category < 7; category++)
        {
          drawImage(graphics, panelImage, Layout.panelRects[12][0], Layout.panelRects[12][1], Layout.panelRects[12][2], Layout.panelRects[12][3],
              (320 - Layout.panelRects[17][2] + 6 >> 1) + category * (Layout.panelRects[12][2] + 8), 10 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3]);
          drawImage(graphics, categoryIcons, category * 15, 0, 15, 15, (320 - Layout.panelRects[17][2] + 6 >> 1) + category * (Layout.panelRects[12][2] + 8),
              10 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3]);
          if (category == gridRow)
          {
            // Each category icon is 15 pixels wide in the strip. The 8th cell, at x = 105 (7 *
            // 15), is the overlay for the selected category.
            drawImage(graphics, categoryIcons, 105, 0, 15, 15, (320 - Layout.panelRects[17][2] + 6 >> 1) + category * (Layout.panelRects[12][2] + 8),
                10 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3]);
          }
        }
        graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3],
            Layout.panelRects[0][2] - (margin[0] << 1), Layout.panelRects[5][3]);
        for (int col = 0; col < columns; col++)
        {
          drawImage(graphics, panelImage, Layout.panelRects[5][0], Layout.panelRects[5][1], Layout.panelRects[5][2], Layout.panelRects[5][3],
              (320 - Layout.panelRects[0][2] >> 1) + margin[0] + col * Layout.panelRects[5][2],
              11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3]);
        }
        graphics.setClip(0, 0, 320, 240);
        drawImage(graphics, labelImage, Layout.labelRects[3 + gridRow][0], Layout.labelRects[3 + gridRow][1], Layout.labelRects[3 + gridRow][2], Layout.labelRects[3 + gridRow][3], 320 - Layout.labelRects[3 + gridRow][2] >> 1,
            11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[5][3] - Layout.labelRects[3 + gridRow][3] >> 1));
        graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3],
            Layout.panelRects[0][2] - (margin[0] << 1), 188 - (10 + Layout.sheetRects[1][3] + margin[1]));
        // Row 0 holds the category label, so the list starts at row 1. The selected part is always
        // drawn in row 1, which is why that row is always highlighted.
        for (int row = 1; row < rows; row++)
        {
          for (int col = 0; col < columns; col++)
          {
            drawImage(graphics, panelImage, Layout.panelRects[4][0], Layout.panelRects[4][1], Layout.panelRects[4][2], Layout.panelRects[4][3],
                (320 - Layout.panelRects[0][2] >> 1) + margin[0] + col * Layout.panelRects[5][2],
                11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1));
          }
          if (row == 1)
          {
            graphics.setColor(9265012);
            graphics.fillRect((320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1,
                11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1) + 1,
                Layout.panelRects[0][2] - (margin[0] << 1) - 2, Layout.panelRects[4][3] - 2);
            graphics.setColor(2503739);
            graphics.drawRect((320 - Layout.panelRects[0][2] >> 1) + margin[0],
                11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + row * (Layout.panelRects[4][3] + 1),
                Layout.panelRects[0][2] - (margin[0] << 1) - 1, Layout.panelRects[4][3]);
          }
        }
        // Starting at 1 makes shown - 1 the zero-based index of available parts. If shown is still
        // 1 after the loop, no part is available.
        int shown = 1;
        // Because - binds tighter than >>, the width is (panel width - 35) / 2. The scroll test in
        // handleInput3 uses the same width.
        graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 0, Layout.panelRects[0][2] - margin[0] >> 1, 240);
        for (int part = 0; part < collisionMap[gridRow].length; part++)
        {
          if (collisionMap[gridRow][part])
          {
            if (shown - 1 == cursorRow2)
            {
              byte scroll = this.nameScrollX;
              drawText(Layout.partNames[gridRow][part], graphics, Layout.textStyle, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + scroll,
                  11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + Layout.panelRects[4][3]);
              drawText(Layout.partNames[gridRow][part], graphics, Layout.shadowStyle, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1 + scroll,
                  11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[4][3] + 1));
              // The fitted-part mark sits outside the name clip, so the clip is widened for it and
              // restored afterwards.
              graphics.setClip(0, 0, 320, 240);
              // mark the part currently fitted to the car
              if (carEquipment[carIndex][gridRow] == part)
              {
                drawImage(graphics, markImages[0], 240 - (markImages[0].getWidth() >> 1) - 20,
                    11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[4][3] + 1)
                    + (Layout.panelRects[4][3] - markImages[0].getHeight() >> 1));
                graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 0, Layout.panelRects[0][2] - margin[0] >> 1, 240);
              }
            }
            shown++;
          }
        }
        graphics.setClip(0, 0, 320, 240);
        if (shown == 1)
        {
          drawText(Layout.noPartsText, graphics, Layout.textStyle, 320 - font.stringWidth(Layout.noPartsText) >> 1,
              11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + Layout.panelRects[4][3]);
          drawText(Layout.noPartsText, graphics, Layout.shadowStyle, (320 - font.stringWidth(Layout.noPartsText) >> 1) + 1,
              11 + Layout.sheetRects[1][3] + margin[1] + Layout.panelRects[6][3] + Layout.panelRects[5][3] + (Layout.panelRects[4][3] + 1));
        }
        else
        {
          // The clip is one line high, and nameText is shifted by nameCursor inside it.
          graphics.setClip((320 - Layout.panelRects[0][2] >> 1) + margin[0], 205, Layout.panelRects[0][2] - (margin[0] << 1), fontHeight + 2);
          drawText(nameText, graphics, Layout.textStyle, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + nameCursor, 205);
          drawText(nameText, graphics, Layout.shadowStyle, (320 - Layout.panelRects[0][2] >> 1) + margin[0] + 1 + nameCursor, 206);
        }
      }
      graphics.setClip(0, 0, 320, 240);
    }
  }

  private void handleInput3()
  {
    int[] margin = {35, 23};
    String rank = "";
    if (titleText != Layout.screenTitle) titleText = Layout.screenTitle;
    if (descText != Layout.screenHint) descText = Layout.screenDescription;
    refreshTexts();

    if ((inputFlags & 0x100) != 256 && (inputFlags & 0x10) != 16)
    {
      if ((inputFlags & 0x200) == 512)
      {
        // Backing out of the parts tab also clears the preview bars. From the car tab it leaves
        // the screen.
        if (listSel > 0) { listSel--; for (int k = 0; k < barCounts.length; k++) barCounts[k] = 0; }
        else enterScreen(hardMode ? Layout.careerScreen : Layout.menuScreen);
      }
      else if ((inputFlags & 4) == 4)
      {
        if (listSel == 1) { gridRow--;
                            // Categories wrap within 0..6, and the part cursor restarts at the
                            // first part.
                            if (gridRow < 0) gridRow = 6; cursorRow2 = 0; updateStatDiff();
                            }
      }
      else if ((inputFlags & 8) == 8)
      {
        if (listSel == 1) { gridRow++;
                            if (gridRow > 6) gridRow = 0; cursorRow2 = 0; updateStatDiff();
                            }
      }
      else if ((inputFlags & 1) == 1)
      {
        if (listSel == 0)
        { byte prevCar = carIndex; carIndex--;
          if (carIndex < 0)
          {
            carIndex = (byte) (carImages.length - 1);
            // Wrapping to the last car shows the final page, whose first row is carImages.length -
            // listLimit.
            listPos = (byte) (carImages.length - listLimit);
          }
          if (listPos > carIndex) listPos--;
          // The flag is added only when the index actually moved. applyCarStats runs whether or
          // not the car changed.
          if (prevCar != carIndex) addFlags((short) 16); applyCarStats(carIndex); }
        else { cursorRow2--; if (cursorRow2 < 0) cursorRow2 = 0;
                              updateStatDiff();
                              }
      }
      else if ((inputFlags & 2) == 2)
      {
        if (listSel == 0)
        {
          byte prevCar = carIndex; carIndex++;
          if (carIndex >= carImages.length)
          {
            carIndex = 0;
            listPos = 0;
          }
          // Scrolls the window down once the selection reaches listPos + listLimit. For example,
          // with listLimit 4, listPos 0 and carIndex 4, listPos becomes 1.
          if (listPos <= carIndex - listLimit) listPos++;
          if (prevCar != carIndex) addFlags((short) 16); applyCarStats(carIndex); }
        else
        { int n = 0;
                               cursorRow2++;
                               for (int k = 0; k < collisionMap[gridRow].length; k++)
                               { if (collisionMap[gridRow][k]) n++; }
                               // Clamps the cursor at the last available part, with no wrap. When
                               // n is 0 this would give -1, so the next line resets it to 0.
                               if (cursorRow2 >= n) cursorRow2 = (byte) (n - 1);
                               if (n == 0) cursorRow2 = 0;
                               updateStatDiff();
                               }
      }
    }
    else if (listSel != 0)
    {
      // n starts at -1 so it counts available parts from zero, matching cursorRow2.
      int n = -1;
      for (int q = 0; q < collisionMap[gridRow].length; q++)
      {
        if (collisionMap[gridRow][q]) n++;
        // Confirming the part already fitted opens screen 23 and returns early. This clears
        // inputFlags and skips the scroll updates below.
        if (cursorRow2 == n && carEquipment[carIndex][gridRow] == q) { setScreen(23, Layout.alreadyEquippedText); inputFlags = 0; return; }
      }
      // With more than one car and at least one available part, screen 18 opens instead of fitting
      // the part here.
      if (carCount > 1 && n >= 0) setScreen(18, null);
      else
        if (n != -1)
        { int index = -1;
          for (int q = 0; q < collisionMap[gridRow].length; q++)
            if (collisionMap[gridRow][q])
            { index++;
              // Stores the collisionMap index of the cursorRow2-th available part, not the cursor
              // position itself.
              if (cursorRow2 == index) { carEquipment[carIndex][gridRow] = (byte) q; break; } }
          // The preview is cleared once the part is fitted.
          for (int k = 0; k < barCounts.length; k++) barCounts[k] = 0;
          setScreen(15, Layout.equippedText); }
    }
    else { listSel = 1; updateStatDiff(); }

    // scroll texts that are wider than the panel
    int nameWidth = font.stringWidth(nameText);
    if (nameWidth > Layout.panelRects[0][2] - (margin[0] << 1))
    {
      // The text moves 5 pixels per call. Once it is fully off the left edge, it restarts at the
      // right edge of the inner width.
      nameCursor -= 5;
      if (nameCursor < -nameWidth) nameCursor = (short) (Layout.panelRects[0][2] - (margin[0] << 1));
    }
    // rank stays "" when no part is available. Its width is then 0, so the name does not scroll.
    int i = 0;
    for (int k = 0; k < collisionMap[gridRow].length; k++)
      if (collisionMap[gridRow][k])
      { if (cursorRow2 == i) { rank = Layout.partNames[gridRow][k]; break; }
      i++; }
    nameWidth = font.stringWidth(rank);
    if (nameWidth > Layout.panelRects[0][2] - margin[0] >> 1)
    {
      nameScrollX -= 5;
      if (nameScrollX < -nameWidth) nameScrollX = (byte) (Layout.panelRects[0][2] - margin[0] >> 1);
    }
    else nameScrollX = 0;
    // Input is consumed once per call.
    inputFlags = 0;
  }

  private void updateStatDiff()
  { int n = 0; int idx = 0;
      // idx becomes the collisionMap index of the cursorRow2-th available part, counting from
      // zero. If the cursor is past the last available part, idx stays 0.
      for (int k = 0; k < collisionMap[this.gridRow].length; k++)
        if (collisionMap[this.gridRow][k])
          { if (n == this.cursorRow2) { idx = k; } n++; }
      // With no available part in the category, the preview bars and the text are cleared.
      if (n != 0)
      {
        byte rIdx = this.gridRow, cIdx = this.carIndex;
        int prev = idx;
        byte prevRow = rIdx;
        GameCanvas cvs = this;

            // start from the current stats, remove the fitted part and add the selected one
            for (int k = 0; k < cvs.barTarget.length; k++) cvs.barCounts[k] = cvs.barTarget[k];
            // The labelled loops only act where k == gridRow and m == idx. If idx is not below
            // partSlots[gridRow].length, no change is applied and barCounts stays equal to
            // barTarget.
            scan:
            for (int k = 0; k < Layout.partSlots.length; k++)
              if (prevRow == k)
                for (int m = 0; m < Layout.partSlots[k].length; m++)
                  if (prev == m)
                  {
                    // -1 means the category has nothing fitted, so there is nothing to subtract.
                    if (cvs.carEquipment[cIdx][k] != -1)
                      for (int q = 0; q < Layout.partStats[k][cvs.carEquipment[cIdx][k]].length; q += 2)
                        cvs.barCounts[Layout.partStats[k][cvs.carEquipment[cIdx][k]][q]] -= Layout.partStats[k][cvs.carEquipment[cIdx][k]][q + 1];
                    for (int q = 0; q < Layout.partStats[k][prev].length; q += 2)
                    { cvs.barCounts[Layout.partStats[k][prev][q]] += Layout.partStats[k][prev][q + 1]; } break scan;
                  }
        nameText = "";
            for (int k = 0; k < barCounts.length; k++)
              if (barCounts[k] != barTarget[k]) nameText = nameText + Layout.statNames[k] + barTarget[k] + "-" + barCounts[k] + "  ";
        nameCursor = 0;
        return;
      }
      for (int k = 0; k < barCounts.length; k++) barCounts[k] = 0;
      nameText = "";
  }
}
