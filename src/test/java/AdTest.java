/*
 * JUnit tests that run the app on a Phone against a Phone.AdServer, which serves a TOC and ad
 * files. Each test builds the server through serve, starts the phone and waits for a labelled
 * command on a Form. It then checks the shown ads, the commands, fields read by class name and the
 * requests the server logged. stopServer closes the server after every test so the next test gets
 * its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/** The ad screen's jobs at start and exit, against the ad server stand-in, and AdCache's rules. */
public class AdTest {
    /**
     * Every server built by serve gets these lines first, with the test's own Interval and ad
     * lines after them.
     */
    static final String TOC = "ConcurrentAds=3\nMaxReports=20\nShowAdsImmediately=true\nAccountID=test\n"
            + "AppID=YOUR_APP_ID\nStartApp=true\n";
    Phone.AdServer server;
    Phone phone;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    private Phone serve(String properties) throws Exception {
        server = new Phone.AdServer(TOC + properties);
        // Registers a text file for each placement name, with the body "ad <name>", so text ads
        // can be recognised in ads().
        for (String name : new String[] {"st", "en", "mx", "mx2", "mx3"}) {
            server.file(name + ".xhtml", "ad " + name);
        }
        phone = new Phone(server.url());
        return phone;
    }

    private Form screen() {
        return (Form) phone.current();
    }

    /** The texts of the text ads on the screen, and "image" for each image ad. */
    private List<String> ads() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < screen().size(); i++) {
            shown.add(screen().get(i) instanceof ImageItem ? "image" : ((StringItem) screen().get(i)).getText());
        }
        // Sorted so the checks do not depend on the order in which the ads were appended.
        shown.sort(null);
        return shown;
    }

    private void waitForCommand(String label) {
        phone.waitUntil(label, () -> phone.current() instanceof Form && phone.commands().contains(label), 20);
    }

    private void waitForGame() {
        phone.waitUntil("the game", () -> phone.getInt("GameEngine", "screenMode") == 12, 20);
    }

    /** Starts the app, waits for the start ads and goes on to the game. */
    private void startAndContinue() throws Exception {
        phone.start();
        waitForCommand("Continue");
        phone.choose("Continue");
        waitForGame();
    }

    private void waitForTheAppClosed() {
        // The app counts as closed once the current midlet is no longer of class WRAPPER.
        phone.waitUntil("the app closed", () -> !phone.midlet().getClass().getName().equals("WRAPPER"), 10);
    }

    @Test
    public void firstStartFetchesCachesAndShowsTheStartAdThenContinueStartsTheGame() throws Exception {
        serve("Interval=600000\noption.1=http://localhost/more|More games|1|1\n"
                + "ad.1.file=start.png\nad.1.Count=3\nad.1.GamePlacement=st\n").start();
        waitForCommand("Continue");
        assertEquals(Arrays.asList("image"), ads());
        assertTrue(phone.commands().contains("More games"));
        assertTrue((Boolean) phone.call("AdCache", "hasCachedToc"));
        // The game must not be created before Continue is chosen.
        assertNull(phone.get("Main", "instance"));
        phone.choose("Continue");
        waitForGame();
        // Continue causes no second request, because the 600000 Interval has not passed.
        assertEquals(1, server.requests().size());
        assertTrue(server.requests().get(0), server.requests().get(0).startsWith("request app=YOUR_APP_ID"));
    }

    @Test
    public void cachedStartAdIsShownWithTheServerDown() throws Exception {
        serve("Interval=600000\nad.1.file=start.png\nad.1.Count=3\nad.1.GamePlacement=st\n");
        startAndContinue();
        // The first run filled the cache; with the server closed and the TOC still fresh, the
        // second start has to come from the cache alone.
        server.close();
        phone.start();
        waitForCommand("Continue");
        assertEquals(Arrays.asList("image"), ads());
        phone.choose("Continue");
        waitForGame();
    }

    @Test
    public void noCacheAndNoServerShowsTheErrorAndTheGameDoesNotStart() throws Exception {
        // Nothing listens on a free port, and with no cached TOC the fetch fails, so the error
        // screen must offer Exit.
        phone = new Phone("http://localhost:" + Phone.freePort() + "/ads");
        phone.start();
        waitForCommand("Exit");
        assertEquals("Error", screen().getTitle());
        assertNull(phone.get("Main", "instance"));
        phone.choose("Exit");
        waitForTheAppClosed();
    }

    @Test
    public void exitFromTheTitleMenuShowsTheExitAdThenTheAppCloses() throws Exception {
        serve("Interval=600000\nad.1.file=start.png\nad.1.Count=3\nad.1.GamePlacement=st\n"
                + "ad.2.file=exit.png\nad.2.Count=3\nad.2.GamePlacement=en\n");
        phone.startToTitle(0);
        // Five DOWN presses, each waiting for its row, move from row 0 to row 5, where FIRE leads
        // to the exit.
        for (int row = 1; row <= 5; row++) {
            int next = row;
            phone.pressUntil(Phone.DOWN, "row " + row, () -> phone.getInt("TitleMenu", "selectedRow") == next);
        }
        phone.pressUntil(Phone.FIRE, "exit", () -> phone.getInt("TitleMenu", "transitionState") != 7);
        waitForCommand("Exit");
        assertEquals(Arrays.asList("image"), ads());
        phone.choose("Exit");
        waitForTheAppClosed();
    }

    @Test
    public void showingsReachTheServerWithTheNextFetchOnce() throws Exception {
        // Interval=0 makes every later start stale, so each of the three starts sends a request.
        serve("Interval=0\nad.1.file=st.xhtml\nad.1.Count=5\nad.1.GamePlacement=st\n");
        startAndContinue();
        phone.start();
        waitForCommand("Continue");
        phone.start();
        waitForCommand("Continue");
        List<String> requests = server.requests();
        assertEquals(3, requests.size());
        assertTrue(requests.get(0), requests.get(0).endsWith("reports="));
        // The second start shows the cached ad before its refresh request, so that request carries
        // both the first and second showings.
        assertTrue(requests.get(1), requests.get(1).matches(".* reports=v=f1a1s1@\\d+ v=f1a1s2@\\d+"));
        // Only the third showing is sent, so a report goes to the server once and is then dropped.
        assertTrue(requests.get(2), requests.get(2).matches(".* reports=v=f1a1s3@\\d+"));
    }

    @Test
    public void adsWhoseCountOrExpiryRanOutAreNotShown() throws Exception {
        // The st ad may be shown once, and the mx ad's ExpiryDate has passed, so only "ad st"
        // appears; the second start has nothing to show and goes straight on to the game.
        serve("Interval=600000\nad.1.file=st.xhtml\nad.1.Count=1\nad.1.GamePlacement=st\n"
                + "ad.2.file=mx.xhtml\nad.2.Count=5\nad.2.GamePlacement=mx\nad.2.ExpiryDate=1000\n").start();
        waitForCommand("Continue");
        assertEquals(Arrays.asList("ad st"), ads());
        phone.choose("Continue");
        waitForGame();
        phone.start();
        waitForGame();
        assertFalse(phone.commands().contains("Continue"));
    }

    @Test
    public void placementsChooseStartAndExitAds() throws Exception {
        // st ads belong to the start, en ads to the exit, and mx ads appear at both.
        serve("Interval=600000\nad.1.file=st.xhtml\nad.1.Count=5\nad.1.GamePlacement=st\n"
                + "ad.2.file=en.xhtml\nad.2.Count=5\nad.2.GamePlacement=en\n"
                + "ad.3.file=mx.xhtml\nad.3.Count=5\nad.3.GamePlacement=mx\n").start();
        waitForCommand("Continue");
        assertEquals(Arrays.asList("ad mx", "ad st"), ads());
        phone.choose("Continue");
        waitForGame();
        // Calling destroyApp through reflection starts the exit path, just as leaving the game
        // would.
        phone.midlet().getClass().getMethod("destroyApp", boolean.class).invoke(phone.midlet(), false);
        waitForCommand("Exit");
        assertEquals(Arrays.asList("ad en", "ad mx"), ads());
    }

    @Test
    public void menuCommandKeepsTheKeyItIsGiven() {
        assertEquals("more", new MenuCommand("more", Command.SCREEN, 1, "http://localhost/more", null, "More games").getKey());
    }

    @Test
    public void concurrentAdsLimitsTheAdsShownTogether() throws Exception {
        // With three mx ads and a limit of two, exactly two different ads appear.
        serve("Interval=600000\nConcurrentAds=2\nad.1.file=mx.xhtml\nad.1.GamePlacement=mx\nad.1.Count=5\n"
                + "ad.2.file=mx2.xhtml\nad.2.GamePlacement=mx\nad.2.Count=5\n"
                + "ad.3.file=mx3.xhtml\nad.3.GamePlacement=mx\nad.3.Count=5\n").start();
        waitForCommand("Continue");
        assertEquals(2, ads().size());
        assertEquals(2, ads().stream().distinct().count());
    }
}
