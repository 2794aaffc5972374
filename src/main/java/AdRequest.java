/*
 * Runs a request for a GameScreen as a worker task and forwards its response unchanged to that
 * screen's handleResponse.
 */
import java.io.InputStream;

final class AdRequest extends AdWorker implements AdListener
{
	private final String url;
	private final String contentType;
	
	public AdRequest(GameScreen ad, String URL, String str) {
		super(ad);
		this.url = URL;
		this.contentType = str;
	}
	
	protected final void runTask()
	{
		// Passes itself as the listener, so the result arrives through onResponse.
		GameScreen.startRequest(this.screen, this, this.url, this.contentType);
	}

	public final void onResponse(int s, String s1, String s2, InputStream in)
	{	
		this.screen.handleResponse(s, s1, s2, in);
	}

}
