import javax.microedition.midlet.MIDlet;

/** Issues a platform request for a URL, then shuts the MIDlet down. */
class PlatformRequestTask implements Runnable
{

    private final MIDlet midlet;
    private final String url;

    PlatformRequestTask(MIDlet midlet, String url)
    {
        this.midlet = midlet;
        this.url = url;
    }

    public void run()
    {
        try
        {
            // Any failure of the request is swallowed so the shutdown below always runs.
            midlet.platformRequest(url);
        }
        catch (Exception e)
        {
            // A failed request still exits the application
        }
        // notifyDestroyed does not call destroyApp, so audio is stopped and released here.
        GameCore.stopCurrentPlayer();
        GameCore.releaseAllPlayers();
        midlet.notifyDestroyed();
    }
}
