/*
 * Runs levels in the shared emulator and checks that walking into a trigger starts its script,
 * that script steps drive GameMap's messages, fade, letterbox, freeze, camera, spawns and bounds,
 * and that end-level steps lead through the shop to the next level or, after level 8, to the
 * ending. Each test first loads the level it needs with Emulator.play. running() merges active and
 * queued steps and returns the first still attached to a script, and arg() decodes a step's signed
 * 16-bit arguments in the layout DataGen.step writes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Triggers start the level scripts, their steps drive GameMap, and the way leads through the game. */
public class ScriptsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        Emulator.waitScreen(18, 5);
    }

    /** the step a script is waiting on (steps that run on have left their script) */
    private static ScriptStep running()
    {
        // A copy, so adding the queued steps leaves GameMap.activeScripts unchanged.
        java.util.Vector v = new java.util.Vector(GameMap.activeScripts);
        v.addAll(GameMap.queuedScripts);
        for (int i = 0; i < v.size(); i++)
            if (((ScriptStep) v.elementAt(i)).script != null)
                return (ScriptStep) v.elementAt(i);
        return null;
    }

    private static int arg(byte[] step, int i)
    {
        // Argument i sits at bytes 1 + 2i and 2 + 2i after the command byte, high byte first; the
        // short cast keeps the sign, so bytes 0xFF 0x60 give -160.
        return (short) (step[1 + 2 * i] << 8 | step[2 + 2 * i] & 0xFF);
    }

    @Test
    public void aTriggerUnderTheHeroStartsItsScriptAndItsMessageShows()
    {
        Emulator.play(1);
        Emulator.settle(200);
        assertNull(running());
        Emulator.walkInto(2);
        Emulator.tick(1);
        ScriptStep step = running();
        assertNotNull("script 2 runs", step);
        assertEquals(GameMap.findScript(2), step.scriptIndex);
        // The trigger that started the script must be marked done with 1.
        assertEquals(1, GameMap.triggerDone[step.triggerIndex]);
        assertTrue("its message shows", GameMap.showingMsg && GameMap.menuFlags[1]);
        // The message id is string 902 combined with 0x21FF0000, and the text found for it must
        // not start with '#'.
        assertEquals(0x21FF0000 | 902, GameMap.msgId);
        assertFalse(GameCore.getString(GameMap.msgId).startsWith("#"));
    }

    @Test
    public void anIntroFadesInLetterboxesAndFreezesPlayThenGivesBackTheShopSoftkey()
    {
        Emulator.play(3);
        Emulator.tick(1);
        // Taken after one tick, so the hold that follows shows the fade counter falling while the
        // frozen hero keeps its x.
        int fade = GameMap.fadeTick, x = GameMap.player.posX;
        Emulator.hold(-4, 5);
        assertTrue("fading in", GameMap.showFade && GameMap.fadeTick < fade);
        assertTrue("the letterbox closes in", GameMap.letterbox > 0);
        assertEquals("frozen, the hero stays", x, GameMap.player.posX);
        Emulator.settle(200);
        assertFalse(GameMap.showFade);
        assertEquals("the letterbox opens again", 0, GameMap.letterbox);
        assertFalse(GameMap.paused);
        Emulator.press(-6);
        assertEquals("the left softkey reads Shop", 44, GameCore.currentScreen);
        Emulator.press(-6);
    }

    @Test
    public void aCameraPanFinishesWhenTheViewArrives()
    {
        Emulator.play(3);
        // Waits up to 100 settle calls for a pan step to move lockX off -1.
        for (int i = 0; i < 100 && GameMap.lockX == -1; i++)
            Emulator.settle(1);
        ScriptStep pan = running();
        // Command 2 is the pan step that Level.pan builds.
        assertEquals("a pan step", 2, pan.script[pan.stepIndex][0]);
        int x = GameMap.lockX, y = GameMap.lockY, ticks = 0;
        assertTrue(x != GameMap.scrollX || y != GameMap.scrollY);
        // Ticks until the step reports state 1, at most 200; on each earlier tick the view must
        // still be off target, so ticks > 1 shows the pan took time.
        while (pan.state == 0 && ticks++ < 200)
        {
            assertTrue("not there yet", x != GameMap.scrollX || y != GameMap.scrollY);
            Emulator.tick(1);
        }
        assertEquals(1, pan.state);
        assertTrue(ticks > 1);
        assertEquals(x, GameMap.scrollX);
        assertEquals(y, GameMap.scrollY);
        assertFalse(GameMap.activeScripts.contains(pan));
        // The finished step leaves activeScripts, and its script goes on at the next step index.
        assertEquals("the script goes on", pan.stepIndex + 1, running().stepIndex);
    }

    @Test
    public void aSpawnStepAddsAUnitToTheManagedUnits()
    {
        Emulator.play(1);
        Emulator.settle(200);
        Emulator.walkInto(2);
        for (int i = 0; i < 20 && GameMap.managedUnits.isEmpty(); i++)
            Emulator.settle(1);
        byte[][] steps = GameMap.scriptData[GameMap.findScript(2)];
        int n = 0;
        // Command 9 steps are spawns; each must match, in order, the next managed unit's type, x,
        // y and slot as arg decodes them.
        for (int s = 0; s < steps.length; s++)
            if (steps[s][0] == 9)
            {
                BattleUnit u = (BattleUnit) GameMap.managedUnits.elementAt(n++);
                assertEquals(arg(steps[s], 0), u.type);
                assertEquals(arg(steps[s], 1), u.posX);
                assertEquals(arg(steps[s], 2), u.posY);
                assertEquals(arg(steps[s], 3), u.slotId);
            }
        assertTrue(n > 0);
        assertEquals(n, GameMap.managedUnits.size());
    }

    @Test
    public void bossTenInItsState7SummonsTheMinionsOfTheScriptItsHpChooses()
    {
        Emulator.play(5);
        Emulator.settle(300);
        Emulator.heroAt(9, 6).collisionDisabled = true;      // by the boss (off screen a unit stands still), unhurt
        BattleUnit boss = Emulator.unit(10);
        boss.hp = boss.maxHp / 4;                            // under 30%: script 102
        int n = GameMap.managedUnits.size();
        // Forcing state 7 with hp at a quarter of max is expected to run script 102, whose spawns
        // are appended after the n units already managed.
        boss.setState(7);
        for (int i = 0; i < 100 && boss.state == 7; i++)
            Emulator.tick(1);
        byte[][] steps = GameMap.scriptData[GameMap.findScript(102)];
        for (int s = 0; s < steps.length; s++)
            if (steps[s][0] == 9)
                assertEquals(arg(steps[s], 3), ((BattleUnit) GameMap.managedUnits.elementAt(n++)).slotId);
        assertEquals(n, GameMap.managedUnits.size());
    }

    @Test
    public void bossTwentyFivesDropRowFallsInsideTheArenaItsScriptSet()
    {
        Emulator.play(8);
        Emulator.settle(200);
        Emulator.walkInto(2);
        Emulator.settle(150);
        assertTrue("the arena script set its bounds", GameMap.boundsEnabled);
        BattleUnit titan = Emulator.unit(25);
        // State 17 makes the titan drop rows; the test waits up to 50 ticks for the first drops.
        titan.setState(17);
        for (int i = 0; i < 50 && GameMap.enemies.isEmpty(); i++)
            Emulator.tick(1);
        assertTrue(GameMap.enemies.size() > 1);
        int[] y = new int[GameMap.enemies.size()];
        for (int t = 0; t < 20; t++)
        {
            for (int i = 0; i < y.length; i++)
            {
                BattleUnit drop = (BattleUnit) GameMap.enemies.elementAt(i);
                assertEquals(24, drop.type);
                // Each drop must be type 24, stay inside the bounds that script 2 set, and fall
                // further on every one of 20 ticks.
                assertTrue("x " + drop.posX, drop.posX >= GameMap.boundLeft && drop.posX <= GameMap.boundRight);
                assertTrue("y " + drop.posY, drop.posY >= GameMap.boundTop && drop.posY <= GameMap.boundBottom);
                assertTrue("falls", t == 0 || drop.posY > y[i]);
                y[i] = drop.posY;
            }
            Emulator.tick(1);
        }
    }

    @Test
    public void theEndLevelStepLeadsPastTheShopToLevelTwo()
    {
        Emulator.play(1);
        Emulator.settle(200);
        Emulator.walkInto(3);
        // The end-level step leads to screen 103 with levelDone set; the left softkey opens the
        // shop and pressing it again loads level 2.
        assertTrue(Emulator.settleTo(103, 100));
        assertTrue(GameMap.levelDone);
        Emulator.press(-6);
        assertEquals("the shop", 44, GameCore.currentScreen);
        Emulator.press(-6);
        assertEquals(27, GameCore.currentScreen);
        assertEquals(2, GameMap.level);
        assertTrue(Emulator.waitScreen(100, 500));
        Emulator.press('1');
        assertEquals(101, GameCore.currentScreen);
        // A type 4 unit is expected once level 2 is in play.
        assertNotNull("level 2's archers", Emulator.unit(4));
    }

    @Test
    public void afterLevelEightTheEndingLeadsToTheMainMenu()
    {
        Emulator.play(8);
        Emulator.settle(200);
        Emulator.walkInto(3);
        assertTrue(Emulator.settleTo(103, 100));
        Emulator.press(-6);
        // After level 8 the same key leads to the ending (105) instead of the shop, and then to
        // the main menu with the player cleared.
        assertEquals("the ending", 105, GameCore.currentScreen);
        Emulator.press(-6);
        assertEquals("the main menu", 18, GameCore.currentScreen);
        assertNull(GameMap.player);
    }
}
