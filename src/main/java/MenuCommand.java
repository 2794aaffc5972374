/*
 * An LCDUI Command that also carries a key, a hint and a page id (returned by getPayload), each
 * read back through a getter. The full public constructor sets all three, and the short one leaves
 * key and hint null.
 */
import javax.microedition.lcdui.Command;

final class MenuCommand extends Command {
	private final String key;
	private final String hint;
	private final String payload;
	private final Runnable action;

	private MenuCommand(String key, int commandType, int priority, String pageId, String hint, String label, Runnable action) {
		super(label, commandType, priority);
		this.key = key;
		this.payload = pageId;
		this.hint = hint;
		this.action = null;
	}

	public MenuCommand(String key, int commandType, int priority, String pageId, String hint, String label) {
		this(key, commandType, priority, pageId, hint, label, null);
	}

	/**
	 * Here the page id comes before the label, unlike the order in the full constructor.
	 */
	public MenuCommand(String pageId, String label, int commandType, int priority) {
		this(null, commandType, priority, pageId, null, label, null);
	}

	public final String getKey() {
		return this.key;
	}

	public final String getHint() {
		return this.hint;
	}

	public final String getPayload() {
		return this.payload;
	}

	public final Runnable getAction() {
		return this.action;
	}
}
