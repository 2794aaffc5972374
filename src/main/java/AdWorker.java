/**
 * Thread that runs one network task for a {@link GameScreen}.
 */
abstract class AdWorker extends Thread {
	protected final GameScreen screen;

	protected AdWorker(GameScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		runTask();
	}

	protected abstract void runTask();
}
