/*
 * Loads each of levels 1 to 8 through a new game from the main menu and checks its parsing,
 * scripts and opening. It then checks single units: an archer's pooled shot, boss type 10's blast
 * and death, the rockfall, lamps in the dark level, HP bars and the hard-mode special. frame
 * renders GameMap.paint into an offscreen 240 × 320 image. same compares a 32 × 32 box of two
 * frames to tell whether a unit was drawn there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The eight levels load, and the units they place behave as their code says. */
public class LevelsTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        Emulator.waitScreen(18, 5);
    }

    @Test
    public void everyLevelParsesAndLoadsToPlay()
    {
        for (int level = 1; level <= 8; level++)
        {
            Emulator.play(level);
            assertEquals("level " + level, 101, GameCore.currentScreen);
            assertEquals(level, GameMap.level);
            assertNull("the map stream is read to its end", GameMap.mapStream);
            // Only level 4 is top-down, and levels 6 to 8 are hard mode.
            assertEquals(level == 4, GameMap.topDown);
            assertEquals(level >= 6, GameMap.hardMode);
            assertEquals(GameMap.startX, GameMap.player.posX);
            boolean exit = false;
            for (int i = 0; i < GameMap.triggerCount; i++)
            {
                int s = GameMap.findScript(GameMap.triggerIds[i]);
                assertTrue("level " + level + " trigger " + i + " has its script", s >= 0);
                // A level counts as having an exit when some trigger's script ends in command 10,
                // which ends the level.
                exit |= GameMap.scriptData[s][GameMap.scriptData[s].length - 1][0] == 10;
            }
            assertTrue("level " + level + " has an exit trigger", exit);
            // Up to 60 ticks for the opening message. By then the fade has finished and the
            // letterbox is fully in at 30 << 8 = 7680.
            for (int i = 0; i < 60 && !GameMap.showingMsg; i++)
                Emulator.tick(1);
            assertFalse("level " + level + "'s opening message shows once faded in", GameMap.showFade);
            assertEquals(30 << 8, GameMap.letterbox);
            // settle closes messages, so 100 ticks of play must leave the level running with the
            // hero alive.
            Emulator.settle(100);
            assertEquals("level " + level + " plays on", 101, GameCore.currentScreen);
            assertTrue(GameMap.player.hp > 0);
        }
    }

    @Test
    public void anArchersShotLeavesThePoolAndHurtsTheHero()
    {
        Emulator.play(2);
        Emulator.settle(150);
        Hero hero = Emulator.heroAt(7, 1);                   // in an archer's room, out of the shields' sight
        hero.facing = 2;                                   // looking away: no dodge
        // One slot per pooled unit, tracking across ticks whether its shot is still in flight.
        int n = GameMap.spawnPool.size();
        boolean[] flying = new boolean[n];
        int[][] buffers = new int[n][];
        boolean left = false, hit = false;
        // Up to 1000 ticks, stopping at the first shot that hurts the hero.
        for (int i = 0; i < 1000 && !hit; i++)
        {
            int hp = hero.hp;
            for (int j = 0; j < n; j++)
                buffers[j] = ((BattleUnit) GameMap.spawnPool.elementAt(j)).bufferB;
            Emulator.settle(1);
            for (int j = 0; j < n; j++)
            {
                BattleUnit p = (BattleUnit) GameMap.spawnPool.elementAt(j);
                // flying, or shot and ended this tick (spawnFromPool gives every shot new buffers)
                boolean shot = p.owner != null && p.owner.type == 4 && (flying[j] || p.bufferB != buffers[j]);
                left |= shot;
                // A hit needs the hero's HP to drop this very tick while the shot, in state 13,
                // has gone inactive.
                hit |= shot && hero.hp < hp && p.state == 13 && !p.active;
                // A shot counts as flying only while active, so an ended one is seen again only
                // through new buffers.
                flying[j] = shot && p.active;
            }
        }
        assertTrue("an archer's shot left the pool", left);
        assertTrue("one hurt the hero and went back to the pool", hit);
    }

    @Test
    public void bossTensBlastFellsTheHeroOffSafeGroundOnly()
    {
        Emulator.play(5);
        Emulator.settle(300);
        BattleUnit boss = Emulator.unit(10);
        Hero hero = Emulator.heroAt(8, 5);
        // getTileFlag works in 16 px cells: tile (8, 5) puts the feet at (272, 186), which is cell
        // (17, 11).
        assertEquals("a rune", 2, GameMap.getTileFlag(hero.posX / 16, hero.posY / 16));
        blast(boss);
        assertTrue("spared on a rune", hero.state != 28);
        Emulator.heroAt(9, 5);
        assertTrue(GameMap.getTileFlag(hero.posX / 16, hero.posY / 16) != 2);
        blast(boss);
        assertEquals("felled off the runes", 28, hero.state);
    }

    @Test
    public void bossTensDeathGivesTheHeroHisMovesBack()
    {
        Emulator.play(5);
        Emulator.settle(300);
        BattleUnit boss = Emulator.unit(10);
        Hero hero = GameMap.player;
        hero.collisionDisabled = true;
        // One HP left, so a single strike kills. Up to 300 settled ticks then wait for death
        // (state 14).
        boss.hp = 1;
        Emulator.heroBeside(boss);
        Emulator.press(-5);
        for (int i = 0; i < 300 && boss.state != 14; i++)
            Emulator.settle(1);
        assertEquals("the boss is dead", 14, boss.state);
        int x = hero.posX;
        Emulator.hold(-4, 10);
        assertTrue("he walks on", hero.posX > x);
    }

    @Test
    public void theRockfallFallsOnTheHeroAndWakesItsRocksAndRubbleBlocks()
    {
        Emulator.play(1);
        Emulator.settle(250);
        BattleUnit root = null, rubble = null;
        for (int i = 1; i < GameMap.allObjs.length; i++)
        {
            BattleUnit u = GameMap.allObjs[i];
            if (u != null && u.type == 22)
            {
                // The last type 22 unit found in state 5 is taken as root and the last in state 14
                // as rubble. Each must be dead exactly when it is in state 0.
                root = u.state == 5 ? u : root;
                rubble = u.state == 14 ? u : rubble;
                assertEquals("dormant until woken", u.state == 0, u.dead);
            }
        }
        // Two tiles left of the rubble's tile. Thirty ticks of holding right must not carry him
        // past the rubble's body box.
        Hero hero = Emulator.heroAt(rubble.posX / 32 - 2, rubble.posY / 32);
        Emulator.hold(-4, 30);
        assertTrue("the rubble stops him", hero.posX <= rubble.posX + rubble.bodyBoxX);
        int left = root.durationBase;
        Emulator.tick(1);
        assertTrue("it counts down", root.durationBase < left);
        // After 20 ticks with the countdown at 120 and the hero on the root's tile, the root must
        // be in state 3, the hero at 0 HP and every child not dead.
        root.durationBase = 120;
        Emulator.heroAt(root.posX / 32, root.posY / 32);
        Emulator.tick(20);
        assertEquals(3, root.state);
        assertEquals("it fell on him", 0, hero.hp);
        for (int i = 0; i < root.childIds.length; i++)
            assertFalse("its rocks are woken", root.getChild(i).dead);
    }

    private static void blast(BattleUnit boss)
    {
        // Forces state 17 and ticks up to 100 times until the boss leaves it. It must then be in
        // state 7.
        boss.setState(17);
        for (int i = 0; i < 100 && boss.state == 17; i++)
            Emulator.tick(1);
        assertEquals(7, boss.state);
    }

    @Test
    public void inTheDarkLevelAUnitAwayFromTheLampsIsNotDrawn()
    {
        Emulator.play(4);
        Emulator.settle(150);
        BattleUnit lamp = Emulator.unit(18);
        Hero hero = Emulator.heroBeside(lamp);
        Emulator.press(-5);
        // Strikes the lamp, then waits up to 10 ticks for it to light (state 6).
        for (int i = 0; i < 10 && lamp.state != 6; i++)
            Emulator.tick(1);
        assertEquals("struck, the lamp is lit", 6, lamp.state);
        Emulator.tick(10);
        BattleUnit grunt = Emulator.unit(1);
        // near is 40 px right of the lamp and 10 px above it; away is 130 px above it.
        int[] near = {lamp.posX + 40, lamp.posY - 10}, away = {lamp.posX + 40, lamp.posY - 130};
        grunt.setPosition(near[0], near[1]);
        // One tick with the grunt near the lamp, then a baseline frame with the grunt moved far
        // off the map.
        Emulator.tick(1);
        grunt.setPosition(-500, -500);
        int[] without = frame();
        grunt.setPosition(near[0], near[1]);
        assertFalse("beside the lit lamp it is drawn", same(without, frame(), near));
        grunt.setPosition(away[0], away[1]);
        assertTrue("away from the lamps it is not", same(without, frame(), away));
    }

    @Test
    public void theHudShowsTheHerosHpAndTheOptionGovernsTheEnemysBar()
    {
        Emulator.play(1);
        Emulator.settle(150);
        Hero hero = GameMap.player;
        hero.hp = hero.maxHp;
        int[] full = frame();
        hero.hp = hero.maxHp / 2;
        int[] hurt = frame();
        // Pixel (90, 13), index 3210, is at the bar's end: coloured at full HP, black at half.
        assertTrue("the bar's end at full HP", full[13 * 240 + 90] != 0xFF000000);
        assertEquals("and past its half when hurt", 0xFF000000, hurt[13 * 240 + 90]);
        BattleUnit grunt = Emulator.unit(1);
        grunt.setPosition(hero.posX + 60, hero.posY);
        grunt.setState(0);
        grunt.hp = grunt.maxHp / 2;
        int bars = GameCore.hpBarMode;
        GameCore.hpBarMode = 2;
        int[] always = frame();
        // inside the red fill of the bar drawn 6 px above the unit's top
        int p = (grunt.posY - GameMap.scrollY + Navigation.offsetY - 6 - grunt.barOffset + 2) * 240 + grunt.posX - GameMap.scrollX - 12;
        assertEquals("always", 0xFFFF0000, always[p]);
        GameCore.hpBarMode = 0;
        assertTrue("off", frame()[p] != 0xFFFF0000);
        GameCore.hpBarMode = bars;
    }

    /**
     * Paints the map into a fresh 240 × 320 image and returns its ARGB pixels row by row, at index
     * y * 240 + x.
     */
    private static int[] frame()
    {
        Image image = Image.createImage(240, 320);
        GameMap.paint(image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** the two frames agree on the 32 x 32 box above the map point p */
    private static boolean same(int[] a, int[] b, int[] p)
    {
        // The box spans 16 px either side of p, and from 28 px above it to 4 px below it, in
        // screen space, clipped to the 240 × 320 frame.
        int x0 = p[0] - GameMap.scrollX - 16, y0 = p[1] - GameMap.scrollY - 28;
        for (int y = Math.max(0, y0); y < Math.min(320, y0 + 32); y++)
            for (int x = Math.max(0, x0); x < Math.min(240, x0 + 32); x++)
                if (a[y * 240 + x] != b[y * 240 + x])
                    return false;
        return true;
    }

    @Test
    public void theHardModeSpecialDamagesTheEnemiesOnScreen()
    {
        Emulator.play(6);
        Emulator.settle(300);
        Hero hero = Emulator.heroAt(9, 9);
        hero.collisionDisabled = true;                        // unhurt: nothing cuts the special short
        Emulator.press('*');
        Emulator.press('*');
        Emulator.press('*');
        assertEquals("the special is selected", 5, hero.variant2);
        int damage = LevelData.skillEffects[0][9], hit = 0;    // the special's strike in the hero's table (ability 9)
        BattleUnit[] units = GameMap.allObjs;
        int[] hp = new int[units.length];
        // Each normal unit strictly on screen gets HP equal to the strike's damage, so the strike
        // kills it. hp records every unit's HP before the strike.
        for (int i = 1; i < units.length; i++)
        {
            if (units[i] != null && BattleUnit.isNormalType(units[i].type) && units[i].isStrictlyOnScreen())
                units[i].hp = damage;                         // the strike kills them
            hp[i] = units[i] == null ? 0 : units[i].hp;
        }
        int enemies = GameMap.enemyCount;
        Emulator.press('0');
        assertEquals(31, hero.state);
        boolean flash = false;
        // Up to 100 ticks until the hero is back in state 0, noting whether state 32 came.
        for (int i = 0; i < 100 && hero.state != 0; i++)
        {
            Emulator.tick(1);
            flash |= hero.state == 32;
        }
        assertTrue("31 -> 32 -> the strike", flash);
        for (int i = 1; i < units.length; i++)
            if (units[i] != null && BattleUnit.isNormalType(units[i].type))
            {
                // On-screen units with a clear line (traceLine 1) lose exactly the damage, and
                // off-screen ones keep their HP. On-screen units without that line are not
                // checked.
                if (units[i].isStrictlyOnScreen() && hero.traceLine(units[i], true, true) == 1)
                {
                    assertEquals("type " + units[i].type + " on screen", hp[i] - damage, units[i].hp);
                    hit++;
                }
                else if (!units[i].isStrictlyOnScreen())
                    assertEquals("type " + units[i].type + " off screen", hp[i], units[i].hp);
            }
        assertTrue("an enemy on screen was struck", hit > 0);
        // After 60 more ticks, enemyCount must be down by the number struck.
        Emulator.tick(60);
        assertEquals("each enemy it killed fell through its death (13) and was counted off", enemies - hit, GameMap.enemyCount);
    }
}
