/*
 * Runs a MIDlet game on one background thread that drives every screen in sequence: splash,
 * language choice, sound choice, logo, then an endless cycle of title menu, puzzle levels and
 * high-score entry. State is shared through static fields on GameEngine, MainCanvas, TitleMenu,
 * PuzzleGame and HighScoreScreen, and each screen loop polls MainCanvas.keyMask and repaints about
 * every 30 ms. pauseGame and resumeGame toggle GameEngine.paused from the MIDlet lifecycle, and
 * destroyApp passes exit through WRAPPER.verifyAndExit.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
    /**
     * Non-null once the game thread exists, so a later startApp resumes instead of starting a
     * second thread.
     */
    public static Main instance = null;

    private Thread thread;

    /**
     * Twelve key-mask bits expected one per polled frame; updateKeySequence advances through them.
     */
    private static int[] keyPattern = { 0x4, 0x2, 0x20, 0x40, 0x4, 0x2, 0x20, 0x40, 0x4, 0x2, 0x20, 0x40 };
    private static int keyIndex = 0;

    // ********************************************************
    // Standard MIDlet methods
    // ********************************************************

    // Entry point from MIDlet.
    public void startApp()
    {
        // Only the first start creates the thread; later calls, as after a pause, resume the game.
        if (instance == null)
        {
            // Set the instance
            instance = this;

            // Seed the random number generator.
            GameEngine.random = new Random();

            // Create the game thread.
            thread = new Thread(this);
            thread.start();
            // Priority is set after start, while the thread may already be running.
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        else
        {
            resumeGame();
        }

        // Clear the paused flag.
        GameEngine.paused = false;
    }

    // Pause the game.
    public void pauseApp()
    {
        pauseGame();
    }

    // Destroy the app.
    public void destroyApp(boolean unconditional)
    {
        // Clearing instance lets a later startApp build a fresh thread; the exit itself goes
        // through WRAPPER, which shows its exit screen for a WRAPPER caller and otherwise calls
        // notifyDestroyed.
        instance = null;
        thread = null;

        Display.getDisplay(this).setCurrent(null);
        WRAPPER.verifyAndExit(this);
    }

    // ********************************************************
    // Game specific methods
    // ********************************************************

    // Pauses the game.
    public static void pauseGame()
    {
        // If the game has already been paused, do nothing.
        if (GameEngine.paused)
            return;

        // Clear the key mask.
        MainCanvas.keyMask = 0x0;

        // Title music is stopped only when sound was enabled, since otherwise it was not playing.
        if (GameEngine.screenMode == 4) // TitleMenu
        {
            // Pause the title song.
            if ((TitleMenu.titleMusic != null) && GameEngine.soundEnabled)
            {
                TitleMenu.titleMusic.stopIfCurrent();
            }
        }
        else if (GameEngine.screenMode == 6) // PuzzleGame
        {
            // A puzzle in state 5 is moved to state 7 on pause; resume applies the same change.
            if (PuzzleGame.gameState == 5)
            {
                PuzzleGame.setState(7);
            }
        }

        GameEngine.paused = true;
    }

    // Resumes the game.
    public static void resumeGame()
    {
        // If the game was already running, do nothing.
        if (!GameEngine.paused)
            return;

        // Clear the key mask.
        MainCanvas.keyMask = 0x0;

        if (GameEngine.screenMode == 6) // PuzzleGame
        {
            // The end time is rebuilt from the remaining time, so time spent paused is not
            // counted: with timeLeft 20000 the level now ends 20 seconds after resuming.
            PuzzleGame.timeEnd = System.currentTimeMillis()
                                         + PuzzleGame.timeLeft;
            if (PuzzleGame.gameState == 5)
                PuzzleGame.setState(7);
        }

        GameEngine.paused = false;
    }

    // Track a key sequence; completing it triggers MainCanvas.scrollUntilKeyPress().
    private static void updateKeySequence()
    {
        // Frames with no key held leave the position unchanged; a matching key steps forward and
        // any other key steps back one.
        if (MainCanvas.keyMask == 0x0)
            return;

        // Holding the first key for two frames shows the stepping: frame one matches 0x4 and moves
        // to 1, frame two expects 0x2, sees 0x4 and falls back to 0.
        if ((MainCanvas.keyMask & keyPattern[keyIndex]) != 0x0)
            keyIndex++;
        else
            keyIndex--;

        if (keyIndex < 0)
            keyIndex = 0;
        // Finishing all twelve steps resets the position, so the sequence can be entered again.
        if (keyIndex >= keyPattern.length)
        {
            keyIndex = 0;
            MainCanvas.scrollUntilKeyPress();
        }
    }

    // Display the logo and introduce the game.
    private static void playLogo(boolean finishAnim)
    {
        MainCanvas.toggleOverlay();

        GameEngine.playMusic(-1);

        // Load the logo.
        try
        {
            // If loading fails, sprite keeps its previous value.
            MainCanvas.sprite = StreamUtil.loadSpriteSheet("/logo.s2");
        }
        catch (IOException e)
        {
        }

        GameEngine.overlayOn = false;

        // Fade out.
        MainCanvas.fadeToWhite();

        // Animate the logo.
        GameEngine.screenMode = 11;
        MainCanvas canvas = MainCanvas.getInstance();

        // With finishAnim only the last frame is animated; otherwise frames run from 1 to
        // frameCount.
        for (int i = (finishAnim) ? MainCanvas.sprite.frameCount : 1;
             i <= MainCanvas.sprite.frameCount; i++)
        {
            // Scroll logo in.
            MainCanvas.scrollOffset = MainCanvas.screenWidth;
            MainCanvas.frameIndex = i;
            while (MainCanvas.scrollOffset > -MainCanvas.screenWidth)
            {
                if (MainCanvas.scrollOffset > 0)
                {
                    // Each step moves a quarter of the remaining distance, clamped to 12..20
                    // pixels; on a 240-wide screen 240 gives 60 and so 20, and 30 gives 7 and so
                    // 12.
                    MainCanvas.scrollOffset -= GameEngine.min(
                        GameEngine.max(
                            MainCanvas.scrollOffset / 4, 12),
                        20);
                    if (MainCanvas.scrollOffset <= 0)
                    {
                        // Overshoot is snapped to 0 so the logo rests centred for 1.5 seconds
                        // before leaving.
                        MainCanvas.scrollOffset = 0;
                        GameEngine.pause(1500L);
                    }
                }
                else
                {
                    // Leaving uses the same clamped step on the distance past centre until the
                    // logo is a full screen width off to the left.
                    MainCanvas.scrollOffset -= GameEngine.min(
                        GameEngine.max(
                            -MainCanvas.scrollOffset / 4, 12),
                        20);
                }
                canvas.repaintNow();
                GameEngine.pause(30L);
            }
        }

        // Fade out.
        MainCanvas.fadeToBlack();
        MainCanvas.sprite = null;
    }

    // ********************************************************
    // Game thread
    // ********************************************************

    public void run()
    {
        GameEngine.screenMode = 0;
        // Initialize the canvas and splash.
        MainCanvas canvas = MainCanvas.getInstance();
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
        GameEngine.pause(1000L);
        // The canvas is made current and the thread waits until the display really shows it before
        // createInstance.
        while (display.getCurrent() != canvas)
            Thread.yield();
        MainCanvas.createInstance();

        // Show splash.
        GameEngine.screenMode = 12;
        TitleMenu.showSplash();

        /*
		 * Select language.
		 */
        int languageSelectionTransitionTime;
        {
            // With only one language the menu is skipped and the current selectedIndex is used.
            if (MainCanvas.LANGUAGES.length > 1)
            {
                MainCanvas selectLanguageCanvas = MainCanvas
                    .getInstance();
                languageSelectionTransitionTime = 0;
                do
                {
                    // Process menu input.
                    if ((MainCanvas.keyMask & 0x200) != 0x0 ||
                        (MainCanvas.keyMask & 0x100) != 0x0)
                        break;
                    // After each move, five frames of about 30 ms pass before the next, so a held
                    // key steps slowly; selection wraps at both ends.
                    if (languageSelectionTransitionTime <= 0)
                    {
                        if ((MainCanvas.keyMask & 0x2) != 0x0)
                        {
                            MainCanvas.selectedIndex--;
                            if (MainCanvas.selectedIndex < 0)
                                MainCanvas.selectedIndex = MainCanvas.LANGUAGES.length - 1;
                            languageSelectionTransitionTime = 5;
                        }
                        else if ((MainCanvas.keyMask & 0x40) != 0x0)
                        {
                            MainCanvas.selectedIndex++;
                            if (MainCanvas.selectedIndex >= MainCanvas.LANGUAGES.length)
                                MainCanvas.selectedIndex = 0;
                            languageSelectionTransitionTime = 5;
                        }
                    }
                    else
                        languageSelectionTransitionTime--;

                    // Draw menu.
                    selectLanguageCanvas.repaintNow();
                    GameEngine.pause(30L);
                }
                while (true);
                GameEngine.screenMode = 0;
                selectLanguageCanvas.fillScreen(0x0);
            }
            // Column 1 of the chosen LANGUAGES row is what loadLanguage receives.
            GameEngine.loadLanguage(MainCanvas.LANGUAGES[MainCanvas.selectedIndex][1]);
            HighScoreScreen.loadHighScores();
            MainCanvas.keyMask = 0x0;

            /*
			 * Select sound.
			 */
            canvas.fillScreen(0x0);
            GameEngine.initSound();
            GameEngine.screenMode = 7;
            MainCanvas selectSoundCanvas = MainCanvas.getInstance();
            do
            {
                // The same two bits that confirm a language here turn sound on; bit 0x400 turns it
                // off.
                if ((MainCanvas.keyMask & 0x200) != 0x0 ||
                    (MainCanvas.keyMask & 0x100) != 0x0)
                {
                    GameEngine.soundEnabled = true;
                    break;
                }

                if ((MainCanvas.keyMask & 0x400) != 0x0)
                {
                    GameEngine.soundEnabled = false;
                    break;
                }

                // Draw menu.
                selectSoundCanvas.repaintNow();
                GameEngine.pause(30L);
            }
            while (true);
            GameEngine.screenMode = 0;
            selectSoundCanvas.fillScreen(0x0);
        }

        /*
		 * Play logo animation.
		 */
        GameEngine.screenMode = 0;
        GameEngine.pause(1000L);
        // The canvas must be current again before the logo plays.
        while (display.getCurrent() != canvas)
            Thread.yield();
        playLogo(false);

        /*
		 * Show title menu and process input.
		 */
        boolean go = false;
        while (true)
        {
            // After a high score is entered the title menu opens with mode 2, otherwise with 0.
            TitleMenu.show(go ? 2 : 0);
            go = false;
            // State 8 ends the title menu; each pass waits out the rest of a 30 ms frame.
            while (TitleMenu.transitionState != 8)
            {
                // Update.
                long start = System.currentTimeMillis();
                TitleMenu.update();
                updateKeySequence();
                canvas.repaintNow();
                GameEngine.waitFrame(start, System.currentTimeMillis(), 30);
            }

            /*
			 * Play.
			 */
            GameEngine.screenMode = 0;
            TitleMenu.stopTitleMusic();
            // Menu items of type 3 end the app after playing the logo's last frame.
            if (TitleMenu.itemTypes[TitleMenu.selectedItem] == 3)
            {
                playLogo(true);
                destroyApp(false);
                return;
            }
            PuzzleGame.initGame();
            int level = 0;
            // State 12 ends a level and advances to the next; state 9 ends the game.
            while (PuzzleGame.gameState != 9)
            {
                PuzzleGame.startLevel(level);
                while (
                    PuzzleGame.gameState != 9
                    && PuzzleGame.gameState != 12)
                {
                    long begin = System.currentTimeMillis();
                    PuzzleGame.update();
                    updateKeySequence();
                    canvas.repaintNow();
                    GameEngine.waitFrame(begin, System.currentTimeMillis(), 30);
                }
                if (PuzzleGame.gameState == 12)
                    level++;
            }

            /*
			 * Do high scores.
			 */
            boolean showHighScores = false;

            // Eligible for high score list.
            showHighScores |= (HighScoreScreen.highScoreCount < 10);

            // Eligible for beating a high score.
            showHighScores |= (HighScoreScreen.highScoreCount > 0)
                              &&
                              (PuzzleGame.score >= HighScoreScreen.highScores[HighScoreScreen.highScoreCount - 1]);

            // Actual score is valid.
            showHighScores &= (PuzzleGame.score > 0);

            // Scores qualify while fewer than 10 are listed or when they reach the last listed
            // score, and only when above zero: with ten scores ending at 500, a score of 500
            // qualifies and 499 does not.
            if (showHighScores)
            {
                MainCanvas highCanvas = MainCanvas.getInstance();
                HighScoreScreen.start();
                // State 3 ends name entry; the score is then inserted and saved, and go makes the
                // next title menu use mode 2.
                while (HighScoreScreen.state != 3)
                {
                    // Update.
                    long start = System.currentTimeMillis();
                    HighScoreScreen.update();
                    highCanvas.repaintNow();
                    GameEngine.waitFrame(start, System.currentTimeMillis(), 30);
                }
                HighScoreScreen.insertScore(
                    PuzzleGame.score,
                    HighScoreScreen.enteredName);
                HighScoreScreen.saveHighScores();
                go = true;
            }
        }
    }
}
