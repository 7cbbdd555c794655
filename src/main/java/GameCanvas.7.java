import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends BaseCanvas implements Runnable, CommandListener {

   private static final int   MODE_COUNTDOWN   = 1;
   private static final int   MODE_SELECT_CAR  = 2;
   private static final int   MODE_PLAY        = 3;

   public Scene       map    = null;
   private Car[]      cars   = null;
   private Cursor     hud    = null;
   private Battle     battle = null;
   private boolean    running = false;
   private boolean   exitRequested = false;
   private Display    display = null;
   private boolean    running2 = true;
   private Font       font    = null;
   private Thread     thread  = null;
    private static int[] indexOrder = {0, 1, 2, 3, 4, 5, 6, 7};

   private Image bgImage = null;
   private Image logoImage = null;
   private Image menuImage = null;
   private Image[] digitImages = new Image[6];
   private Image[] iconImages = new Image[13];
   private Image frameImage = null;
   private Image barImage = null;
   private Image panelImage = null;
   private Image arrowImage = null;
   private Image[] backBuffer = new Image[2];
   private Image panelImage2 = null;
   private Image cornerLeftImage = null;
   private Image buttonImage = null;
   private Image bannerImage = null;
   private Image progressImage = null;
   private Image[] lightImages = new Image[3];
   private Graphics graphics = null;
   private byte pendingKey = -1;
   private int inputFlags = 0;
   private boolean busy = false;
   private boolean touchEnabled = true;
   private short[] offsets = new short[2];
   private byte mode = 0;
   private byte activeIndex = 0;
   private byte carType = 0;
   private short panelSlide = 0;
   private short panelX = 0;
   private byte costs = 0;
   private byte[] raceOrder = null;
   private byte levelCount = 0;
   private int cost = 0;
   private int costStep = 0;
   private int animTick = 0;
   private byte blinkTick = 0;
   private short bonusB = 0;
   private byte bonusCount = 0;
   private byte barFrame = 0;
   private int cooldown = 0;
   private boolean[] stageCleared = null;
   private int bestTime;
   private boolean[] shadowFlags = new boolean[8];
   private byte animFrame = 0;
   private boolean anyOverflow = false;
   private long startTime2 = 0L;
   private int elapsed2 = 0;
   private short scrollX = 0;
   private short offsetX = 0;
   private short offsetY = 0;
   private byte offsetZ = 0;
   private byte[] locks = null;
   private boolean blinkOn = false;
   private byte frameLimit = 5;
   private byte frameCounter = 0;
   private byte curStage = -1;
   private byte lastTrack = 0;
   private int[][] bestTimes = null;
   private Form resultForm = null;
   private Command okCommand = null;
   private TextField nameField = null;
   private byte chosenStage = -1;
   public byte[] stats = new byte[4];
   private boolean bonusFlag = false;
   private String titleText = null;
   private String descText = null;
   public static byte activeCar = -1;
   private byte offsetTop = 0;
   private byte blinkPhase2 = 0;
   private long lastInputMs = 0L;
   private long activeTime = 0L;
   public byte mode2 = 0;
   private byte cursorIndex = -1;
   private int animStep2 = 0;

  private void handleState() {

     titleText   = null;
     descText    = null;
     switch( mode ) {
         // countdown before the race starts
         case MODE_COUNTDOWN:
            cooldown    = 0;
            // The first countdown frame only stamps the start time. The race begins 4000 ms after
            // it.
            if( lastInputMs == 0L )
            {
               lastInputMs = System.currentTimeMillis();
               cars[0].startState   = 0;
               break;
            }
            if( System.currentTimeMillis() - lastInputMs >= 4000L )
            {
               for ( int i = cars.length - 1; i >= 0; i-- )
               {
                  cars[i].resetState();
                  cars[i].resetPosition();
               }

               layoutPieces();
               // Zeroing startTime2 makes the first play frame report an elapsed time of 0.
               lastInputMs          = 0L;
               startTime2      = 0L;
               cars[0].startState       = -1;

               // In mode2 2, stats are reset only when challenge rule 4 is off. When it is on, car
               // 0 starts with effect 7 instead.
               if( mode2 == 2 && Layout.challengeRules[chosenStage][4] != 0 )
               {
                  cars[0].effects[1][0]     = 7;
                  cars[0].effects[1][1]     = 3;
               }
               else if( mode2 == 2 )
               {
                  for ( int i = 0; i < stats.length; i++ )
                  {
                     stats[i]    = 0;
                  }
               }

               mode        = MODE_PLAY;
               break;
            }
            cars[0].animateIntro();
            break;

         // race result screen
         case MODE_SELECT_CAR:
         {
            boolean tempNeedMessage = false;
            int[] position = new int[2];
            cooldown    = 0;
            bonusCount   = 0;
            bonusB = 0;

            // Input is dropped until the first four result rows have been revealed.
            if( carType < 4 && carType < cars.length )
            {
               inputFlags  = 0;
            }
            else if( titleText != Layout.textOk )
            {
               titleText   = Layout.textOk;
            }

            // results still being revealed: keep the cars rolling and slide the panel in
            if( ( inputFlags & 0x100 ) != 0x100 && ( inputFlags & 0x10 ) != 0x10 )
            {
               if( offsetTop > 0 )
               {
                  offsetTop--;
               }
               for( int i = 0; i < cars.length; i++ )
               {
                  updateCar( position, i );
                  cars[i].followRoad( abs( position[1] ), map.currentBend(), (byte)i );
                  cars[i].coast();
               }
               hud.refresh();

               // The panel slides in 10 px per frame and is clamped at 120, which takes 12 frames.
               // Nothing below runs until it has arrived.
               if( panelSlide < 120 )
               {
                  panelSlide += 10;
                  if( panelSlide >= 120 )
                  {
                     panelSlide = 120;
                  }
                  break;
               }

               if( carType < 5 && carType < cars.length )
               {
                  costs++;
                  if( costs > 5 )
                  {
                     costs = 0;
                     carType++;
                  }
                  // costs runs 0..5, so each banner step lasts two frames: off the left edge, 6 px
                  // past center, then centered. Every six frames the next result row (carType) is
                  // shown.
                  switch( costs / 2 )
                  {
                     case 0:
                        panelX = (short)( 5 - bannerImage.getWidth() );
                        break;
                     case 1:
                        // Shift binds looser than minus, so this is (320 - width) / 2, which
                        // centers the banner on a 320-wide screen. With a banner 200 wide this
                        // gives 60, plus 6 is 66.
                        panelX = (short)( ( 320 - bannerImage.getWidth() >> 1 ) + 6 );
                        break;
                     case 2:
                        panelX = (short)( 320 - bannerImage.getWidth() >> 1 );
                        break;
                     default:
                        break;
                  }
               }
               break;
            }

            // The record prompt is skipped in mode2 2, and in mode2 1 when bonusFlag is set.
            if( mode2 != 2 && ( mode2 != 1 || !bonusFlag ) )
            {
               inputFlags  = 0;

               // a new record for this track asks for the player's name
               for( int i = 0; i < bestTimes[map.trackId].length; i++ )
               {
                  // A slot of -1 counts as empty, so any free slot or slower stored time makes
                  // this a new record.
                  if(
                        bestTimes[map.trackId][i] == -1 ||
                        bestTimes[map.trackId][i] > cars[0].getRaceTime()
                     )
                  {
                     lastTrack   = map.trackId;
                     tempNeedMessage = true;
                     break;
                  }
               }

               if( tempNeedMessage )
               {
                  int timeUsed   = cars[0].getRaceTime();

                  // The form, name field and OK command are built once and reused for every later
                  // record.
                  if( resultForm == null )
                  {
                     resultForm          = new Form(Layout.textRecordTitle);
                     nameField   = new TextField("","",100,TextField.ANY);
                     resultForm.setCommandListener( this );
                     okCommand   = new Command(Layout.textOk,Command.OK,0);
                  }
                  else
                  {
                     // Deleting from the last item down keeps the remaining indices valid while
                     // the form is emptied for reuse.
                     for ( int i = resultForm.size() - 1; i >= 0; i-- )
                     {
                        resultForm.delete( i );
                     }
                  }
                  nameField.setString("");
                  resultForm.append("所用时间:");
                  // The leading "" makes every + a string join rather than an integer sum. Time is
                  // in hundredths of a second and printed as mm:ss:hh, each part as two digits;
                  // for example, 7345 gives 01:13:45.
                  String timeString  = "" + timeUsed / 6000 / 10 + timeUsed / 6000 % 10 + ":" + timeUsed % 6000 / 100 / 10 + timeUsed % 6000 / 100 % 10 + ":" + timeUsed % 100 / 10 + timeUsed % 10;

                  resultForm.append(timeString);
                  resultForm.append("姓名:(不超过6个字符)");
                  resultForm.append(nameField);
                  resultForm.addCommand(okCommand);

                  display.setCurrent(resultForm);
                  repaint();
                  break;
               }

               checkStart();
               break;
            }

            checkStart();
            break;
         }

         case MODE_PLAY:
            updateRace();
            break;

         default:
            break;
      }

      // The map updates every frame whatever the mode, once it exists.
      if( map != null )
      {
         map.update();
      }
   }

   public final void begin() {
      if( bonusFlag )
      {
         mode  = MODE_COUNTDOWN;
         enterScreen( Layout.INTRO_ENTER );
         return;
      }
      mode  = MODE_SELECT_CAR;
   }

   private void checkStart() {
      if( carType < 4 && carType < cars.length )
      {
         return;
      }

      if( mode2 == 1 )
      {
         // these stages have a time limit
         if( curStage == 3 || curStage == 5 || curStage == 7 || curStage == 10 )
         {
            // Stages 3, 5, 7 and 10 read limits 0, 2, 4 and 7, so the table needs at least eight
            // entries. Race time is divided by 100 to compare whole seconds.
            int tempTime  = Layout.stageTimeLimits[curStage - 3];

           if( ( cars[0].getRaceTime() / 100 ) < tempTime )
            {
               mode    = MODE_COUNTDOWN;
               carType = 0;
               panelSlide       = 0;
               costs     = 0;

               enterScreen( Layout.INTRO_ENTER );

               levelCount++;
            }
            else
            {
            setScreen( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
            }
         }
         else
         {
            // raceOrder[0] == 0 means car 0 finished first.
            if( raceOrder[0] == 0 || battle.resultOf( levelCount ) == 0 )
            {
               mode    = MODE_COUNTDOWN;
               carType = 0;
               panelSlide       = 0;
               costs     = 0;

               enterScreen( Layout.INTRO_ENTER );

               levelCount++;
            }
            else
            {
               setScreen( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
            }
         }
      }
      else if( mode2 == 2 )
      {
         // 20 only marks the challenge as passed so far. Any rule that fails resets it to 0.
         cost     = 20;

         // every rule of the challenge that is not met clears the reward
         if( Layout.challengeRules[chosenStage][1] != 0 && ( cars[0].getRaceTime() / 100 ) >= Layout.challengeRules[chosenStage][1] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][5] != ( (byte)-1 ) && stats[2] > Layout.challengeRules[chosenStage][5] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][6] != 0 && stats[1] < Layout.challengeRules[chosenStage][6] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][7] != 0 && cars[0].crashCount > Layout.challengeRules[chosenStage][7] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][9] != 0 && stats[0] < Layout.challengeRules[chosenStage][9] ) cost  = 0;

         if( Layout.challengeRules[chosenStage][11] != 0 && stats[3] < Layout.challengeRules[chosenStage][11] ) cost  = 0;

         if( cost == 0 )
         {
         cost = 0;

            setScreen( 25, Layout.resultTexts[1] + Layout.failTexts[0] );
         }
         else
         {
            if( stageCleared[chosenStage] )
            {
            enterScreen( Layout.CHALLENGE_ENTER );
            }
            else
            {
               cost = Layout.challengeRewards[chosenStage][1];
               // The reward is paid out in five steps; for example, 100 gives 20 per step.
               costStep  = cost / 5;

               setScreen( 20, Layout.rewardPrefix + cost + Layout.rewardSuffix );
            }
         }
      }
      else
      {
         cost = 0;
         for( int i = 0; i < 3 && i < raceOrder.length; i++ )
         {
            if( raceOrder[i] == 0 )
            {
               // Rows are chosen by car count minus 2, and each place uses an odd column: place 0
               // reads column 1, place 1 column 3, place 2 column 5. Only the first three places
               // pay.
               cost = Layout.raceRewards[raceOrder.length - 2][( i << 1 ) + 1];
               break;
            }
         }

         if( cost == 0 )
         {
            setScreen( 24, null );
         }
         else
         {
            costStep  = cost / 5;

            setScreen( 20, Layout.rewardPrefix + cost + Layout.rewardSuffix );
         }
      }
   }

   private void updateRace()
   {
      int temp;

      titleText               = Layout.softKeyLeft;
      descText             = Layout.softKeyRight;

      // touch buttons on screen
      if( touchEnabled )
      {
         if( busy )
         {
            // Button hit areas are anchored to the bottom-right of a 320x240 screen.
            temp  = 320 - Layout.buttonRects[1][2];
            int  y  = 240 - Layout.buttonRects[8][3] - 20;
            if( isInside( offsets[0], offsets[1], temp, y, Layout.buttonRects[1][2], Layout.buttonRects[1][3] ) ) inputFlags |= 0x20;

            temp  = 320 - Layout.buttonRects[8][2] - 25;
            y     += 20;
            if( isInside( offsets[0], offsets[1], temp, y, Layout.buttonRects[8][2], Layout.buttonRects[8][3] ) ) inputFlags |= 0x20;

            temp        = 320 - Layout.buttonRects[8][2] - 25 - Layout.buttonRects[ 0 ][2] + 4 + 5;
            y                 = 240 - Layout.buttonRects[0][3] + 8;
            if( isInside( offsets[0], offsets[1], temp, y, progressImage.getWidth(), 6 ) ) inputFlags |= 0x80;
         }
      }

      refreshState();

      if( startTime2 == 0L )
      {
         startTime2    = System.currentTimeMillis();
         elapsed2 = 0;
      }
      else
      {
         // elapsed2 is the time since the previous frame. Moving startTime2 forward by the same
         // amount makes it the current frame's time.
         elapsed2 = (int)( System.currentTimeMillis() - startTime2 );

         startTime2 += (long)elapsed2;
      }

      // the highlighted car is cleared after three seconds
      if( activeCar != -1 )
      {
         if( activeTime == 0L )
         {
            activeTime  = System.currentTimeMillis();
         }
         else if( System.currentTimeMillis() - activeTime > 3000L )
         {
            activeCar   = -1;
            activeTime  = 0L;
         }
      }

      if( ( inputFlags & 0x100 ) == 0x100 )
      {
         setScreen( 21, null );
         inputFlags  = 0;
         return;
      }
      if( ( inputFlags & 0x200 ) == 0x200 )
      {
         setScreen( 15, Layout.softKeyRight );
         inputFlags  = 0;
         return;
      }

      if( !bonusFlag )
      {
         // left and right together cancel out
         if( ( inputFlags & 4 ) == 4 && ( inputFlags & 8 ) == 8 )
         {
            // Both bits are known to be set here, so the XOR clears them.
            inputFlags ^= 4;
            inputFlags ^= 8;
         }

         if( ( inputFlags & 0x20 ) == 0x20 )
         {
            inputFlags ^= 0x20;
            cars[0].boost();
         }
         else if( ( inputFlags & 0x40 ) == 0x40 )
         {
            inputFlags ^= 0x40;
            cars[0].boost();
         }
         else if( ( inputFlags & 0x10 ) == 0x10 )
         {
            if( cars[0].attack( cursorIndex == -1 ? null : cars[cursorIndex] ) )
            {
               hud.onHit();
            }

            inputFlags ^= 0x10;
         }

         if( ( inputFlags & 1 ) == 1 )
         {
            if( cars[0].getEnergy() == 100 )
            {
               cars[0].setState( (byte)4 );
               cars[0].releaseEnergy();
            }

            inputFlags ^= 1;
         }

         if( ( inputFlags & 2 ) == 2 )
         {
            cars[0].setControl( (byte)8 );
            animStep2++;
            if( animStep2 > 5 ) animStep2 = 0;
         }
         else
         {
            cars[0].clearControl( (byte)8 );
         }

         // steering is reversed while this effect is active
         if( cars[0].effectTimers[3] != 0 )
         {
            if( ( inputFlags & 4 ) == 4 )
            {
               cars[0].setControl( (byte)4 );
            }
            else if( ( inputFlags & 8 ) == 8 )
            {
                cars[0].setControl( (byte)2 );
            }
            else
            {
               cars[0].setControl( (byte)1 );
            }
         }
         else
         {
            if( ( inputFlags & 4 ) == 4 )
            {
               cars[0].setControl( (byte)2 );
            }
            else if( ( inputFlags & 8 ) == 8 )
            {
               cars[0].setControl( (byte)4 );
            }
            else
            {
               cars[0].setControl( (byte)1 );
           }
         }

         if( ( inputFlags & 0x80 ) == 0x80 )
         {
            if( hud.getCharge() == 100 )
            {
               hud.discharge();

               stats[0]++;

            // After a full discharge the frame ends early, skipping pickups and movement.
            addFlags( (short)2048 );
            inputFlags ^= 0x80;
            return;
            }

            inputFlags ^= 0x80;
         }
      }
      else
      {
         inputFlags  = 0;
         steerCar( 0 );
      }

      if( ( temp = map.checkPickup( cars[0].distance + 10, 15 ) ) != 0 )
      {
         bonusB  = 2000;
         bonusCount   = 1;
         if( temp == 2 )
         {
            bonusCount   = 2;
         }
      }

      if( bonusB > 0 )
      {
         // The 2000 ms bonus display counts down by frame time and is clamped at 0.
         bonusB   -= elapsed2;
         if( bonusB <= 0 )
         {
            bonusB   = 0;
         }
      }

      // blinkTick cycles 0..2, barFrame 0..8, animTick 0..5 and activeIndex 0..3.
      if( ++blinkTick > 2 )
      {
         blinkTick   = 0;
      }

      if( ++barFrame > 8 )
      {
         barFrame = 0;
      }

      if( ++animTick > 5 )
      {
         animTick = 0;
      }

      activeIndex++;
      activeIndex %= 4;

      // first pickup of an item kind is announced
      if( cars[0].pickups[ 0 ] != -1 && !shadowFlags[cars[0].pickups[ 0 ]] )
      {
         shadowFlags[cars[0].pickups[ 0 ]]   = true;
         awardBonus();

         // Kinds above 3 are shifted down one name slot and kinds above 5 by two. Kind 4 reads
         // name 3 and kind 6 reads name 4, so some kinds share a name.
         temp           = 0;
         if( cars[0].pickups[ 0 ] > 5 )
         {
            temp--;
         }
         if( cars[0].pickups[ 0 ] > 3 )
         {
            temp--;
         }

         setScreen( 26, Layout.itemNames[cars[0].pickups[ 0 ] + temp] + Layout.itemTexts[0] );
         }
         else if( cars[0].pickups[ 0 ] != -1 )
         {
            cars[0].usePickup();
         }
         else if( cars[0].effects[0][0] != -1 )
         {
            unlockItem( (byte)3 );
        }

      int[] position    = new int[2];

      if( mode2 != 2 || Layout.challengeRules[chosenStage][8] != 0 )
      {
         hud.charge( elapsed2 );

         if( hud.getCharge() == 100 )
         {
            unlockItem( (byte)2 );
         }
      }

      // offsetTop leans between -5 and 5 with acceleration or braking, then eases back to 0 by 1
      // per frame.
      if( cars[0].isAccelerating() )
      {
         offsetTop++;
         if( offsetTop >= 5 )
         {
            offsetTop   = 5;
         }
      }
      else if( cars[0].isBraking() )
      {
         offsetTop--;
         if( offsetTop <= -5 )
         {
            offsetTop   = -5;
         }
      }
      else if( offsetTop > 0 )
      {
         offsetTop--;
      }
      else if( offsetTop < 0 )
      {
         offsetTop++;
      }

      anyOverflow = false;
      for( int i = 0; i < cars.length; i++ )
      {
         cars[i].updateEnergy( elapsed2 );

         if( i == 0 && cars[i].getEnergy() == 100 )
          {
            unlockItem( (byte)1 );
         }

         cars[i].setRoadAngle( map.angleAt( cars[i].distance ) );

         boolean ahead  = updateCar( position, i );

              cars[i].followRoad( abs( position[1] ), map.currentBend(), (byte)i );

              // Once mode has left MODE_PLAY, the frame stops, and later cars in the list are not
              // updated.
              if( mode != MODE_PLAY )
                  return;

         if( !ahead )
         {
            position[0] = -position[0];
         }

         // The player's steering takes a seventh of the lateral offset while other cars take a
         // tenth, so the player reacts more strongly.
         cars[i].steer( ( i == 0 ) ? position[0] / 7 : position[0] / 10, Scene.getScale() );
         cars[i].move( elapsed2 );
         cars[i].updateTimers( elapsed2 );

                if( i == 0 )
                      {
            if( cooldown > 0 )
            {
               cooldown -= elapsed2;
            }

            if( cooldown < 0 )
            {
               cooldown = 0;
            }

      }       else
      {
                  // Collisions with car 0 are checked only when the cooldown has run out, and each
                  // hit blocks further checks for 1000 ms.
                  if( cooldown == 0 && cars[0].collidesWith( cars[i] ) )
                    {
                         cooldown   = 1000;
                    }

         steerCar( i );
         applyCarSkill( i );
      }
   }

    updateLeader();

      map.advance( elapsed2 );
      map.scroll();

      cars[0].updateEffects();

      if(    hud.tick( elapsed2 ) )
     {
    cars[0].shieldTime     = 0;

        if( hud.powerType == 4 )
            {
            cars[0].applyPower();
          }
      }

      // look ahead for an opponent to target
      for(    int i = 19;
          i > 0 && cars[0].effects[1][0] > 2 &&
          cars[0].effects[1][0] < 7 && cars[0].distance != map.positionAt( map.baseIndex + i );
          i--
        )
   {
      if( i >= 3 )
     {
         for( int j = 1; j < cars.length; j++ )
       {
        if( cars[j].distance == map.positionAt( map.baseIndex + i ) )
          {
          cursorIndex = (byte)j;
            // Returning keeps the target but skips the blink and frame updates below for this
            // frame.
            return;
           }
        }
      }
   }
      cursorIndex = -1;

      if(    cars[0].speed > 0 )
   {
      // blinkPhase2 toggles between 0 and 1 while the car moves and rests at 0 when it stops.
      blinkPhase2 = (byte)( ( blinkPhase2 + 1 ) % 2 );
   }
      else
    {
         blinkPhase2 = 0;
      }

      if( anyOverflow )
      {
         animFrame++;
         animFrame   %= 6;
      }

   }

    // returns whether the road turns ahead of the car's heading
    private boolean updateCar( int[] nextPosition, int index )
    {
      int      sinFactor, cosFactor;

        // A difference of 5 or less is treated as driving straight along the road.
        int   indexOffset = abs(  map.angleAt( cars[index].distance ) - cars[index].getAngle() );

        nextPosition[ 0 ] = 0;
        nextPosition[ 1 ] = 0;
        if( indexOffset > 5 )
        {
        cosFactor   = Scene.cos( indexOffset );
        sinFactor   = Scene.sin( indexOffset );

            // The products are shifted right by 16 because sin and cos are fixed-point with 16
            // fraction bits. Minus and plus bind tighter than the shift, so the whole sum is
            // shifted.
            nextPosition[ 0 ] = nextPosition[ 0 ] * sinFactor - this.cars[index].speed * cosFactor >> 16;

            nextPosition[ 1 ] = nextPosition[ 0 ] * cosFactor + this.cars[index].speed * sinFactor >> 16;
        }
        else
        {
                nextPosition[ 0 ]   = 0;
                nextPosition[ 1 ]   = this.cars[index].speed;
        }

        // When the last segment is nearly straight and car 0 has neither flag 2 nor flag 4, the
        // car snaps to the road angle.
        if( index == 0 && abs( (int) map.segments[ map.segments.length - 1 ][ 0 ] ) < 15 && ( this.cars[0].stateFlags & 2 ) != 2 && ( this.cars[0].stateFlags & 4 ) != 4 )
        {
                nextPosition[ 0 ]   = 0;
                nextPosition[ 1 ]   = this.cars[index].speed;

        cars[index].angle = (short)map.angleAt( cars[index].distance );
        }

        if( map.angleAt( cars[index].distance ) - cars[index].getAngle() > 0 )
        {
            return true;
        }
        else
        {
            return false;
        }

    }

   // stage map with the path walked so far and the stage number
   private void drawHud3() {
      drawImage( graphics, backBuffer[0], scrollX, 0 );
      drawImage( graphics, backBuffer[1], backBuffer[0].getWidth() + scrollX, 0 );

      // bestTime 0 is clamped to the first stage position.
      drawRegion( graphics, panelImage2, Layout.markerRects[1][0], Layout.markerRects[1][1], Layout.markerRects[1][2], Layout.markerRects[1][3], Layout.stagePositions[bestTime - 1 < 0 ? 0 : bestTime - 1][0] - ( Layout.markerRects[1][2] >> 1 ) + scrollX, Layout.stagePositions[bestTime - 1 < 0 ? 0 : bestTime - 1][1] - ( Layout.markerRects[1][3] >> 1 ) );

      if( blinkOn )
      {
         drawRegion( graphics, panelImage2, Layout.markerRects[3][0], Layout.markerRects[3][1], Layout.markerRects[3][2], Layout.markerRects[3][3], Layout.stagePositions[bestTime - 1 < 0 ? 0 : bestTime - 1][0] - ( Layout.markerRects[1][2] >> 1 ) + 9 + scrollX, Layout.stagePositions[bestTime - 1 < 0 ? 0 : bestTime - 1][1] - ( Layout.markerRects[1][3] >> 1 ) + 4 );
      }

         if( bestTime < Layout.stagePositions.length && bestTime != 0 )
    {
      // frameCounter dots walk from the previous stage toward this one, each 1/frameLimit further
      // along. From x 100 to x 150 with frameLimit 5, the dots fall at 110, 120, and so on.
      int x   = Layout.stagePositions[bestTime - 1][0] - Layout.stagePositions[bestTime][0];
      int y   = Layout.stagePositions[bestTime - 1][1] - Layout.stagePositions[bestTime][1];

      int times   = 0;
      while( times < frameCounter )
      {
        drawRegion(
                    graphics, panelImage2,
                     Layout.markerRects[2][0], Layout.markerRects[2][1], Layout.markerRects[2][2], Layout.markerRects[2][3],
                  Layout.stagePositions[bestTime - 1][0] + -x * ( times + 1 ) / frameLimit - ( Layout.markerRects[2][2] >> 1 ) + scrollX, Layout.stagePositions[bestTime - 1][1] + -y * ( times + 1 ) / frameLimit - ( Layout.markerRects[2][3] >> 1 )
                     );

        times++;
      }
    }

      // locks needs at least one entry per stage from bestTime onward. Each entry raises that
      // stage's sprite.
      for( int i = bestTime; i < Layout.stagePositions.length; i++ )
   {
        drawRegion(
                graphics, cornerLeftImage,
                 Layout.mapSpriteRects[1][0], Layout.mapSpriteRects[1][1], Layout.mapSpriteRects[1][2], Layout.mapSpriteRects[1][3],
                  Layout.stagePositions[i][0] - Layout.mapSpriteRects[1][2] / 2 + scrollX, Layout.stagePositions[i][1] - 30 - locks[i - bestTime]
                  );
   }

      drawRegion( graphics, panelImage2, Layout.markerRects[0][0], Layout.markerRects[0][1], Layout.markerRects[0][2], Layout.markerRects[0][3], Layout.stagePositions[curStage][0] - ( Layout.markerRects[0][2] >> 1 ) - offsetX + scrollX, Layout.stagePositions[curStage][1] - 10 - offsetZ - Layout.markerRects[0][3] - offsetY );

      drawRegion( graphics, cornerLeftImage, Layout.mapSpriteRects[0][0], Layout.mapSpriteRects[0][1], Layout.mapSpriteRects[0][2], Layout.mapSpriteRects[0][3], 0, 0 );

      // The stage number is curStage + 1. The ones digit is drawn at x 58, and the tens digit at x
      // 49 only from 10 up; digit d uses sprite rect 2 + d. Stage 12 uses rects 4 and 3.
      drawRegion( graphics, cornerLeftImage, Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][0], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][1], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][2], Layout.mapSpriteRects[2 + ( curStage + 1 ) % 10][3], 58, 6 );
      if( ( curStage + 1 ) / 10 > 0 )
    {
        drawRegion( graphics, cornerLeftImage, Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][0], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][1], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][2], Layout.mapSpriteRects[2 + ( curStage + 1 ) / 10][3], 49, 6 );
    }
   }


}
