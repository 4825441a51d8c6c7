import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The Displayable TITANS shows: full screen, forwards keys and paints to GameCore, runs the main loop. */
public class GameCanvas extends Canvas implements Runnable
{

    public static final int FRAME_MS = 60;

    private volatile Thread loop;

    GameCanvas()
    {
        setFullScreenMode(true);
    }

    public void start()
    {
        loop = new Thread(this);
        loop.start();
    }

    public void run()
    {
        while (loop != null)
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            GameCore.sleep(Math.max(5, FRAME_MS - spent));
        }
    }

    /** One step of the loop: update the current screen, forget this tick's presses, advance animTick. */
    public void tick()
    {
        int seen = GameCore.keysPressed;
        GameCore.updateScreen(FRAME_MS);
        GameCore.keysPressed &= ~seen;
        GameCore.animTick = (GameCore.animTick + 1) % 12;
    }

    protected void paint(Graphics g)
    {
        GameCore.paintScreen(g);
    }

    protected void keyPressed(int keyCode)
    {
        GameCore.keyDown(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        GameCore.keyUp(keyCode);
    }

    protected void showNotify()
    {
        GameCore.resumeGame();
    }

    protected void hideNotify()
    {
        GameCore.pauseGame(false);
    }
}
