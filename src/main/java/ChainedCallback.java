/**
 * Shows the screen's waiting indicator on connect and hides it on close or error, then passes each
 * event on to the wrapped listener if one is set.
 */
final class ChainedCallback implements NetworkListener {
	private final GameScreen screen;
	private final NetworkListener next;

	public ChainedCallback(GameScreen screen, NetworkListener next) {
		this.screen = screen;
		this.next = next;
	}

	public final void onClosed() {
		this.screen.hideWaiting();
		if (next != null) {
			next.onClosed();			
		}
	}

	public final void onError(Exception e) {
		this.screen.hideWaiting();
		if (next != null) {
			next.onError(e);
		}
		else {
			// With no wrapped listener, the screen reports the error itself, so the error is still
			// handled.
			this.screen.reportError(e);			
		}
	}

	public final void onConnected() {
		this.screen.showWaiting();
		if (next != null) {
			next.onConnected();
		}
	}
}
