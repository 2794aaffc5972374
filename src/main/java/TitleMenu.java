/*
 * Runs the title screen and its nested menu pages as a frame-by-frame state machine over shared
 * static fields, so show must run before update or paint. show loads the art and music once, seeds
 * a particle swarm and opens a page through selectItem, which builds the labels with layoutMenu.
 * Each frame update fades the music, advances transitionState, reads MainCanvas.keyMask and moves
 * the particles, while paint draws the current state, usually into backBuffer and then onto the
 * screen. paint records where the highlighted label sits, and the next update pulls the particles
 * toward it. Choosing a row whose target has type 2 or 3 slides the screen out and leaves that
 * target in selectedItem with transitionState 8.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleMenu {

    public static int screenState;

    /**
     * Vertical pitch between label rows, also used as the extra travel when labels scroll in or
     * apart.
     */
    private static int buttonHeight = 22;

    public static int menuWidth;
    public static int menuHeight;
    public static int menuOffsetX;
    public static int menuOffsetY;
    /**
     * Passed to GameEngine.setMode when show starts.
     */
    public static int pendingMode;

    public static Sprite buttonSprites;
    private static Sprite photoSprite;
    private static Sprite titleSprite;
    private static Sprite nameSprite;

    public static SoundPlayer titleMusic;

    /**
     * Full-screen image shared with GameEngine; when present, paint composes each frame here and
     * copies it to the screen, and the slide transitions reveal it band by band.
     */
    private static Image backBuffer;
    private static Image backBufferCache;

    /**
     * Must equal the length of itemTypes, since buttonStates keeps one saved row per page.
     */
    private static int buttonCount = 7;

    /**
     * Kind of each page, indexed like itemActions: 0 is a selectable list, 1 a wrapped text page,
     * 4 the high-score table, and 2 or 3 are targets that end the title screen through a slide-out
     * instead of opening.
     */
    public static final int[] itemTypes = new int[] { 0, 2, 4, 0, 1, 1, 3 };

    public static int selectedItem;

    public static int transitionState;
    private static int slideOffset;
    private static int slideLimit;

    /**
     * Per page, one entry per row of {label index into GameEngine.labels, toggle kind (0 none, 1
     * music, 2 vibration), target page}. Pages that are not lists only use row 0 for their text
     * and the page to go back to.
     */
    private static int[][][] itemActions = new int[][][] { { { 2, 0, 1 },
            { 3, 0, 2 }, { 4, 0, 3 }, { 5, 0, 4 }, { 6, 0, 5 }, { 7, 0, 6 } },
            new int[0][], { { 10, 0, 0 } }, { { 11, 1, 3 }, { 12, 2, 3 },
                    { 15, 0, 0 } }, { { 8, 0, 0 } }, { { 9, 0, 0 } },
            new int[0][] };

    /**
     * Highlighted row of the open page; always 0 on pages that are not lists.
     */
    private static int selectedRow;
    private static String[] itemLabels;
    /**
     * Row last highlighted on each list page, restored when that page is reopened; reset to 0 by
     * every show.
     */
    private static int[] buttonStates;

    /**
     * Written by paint from the highlighted label (x, baseline y and width) and read by update as
     * the particles' target.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Pixel offset subtracted from every label's y; update eases it toward 0 so labels glide into
     * place after a row change or page switch.
     */
    private static int scrollOffset;
    private static int menuInnerWidth;
    private static int cursorWidth;
    /**
     * Grows during state 6 to push labels apart before the next page opens.
     */
    private static int scrollAnimation;

    /**
     * Photo reveal on page 0: positive counts down to 0 while bands of the photo disappear,
     * negative counts from -1 down past -32 while they appear, and 0 means drawn whole (only on
     * page 0) or not at all.
     */
    private static int flashOffset;

    /**
     * Triangle wave: entry i is i*8 up to 128 at i = 16, then falls again, so i = 20 gives 256 -
     * 160 = 96.
     */
    private static int[] waveTable;

    /**
     * Label box as {left, top, right, bottom}, recomputed by layoutMenu.
     */
    private static int[] menuBounds = new int[] { 0, 0, 50, 50 };

    /**
     * Set once a particle comes within 6 pixels of its target; the next row move or confirm flings
     * it off with a fresh velocity.
     */
    private static boolean[] particleReset;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;

    /**
     * Key repeat counter: a press acts at once and sets 8, the value drops by one a frame, and a
     * held key acts again from 1 onward every frame; releasing resets it to 0.
     */
    private static byte frameTick;

    /**
     * Whether the title music is actually playing, as opposed to the GameEngine.musicOn setting;
     * cleared when the fade reaches 0.
     */
    private static boolean musicOn;
    private static int musicVolume;

    /**
     * If loading throws, the exception is swallowed and buttonSprites keeps its previous value.
     */
    public static void loadButtons() {
        new StreamUtil();
        try {
            buttonSprites = StreamUtil.loadSpriteSheet("/menu_buttons.s2");
        } catch (IOException e) {
        }
    }

    /**
     * Creates the full-screen image that show later takes over as backBuffer.
     */
    public static void showSplash() {
        loadButtons();
        GameEngine.backBuffer = Image.createImage(MainCanvas.screenWidth,
                MainCanvas.screenHeight);
    }

    /**
     * mode is the first page to open, an index into itemTypes; GameEngine.screenMode is 3 while
     * assets load and 4 once the menu is ready.
     */
    public static void show(int mode) {
        GameEngine.screenMode = 3;
        GameEngine.setMode(pendingMode);
        MainCanvas.toggleOverlay();
        try {
            // Each asset is loaded only if still null, so later calls reuse what an earlier call
            // loaded.
            if (titleMusic == null)
                titleMusic = StreamUtil.loadArchive("/title.mid", 1);
            if (photoSprite == null)
                photoSprite = StreamUtil.loadSpriteSheet("/menu_photo.s2");
            if (titleSprite == null)
                titleSprite = StreamUtil.loadSpriteSheet("/menu_title.s2");
            if (nameSprite == null)
                nameSprite = StreamUtil.loadSpriteSheet("/menu_name.s2");
            if (GameEngine.menuBackground == null)
                GameEngine.menuBackground = StreamUtil
                        .loadSpriteSheet("/menu_background.s2");
        } catch (IOException e) {
        }
        MainCanvas.toggleOverlay();
        buttonStates = new int[buttonCount];
        for (int i = 0; i < buttonCount; i++)
            buttonStates[i] = 0;
        waveTable = new int[32];
        for (int i = 0; i < waveTable.length; i++) {
            waveTable[i] = (i << 7) / (waveTable.length / 2);
            if (waveTable[i] > 128)
                waveTable[i] = 256 - waveTable[i];
        }
        particleReset = new boolean[25];
        particleX = new int[25];
        particleY = new int[25];
        particleVelX = new int[25];
        particleVelY = new int[25];
        MainCanvas.toggleOverlay();
        // particle positions and velocities are fixed point with 10 fraction bits
        for (int i = 0; i < 25; i++) {
            particleX[i] = (MainCanvas.screenWidth / 2 + GameEngine.randomInt(50) - 25) << 10;
            particleY[i] = (MainCanvas.screenHeight / 2
                    + GameEngine.randomInt(50) - 25) << 10;
            // Random speeds in [-12288, 12288), up to about 12 pixels a frame either way.
            particleVelX[i] = GameEngine.randomInt(24576) - 12288;
            particleVelY[i] = GameEngine.randomInt(24576) - 12288;
            particleReset[i] = false;
        }
        MainCanvas.toggleOverlay();
        backBuffer = GameEngine.backBuffer;
        backBufferCache = null;
        MainCanvas.toggleOverlay();
        musicOn = GameEngine.musicOn;
        // Music starts at the normal volume; update fades it from here.
        musicVolume = SoundPlayer.VOLUMES[1];
        titleMusic.play(false, (byte) 10);
        flashOffset = 0;
        // Clearing the current page first stops selectItem from saving a row into buttonStates for
        // a page that was never open.
        selectedItem = -1;
        selectItem(mode);
        setPhase(0);
        System.gc();
        GameEngine.screenMode = 4;
        GameEngine.overlayOn = false;
    }

    /**
     * Stops the title track only while music is enabled.
     */
    public static void stopTitleMusic() {
        if (GameEngine.musicOn)
            titleMusic.stopIfCurrent();
    }

    /**
     * Opens page item and returns false, or, when item has type 2 or 3, starts the slide-out
     * instead, returns true and leaves selectedItem unchanged so update can read the target from
     * the current row later.
     */
    private static boolean selectItem(int item) {
        if (itemTypes[item] == 2 || itemTypes[item] == 3) {
            setPhase(1);
            return true;
        }

        // Saves the outgoing page's row, but only for list pages, so reopening a list puts the
        // highlight back where it was.
        if (selectedItem != -1)
            buttonStates[selectedItem] = itemTypes[selectedItem] == 0 ? selectedRow
                    : 0;
        selectedItem = item;
        selectedRow = buttonStates[item];
        layoutMenu();
        // The high-score page shows player names, when any exist, in place of the wrapped text
        // that layoutMenu gave it.
        if (itemTypes[selectedItem] == 4) {
            if (HighScoreScreen.highScoreNames == null)
                HighScoreScreen.loadHighScores();
            if (HighScoreScreen.highScoreCount > 0) {
                itemLabels = new String[HighScoreScreen.highScoreCount];
                for (int i = 0; i < HighScoreScreen.highScoreCount; i++) {
                    itemLabels[i] = HighScoreScreen.highScoreNames[i];
                }
            }
        }

        // Starting scroll that places the labels just above or just below the box, picking
        // whichever is the shorter trip. With row 0, 3 labels and an 80-pixel box: top = -(40 +
        // 22) = -62, bottom = 66 + 62 = 128, so the labels drop in from above.
        int topOffset = -buttonHeight * selectedRow
                - ((menuBounds[3] - menuBounds[1]) / 2 + buttonHeight);
        int bottomOffset = -buttonHeight * (selectedRow - itemLabels.length)
                + ((menuBounds[3] - menuBounds[1]) / 2 + buttonHeight);
        scrollOffset = GameEngine.abs(topOffset) < GameEngine.abs(bottomOffset) ? topOffset
                : bottomOffset;
        scrollAnimation = 0;

        return false;
    }

    /**
     * Builds itemLabels for selectedItem and fits menuBounds to them, squeezing the box
     * horizontally to the widest label.
     */
    private static void layoutMenu() {
        menuBounds[0] = 10;
        menuBounds[1] = MainCanvas.screenHeight / 3;
        menuBounds[2] = MainCanvas.screenWidth - 10;
        menuBounds[3] = MainCanvas.screenHeight * 3 / 4;

        if (itemTypes[selectedItem] == 0) {
            itemLabels = new String[itemActions[selectedItem].length];
            for (int i = 0; i < itemActions[selectedItem].length; i++) {
                String label = GameEngine.labels[itemActions[selectedItem][i][0]];
                // Toggle rows append the on or off label (13 or 14) for the current setting, so
                // the row must be rebuilt after each toggle.
                if (itemActions[selectedItem][i][1] == 1) {
                    label = label
                            + " "
                            + GameEngine.labels[GameEngine.musicOn ? 13 : 14];
                }
                if (itemActions[selectedItem][i][1] == 2) {
                    label = label
                            + " "
                            + GameEngine.labels[GameEngine.vibrationOn ? 13
                                    : 14];
                }
                itemLabels[i] = label;
            }
        } else {
            // Text pages wrap their single label to two thirds of the screen width and have only
            // row 0.
            selectedRow = 0;
            itemLabels = GameEngine.wrapText(
                    GameEngine.labels[itemActions[selectedItem][0][0]],
                    (MainCanvas.screenWidth << 1) / 3);
        }

        // Page 0 moves the box right of the photo, starting at two thirds of its width, with a
        // fixed height of 90.
        if (selectedItem == 0) {
            menuBounds[0] = (photoSprite.bounds[2] << 1) / 3;
            menuBounds[1] = MainCanvas.screenHeight / 3;
            menuBounds[2] = MainCanvas.screenWidth;
            menuBounds[3] = menuBounds[1] + 18 * 5;
        }

        int maxWidth = 0;
        for (int j = 0, w; j < itemLabels.length; j++) {
            w = GameEngine.font.stringWidth(itemLabels[j]);
            if (w > maxWidth)
                maxWidth = w;
        }
        // Centres the box on the widest label within the earlier span: left 10, right 166 and a
        // widest label of 80 give left 48 and right 128.
        menuBounds[0] = (menuBounds[0] + menuBounds[2] - maxWidth) / 2;
        menuBounds[2] = menuBounds[0] + maxWidth;
        menuInnerWidth = menuBounds[2] - menuBounds[0];
    }

    /**
     * Enters a transition state; phases 0 and 1 fall back to 2 and 3 when there is no backBuffer
     * to slide, since the slide needs the snapshot.
     */
    private static void setPhase(int phase) {
        switch (phase) {
        case 0:
        case 1:
            // States 4 and 5 exist only while this snapshot is painted: 4 leaves the labels out so
            // they scroll in later, and 5 keeps only the highlighted row and hides the particles.
            if (backBuffer == null) {
                phase = (phase == 0) ? 2 : 3;
            } else {
                // render the menu once into the back buffer for the slide effect
                transitionState = (phase == 1) ? 5 : 4;
                paint(backBuffer.getGraphics());
                // Sized so that offset 0 shows every 12-pixel band and the full limit shows none;
                // a 208-pixel screen gives 208*5/3/12 + 12 = 40.
                slideLimit = MainCanvas.screenHeight * 5 / 3 / 12 + 12;
                slideOffset = (phase == 0) ? slideLimit : 0;
            }
            break;
        // Leaving page 0 starts the photo hiding from its full size, or from the point a running
        // reveal had reached.
        case 6:
            if (selectedItem == 0) {
                if (flashOffset < 0) {
                    flashOffset = -flashOffset;
                } else {
                    flashOffset = 32;
                }
            }
            break;
        // Entering any other state on page 0 starts the photo reveal, reversing a hide that is
        // still running, and flings every particle in a new direction.
        default:
            if (selectedItem == 0) {
                if (flashOffset > 0)
                    flashOffset = -flashOffset;
                else
                    flashOffset = -1;
            }
            for (int p = 0; p < 25; p++) {
                particleVelX[p] = GameEngine.randomInt(24576) - 12288;
                particleVelY[p] = GameEngine.randomInt(24576) - 12288;
            }
            break;
        }
        transitionState = phase;
        frameTick = 0;
    }

    /**
     * Advances one frame; all frame-to-frame behaviour of the title screen lives here.
     */
    public static void update() {

        // Music fades out while sliding out or when finished, as well as when disabled, and fades
        // back in otherwise, 4 units a frame.
        int targetVolume = (!GameEngine.musicOn || transitionState == 1 || transitionState == 8) ? 0
                : SoundPlayer.VOLUMES[1];
        if (musicVolume > targetVolume) {
            musicVolume -= 4;
            if (musicVolume < 0)
                musicVolume = 0;
            SoundPlayer.setVolume(musicVolume);
            // At silence the track is stopped outright, and musicOn records that it must be
            // restarted before it can be heard again.
            if (musicVolume == 0) {
                titleMusic.stopIfCurrent();
                musicOn = false;
            }
        } else if (musicVolume < targetVolume) {
            musicVolume += 4;
            if (musicVolume > targetVolume)
                musicVolume = targetVolume;
            SoundPlayer.setVolume(musicVolume);
        }

        // States 0 and 1 slide the snapshot in or out by 2 per frame; 2 and 3 last a single frame
        // and return before the input and particle code runs.
        switch (transitionState) {
        case 0:
        case 1:
            if (transitionState == 0) {
                slideOffset -= 2;
                if (slideOffset <= 0 || backBuffer == null) {
                    setPhase(2);
                    return;
                }
            } else {
                slideOffset += 2;
                if (slideOffset > slideLimit || backBuffer == null) {
                    setPhase(3);
                }
            }
            return;
        // After the slide-in, the labels become interactive with the photo drawn whole rather than
        // revealed.
        case 2:
            setPhase(7);
            flashOffset = 0;
            return;
        case 3:
            // After the slide-out, selectedItem becomes the chosen row's target so the rest of the
            // program can read which exit was taken.
            selectedItem = itemActions[selectedItem][selectedRow][2];
            transitionState = 8;
            return;
        // Spreads the labels until they pass the box edge, then opens the target page; if
        // selectItem began a slide-out instead, this page stays as it is.
        case 6:
            int n = (menuBounds[3] - menuBounds[1]) / 2 + buttonHeight;
            scrollAnimation += (itemTypes[selectedItem] == 0) ? 6 : 12;
            if (scrollAnimation > n) {
                int index = (itemTypes[selectedItem] == 0) ? selectedRow : 0;
                if (!selectItem(itemActions[selectedItem][index][2]))
                    setPhase(7);
            }
            break;
        }

        // Steps flashOffset toward its end value; the negative side jumps back to 0 once the photo
        // is fully shown.
        if (flashOffset != 0) {
            if (flashOffset > 0) {
                flashOffset -= 2;
                if (flashOffset < 0)
                    flashOffset = 0;
            } else {
                flashOffset -= 2;
                if (flashOffset < -32)
                    flashOffset = 0;
            }
        }
        int moved = 0;
        // Eases the scroll by a third of what remains, clamped between 1 and 10 pixels a frame.
        if (scrollOffset < 0) {
            scrollOffset += GameEngine.max(GameEngine.min(-scrollOffset / 3,
                    10), 1);
        } else if (scrollOffset > 0) {
            scrollOffset -= GameEngine.max(GameEngine.min(scrollOffset / 3,
                    10), 1);
        }
        // Keys are read only while interactive, on a fresh press or once the repeat delay has run
        // out.
        if (transitionState == 7 && frameTick <= 1) {
            // Moves up a row, shifting the scroll by one row so the text glides instead of
            // jumping; a new move waits until the glide is almost done.
            if ((MainCanvas.keyMask & 2) != 0) {
                if (selectedRow > 0
                        && GameEngine.abs(scrollOffset) < buttonHeight - 8) {
                    selectedRow--;
                    scrollOffset += buttonHeight;
                    moved = 1;
                }
            }
            if ((MainCanvas.keyMask & 0x40) != 0) {
                if (selectedRow < itemLabels.length - 1
                        && GameEngine.abs(scrollOffset) < buttonHeight - 8) {
                    selectedRow++;
                    scrollOffset -= buttonHeight;
                    moved = 1;
                }
            }
            // Either confirm bit acts the same way: a plain row or a non-list page scrolls away
            // toward its target, a toggle row flips its setting in place.
            if ((MainCanvas.keyMask & 0x100) != 0
                    || (MainCanvas.keyMask & 0x200) != 0) {
                if (itemTypes[selectedItem] != 0
                        || itemActions[selectedItem][selectedRow][1] == 0) {
                    setPhase(6);
                    // A list row leading out of the title screen keeps the photo as it is, since
                    // the screen is about to slide away.
                    if (itemTypes[selectedItem] == 0) {
                        switch (itemTypes[itemActions[selectedItem][selectedRow][2]]) {
                        case 2:
                        case 3:
                            flashOffset = 0;
                        }
                    }
                } else {
                    switch (itemActions[selectedItem][selectedRow][1]) {
                    case 1:
                        GameEngine.musicOn = !GameEngine.musicOn;
                        // Turning music back on after the fade stopped it restarts the track;
                        // update then fades it in from 0.
                        if (!musicOn) {
                            titleMusic.play(false, (byte) 10);
                            musicOn = true;
                        }
                        layoutMenu();
                        break;
                    case 2:
                        GameEngine.vibrationOn = !GameEngine.vibrationOn;
                        MainCanvas.vibrate(500);
                        layoutMenu();
                        break;
                    }
                }
                // Confirm flings the settled particles randomly up or down.
                moved = (GameEngine.randomInt(2) << 1) - 1;
            }
            // Back jumps to a list's last row, whose target is the page to return to, and keeps
            // the labels visually still by adjusting the scroll.
            if ((MainCanvas.keyMask & 0x400) != 0) {
                if (itemTypes[selectedItem] == 0) {
                    int previousRow = selectedRow;
                    selectedRow = itemActions[selectedItem].length - 1;
                    scrollOffset += buttonHeight * (previousRow - selectedRow);
                }
                setPhase(6);
                flashOffset = 0;
            }
        }
        int moveDir = moved;

        // particles are pulled towards the highlighted label
        for (int p = 0; p < 25; p++) {
            // Settled particles get a fresh random velocity whose vertical sign follows moveDir.
            if (moveDir != 0 && particleReset[p]) {
                particleReset[p] = false;
                particleVelX[p] = GameEngine.randomInt(24576) - 12288;
                particleVelY[p] = GameEngine.randomInt(12288);
                particleVelY[p] *= moveDir;
                continue;
            }
            // Each particle aims at its own point along the highlighted label's width, spreading
            // the swarm under the text.
            int dx = cursorX - (particleX[p] >> 10) + p * cursorWidth / 25;
            int dy = cursorY - (particleY[p] >> 10);
            int dist;
            if ((dist = GameEngine.sqrt((dx * dx + dy * dy))) > 0) {
                int strength;
                // Pull strength is the distance clamped to 4..32, so far particles are pulled
                // hardest and close ones still move.
                if ((strength = (dist > 32) ? 32 : dist) < 4)
                    strength = 4;
                // Target velocity in fixed point: unit direction times 12 pixels, scaled by
                // strength/32. For dx 30, dy 40 (dist 50): 30720 / 50 * 12 * 32 / 32 = 7368, about
                // 7.2 pixels a frame.
                int stepX = (dx << 10) / dist * 12 * strength / 32;
                int stepY = (dy << 10) / dist * 12 * strength / 32;
                // Velocity nudges toward the target by about 1.3 pixels a frame, so particles
                // overshoot and orbit rather than stopping.
                if (particleVelX[p] < stepX)
                    particleVelX[p] += 1365;
                else
                    particleVelX[p] -= 1365;
                if (particleVelY[p] < stepY)
                    particleVelY[p] += 1365;
                else
                    particleVelY[p] -= 1365;
                if (dist < 6)
                    particleReset[p] = true;
            }
        }

        for (int p = 0; p < 25; p++) {
            particleX[p] += particleVelX[p];
            particleY[p] += particleVelY[p];
        }
        // Repeat countdown; it stops at 1 so a held key keeps acting every frame.
        if (frameTick > 1)
            frameTick--;

        if (frameTick >= 2 && MainCanvas.keyMask == 0)
            frameTick = 0;
        if (frameTick == 1 && MainCanvas.keyMask == 0)
            frameTick = 0;
        // A fresh press sets 8 after the key has already acted this frame.
        if (frameTick == 0 && MainCanvas.keyMask != 0)
            frameTick = 8;
    }

    /**
     * Draws the current state; outside the slides it draws into backBuffer and copies that to
     * graphics at the end.
     */
    public static void paint(Graphics graphics) {
        Graphics g;
        if (backBuffer == null)
            g = graphics;
        else
            g = backBuffer.getGraphics();

        // States 2 and 3 draw nothing, as update leaves them on the next frame.
        switch (transitionState) {
        case 2:
        case 3:
            return;
        case 8:
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            break;
        // The slide draws the snapshot straight to the screen band by band from the bottom, each
        // band opening later the lower it sits.
        case 0:
        case 1:
            g = graphics;
            if (backBuffer != null) {
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int width = MainCanvas.screenWidth;
                int height = MainCanvas.screenHeight;
                for (int y = height - 12; y >= -12; y -= 12) {
                    int clipH;
                    // A band's visible height is the slide progress minus about 5/36 of its y,
                    // capped at 12 and drawn from its bottom edge upward.
                    if ((clipH = slideLimit - slideOffset - y * 5 / 3 / 12) >= 0) {
                        if (clipH > 12)
                            clipH = 12;
                        g.setClip(0, y + 12 - clipH, width, clipH);
                        g.drawImage(backBuffer, 0, 0, 0);
                    }
                }
                g.setClip(0, 0, width, height);
            }
            return;
        default:
            short tileW = GameEngine.menuBackground.bounds[2];
            short tileH = GameEngine.menuBackground.bounds[3];
            // Tiles the background from the bottom-right corner until the screen is covered.
            for (int y = MainCanvas.screenHeight - tileH; y > -tileH; y -= tileH) {
                for (int x = MainCanvas.screenWidth - tileW; x > -tileW; x -= tileW) {
                    GameEngine.menuBackground.draw(g, x, y, 1, false);
                }
            }
            // The photo is drawn whole only on page 0 when no flash is running, and with the
            // banded reveal whenever a flash is running.
            if (flashOffset != 0 || flashOffset == 0 && selectedItem == 0) {
                Graphics gf = g;
                if (flashOffset == 0) {
                    photoSprite.draw(gf, 0, MainCanvas.screenHeight
                            - photoSprite.bounds[3], 1, false);
                } else {
                    int absFlash = GameEngine.abs(flashOffset);
                    short photoWidth = photoSprite.bounds[2];
                    int baseY = MainCanvas.screenHeight
                            - photoSprite.bounds[3];
                    for (int y = photoSprite.bounds[3] - 12; y >= -12; y -= 12) {
                        int clipH;
                        // Same banded reveal as the slide, driven by the size of flashOffset
                        // within the photo.
                        if ((clipH = absFlash - y * 5 / 3 / 12) >= 0) {
                            if (clipH > 12)
                                clipH = 12;
                            gf.setClip(0, baseY + y + 12 - clipH, photoWidth,
                                    clipH);
                            photoSprite.draw(gf, 0, baseY, 1, false);
                        }
                    }
                    gf.setClip(0, 0, MainCanvas.screenWidth,
                            MainCanvas.screenHeight);
                }
            }
            // State 4 is the snapshot without labels.
            if (transitionState != 4) {
                Graphics gt = g;
                int left = menuBounds[0];
                int top = menuBounds[1];
                int right = menuBounds[2];
                int bottom = menuBounds[3];
                // Offsets every label by half of what remains of 90 pixels after the font height.
                int textInset = (90 - GameEngine.font.getHeight()) / 2;
                gt.setClip(left, top, menuInnerWidth, bottom - top);
                // While sliding out only the highlighted row is drawn, so the snapshot shows the
                // choice alone.
                for (int k = itemLabels.length - 1; k >= 0; k--) {
                    if (transitionState != 5 || k == selectedRow) {
                        int textX = itemTypes[selectedItem] != 4 ? (left + right - GameEngine.font
                                .stringWidth(itemLabels[k])) / 2
                                : left;
                        int textY = top + (k - selectedRow) * buttonHeight
                                - scrollOffset + textInset;
                        // During the spread, rows above move up and rows below move down; on
                        // non-list pages the single row moves up too.
                        if (scrollAnimation > 0) {
                            if (k < selectedRow)
                                textY -= scrollAnimation;
                            else if (k > selectedRow)
                                textY += scrollAnimation;
                            else if (itemTypes[selectedItem] != 0)
                                textY -= scrollAnimation;
                        }
                        // Rows wholly outside the box are skipped.
                        if (textY + buttonHeight >= top && textY <= bottom) {
                            if (k == selectedRow) {
                                if (itemTypes[selectedItem] == 0) {
                                    gt.setColor(14364954);
                                } else {
                                    gt.setColor(16777215);
                                }
                                // The highlighted row's position is kept for the particles in the
                                // next update.
                                cursorX = textX;
                                cursorY = textY + GameEngine.font.getHeight();
                                cursorWidth = GameEngine.font
                                        .stringWidth(itemLabels[k]);
                            } else {
                                gt.setColor(16777215);
                            }
                            // High-score rows draw the score at the right, then clip the name to
                            // end 5 pixels before the score so long names don't overlap it.
                            if (itemTypes[selectedItem] == 4
                                    && HighScoreScreen.highScoreCount > 0) {
                                String scoreText = HighScoreScreen.highScores[k]
                                        + "";
                                int scoreX = right
                                        - GameEngine.font
                                                .stringWidth(scoreText);
                                gt.setClip(0, top, MainCanvas.screenWidth,
                                        bottom - top);
                                gt.drawString(scoreText, scoreX + 14, textY, 0);
                                gt.setClip(0, top, scoreX - 5, bottom - top);
                                gt.drawString(itemLabels[k], textX - 15, textY,
                                        0);
                            } else {
                                gt.drawString(itemLabels[k], textX, textY, 0);
                            }
                        }
                    }
                }
                // Non-list pages send the particle target past the bottom-right corner, so the
                // swarm drifts off screen.
                if (itemTypes[selectedItem] != 0) {
                    cursorX = MainCanvas.screenWidth + 20;
                    cursorY = MainCanvas.screenHeight + 20;
                }
                gt.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                drawParticles(g);
            }
            // The name sprite is centred at the top with the title sprite 3 pixels below it.
            nameSprite.draw(g, (MainCanvas.screenWidth - nameSprite.bounds[2]) / 2,
                    0, 1, false);
            titleSprite.draw(
                    g,
                    (MainCanvas.screenWidth - titleSprite.bounds[2]) / 2,
                    (nameSprite.bounds[3] + 3), 1, false);
            break;
        }

        if (backBuffer != null)
            graphics.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Each particle is one pixel at the integer part of its fixed-point position; none are drawn
     * in the slide-out snapshot.
     */
    private static void drawParticles(Graphics graphics) {
        if (transitionState == 5)
            return;
        graphics.setColor(9881599);
        for (int i = 0; i < 25; i++) {
            graphics.fillRect(particleX[i] >> 10, particleY[i] >> 10, 1, 1);
        }
    }

    /**
     * Draws frame 3 of the button sheet in the bottom-right corner, plus frame 2 in the
     * bottom-left when showBack is set, both 2 pixels from the edges.
     */
    public static void drawFooter(Graphics graphics, boolean compact,
            boolean showBack) {
        if (showBack)
            buttonSprites.draw(graphics, 2, MainCanvas.screenHeight - 2
                    - buttonSprites.bounds[3], 2, false);
        buttonSprites.draw(graphics, MainCanvas.screenWidth - 2
                - buttonSprites.bounds[2], MainCanvas.screenHeight - 2
                - buttonSprites.bounds[3], 3, false);
    }
}
