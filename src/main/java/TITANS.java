/*
 * MIDlet entry point that passes lifecycle calls to GameCore and runs background jobs chosen by
 * GameCore.threadArgId. The constructor registers itself as GameCore.midlet and builds the main
 * canvas. startApp shows the remembered screen and resumes the game only when that screen is the
 * canvas; pauseApp pauses the game and destroyApp stops and releases players. run switches on
 * threadArgId, keeping GameCore.loopMode raised while a job runs and clearing that job's
 * workerThreads slot afterwards.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TITANS extends MIDlet implements Runnable
{

    // ========================================================================
    // FIELDS
    // ========================================================================

    private static GameCanvas mainScreen;
    private static Displayable currentScreen;
    private static boolean running = false;

    // ========================================================================
    // LIFECYCLE
    // ========================================================================

    public TITANS()
    {
        super();
        GameCore.midlet = this;
        // Both fields start as the canvas, so the first startApp shows it and resumes the game.
        currentScreen = mainScreen = GameCore.initDevice();
    }

    public void destroyApp(boolean unconditional)
    {
        GameCore.stopCurrentPlayer();
        GameCore.releaseAllPlayers();
    }

    public void pauseApp()
    {
        GameCore.pauseGame(true);
    }

    public void setCurrent(Displayable d)
    {
        if (d != null)
        {
            currentScreen = d;
            // currentScreen is updated even when d is already shown; only the display switch is
            // skipped, and a null d changes nothing.
            if (GameCore.display.getCurrent() != d)
            {
                GameCore.display.setCurrent(d);
            }
        }
    }

    public void startApp()
    {
        setCurrent(currentScreen);
        if (currentScreen == mainScreen)
        {
            GameCore.resumeGame();
        }
    }

    // ========================================================================
    // WORKER THREAD
    // ========================================================================

    public void run()
    {
        // A counter rather than a flag, so overlapping workers keep it raised until the last one
        // finishes.
        GameCore.loopMode++;

        try
        {
            // Id 1 or any other unlisted id does no work but still adjusts loopMode and clears its
            // slot.
            switch (GameCore.threadArgId)
            {
            case 0:
                GameCore.loadLevelTables();
                break;

            case 2:
                // Platform request (open URL), then exit
                this.platformRequest((String)GameCore.threadArgs[0]);
                GameCore.sleep(100);
                GameCore.stopCurrentPlayer();
                System.out.println("GM: 1");
                this.notifyDestroyed();
                break;

            case 3:
                GameCore.stopCurrentPlayer();
                System.out.println("GM: 1");
                this.notifyDestroyed();
                break;

            case 4:
                GameMap.onIdle();
                break;
            }
        }
        catch (Exception e)
        {
            // Worker exceptions are ignored
        }

        // Also runs after a caught exception, so a failed job still lowers loopMode.
        GameCore.loopMode--;
        GameCore.workerThreads[GameCore.threadArgId] = null;
    }

    // ========================================================================
    // UTILITY
    // ========================================================================

    public String getStringProperty(String key, String defaultValue)
    {
        String value = this.getAppProperty(key);
        if (value == null)
        {
            return defaultValue;
        }
        // Found values are trimmed; the default is returned as given.
        return value.trim();
    }
}
