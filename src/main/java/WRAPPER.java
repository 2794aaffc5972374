import javax.microedition.midlet.MIDlet;

/**
 * Extension of {@link Main} that passes start and exit through a
 * {@link GameScreen}.
 */
public class WRAPPER extends Main {
    
    /** Tracking to make sure we only execute this block one time */
    private boolean started;

    /* Set while the GameScreen is active; the base game only starts
	 * when this is clear.
	 */
    private static boolean licenseChecked = false;

    public static void verifyAndExit( MIDlet caller )
    {
    	if ( caller instanceof WRAPPER )
    	{
			licenseChecked = true;
			GameScreen screen = new GameScreen( caller );
			screen.setAppId( "YOUR_APP_ID" );
			screen.setMidlet((WRAPPER) caller);
			screen.showExit();
    	}
		else
			// Not wrapped, simply exit.
			caller.notifyDestroyed();
    }

    final public void exitApp()
    {
    	licenseChecked = false;
        notifyDestroyed();
    }
    
    /** Called when the MIDlet is started or resumed. */
    public void startApp() {
        // If the verification screen has not yet been shown, show it.
        if ( !started )
        {
        	licenseChecked = true;
	        started = true;
	        GameScreen screen = new GameScreen( this );
			screen.setAppId( "YOUR_APP_ID" );
			screen.setMidlet			(this);
	        screen.showStart();
        }
        // If the screen has been shown and we're being resumed,
        // continue the base logic.
        else if ( !licenseChecked )
        	try
        	{
        		super.startApp();
        	}
        	catch ( Exception caught )
        	{}
    }
    
    /**
     * Clears the check flag and starts the base game.
     */
    final public void restartApp()
    {
    	licenseChecked = false;
    	try
    	{
    		startApp();
    	}
    	catch ( Exception e )
    	{
    		throw new Error( e.getMessage() );
    	}
    }
}
