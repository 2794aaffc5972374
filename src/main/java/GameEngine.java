/*
 * Holds the game's global state as static fields and static helpers that any class calls without
 * an instance. The integer math uses fixed point with 10 fraction bits, so 1024 stands for 1.0,
 * and sin, cos and mul all keep that scale. The string table comes from loadLanguage. wrapText
 * measures with the font field and randomInt draws from random, so both fields must be assigned
 * before those calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared game state and helpers: the screen mode, the string table,
 * the options, fixed-point math (10 fraction bits) and timing.
 */
public final class GameEngine {

    // Screen that MainCanvas.paint draws.
    public static int screenMode;
    public static int mode;

    public static String[] labels;
    public static Font font;

    public static Sprite menuBackground;
    public static Image backBuffer;

    // Loading icon drawn by MainCanvas.
    public static boolean overlayOn;

    public static boolean paused;
    public static boolean paintSuspended;
    public static boolean soundEnabled;
    public static boolean musicOn = true;
    public static boolean vibrationOn = true;

    public static Random random;
    public static RecordStore recordStore;

    /**
     * Sets mode only; screenMode, which paint reads, is left unchanged.
     */
    public static void setMode(int newMode) {
        mode = newMode;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int sqrt(int value) {
        return (int) Math.sqrt(value);
    }

    // Angles are radians times 1024; the result is times 1024.
    public static int sin(int angle) {
        // Example: angle 1608 is 1.5703125 radians, whose sine is about 0.9999999; times 1024 that
        // is just under 1024, which truncates to 1023.
        return (int) (Math.sin(angle / 1024.0) * 1024.0);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 1024.0) * 1024.0);
    }

    public static int mul(int a, int b) {
        // Example: 1536 times 2048 (1.5 times 2.0) is 3145728, and shifting right by 10 gives
        // 3072, which is 3.0; the raw product must stay within int range.
        return a * b >> 10;
    }

    public static int randomInt(int bound) {
        // random must be assigned first, and bound must be positive, as Random.nextInt requires.
        return random.nextInt(bound);
    }

    public static void pause(long millis) {
        try {
            // An interrupt ends the sleep early and is swallowed, so callers cannot tell a short
            // wait from a full one.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // Sleeps what is left of a frame of frameMillis milliseconds.
    public static void waitFrame(long start, long now, int frameMillis) {
        // Example: a 50 ms frame with start 1000 and now 1030 leaves 20, so it sleeps 20 ms; an
        // overrun frame gives zero or less and no sleep.
        long left = frameMillis - (now - start);
        if (left > 0) {
            pause(left);
        }
    }

    // Reads a UTF-8 string table, one string a line.
    public static void loadLanguage(String path) {
        // On an IOException, labels keeps whatever value it had before.
        try {
            // The lookup goes through the class of the path String, so path must be absolute,
            // starting with a slash, to avoid resolving inside that class's package.
            InputStream stream = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The whole resource is buffered before decoding, so multi-byte UTF-8 characters are
            // never split.
            for (int read; (read = stream.read()) != -1; ) {
                data.write(read);
            }
            stream.close();
            String text = new String(data.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            // Each newline ends one entry, and a carriage return before it stays in the string;
            // text ending with a newline adds a final empty entry.
            for (int end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
                lines.addElement(text.substring(start, end));
            }
            lines.addElement(text.substring(start));
            labels = new String[lines.size()];
            lines.copyInto(labels);
        } catch (IOException e) {
        }
    }

    public static void initSound() {
        try {
            // If the load fails, this call leaves titleMusic unassigned and the error is dropped.
            TitleMenu.titleMusic = StreamUtil.loadArchive("/title.mid", 1);
        } catch (IOException e) {
        }
    }

    // -1 stops the sound that is playing; nothing plays another track here.
    public static void playMusic(int track) {
        SoundPlayer.stopAll();
    }

    // Bytes of a resource after its 2-byte header.
    public static int resourceSize(String path) {
        InputStream stream = path.getClass().getResourceAsStream(path);
        byte[] buffer = new byte[512];
        int size = 0;
        try {
            // Counts every byte of the stream in 512-byte reads, stopping when read returns -1 or
            // 0.
            for (int read; (read = stream.read(buffer)) > 0; size += read) {
            }
            stream.close();
        } catch (IOException e) {
        }
        // Subtracting 2 drops the header bytes; after a read error the partial count is used, and
        // an empty stream gives -2.
        return size - 2;
    }

    // Splits text into lines no wider than width in the current font.
    public static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // Uses <= so the word after the last space is still handled: with "ab cd", start goes 0,
        // then 3, then 6, which ends the loop.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word moves to a new line only when the current line holds something, so a single
            // word wider than width stays alone on its line, unbroken.
            if (line.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Index of the space nearest the middle of text.
    public static int wordBreakIndex(String text) {
        int middle = text.length() / 2;
        int before = text.lastIndexOf(' ', middle);
        int after = text.indexOf(' ', middle);
        // Example: "one two three" has middle 6, with spaces at 3 and 7; 7 minus 6 is less than 6
        // minus 3, so 7 is returned. Ties go to the earlier space, and text without a space gives
        // -1.
        if (before == -1 || (after != -1 && after - middle < middle - before)) {
            return after;
        }
        return before;
    }
}
