/*
 * A single full-screen canvas draws the screen that GameEngine.screenMode selects into the
 * GameCanvas off-screen buffer. It shows the result with flushGraphics and then sleeps 20 ms. The
 * game drives redraws through repaintNow, which clears GameEngine.paintSuspended before painting;
 * paint sets the flag again afterwards, so a paint the system requests in between only shows the
 * last buffer. Key events become bits in the static keyMask, which game loops poll. The static
 * helpers fade, scroll the intro text and toggle the overlay by setting screenMode and repainting
 * in blocking loops.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas class.
 * Handles painting of each screen mode, the intro scroll mode, key mapping,
 * fades and the language selection screen.
 */
public final class MainCanvas extends GameCanvas {

    /**
     * Bit set of held keys built by mapKeyCode. keyPressed ORs bits in and keyReleased clears
     * them. paint clears 0x700 on every call, so fire and soft key bits last only until the next
     * paint, even while the key is held.
     */
    public static int keyMask = 0;
    /**
     * Set from the canvas size by getInstance or createInstance; it stays 0 until one of them
     * runs.
     */
    public static int screenWidth;
    public static int screenHeight;

    private static MainCanvas instance = null;
    /**
     * Time of the last accepted overlay toggle, used for the 150 ms debounce in toggleOverlay.
     */
    private static long lastToggleTime = 0;

    // Sprite shown on the image screen (mode 11)
    public static Sprite sprite;

    // Shared rendering state
    public static int scrollOffset;
    /**
     * 1-based frame number drawn on the image screen. It is also compared with sprite.frameCount
     * to decide the caption color.
     */
    public static int frameIndex;
    public static int selectedIndex;

    /**
     * Kept between paints and changed only when the list is taller than the screen.
     */
    private static int menuScroll; // pixel scroll offset for language menu

    /**
     * Pairs of display name and resource path. The language screen draws column 0, and the number
     * of rows sets the list height.
     */
    public static String[][] LANGUAGES = {
        {"English", "/strings_en.txt"},
        {"Fran\u00e7ais", "/strings_fr.txt"},
        {"Italiano", "/strings_it.txt"},
        {"Deutsch", "/strings_de.txt"},
        {"Espa\u00f1ol", "/strings_es.txt"},
        {"Portugu\u00eas", "/strings_pt.txt"},
    };

    /**
     * Passing false keeps key events enabled, so keyPressed and keyReleased receive codes;
     * full-screen mode gives the whole display to the canvas.
     */
    public MainCanvas() {
        super(false);
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        if (GameEngine.paintSuspended) {
            // a paint the game did not ask for shows the off-screen buffer
            super.paint(g);
            return;
        }

        // Clear the fire and soft key bits
        synchronized (this) {
            // Synchronized on the canvas, the same lock that keyPressed and keyReleased hold, so
            // this clear cannot interleave with a key update.
            keyMask &= ~0x700;
        }
        GameEngine.font = g.getFont();

        switch (GameEngine.screenMode) {
            case 12: {
                // Language selection screen
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                int itemHeight = GameEngine.font.getHeight() + 4;
                int totalHeight = LANGUAGES.length * itemHeight;
                // Centers the list; startY goes negative when the list is taller than the screen.
                // For example, 6 items with font height 16 give itemHeight 20 and totalHeight 120,
                // so on a 100-pixel screen startY is -10.
                int startY = (screenHeight - totalHeight) / 2;
                // Scroll so highlighted item stays visible
                if (totalHeight > screenHeight) {
                    int hlY = startY + selectedIndex * itemHeight;
                    // Moves menuScroll just enough to bring the highlighted row fully on screen.
                    // With startY -10 and selectedIndex 5, hlY is 90 and 90 + 20 exceeds 100, so
                    // menuScroll becomes 100 - 20 + 10 - 100 = -10 and the row is drawn from 80 to
                    // 100.
                    if (menuScroll + hlY < 0) menuScroll = -(startY + selectedIndex * itemHeight);
                    else if (menuScroll + hlY + itemHeight > screenHeight) menuScroll = screenHeight - itemHeight - startY - selectedIndex * itemHeight;
                }
                for (int i = 0; i < LANGUAGES.length; ++i) {
                    String name = LANGUAGES[i][0];
                    if (i == selectedIndex) {
                        g.setColor(0xdb311a); // highlight color
                    } else {
                        g.setColor(0xffffff);
                    }
                    g.drawString(name, (screenWidth - GameEngine.font.stringWidth(name)) / 2, startY + i * itemHeight + menuScroll, 0);
                }

                // Draw the footer
                TitleMenu.drawFooter(g, true, false);
                break;
            }

            case 10: // high score screen
                HighScoreScreen.render(g);
                break;

            case 2: { // intro scroll — draw text scrolling right-to-left with sine waves
                int cx = screenWidth;
                int cy = screenHeight / 2;
                int lineHeight = GameEngine.font.getHeight();

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0xffff00); // yellow text

                // The label is drawn once on the top row, starting scrollOffset pixels in from the
                // right edge, and serves only as the source for copyArea.
                String loc = GameEngine.labels[38];
                int startX = (screenWidth - scrollOffset);
                g.drawString(loc, startX, 0, 0);
                // Copy the text row down in 2-pixel columns, each displaced by a wave
                int srcX;
                // Walks source columns leftwards from the right edge in steps of 2 and stops at x
                // 0. srcX equals startX + column, so it starts at cx whatever scrollOffset is.
                for (int column = cx - startX; column >= 0 - startX && (srcX = startX + column) >= 0; column -= 2) {
                    if (srcX < cx - 2) {
                        int sine1 = GameEngine.sin(column * 40 + scrollOffset * 100);
                        int sine2 = GameEngine.cos(column * 30 + scrollOffset * 50);
                        int sine3 = GameEngine.sin(column * 100 + scrollOffset * 150);
                        // The offset from cy is ((mul(sine1, sine2) << 5) + (sine3 << 3)) >> 10,
                        // because + binds tighter than >>. The three terms run at different phase
                        // speeds, so the wave shape changes as scrollOffset grows.
                        g.copyArea(srcX, 0, 2, lineHeight, srcX,
                                cy + ((GameEngine.mul(sine1, sine2) << 5) + (sine3 << 3) >> 10), Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Clear the top row that served as the copy source
                g.setColor(0);
                g.fillRect(0, 0, cx, lineHeight);
                break;
            }

            case 3: // loading screen 1
            case 5: // loading screen 2
                drawLoadingBar(g);
                break;

            case 4: // title menu
                TitleMenu.paint(g);
                break;

            case 6: // gameplay
                PuzzleGame.paint(g);
                break;

            case 11: { // image screen
                int screenW = MainCanvas.screenWidth;
                int screenH = MainCanvas.screenHeight;
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenW, screenH);
                // Frame size comes from the frame's own rect when it has one, otherwise from the
                // sprite bounds. frameIndex is 1-based, so it must be at least 1 here.
                short frameW = MainCanvas.sprite.frameRects[MainCanvas.frameIndex - 1] != null ? MainCanvas.sprite.frameRects[MainCanvas.frameIndex - 1][2] : MainCanvas.sprite.bounds[2];
                short frameH = MainCanvas.sprite.frameRects[MainCanvas.frameIndex - 1] != null ? MainCanvas.sprite.frameRects[MainCanvas.frameIndex - 1][3] : MainCanvas.sprite.bounds[3];
                // Centered, shifted right by scrollOffset and lifted 8 pixels to leave room for
                // the caption.
                MainCanvas.sprite.draw(g, (screenW - frameW) / 2 + MainCanvas.scrollOffset, (screenH - frameH) / 2 - 8, MainCanvas.frameIndex, false);
                // The caption uses the current color, which stays the white of the background
                // except on the last frame, where black is set.
                if (MainCanvas.frameIndex == MainCanvas.sprite.frameCount) {
                    g.setColor(0);
                }
                String caption = GameEngine.labels[37];
                int textY = (screenH + frameH) / 2;
                // Clamps the caption so that a full font line fits above the bottom edge.
                if (textY > screenH - GameEngine.font.getHeight()) {
                    textY = screenH - GameEngine.font.getHeight();
                }
                g.drawString(caption, (screenW - GameEngine.font.stringWidth(caption)) / 2 + MainCanvas.scrollOffset, textY + 2, 0);
                break;
            }

            case 7: { // centered label on black
                int screenW = screenWidth;
                int screenH = screenHeight;
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                String levelName = GameEngine.labels[1];
                g.setColor(0xd5d6c0);
                // The vertical position uses a fixed height of 14 rather than the font height.
                g.drawString(levelName, (screenW - GameEngine.font.stringWidth(levelName)) / 2, (screenH - 14) / 2, 0);
                // Draw the footer
                TitleMenu.drawFooter(g, true, true);
                break;
            }

            case 1: // generic full-screen clear
            default:
                g.setColor(0);
                // Uses the canvas size directly rather than the cached screenWidth and
                // screenHeight.
                g.fillRect(0, 0, getWidth(), getHeight());
                break;
        }

        // Draw the overlay icon in the top-right corner if enabled.
        if (GameEngine.overlayOn && TitleMenu.buttonSprites != null) {
            // Frame 4 of the button sprite, right-aligned by the sprite's bounds width.
            TitleMenu.buttonSprites.draw(g, screenWidth - TitleMenu.buttonSprites.bounds[2], 0, 4, false);
        }

        // Makes paints the system requests only flush the buffer until repaintNow clears the flag
        // again.
        GameEngine.paintSuspended = true;
        flushGraphics();
        try {
            // Adds a fixed 20 ms to every painted frame; an interrupt is ignored.
            Thread.sleep(20L);
        } catch (Exception ex) {
        }
    }

    /**
     * Paints synchronously on the caller's thread. Clearing paintSuspended first makes paint draw
     * the current screen instead of showing the old buffer.
     */
    public final void repaintNow() {
        GameEngine.paintSuspended = false;
        paint(getGraphics());
    }

    /**
     * Fills and flushes directly, bypassing paint and its screen-mode drawing; the fade loops use
     * this.
     */
    public final void fillScreen(int color) {
        Graphics g = getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
        flushGraphics();
    }

    private static void drawLoadingBar(Graphics g) {
        // Clear screen black
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Draw progress bar at bottom
        g.setColor(0xdb311a);
        // Bar width is screenWidth * progressPercent / 100, so progress 50 on a 240-pixel screen
        // gives 120 pixels.
        g.fillRect(0, screenHeight - 5, screenWidth * StreamUtil.progressPercent / 100, 4);
    }

    /**
     * Creates the canvas lazily and reads its size only when it is first created.
     */
    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
            screenWidth = instance.getWidth();
            screenHeight = instance.getHeight();
        }
        return instance;
    }

    /**
     * Unlike getInstance, this re-reads the canvas size on every call.
     */
    public static void createInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
    }

    // Key event handling

    public final synchronized void keyPressed(int keyCode) {
        keyMask |= mapKeyCode(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        int key = mapKeyCode(keyCode);
        // ~(~keyMask | key) equals keyMask & ~key, so only the released key's bits are cleared.
        // For key 0x1002, both 0x1000 and 0x0002 are cleared.
        keyMask &= ~((~keyMask) | key);
    }

    /**
     * Unlisted codes give 0 and leave keyMask unchanged. 48, 52, 53, 54 and 56 are the MIDP codes
     * for the digit keys 0, 4, 5, 6 and 8.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 1: return 2;       // UP
            case 6: case 56: return 0x40;  // DOWN
            case 2: case 52: return 4;     // LEFT
            case 5: case 54: return 0x20;  // RIGHT
            case 20: case 48: case 53: return 0x100; // FIRE
            case 21: return 0x400;  // softkey
            case 22: return 0x200;  // softkey
            case 49: return 0x800;  // '1' key
            // Sets two bits: 0x2, the same bit as UP, plus 0x1000.
            case 50: return 0x1002; // '2' key
            default: return 0;
        }
    }

    // App focus / lifecycle

    public final void hideNotify() {
        // Stops all sound on hide when state 0 already has sound off, or whenever the state is 9;
        // in other states soundEnabled is left as it is.
        if ((!GameEngine.soundEnabled && PuzzleGame.gameState == 0)
                || PuzzleGame.gameState == 9) {
            GameEngine.soundEnabled = false;
            SoundPlayer.stopAll();
        }
        Main.pauseGame();
    }

    public final void showNotify() {
        // Restarts the title music at priority 10 when sound was on in state 0, or always in state
        // 9, and turns sound on in that case.
        if ((GameEngine.soundEnabled && PuzzleGame.gameState == 0)
                || PuzzleGame.gameState == 9) {
            GameEngine.soundEnabled = true;
            TitleMenu.titleMusic.play(false, (byte) 10);
        }
        Main.resumeGame();
    }

    /**
     * Vibrate the device for 500 ms, if enabled; the argument is not used.
     */
    public static void vibrate(int duration) {
        if (!GameEngine.vibrationOn) return;
        try {
            Display.getDisplay(Main.instance).vibrate(500);
        } catch (Exception e) {
            // Vibration not supported on this device
        }
    }

    // Fade effects

    public static void fadeToWhite() {
        // Steps the grey level through 0, 16, ..., 240 (16 fills, 30 ms apart) and then fills pure
        // white.
        GameEngine.screenMode = 8; // fading in
        MainCanvas canvas = getInstance();
        for (int i = 0; i < 255; i += 0x10) {
            canvas.fillScreen(i | (i << 8) | (i << 16));
            GameEngine.pause(30L);
        }
        canvas.fillScreen(0xffffff);
        GameEngine.screenMode = 1; // basic screen
    }

    public static void fadeToBlack() {
        GameEngine.screenMode = 9; // fading out
        MainCanvas canvas = getInstance();
        // Grey levels 255, 239, ..., 15 give 16 fills, then pure black, after which screenMode is
        // 0.
        for (int i = 255; i >= 0; i -= 0x10) {
            canvas.fillScreen(i | (i << 8) | (i << 16));
            GameEngine.pause(30L);
        }
        canvas.fillScreen(0);
        GameEngine.screenMode = 0;
    }

    // Scroll until key press

    public static void scrollUntilKeyPress() {
        // Blocks until FIRE is seen and then restores the previous mode. instance must already
        // exist, because it is used without getInstance.
        int savedMode = GameEngine.screenMode;
        GameEngine.screenMode = 2; // scrolling
        scrollOffset = 0;
        // paint clears the FIRE bit at the start of each repaint, so only a press that lands after
        // that clear, such as during the pause, ends the loop.
        while ((keyMask & 0x100) == 0) { // FIRE
            // Each step moves the text 8 pixels left, because the draw x is screenWidth -
            // scrollOffset.
            scrollOffset += 8;
            instance.repaintNow();
            GameEngine.pause(30L);
        }
        GameEngine.screenMode = savedMode;
    }

    // Overlay toggle

    public static void toggleOverlay() {
        // Ignores toggles within 150 ms of the last accepted one, so a held or repeated key flips
        // the overlay at most once per 150 ms.
        if (System.currentTimeMillis() - lastToggleTime < 150L) {
            return;
        }
        lastToggleTime = System.currentTimeMillis();
        GameEngine.overlayOn = !GameEngine.overlayOn;
        getInstance().repaintNow();
    }
}
