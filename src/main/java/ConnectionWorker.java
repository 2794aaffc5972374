/*
 * Thread that closes a held HTTP connection, then its output and input streams, via GameScreen
 * helpers.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionWorker extends Thread {

    /**
     * Assign these before start(), since run reads them once.
     */
    HttpConnection connection;
    OutputStream output;
    InputStream input;

    public final void run() {
        GameScreen.closeConnection(connection);
        GameScreen.closeStream(output);
        GameScreen.closeInput(input);
    }
}
