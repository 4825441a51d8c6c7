/*
 * Starts the emulated MIDlet once for the class and checks the first screen, key handling, the
 * options, the bitmap font and the entry that opens the JAD's link. All tests share that one
 * running game, so JUnit's name order matters: the options test moves the menu cursor, and the
 * z-prefixed test, which sorts after every other name, starts its presses from wherever the cursor
 * then is. Keys go either straight to GameCore.canvas, to see what Navigation reads before and
 * after a tick, or through Emulator.press.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet's start, its keys, its main menu and its text. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // Stored before Emulator.start so the property is present when the MIDlet starts; the last
        // test expects exactly this value, once, in Emulator.requests.
        Emulator.jad.put("TITANS-MoreGames-URL", "http://example.com/games");
        Emulator.start();
    }

    @Test
    public void theLoopReachesTheMainMenu()
    {
        assertTrue(Emulator.waitScreen(18, 5));
    }

    @Test
    public void aKeyReachesNavigationAndItsPressIsForgottenAfterOneTick()
    {
        GameCore.canvas.keyPressed(-3);
        // Both polls see the press at once; after one tick the byte poll gives -1 while
        // pollDirection still gives 3 because the key is held, and only the release clears it.
        assertEquals(3, Navigation.pollDirection());
        assertEquals(3, Navigation.pollDirectionByte());
        Emulator.tick(1);
        assertEquals(-1, Navigation.pollDirectionByte());
        assertEquals(3, Navigation.pollDirection());
        GameCore.canvas.keyReleased(-3);
        assertEquals(-1, Navigation.pollDirection());
        GameCore.canvas.keyPressed('9');
        // '9' is expected to map to action 11 when read with argument 1.
        assertEquals(11, Navigation.pollAction(1));
        GameCore.canvas.keyReleased('9');
    }

    @Test
    public void hashTogglesNothingWithoutCheats()
    {
        assertFalse(GameCore.cheatsEnabled);
        GameCore.canvas.keyPressed('#');
        assertEquals(0, GameCore.keysPressed & 1024);
        GameCore.canvas.keyReleased('#');
    }

    @Test
    public void theOptionsCycle()
    {
        Emulator.waitScreen(18, 5);
        // Read before the presses so the assertions compare against whatever state earlier tests
        // or a saved record left.
        boolean sound = GameMap.soundOn;
        int bars = GameCore.hpBarMode;
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(!sound, GameMap.soundOn);
        assertEquals(GameMap.soundOn, GameMap.musicOn);
        // Byte 0 of record (0, 1) must hold the sound flag and byte 1 the bar mode, so both
        // settings persist.
        assertEquals("kept for the next start", GameMap.soundOn ? 1 : 0, GameCore.loadRecord(0, 1)[0]);
        Emulator.press(-2);
        Emulator.press(-5);
        // The bar mode steps through three values and wraps: from 2 the next is (2 + 1) % 3 = 0.
        assertEquals((bars + 1) % 3, GameCore.hpBarMode);
        assertEquals(GameCore.hpBarMode, GameCore.loadRecord(0, 1)[1]);
        Emulator.press(-1);
        Emulator.press(-1);
    }

    @Test
    public void theBitmapFontMeasuresAndWrapsText()
    {
        TextRenderer font = GameCore.fontSmall;
        assertTrue(font.stringWidth("iiii") > 0);
        assertTrue(font.stringWidth("iiii") < font.stringWidth("WWWW"));
        String text = "one two three four five six seven";
        int width = font.stringWidth("one two three") + 2;
        // The result is parallel arrays: [0] the characters, [1] each line's start offset, [2] its
        // length, [3] its pixel width.
        char[][] lines = font.wrapText(text, width);
        assertTrue(lines[1].length > 1);
        for (int i = 1; i < lines[1].length; i++)
        {
            // Every line after the first must begin right after a space, and no line may reach the
            // given width.
            assertEquals("line " + i + " starts after a space", ' ', text.charAt(lines[1][i] - 1));
            assertTrue(lines[3][i - 1] < width);
        }
        lines = font.wrapText(text, font.stringWidth("one two th") + 1);
        for (int i = 0; i < lines[1].length; i++)
            assertEquals("line " + i + "'s width is its own text's", font.charsWidth(lines[0], lines[1][i], lines[2][i]), lines[3][i]);
        Graphics g = Image.createImage(240, 320).getGraphics();
        font.drawString(g, "", 0, 0);
        GameCore.fontMedium.drawString(g, "", 0, 0);
    }

    @Test
    public void zMoreGamesHandsTheJadsUrlToThePlatformRequest() throws Exception
    {
        Emulator.waitScreen(18, 5);
        Emulator.press(-1);
        Emulator.press(-1);
        Emulator.press(-5);
        // The request arrives from another thread, so this polls up to 100 times with 20 ms
        // sleeps, about two seconds, before comparing.
        for (int i = 0; i < 100 && Emulator.requests.isEmpty(); i++)
            Thread.sleep(20);
        assertEquals(Arrays.asList("http://example.com/games"), Emulator.requests);
    }
}
