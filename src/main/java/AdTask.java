/*
 * A thread that opens, or creates, the named record store and writes one ad's seven fields into
 * records 1 to 7, then closes the store. Strings are written through AdCache.writeString and the
 * byte data through AdCache.writeRecord. Any Throwable raised along the way is kept instead of
 * thrown, so the caller reads it through getError once the thread has finished.
 */
import javax.microedition.rms.RecordStore;

/**
 * Writes one ad into its record store: 1 app id, 2 transaction ids,
 * 3 placement, 4 count, 5 expiry date, 6 content type, 7 data.
 */
final class AdTask extends Thread {
    private final String storeName;
    private final String appId;
    String transactionIds;
    String placement;
    String count;
    String expiryDate;
    String contentType;
    byte[] data;
    private Throwable error;

    AdTask(String storeName, String appId, String transactionIds,
            String placement, String count, String expiryDate,
            String contentType, byte[] data) {
        this.storeName = storeName;
        this.appId = appId;
        this.transactionIds = transactionIds;
        this.placement = placement;
        this.count = count;
        this.expiryDate = expiryDate;
        this.contentType = contentType;
        this.data = data;
    }

    public void run() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            AdCache.writeString(rs, 1, appId);
            AdCache.writeString(rs, 2, transactionIds);
            AdCache.writeString(rs, 3, placement);
            AdCache.writeString(rs, 4, count);
            AdCache.writeString(rs, 5, expiryDate);
            AdCache.writeString(rs, 6, contentType);
            AdCache.writeRecord(rs, 7, data);
        } catch (Throwable t) {
            // Kept instead of rethrown because run cannot throw checked exceptions, and an
            // exception escaping a thread would reach no caller.
            error = t;
        } finally {
            GameScreen.closeStore(rs);
        }
    }

    Throwable getError() {
        return error;
    }
}
