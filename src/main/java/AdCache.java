/*
 * Keeps downloaded ads and a table of contents in RMS record stores, then chooses which stored ads
 * to show. beginCache starts a download session and storeAd receives each response: menu options
 * and their headers are held in memory, while each ad is packed with its headers into an AdTask
 * named "AdCache" plus a counter. That task is either kept in cachedAds or started as a background
 * fetch, one at a time. commitCache waits for the last fetch and writes the session's TOC records.
 * onClosed then calls loadAds, which filters ads through pickAdIds and hands the chosen ids to the
 * screen, and loadAd returns one ad's content type and data.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache implements AdStore, NetworkListener {
    /**
     * Appends a parameter name, an equal sign, its value and a timestamp to
     * the ad table of contents, separated by a space from earlier entries.
     * For example, adding 'a' and '7' appends "a=7@" followed by the
     * current time.
     * @param name  name of the parameter
     * @param value value of the parameter
     */
    public static void appendToc(char name, String value) {
        // A null value appends nothing and leaves the store untouched.
        if (value == null) {
            return;
        }
        
        RecordStore toc = null;
        
        try {
            // The store is opened without creating it, so when the TOC does not exist yet the
            // exception is swallowed and nothing is logged.
            toc = RecordStore.openRecordStore("AdCacheTOC", false);
            // Record 5 holds the appended log; if it is missing or unreadable, readString's
            // default "" starts the log empty.
            StringBuffer buffer = new StringBuffer(readString(toc, 5, ""));
            // A space is added only between entries, so the first entry has no leading separator.
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            buffer.append(name).append('=').append(value).append('@')
                .append(new Date().getTime());
            writeString(toc, 5, buffer.toString());
        } catch(RecordStoreException rse) {

        } finally {
            GameScreen.closeStore(toc);
        }
    }
    
    public static boolean hasCachedToc() {
        RecordStore tocRS = null;
        try {
            tocRS = RecordStore.openRecordStore("AdCacheTOC", false);
            // The TOC counts as cached only when records 1, 2 and 3 can all be read; any missing
            // record makes readString return null and the whole test false.
            return readString(tocRS, 1, null) != null &&
                   readString(tocRS, 2, null) != null &&
                   readString(tocRS, 3, null) != null;
        } catch (RecordStoreException rse) {
            return false;
        } finally {
            GameScreen.closeStore(tocRS);
        }
    }
    
    public static String[] getTocFields() {
        RecordStore tocRS = null;
        try {
            tocRS = RecordStore.openRecordStore("AdCacheTOC", false);
            // Order matches saveTocFields: record 1 is the account id, 2 the start-app value, 3
            // the app id; unreadable records come back as null elements.
            return new String[] { readString(tocRS, 1, null),
                                  readString(tocRS, 2, null),
                                  readString(tocRS, 3, null) };
        } catch (RecordStoreException rse) {
            return null;
        } finally {
            GameScreen.closeStore(tocRS);
        }
    }
    
    public static DataInputStream getTocStream() {
        RecordStore tocRS = null;
        try {
            tocRS = RecordStore.openRecordStore("AdCacheTOC", false);
            // Record 11 is the menu-options body saved by commitCache; the bytes are read before
            // the store is closed in finally, so the stream does not depend on the open store.
            byte[] toc = readRecord(tocRS, 11, null);
            return toc == null ? null :
                new DataInputStream(new ByteArrayInputStream(toc));
        } catch (Exception e) {
            return null;
        } finally {
            GameScreen.closeStore(tocRS);
        }
    }
    
    public final boolean loadAds(GameScreen screen, boolean start) {
        RecordStore tocRS = null;
        try {
            // A missing TOC throws RecordStoreNotFoundException, which the second catch turns into
            // a quiet false.
            tocRS = RecordStore.openRecordStore("AdCacheTOC", false);
            
            // Read the number of concurrent ads from the TOC record store.
            int numberOfAds = readInt(tocRS, 8, 1);

            // Get the IDs of the ads.
            byte[] adIDs = readRecord(tocRS, 4, null);
            
            // Pick a certain number of ads at random.
            byte[] chosenAds = pickAdIds(adIDs, numberOfAds, start);
            
            // If we have no ads, stop right here
            if (chosenAds.length == 0) {
                // With no usable ads left, every ad store listed in the TOC is deleted; a store
                // that is already gone throws RecordStoreNotFoundException, ending the loop and
                // returning false.
                if (adIDs != null) {
                    for (int i = 0; i < adIDs.length; ++i) {
                        RecordStore.deleteRecordStore("AdCache" + adIDs[i]);
                    }
                }
                return false;
            }
            
            // If any ads were chosen...
            screen.showAds(chosenAds, start);
            // Catch order is required by Java: the two subclasses must precede
            // RecordStoreException, and only the full and generic cases are reported to the
            // screen.
            return true;
        } catch (RecordStoreFullException rsfe) {
            screen.reportError(rsfe);
            return false;
        } catch (RecordStoreNotFoundException rsnfe) {
            return false;
        } catch (RecordStoreException rse) {
            screen.reportError(rse);
            return false;
        } finally {
            GameScreen.closeStore(tocRS);
        }
    }
    
    public final Object[] loadAd(GameScreen screen, String storeName) {
        String ids, contentType;
        byte[] data;
        int count;
        // An ad still held in memory (placement "mx" or "st") is served from its AdTask; otherwise
        // it is read from its own record store.
        AdTask task = (AdTask) cachedAds.get(storeName);
        if (task == null) {
            RecordStore adRS = null;
            
            try {
                adRS = RecordStore.openRecordStore(storeName, false);
                // Record 4 is the remaining show count (default 1); it is decremented and written
                // back before the content is read, so each call uses up one showing.
                count = readInt(adRS, 4, 1);
                --count;
                writeInt(adRS, 4, count);
                ids = readString(adRS, 2, null);
                contentType = readString(adRS, 6, null);
                data = readRecord(adRS, 7, null);
            } catch (RecordStoreException rse) {
                screen.reportError(rse);
                return null;
            } finally {
                GameScreen.closeStore(adRS);
            }           
        } else {
            // Same countdown as the store path, kept as a string on the task; a missing or
            // unparsable count is taken as 1 and becomes 0.
            count = parseIntOr(task.count, 1) - 1;
            task.count = Integer.toString(count);
            ids = task.transactionIds;
            contentType = task.contentType;
            data = task.data;
        }
            // Transaction ids are a comma-separated list, split by hand here without trimming;
            // each piece is trimmed only when passed to setID.
            if (ids != null) {
                char SEPARATOR = ',';
                Vector tc = new Vector();
                StringBuffer array = new StringBuffer();
                for (int i = 0; i < ids.length(); i++) {
                    char c = ids.charAt(i);
                    if (c == SEPARATOR) {
                        tc.addElement(array.toString());
                        array.setLength(0);
                    } else {
                        array.append(c);
                    }
                }
                tc.addElement(array.toString());
                // The index walks forward as the count falls; with ids "a,b,c" and a stored count
                // of 3, the first call leaves count 2 and picks index 0 ("a"), the next picks 1
                // ("b"), then 2 ("c").
                int adIndex = tc.size() - count - 1;
                // Any count that puts the index outside the list, such as one larger than the
                // number of ids, falls back to the first id.
                if (adIndex >= tc.size() || adIndex < 0) {
                    adIndex = 0;
                }
                screen.setID(((String) tc.elementAt(adIndex)).trim());
            }
        
        // Either element may be null when the matching record or task field is absent.
        return new Object[] { contentType, data };
    }
    
    /**
     * Keeps the ids whose ad still has showings left, has not expired and suits this moment, then
     * returns all of them or a random subset of numberOfAds distinct ids.
     */
    private byte[] pickAdIds(byte[] adIds, int numberOfAds, boolean start) {
        if (adIds == null) {
           return new byte[0];
        }
                
        long time = new Date().getTime();

        RecordStore adRS = null;
        Vector used = new Vector();
        
        // See which ads are still usable
        
        for (int i = 0; i < adIds.length; ++i) {
            byte id = adIds[i];
            String recordName = "AdCache" + id;
            int count = 0;
            String placement = null;
            long expiryDate = Long.MAX_VALUE;
            
            // A pending in-memory task takes precedence over its record store, as in loadAd.
            AdTask at = (AdTask) cachedAds.get(recordName);
            
            if (at == null) {   
                // If the store cannot be opened, count stays 0 and the ad is skipped below.
                try {
                    adRS = RecordStore.openRecordStore("AdCache" + id, false);
                    count = readInt(adRS, 4, 1);
                    placement = readString(adRS, 3, null);
                    expiryDate = readLong(adRS, 5, Long.MAX_VALUE);
                } catch (RecordStoreException rse) {
                    
                } finally {
                    GameScreen.closeStore(adRS);
                }
                       
            } else {
                count = parseIntOr(at.count, 1);
                placement = at.placement;
                expiryDate = parseLongOr(at.expiryDate, Long.MAX_VALUE);
            }
            
            // Records that cannot be parsed default to a count of 1 and an expiry of
            // Long.MAX_VALUE, so only an explicit zero count or a past expiry time excludes an ad.
            if ((count <= 0) || (expiryDate < time)) {
                continue;
            }
               
            // Placement "st" is shown only at start and "en" only when not at start; any other
            // placement, including none, qualifies for both.
            if (("st".equals(placement)) && !start) {
                continue;
            }
            
            if (("en".equals(placement)) && start) {
                continue;
            }
            
            used.addElement(new Byte(id));
        }
                  
        // When enough ads qualify, all are returned in TOC order; a numberOfAds of zero or less
        // with some ads usable skips this and yields an empty array.
        if (numberOfAds >= used.size()) {
            return toByteArray(used);
        }
        
        Vector randomIds = new Vector();
        Random random = new Random();
        // The retry loop always ends because numberOfAds is smaller than used.size() here, so an
        // unpicked id always remains.
        for (int i = 0; i < numberOfAds; ++i) {
            Byte id;
            do {
                
                id = (Byte) used.elementAt(
                    GameScreen.randomInt(random, used.size()));
                if (randomIds.contains(id)) {
                    continue;
                } else {
                    break;
                }
            } while (true);
            randomIds.addElement(id);
        }
        
        return toByteArray(randomIds);
    }
    
    /**
     * Any failure, including an invalid record id or closed store, yields dflt rather than an
     * exception.
     */
    private static byte[] readRecord(RecordStore rs, int recordId, byte[] dflt) {
        try {
            return rs.getRecord(recordId);
        } catch(Exception e) {
            return dflt;
        }
    }
    
    public static String readString(RecordStore rs, int recordId, String dflt) {
        try {
            // Bytes are decoded with the platform default encoding, matching writeString's
            // getBytes.
            return new String(rs.getRecord(recordId));
        } catch (Exception e) {
            return dflt;
        }
    }
    
    public static long readLong(RecordStore rs, int recordId, long dflt) {
        return parseLongOr(readString(rs, recordId, null), dflt);
    }
    
    /**
     * Null or malformed text, such as a missing record, gives dflt.
     */
    private static long parseLongOr(String s, long dflt) {
        try {
            return Long.parseLong(s);
            
        } catch (Exception e) {
            
            return dflt;
        }
    }
    
    private static int readInt(RecordStore rs, int recordId, int dflt) {
        return parseIntOr(readString(rs, recordId, null), dflt);
    }
    
    private static int parseIntOr(String s, int dflt) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return dflt;
        }
    }
    
    /**
     * Any null argument writes nothing and returns false; the store is created if needed, and
     * write failures propagate after it is closed.
     */
    public static boolean saveTocFields(String accountID, String appID, String startApp)
            throws RecordStoreException {
        if (accountID == null || appID == null || startApp == null) {
            return false;
        }
        
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("AdCacheTOC", true);
            writeString(rs, 1, accountID); 
            writeString(rs, 2, startApp);
            writeString(rs, 3, appID);
        } finally {
            GameScreen.closeStore(rs);
        }
        
        return true;
    }
    
    /**
     * RMS assigns record ids in sequence, so writing an id at or beyond getNextRecordID pads with
     * empty records until that id is next; on a new store whose next id is 1, writing id 5 adds
     * empty records 1 to 4 and then the data as 5.
     */
    public static void writeRecord(RecordStore rs, int recordID, byte[] bytes) throws RecordStoreException {
        if (bytes == null) {
            bytes = new byte[0];
        }
                       
        if (rs.getNextRecordID() <= recordID) {
            while (rs.getNextRecordID() < recordID) {
                try {
                    rs.addRecord(new byte[0], 0, 0);
                } catch (RecordStoreException rse) {    
                    throw new RecordStoreException("Failed at addRecord part 1.\n\n" + rse);
                }
            }
            
            try {
                rs.addRecord(bytes, 0, bytes.length);
            } catch (RecordStoreException rse) {
                throw new RecordStoreException("Failed at addRecord part 2.\n\n" + rse);
            }
            
        } else {
            // Lower ids are overwritten in place, so they must not have been deleted.
            rs.setRecord(recordID, bytes, 0, bytes.length);
        }
    }
    
    private static void writeInt(RecordStore rs, int recordID, int val) throws RecordStoreException {
            writeString(rs, recordID, Integer.toString(val));
    }
    
    public static void writeString(RecordStore rs, int recordID, String str) throws RecordStoreException {
        byte[] bytes = null;
        // A null string is stored as an empty record.
        if (str != null) {
            bytes = str.getBytes();
        }
        writeRecord(rs, recordID, bytes);
    }
    
    /**
     * The vector must hold only Byte elements.
     */
    private static byte[] toByteArray(Vector vec) {
        byte[] bytes = new byte[vec.size()];
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = ((Byte) vec.elementAt(i)).byteValue();
        }
        return bytes;
    }
    
    private final GameScreen screen;
    /**
     * Headers of the menu-options response; commitCache reads Interval, ConcurrentAds, MaxReports
     * and ShowAdsImmediately from them.
     */
    private Hashtable headers;
    private byte[] menuOptions;
    /**
     * Counter behind the "AdCache" store names; it is incremented before use, so the first ad is
     * "AdCache1", and as a byte it wraps from 127 to -128.
     */
    private byte adCount;
    /**
     * Ids stored this session; null outside beginCache and commitCache, so storeAd needs
     * beginCache first.
     */
    private Vector storedIds;
    private boolean showImmediately;
    /**
     * At most one background AdTask runs at a time.
     */
    private AdTask currentFetch;
    /**
     * Tasks for "mx" and "st" placements, keyed by store name, consulted before record stores.
     */
    private Hashtable cachedAds = new Hashtable();
    
    public AdCache(GameScreen screen) {
        this.screen = screen;
    }
    
    public void onConnected() {
    }
    
    public void storeAd(Hashtable headers, String contentType,
                       long length, InputStream in) throws IOException {

        // Menu options are only buffered; they reach record 11 in commitCache.
        if (contentType.equals("application/vnd.hovr.menu+options"))  {
            this.headers = headers;
            menuOptions = new byte[checkedLength(length, 0)];
            GameScreen.readFully(in, 0, menuOptions);
            return;
        }
        
        if (contentType.equals(
        "application/vnd.hovr.binary+xhtml") || 
        contentType.startsWith("image")) {
            String count = (String) headers.get("Count");
            String transactionIds = (String) headers.get("TransactionIDs");
            String placement = (String) headers.get("GamePlacement");
            String expiryDate = (String) headers.get("ExpiryDate");
            // The buffer starts at roughly 30 bytes per header as a size guess.
            ExposedByteStream headerBuffer = new ExposedByteStream(
                headers.size() * 30);
            DataOutputStream out = new DataOutputStream(headerBuffer);
            // Layout: GameScreen.adHeader bytes, each header name and value as UTF strings, an
            // empty string ending the list, the content type, the body length as a long, then the
            // body.
            for (int i = 0; i < GameScreen.adHeader.length; ++i) {
                out.writeByte(GameScreen.adHeader[i]);
            }
            Enumeration names = headers.keys();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                String value = (String) headers.get(name);
                out.writeUTF(name);
                out.writeUTF(value);
            }
            out.writeUTF("");
            out.writeUTF(contentType);
            out.writeLong(length);
            // Size is header bytes plus body plus 64; with 200 header bytes and a 1000-byte body
            // the array is 1264 bytes, and checkedLength's extra term keeps that sum within int
            // range.
            byte[] bytes = new byte[headerBuffer.getCount()
                + checkedLength(length, headerBuffer.getCount() + 64) + 64];
            System.arraycopy(headerBuffer.getBuffer(), 0, bytes, 0, headerBuffer.getCount());
            GameScreen.readFully(in, headerBuffer.getCount(), bytes);
            ++adCount;
            storedIds.addElement(new Byte(adCount));
            AdTask task = new AdTask("AdCache" + adCount, screen.getAppId(),
                transactionIds, placement, count, expiryDate, contentType, bytes);
            // Placements "mx" and "st" stay in memory for runCachedAds; any other ad waits for the
            // previous fetch, so a failed earlier fetch surfaces here before the new task starts.
            if (("mx".equals(placement)) || ("st".equals(placement))) {
                cachedAds.put("AdCache" + adCount, task);
            } else {
                waitForFetch();
                this.currentFetch = task;
                currentFetch.start();
            }
        }
    }
    
    private static int checkedLength(long length, int extra) throws IOException {
        // Negative lengths and ones where length plus extra would pass Integer.MAX_VALUE are
        // refused before any array is sized.
        if (length < 0 || length > (long) Integer.MAX_VALUE - extra) {
            throw new IOException("Invalid content length: " + length);
        }
        return (int) length;
    }
    
    public void commitCache() {
        // The last background task must finish, and its error is rethrown, before the TOC lists
        // its id.
        waitForFetch();
        RecordStore toc = null;
        try {
            toc = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecord(toc, 4, toByteArray(storedIds));
            // Record 5 is reset so appendToc begins a fresh log for this set of ads.
            writeString(toc, 5, "");
            long time = new Date().getTime(); 
            writeString(toc, 6, Long.toString(time));
            writeString(toc, 7, (String) headers.get("Interval"));
            writeString(toc, 8, (String) headers.get("ConcurrentAds"));
            writeString(toc, 9, (String) headers.get("MaxReports"));
            writeInt(toc, 10, 0);
            writeRecord(toc, 11, menuOptions);
            // headers must have come from a menu-options response; if none arrived, this block
            // fails and the catch below rethrows as RuntimeException.
            showImmediately = GameScreen.parseBoolean((String)
                headers.get("ShowAdsImmediately"), true);
        } catch (RecordStoreException rse) {
            throw new RuntimeException("Failed to create record store.\n\n" +
                rse.toString());
        } catch (Exception e) {
            throw new RuntimeException("Error encountered caching ads.\n\n" +
                e.toString());
        } finally {
            // Session state is cleared even on failure, so another session needs beginCache again.
            menuOptions = null;
            headers = null;
            storedIds = null;
            GameScreen.closeStore(toc);
        }
    }
    
    public void beginCache() {
        storedIds = new Vector();
    }
    
    public void onClosed() {
        // loadAds runs only when ads are to be shown at once; if they are not, or none qualify, an
        // "a=0" entry is logged and the app is restarted.
        if (!showImmediately || !loadAds(screen, true)) {
            AdCache.appendToc('a', "0");
            screen.getMidlet().restartApp();
        }
    }
    
    private void waitForFetch() {
        if (currentFetch != null) {
            if (currentFetch.isAlive()) {
                try {
                    currentFetch.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.toString());
                }
            }
            // Only a successfully finished fetch clears currentFetch; a task error is rethrown and
            // the field stays set.
            Throwable t = currentFetch.getError();
            if (t != null) {
                throw new RuntimeException(t.toString());
            }
            currentFetch = null;
        }
    }
    
    public void onError(Exception e) {
        // Security errors go to their own handler; every other error is logged to the TOC and
        // replaces the screen with an error message and exit command.
        if (e instanceof SecurityException) {
            screen.handleSecurityError();
        } else {
            AdCache.appendToc('a', "0");
            screen.reportError(e);
            screen.deleteAll();
            screen.setTitle(Strings.errorTitle);
            screen.append(Strings.errorMessage);
            screen.addCommand(screen.exitCommand);
        }
    }

    public final void runCachedAds() {
        // Each cached task runs on the calling thread, in Hashtable enumeration order.
        Enumeration e = cachedAds.elements();
        
        while (e.hasMoreElements()) {
            AdTask task = (AdTask) e.nextElement();
            task.run();
        }
    }
}
