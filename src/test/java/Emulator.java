import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts TITANS the way MicroEmulator does, on its headless device (240 x 320, records in memory), then
 * stops the canvas's own loop so that a test drives it one tick at a time.
 */
public class Emulator
{
    static TITANS midlet;
    /** JAD properties a test names before start; MicroEmulator answers the others. */
    static Hashtable jad = new Hashtable();
    /** The URLs the MIDlet handed to platformRequest (none is opened). */
    static Vector requests = new Vector();

    static synchronized void start() throws Exception
    {
        // The emulator starts once per JVM; every test class after the first shares the same
        // MIDlet and game state.
        if (midlet != null)
        {
            return;
        }
        Headless headless = new Headless();
        // Headless keeps its Common in a private field, which is read here so it can be configured
        // and wrapped.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        final Common common = (Common) f.get(headless);
        // The record store lives in memory and the device is 240 x 320, the size frame() in the
        // tests reads.
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"})),
                          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                          J2SEDevice.class);
        // This proxy stands in for the emulator. platformRequest is only recorded and answers
        // false, getAppProperty checks jad first, and every other call goes to common.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                if (method.getName().equals("platformRequest"))
                {
                    requests.add(args[0]);
                    return false;
                }
                if (method.getName().equals("getAppProperty") && jad.containsKey(args[0]))
                    return jad.get(args[0]);
                return method.invoke(common, args);
            }));
        midlet = new TITANS();
        midlet.startApp();
        Field loop = GameCanvas.class.getDeclaredField("loop");
        loop.setAccessible(true);
        // With the loop cleared, only tick() advances the canvas, so each test counts exact
        // frames.
        loop.set(GameCore.canvas, null);
        Thread.sleep(200);
        // The wait for the tables is at most 200 + 200 x 20 ms, about 4.2 s. start does not fail
        // if they never load.
        for (int i = 0; i < 200 && !GameCore.tablesLoaded; i++)
        {
            Thread.sleep(20);
        }
        tick(1);
    }

    static void tick(int n)
    {
        for (int i = 0; i < n; i++)
        {
            GameCore.canvas.tick();
        }
    }

    /** A key pressed and released on the canvas, then one tick. */
    static void press(int keyCode)
    {
        GameCore.canvas.keyPressed(keyCode);
        GameCore.canvas.keyReleased(keyCode);
        tick(1);
    }

    /** A key held down for n ticks, then released. */
    static void hold(int keyCode, int n)
    {
        GameCore.canvas.keyPressed(keyCode);
        tick(n);
        GameCore.canvas.keyReleased(keyCode);
    }

    /** The hero standing still 18 px left of the unit, facing it. */
    static Hero heroBeside(BattleUnit unit)
    {
        Hero hero = GameMap.player;
        hero.setState(0);
        hero.facing = 1;
        hero.moveTo(unit.posX - 18, unit.posY);
        return hero;
    }

    /** A new game from the main menu, at the given level, until play (101). */
    static void play(int level)
    {
        if (GameCore.currentScreen != 18)
        {
            // gameOver is set only when an earlier game left a player behind, before the menu is
            // re-entered.
            GameMap.gameOver = GameMap.player != null;
            GameCore.enterScreen(18);
        }
        press(-5);
        // The level is set after the menu press and before the loading screen is ticked through.
        GameMap.level = level;
        waitScreen(100, 500);
        press('1');
        waitScreen(101, 5);
    }

    /** n ticks of play, closing any message with OK. */
    static void settle(int n)
    {
        for (int i = 0; i < n; i++)
        {
            // menuFlags[1] is taken as a message being open, and -6 closes it instead of ticking.
            if (GameMap.menuFlags[1])
                press(-6);
            else
                tick(1);
        }
    }

    /** The first unit of the given type in GameMap.allObjs, or null. */
    static BattleUnit unit(int type)
    {
        // Index 0 is skipped.
        for (int i = 1; i < GameMap.allObjs.length; i++)
            if (GameMap.allObjs[i] != null && GameMap.allObjs[i].type == type)
                return GameMap.allObjs[i];
        return null;
    }

    /** Ticks until the screen is the given one, at most n ticks. */
    static boolean waitScreen(int screen, int n)
    {
        // Returns false if the screen is not reached in n ticks; callers assert on that.
        for (int i = 0; i < n && GameCore.currentScreen != screen; i++)
        {
            tick(1);
        }
        return GameCore.currentScreen == screen;
    }

    /** The hero standing still on tile (col, row), feet where the generator places units. */
    static Hero heroAt(int col, int row)
    {
        // Tiles are 32 px. Tile (3, 8) puts the hero at (112, 282).
        GameMap.player.moveTo(col * 32 + 16, row * 32 + 26);
        GameMap.player.setState(0);
        return GameMap.player;
    }

    /** The hero standing in the middle of the trigger that starts the given script. */
    static void walkInto(int script)
    {
        // If several triggers start the same script, the hero ends at the last one.
        for (int i = 0; i < GameMap.triggerCount; i++)
            if (GameMap.triggerIds[i] == script)
            {
                GameMap.player.moveTo(GameMap.triggerX[i] + GameMap.triggerW[i] / 2, GameMap.triggerY[i] + GameMap.triggerH[i] / 2);
                GameMap.player.setState(0);
            }
    }

    /** The softkey layout shown. */
    static int softkeys() throws Exception
    {
        Field f = GameCore.class.getDeclaredField("softkeyLayout");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** settle(1) until the screen is the given one, at most n ticks. */
    static boolean settleTo(int screen, int n)
    {
        for (int i = 0; i < n && GameCore.currentScreen != screen; i++)
            settle(1);
        return GameCore.currentScreen == screen;
    }
}
