/*
 * Shows ads on an LCDUI form when the app starts and exits, and fetches them over HTTP when the
 * record-store table of contents is missing or stale. showStart takes one of three paths: with no
 * cached TOC it fetches into a new cache, with a fresh TOC it shows cached ads, and with a stale
 * TOC it shows cached ads while a fetch refreshes them. fetch keeps the listener that startRequest
 * and handleResponse report to. handleResponse splits a multipart/mixed answer into cache parts.
 * showAds reads stored ad records back onto the form, and commandAction acts on the chosen
 * command.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The ad screen shown at start and exit. It fetches ads from the server
 * named by the Ad-Server-URL attribute, caches them in an {@link AdCache}
 * and shows them with their commands.
 */
public final class GameScreen extends Form implements CommandListener {

    /** The first bytes of a stored ad. */
    static final byte[] adHeader = { 'A', 'D', 'v', '1' };

    /**
     * Package-visible and compared by identity in commandAction; showAds adds it only to the exit
     * screen, and showError adds it to the error screen.
     */
    final Command exitCommand = new Command(Strings.exitLabel, Command.EXIT, 1);
    /**
     * showAds adds this only to start screens when no refresh is running; during a refresh the
     * same instance is handed to the fetch's CommandCallback instead.
     */
    private final Command continueCommand = new Command(Strings.continueLabel, Command.OK, 1);

    private final MIDlet midlet;
    /**
     * Must be set through setMidlet before showStart or showExit, because those paths and
     * commandAction call restartApp or exitApp on it.
     */
    private WRAPPER wrapper;
    private String appId;
    /**
     * Passed as the value of each 'v' entry that showAds appends to the TOC after showing an ad.
     */
    private String id;
    /**
     * Replaced by a new AdCache on every showStart and showExit; handleResponse, showAds and
     * commandAction all use whichever instance is current.
     */
    private AdCache cache;
    /**
     * Set by fetch before the request starts; startRequest and handleResponse report connection,
     * errors and completion to it, so no request may start before fetch has run.
     */
    private NetworkListener listener;
    /**
     * True while cached start ads are on screen and a fetch is refreshing the cache; showAds reads
     * it to leave Continue off.
     */
    private boolean refreshing;

    public GameScreen(MIDlet midlet) {
        super(Strings.adTitle);
        this.midlet = midlet;
        // The form handles its own commands, so every command added to it reaches commandAction.
        setCommandListener(this);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setMidlet(WRAPPER wrapper) {
        this.wrapper = wrapper;
    }

    public WRAPPER getMidlet() {
        return wrapper;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void showStart() {
        // The form is made current before any loading, so waiting and error titles set later
        // appear on it.
        Display.getDisplay(midlet).setCurrent(this);
        cache = new AdCache(this);
        if (!AdCache.hasCachedToc()) {
            // With no TOC there is nothing cached to show, so the fetched parts go straight into
            // the new cache.
            fetch(new ChainedCallback(this, cache));
        } else if (!isStale()) {
            // The TOC is fresh; if no start ad can be loaded, an 'a' entry of "0" is appended and
            // the app is restarted without ads.
            if (!cache.loadAds(this, true)) {
                AdCache.appendToc('a', "0");
                wrapper.restartApp();
            }
        } else {
            // Set before loadAds because showAds reads it when it chooses the commands.
            refreshing = true;
            if (cache.loadAds(this, true)) {
                // The cached ads stay on screen while the refresh runs, and Continue is left to
                // the refresh's callback.
                fetch(new ChainedCallback(this, new CommandCallback(this, continueCommand)));
            } else {
                // Nothing cached could be shown, so the refresh becomes a plain first fetch, and
                // the flag is cleared so Continue is added later.
                refreshing = false;
                fetch(new ChainedCallback(this, cache));
            }
        }
    }

    public void showExit() {
        Display.getDisplay(midlet).setCurrent(this);
        cache = new AdCache(this);
        // When no exit ad loads, the app exits at once with no ad screen.
        if (!cache.loadAds(this, false)) {
            wrapper.exitApp();
        }
    }

    // The Interval since the last fetch (TOC records 7 and 6) has passed.
    private static boolean isStale() {
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            // The sum of the two records is compared with the current clock, and a missing record
            // counts as 0. For example, values of 1,000,000 and 600,000 make the TOC stale once
            // the clock passes 1,600,000 ms.
            return AdCache.readLong(toc, 6, 0) + AdCache.readLong(toc, 7, 0) < new Date().getTime();
        } catch (Exception e) {
            // A missing store, which is not created here, or any failure while reading counts as
            // stale, so the caller fetches.
            return true;
        } finally {
            // closeStore swallows every exception, including the one thrown when toc is still null
            // because the open failed.
            closeStore(toc);
        }
    }

    private void fetch(NetworkListener listener) {
        this.listener = listener;
        // The Accept header is set to multipart/mixed, which is the format handleResponse parses.
        new AdRequest(this, midlet.getAppProperty("Ad-Server-URL"), "multipart/mixed").start();
    }

    static void startRequest(GameScreen screen, AdListener listener, String url, String contentType) {
        ConnectionWorker closer = new ConnectionWorker();
        // Reports stays empty when the TOC store or record 5 cannot be read, so the request still
        // goes out, only without reports.
        String reports = "";
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            reports = AdCache.readString(toc, 5, "");
        } catch (Exception e) {
        } finally {
            closeStore(toc);
        }
        try {
            // This is the listener stored by fetch, which is not the AdListener parameter; it
            // hears of the connection before the connection is opened.
            screen.listener.onConnected();
            closer.connection = (HttpConnection) Connector.open(url);
            closer.connection.setRequestProperty("Accept", contentType);
            closer.connection.setRequestProperty("App-ID", screen.getAppId());
            closer.connection.setRequestProperty("Reports", reports);
            closer.input = closer.connection.openInputStream();
            // onResponse reads the body on this thread, before the finally block hands the
            // connection and stream to the closer.
            listener.onResponse(closer.connection.getResponseCode(), closer.connection.getResponseMessage(),
                    closer.connection.getType(), closer.input);
        } catch (Exception e) {
            // Any failure to open, send or read, including an exception thrown inside onResponse,
            // goes to onError.
            screen.listener.onError(e);
        } finally {
            // The closer starts in every case, holding whatever connection and input were
            // assigned; after an early failure those fields may still be unset.
            closer.start();
        }
    }

    /** Feeds each part of a multipart/mixed answer to the cache. */
    public void handleResponse(int status, String message, String contentType, InputStream in) {
        try {
            if (status != HttpConnection.HTTP_OK) {
                // Any status other than 200 becomes an exception, so it takes the same onError
                // path as a broken body.
                throw new IOException("HTTP " + status + " " + message);
            }
            // The boundary is the text after "boundary=", which is 9 characters long. For example,
            // "multipart/mixed; boundary=XYZ" gives the delimiter line "--XYZ".
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            String line;
            // Skips the preamble up to the first delimiter line. If the stream ends first, the
            // header loop below fails and the failure reaches onError.
            while ((line = readLine(in)) != null && !line.equals(boundary)) {
            }
            // Starts empty, so saveTocFields receives nulls when the answer has no options part.
            Hashtable options = new Hashtable();
            // beginCache comes before the first storeAd; commitCache is reached only when every
            // part has been read, so a failing part leaves the cache uncommitted.
            cache.beginCache();
            do {
                Hashtable headers = new Hashtable();
                // Headers run until the blank line. Each line is split at its first colon, so
                // values may contain colons; a line with no colon throws and goes to onError.
                while ((line = readLine(in)).length() > 0) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
                String type = (String) headers.get("Content-Type");
                // Content-Length is required; a missing value makes parseInt throw, and the part's
                // size is fixed before its body is read.
                byte[] body = new byte[Integer.parseInt((String) headers.get("Content-Length"))];
                if (readFully(in, 0, body) < body.length) {
                    throw new IOException("Part ends before its Content-Length");
                }
                // The options part is still stored like every other part; its headers are kept so
                // the TOC fields can be saved after the commit.
                if (type.equals("application/vnd.hovr.menu+options")) {
                    options = headers;
                }
                cache.storeAd(headers, type, body.length, new ByteArrayInputStream(body));
                // Consumes the line break that follows the body, so the next line read is either a
                // delimiter or the closing "--XYZ--" line, which ends the loop.
                readLine(in);
            } while (boundary.equals(readLine(in)));
            cache.commitCache();
            AdCache.saveTocFields((String) options.get("AccountID"), (String) options.get("AppID"),
                    (String) options.get("StartApp"));
        } catch (Exception e) {
            listener.onError(e);
            return;
        }
        // Reached only on success, so each fetch ends in exactly one of onError and onClosed.
        listener.onClosed();
    }

    /**
     * Reads one byte at a time, turns each byte into one char, drops CR and stops at LF. For
     * example, "ab\r\n" gives "ab". It returns null only when the stream ends before any byte of
     * the line is read.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                return line.length() == 0 ? null : line.toString();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** Shows the stored ads of these ids, with their commands. */
    public void showAds(byte[] ids, boolean start) {
        // Clears the previous ads and any error text, so each call builds the screen anew.
        deleteAll();
        setTitle(Strings.adTitle);
        for (int i = 0; i < ids.length; i++) {
            Object[] ad = cache.loadAd(this, "AdCache" + ids[i]);
            if (ad == null) {
                continue;
            }
            try {
                // A stored record holds the adHeader bytes, then name and value UTF pairs ended by
                // an empty name, then the type, a long length and the body.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) ad[1]));
                for (int h = 0; h < adHeader.length; h++) {
                    if (in.readByte() != adHeader[h]) {
                        throw new IOException("Not an ad");
                    }
                }
                while (in.readUTF().length() > 0) {
                    in.readUTF();
                }
                String type = in.readUTF();
                // The stored long length is cast to int; it sizes the body that readFully must
                // fill completely.
                byte[] body = new byte[(int) in.readLong()];
                in.readFully(body);
                if (type.startsWith("image")) {
                    append(Image.createImage(body, 0, body.length));
                } else {
                    append(new String(body, "UTF-8"));
                }
                // A 'v' entry is appended only after the ad was actually added to the form; an ad
                // that fails is reported and skipped, and the others are still shown.
                AdCache.appendToc('v', id);
            } catch (Exception e) {
                reportError(e);
            }
        }
        // The exit screen gets Exit; the start screen gets Continue unless a refresh is running.
        if (!start) {
            addCommand(exitCommand);
        } else if (!refreshing) {
            addCommand(continueCommand);
        }
        DataInputStream options = AdCache.getTocStream();
        try {
            // Each TOC option entry holds two UTF strings and two ints for one MenuCommand, read
            // until the stream is drained; a null stream adds no menu commands.
            while (options != null && options.available() > 0) {
                addCommand(new MenuCommand(options.readUTF(), options.readUTF(), options.readInt(), options.readInt()));
            }
        } catch (IOException e) {
            reportError(e);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == continueCommand) {
            // Cached ads are handled before the restart; Continue is only added on start screens.
            cache.runCachedAds();
            wrapper.restartApp();
        } else if (command == exitCommand) {
            wrapper.exitApp();
        } else if (command instanceof MenuCommand) {
            try {
                // A failed platform request is only reported, and the ad screen stays as it is.
                midlet.platformRequest(((MenuCommand) command).getPayload());
            } catch (Exception e) {
                reportError(e);
            }
        }
    }

    public void showWaiting() {
        setTitle(Strings.waiting);
    }

    public void hideWaiting() {
        setTitle(Strings.adTitle);
    }

    public void showError(Exception e) {
        reportError(e);
        deleteAll();
        setTitle(Strings.errorTitle);
        // The exception text replaces the ads, and Exit is the only way on from this screen.
        append(e.toString());
        addCommand(exitCommand);
    }

    public void reportError(Exception e) {
        System.err.println("Ad error: " + e);
    }

    /** A refused network permission: the game starts without ads. */
    public void handleSecurityError() {
        wrapper.restartApp();
    }

    static void closeStore(RecordStore rs) {
        try {
            // Every close helper swallows any exception, including the one from a null argument,
            // so callers can use them in finally blocks without checks.
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void closeConnection(HttpConnection connection) {
        try {
            connection.close();
        } catch (Exception e) {
        }
    }

    static void closeStream(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
        }
    }

    static void closeInput(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    /** Reads until the array is full or the stream ends. */
    static int readFully(InputStream in, int offset, byte[] buffer) {
        // handleResponse compares the returned count with the array length to detect a part that
        // ends too soon.
        return StreamUtil.readFully(in, buffer, offset, buffer.length - offset);
    }

    static int randomInt(Random random, int bound) {
        // The bound must be positive; Random.nextInt throws IllegalArgumentException otherwise.
        return random.nextInt(bound);
    }

    static boolean parseBoolean(String value, boolean defaultValue) {
        // Only a case-insensitive "true" gives true: "TRUE" gives true and "yes" gives false; null
        // gives the default.
        return value == null ? defaultValue : value.equalsIgnoreCase("true");
    }
}
