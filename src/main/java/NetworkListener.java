/**
 * Callbacks reporting a connection opening, closing, or failing with an exception.
 */
interface NetworkListener {

    void onConnected();

    void onClosed();

    void onError(Exception e);
}
