import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
    public static Main instance = null;

    private Thread thread;

    private static int[] keyPattern = { 0x4, 0x2, 0x20, 0x40, 0x4, 0x2, 0x20, 0x40, 0x4, 0x2, 0x20, 0x40 };
    private static int keyIndex = 0;

    // ********************************************************
    // Standard MIDlet methods
    // ********************************************************

    // Entry point from MIDlet.
    public void startApp()
    {
        if (instance == null)
        {
            // Set the instance
            instance = this;

            // Seed the random number generator.
            Engine.random = new Random();

            // Create the game thread.
            thread = new Thread(this);
            thread.start();
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        else
        {
            resumeGame();
        }

        // Clear the paused flag.
        Engine.paused = false;
    }

    // Pause the game.
    public void pauseApp()
    {
        pauseGame();
    }

    // Destroy the app.
    public void destroyApp(boolean unconditional)
    {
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
        if (Engine.paused)
            return;

        // Clear the key mask.
        MainCanvas.keyMask = 0x0;

        if (Engine.currentScreen == 4) // TitleMenu
        {
            // Pause the title song.
            if ((TitleMenu.titleMusic != null) && Engine.soundEnabled)
            {
                TitleMenu.titleMusic.pause();
            }
        }
        else if (Engine.currentScreen == 6) // PuzzleGame
        {
            if (PuzzleGame.gameState == 5)
            {
                PuzzleGame.setState(7);
            }
        }

        Engine.paused = true;
    }

    // Resumes the game.
    public static void resumeGame()
    {
        // If the game was already running, do nothing.
        if (!Engine.paused)
            return;

        // Clear the key mask.
        MainCanvas.keyMask = 0x0;

        if (Engine.currentScreen == 6) // PuzzleGame
        {
            PuzzleGame.deadlineMillis = System.currentTimeMillis()
                                         + PuzzleGame.timeLeftMs;
            if (PuzzleGame.gameState == 5)
                PuzzleGame.setState(7);
        }

        Engine.paused = false;
    }

    // Track a key sequence; completing it triggers MainCanvas.scrollUntilKeyPress().
    private static void updateKeySequence()
    {
        if (MainCanvas.keyMask == 0x0)
            return;

        if ((MainCanvas.keyMask & keyPattern[keyIndex]) != 0x0)
            keyIndex++;
        else
            keyIndex--;

        if (keyIndex < 0)
            keyIndex = 0;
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

        Engine.playMusic(-1);

        // Load the logo.
        try
        {
            MainCanvas.sprite = StreamUtil.loadSpriteSheet("/logo.s2");
        }
        catch (IOException e)
        {
        }

        Engine.overlayVisible = false;

        // Fade out.
        MainCanvas.fadeToWhite();

        // Animate the logo.
        Engine.currentScreen = 11;
        MainCanvas canvas = MainCanvas.getInstance();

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
                    MainCanvas.scrollOffset -= Engine.min(
                        Engine.max(
                            MainCanvas.scrollOffset / 4, 12),
                        20);
                    if (MainCanvas.scrollOffset <= 0)
                    {
                        MainCanvas.scrollOffset = 0;
                        Engine.sleep(1500L);
                    }
                }
                else
                {
                    MainCanvas.scrollOffset -= Engine.min(
                        Engine.max(
                            -MainCanvas.scrollOffset / 4, 12),
                        20);
                }
                canvas.repaintNow();
                Engine.sleep(30L);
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
        Engine.currentScreen = 0;
        // Initialize the canvas and splash.
        MainCanvas canvas = MainCanvas.getInstance();
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
        Engine.sleep(1000L);
        while (display.getCurrent() != canvas)
            Thread.yield();
        MainCanvas.createInstance();

        // Show splash.
        Engine.currentScreen = 12;
        TitleMenu.showSplash();

        /*
		 * Select language.
		 */
        int languageSelectionTransitionTime;
        {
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
                    Engine.sleep(30L);
                }
                while (true);
                Engine.currentScreen = 0;
                selectLanguageCanvas.fillScreen(0x0);
            }
            Engine.loadLanguage(MainCanvas.LANGUAGES[MainCanvas.selectedIndex][1]);
            MainCanvas.keyMask = 0x0;

            /*
			 * Select sound.
			 */
            canvas.fillScreen(0x0);
            Engine.initSound();
            Engine.currentScreen = 7;
            MainCanvas selectSoundCanvas = MainCanvas.getInstance();
            do
            {
                if ((MainCanvas.keyMask & 0x200) != 0x0 ||
                    (MainCanvas.keyMask & 0x100) != 0x0)
                {
                    Engine.soundEnabled = true;
                    break;
                }

                if ((MainCanvas.keyMask & 0x400) != 0x0)
                {
                    Engine.soundEnabled = false;
                    break;
                }

                // Draw menu.
                selectSoundCanvas.repaintNow();
                Engine.sleep(30L);
            }
            while (true);
            Engine.currentScreen = 0;
            selectSoundCanvas.fillScreen(0x0);
        }

        /*
		 * Play logo animation.
		 */
        Engine.currentScreen = 0;
        Engine.sleep(1000L);
        while (display.getCurrent() != canvas)
            Thread.yield();
        playLogo(false);

        /*
		 * Show title menu and process input.
		 */
        boolean go = false;
        while (true)
        {
            TitleMenu.show(go ? 2 : 0);
            go = false;
            while (TitleMenu.transitionState != 8)
            {
                // Update.
                long start = System.currentTimeMillis();
                TitleMenu.update();
                updateKeySequence();
                canvas.repaintNow();
                Engine.waitFrame(start, System.currentTimeMillis(), 30);
            }

            /*
			 * Play.
			 */
            Engine.currentScreen = 0;
            TitleMenu.stopTitleMusic();
            if (TitleMenu.itemTypes[TitleMenu.selectedItem] == 3)
            {
                playLogo(true);
                destroyApp(false);
                return;
            }
            PuzzleGame.initGame();
            int level = 0;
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
                    Engine.waitFrame(begin, System.currentTimeMillis(), 30);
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

            if (showHighScores)
            {
                MainCanvas highCanvas = MainCanvas.getInstance();
                HighScoreScreen.start();
                while (HighScoreScreen.state != 3)
                {
                    // Update.
                    long start = System.currentTimeMillis();
                    HighScoreScreen.update();
                    highCanvas.repaintNow();
                    Engine.waitFrame(start, System.currentTimeMillis(), 30);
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
