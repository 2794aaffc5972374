/*
 * Runs a timed pairs game on a 5 by 5 board laid over a photo, with all state held in static
 * fields shared by every method. initGame loads sprites and sounds, counts the photo resources and
 * computes the board layout, and must run before startLevel, which deals the tiles and enters the
 * opening states. An outer loop then calls update once per tick to read MainCanvas.keyMask and
 * advance the timer, tiles, messages, particles and reshuffles, and calls paint to draw the
 * current gameState. setState runs exit actions for the old state and entry actions for the new
 * one. The states chain through screen wipes, tile animations, a pause menu, play and an end
 * sequence that turns leftover time into score.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {
   public static int anim_get_teed;
   public static int anim_countdown;
   public static int anim_explode;
   public static int anim_intro;
   public static int anim_outtro;
   public static int anim_win;
   public static int anim_fail;
   public static int anim_flash_;
   public static int anim_flash_panic;
   public static int anim_flash_discover;
   public static int anim_score;
   public static int lastLevel;
   private static Sprite iCONS_SPRITE;
   private static Sprite aRROWS_SPRITE;
   private static Sprite sTARS_SPRITE;
   private static Sprite cURSOR_SPRITE;
   private static Sprite tITLE_SPRITE;
   private static Sprite bAR_SPRITE;
   /**
    * Index 0 draws tiles that are appearing or disappearing and index 1 every other tile; initGame
    * makes both entries the same sheet.
    */
   private static Sprite[] lEVELS_SPRITE = new Sprite[2];
   private static Sprite pHOTO_SPRITE;
   private static SoundPlayer cOUNTDOWN_SOUND;
   private static SoundPlayer eXPLODE_SOUND;
   private static SoundPlayer tURN_SOUND;
   private static SoundPlayer sUCCESS_SOUND;
   private static SoundPlayer fAILED_SOUND;
   private static SoundPlayer tIME_SOUND;
   /**
    * Number of consecutively numbered photo resources starting at "/photo1.s2"; startLevel picks
    * level % photoCount, so at least one must exist.
    */
   private static int photoCount;
   /**
    * True until the first startLevel call; it selects the wipe-in state 0 instead of state 1, and
    * a full time bar instead of an empty one.
    */
   private static boolean firstLevel;
   /**
    * Set to GameEngine.backBuffer; in states 0 and 8 paint draws the scene into it and
    * paintTransition copies it to the screen strip by strip; every use checks it for null.
    */
   private static Image previewBuf;
   /**
    * Whether any key bit was set at the end of the previous update; cursor, turn and menu keys act
    * only while it is false, so a held key acts once.
    */
   private static boolean keysHeld;
   /**
    * Values used here: 0 wipe in, 1 tiles appear, 3 photo reveal finishes, 7 menu, 5 play, 6 short
    * wait before a pair is judged, 11 end sequence, 4 photo hides, 2 tiles vanish, 8 wipe out, 9
    * black screen, 10 during setup, 12 after state 4 when the level was won.
    */
   public static int gameState;
   /**
    * Updates left in state 6 before checkSelection runs; set to 4 when a second tile finishes
    * opening.
    */
   private static int checkDelay;
   /**
    * Shared progress counter for the photo strip reveal, the screen wipes and the menu band
    * height; its direction and limit depend on gameState.
    */
   private static int transitionValue;
   /**
    * Value at which a reveal or wipe is complete, computed from a size as size * 5 / 3 / 12 + 12,
    * the same per-strip delay used when strips are drawn.
    */
   private static int transitionEnd;
   /**
    * Absolute System.currentTimeMillis value at which the level runs out; while the menu or end
    * sequence shows, it is re-anchored each update so the remaining time stays frozen.
    */
   public static long timeEnd;
   private static long now;
   /**
    * The level number cast to a byte; it sets the reshuffle interval.
    */
   private static byte difficulty;
   /**
    * Milliseconds per level: 160000 minus 17000 per level, passed through GameEngine.max with
    * 60000; also the cap for time bonuses and the full width of the time bar.
    */
   private static int level_time;
   /**
    * Drawn width of the time bar in pixels; it moves towards the width of the remaining time by at
    * most 4 pixels per update.
    */
   private static int timeBarWidth;
   public static int score;
   /**
    * Entry in HighScoreScreen.highScores that the score is compared with; starts at the last entry
    * and moves up as the score reaches entries.
    */
   private static int highScoreIndex;
   private static int y_bar;
   /**
    * Updates since the last time warning; below 24 it plays the countdown sound at 0 and 12 and
    * flashes the time bar.
    */
   private static int countdownTick;
   /**
    * Bar width at which the last warning fired; nextWarning is the width at which the next one
    * fires.
    */
   private static int lastWarning;
   private static int nextWarning;
   // horizontal clip offset and clip width of the icon for each flip frame
   private static final byte[] iconClipX = {0, 0, 0, 0, 11, 6, 0};
   /**
    * Indexed by the tile frame 0 to 6; the zero widths keep the icon hidden for frames 0 to 3.
    */
   private static final byte[] iconClipWidth = {0, 0, 0, 0, 13, 23, 30};
   /**
    * Per-cell state: 0 face down, 1 face up, 2 removed, 3 appearing, 4 disappearing, 5 turning up,
    * 6 turning back down.
    */
   private static byte[] tILE_STATE;
   /**
    * Per-cell picture: 0 to 11 each sit on two cells and 12 on a single special cell; 99 marks a
    * free cell while startLevel deals.
    */
   private static byte[] tILE_VALUE;
   /**
    * Screen position of the top-left cell; cell (col, row) is drawn at x_level + col * size_icon
    * and y_level + row * size_icon, plus tileInset.
    */
   private static int x_level;
   private static int y_level;
   /**
    * Half of how much wider the icon sheet is than the square sheet; added to every cell position.
    */
   private static int tileInset;
   /**
    * Margin used for the board's left edge and for the gap below it.
    */
   private static int x_border;
   /**
    * Cell pitch in pixels, a fifth of the screen width.
    */
   private static int size_icon;
   /**
    * Per-cell animation counter in 10-bit fixed point: the drawn frame is the value shifted right
    * by 10, and each update moves it by 1706.
    */
   private static int[] tILE_ANIM;
   /**
    * Per-cell pixel offset from the wobble and the reshuffle move, recomputed in updateTiles and
    * added when tiles are drawn and particles spawned.
    */
   private static int[] tileOffsetX;
   private static int[] tileOffsetY;
   /**
    * Wobble phase and amplitude per cell and axis; each update the amplitude drops by 192 and the
    * phase grows by 768 until the amplitude reaches 0.
    */
   private static int[] wobblePhaseX;
   private static int[] wobblePhaseY;
   private static int[] wobbleAmountX;
   private static int[] wobbleAmountY;
   /**
    * Tiles turned since the last checkSelection; no more can be turned once it reaches 2.
    */
   private static int turnedCount;
   /**
    * 0 until the special tile has been uncovered once; then it counts up every update and drives
    * the special tile's glint.
    */
   private static int specialTileTimer;
   private static int cursorCol;
   private static int cursorRow;
   /**
    * Pixel position of the cursor, 4 pixels up and left of the cell at cursorCol and cursorRow.
    */
   private static int cursorX;
   private static int cursorY;
   // 0 = menu opening, 1 = menu closing, 2 = menu selection
   private static byte menuPhase;
   /**
    * Highlighted menu row: 0 returns to play, 1 toggles music, 2 toggles vibration, 3 ends the
    * level as lost.
    */
   private static byte menuSelection;
   /**
    * Angle of the bouncing menu arrows, advanced by 804 per update and wrapped at 6432.
    */
   private static int arrowPhase;
   /**
    * Pixel offset of the menu list; it eases back to 0 after each row change, producing the scroll
    * animation.
    */
   private static int menuScroll;
   /**
    * False until the menu is left the first time; that first menu shows another title, allows no
    * row changes, and leaving it shows labels[31].
    */
   private static boolean levelStarted;
   /**
    * Milliseconds left, captured when the menu or end sequence starts; the end sequence also
    * spends it to add score.
    */
   public static long timeLeft;
   /**
    * -1 no message, 0 sliding in, 2 held and blinking, 1 sliding out, 3 held until a key in the
    * end sequence.
    */
   private static int messagePhase;
   /**
    * Centre x of the message text; messageSlide is the slide distance in phases 0 and 1 and a tick
    * counter in phase 2.
    */
   private static int messageX;
   private static int messageSlide;
   private static int messageWidth;
   private static int secondLineWidth;
   private static String messageText;
   private static String messageSecondLine;
   /**
    * Updates to wait with no message before a random hint appears during play.
    */
   private static int hintDelay;
   /**
    * Mismatches since the last encouragement message.
    */
   private static int missCount;
   /**
    * End sequence step: 0 removes a leftover special tile, 1 plays the result sound, 2 and 3 show
    * the score, 4 converts time to score and waits for a key.
    */
   private static int endPhase;
   /**
    * Positive values delay the time-to-score conversion; negative values count up while the high
    * score text blinks.
    */
   private static int endMessageTimer;
   /**
    * Result of the level, set by checkSelection, by updateTimer on time-out and by the menu's last
    * row.
    */
   private static boolean game_won;
   /**
    * 0 when no particles are alive, otherwise the updates since they spawned plus one.
    */
   private static int particleTime;
   /**
    * Particle positions and velocities in 10-bit fixed point; an x of -9999 marks a dead particle.
    */
   private static int[] particleX;
   private static int[] particleY;
   private static int[] pARTICLE_GO_X;
   private static int[] pARTICLE_GO_Y;
   private static byte[] pARTICLE_ANIM;
   /**
    * Time at which the next reshuffle starts.
    */
   private static long nextReshuffle;
   /**
    * Reshuffle step: -30 to -1 for shaking and a pause, 0 to 20 for the swap move.
    */
   private static int reshuffleTime;
   /**
    * Cells being swapped, -1 while no reshuffle runs; the GO fields hold their current pixel
    * offsets.
    */
   private static int rESHUFFLE_PIECE_A;
   private static int rESHUFFLE_PIECE_B;
   private static int rESHUFFLE_GO_X1;
   private static int rESHUFFLE_GO_Y1;
   private static int rESHUFFLE_GO_X2;
   private static int rESHUFFLE_GO_Y2;

   /**
    * Loads the game resources and lays out the board.
    */
   public static void initGame() {
      // gameState 10 has no update branch, so until startLevel changes it update only runs
      // updateTiles.
      GameEngine.screenMode = 5;
      gameState = 10;
      firstLevel = true;
      GameEngine.setMode(lastLevel);

      try {
         // Each sheet and sound is loaded only while still null, so a later initGame call reuses
         // them; an IOException skips the remaining loads of this block.
         if (iCONS_SPRITE == null) {
            iCONS_SPRITE = StreamUtil.loadSpriteSheet("/icons.s2");
         }

         if (aRROWS_SPRITE == null) {
            aRROWS_SPRITE = StreamUtil.loadSpriteSheet("/ingame_arrows.s2");
         }

         if (sTARS_SPRITE == null) {
            sTARS_SPRITE = StreamUtil.loadSpriteSheet("/ingame_stars.s2");
         }

         if (cURSOR_SPRITE == null) {
            cURSOR_SPRITE = StreamUtil.loadSpriteSheet("/ingame_cursor.s2");
         }

         if (tITLE_SPRITE == null) {
            tITLE_SPRITE = StreamUtil.loadSpriteSheet("/ingame_title.s2");
         }

         if (bAR_SPRITE == null) {
            bAR_SPRITE = StreamUtil.loadSpriteSheet("/ingame_bar.s2");
         }

         if (lEVELS_SPRITE[1] == null) {
            lEVELS_SPRITE[1] = StreamUtil.loadSpriteSheet("/square_icon.s2");
         }

         lEVELS_SPRITE[0] = lEVELS_SPRITE[1];
         if (GameEngine.menuBackground == null) {
            GameEngine.menuBackground = StreamUtil.loadSpriteSheet("/menu_background.s2");
         }

         if (cOUNTDOWN_SOUND == null) {
            // The second argument is 0 for the AMR sounds and 1 for the MIDI sounds.
            cOUNTDOWN_SOUND = StreamUtil.loadArchive("/sound_countdown.amr", 0);
         }

         if (eXPLODE_SOUND == null) {
            eXPLODE_SOUND = StreamUtil.loadArchive("/sound_explode.amr", 0);
         }

         if (tURN_SOUND == null) {
            tURN_SOUND = StreamUtil.loadArchive("/sound_turn.amr", 0);
         }

         if (sUCCESS_SOUND == null) {
            sUCCESS_SOUND = StreamUtil.loadArchive("/sound_success.mid", 1);
         }

         if (fAILED_SOUND == null) {
            fAILED_SOUND = StreamUtil.loadArchive("/sound_failed.mid", 1);
         }

         if (tIME_SOUND == null) {
            tIME_SOUND = StreamUtil.loadArchive("/sound_time.amr", 0);
         }
      } catch (IOException e) {
      }

      MainCanvas.toggleOverlay();

      // count the photo resources that are available
      photoCount = 0;
      String path;
      InputStream photo;
      // Builds "/photoN.s2" for N = photoCount + 1 and opens it through
      // String.class.getResourceAsStream; counting stops at the first missing number, so photo1,
      // photo2 and photo4 give 2. Each found stream is closed again through GameScreen.closeInput.
      while ((photo = (path = new StringBuffer().append("/photo").append(photoCount + 1).append(".s2").toString()).getClass()
            .getResourceAsStream(path)) != null) {
         GameScreen.closeInput(photo);
         ++photoCount;
         MainCanvas.toggleOverlay();
      }
      previewBuf = GameEngine.backBuffer;
      // Every board array has 25 cells in row-major order, index = row * 5 + col.
      tILE_STATE = new byte[25];
      tILE_VALUE = new byte[25];
      tILE_ANIM = new int[25];
      tileOffsetX = new int[25];
      tileOffsetY = new int[25];
      wobblePhaseX = new int[25];
      wobblePhaseY = new int[25];
      wobbleAmountX = new int[25];
      wobbleAmountY = new int[25];
      MainCanvas.toggleOverlay();
      size_icon = MainCanvas.screenWidth / 5;
      particleX = new int[20];
      particleY = new int[20];
      pARTICLE_GO_X = new int[20];
      pARTICLE_GO_Y = new int[20];
      pARTICLE_ANIM = new byte[20];
      MainCanvas.toggleOverlay();
      // x_level centres four cell steps plus one icon horizontally, and y_level puts the board at
      // the bottom with the same margin; a 176 by 208 screen with 30-pixel icons gives size_icon
      // 35, x_level (176 - 140 - 30) / 2 = 3 and y_level 208 - 140 - 30 - 3 = 35.
      tileInset = (iCONS_SPRITE.bounds[2] - lEVELS_SPRITE[1].bounds[2]) / 2;
      x_level = x_border = (MainCanvas.screenWidth - (size_icon << 2) - iCONS_SPRITE.bounds[2]) / 2;
      y_level = MainCanvas.screenHeight - (size_icon << 2) - iCONS_SPRITE.bounds[2] - x_border;
      // Places the bar strip above the board by its own height plus the margin.
      y_bar = y_level + tileInset - bAR_SPRITE.bounds[3] - x_border;
      System.gc();
      score = 0;
      // Comparison starts at the last high score entry; with no entries this is -1 and update's
      // check short-circuits on highScoreCount == 0.
      highScoreIndex = HighScoreScreen.highScoreCount - 1;
   }

   /**
    * Initialize game state
    */
   public static void startLevel(int level) {
      int i;
      gameState = 10;
      difficulty = (byte) level;
      MainCanvas.toggleOverlay();
      GameEngine.setMode(-1);

      // Photos cycle with the level: level 7 with three photos loads "/photo2.s2".
      int photo = level % photoCount;

      try {
         pHOTO_SPRITE = StreamUtil.loadSpriteSheet(new StringBuffer().append("/photo").append(photo + 1).append(".s2").toString());
      } catch (IOException e) {
      }

      // Level 2 asks for 160000 - 34000 = 126000 ms; from level 6 on the base falls below the
      // 60000 given to GameEngine.max.
      level_time = GameEngine.max(160000 - level * 17000, 60000);
      keysHeld = false;
      cursorCol = 0;
      cursorRow = 0;
      cursorX = 0 * size_icon - 4 + x_level;
      cursorY = 0 * size_icon - 4 + y_level;
      turnedCount = 0;
      specialTileTimer = 0;
      hintDelay = 30;
      missCount = 0;
      messagePhase = -1;
      // 24 is already outside the warning window, so nothing beeps or flashes before the first
      // warning width is reached.
      countdownTick = 24;
      // The first warning fires at half the screen width; lastWarning starts at full width so it
      // cannot block that first match.
      lastWarning = MainCanvas.screenWidth;
      nextWarning = MainCanvas.screenWidth / 2;
      endMessageTimer = 0;
      levelStarted = false;
      timeLeft = 0L;
      reshuffleTime = 0;
      rESHUFFLE_PIECE_A = -1;
      rESHUFFLE_PIECE_B = -1;
      // After the first level the bar starts empty and updateTimer grows it towards the remaining
      // time.
      timeBarWidth = firstLevel ? MainCanvas.screenWidth : 0;
      particleTime = 0;

      for (i = 0; i < 20; i++) {
         particleX[i] = -9999;
      }
      for (i = 0; i < 25; ++i) {
         tILE_VALUE[i] = 99;
      }

      // One of six start-delay patterns for the appear animation.
      int pattern = GameEngine.randomInt(6);

      // Values are dealt as nv / 2, so 0 to 11 land on two cells each and the single 12 (nv = 24)
      // is the special tile; state and delay go to cell nv while the value goes to a random free
      // cell.
      for (int nv = 0; nv < 25; ++nv) {
         tILE_STATE[nv] = 3;
         // Find a place on tile map
         int skip = GameEngine.randomInt(25 - nv);
         int slot;
         // Stops on the skip-th free cell counting from 0: with skip 3 on an empty board it passes
         // cells 0, 1 and 2 and stops at 3; skip must be below the 25 - nv free cells for a cell
         // to be found.
         for (slot = 0; tILE_VALUE[slot] != 99 || --skip >= 0; ++slot) {
            ;
         }
         tILE_VALUE[slot] = (byte) (nv / 2);

         wobblePhaseX[nv] = 0;
         wobblePhaseY[nv] = 0;
         wobbleAmountX[nv] = 0;
         wobbleAmountY[nv] = 0;
         // Each pattern gives cell nv a delay of 3 or more frame steps; pattern 5 is a diagonal
         // wave, so cell 7 (row 1, column 2) gets 3 + ((2 + 1) << 1) = 9.
         switch(pattern) {
            case 0:
               tILE_ANIM[nv] = 3 + (nv * 5) % 13 * 3 / 2;
               break;
            case 1:
               tILE_ANIM[nv] = 3 + ((nv * 7) % 19 << 1) / 2;
               break;
            case 2:
               tILE_ANIM[nv] = 3 + (nv * 6) % 17 * 3 / 2;
               break;
            case 3:
               tILE_ANIM[nv] = 3 + (nv * 9) % 17 * 3 / 2;
               break;
            case 4:
               tILE_ANIM[nv] = 3 + ((nv * 11) % 23 << 1) / 2;
               break;
            case 5:
               tILE_ANIM[nv] = 3 + (nv % 5 + nv / 5 << 1);
               break;
            default:
               break;
         }
         // In fixed point cell 7 of pattern 5 starts at 9216, shows once below 3072 after four
         // updates and turns face down after six.
         tILE_ANIM[nv] <<= 10;
         MainCanvas.toggleOverlay();
      }
      // Only the first level opens with the wipe; later levels go straight to the tiles appearing.
      setState(firstLevel ? 0 : 1);
      firstLevel = false;
      GameEngine.screenMode = 6;
      GameEngine.paused = false;
      GameEngine.overlayOn = false;
   }

   /**
    * Starts a message sliding in from the right and postpones the next random hint; text wider
    * than the screen is split at GameEngine.wordBreakIndex, and the character at the break is
    * dropped.
    */
   private static void showMessage(String str) {
      messagePhase = 0;
      messageSlide = MainCanvas.screenWidth;
      // Only the first frame uses this value; updateMessages rebuilds messageX from messageSlide
      // on every later update.
      messageX = MainCanvas.screenWidth << 1;
      hintDelay = GameEngine.randomInt(45) + 30;
      if (GameEngine.font.stringWidth(str) < MainCanvas.screenWidth) {
         messageText = str;
         messageSecondLine = "";
      } else {
         int breakIdx = GameEngine.wordBreakIndex(str);
         messageText = str.substring(0, breakIdx);
         messageSecondLine = str.substring(breakIdx + 1, str.length());
      }
      messageWidth = GameEngine.font.stringWidth(messageText);
      secondLineWidth = GameEngine.font.stringWidth(messageSecondLine);
   }

   /**
    * Runs the actions for leaving gameState, then those for entering newState, and stores newState
    * last, so the temporary gameState set in cases 0 and 8 only affects the paint call made there.
    */
   public static void setState(int newState) {
      int i;
      // leaving the current state
      switch(gameState) {
         case 1:
            // Leaving state 1 starts the level clock.
            timeEnd = System.currentTimeMillis() + level_time;
            // Difficulty 0 or 1 waits twice level_time between reshuffles; from 2 on the wait is
            // level_time / difficulty, so 92000 ms at difficulty 4 gives 23000 ms.
            nextReshuffle = System.currentTimeMillis() + (difficulty < 2 ? level_time << 1 : level_time / (difficulty - 2 + 2));
            break;
         case 7:
            System.gc();
            // The first exit from the menu shows the level's start message.
            if (!levelStarted) {
               showMessage(GameEngine.labels[31]);
            }
            levelStarted = true;
            break;
         default:
            break;
      }
      // entering the new state
      switch(newState) {
         case 0:
            gameState = 1;
            // Renders the scene as it looks in state 1 into the buffer; transitionValue starts
            // equal to transitionEnd so the wipe begins almost fully covered.
            if (previewBuf != null) {
               paint(previewBuf.getGraphics());
            }
            transitionValue = transitionEnd = MainCanvas.screenHeight * 5 / 3 / 12 + 12;
            break;
         case 1:
            // Starting at -16 holds the photo reveal back for eight updates of +2.
            transitionValue = -16;
            transitionEnd = pHOTO_SPRITE.bounds[2] * 5 / 3 / 12 + 12;
            break;
         case 2:
            for (i = 0; i < 25; i++) {
               // Every tile still on the board restarts its animation and disappears; removed
               // tiles stay removed.
               if (tILE_STATE[i] != 2) {
                  tILE_STATE[i] = 4;
               }
               tILE_ANIM[i] = 0;
            }
            break;
         case 4:
            // Runs the photo reveal backwards from where it stopped.
            transitionValue = transitionEnd;
            transitionEnd = pHOTO_SPRITE.bounds[2] * 5 / 3 / 12 + 12;
            break;
         case 7:
            // Freezes the remaining time; update re-anchors timeEnd to it every tick while the
            // menu is open.
            timeLeft = timeEnd - System.currentTimeMillis();
            if (previewBuf != null) {
               paint(previewBuf.getGraphics());
            }
            menuPhase = 0;
            menuSelection = 0;
            // Starting 24 pixels off lets the list slide in by one row.
            menuScroll = 24;
            transitionValue = 0;
            arrowPhase = 0;
            tURN_SOUND.play(false, (byte) 3);
            break;
         case 8:
            // Same temporary-state render as case 0; update then counts transitionValue up to
            // transitionEnd, covering the scene strip by strip.
            gameState = 5;
            if (previewBuf != null) {
               paint(previewBuf.getGraphics());
            }
            transitionValue = 0;
            transitionEnd = MainCanvas.screenHeight * 5 / 3 / 12 + 12;
            break;
         case 11:
            timeLeft = timeEnd - System.currentTimeMillis();
            // Waits 16 updates before time turns into score; step 0 runs only after a win with the
            // special tile still on the board.
            endMessageTimer = 16;
            endPhase = game_won && findHintTile() != -1 ? 0 : 1;
            break;
         default:
            break;
      }
      gameState = newState;
   }

   public static void update() {
      now = System.currentTimeMillis();
      switch(gameState) {
         case 0:
            // Without a buffer the wipe is skipped.
            if ((transitionValue -= 2) <= 0 || previewBuf == null) {
               setState(1);
            }
            return;
         case 1:
            // Only the reveal advances here; updateTiles moves on to state 3 once every tile has
            // appeared.
            transitionValue += 2;
            break;
         case 3:
            if ((transitionValue += 2) > transitionEnd) {
               setState(7);
            }
            break;
         case 4:
            if ((transitionValue -= 2) <= 0) {
               // A won level ends in state 12; otherwise the tiles vanish through state 2.
               setState(game_won ? 12 : 2);
            }
            break;
         case 6:
            // setState(5) runs before checkSelection, so the setState(11) a winning pair makes
            // inside it is not overwritten.
            if (--checkDelay <= 0) {
               setState(5);
               checkSelection();
            }
            // falls through to the normal play state
         case 5:
            updateTimer();
            // Moves wrap around the board, (col + 5 - 1) % 5 turns column 0 into 4, and several
            // direction bits in one update all apply.
            if (!keysHeld) {
               int prevCol = cursorCol;
               int prevRow = cursorRow;
               boolean moved = false;
               if ((MainCanvas.keyMask & 4) != 0) {
                  cursorCol = (cursorCol + 5 - 1) % 5;
                  moved = true;
               }
               if ((MainCanvas.keyMask & 0x20) != 0) {
                  cursorCol = (cursorCol + 5 + 1) % 5;
                  moved = true;
               }
               if ((MainCanvas.keyMask & 2) != 0) {
                  cursorRow = (cursorRow + 5 - 1) % 5;
                  moved = true;
               }
               if ((MainCanvas.keyMask & 0x40) != 0) {
                  cursorRow = (cursorRow + 5 + 1) % 5;
                  moved = true;
               }
               if (moved) {
                  // let the tile the cursor left wobble in the moving direction
                  int prevIdx = prevRow * 5 + prevCol;
                  // The direction is old minus new position limited to -1..1, so a step left gives
                  // +1 and wrapping from column 0 to 4 gives -1. The moved axis gets amplitude
                  // 4096 and the other 2048 with phase 0; the phase starts at 3216, half of the
                  // 6432 arrowPhase wrap, times the direction.
                  int dirX = GameEngine.min(GameEngine.max(prevCol - cursorCol, -1), 1);
                  int dirY = GameEngine.min(GameEngine.max(prevRow - cursorRow, -1), 1);
                  wobblePhaseX[prevIdx] = dirX * 3216;
                  wobbleAmountX[prevIdx] = 4096 * (GameEngine.abs(dirX) + 1) / 2;
                  wobblePhaseY[prevIdx] = dirY * 3216;
                  wobbleAmountY[prevIdx] = 4096 * (GameEngine.abs(dirY) + 1) / 2;
                  cursorX = cursorCol * size_icon - 4 + x_level;
                  cursorY = cursorRow * size_icon - 4 + y_level;
               }
               if ((MainCanvas.keyMask & 0x100) != 0) {
                  int idx = cursorRow * 5 + cursorCol;
                  // A tile turns only when face down, fewer than two are turned and it is not
                  // moving in a reshuffle; while the picked pair only shakes (reshuffleTime below
                  // 0) they can still be turned.
                  if (tILE_STATE[idx] == 0 && turnedCount < 2
                        && (rESHUFFLE_PIECE_A != idx && rESHUFFLE_PIECE_B != idx || reshuffleTime < 0)) {
                     tILE_STATE[idx] = 5;
                     ++turnedCount;
                     tILE_ANIM[idx] = 0;
                     tURN_SOUND.play(false, (byte) 3);
                  }
               }
            }
            updateParticles();
            updateMessages();
            updateReshuffle();
            // Opens the menu only in state 5, not during the state 6 wait, and without the
            // keysHeld check.
            if ((MainCanvas.keyMask & 0x400) != 0 && gameState == 5) {
               setState(7);
            }
            break;
         case 7:
            updateTimer();
            // Re-anchoring timeEnd to now keeps the clock frozen while the menu is open.
            timeEnd = now + timeLeft;
            switch(menuPhase) {
               case 0:
                  // The band opens by 4 pixels per update up to 12, taking three updates.
                  if ((transitionValue += 4) > 12) {
                     transitionValue = 12;
                     menuPhase = 2;
                  }
                  break;
               case 1:
                  if ((transitionValue -= 4) <= 0) {
                     // Only rows 0 and 3 reach closing: row 0 resumes play, row 3 ends the level
                     // as lost through state 4.
                     setState(menuSelection == 0 ? 5 : 4);
                     if (menuSelection != 0) {
                        game_won = false;
                     }
                  }
                  break;
               case 2:
                  if ((arrowPhase += 804) >= 6432) {
                     arrowPhase -= 6432;
                  }
                  if (menuScroll > 0) {
                     // Eases towards 0 by a third of the offset, at least 1 and at most 6 per
                     // update: 24 becomes 18, 12, 8, 6, 4, 3, 2, 1, 0.
                     if ((menuScroll -= GameEngine.max(GameEngine.min(menuScroll / 3, 6), 1)) < 0) {
                        menuScroll = 0;
                     }
                  } else if (menuScroll < 0 && (menuScroll += GameEngine.max(GameEngine.min(-menuScroll / 3, 6), 1)) > 0) {
                     menuScroll = 0;
                  }

                  if (!keysHeld) {
                     if ((MainCanvas.keyMask & 0x100) != 0 || (MainCanvas.keyMask & 0x200) != 0) {
                        // Rows 1 and 2 toggle a setting and keep the menu open; rows 0 and 3 start
                        // closing it.
                        if (menuSelection == 1) {
                           GameEngine.musicOn = !GameEngine.musicOn;
                        } else if (menuSelection == 2) {
                           GameEngine.vibrationOn = !GameEngine.vibrationOn;
                           MainCanvas.vibrate(500);
                        } else {
                           menuPhase = 1;
                        }
                        tURN_SOUND.play(false, (byte) 3);
                     }

                     if ((MainCanvas.keyMask & 0x400) != 0) {
                        menuPhase = 1;
                        menuSelection = 0;
                        tURN_SOUND.play(false, (byte) 3);
                     }

                     // Rows can change only once the level has started; the scroll offset moves
                     // one 24-pixel row the other way so the list slides into place.
                     if (levelStarted) {
                        if ((MainCanvas.keyMask & 2) != 0 && menuSelection > 0) {
                           --menuSelection;
                           menuScroll -= 24;
                        }

                        if ((MainCanvas.keyMask & 0x40) != 0 && menuSelection < 3) {
                           ++menuSelection;
                           menuScroll += 24;
                        }
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         case 8:
            // Once the wipe has covered everything the screen goes black in state 9.
            if ((transitionValue += 2) > transitionEnd || previewBuf == null) {
               setState(9);
            }
            return;
         case 11:
            updateTimer();
            updateParticles();
            updateMessages();
            // Keeps the clock frozen during the end sequence.
            timeEnd = now + timeLeft;
            switch(endPhase) {
               case 0:
                  // Each step waits until no message is showing and no particles are alive.
                  if (messagePhase == -1 && particleTime == 0) {
                     int tile = findHintTile();
                     if (tile == -1) {
                        endPhase = 1;
                     } else {
                        int px = tile % 5 * size_icon + x_level + tileInset + tileOffsetX[tile];
                        int py = tile / 5 * size_icon + y_level + tileInset + tileOffsetY[tile];
                        tILE_STATE[tile] = 2;
                        spawnParticles(px, py, px, py);
                        eXPLODE_SOUND.play(false, (byte) 4);
                        MainCanvas.vibrate(500);
                        // Removing the leftover special tile adds 80000 ms, capped at a full
                        // level_time, which then converts to score.
                        if ((timeEnd += 80000L) > now + level_time) {
                           timeEnd = now + level_time;
                        }

                        timeLeft = timeEnd - now;
                        showMessage(GameEngine.labels[35]);
                     }
                  }
                  break;
               case 1:
                  if (messagePhase == -1 && particleTime == 0) {
                     if (game_won) {
                        sUCCESS_SOUND.play(false, (byte) 5);
                     } else {
                        fAILED_SOUND.play(false, (byte) 5);
                     }
                     if (!game_won) {
                        showMessage(GameEngine.labels[30]);
                     }
                     endPhase = game_won ? 3 : 2;
                  }
                  break;
               case 2:
               case 3:
                  if (messagePhase == -1 && particleTime == 0) {
                     showMessage(new StringBuffer().append(GameEngine.labels[28]).append(": ").append(score).toString());
                     endPhase = 4;
                     endMessageTimer = 16;
                  }
                  break;
               default:
                  // Turns the score message's timed hold into an indefinite hold; while it still
                  // slides this step waits, and once it has slid out the level moves to state 4.
                  if (messagePhase == 2) {
                     messagePhase = 3;
                  } else if (messagePhase != 3) {
                     if (messagePhase == -1) {
                        setState(4);
                     }
                     break;
                  }

                  if (endMessageTimer > 0) {
                     --endMessageTimer;
                     break;
                  }

                  // convert the remaining time into score
                  if (timeLeft > 0L && game_won) {
                     int step = 1250;
                     if (timeLeft - 1250 < 0L) {
                        step = (int) timeLeft;
                     }

                     score += step / 20;
                     timeBarWidth = (int) (timeLeft -= (long) step) * MainCanvas.screenWidth / level_time;
                     messageText = new StringBuffer().append(GameEngine.labels[28]).append(": ").append(score).toString();
                     // When time is used up and the score reaches the compared entry,
                     // highScoreIndex climbs past every entry the score equals or beats, stopping
                     // at 0, and labels[29] blinks for 20 updates.
                     if (timeLeft <= 0L && (HighScoreScreen.highScoreCount == 0 || score >= HighScoreScreen.highScores[highScoreIndex])) {
                        while (highScoreIndex > 0 && score >= HighScoreScreen.highScores[highScoreIndex]) {
                           --highScoreIndex;
                        }

                        messageText = GameEngine.labels[29];
                        endMessageTimer = -20;
                     }

                     messageWidth = GameEngine.font.stringWidth(messageText);
                     break;
                  }

                  // When the count from -20 reaches 0 the score text returns.
                  if (endMessageTimer < 0 && ++endMessageTimer == 0) {
                     messageText = new StringBuffer().append(GameEngine.labels[28]).append(": ").append(score).toString();
                     messageWidth = GameEngine.font.stringWidth(messageText);
                  }

                  if ((MainCanvas.keyMask & 0x100) == 0 && (MainCanvas.keyMask & 0x200) == 0) {
                     break;
                  }
                  // Either select key starts the slide out, which leads to state 4 above.
                  messagePhase = 1;
                  break;
            }
            break;
         default:
            break;
      }
      // Cases 0 and 8 return earlier, so tiles and keysHeld are not updated during the wipes.
      updateTiles();
      keysHeld = MainCanvas.keyMask != 0;
   }

   private static void updateTimer() {
      // Remaining time as a bar width: 80000 ms of 160000 on a 176-pixel screen gives 88.
      int w_dest = (int) ((timeEnd - now) * MainCanvas.screenWidth / level_time);
      if (w_dest < timeBarWidth && (timeBarWidth -= 4) < w_dest) {
         timeBarWidth = w_dest;
      }

      if (w_dest > timeBarWidth && (timeBarWidth += 4) > w_dest) {
         timeBarWidth = w_dest;
      }

      ++countdownTick;
      // Fires only on an update where w_dest equals nextWarning exactly; above 24 pixels the next
      // threshold is three quarters of the current one, then every pixel: 88, 66, 49, 36, 27, 20,
      // 19, 18 and so on.
      if (nextWarning == w_dest && lastWarning != w_dest) {
         countdownTick = 0;
         lastWarning = nextWarning;
         nextWarning = w_dest > 24 ? nextWarning * 3 / 4 : nextWarning - 1;
      }

      // Two beeps, at ticks 0 and 12, and only during play.
      if (countdownTick < 24 && countdownTick % 12 == 0 && gameState == 5) {
         cOUNTDOWN_SOUND.play(false, (byte) 2);
      }

      // Running out loses the level; the state check keeps this from repeating during the end
      // sequence.
      if (w_dest <= 0 && gameState != 11) {
         game_won = false;
         setState(11);
      }
   }

   private static void updateMessages() {
      int i;
      switch(messagePhase) {
         case -1:
            if (gameState == 5) {
               if (hintDelay > 0) {
                  --hintDelay;
               } else {
                  int pieces = 0;

                  for (i = 0; i < 25; ++i) {
                     pieces += tILE_STATE[i] == 2 ? 0 : 1;
                  }

                  // ratio is the bar fill in 64ths. Three more choices are added when over 16
                  // tiles remain with under half the bar and three more when over 8 remain with
                  // under a quarter; choices 4 to 6 give labels[21] and 7 to 9 labels[20], so
                  // labels[20] needs both conditions.
                  int ratio = (timeBarWidth << 6) / MainCanvas.screenWidth;
                  int choices = 4;
                  if (pieces > 16 && ratio < 32) {
                     choices += 3;
                  }

                  if (pieces > 8 && ratio < 16) {
                     choices += 3;
                  }

                  i = GameEngine.randomInt(choices);
                  int msg = 23;
                  switch(i) {
                     case 1:
                        msg = 24;
                        break;
                     case 2:
                        msg = 25;
                        break;
                     case 3:
                        msg = 22;
                        break;
                     case 4:
                     case 5:
                     case 6:
                        msg = 21;
                        break;
                     case 7:
                     case 8:
                     case 9:
                        msg = 20;
                        break;
                     default:
                        break;
                  }

                  showMessage(GameEngine.labels[msg]);
               }
            }
            break;
         default:
            // Every phase rebuilds the position from the screen centre.
            messageX = MainCanvas.screenWidth / 2;
            switch(messagePhase) {
               case 0:
                  // The step equals the distance already travelled, at least 1 and at most 32, so
                  // with width 176 messageSlide goes 175, 174, 172, 168, 160, 144, 112, 80, 48, 16
                  // and then 0, where the text is centred.
                  messageSlide -= GameEngine.min(GameEngine.max(MainCanvas.screenWidth - messageSlide, 1), 32);
                  if (messageSlide <= 0) {
                     messageSlide = 0;
                     messagePhase = 2;
                     break;
                  }

                  messageX += messageSlide;
                  break;
               case 1:
                  // The step grows with messageSlide itself, 1, 2, 4, 8 and then 32 per update,
                  // until it passes the screen width and the message ends.
                  messageSlide += GameEngine.min(GameEngine.max(messageSlide, 1), 32);
                  if (messageSlide > MainCanvas.screenWidth) {
                     messagePhase = -1;
                  }

                  messageX -= messageSlide;
                  break;
               case 2:
                  // Holds for 11 updates before sliding out; paint blinks the text by messageSlide
                  // % 6.
                  if (++messageSlide > 10) {
                     messageSlide = 0;
                     messagePhase = 1;
                  }
                  break;
               default:
                  break;
            }
      }
   }

   /**
    * Returns the special tile's cell while it is on the board, otherwise -1.
    */
   private static int findHintTile() {
      for (int i = 0; i < 25; ++i) {
         if (tILE_STATE[i] != 2 && tILE_VALUE[i] == 12) {
            return i;
         }
      }

      return -1;
   }

   private static void checkSelection() {
      int first = -1;
      int second = -1;
      // Collects tiles face up or still turning up; with more than two, the last one found becomes
      // second.
      for (int i = 0; i < 25; i++) {
         if (tILE_STATE[i] == 1 || tILE_STATE[i] == 5) {
            if (first == -1) {
               first = i;
            } else {
               second = i;
            }
         }
      }

      turnedCount = 0;
      int firstX = first % 5 * size_icon + x_level + tileInset + tileOffsetX[first];
      int firstY = first / 5 * size_icon + y_level + tileInset + tileOffsetY[first];
      // Without a second tile these use index -1 and no offset; they are read only when a second
      // tile exists.
      int secondX = second % 5 * size_icon + x_level + tileInset + (second != -1 ? tileOffsetX[second] : 0);
      int secondY = second / 5 * size_icon + y_level + tileInset + (second != -1 ? tileOffsetY[second] : 0);
      // A normal pair: neither tile is the special one.
      if (tILE_VALUE[first] != 12 && second != -1 && tILE_VALUE[second] != 12) {
         if (tILE_VALUE[first] == tILE_VALUE[second]) {
            tILE_STATE[first] = 2;
            tILE_STATE[second] = 2;
            spawnParticles(firstX, firstY, secondX, secondY);
            eXPLODE_SOUND.play(false, (byte) 4);
            MainCanvas.vibrate(500);
            // Counted after the removal; the special tile is not matched in pairs, so one or no
            // tile left means every pair is found.
            int pieces = 0;
            for (int j = 0; j < 25; ++j) {
               pieces += tILE_STATE[j] != 2 ? 1 : 0;
            }
            // A remaining pair gets praise half the time, otherwise the hint timer restarts.
            if (GameEngine.randomInt(2) == 0 && pieces > 1) {
               int msg = GameEngine.randomInt(3);
               showMessage(GameEngine.labels[msg == 0 ? 32 : (msg == 1 ? 33 : 34)]);
            } else {
               hintDelay = GameEngine.randomInt(45) + 30;
            }
            if (pieces <= 1) {
               game_won = true;
               setState(11);
               return;
            }
         } else {
            tILE_STATE[first] = 6;
            tILE_STATE[second] = 6;
            tURN_SOUND.play(false, (byte) 3);
            // The post-increment fires this on the sixth miss since the last reset while no
            // message shows; if one is showing, the count keeps growing and fires on the next miss
            // with the screen free.
            if (missCount++ > 4 && messagePhase == -1) {
               int msg = GameEngine.randomInt(3);
               showMessage(GameEngine.labels[msg == 0 ? 23 : (msg == 1 ? 24 : 25)]);
               missCount = 0;
            }
         }
         return;
      }

      // the special tile was uncovered: the first time it is hidden again
      if (specialTileTimer == 0) {
         // Starting specialTileTimer also starts the glint on the face-down special tile and
         // switches its reveal message from labels[18] to labels[19].
         specialTileTimer = 1;
         if (first != -1) {
            tILE_STATE[first] = 6;
         }
         if (second != -1) {
            tILE_STATE[second] = 6;
         }
         tIME_SOUND.play(false, (byte) 4);
         return;
      }

      // Each later find adds 40000 ms, capped at a full level_time.
      if ((timeEnd += 40000L) > now + level_time) {
         timeEnd = now + level_time;
      }

      // In this branch a second tile next to a non-special first tile must be the special one; the
      // special tile is removed and the other turns back.
      boolean secondIsSpecial = second != -1 && tILE_VALUE[first] != 12;
      if (second == -1) {
         tILE_STATE[first] = 2;
      } else {
         tILE_STATE[first] = secondIsSpecial ? (byte) 6 : (byte) 2;
         tILE_STATE[second] = secondIsSpecial ? (byte) 2 : (byte) 6;
      }

      if (!secondIsSpecial) {
         spawnParticles(firstX, firstY, firstX, firstY);
      } else {
         spawnParticles(secondX, secondY, secondX, secondY);
      }
      eXPLODE_SOUND.play(false, (byte) 4);
      MainCanvas.vibrate(500);
   }

   private static void updateReshuffle() {
      // Starts only when no reshuffle runs, the time has come and the end sequence has not begun.
      if (rESHUFFLE_PIECE_A == -1 && now > nextReshuffle && gameState != 11) {
         nextReshuffle = now + (difficulty < 2 ? level_time << 1 : level_time / (difficulty - 2 + 2));
         reshuffleTime = -30;
         MainCanvas.vibrate(500);
         int remaining = 0;
         for (int i = 0; i < 25; ++i) {
            remaining += tILE_STATE[i] != 2 ? 1 : 0;
         }

         // pick two different tiles among the remaining ones
         int pickA;
         int pickB;
         // Draws the second ordinal again until it differs from the first.
         for (pickB = pickA = GameEngine.randomInt(remaining); pickB == pickA; pickB = GameEngine.randomInt(remaining)) {
            ;
         }

         rESHUFFLE_PIECE_A = 0;
         // Walks the cells counting those not removed; the post-increment leaves the index one
         // past, undone by the decrement. With cell 0 removed and ordinal 1, cells 1 and 2 are
         // counted and the result is 2.
         while (pickA >= 0) {
            if (tILE_STATE[rESHUFFLE_PIECE_A++] != 2) {
               --pickA;
            }
         }
         --rESHUFFLE_PIECE_A;

         rESHUFFLE_PIECE_B = 0;
         while (pickB >= 0) {
            if (tILE_STATE[rESHUFFLE_PIECE_B++] != 2) {
               --pickB;
            }
         }
         --rESHUFFLE_PIECE_B;

         rESHUFFLE_GO_X1 = 0;
         rESHUFFLE_GO_Y1 = 0;
         rESHUFFLE_GO_X2 = 0;
         rESHUFFLE_GO_Y2 = 0;
         if (rESHUFFLE_PIECE_A == -1 || rESHUFFLE_PIECE_B == -1 || rESHUFFLE_PIECE_A == rESHUFFLE_PIECE_B) {
            rESHUFFLE_PIECE_A = -1;
            rESHUFFLE_PIECE_B = -1;
         }
      }

      if (rESHUFFLE_PIECE_A == -1) {
         return;
      }

      // Steps -29 to -11 shake both tiles by GameEngine.randomInt(3) - 1 pixels per axis; at -10
      // the offsets return to 0 and stay there until step 0.
      if (++reshuffleTime < 0) {
         // shake both pieces before they swap
         if (reshuffleTime < -10) {
            rESHUFFLE_GO_X1 = GameEngine.randomInt(3) - 1;
            rESHUFFLE_GO_Y1 = GameEngine.randomInt(3) - 1;
            rESHUFFLE_GO_X2 = GameEngine.randomInt(3) - 1;
            rESHUFFLE_GO_Y2 = GameEngine.randomInt(3) - 1;
            return;
         }
         if (reshuffleTime == -10) {
            rESHUFFLE_GO_X1 = 0;
            rESHUFFLE_GO_Y1 = 0;
            rESHUFFLE_GO_X2 = 0;
            rESHUFFLE_GO_Y2 = 0;
            return;
         }
      } else {
         // Tile A moves towards B's cell by (B - A) * progress >> 10 and B by the opposite amount,
         // with progress = 512 - cos / 2 and the angle rising from 0 at step 0 to 3216 at step 19.
         int ax = rESHUFFLE_PIECE_A % 5 * size_icon;
         int ay = rESHUFFLE_PIECE_A / 5 * size_icon;
         int bx = rESHUFFLE_PIECE_B % 5 * size_icon;
         int by = rESHUFFLE_PIECE_B / 5 * size_icon;
         int progress = 512 - GameEngine.cos(reshuffleTime * 3216 / 19) / 2;
         rESHUFFLE_GO_X1 = (bx - ax) * progress >> 10;
         rESHUFFLE_GO_Y1 = (by - ay) * progress >> 10;
         rESHUFFLE_GO_X2 = -rESHUFFLE_GO_X1;
         rESHUFFLE_GO_Y2 = -rESHUFFLE_GO_Y1;
         // The sine term adds an offset perpendicular to the line between the cells, opposite for
         // the two tiles, so they pass each other instead of overlapping.
         int arc = GameEngine.sin(reshuffleTime * 3216 / 19);
         int arcX = (ay - by) * arc / 8 >> 10;
         int arcY = (bx - ax) * arc / 8 >> 10;
         rESHUFFLE_GO_X1 += arcX;
         rESHUFFLE_GO_Y1 += arcY;
         rESHUFFLE_GO_X2 -= arcX;
         rESHUFFLE_GO_Y2 -= arcY;
         // At step 20 the values swap; states swap only when at least one is not face down, since
         // two face-down cells already match.
         if (reshuffleTime >= 20) {
            byte value = tILE_VALUE[rESHUFFLE_PIECE_A];
            tILE_VALUE[rESHUFFLE_PIECE_A] = tILE_VALUE[rESHUFFLE_PIECE_B];
            tILE_VALUE[rESHUFFLE_PIECE_B] = value;
            if (tILE_STATE[rESHUFFLE_PIECE_A] != 0 || tILE_STATE[rESHUFFLE_PIECE_B] != 0) {
               byte state = tILE_STATE[rESHUFFLE_PIECE_A];
               tILE_STATE[rESHUFFLE_PIECE_A] = tILE_STATE[rESHUFFLE_PIECE_B];
               tILE_STATE[rESHUFFLE_PIECE_B] = state;
            }
            reshuffleTime = 0;
            rESHUFFLE_PIECE_A = -1;
            rESHUFFLE_PIECE_B = -1;
         }
      }
   }

   private static void updateTiles() {
      boolean somethingIsOpening = false;
      boolean nothingToDo = true;
      int flippedCount = 0;

      for (int i = 0; i < 25; ++i) {
         switch(tILE_STATE[i]) {
            case 1:
               ++flippedCount;
               break;
            case 2:
            default:
               break;
            case 3:
               // Counts the start delay down; the tile lies face down once it reaches 0.
               tILE_ANIM[i] -= 1706;
               if (tILE_ANIM[i] <= 0) {
                  tILE_STATE[i] = 0;
               } else {
                  nothingToDo = false;
               }
               break;
            case 4:
               // Disappears after two updates, when 3412 >> 10 = 3 passes 2.
               tILE_ANIM[i] += 1706;
               if (tILE_ANIM[i] >> 10 >= 2) {
                  tILE_STATE[i] = 2;
               } else {
                  nothingToDo = false;
               }
               break;
            case 5:
               // Opens after five updates, when 8530 passes 7168.
               tILE_ANIM[i] += 1706;
               if (tILE_ANIM[i] >= 7168) {
                  tILE_STATE[i] = 1;
                  somethingIsOpening = true;
                  ++flippedCount;
                  // The special tile counts twice, so opening it alone is enough to trigger a
                  // check.
                  if (tILE_VALUE[i] == 12) {
                     ++flippedCount;
                     showMessage(GameEngine.labels[specialTileTimer == 0 ? 18 : 19]);
                  }
               }
               break;
            case 6:
               // Turns back down from its current value to 0.
               tILE_ANIM[i] -= 1706;
               if (tILE_ANIM[i] <= 0) {
                  tILE_STATE[i] = 0;
                  tILE_ANIM[i] = 0;
               }
         }

         // An amplitude of 4096 lasts 22 updates and 2048 lasts 11.
         if (wobbleAmountX[i] > 0) {
            wobbleAmountX[i] -= 192;
            wobblePhaseX[i] += 768;
            if (wobbleAmountX[i] < 0) {
               wobbleAmountX[i] = 0;
            }
         }

         if (wobbleAmountY[i] > 0) {
            wobbleAmountY[i] -= 192;
            wobblePhaseY[i] += 768;
            if (wobbleAmountY[i] < 0) {
               wobbleAmountY[i] = 0;
            }
         }

         // a tile wobbles, and the two reshuffled tiles move towards each other's place
         tileOffsetX[i] = (GameEngine.mul(GameEngine.sin(wobblePhaseX[i]), wobbleAmountX[i]) >> 10)
               + (i == rESHUFFLE_PIECE_A ? rESHUFFLE_GO_X1 : (i == rESHUFFLE_PIECE_B ? rESHUFFLE_GO_X2 : 0));
         tileOffsetY[i] = (GameEngine.mul(GameEngine.sin(wobblePhaseY[i]), wobbleAmountY[i]) >> 10)
               + (i == rESHUFFLE_PIECE_A ? rESHUFFLE_GO_Y1 : (i == rESHUFFLE_PIECE_B ? rESHUFFLE_GO_Y2 : 0));
      }

      // A tile that finished opening with at least two open starts the state 6 wait; checkDelay is
      // set after setState, which does not touch it.
      if (somethingIsOpening && flippedCount >= 2) {
         setState(6);
         checkDelay = 4;
      }

      if (specialTileTimer > 0) {
         ++specialTileTimer;
      }

      // nothingToDo stays true only when no cell in state 3 or 4 is still animating, so state 1
      // moves on to 3 and state 2 to 8 once all tiles have appeared or vanished.
      if (gameState == 1 && nothingToDo) {
         setState(3);
      }

      if (gameState == 2 && nothingToDo) {
         setState(8);
      }

   } // updateTiles

   /**
    * Even particles start at the first point and odd ones at the second, centred in the cell; in
    * fixed point a velocity of 4096 is four pixels per update.
    */
   private static void spawnParticles(int x1, int y1, int x2, int y2) {
      particleTime = 1;

      for (int i = 0; i < 20; ++i) {
         particleX[i] = size_icon / 2 - sTARS_SPRITE.bounds[2] / 2 + (i % 2 == 0 ? x1 : x2);
         particleY[i] = size_icon / 2 - sTARS_SPRITE.bounds[3] / 2 + (i % 2 == 0 ? y1 : y2);
         particleX[i] <<= 10;
         particleY[i] <<= 10;
         pARTICLE_GO_X[i] = GameEngine.randomInt(8192) - 4096;
         pARTICLE_GO_Y[i] = GameEngine.randomInt(8192) - 4096;
         pARTICLE_ANIM[i] = 0;
      }

   }

   private static void updateParticles() {
      if (particleTime != 0) {
         int bottomY = MainCanvas.screenHeight;
         boolean allFinished = true;

         for (int i = 0; i < 20; ++i) {
            if (particleX[i] != -9999) {
               allFinished = false;
               particleX[i] += pARTICLE_GO_X[i];
               particleY[i] += pARTICLE_GO_Y[i];
               // Horizontal speed decays by 4 towards 0, and vertical speed grows by 32 up to
               // 4096, pulling particles down.
               if (pARTICLE_GO_X[i] < 0) {
                  pARTICLE_GO_X[i] += 4;
                  if (pARTICLE_GO_X[i] > 0) {
                     pARTICLE_GO_X[i] = 0;
                  }
               } else if (pARTICLE_GO_X[i] > 0) {
                  pARTICLE_GO_X[i] -= 4;
                  if (pARTICLE_GO_X[i] < 0) {
                     pARTICLE_GO_X[i] = 0;
                  }
               }

               pARTICLE_GO_Y[i] += 32;
               if (pARTICLE_GO_Y[i] > 4096) {
                  pARTICLE_GO_Y[i] = 4096;
               }

               // The frame follows age in steps of four updates, one update later per three
               // particles, and negative results become 1; particle 0 shows frame 0 while
               // particleTime is 1 to 4, 1 for 5 to 8, 2 for 9 to 12, and dies at 13 or when below
               // the screen.
               int animTime = (particleTime - 1 - i / 3) / 4;
               if (animTime < 0) {
                  animTime = 1;
               }

               pARTICLE_ANIM[i] = (byte) GameEngine.min(animTime, 2);
               if (animTime > 2 || particleY[i] >> 10 > bottomY) {
                  particleX[i] = -9999;
               }
            }
         }

         // A pass finding no live particle resets particleTime to 0.
         ++particleTime;
         if (allFinished) {
            particleTime = 0;
         }

      }
   }

   public static void paint(Graphics g) {
      // screen keeps the real target while states 0 and 8 draw into previewBuf.
      Graphics screen = g;
      switch(gameState) {
         case 0:
         case 8:
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // draw the scene into the preview buffer for the transition effect
            if (previewBuf != null) {
               g = previewBuf.getGraphics();
            }
            break;
         case 9:
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            return;
         default:
            break;
      }

      short bgW = GameEngine.menuBackground.bounds[2];
      short bgH = GameEngine.menuBackground.bounds[3];
      // Tiles are laid from the bottom-right corner, so partial tiles fall on the top and left
      // edges.
      for (int bgY = MainCanvas.screenHeight - bgH; bgY > -bgH; bgY -= bgH) {
         for (int bgX = MainCanvas.screenWidth - bgW; bgX > -bgW; bgX -= bgW) {
            GameEngine.menuBackground.draw(g, bgX, bgY, 1, false);
         }
      }

      short photoW = pHOTO_SPRITE.bounds[2];
      short photoH = pHOTO_SPRITE.bounds[3];
      int photoX = (MainCanvas.screenWidth - photoW) / 2;
      // The photo is centred in the area from the board's top down to the screen bottom.
      int photoY = y_level + (MainCanvas.screenHeight - y_level - photoH) / 2;
      switch(gameState) {
         case 0:
         case 8:
         case 9:
         case 10:
         case 12:
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            // reveal the photo in horizontal strips
            if (transitionValue >= 0) {
               // Each 12-pixel strip opens reveal - stripY * 5 / 3 / 12 pixels, clamped to 12,
               // growing upwards from its bottom line; higher strips open first, and with reveal
               // 10 the strip at stripY 24 is 7 pixels tall.
               int reveal = GameEngine.abs(transitionValue);
               for (int stripY = photoH - 12; stripY >= -12; stripY -= 12) {
                  int stripH;
                  if ((stripH = reveal - stripY * 5 / 3 / 12) >= 0) {
                     if (stripH > 12) {
                        stripH = 12;
                     }
                     g.setClip(photoX, photoY + stripY + 12 - stripH, photoW, stripH);
                     pHOTO_SPRITE.draw(g, photoX, photoY, 1, false);
                  }
               }
               g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            break;
         default:
            pHOTO_SPRITE.draw(g, photoX, photoY, 1, false);
            break;
      }

      // the two reshuffled tiles are drawn a second time on top
      int extra = rESHUFFLE_PIECE_A != -1 ? 2 : 0;
      for (int n = 0; n < extra + 25; n++) {
         // Steps 25 and 26 draw the reshuffle pair again.
         int index = n < 25 ? n : (n == 25 ? rESHUFFLE_PIECE_A : rESHUFFLE_PIECE_B);
         boolean isDiscoverableTile = false;
         int frame = 0;
         int sprInd = 1;
         switch(tILE_STATE[index]) {
            case 0:
               if (tILE_VALUE[index] == 12 && specialTileTimer > 0) {
                  int phase;
                  // phase is specialTileTimer / 2 % 64: phases 0 to 2 give frames 0 to 2 and 3 to
                  // 5 give frames 2 to 0, so the glint lasts 12 of every 128 updates.
                  if ((phase = specialTileTimer / 2 % 64) < 3) {
                     frame = phase;
                     break;
                  }
                  if (phase < 6) {
                     frame = 5 - phase;
                  }
               }
               break;
            case 1:
               frame = 6;
               isDiscoverableTile = true;
               break;
            case 2:
               continue;
            case 3:
               // An appearing tile stays hidden until its delay falls below 3072, then shows
               // frames 2, 1 and 0.
               if (tILE_ANIM[index] < 3072) {
                  if ((frame = tILE_ANIM[index] >> 10) > 5) {
                     frame = 5;
                  }
                  sprInd = 0;
                  break;
               }
               continue;
            case 4:
               if (tILE_ANIM[index] >= 0) {
                  if ((frame = tILE_ANIM[index] >> 10) > 5) {
                     frame = 5;
                  }
                  sprInd = 0;
                  break;
               }
               continue;
            case 5:
            case 6:
               // Turning up and down share frames 0 to 6.
               if ((frame = tILE_ANIM[index] >> 10) > 6) {
                  frame = 6;
               }
               isDiscoverableTile = true;
               break;
            default:
               break;
         }

         int x = index % 5 * size_icon + tileOffsetX[index] + tileInset;
         int y = index / 5 * size_icon + tileOffsetY[index] + tileInset;
         lEVELS_SPRITE[sprInd].draw(g, x_level + x, y_level + y, frame + 1, false);
         if (isDiscoverableTile) {
            x++;
            y++;
            // The icon sits one pixel in and is clipped horizontally by the frame tables, so it
            // widens as the tile turns.
            g.setClip(x_level + x + iconClipX[frame], y_level + y, iconClipWidth[frame], iCONS_SPRITE.bounds[3]);
            iCONS_SPRITE.draw(g, x_level + x, y_level + y, tILE_VALUE[index] + 1, false);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         }
      }

      if (gameState == 5 || gameState == 6) {
         cURSOR_SPRITE.draw(g, cursorX, cursorY, 1, false);
      }

      short barW = bAR_SPRITE.bounds[2];
      for (int barX = MainCanvas.screenWidth - barW; barX > -barW; barX -= barW) {
         bAR_SPRITE.draw(g, barX, y_bar - 5, 1, false);
      }

      // time bar, flashing while the countdown sound plays
      int timeY = y_bar + bAR_SPRITE.bounds[3] - 8 - 3;
      // During the warning window in play, the bar switches between white (16777215) and the
      // accent colour 14364954 every two updates.
      g.setColor(countdownTick <= 24 && countdownTick % 4 >= 2 && gameState == 5 ? 16777215 : 14364954);
      g.fillRect(0, timeY - 5, timeBarWidth, 8);
      g.setColor(0);
      // The rest of the bar row is black.
      g.fillRect(timeBarWidth, timeY - 5, MainCanvas.screenWidth - timeBarWidth, 8);

      if (messagePhase != -1) {
         // the message blinks while it is held
         if (!(messagePhase == 2 && messageSlide % 6 >= 3)
               && !(messagePhase == 3 && -endMessageTimer % 6 >= 3)) {
            int textY;
            // Text is centred in the space above the bar, or on the screen centre when that space
            // is shorter than the font; two lines are shifted up by half a line.
            if ((textY = (y_bar - GameEngine.font.getHeight()) / 2) < 0) {
               textY = (MainCanvas.screenHeight - GameEngine.font.getHeight()) / 2;
            }
            int lineY = textY - (messageSecondLine.length() == 0 ? 0 : GameEngine.font.getHeight() / 2);
            g.setColor(14364954);
            g.drawString(messageText, messageX - messageWidth / 2, lineY, 0);
            if (messageSecondLine.length() != 0) {
               g.drawString(messageSecondLine, messageX - secondLineWidth / 2, lineY + GameEngine.font.getHeight(), 0);
            }
         }
      }

      switch(gameState) {
         case 0:
         case 8:
            // Copies the buffer just drawn onto the real screen.
            paintTransition(screen);
            break;
         case 7: {
            int width = MainCanvas.screenWidth;
            // menuY centres a 24-pixel row on the middle board row.
            int menuY = y_level + (size_icon << 1) + tileInset + (iCONS_SPRITE.bounds[3] - 24) / 2;
            g.setColor(0);
            // A black band 2 * transitionValue tall around menuY + 12, edged with white lines.
            g.fillRect(0, menuY + 12 - transitionValue, width, transitionValue << 1);
            g.setColor(16777215);
            g.fillRect(0, menuY + 12 - transitionValue, width, 1);
            g.fillRect(0, menuY + 12 + transitionValue, width, 1);
            if (menuPhase == 2) {
               // The 23-pixel clip shows one row; rows are 24 apart and shifted by menuScroll -
               // menuSelection * 24.
               g.setClip(0, menuY + 1, width, 23);
               g.setColor(14364954);
               int title = levelStarted ? 17 : 36;
               int textX = (width - GameEngine.font.stringWidth(GameEngine.labels[title])) / 2;
               int textY = menuY + menuScroll - menuSelection * 24 + (24 - GameEngine.font.getHeight()) / 2;
               g.drawString(GameEngine.labels[title], textX, textY, 0);
               String soundItem = new StringBuffer().append(GameEngine.labels[11]).append(" ")
                     .append(GameEngine.labels[GameEngine.musicOn ? 13 : 14]).toString();
               textX = (width - GameEngine.font.stringWidth(soundItem)) / 2;
               textY += 24;
               g.drawString(soundItem, textX, textY, 0);
               String vibraItem = new StringBuffer().append(GameEngine.labels[12]).append(" ")
                     .append(GameEngine.labels[GameEngine.vibrationOn ? 13 : 14]).toString();
               textX = (width - GameEngine.font.stringWidth(vibraItem)) / 2;
               textY += 24;
               g.drawString(vibraItem, textX, textY, 0);
               textX = (width - GameEngine.font.stringWidth(GameEngine.labels[7])) / 2;
               textY += 24;
               g.drawString(GameEngine.labels[7], textX, textY, 0);
               g.setClip(0, 0, width, MainCanvas.screenHeight);
               if (levelStarted) {
                  // Arrows bounce with arrowPhase, only after the level has started, and only
                  // where another row exists.
                  int bounce = (GameEngine.cos(arrowPhase) << 1 >> 10) + 6;
                  if (menuSelection > 0) {
                     aRROWS_SPRITE.draw(g, (MainCanvas.screenWidth - aRROWS_SPRITE.bounds[2]) / 2,
                           menuY - aRROWS_SPRITE.bounds[3] - bounce, 1, false);
                  }
                  if (menuSelection < 3) {
                     aRROWS_SPRITE.draw(g, (MainCanvas.screenWidth - aRROWS_SPRITE.bounds[2]) / 2,
                           menuY + 24 + bounce, 2, false);
                  }
               }
            }
            break;
         }
         case 11:
            // The footer shows while waiting for the key, once time is fully converted or the
            // level was lost.
            if (messagePhase == 3 && (timeLeft <= 0L || !game_won)) {
               TitleMenu.drawFooter(g, true, false);
            }
            break;
         default:
            break;
      }
      paintParticles(g);
   }

   private static void paintParticles(Graphics g) {
      if (particleTime == 0) {
         return;
      }
      for (int i = 0; i < 20; i++) {
         if (particleX[i] != -9999) {
            // Positions are shifted out of fixed point and the frame is passed plus one.
            sTARS_SPRITE.draw(g, particleX[i] >> 10, particleY[i] >> 10, pARTICLE_ANIM[i] + 1, false);
         }
      }
   }

   /**
    * Copies previewBuf in 12-pixel strips with the photo reveal's diagonal, driven by
    * transitionEnd - transitionValue: in state 0 that grows from 0 and reveals the scene, and in
    * state 8 it shrinks and leaves the black background.
    */
   private static void paintTransition(Graphics g) {
      if (previewBuf == null) {
         return;
      }
      int width = MainCanvas.screenWidth;
      int height = MainCanvas.screenHeight;
      for (int stripY = height - 12; stripY >= -12; stripY -= 12) {
         int stripH;
         if ((stripH = transitionEnd - transitionValue - stripY * 5 / 3 / 12) >= 0) {
            if (stripH > 12) {
               stripH = 12;
            }
            g.setClip(0, stripY + 12 - stripH, width, stripH);
            g.drawImage(previewBuf, 0, 0, 0);
         }
      }
      g.setClip(0, 0, width, height);
   }
} // PuzzleGame class
