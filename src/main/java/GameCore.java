/*
 * Runs a MIDP game engine held in static state. initDevice builds the canvas, reads the screen
 * size and application properties, and starts worker job 0. That job's loadLevelTables fills the
 * strings, fonts, sprite tables and settings, then raises tablesLoaded. Each frame the canvas
 * thread calls updateScreen, which dispatches on currentScreen to the menus, loading screen, shop
 * or GameMap and switches screens through enterScreen; paintScreen then draws that screen with the
 * message box and softkey bar on top. Key events become bit masks in keysHeld and keysPressed,
 * resources are read from the JAR by the low 16 bits of an id, record stores keep settings and
 * progress, and each instance wraps one decoded image.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine: statics for the device, keys, screens, resources, sprites, text, sound and the record store;
 * an instance is one image.
 */
public class GameCore
{

    // ========================================================================
    // LIFECYCLE
    // ========================================================================

    public static TITANS midlet;
    public static Display display;
    public static GameCanvas canvas;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int halfScreenWidth = 120;
    public static int halfScreenHeight = 160;
    public static boolean nokiaJumpCrush;
    public static boolean cheatsEnabled;
    public static String moreGamesUrl;
    public static boolean tablesLoaded;

    public static int threadArgId;
    public static Object[] threadArgs;
    /**
     * One thread slot per worker job id, so job ids run from 0 to 4.
     */
    public static Thread[] workerThreads = new Thread[5];
    /**
     * A worker started by startWorker waits while this is above zero.
     */
    public static int loopMode;

    /**
     * Needs midlet set first. The canvas's real size replaces the 240 x 320 defaults. Worker job 0
     * starts before the loop, so screen 0 paints its waiting text until the tables are loaded.
     */
    public static GameCanvas initDevice()
    {
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        halfScreenWidth = screenWidth >> 1;
        halfScreenHeight = screenHeight >> 1;
        String platform = System.getProperty("microedition.platform");
        // True only when the microedition.platform property exists and starts with Nokia.
        nokiaJumpCrush = platform != null && platform.startsWith("Nokia");
        // Cheats are on only when the TITANS-Cheats value is exactly "true". moreGamesUrl stays
        // null when its property is missing, which hides the More item in the main menu.
        cheatsEnabled = "true".equals(midlet.getStringProperty("TITANS-Cheats", "false"));
        moreGamesUrl = midlet.getStringProperty("TITANS-MoreGames-URL", null);
        currentScreen = 0;
        startWorker(0, null);
        canvas.start();
        return canvas;
    }

    /** Runs one TITANS.run job on its own thread. */
    public static void startWorker(int id, Object[] args)
    {
        // Polls every 10 ms while loopMode is above zero. The id and arguments go into the shared
        // statics before the thread starts. The slot for that id is replaced by the new thread.
        while (loopMode > 0)
        {
            sleep(10);
        }
        threadArgId = id;
        threadArgs = args;
        workerThreads[id] = new Thread(midlet);
        workerThreads[id].start();
    }

    /** Worker job 0: strings, fonts and the global sprite tables. */
    public static void loadLevelTables()
    {
        // Order matters: strings load first so later lookups find text, and titleBarHeight needs
        // fontMedium. tablesLoaded is raised last because screen 0 moves to the main menu as soon
        // as it sees it.
        loadStrings();
        fontSmall = new TextRenderer(((long) 0x020005B1 << 32) | 0x0A0005B2L);
        fontMedium = new TextRenderer(0xFFFFFF0000000000L | (0xFFFFFFL << 16));
        loadSpriteTables();
        softkeyImage = new GameCore(loadDataResource(0x020005B0));
        titleBarHeight = fontMedium.getHeight() + 6;
        // loadSettings also restores hpBarMode and saveHasExtra. Its sound option is applied after
        // GameMap.resetState, so it is the value that stands after the reset, and it sets music
        // and sound together.
        boolean music = loadSettings();
        GameMap.resetState();
        GameMap.musicOn = GameMap.soundOn = music;
        tablesLoaded = true;
    }

    public static void pauseGame(boolean fromSystem)
    {
        // Any playing sound is closed when the canvas is hidden.
        stopCurrentPlayer();
        if (currentScreen == 101)
        {
            GameMap.menuDirty = true;
        }
    }

    public static void resumeGame()
    {
        // Both masks are emptied when the canvas is shown again, so no key held or pressed before
        // it was hidden acts afterwards.
        keysHeld = 0;
        keysPressed = 0;
    }

    public static void sleep(long ms)
    {
        // An interrupt only ends the sleep early; the caller goes on as if the time had passed.
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // woken early
        }
    }

    public static void collectGarbage()
    {
        System.gc();
    }

    // ========================================================================
    // KEYS
    // ========================================================================

    public static int keysHeld;
    /**
     * Holds bits pressed since the loop last cleared them. GameCanvas.tick clears only the bits it
     * saw before the update, so a press that arrives during the update survives to the next frame.
     */
    public static int keysPressed;
    public static boolean keyBlocked, keyLeftDown, keyRightDown, keyFireDown, keyUpDown;

    /** The bits a key code raises; softkeys raise the command of the layout shown. */
    public static int keyBits(int code)
    {
        // Each pair of codes shares one bit: -1 and '2' give 256, -2 and '8' give 128, -3 and '4'
        // give 64, -4 and '6' give 32. These four digits are caught here, before the general digit
        // rule below.
        switch (code)
        {
        case -1: case '2': return 256;
        case -2: case '8': return 128;
        case -3: case '4': return 64;
        case -4: case '6': return 32;
        case -5: // select also confirms where the left softkey reads OK
            // In layouts 1 and 9 the left label is string 21, so select raises 16 plus that
            // layout's left command 16777216. updateMenu accepts either bit as a choice.
            return 16 | (softkeys[softkeyLayout][0] == 21 ? softkeys[softkeyLayout][1] : 0);
        // -6 and -7 raise the left and right commands of the current layout. A layout without a
        // command gives 0, so the key does nothing.
        case -6: return softkeys[softkeyLayout][1];
        case -7: return softkeys[softkeyLayout][3];
        case '*': return 512;
        // '#' raises 1024 only when cheats are on.
        case '#': return cheatsEnabled ? 1024 : 0;
        }
        // Each remaining digit raises one bit counting down from bit 20: '0' gives bit 20, '1' bit
        // 19, '5' bit 15, '9' bit 11.
        if (code >= '0' && code <= '9')
        {
            return 1 << (20 - (code - '0'));
        }
        return 0;
    }

    public static void keyDown(int code)
    {
        // A press sets the bits in both masks, but keyUp clears only keysHeld. A press shorter
        // than one frame therefore still shows in keysPressed until the loop clears it after the
        // next update.
        int bits = keyBits(code);
        keysHeld |= bits;
        keysPressed |= bits;
    }

    public static void keyUp(int code)
    {
        keysHeld &= ~keyBits(code);
    }

    public static boolean keyHeld(int bit)
    {
        return (keysHeld & bit) != 0;
    }

    public static boolean isPressedBit(int bit)
    {
        return (keysPressed & bit) != 0;
    }

    public static void clearHeldBit(int bit)
    {
        // Clears the bit in both masks, so later checks in the same update no longer see this
        // press.
        keysHeld &= ~bit;
        keysPressed &= ~bit;
    }

    public static boolean isBlocked(boolean clear)
    {
        // Returns keyBlocked and, when clear is true, consumes it, so later calls return false
        // until the flag is set again.
        boolean blocked = keyBlocked;
        if (clear)
        {
            keyBlocked = false;
        }
        return blocked;
    }

    // ========================================================================
    // SCREENS
    // ========================================================================

    public static int currentScreen;
    /**
     * Runs 0 to 11 and wraps back to 0, advanced once per frame by the canvas loop.
     */
    public static int animTick;
    /**
     * Only slot 2 is set in this class. It is true when a game starts without saved data, and
     * false on Continue or when the shop moves to the next level.
     */
    public static boolean[] featureFlags = new boolean[3];
    public static boolean gameOverState;
    /**
     * Cycles 0, 1, 2 from the menu and selects menu string 14 plus its value. It is saved as the
     * second settings byte.
     */
    public static int hpBarMode = 1;
    public static GameCore softkeyImage;
    public static int softkeyBarHeight;
    public static int titleBarHeight;
    public static GameCore[][] statIcons;
    /**
     * Made by pushScreen. Screens 29 and 44 draw it behind their own content; screen 29 falls back
     * to black when it is null.
     */
    public static Image snapshot;
    private static String levelInfo = "";
    /**
     * Four countdowns in milliseconds, set by startTimer and run down by tickTimer.
     */
    private static int[] timers = new int[4];
    private static int menuIndex;
    /**
     * Item ids of the menu on screen. -1 marks a hidden entry, which takes no row and is skipped
     * by the cursor.
     */
    private static int[] menuItems;

    // softkey layouts: left label, left command, right label, right command (labels are string indices)
    private static final int[][] softkeys = {
        {0, 0, 0, 0}, {21, 16777216, 0, 0}, {0, 0, 0, 0}, {23, 16777216, 24, 2097152},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {31, 16777216, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {21, 16777216, 22, 2097152}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {25, 4194304, 22, 2097152}};
    /**
     * The row of softkeys, used both to draw the labels and to map softkey codes in keyBits.
     */
    private static int softkeyLayout;

    // main menu and in-game menu items
    private static final int ITEM_NEW = 10, ITEM_CONTINUE = 11, ITEM_SOUND = 12, ITEM_BARS = 14,
            ITEM_MORE = 17, ITEM_EXIT = 18, ITEM_RESUME = 19, ITEM_QUIT = 20;

    public static void layoutSoftkeys(int layout)
    {
        softkeyLayout = layout;
    }

    /** Updates the current screen once; the loop clears the pressed bits and ticks animTick after it. */
    public static void updateScreen(int dt)
    {
        // Screen 0 waits for worker job 0. Screens 18 and 29 are the two menus, 27 is the loading
        // screen driven by GameMap.handleMenu(100), and 44 is the shop. Any other id goes to
        // GameMap.update, whose non-zero result becomes the next screen.
        switch (currentScreen)
        {
        case 0:
            if (tablesLoaded)
            {
                enterScreen(18);
            }
            break;
        case 18:
        case 29:
            updateMenu();
            break;
        case 27:
            GameMap.handleMenu(100);
            break;
        case 44:
            updateShop();
            break;
        default:
            int next = GameMap.update(dt);
            if (next != 0)
            {
                enterScreen(next);
            }
            break;
        }
    }

    public static void enterScreen(int screen)
    {
        // Any message box is dropped on every screen change. Ids from 100 up are handed to
        // GameMap.handleMenu and leave currentScreen and the menu cursor unchanged.
        clearMenuState();
        if (screen >= 100)
        {
            GameMap.handleMenu(screen);
            return;
        }
        menuIndex = 0;
        // Unloads the level when GameMap.gameOver is set and stops the sound. Continue is offered
        // only when store 1 has record 1, and More only with a URL; otherwise each is -1. New is
        // always first, so the cursor always finds a visible item.
        if (screen == 18)
        {
            if (GameMap.gameOver)
            {
                GameMap.unloadLevel();
            }
            stopCurrentPlayer();
            boolean saved = loadRecord(1, 1) != null;
            menuItems = new int[] {ITEM_NEW, saved ? ITEM_CONTINUE : -1, ITEM_SOUND, ITEM_BARS,
                                   moreGamesUrl != null ? ITEM_MORE : -1, ITEM_EXIT};
            layoutSoftkeys(1);
        }
        else if (screen == 29)
        {
            menuItems = new int[] {ITEM_RESUME, ITEM_SOUND, ITEM_BARS, ITEM_QUIT};
            layoutSoftkeys(1);
        }
        else if (screen == 44)
        {
            layoutSoftkeys(6);
        }
        else if (screen == 27)
        {
            layoutSoftkeys(0);
        }
        currentScreen = screen;
    }

    private static void updateMenu()
    {
        // Up and down wrap around the list and step past hidden entries. Example: items {10, -1,
        // 12, 14, -1, 18} at index 0. Up gives (0 + 6 - 1) % 6 = 5, item 18; down reaches 1, finds
        // -1, and moves on to 2.
        if (isPressedBit(256))
        {
            do
            {
                menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
            }
            while (menuItems[menuIndex] < 0);
        }
        if (isPressedBit(128))
        {
            do
            {
                menuIndex = (menuIndex + 1) % menuItems.length;
            }
            while (menuItems[menuIndex] < 0);
        }
        // Nothing is chosen unless select (16) or the left command 16777216 was pressed this
        // frame.
        if (!isPressedBit(16) && !isPressedBit(16777216))
        {
            return;
        }
        switch (menuItems[menuIndex])
        {
        case ITEM_NEW:
        case ITEM_CONTINUE:
            // Continue reads the progress record, whose first byte is the level. A new game leaves
            // data null, which also sets featureFlags[2].
            byte[] data = menuItems[menuIndex] == ITEM_CONTINUE ? loadRecord(1, 1) : null;
            // The sound choice survives GameMap.resetState because it is kept here and written
            // back after.
            boolean sound = GameMap.soundOn;
            GameMap.resetState();
            GameMap.musicOn = GameMap.soundOn = sound;
            GameMap.loadStep = 0;
            GameMap.loadComplete = false;
            featureFlags[2] = data == null;
            if (data != null)
            {
                GameMap.level = data[0];
                // Restores hpBarMode and saveHasExtra from store 0; the returned sound option is
                // not applied here.
                loadSettings();
            }
            // Builds the level line now for the loading screen that enterScreen(27) shows.
            showLevelInfo(GameMap.level);
            enterScreen(27);
            break;
        case ITEM_SOUND:
            // Music follows the sound option. Turning sound off closes the playing player, and the
            // choice is written to the settings record at once.
            GameMap.musicOn = GameMap.soundOn = !GameMap.soundOn;
            if (!GameMap.soundOn)
            {
                stopCurrentPlayer();
            }
            saveSettings();
            break;
        case ITEM_BARS:
            // Cycles 0, 1, 2, 0 and is saved right away.
            hpBarMode = (hpBarMode + 1) % 3;
            saveSettings();
            break;
        case ITEM_MORE:
            new Thread(new PlatformRequestTask(midlet, moreGamesUrl)).start();
            break;
        case ITEM_EXIT:
            // Exit runs as worker job 3 on its own thread.
            startWorker(3, null);
            break;
        case ITEM_RESUME:
            GameMap.handleMenu(101);
            break;
        case ITEM_QUIT:
            // Unloads the level before the main menu is built.
            GameMap.unloadLevel();
            enterScreen(18);
            break;
        }
    }

    private static void updateShop()
    {
        // Needs count of at least 1, since the cursor wraps with % count. The cursor doubles as
        // the item index.
        int count = GameMap.inventory.count;
        if (isPressedBit(256))
        {
            menuIndex = (menuIndex + count - 1) % count;
        }
        if (isPressedBit(128))
        {
            menuIndex = (menuIndex + 1) % count;
        }
        byte item = (byte) menuIndex;
        byte level = GameMap.inventory.getLevel(item);
        // A purchase needs select, a level below the item's maximum and enough coins. Example: 50
        // coins and a price of 30 leave 20 coins and raise the level by one; with 20 coins nothing
        // changes.
        if (isPressedBit(16) && level < GameMap.inventory.getMaxLevel(item))
        {
            int price = GameMap.inventory.getPrice(item, level);
            if (GameMap.player.coins >= price)
            {
                GameMap.player.coins -= price;
                GameMap.inventory.setLevel(item, (byte) (level + 1));
            }
        }
        if (isPressedBit(16777216))
        {
            // The bit is cleared at once so the next screen does not take the same press. A
            // finished level moves on through the loading screen; otherwise the shop hands over to
            // GameMap.handleMenu(101).
            clearHeldBit(16777216);
            if (GameMap.levelDone)
            {
                featureFlags[2] = false;
                GameMap.advanceLevel();
                enterScreen(27);
            }
            else
            {
                GameMap.handleMenu(101);
            }
        }
    }

    /** Paints the current screen, then the message and the softkeys over it. */
    public static void paintScreen(Graphics g)
    {
        // The clip is reset before and after the screen is drawn, so the message box and softkeys
        // cover the whole screen whatever clip the screen code left.
        resetClip(g);
        switch (currentScreen)
        {
        case 0:
            fillScreen(g, 0);
            drawTitleText(g, getString(0x21FF0000 | 33));
            if (fontSmall != null)
            {
                // Anchor 17 is HCENTER | TOP. fontSmall is null until worker job 0 builds it, so
                // this line appears only after that.
                fontSmall.drawString(g, getString(0x21FF0000 | 29), halfScreenWidth, halfScreenHeight, 17);
            }
            break;
        case 18:
        case 29:
            if (currentScreen == 29 && snapshot != null)
            {
                g.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                fillScreen(g, 0);
            }
            drawTitleText(g, getString(0x21FF0000 | 33));
            drawMenu(g);
            break;
        case 27:
            fillScreen(g, 0);
            g.setColor(0xFFFFFF);
            fontMedium.drawString(g, levelInfo, halfScreenWidth, halfScreenHeight - 30, 17);
            // The fill grows with GameMap.loadStep, capped at 100. Example: on a 240-pixel-wide
            // screen at step 50, the fill is 196 * 50 / 100 = 98 pixels wide.
            g.drawRect(20, halfScreenHeight, screenWidth - 41, 10);
            g.fillRect(22, halfScreenHeight + 2, (screenWidth - 44) * Math.min(GameMap.loadStep, 100) / 100, 7);
            break;
        case 44:
            if (snapshot != null)
            {
                g.drawImage(snapshot, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawShop(g);
            break;
        default:
            GameMap.paint(g);
            break;
        }
        resetClip(g);
        drawMessage(g);
        drawSoftkeys(g);
    }

    /** Paints the current screen once into an image that the next screen draws behind it. */
    public static void pushScreen()
    {
        // Raises GameMap.needsHud before painting. The captured picture is always GameMap's,
        // whichever screen is current.
        snapshot = Image.createImage(screenWidth, screenHeight);
        Graphics g = snapshot.getGraphics();
        GameMap.needsHud = true;
        GameMap.paint(g);
    }

    private static void drawMenu(Graphics g)
    {
        // Rows are font height plus 8 apart. The block's start is set by the length of the whole
        // array, hidden entries included, while hidden items take no row.
        int line = fontMedium.getHeight() + 8;
        int y = halfScreenHeight - menuItems.length * line / 2;
        for (int i = 0; i < menuItems.length; i++)
        {
            if (menuItems[i] < 0)
            {
                continue;
            }
            String text = getString(0x21FF0000 | menuItems[i]);
            if (menuItems[i] == ITEM_SOUND)
            {
                // The sound item shows string 12 when sound is on and 13 when off. The bars item
                // shows 14, 15 or 16 for hpBarMode 0, 1 or 2.
                text = getString(0x21FF0000 | (GameMap.soundOn ? ITEM_SOUND : ITEM_SOUND + 1));
            }
            else if (menuItems[i] == ITEM_BARS)
            {
                text = getString(0x21FF0000 | (ITEM_BARS + hpBarMode));
            }
            if (i == menuIndex)
            {
                g.setColor(0x803010);
                g.fillRect(20, y - 2, screenWidth - 40, line - 4);
            }
            fontMedium.drawString(g, text, halfScreenWidth, y, 17);
            y += line;
        }
    }

    private static void drawShop(Graphics g)
    {
        ActorTable inv = GameMap.inventory;
        // A row is as tall as the icon or two small-font lines, whichever is taller, plus 6. The
        // dark panel covers the coin line and every row.
        int rowH = Math.max(statIcons[0][0].getHeight(), fontSmall.getHeight() * 2) + 6;
        int top = titleBarHeight + 10;
        g.setColor(0);
        g.fillRect(6, top - 4, screenWidth - 12, rowH * inv.count + fontMedium.getHeight() + 16);
        g.setColor(0xFFFFFF);
        fontMedium.drawString(g, getString(0x21FF0000 | 30) + ": " + GameMap.player.coins, 12, top, 20);
        top += fontMedium.getHeight() + 8;
        // Row i uses statIcons[i][0] from initStatsScreen. Each row shows name with level/max,
        // then the next price, or string 32 once the item is at its maximum.
        for (byte i = 0; i < inv.count; i++)
        {
            int y = top + i * rowH;
            if (i == menuIndex)
            {
                g.setColor(0x803010);
                g.fillRect(8, y - 2, screenWidth - 16, rowH - 2);
            }
            statIcons[i][0].drawAt(g, 12, y);
            byte level = inv.getLevel(i);
            fontSmall.drawString(g, inv.getName(i) + "  " + level + "/" + inv.getMaxLevel(i), 42, y, 20);
            String price = level < inv.getMaxLevel(i) ? "" + inv.getPrice(i, level) : getString(0x21FF0000 | 32);
            fontSmall.drawString(g, price, 42, y + fontSmall.getHeight(), 20);
        }
    }

    private static void drawSoftkeys(Graphics g)
    {
        // A layout with neither label draws nothing. The bar image is drawn only below screen 100.
        // Labels sit 2 pixels above the bottom, anchored bottom-left (36) and bottom-right (40).
        int[] keys = softkeys[softkeyLayout];
        if (keys[0] == 0 && keys[2] == 0)
        {
            return;
        }
        int y = screenHeight - softkeyImage.getHeight();
        if (currentScreen < 100)
        {
            softkeyImage.drawAt(g, 0, y);
        }
        y = screenHeight - 2;
        if (keys[0] != 0)
        {
            fontSmall.drawString(g, getString(0x21FF0000 | keys[0]), 4, y, 36);
        }
        if (keys[2] != 0)
        {
            fontSmall.drawString(g, getString(0x21FF0000 | keys[2]), screenWidth - 4, y, 40);
        }
    }

    public static void drawTitleText(Graphics g, String text)
    {
        // The text is skipped while fontMedium is still null during start-up.
        g.setColor(0x402010);
        g.fillRect(0, 0, screenWidth, titleBarHeight);
        g.setColor(0xFFFFFF);
        if (fontMedium != null)
        {
            fontMedium.drawString(g, text, halfScreenWidth, 3, 17);
        }
    }

    public static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /** Loads the shop's item icons (statIcons[0][0] sizes the HUD slots) and the boss bar. */
    public static void initStatsScreen()
    {
        // The icons come from six consecutive resource ids. barW and barH are taken from the fill
        // image, not the frame.
        statIcons = new GameCore[6][1];
        for (int i = 0; i < 6; i++)
        {
            statIcons[i][0] = new GameCore(loadDataResource(0x020005A9 + i));
        }
        GameMap.barFrame = new GameCore(loadDataResource(0x020005A7));
        GameMap.barFill = new GameCore(loadDataResource(0x020005A8));
        GameMap.barW = GameMap.barFill.getWidth();
        GameMap.barH = GameMap.barFill.getHeight();
    }

    public static void showLevelInfo(int level)
    {
        // String 28, a space, then the level number.
        levelInfo = getString(0x21FF0000 | 28) + " " + level;
    }

    public static void startTimer(int id, int ms)
    {
        timers[id] = ms;
    }

    public static boolean tickTimer(int id, int dt)
    {
        // The countdown keeps falling below zero and reports true on every call after it reaches
        // 0. Example: startTimer(1, 100) then ticks of 60 give 40 (false), -20 (true), -80 (true).
        timers[id] -= dt;
        return timers[id] <= 0;
    }

    // ========================================================================
    // MESSAGES
    // ========================================================================

    private static char[][] msgLines;
    private static String msgTitle;
    private static TextRenderer msgFont;
    private static int msgX, msgY, msgW, msgH;
    private static boolean msgCentered;

    /** A message box at x, y (vertical centre) of w x h, its text centred when align is 1. */
    public static void showMessageAt(String text, String title, TextRenderer font, int x, int y, int w, int h,
                                     int align)
    {
        // Text wraps 16 pixels narrower than the box, matching the 8-pixel margin drawMessage
        // uses. The top is y minus half the height: y 160 with h 80 puts it at 120.
        msgLines = font.wrapText(text, w - 16);
        msgTitle = title;
        msgFont = font;
        msgX = x;
        msgY = y - h / 2;
        msgW = w;
        msgH = h;
        msgCentered = align == 1;
    }

    /** A wrapped message box filling x, y, w, h. */
    public static void showMessageBox(String text, String title, TextRenderer font, int x, int y, int w, int h)
    {
        // Passes the box centre, y + h/2, so showMessageAt's top lands on y.
        showMessageAt(text, title, font, x, y + h / 2, w, h, 0);
    }

    /** A message in play, centred on screen; OK closes it. */
    public static void layoutMessage(String text, String title, TextRenderer font)
    {
        // Height is the wrapped text, its padding, and one extra line when there is a title.
        // Layout 9 puts label 21 on the left with command 16777216, which select also raises.
        int h = measureMenuHeight(font, text) + (title != null ? font.getHeight() : 0);
        showMessageAt(text, title, font, 8, halfScreenHeight, screenWidth - 16, h, 1);
        layoutSoftkeys(9);
    }

    public static int measureMenuHeight(TextRenderer font, String text)
    {
        // Wraps at screenWidth - 32, the width layoutMessage's box of screenWidth - 16 wraps at,
        // and adds 16 for 8 pixels of padding above and below. Example: 3 lines of a 12-pixel font
        // give 52.
        return font.wrapText(text, screenWidth - 32)[1].length * font.getHeight() + 16;
    }

    public static void clearMenuState()
    {
        msgLines = null;
        msgTitle = null;
    }

    private static void drawMessage(Graphics g)
    {
        if (msgLines == null)
        {
            return;
        }
        g.setColor(0x101830);
        g.fillRect(msgX, msgY, msgW, msgH);
        g.setColor(0xFFFFFF);
        g.drawRect(msgX, msgY, msgW - 1, msgH - 1);
        int y = msgY + 8;
        if (msgTitle != null)
        {
            msgFont.drawString(g, msgTitle, msgX + msgW / 2, y, 17);
            y += msgFont.getHeight();
        }
        // Row 0 of msgLines holds the characters. Rows 1 and 2 give each line's range for
        // drawCharsClipped, and row 3 the width used to centre it; row 1's length is the line
        // count.
        char[] text = msgLines[0];
        for (int i = 0; i < msgLines[1].length; i++)
        {
            int x = msgCentered ? msgX + (msgW - msgLines[3][i]) / 2 : msgX + 8;
            msgFont.drawCharsClipped(g, text, msgLines[1][i], msgLines[2][i], x, y, msgX, msgY, msgW, msgH, 20);
            y += msgFont.getHeight();
        }
    }

    // ========================================================================
    // CLIP
    // ========================================================================

    private static int[] clipStack = new int[64];
    /**
     * Four ints per push, so at most 16 pushes can be nested. Each popClip must match an earlier
     * pushClip.
     */
    private static int clipDepth;

    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void pushClip(Graphics g)
    {
        clipStack[clipDepth++] = g.getClipX();
        clipStack[clipDepth++] = g.getClipY();
        clipStack[clipDepth++] = g.getClipWidth();
        clipStack[clipDepth++] = g.getClipHeight();
    }

    public static void popClip(Graphics g)
    {
        clipDepth -= 4;
        g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    // ========================================================================
    // RESOURCES
    // ========================================================================

    public static DataInputStream currentDataStream;
    public static byte[] loadBuffer;
    public static int[] loadPalette;
    private static Hashtable resourceCache = new Hashtable();
    private static Hashtable strings = new Hashtable();

    private static InputStream open(String name)
    {
        return GameCore.class.getResourceAsStream(name);
    }

    /** A resource by its id's 16-bit index; null when there is none. */
    public static DataInputStream openResourceStream(int id)
    {
        // Only the low 16 bits name the resource: id 0x00010005 opens /5.
        InputStream in = open("/" + (id & 0xFFFF));
        return in == null ? null : new DataInputStream(in);
    }

    public static byte[] loadDataResource(int id)
    {
        // The cache is keyed by the full id, so two ids with the same low 16 bits are read and
        // kept separately. clearResourceCache empties it.
        Integer key = new Integer(id);
        byte[] data = (byte[]) resourceCache.get(key);
        if (data == null)
        {
            data = readAll(open("/" + (id & 0xFFFF)));
            resourceCache.put(key, data);
        }
        return data;
    }

    private static byte[] readAll(InputStream in)
    {
        try
        {
            // Starts at 4096 bytes and doubles when full (a 5000-byte resource grows it to 8192),
            // then copies into an array of exact size. Reading stops when read returns -1. Any
            // exception, including a missing resource, gives null.
            byte[] data = new byte[4096];
            int size = 0;
            for (int n; (n = in.read(data, size, data.length - size)) > 0; )
            {
                size += n;
                if (size == data.length)
                {
                    byte[] more = new byte[size * 2];
                    System.arraycopy(data, 0, more, 0, size);
                    data = more;
                }
            }
            in.close();
            byte[] result = new byte[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** A key set: a list of other resource ids. */
    public static int[] loadKeyset(int id)
    {
        try
        {
            // Layout: a short count, then that many ints. A missing resource or short data gives
            // an empty array.
            DataInputStream in = openResourceStream(id);
            int[] ids = new int[in.readShort()];
            for (int i = 0; i < ids.length; i++)
            {
                ids[i] = in.readInt();
            }
            in.close();
            return ids;
        }
        catch (Exception e)
        {
            return new int[0];
        }
    }

    public static void clearResourceCache()
    {
        resourceCache.clear();
    }

    private static void loadStrings()
    {
        try
        {
            // Lines read id=text. Lines starting with # or with no = after the first character are
            // skipped, id and text are trimmed, and a two-character \n becomes a newline. A bad id
            // stops the load there, keeping the entries already read.
            String all = new String(readAll(open("/strings.txt")), "UTF-8");
            int start = 0;
            while (start < all.length())
            {
                int end = all.indexOf('\n', start);
                if (end < 0)
                {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int eq = line.indexOf('=');
                if (eq > 0 && line.charAt(0) != '#')
                {
                    StringBuffer text = new StringBuffer(line.substring(eq + 1).trim());
                    for (int i = 0; i < text.length() - 1; i++)
                    {
                        if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n')
                        {
                            text.deleteCharAt(i);
                            text.setCharAt(i, '\n');
                        }
                    }
                    strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), text.toString());
                }
                start = end + 1;
            }
        }
        catch (Exception e)
        {
            // no string table: ids are shown instead
        }
    }

    public static String getString(int id)
    {
        // Only the low 16 bits select the string, so 0x21FF0000 | 33 and 33 give the same text. A
        // missing entry shows as # plus the id, e.g. #33.
        String s = (String) strings.get(new Integer(id & 0xFFFF));
        return s == null ? "#" + (id & 0xFFFF) : s;
    }

    // ========================================================================
    // SPRITES
    // ========================================================================

    public static int[][][] archetypeAnimData = new int[64][][];
    /**
     * One entry per archetype, up to 64, filled by prepareArchetype. archetypeAnimIndices[g][s][f]
     * is the frame shown at step f of animation s, and archetypeAnimData[g][s][f] is its ticks.
     */
    public static short[][][] archetypeAnimIndices = new short[64][][];
    public static int[][] archetypeFrameSizes = new int[64][];
    public static short[][][] archetypeFrameIndices = new short[64][][];
    public static int[][][] archetypeFrameData = new int[64][][];
    public static int[][] archetypeLayerSizes = new int[64][];
    public static short[][][] archetypeLayerIndices = new short[64][][];
    public static int[][][] archetypeLayerData = new int[64][][];
    public static byte[][] characterSpriteMaps = new byte[64][];
    public static short[][] spriteMapIds;
    public static byte[][] spriteMapFlags;
    public static short[][] spriteMapOffsets;
    public static int[] rectSpriteColors;
    private static int[] imageSpriteIds;
    private static int[] imageSpriteSizes;
    private static byte[] imageSpriteFlags;
    private static GameCore[] imageSprites;
    private static int[] rectSpriteSizes;
    private static byte[] rectSpriteKinds;
    private static byte[][] flipTable;

    private static void loadSpriteTables()
    {
        try
        {
            // Four sections in order. Image sprites: short count; per entry an int resource id,
            // two shorts packed first-high, a flag byte. Rectangle sprites: short count; two
            // packed shorts, a kind byte, an int colour. Sprite maps: byte count; per map a short
            // count of (short id, byte flags, short offset). Flip tables: byte count; per table a
            // byte length and its bytes. On an error the tables read so far stay.
            DataInputStream in = new DataInputStream(open("/sprites"));
            int n = in.readShort();
            imageSpriteIds = new int[n];
            imageSpriteSizes = new int[n];
            imageSpriteFlags = new byte[n];
            imageSprites = new GameCore[n];
            for (int i = 0; i < n; i++)
            {
                imageSpriteIds[i] = in.readInt();
                imageSpriteSizes[i] = in.readShort() << 16 | in.readShort();
                imageSpriteFlags[i] = in.readByte();
            }
            n = in.readShort();
            rectSpriteColors = new int[n];
            rectSpriteSizes = new int[n];
            rectSpriteKinds = new byte[n];
            for (int i = 0; i < n; i++)
            {
                rectSpriteSizes[i] = in.readShort() << 16 | in.readShort();
                rectSpriteKinds[i] = in.readByte();
                rectSpriteColors[i] = in.readInt();
            }
            n = in.readByte();
            spriteMapIds = new short[n][];
            spriteMapFlags = new byte[n][];
            spriteMapOffsets = new short[n][];
            for (int m = 0; m < n; m++)
            {
                int count = in.readShort();
                spriteMapIds[m] = new short[count];
                spriteMapFlags[m] = new byte[count];
                spriteMapOffsets[m] = new short[count];
                for (int i = 0; i < count; i++)
                {
                    spriteMapIds[m][i] = in.readShort();
                    spriteMapFlags[m][i] = in.readByte();
                    spriteMapOffsets[m][i] = in.readShort();
                }
            }
            flipTable = new byte[in.readByte()][];
            for (int t = 0; t < flipTable.length; t++)
            {
                flipTable[t] = new byte[in.readByte()];
                in.readFully(flipTable[t]);
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Makes sure archetype g is loaded (it may have been dropped). */
    public static void prepareArchetype(int g, int c)
    {
        // archetypeAnimData[g] marks a loaded archetype and is set only after everything else is
        // read. A failed read therefore leaves it null, and the next call tries again.
        if (archetypeAnimData[g] != null)
        {
            return;
        }
        try
        {
            // Layout of /a followed by g: a byte-counted sprite map, a short count of animations
            // each holding a byte count of (frame short, ticks short) pairs, then frames and
            // layers, each read by readParts.
            DataInputStream in = new DataInputStream(open("/a" + g));
            characterSpriteMaps[g] = new byte[in.readByte()];
            in.readFully(characterSpriteMaps[g]);
            int n = in.readShort();
            int[][] ticks = new int[n][];
            short[][] frames = new short[n][];
            for (int s = 0; s < n; s++)
            {
                int count = in.readByte();
                ticks[s] = new int[count];
                frames[s] = new short[count];
                for (int f = 0; f < count; f++)
                {
                    frames[s][f] = in.readShort();
                    ticks[s][f] = in.readShort();
                }
            }
            archetypeAnimIndices[g] = frames;
            n = in.readShort();
            archetypeFrameSizes[g] = new int[n];
            archetypeFrameIndices[g] = new short[n][];
            archetypeFrameData[g] = new int[n][];
            readParts(in, archetypeFrameSizes[g], archetypeFrameIndices[g], archetypeFrameData[g]);
            n = in.readShort();
            archetypeLayerSizes[g] = new int[n];
            archetypeLayerIndices[g] = new short[n][];
            archetypeLayerData[g] = new int[n][];
            readParts(in, archetypeLayerSizes[g], archetypeLayerIndices[g], archetypeLayerData[g]);
            in.close();
            archetypeAnimData[g] = ticks;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // frames and layers: per entry a count, then (id, dx, dy) triples
    private static void readParts(DataInputStream in, int[] sizes, short[][] ids, int[][] offsets) throws Exception
    {
        for (int i = 0; i < sizes.length; i++)
        {
            sizes[i] = in.readByte();
            ids[i] = new short[sizes[i]];
            offsets[i] = new int[sizes[i]];
            for (int k = 0; k < sizes[i]; k++)
            {
                ids[i][k] = in.readShort();
                // dx goes into the high half. dy is masked to 16 bits so a negative dy does not
                // fill the high half with ones: dx 3, dy -1 pack to 0x0003FFFF.
                offsets[i][k] = in.readShort() << 16 | in.readShort() & 0xFFFF;
            }
        }
    }

    /** Drops archetype g; prepareArchetype loads it again when it is drawn. */
    public static void unloadArchetype(int g, int c)
    {
        // Clears only the loaded marker; the other tables keep their arrays until prepareArchetype
        // overwrites them.
        archetypeAnimData[g] = null;
    }

    public static int lookupFlip(int type, int anim)
    {
        // An out-of-range type or animation gives -1 instead of throwing.
        if (type < 0 || type >= flipTable.length || anim < 0 || anim >= flipTable[type].length)
        {
            return -1;
        }
        return flipTable[type][anim];
    }

    public static boolean isImageSprite(int id)
    {
        // Ids below 2275 are image sprites. Ids from 2275 up index the rectangle tables at id -
        // 2275, so 2280 is rectangle 5.
        return id < 2275;
    }

    public static boolean isBlankRect(int id)
    {
        // A rectangle whose colour is -1 counts as blank.
        return id >= 2275 && rectSpriteColors[id - 2275] == -1;
    }

    /** The box kind of a sprite: 0 body, 1 attack, 2 hurt, 3 bounds, 4 point. */
    public static int getBoxKind(int id)
    {
        return isImageSprite(id) ? -1 : rectSpriteKinds[id - 2275];
    }

    public static int getSpriteSize(int id)
    {
        return isImageSprite(id) ? imageSpriteSizes[id] : rectSpriteSizes[id - 2275];
    }

    public static int getSpriteFlags(int id)
    {
        // Valid only for image sprite ids.
        return imageSpriteFlags[id];
    }

    public static GameCore getSpriteImage(int id, boolean reload)
    {
        // Decoded on first use and kept. reload decodes again, from loadDataResource's cached
        // bytes unless the cache was cleared.
        if (imageSprites[id] == null || reload)
        {
            imageSprites[id] = new GameCore(loadDataResource(imageSpriteIds[id]));
        }
        return imageSprites[id];
    }

    // a transform's matrix {xx, xy, yx, yy}: mirror x (bit 1), then y (bit 0), then swap axes (bit 2)
    private static int[] transformMatrix(int t)
    {
        // Example: t 6 sets bits 1 and 2, giving sx -1, sy 1 and the swapped form {0, 1, -1, 0}.
        int sx = (t & 2) != 0 ? -1 : 1;
        int sy = (t & 1) != 0 ? -1 : 1;
        return (t & 4) != 0 ? new int[] {0, sy, sx, 0} : new int[] {sx, 0, 0, sy};
    }

    /** The transform of a sprite drawn with spriteT inside an animation drawn with animT. */
    public static int composeTransforms(int animT, int spriteT)
    {
        int[] a = transformMatrix(animT);
        int[] s = transformMatrix(spriteT);
        // Multiplies the animation matrix by the sprite matrix. The product of two of these signed
        // permutations is again one of the eight, and the loop finds its number. Example: animT 2
        // with spriteT 2 gives the identity, 0; animT 4 with spriteT 2 gives {0, 1, -1, 0}, which
        // is 6.
        int[] m = {a[0] * s[0] + a[1] * s[2], a[0] * s[1] + a[1] * s[3],
                   a[2] * s[0] + a[3] * s[2], a[2] * s[1] + a[3] * s[3]};
        for (int t = 0; t < 8; t++)
        {
            int[] c = transformMatrix(t);
            if (c[0] == m[0] && c[1] == m[1] && c[2] == m[2] && c[3] == m[3])
            {
                return t;
            }
        }
        return 0;
    }

    // ========================================================================
    // TEXT
    // ========================================================================

    public static TextRenderer fontSmall;
    public static TextRenderer fontMedium;

    /** Index of the entry in list[0..hi] whose masked value is key (list ascending), else -1. */
    public static int binarySearchMasked(int[] list, int key, int mask, int hi)
    {
        int lo = 0;
        while (lo <= hi)
        {
            // The unsigned shift halves lo + hi even if the sum overflows. hi is inclusive, so
            // pass length - 1 to search the whole list.
            int mid = (lo + hi) >>> 1;
            int value = list[mid] & mask;
            if (value == key)
            {
                return mid;
            }
            if (value < key)
            {
                lo = mid + 1;
            }
            else
            {
                hi = mid - 1;
            }
        }
        return -1;
    }

    // ========================================================================
    // SOUND
    // ========================================================================

    private static Player currentPlayer;

    public static void playSoundLoop(int id, boolean loop)
    {
        if (!GameMap.soundOn)
        {
            return;
        }
        try
        {
            // Plays the resource as MIDI, once, or without end when loop gives a loop count of -1.
            // Any failure leaves currentPlayer null and the game silent.
            currentPlayer = Manager.createPlayer(openResourceStream(id), "audio/midi");
            currentPlayer.setLoopCount(loop ? -1 : 1);
            currentPlayer.start();
        }
        catch (Throwable e)
        {
            // no audio device: the game goes on silently
            currentPlayer = null;
        }
    }

    public static void stopCurrentPlayer()
    {
        // Errors from close are ignored because the reference is dropped either way.
        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.close();
            }
            catch (Throwable e)
            {
                // already closed
            }
            currentPlayer = null;
        }
    }

    public static void releaseAllPlayers()
    {
        stopCurrentPlayer();
    }

    // ========================================================================
    // RECORD STORE
    // ========================================================================

    private static RecordStore openStore(int store, boolean create) throws Exception
    {
        // Stores are named TITANS plus the number. Store 0 holds the settings; store 1 holds the
        // progress record read by the main menu.
        return RecordStore.openRecordStore("TITANS" + store, create);
    }

    public static boolean recordExists(int store)
    {
        try
        {
            // A store counts as present if it opens without being created.
            openStore(store, false).closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void createRecordStore()
    {
        try
        {
            openStore(0, true).closeRecordStore();
            openStore(1, true).closeRecordStore();
        }
        catch (Exception e)
        {
            // no record store on this device
        }
    }

    /** A record's bytes, or null when there is none. */
    public static byte[] loadRecord(int store, int record)
    {
        try
        {
            RecordStore rs = openStore(store, false);
            // Record ids start at 1. A store with fewer records gives null, and a missing store
            // gives null through the catch.
            byte[] data = rs.getNumRecords() >= record ? rs.getRecord(record) : null;
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Writes a record, and the settings with it (they tell which layout a progress record has). */
    public static void saveRecord(int store, int record, byte[] data)
    {
        RecordStore rs = null;
        try
        {
            rs = openStore(store, true);
            // setRecord needs an existing id, so empty records are added until it exists. Saving
            // record 3 into an empty store adds three empty records, then overwrites record 3.
            while (rs.getNumRecords() < record)
            {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(record, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // the game goes on without saving; an opened store is closed all the same
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception closed)
            {
                // already closed
            }
        }
        // Any save outside store 0 rewrites the settings too. saveSettings writes to store 0, so
        // this does not recurse.
        if (store != 0)
        {
            saveSettings();
        }
    }

    private static void saveSettings()
    {
        // Settings record: byte 0 is the sound option, byte 1 hpBarMode, byte 2 saveHasExtra.
        saveRecord(0, 1, new byte[] {(byte) (GameMap.soundOn ? 1 : 0), (byte) hpBarMode,
                                     (byte) (GameMap.saveHasExtra ? 1 : 0)});
    }

    /** Reads the settings; returns the sound option. */
    private static boolean loadSettings()
    {
        byte[] data = loadRecord(0, 1);
        if (data == null || data.length < 3)
        {
            // With no settings record, or one shorter than three bytes, nothing changes and sound
            // defaults to on.
            return true;
        }
        hpBarMode = data[1];
        GameMap.saveHasExtra = data[2] == 1;
        return data[0] == 1;
    }

    public static int readInt(byte[] data, int pos)
    {
        // Big-endian, with each byte masked so its sign does not spread: 00 00 01 02 gives 258.
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }

    public static int readShort(byte[] data, int pos)
    {
        // Big-endian, then sign-extended by the short cast: FF FE gives -2.
        return (short) ((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
    }

    public static void writeInt(byte[] data, int pos, int value)
    {
        // The inverse of readInt: highest byte first.
        data[pos] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >> 16);
        data[pos + 2] = (byte) (value >> 8);
        data[pos + 3] = (byte) value;
    }

    // ========================================================================
    // MATHS
    // ========================================================================

    private static Random random = new Random();
    private static int[] sines = new int[360];

    static
    {
        // Holds sin times 256 for each whole degree, rounded half away from zero: 30 gives 128,
        // 270 gives -256.
        for (int i = 0; i < 360; i++)
        {
            double s = Math.sin(Math.toRadians(i)) * 256;
            sines[i] = (int) (s < 0 ? s - 0.5 : s + 0.5);
        }
    }

    /** A random number from lo to hi, both included. */
    public static int randomRange(int lo, int hi)
    {
        if (hi <= lo)
        {
            return lo;
        }
        // The sign bit is masked off so the remainder is never negative. lo 3, hi 5 gives 3 plus 0
        // to 2. hi at or below lo returns lo.
        return lo + (random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }

    /** sin x 256 of an angle in degrees. */
    public static int sinFixed(int degrees)
    {
        // Brings any int angle into 0..359 first: -30 becomes 330 and gives -128.
        return sines[(degrees % 360 + 360) % 360];
    }

    public static int cosFixed(int degrees)
    {
        // cos d equals sin(d + 90), so 0 gives 256.
        return sinFixed(degrees + 90);
    }

    /** The integer square root. */
    public static int sqrtFixed(int n)
    {
        return (int) sqrtLong(n);
    }

    private static long sqrtLong(long n)
    {
        if (n <= 0)
        {
            return 0;
        }
        // Newton's method from x = n, stopping once the estimate no longer falls: for n 10 it goes
        // 10, 5, 3 and returns 3. Zero and negatives give 0.
        long x = n;
        long y = (x + 1) / 2;
        while (y < x)
        {
            x = y;
            y = (x + n / x) / 2;
        }
        return x;
    }

    /** The angle between two vectors, 0..180 degrees. */
    public static int dotAngle(int[] a, int[] b)
    {
        long la = sqrtLong((long) a[0] * a[0] + (long) a[1] * a[1]);
        long lb = sqrtLong((long) b[0] * b[0] + (long) b[1] * b[1]);
        if (la == 0 || lb == 0)
        {
            return 0;
        }
        // The cosine is scaled by 256 like the sine table, and the first whole angle whose cosine
        // is not above it is taken. (1, 0) and (0, 1) give cos 0; the search passes 89 (cosine 4)
        // and stops at 90. A zero-length vector gives 0.
        long cos = ((long) a[0] * b[0] + (long) a[1] * b[1]) * 256 / la / lb;
        int angle = 0;
        while (angle < 180 && cosFixed(angle) > cos)
        {
            angle++;
        }
        return angle;
    }

    // ========================================================================
    // IMAGE INSTANCE
    // ========================================================================

    private Image image;

    public GameCore(byte[] png)
    {
        // Decodes PNG bytes into an immutable image.
        image = Image.createImage(png, 0, png.length);
    }

    /** An image whose tiles are drawn in the given number of transforms; all are drawn on demand. */
    public GameCore(byte[] png, int transforms)
    {
        this(png);
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    public void drawAt(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTile(Graphics g, int x, int y, int transform)
    {
        // Same as drawWithRotation: the whole image, transformed, with its top-left at x, y.
        drawWithRotation(g, x, y, transform);
    }

    public void drawWithRotation(Graphics g, int x, int y, int transform)
    {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawSubRegion(Graphics g, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor)
    {
        // A region with no width or height is skipped rather than passed to drawRegion.
        if (w > 0 && h > 0)
        {
            g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
        }
    }

    /** Draws the image's top-left w x h part at x, y. */
    public void drawRegionWithTransform(Graphics g, int x, int y, int w, int h)
    {
        // w and h are clamped to the image, so asking for more than its size draws all of it.
        drawSubRegion(g, 0, 0, Math.min(w, getWidth()), Math.min(h, getHeight()), 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the image transformed and scaled to percent, nearest pixel. */
    public void drawScaled(Graphics g, int x, int y, int transform, int percent)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        // Nearest-pixel scaling: each target pixel reads the source pixel at the scaled-back
        // position. Width 10 at 150 percent gives 15 columns, and column 14 reads source column 14
        // * 10 / 15 = 9. Sizes never drop below one pixel, alpha is kept, and a new image is built
        // on each call.
        int sw = Math.max(1, w * percent / 100);
        int sh = Math.max(1, h * percent / 100);
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[sw * sh];
        for (int j = 0; j < sh; j++)
        {
            for (int i = 0; i < sw; i++)
            {
                dst[j * sw + i] = src[(j * h / sh) * w + i * w / sw];
            }
        }
        Image scaled = Image.createRGBImage(dst, sw, sh, true);
        g.drawRegion(scaled, 0, 0, sw, sh, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
