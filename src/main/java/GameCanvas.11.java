import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {
    private      CarMidlet midlet               = null;
    public       Scene  map                     = null;
    private      Car[]       cars               = null;
    private      Cursor      hud                = null;
    private      Input       battle             = null;    
    private      Display     display            = null;
    private      boolean     running2            = true;
    private      Font        font               = null;
    private      Image bgImage                  = null;
    private      Image       backgroundImage4           = null;
    private      Image buttonImage                = null;
    private      Image arrowImage4           = null;
    private      Image cursorImage             = null;
    private      Image arrowImage           = null;
    private      Image imgButton            = null;
    private      Image[]     borderImages         = new Image[6];
    private      Image glowImage              = null;
    private      Image arkImage             = null;
    private      Image barSheet              = null;
    private      Image heart            = null;
    private      Image aimImage             = null;
    private      Image carImage             = null;
    private      Image[] bonusImages               = null;
    private      Image arrowImage3           = null;
    private      Image gaugeBarImage               = null;
    private      Image flashImage              = null;
    private      Image progressImage               = null;
    private      Image[] buttonImages2              = new Image[3];
    private      Image actorImage             = null;                        
    private      Image auraImage               = null;
    private      Image caredgeImage            = null;
    private      Image carswerveImage           = null;
    private      Image badImage            = null;
    private      Image brakeImage             = null;
    private      Image carfountImage                = null;
    private      Graphics graphics                   = null;
    private      boolean dirty                    = false;
    private      byte     phase                    = -1;
    private      byte[][] layoutTable              = null;
    private      byte[][][][] animData             = new byte[6][][][];
    private      byte activeIndex              = 0;    
    private      int    animTick              = 0;
    private      byte     blinkTick                  = 0;
    private      short    bonusB                 = 0;
    private      byte     bonusCount                   = 0;
    private      byte     barFrame                  = 0;
    private      byte[]   fxIndexA                = new byte[12];    
    private      byte[]   fxIndexB               = new byte[4];
    private      short[]  cursorPos               = new short[2];
    private      long startTime                   = 0;
    private      int cooldown              = 0;      
    private      int bonus              = 0;
    private      byte     animFrame                 = 0;
    private      boolean  anyOverflow               = false;    
    public static byte     playerIndex               = -1;
    private      byte     offsetTop                = 0;
    private      byte     blinkPhase2            = 0;
    public       byte     mode2                    = 0;    
    private      byte     cursorIndex                = -1;      
    private void drawHud() {
        map.drawRoad(this.graphics,160,240,false);
        // Rows are drawn from index 19 down to 0, so lower-index rows paint over higher ones drawn
        // earlier in the same frame.
        for(byte i=19;i>=0;i--) {
            int      m = map.segmentAt(i+map.firstRow);
            // A car's lateral position is scaled by this row's width over Scene.roadWidth; e.g.
            // row width 100, lateral 50, road width 200 gives an offset of 25.
            for(byte j=0;j<cars.length;j++){if(cars[j].segment==m) {int objoff=map.rowWidth(i)*cars[j].lateral()/Scene.roadWidth; 
            // The player car stays at x 160; only its height moves, by the row offset plus
            // offsetTop and blinkPhase2.
            if(j==0) {cars[j].draw(this.graphics,160,240-map.rowOffsets[i][1]-offsetTop-blinkPhase2,0,getCarImage(cars[j].carType),this.carImage,this.actorImage,this.auraImage,this.caredgeImage,this.carswerveImage,this.badImage,this.brakeImage,this.aimImage,null);
            } else {cars[j].draw(this.graphics,160+map.rowOffsets[i][0]+objoff-cars[0].lateral(),240-map.rowOffsets[i][1],i,getCarImage(cars[j].carType),this.carImage,null,    null,    null,   null,    null,    null,   null,       this.carfountImage);}}
            // The cursor jumps to the target only when it is more than 7 pixels off on either
            // axis, so smaller moves leave it where it is.
            if(j==cursorIndex){if(abs(cursorPos[0]-cars[j].screenX)>7||abs(cursorPos[1]-cars[j].screenY)>7) {cursorPos[0]=cars[j].screenX;
            // The aim frame is centred on cursorPos by subtracting half its width and height.
            cursorPos[1]=cars[j].screenY;}drawRegion(this.graphics,aimImage,Layout.targetFrames[activeIndex][0],Layout.targetFrames[activeIndex][1],Layout.targetFrames[activeIndex][2],Layout.targetFrames[activeIndex][3],cursorPos[0]-Layout.targetFrames[activeIndex][2]/2,cursorPos[1]-Layout.targetFrames[activeIndex][3]/2);}}
            map.drawRowSprites(this.graphics,160,240,m,i,arkImage);
            map.drawRowMarkers(this.graphics,160,240,cars[0].lap(),m,i,arrowImage3);}        
        // Current lap out of the total, bottom-aligned with the lap digits
        int x=10, y=5;
              
        // Bottom-aligned with the lap digits by adding the digit height and subtracting this
        // frame's height.
        drawRegion(this.graphics,backgroundImage4,Layout.hudFrames[7][0],Layout.hudFrames[7][1],Layout.hudFrames[7][2],Layout.hudFrames[7][3],x,y+Layout.lapFrames[0][3]-Layout.hudFrames[7][3]);
        x+=Layout.hudFrames[7][2]+3;
        byte value=0;
        // A lap of 0 is shown as 1 and anything past Scene.totalLaps is clamped, keeping value-1 a
        // valid lapFrames index.
        if((value=cars[0].lap())==0)
            value=1;
        if(value>Scene.totalLaps)
            value=Scene.totalLaps;
            drawRegion(this.graphics,this.arrowImage,Layout.lapFrames[value-1][0],Layout.lapFrames[value-1][1],Layout.lapFrames[value-1][2],Layout.lapFrames[value-1][3],x,y);
        x+=Layout.lapFrames[value-1][2]+3;        
        // lapFrames[3] is the separator; the total-laps frame sits at 3 + totalLaps.
        drawRegion(this.graphics,this.arrowImage,Layout.lapFrames[3][0],Layout.lapFrames[3][1],Layout.lapFrames[3][2],Layout.lapFrames[3][3],x,y+Layout.lapFrames[0][3]-Layout.lapFrames[3][3]);
        x+=Layout.lapFrames[3][2]+3;        
        drawRegion(this.graphics,this.arrowImage,Layout.lapFrames[3+Scene.totalLaps][0],Layout.lapFrames[3+Scene.totalLaps][1],Layout.lapFrames[3+Scene.totalLaps][2],Layout.lapFrames[3+Scene.totalLaps][3],x,y+Layout.lapFrames[0][3]-Layout.lapFrames[3+Scene.totalLaps][3]);                    
        
        map.drawMiniMap(this.graphics,10,20);
        for(byte j=1;j<cars.length;j++)
        	    map.drawMiniMapCar(this.graphics,10,20,cars[j].segment,false);
            // The player's marker is drawn last so it lies over the other cars' markers.
            map.drawMiniMapCar(this.graphics,10,20,cars[0].segment,true);        
        
        int score=cars[0].raceTime();
            // Time panel, digits drawn right to left as minutes:seconds:hundredths
            int cWidth = 320;
            drawRegion(this.graphics,backgroundImage4, Layout.hudFrames[20][0], Layout.hudFrames[20][1], Layout.hudFrames[20][2], Layout.hudFrames[20][3], cWidth-Layout.hudFrames[20][2]-Layout.hudFrames[21][2], 0);
            drawRegion(this.graphics,backgroundImage4, Layout.hudFrames[21][0], Layout.hudFrames[21][1], Layout.hudFrames[21][2], Layout.hudFrames[21][3], cWidth-Layout.hudFrames[21][2], 0);
            // score is in hundredths; e.g. 12345 shows minutes 02, seconds 03, hundredths 45.
            drawScoreOrDash(this.graphics,310,9,score%100%10);
            drawScoreOrDash(this.graphics,303,9,score%100/10);
            // -1 selects the dash between digit groups instead of a digit.
            drawScoreOrDash(this.graphics,296,9,-1);
    
            // score % 6000 drops whole minutes, and / 100 then leaves seconds 0 to 59.
            drawScoreOrDash(this.graphics,289,9,score%6000/100%10);
            drawScoreOrDash(this.graphics,282,9,score%6000/100/10);
            drawScoreOrDash(this.graphics,275,9,-1);
            
            // Only two minute digits are drawn.
            drawScoreOrDash(this.graphics,268,9,score/6000%10);
            drawScoreOrDash(this.graphics,261,9,score/6000/10);    
            
            
            // Bonus icon and the player's rank
            x=cWidth-Layout.hudFrames[20][2]-Layout.hudFrames[21][2]+8;
            drawImage(this.graphics,bonusImages[0],x,0);
            x+=26;
            // rank is 1-based, hence rank-1; the frame is bottom-aligned at y 21.
            drawRegion(this.graphics,arrowImage4,  Layout.rankFrames[cars[0].rank-1][0], Layout.rankFrames[cars[0].rank-1][1], Layout.rankFrames[cars[0].rank-1][2], Layout.rankFrames[cars[0].rank-1][3], x,   21-Layout.rankFrames[cars[0].rank-1][3]);
                
            // Bonus point panel
            x=cWidth-Layout.hudFrames[2][2];
            y=Layout.hudFrames[20][3];
            drawRegion(this.graphics,backgroundImage4,Layout.hudFrames[2][0],Layout.hudFrames[2][1],Layout.hudFrames[2][2],Layout.hudFrames[2][3],x,y);
            x+=75;
            y+=Layout.hudFrames[2][3];
            drawNumberLarge(this.graphics,x,y-5-this.buttonImage.getHeight(),bonus);         
    
            x=cWidth-Layout.hudFrames[8][2]-25-Layout.hudFrames[0][2]+4;
            y=240-Layout.hudFrames[0][3];
            drawRegion(this.graphics,backgroundImage4,Layout.hudFrames[0][0],Layout.hudFrames[0][1],Layout.hudFrames[0][2],Layout.hudFrames[0][3],x,y);            
            x+=5;
            y+=8;
            
            // Progress bar, animated when full, clipped to the percentage otherwise
            int hCount    =Layout.hudFrames[5][2]*hud.percent()/100;
            if(hud.percent()==100)
               drawRegion(this.graphics,this.progressImage, 0, barFrame*6, this.progressImage.getWidth(), 6, x, y);
            else
            {
                // The clip cuts the bar to hCount pixels; it is reset to the full 320 by 240
                // screen right after, since later drawing expects no clip.
                this.graphics.setClip(x, y, hCount, Layout.hudFrames[5][3]);
                drawRegion(this.graphics,backgroundImage4,Layout.hudFrames[5][0],Layout.hudFrames[5][1],Layout.hudFrames[5][2],Layout.hudFrames[5][3],x,y);               
                this.graphics.setClip(0,0,cWidth,240);      
            }
                
            /**
             * Two item slots, each with its icon and count when not empty
             */
            x=cWidth-Layout.hudFrames[1][2];
            y=240-Layout.hudFrames[8][3]-20;
            drawRegion(this.graphics,backgroundImage4,Layout.hudFrames[1][0],Layout.hudFrames[1][1],Layout.hudFrames[1][2],Layout.hudFrames[1][3],x,y);
            // An item id of -1 means the slot is empty; barSheet holds 8 icon rows, and slot 0
            // uses its right half while slot 1 uses the left.
            if(cars[0].itemSlots[0][0]!=-1) {            
                drawRegion(this.graphics,this.barSheet,this.barSheet.getWidth()>>1,cars[0].itemSlots[0][0]*(this.barSheet.getHeight()/8),this.barSheet.getWidth()>>1,this.barSheet.getHeight()/8,x+3,y+3);
                // The count comes from a strip of 7-pixel-wide glyphs indexed by itemSlots[0][1].
                drawRegion(this.graphics,this.heart,cars[0].itemSlots[0][1]*7,0,7,10,x+15,y+15);
            }  
            x=cWidth-Layout.hudFrames[8][2]-25;
            y+=20;
            drawRegion(this.graphics,backgroundImage4,Layout.hudFrames[8][0],Layout.hudFrames[8][1],Layout.hudFrames[8][2],Layout.hudFrames[8][3],x,y);            
            if(cars[0].itemSlots[1][0]!=-1) {
                drawRegion(this.graphics,this.barSheet,0,cars[0].itemSlots[1][0]*(this.barSheet.getHeight()/8),this.barSheet.getWidth()>>1,this.barSheet.getHeight()/8,x+6,y+6);
                drawRegion(this.graphics,this.heart,cars[0].itemSlots[1][1]*7,0,7,10,x+20,y+20);                 
            }
                
       
            /*Energy gauge, flashing when full*/
            x   =0;
            y =240-Layout.hudFrames[3][3];
            drawRegionEx(this.graphics,backgroundImage4,Layout.hudFrames[3][0],Layout.hudFrames[3][1],Layout.hudFrames[3][2],Layout.hudFrames[3][3],x,y,2);
            x+=66;
            y+=29;
            // Energy is treated as a percentage of the gauge frame width, the same way as the
            // progress bar.
            hCount    =Layout.hudFrames[4][2]*cars[0].energy()/100;
            this.graphics.setClip(x,y,hCount,Layout.hudFrames[4][3]);      
            drawRegion(this.graphics,backgroundImage4,Layout.hudFrames[4][0],Layout.hudFrames[4][1],Layout.hudFrames[4][2],Layout.hudFrames[4][3],x,y);
            this.graphics.setClip(0,0,cWidth,240);          
            if(cars[0].energy()==100)
            {
                int style=0;
                // animTick/2 % 2 alternates the upper and lower half of the gauge image; style 1
                // is used only while animTick/2 equals 2.
                if((animTick/2)==2)
                   style=1;
                drawRegionEx(this.graphics,this.gaugeBarImage, 0, (animTick/2)%2*(this.gaugeBarImage.getHeight()>>1), this.gaugeBarImage.getWidth(), this.gaugeBarImage.getHeight()>>1, x, y-1, style);
            }
            y+=7;
                
            /*Speed bars, at most ten*/
            int vCount     =cars[0].speed*10/cars[0].maxSpeed();                
            for(byte i=0;i<(vCount>10?10:vCount);i++)
                drawRegion(this.graphics,backgroundImage4,Layout.hudFrames[10+i][0],Layout.hudFrames[10+i][1],Layout.hudFrames[10+i][2],Layout.hudFrames[10+i][3],34-(Layout.hudFrames[10+i][2]>>1),y-Layout.hudFrames[10+i][3]);
            drawScore(this.graphics,34+12,210,cars[0].speed);
            if(anyOverflow&&animFrame>2)
                drawOutlinedText(Layout.messages[1],(320-font.stringWidth(Layout.messages[1]))>>1,210);
            // No flash is drawn while blinkTick is 2; bonusCount 2 draws the same frame with
            // drawRegionEx style 2.
            if(bonusB!=0&&blinkTick!=2&&bonusCount==1)
                drawRegion(this.graphics,this.flashImage, 0, blinkTick*(this.flashImage.getHeight()>>1), this.flashImage.getWidth(), this.flashImage.getHeight()>>1, (320-this.flashImage.getWidth())>>1, (240-this.flashImage.getHeight())>>1);
            else if(bonusB!=0&&blinkTick!=2&&bonusCount==2)
                drawRegionEx(this.graphics,this.flashImage, 0, blinkTick*(this.flashImage.getHeight()>>1), this.flashImage.getWidth(), this.flashImage.getHeight()>>1, (320-this.flashImage.getWidth())>>1, (240-this.flashImage.getHeight())>>1, 2);            
            // playerIndex -1 means no banner; otherwise it is 1-based into bannerFrames, with
            // frames 6 and 7 as the left and right edges.
            if(playerIndex!=-1) {
                /**
                 * Centre banner for the selected entry, framed left and right
                 */
            drawRegion(this.graphics,this.cursorImage,Layout.bannerFrames[6][0],Layout.bannerFrames[6][1],Layout.bannerFrames[6][2],Layout.bannerFrames[6][3],(160-Layout.bannerFrames[6][2]-25),(240-Layout.bannerFrames[6][3])>>1);
            drawRegion(this.graphics,this.cursorImage,Layout.bannerFrames[playerIndex-1][0],Layout.bannerFrames[playerIndex-1][1],Layout.bannerFrames[playerIndex-1][2],Layout.bannerFrames[playerIndex-1][3],(320-Layout.bannerFrames[playerIndex-1][2])>>1,(240-Layout.bannerFrames[playerIndex-1][3])>>1);
            drawRegion(this.graphics,this.cursorImage,Layout.bannerFrames[7][0],Layout.bannerFrames[7][1],Layout.bannerFrames[7][2],Layout.bannerFrames[7][3],185,(240-Layout.bannerFrames[7][3])>>1);                    
             }
            if(cars[0].hasSpeedLines())
            {
                this.graphics.setColor(0xffffff);
                // The loop bound calls shuffleOrder() again on every check; its values index
                // Layout.speedLinesFront through fxIndexA, which has 12 entries.
                for(byte i=0;i<shuffleOrder();i++)
                    this.graphics.drawLine(cars[0].screenX+Layout.speedLinesFront[fxIndexA[i]][0],cars[0].screenY+Layout.speedLinesFront[fxIndexA[i]][1]-50,cars[0].screenX+Layout.speedLinesFront[fxIndexA[i]][2],cars[0].screenY+Layout.speedLinesFront[fxIndexA[i]][3]-50);                
                this.graphics.setColor(0xa0a0a0);
                // fxIndexB has only 4 entries, and front lines are drawn 50 pixels higher than
                // rear ones.
                for(byte i=0;i<shuffleSlots();i++)
                    this.graphics.drawLine(cars[0].screenX+Layout.speedLinesRear[fxIndexB[i]][0],cars[0].screenY+Layout.speedLinesRear[fxIndexB[i]][1],cars[0].screenX+Layout.speedLinesRear[fxIndexB[i]][2],cars[0].screenY+Layout.speedLinesRear[fxIndexB[i]][3]);
            }
            // The bottom message is shown only while animFrame is above 2.
            if(animFrame>2)
                drawOutlinedText(Layout.bottomMessage,(320-font.stringWidth(Layout.bottomMessage))>>1,190);    
    }

}
