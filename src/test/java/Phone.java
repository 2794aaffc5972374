/*
 * Runs the WRAPPER MIDlet inside MicroEmulator in the test JVM and lets tests steer it by
 * reflection. The constructor writes a temporary JAD carrying the ad server URL, takes the
 * emulator core out of a Headless and sets it up with in-memory record stores. start() reloads the
 * MIDlet, and type, get, set and call then reach game classes through that MIDlet's class loader,
 * so they work only after start(). Keys go to MainCanvas.instance, and commands are read and fired
 * through Displayable's private methods. The polling helpers treat any exception as "not yet", and
 * AdServer runs stubs/AdServer.java as a child process and collects its output.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, as a phone would run the jar:
 * WRAPPER with the manifest attributes of a JAD, its record stores kept in memory across restarts.
 * The game's classes live in the emulator's class loader, so they are reached by name.
 */
final class Phone {
    /**
     * Key codes handed unchanged to the canvas's keyPressed and keyReleased.
     */
    static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 20, SOFT_LEFT = 21, SOFT_RIGHT = 22;

    /**
     * One core per Phone; every start() calls initMIDlet on this same instance.
     */
    private final Common emulator;

    Phone(String adServerUrl) throws Exception {
        // Removed only when the JVM exits, not when the Phone is dropped.
        File jad = File.createTempFile("program", ".jad");
        jad.deleteOnExit();
        // MIDlet-1 names the class WRAPPER with no icon; adServerUrl is appended as given, so null
        // becomes the text "null".
        Files.writeString(jad.toPath(), "MIDlet-1: Program, , WRAPPER\nMIDlet-Name: Program\nMIDlet-Vendor: Program\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "Ad-Server-URL: " + adServerUrl + "\n");
        // Headless keeps its Common in a private field named emulator; the Headless itself is not
        // kept.
        emulator = (Common) field(Headless.class, "emulator").get(new Headless());
        // --rms memory selects in-memory record stores, WRAPPER is the MIDlet class, and
        // --propertiesjad supplies the JAD written above.
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "WRAPPER", "--propertiesjad", jad.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Starts the MIDlet anew (new classes, same record stores). */
    void start() {
        // The reloaded MIDlet is also a WRAPPER, so without clearing first the wait below could
        // succeed at once on the old instance.
        MIDletBridge.setCurrentMIDlet(null);
        emulator.initMIDlet(true);
        // Polls every 20 ms for up to 10 s.
        waitFor("the MIDlet", () -> midlet() != null && midlet().getClass().getName().equals("WRAPPER"), 10);
    }

    /**
     * Null before start() or right after the clear in start(); current() and type() then throw
     * NullPointerException.
     */
    MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /**
     * Resolves through the current MIDlet's loader, so after a restart a name gives that run's
     * class, not a Class object kept from before.
     */
    Class<?> type(String name) throws Exception {
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    /**
     * Static fields only, declared on that class itself; getDeclaredField does not find inherited
     * fields.
     */
    Object get(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    /**
     * Any Number works; a byte field holding 12 gives 12, and a non-number throws
     * ClassCastException.
     */
    int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    /**
     * Takes the first static method with that name and argument count; same-count overloads are
     * not told apart, and getDeclaredMethods has no fixed order.
     */
    Object call(String type, String name, Object... args) throws Exception {
        for (Method method : type(type).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // Exceptions thrown inside the method come wrapped in InvocationTargetException.
        throw new NoSuchMethodException(type + "." + name);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void key(String event, int keyCode) throws Exception {
        Object canvas = get("MainCanvas", "instance");
        // getMethod finds only public methods, including inherited ones such as Canvas's
        // keyPressed(int).
        canvas.getClass().getMethod(event, int.class).invoke(canvas, keyCode);
    }

    /**
     * Taps a key until the game shows that it read it: the key is released as soon as it was read (held on,
     * it would repeat), and pressed again when a paint cleared it before the game read it.
     */
    void pressUntil(int keyCode, String what, Check check) throws Exception {
        // At most 10 presses, each waiting up to 1 s plus a 100 ms pause, so it gives up after
        // about 11 s.
        for (int tries = 0; tries < 10; tries++) {
            key("keyPressed", keyCode);
            long end = System.currentTimeMillis() + 1000;
            boolean read = false;
            // Busy-polls without sleeping so the release follows the read as closely as possible.
            while (!read && System.currentTimeMillis() < end) {
                read = holds(check);
            }
            // Released whether read or not, so the next try is a fresh press.
            key("keyReleased", keyCode);
            if (read) {
                Thread.sleep(100);
                return;
            }
            // Success and failure both pause 100 ms, so back-to-back calls such as the DOWN
            // presses in startToTitle never press right after a release.
            Thread.sleep(100);
        }
        throw new AssertionError("no " + what + " after pressing " + keyCode);
    }

    /** Labels of the commands on the current screen. */
    List<String> commands() throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object command : commandList()) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    private Vector<?> commandList() throws Exception {
        // getCommands is not public here, hence setAccessible; the result keeps the screen's own
        // command order.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(current());
    }

    /** Chooses a command of the current screen, as its soft key does. */
    void choose(String label) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        for (Object command : commandList()) {
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(current())).commandAction((Command) command, current());
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + commands());
    }

    /** A port on this machine that nothing listens on. */
    static int freePort() throws Exception {
        // Port 0 lets the system pick; the socket is closed on return, so the port stays free only
        // until something else binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitFor(String what, BooleanSupplier condition, int seconds) {
        // The long multiplication keeps large second counts from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // A condition already true returns at once; the deadline is checked only after a failed
        // check.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Unlike BooleanSupplier, this allows checks that throw the checked exceptions of the
     * reflection helpers.
     */
    interface Check {
        boolean test() throws Exception;
    }

    /** Whether the check holds; the game thread may be halfway through changing what it reads. */
    static boolean holds(Check check) {
        try {
            return check.test();
        } catch (Exception e) {
            // A missing field or wrong name therefore shows up only as a timeout; Errors still
            // propagate.
            return false;
        }
    }

    void waitUntil(String what, Check check, int seconds) {
        waitFor(what, () -> holds(check), seconds);
    }

    /** From the start ad through the language and sound screens and the logo to the title menu. */
    void startToTitle(int languageIndex) throws Exception {
        start();
        // The start ad is recognised by its Continue command.
        waitUntil("the start ad", () -> commands().contains("Continue"), 20);
        choose("Continue");
        // screenMode 12 is taken as the language screen.
        waitUntil("the language screen", () -> getInt("GameEngine", "screenMode") == 12, 20);
        for (int i = 0; i < languageIndex; i++) {
            // Copied into an effectively final local for the lambda; languageIndex 2 waits for
            // selectedIndex 1, then 2.
            int next = i + 1;
            pressUntil(DOWN, "next language", () -> getInt("MainCanvas", "selectedIndex") == next);
        }
        pressUntil(FIRE, "language read", () -> getInt("GameEngine", "screenMode") != 12);
        waitUntil("the sound question", () -> getInt("GameEngine", "screenMode") == 7, 20);
        // SOFT_LEFT counts as read once screenMode leaves 7.
        pressUntil(SOFT_LEFT, "logo", () -> getInt("GameEngine", "screenMode") != 7);
        // Title is reached when screenMode is 4 and TitleMenu.transitionState is 7; the 60 s limit
        // covers the logo.
        waitUntil("the title menu", () -> getInt("GameEngine", "screenMode") == 4
                && getInt("TitleMenu", "transitionState") == 7, 60);
    }

    /** The ad server stand-in, serving the ads of a properties file. */
    static final class AdServer implements AutoCloseable {
        final int port;
        final File properties;
        /**
         * Filled by the reader thread and copied by requests(), both under synchronized(log).
         */
        final List<String> log = new ArrayList<>();
        private final Process process;

        AdServer(String properties) throws Exception {
            // The port is chosen before the server binds it, so another process could take it in
            // between.
            port = freePort();
            File folder = Files.createTempDirectory("ads").toFile();
            for (String ad : new String[] {"start.png", "exit.png"}) {
                // Paths are relative to the working directory, so this needs to run from the
                // project root.
                Files.copy(new File("stubs/ads", ad).toPath(), new File(folder, ad).toPath());
            }
            this.properties = new File(folder, "ads.properties");
            // Written before launch so the first request finds a file.
            serve(properties);
            // Source-file launch needs java on the PATH; stderr is merged so a startup error
            // becomes the first line read below.
            process = new ProcessBuilder("java", "stubs/AdServer.java", String.valueOf(port), this.properties.getPath())
                    .redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the server's first line; null means the process ended without printing.
            String line = out.readLine();
            if (line == null || !line.contains("listening")) {
                throw new IllegalStateException("AdServer did not start: " + line);
            }
            // Keeps draining the child's output so the pipe cannot fill; each line is one request
            // record, and a read error silently ends the thread.
            Thread reader = new Thread(() -> {
                try {
                    for (String next; (next = out.readLine()) != null; ) {
                        synchronized (log) {
                            log.add(next);
                        }
                    }
                } catch (Exception e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Writes an ad file beside the properties. */
        void file(String name, String text) throws Exception {
            // Placed beside the properties, where the server looks for the files named by
            // ad.N.file.
            Files.writeString(new File(properties.getParentFile(), name).toPath(), text);
        }

        /**
         * Overwrites the whole file; the server reloads it on every request, so the next fetch
         * sees the new text.
         */
        void serve(String text) throws Exception {
            Files.writeString(properties.toPath(), text);
        }

        String url() {
            // The server answers every path, so /ads is only the path the game is told to use.
            return "http://localhost:" + port + "/ads";
        }

        List<String> requests() {
            synchronized (log) {
                // Copied under the lock so callers can iterate while the reader keeps adding.
                return new ArrayList<>(log);
            }
        }

        public void close() {
            // Stops the server process; the temporary folder is left in place.
            process.destroy();
        }
    }
}
