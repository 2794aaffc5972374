/*
 * A network listener that adds its command to the screen when the connection closes and shows any
 * error on the screen; connecting does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandCallback implements NetworkListener {
	private final GameScreen screen;
	private final Command command;

	public CommandCallback(GameScreen screen, Command command) {
		this.screen = screen;
		this.command = command;
	}

	public final void onClosed() {
		screen.addCommand(this.command);
	}

	public final void onConnected() {
	}

	public final void onError(Exception err) {
		screen.showError(err);
	}
}
