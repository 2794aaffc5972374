/*
 * JUnit tests that play the game on a Phone, steering and checking it by reading and setting
 * fields of game classes by name. One Phone.AdServer serves every test, and each test gets a fresh
 * Phone. Helpers walk the title menu, turn tiles by placing the cursor and pressing FIRE, wait
 * until tiles settle and find tiles by value. Some tests call static game methods directly: score
 * insertion, fixed-point math and word breaking run without the phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's jobs, played through WRAPPER as the emulator runs it, and the rules they rest on. */
public class GameTest {
    static Phone.AdServer server;
    Phone phone;

    @BeforeClass
    public static void serveAds() throws Exception {
        // ConcurrentAds=1 and a single start ad with Count=50 give every test's start enough
        // showings.
        server = new Phone.AdServer("Interval=600000\nConcurrentAds=1\nShowAdsImmediately=true\n"
                + "AccountID=test\nAppID=YOUR_APP_ID\nStartApp=true\nad.1.file=start.png\nad.1.Count=50\n"
                + "ad.1.GamePlacement=st\n");
    }

    @AfterClass
    public static void stopAds() {
        server.close();
    }

    @Before
    public void newPhone() throws Exception {
        phone = new Phone(server.url());
    }

    private String[] labels() throws Exception {
        return (String[]) phone.get("GameEngine", "labels");
    }

    private String[] menuLabels() throws Exception {
        return (String[]) phone.get("TitleMenu", "itemLabels");
    }

    /** Moves to a row of the title menu and opens it; waits for the page it leads to. */
    private void openTitleItem(int row, int item) throws Exception {
        // Moves one row per press, up or down, toward the target row; each press waits for that
        // row. For example, going from row 4 to row 1 takes three UP presses.
        for (int current; (current = phone.getInt("TitleMenu", "selectedRow")) != row; ) {
            int next = current < row ? current + 1 : current - 1;
            phone.pressUntil(next > current ? Phone.DOWN : Phone.UP, "menu row",
                    () -> phone.getInt("TitleMenu", "selectedRow") == next);
        }
        // FIRE starts a transition; the page counts as open once the selected item matches and
        // transitionState is back at the value it had before the press.
        phone.pressUntil(Phone.FIRE, "title item", () -> phone.getInt("TitleMenu", "transitionState") != 7);
        phone.waitUntil("item " + item, () -> phone.getInt("TitleMenu", "selectedItem") == item
                && phone.getInt("TitleMenu", "transitionState") == 7, 20);
    }

    private void back() throws Exception {
        // SOFT_LEFT returns to the main menu, which is item 0.
        phone.pressUntil(Phone.SOFT_LEFT, "back", () -> phone.getInt("TitleMenu", "transitionState") != 7);
        phone.waitUntil("the main menu", () -> phone.getInt("TitleMenu", "selectedItem") == 0
                && phone.getInt("TitleMenu", "transitionState") == 7, 20);
    }

    private int gameState() throws Exception {
        return phone.getInt("PuzzleGame", "gameState");
    }

    private byte[] tiles(String name) throws Exception {
        return (byte[]) phone.get("PuzzleGame", name);
    }

    /** From the title menu into a level's play. */
    private void play() throws Exception {
        openPlay();
        phone.pressUntil(Phone.FIRE, "play", () -> gameState() == 5);
    }

    private void openPlay() throws Exception {
        phone.pressUntil(Phone.FIRE, "play", () -> phone.getInt("TitleMenu", "transitionState") != 7);
        // The start menu counts as ready only when both gameState and menuPhase have reached the
        // values that play() and the game-menu test wait for.
        phone.waitUntil("the start menu", () -> gameState() == 7
                && ((Number) phone.get("PuzzleGame", "menuPhase")).intValue() == 2, 30);
    }

    /** Turns the tile at index with the cursor. */
    private void turn(int index) throws Exception {
        phone.waitUntil("play", () -> gameState() == 5, 10);
        // The grid is five tiles wide. For example, index 12 gives column 2 and row 2.
        phone.set("PuzzleGame", "cursorCol", index % 5);
        phone.set("PuzzleGame", "cursorRow", index / 5);
        // A tile counts as turning as soon as its state leaves 0.
        phone.pressUntil(Phone.FIRE, "tile " + index + " turning", () -> tiles("tILE_STATE")[index] != 0);
    }

    private void waitSettled(int... indexes) {
        // Settled means every given tile is at state 0 or 2 and the game is at one of the two
        // states this test class waits on during and after play.
        phone.waitUntil("tiles settled", () -> {
            for (int index : indexes) {
                byte state = tiles("tILE_STATE")[index];
                if (state != 0 && state != 2) {
                    return false;
                }
            }
            return gameState() == 5 || gameState() == 11;
        }, 10);
    }

    private int tileOf(int value, int skip) throws Exception {
        byte[] values = tiles("tILE_VALUE");
        for (int i = 0; i < values.length; i++) {
            // skip is counted down only for tiles that match and are not at state 2. For example,
            // skip 1 returns the second such tile; -1 means there is none.
            if (values[i] == value && tiles("tILE_STATE")[i] != 2 && skip-- == 0) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void startShowsLanguagesThenTitleMenuInTheChosenLanguage() throws Exception {
        // Language 3 is chosen, and the German labels below confirm that the whole menu uses it.
        phone.startToTitle(3);
        assertEquals("Spielen", labels()[2]);
        assertEquals(Arrays.asList("Spielen", "Bestenliste", "Optionen", "Hilfe", "\u00dcber", "Beenden"),
                Arrays.asList(menuLabels()));
        // The last default high-score name is label 0 of the loaded language.
        assertEquals(labels()[0], ((String[]) phone.get("HighScoreScreen", "highScoreNames"))[9]);
    }

    @Test
    public void optionsHelpAboutAndEmptyHighScorePages() throws Exception {
        phone.startToTitle(0);
        // Row 2 opens item 3, where the music and vibration toggles change their labels when
        // fired.
        openTitleItem(2, 3);
        assertEquals(Arrays.asList("Music On", "Vibration On", "Back"), Arrays.asList(menuLabels()));
        phone.pressUntil(Phone.FIRE, "music off", () -> menuLabels()[0].equals("Music Off"));
        assertFalse((Boolean) phone.get("GameEngine", "musicOn"));
        phone.pressUntil(Phone.DOWN, "vibration row", () -> phone.getInt("TitleMenu", "selectedRow") == 1);
        phone.pressUntil(Phone.FIRE, "vibration off", () -> menuLabels()[1].equals("Vibration Off"));
        back();
        openTitleItem(3, 4);
        // The help, about and high-score texts must wrap into lines that rebuild the label
        // exactly.
        assertWrapped(labels()[8], menuLabels());
        back();
        openTitleItem(4, 5);
        assertWrapped(labels()[9], menuLabels());
        back();
        openTitleItem(1, 2);
        assertWrapped(labels()[10], menuLabels());
    }

    private void assertWrapped(String text, String[] lines) throws Exception {
        // Text of 20 or more characters must wrap into more than one line, and each line must fit
        // within two thirds of the screen width. For example, a 240-pixel screen allows 160
        // pixels.
        assertTrue(lines.length > 1 || text.length() < 20);
        assertEquals(text, String.join(" ", lines));
        Object font = phone.get("GameEngine", "font");
        for (String line : lines) {
            int width = (Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, line);
            assertTrue(line, width <= phone.getInt("MainCanvas", "screenWidth") * 2 / 3);
        }
    }

    @Test
    public void levelWonThenLostAndTheNameEnteredIsKeptAfterARestart() throws Exception {
        phone.startToTitle(0);
        play();
        long before = (Long) phone.get("PuzzleGame", "timeEnd");
        // One minute is taken off the clock at the start of the level.
        phone.set("PuzzleGame", "timeEnd", before - 60000);

        // a wrong pair closes again
        int first = tileOf(0, 0);
        int wrong = tileOf(1, 0);
        turn(first);
        turn(wrong);
        waitSettled(first, wrong);
        assertEquals(0, tiles("tILE_STATE")[first]);
        assertEquals(0, tiles("tILE_STATE")[wrong]);

        // the bonus tile closes the first time, gives time the second
        int bonus = tileOf(12, 0);
        turn(bonus);
        waitSettled(bonus);
        assertEquals(0, tiles("tILE_STATE")[bonus]);
        long end = (Long) phone.get("PuzzleGame", "timeEnd");
        turn(bonus);
        waitSettled(bonus);
        assertEquals(2, tiles("tILE_STATE")[bonus]);
        // Opening the bonus tile the second time adds at least 39000 ms to the end time.
        assertTrue((Long) phone.get("PuzzleGame", "timeEnd") >= end + 39000);

        // matched pairs stay open, the last one wins the level
        for (int value = 0; value < 12; value++) {
            int a = tileOf(value, 0);
            int b = tileOf(value, 1);
            turn(a);
            turn(b);
            if (value == 11) {
                // the reshuffle falls due on the frame that the last pair is matched
                phone.waitUntil("the last pair's fade", () -> gameState() == 6, 5);
                phone.set("PuzzleGame", "nextReshuffle", 0L);
                phone.set("PuzzleGame", "checkDelay", 1);
            }
            waitSettled(a, b);
            assertEquals(2, tiles("tILE_STATE")[a]);
            assertEquals(2, tiles("tILE_STATE")[b]);
        }
        phone.waitUntil("the level's end", () -> gameState() == 11, 10);
        // The time left is turned into score until it reaches zero, so the score must be positive
        // afterwards.
        phone.waitUntil("time turned into score", () -> (Long) phone.get("PuzzleGame", "timeLeft") <= 0, 60);
        int score = phone.getInt("PuzzleGame", "score");
        assertTrue(score > 0);
        phone.pressUntil(Phone.FIRE, "next level", () -> gameState() != 11);
        // The next level's start menu must come with difficulty 1.
        phone.waitUntil("the next level", () -> gameState() == 7 && phone.getInt("PuzzleGame", "difficulty") == 1, 30);

        // the next level lost: time runs out
        phone.pressUntil(Phone.FIRE, "play", () -> gameState() == 5);
        // Moving the end time to now makes the time run out at once, so the level is lost with a
        // score message.
        phone.set("PuzzleGame", "timeEnd", System.currentTimeMillis());
        phone.waitUntil("time up", () -> gameState() == 11
                && ((String) phone.get("PuzzleGame", "messageText")).startsWith("Score"), 20);
        phone.pressUntil(Phone.FIRE, "the end", () -> gameState() != 11);

        // the name entry
        phone.waitUntil("the name entry", () -> phone.getInt("GameEngine", "screenMode") == 10
                && phone.getInt("HighScoreScreen", "state") == 0, 30);
        // FIRE on index 0 enters "A"; RIGHT then moves to index 1, and the frame of that press is
        // kept.
        phone.pressUntil(Phone.FIRE, "A", () -> "A".equals(phone.get("HighScoreScreen", "enteredName")));
        int[] pressedAt = new int[1];
        phone.pressUntil(Phone.RIGHT, "B", () -> {
            pressedAt[0] = phone.getInt("HighScoreScreen", "frameCounter");
            return phone.getInt("HighScoreScreen", "selectedIndex") == 1;
        });
        // the letter row eases back in a few frames (one pixel a frame would take twenty)
        phone.waitUntil("12 frames on", () -> phone.getInt("HighScoreScreen", "frameCounter") - pressedAt[0] >= 12, 5);
        assertEquals(0, phone.getInt("HighScoreScreen", "scrollOffset"));
        phone.pressUntil(Phone.FIRE, "AB", () -> "AB".equals(phone.get("HighScoreScreen", "enteredName")));
        phone.pressUntil(Phone.FIRE, "ABB", () -> "ABB".equals(phone.get("HighScoreScreen", "enteredName")));
        // Jumping to index 35 and pressing RIGHT reaches 36, where FIRE deletes the last letter;
        // index 37 finishes the entry.
        phone.set("HighScoreScreen", "selectedIndex", 35);
        phone.pressUntil(Phone.RIGHT, "#", () -> phone.getInt("HighScoreScreen", "selectedIndex") == 36);
        phone.pressUntil(Phone.FIRE, "delete", () -> "AB".equals(phone.get("HighScoreScreen", "enteredName")));
        phone.pressUntil(Phone.RIGHT, "done sign", () -> phone.getInt("HighScoreScreen", "selectedIndex") == 37);
        phone.pressUntil(Phone.FIRE, "done", () -> phone.getInt("HighScoreScreen", "state") != 0);
        phone.waitUntil("the high-score page", () -> phone.getInt("TitleMenu", "selectedItem") == 2
                && phone.getInt("TitleMenu", "transitionState") == 7, 30);
        // The new name heads the high-score page, and the score must still be there after the app
        // is started again.
        assertEquals("AB", menuLabels()[0]);

        phone.startToTitle(0);
        openTitleItem(1, 2);
        assertArrayEquals(new String[] {"AB"}, menuLabels());
        assertEquals(score, ((int[]) phone.get("HighScoreScreen", "highScores"))[0]);
    }

    @Test
    public void reshuffleMovesTwoTilesAcrossAndSwapsThem() throws Exception {
        phone.startToTitle(0);
        play();
        phone.set("PuzzleGame", "nextReshuffle", 0L);
        phone.waitUntil("a reshuffle", () -> phone.getInt("PuzzleGame", "rESHUFFLE_PIECE_A") != -1, 5);
        int a = phone.getInt("PuzzleGame", "rESHUFFLE_PIECE_A");
        int b = phone.getInt("PuzzleGame", "rESHUFFLE_PIECE_B");
        byte valueA = tiles("tILE_VALUE")[a];
        byte valueB = tiles("tILE_VALUE")[b];
        int size = phone.getInt("PuzzleGame", "size_icon");
        // The distance is measured in pixels along columns and rows. For example, tiles 0 and 7
        // are 2 columns and 1 row apart, so the distance is three tile sizes.
        int distance = Math.abs(a % 5 - b % 5) * size + Math.abs(a / 5 - b / 5) * size;
        phone.waitUntil("tile " + a + " half way", () -> {
            int[] x = (int[]) phone.get("PuzzleGame", "tileOffsetX");
            int[] y = (int[]) phone.get("PuzzleGame", "tileOffsetY");
            // Tile a must have moved more than half of that distance before the swap ends.
            return Math.abs(x[a]) + Math.abs(y[a]) > distance / 2;
        }, 5);
        phone.waitUntil("the swap", () -> phone.getInt("PuzzleGame", "rESHUFFLE_PIECE_A") == -1, 5);
        assertEquals(valueB, tiles("tILE_VALUE")[a]);
        assertEquals(valueA, tiles("tILE_VALUE")[b]);
    }

    @Test
    public void gameMenuContinuesSwitchesMusicAndQuits() throws Exception {
        phone.startToTitle(0);
        play();
        phone.pressUntil(Phone.SOFT_LEFT, "the game menu", () -> gameState() == 7);
        phone.waitUntil("the menu", () -> ((Number) phone.get("PuzzleGame", "menuPhase")).intValue() == 2, 5);
        phone.pressUntil(Phone.FIRE, "continue", () -> gameState() == 5);
        phone.pressUntil(Phone.SOFT_LEFT, "the game menu", () -> gameState() == 7);
        phone.waitUntil("the menu", () -> ((Number) phone.get("PuzzleGame", "menuPhase")).intValue() == 2, 5);
        // The game menu rows used here are continue, music, vibration and quit, selected as 0 to
        // 3.
        phone.pressUntil(Phone.DOWN, "music item", () -> phone.getInt("PuzzleGame", "menuSelection") == 1);
        phone.pressUntil(Phone.FIRE, "music off", () -> !(Boolean) phone.get("GameEngine", "musicOn"));
        phone.pressUntil(Phone.DOWN, "vibration item", () -> phone.getInt("PuzzleGame", "menuSelection") == 2);
        phone.pressUntil(Phone.DOWN, "quit item", () -> phone.getInt("PuzzleGame", "menuSelection") == 3);
        phone.pressUntil(Phone.FIRE, "quit", () -> gameState() != 7);
        phone.waitUntil("the title menu", () -> phone.getInt("GameEngine", "screenMode") == 4
                && phone.getInt("TitleMenu", "transitionState") == 7, 30);
        // Quitting from the game menu records no high score.
        assertEquals(0, phone.getInt("HighScoreScreen", "highScoreCount"));
    }

    @Test
    public void pauseStopsTheClockAndOpensTheMenuResumeGoesOn() throws Exception {
        phone.startToTitle(0);
        play();
        phone.midlet().getClass().getMethod("pauseApp").invoke(phone.midlet());
        assertEquals(7, gameState());
        assertTrue((Boolean) phone.get("GameEngine", "paused"));
        long left = (Long) phone.get("PuzzleGame", "timeLeft");
        // During the 1500 ms pause the clock must stand still: after resuming, the time left may
        // drop by at most 500 ms.
        Thread.sleep(1500);
        phone.midlet().getClass().getMethod("startApp").invoke(phone.midlet());
        assertFalse((Boolean) phone.get("GameEngine", "paused"));
        long leftNow = (Long) phone.get("PuzzleGame", "timeEnd") - System.currentTimeMillis();
        assertTrue(left + " / " + leftNow, leftNow > left - 500);
        phone.pressUntil(Phone.FIRE, "play", () -> gameState() == 5);
    }

    @Test
    public void secretKeySequenceScrollsTheTextUntilFire() throws Exception {
        phone.startToTitle(0);
        int[] keys = {Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN};
        // LEFT, UP, RIGHT, DOWN is pressed three times, 12 presses in all. The expected keyIndex
        // runs 1 to 11 and then wraps to 0; each step also counts as done once the scroller is
        // showing.
        for (int i = 0; i < 12; i++) {
            int target = (i + 1) % 12;
            phone.pressUntil(keys[i % 4], "step " + target, () -> phone.getInt("Main", "keyIndex") == target
                    || phone.getInt("GameEngine", "screenMode") == 2);
        }
        phone.waitUntil("the scroller", () -> phone.getInt("GameEngine", "screenMode") == 2, 5);
        assertEquals(labels()[38], "Thank you for playing Program!");
        phone.pressUntil(Phone.FIRE, "title", () -> phone.getInt("GameEngine", "screenMode") == 4);
    }

    @Test
    public void everyStringTableHasItsLinesAtTheirIndexes() throws Exception {
        phone.startToTitle(0);
        String[][] languages = (String[][]) phone.get("MainCanvas", "LANGUAGES");
        for (String[] language : languages) {
            phone.call("GameEngine", "loadLanguage", language[1]);
            String[] labels = labels();
            // Each language must have at least 39 labels; indexes 16, 26 and 27 must be empty and
            // all the others filled.
            assertTrue(language[1], labels.length >= 39);
            for (int i = 0; i < 39; i++) {
                boolean unused = i == 16 || i == 26 || i == 27;
                assertEquals(language[1] + " line " + i, unused, labels[i].isEmpty());
            }
        }
        // The last table loaded has "Jogar" at index 2, which shows that loadLanguage replaces the
        // labels.
        assertEquals("Jogar", labels()[2]);
    }

    @Test
    public void wrapTextKeepsALongWordOnItsOwnLine() throws Exception {
        phone.startToTitle(0);
        String[] lines = (String[]) phone.call("GameEngine", "wrapText", "a Superlongword b c", 30);
        // A word longer than the width stays whole on its own line, and the short words after it
        // share the next line.
        assertEquals(Arrays.asList("a", "Superlongword", "b c"), Arrays.asList(lines));
    }

    @Test
    public void tiledSheetWithASharedImageCutsEachFrameFromIt() throws Exception {
        BufferedImage strip = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = strip.createGraphics();
        paint.setColor(Color.RED);
        paint.fillRect(8, 0, 8, 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        byte[] file = png.toByteArray();
        ByteArrayOutputStream sheet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(sheet);
        // two 8 x 8 frames; tags: 8 x 8 tiles, one shared image; frames with no offsets and no size
        out.write(new byte[] {2, 0, 8, 0, 8, 2, 3, 2, 8, 8, 5, 0, 0, 0, 0});
        // Writes the PNG's chunks without its 8-byte signature and its final 12 bytes, which in a
        // valid PNG are the IEND chunk; the length comes first.
        out.writeInt(file.length - 20);
        out.write(file, 8, file.length - 20);
        out.write(new byte[] {0, 0, 0});
        Sprite sprite = new Sprite(new ByteArrayInputStream(sheet.toByteArray()));
        Image target = Image.createImage(8, 8);
        sprite.draw(target.getGraphics(), 0, 0, 2, false);
        int[] pixel = new int[1];
        // Pixel (4,4) must be red. Only the right half of the strip was painted red, so the drawn
        // frame was cut from the strip's x range 8 to 16.
        target.getRGB(pixel, 0, 1, 4, 4, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void insertScoreKeepsTheTenBestInOrder() {
        HighScoreScreen.initHighScoreArrays();
        HighScoreScreen.highScoreCount = 0;
        HighScoreScreen.insertScore(0, "ZERO");
        // A score of 0 is not inserted.
        assertEquals(0, HighScoreScreen.highScoreCount);
        for (int i = 1; i <= 11; i++) {
            HighScoreScreen.insertScore(i * 10, "P" + i);
        }
        assertEquals(10, HighScoreScreen.highScoreCount);
        // Inserting 11 scores keeps ten: 110 is first and 20 is last, so the score of 10 is gone.
        assertEquals("P11", HighScoreScreen.highScoreNames[0]);
        assertEquals(20, HighScoreScreen.highScores[9]);
        HighScoreScreen.insertScore(15, "LOW");
        // A score of 15, below the lowest kept score, changes nothing.
        assertEquals(20, HighScoreScreen.highScores[9]);
        HighScoreScreen.insertScore(60, "TIE");
        List<String> names = Arrays.asList(HighScoreScreen.highScoreNames);
        // A tie of 60 goes just before the existing 60 and pushes 20 out, so 30 becomes the last
        // score.
        assertEquals(names.indexOf("TIE") + 1, names.indexOf("P6"));
        assertEquals(30, HighScoreScreen.highScores[9]);
    }

    @Test
    public void fixedPointTrigAndMath() {
        assertEquals(0, GameEngine.sin(0));
        // 1024 stands for 1.0. Angles of 1608, 3216 and 6432 are close to a quarter, a half and a
        // full turn, since 6432 / 1024 is about 2π.
        assertEquals(1024, GameEngine.cos(0));
        assertEquals(1023, GameEngine.sin(1608), 1);
        assertEquals(-1024, GameEngine.cos(3216), 1);
        assertEquals(0, GameEngine.sin(6432), 2);
        assertEquals(512, GameEngine.mul(1024, 512));
        // mul divides the product by 1024. For example, -512 * 512 / 1024 gives -256.
        assertEquals(-256, GameEngine.mul(-512, 512));
        assertEquals(12, GameEngine.sqrt(150));
        assertEquals(5, GameEngine.min(5, 9));
        assertEquals(9, GameEngine.max(5, 9));
        assertEquals(7, GameEngine.abs(-7));
        // In both texts the expected index is that of the second space.
        assertEquals(9, GameEngine.wordBreakIndex("Hurry up, time runs"));
        assertEquals(8, GameEngine.wordBreakIndex("Hi there friend"));
    }
}
