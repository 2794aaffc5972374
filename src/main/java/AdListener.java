/*
 * Callback that receives one HTTP answer's status, message, content type and body stream.
 */
import java.io.InputStream;

interface AdListener {

    void onResponse(int status, String message, String contentType,
            InputStream in);
}
