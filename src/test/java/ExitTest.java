/*
 * Checks that key -1 then -5 on the main menu (screen 18) ends the MIDlet, reading MIDlet's
 * private destroyed flag by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void choosingExitEndsTheMIDlet() throws Exception
    {
        Emulator.start();
        Emulator.waitScreen(18, 5);
        Emulator.press(-1);
        Emulator.press(-5);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // Waits up to 100 × 20 ms for the flag.
        for (int i = 0; i < 100 && !destroyed.getBoolean(Emulator.midlet); i++)
            Thread.sleep(20);
        assertTrue(destroyed.getBoolean(Emulator.midlet));
    }
}
