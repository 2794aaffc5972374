import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives the parts of an ad server answer, between beginCache and
 * commitCache.
 */
interface AdStore {

    void beginCache();

    void storeAd(Hashtable headers, String contentType, long length,
            InputStream in) throws IOException;

    void commitCache();
}
