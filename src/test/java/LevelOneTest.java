/*
 * Drives level 1 from the main menu through loading to play, then checks walking into a wall, a
 * dash, a combo hit, a skill and a coin pickup. The tests share one game and run in name order, so
 * aLevelOne runs first and aUsedSkill second. Each later test waits for play (101) and settles
 * before acting.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 through the loading screen, then the hero walking, fighting and using a skill. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelOneTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        Emulator.waitScreen(18, 5);
        Emulator.press(-5);
        assertEquals(27, GameCore.currentScreen);
        int steps = 0;
        // At most 500 ticks, and each must show load progress within 0 to 100.
        while (GameCore.currentScreen == 27 && steps++ < 500)
        {
            assertTrue(GameMap.loadStep >= 0 && GameMap.loadStep <= 100);
            Emulator.tick(1);
        }
    }

    @Test
    public void aLevelOneLoadsThroughTheLoadingScreenToPlay()
    {
        // Loading ends on screen 100, not yet play, with the hero at the start point and unit
        // types 1 and 2 placed.
        assertEquals(100, GameCore.currentScreen);
        assertEquals(GameMap.startX, GameMap.player.posX);
        assertEquals(GameMap.startY, GameMap.player.posY);
        assertNotNull(Emulator.unit(1));
        assertNotNull(Emulator.unit(2));
        Emulator.press('1');
        assertEquals(101, GameCore.currentScreen);
    }

    @Test
    public void bHeldDirectionMovesTheHeroAndAnInnerWallStopsHim()
    {
        Emulator.waitScreen(101, 100);
        Emulator.settle(100);
        Hero hero = Emulator.heroAt(3, 8);                   // two tiles left of the wall in column 5
        int x = hero.posX;
        GameCore.canvas.keyPressed(-4);
        Emulator.tick(3);
        assertTrue(hero.posX > x);
        Emulator.tick(20);
        GameCore.canvas.keyReleased(-4);
        // blockedX reads 1 after pushing right into the wall, and the body box's right edge stays
        // left of x = 5 * 32 = 160.
        assertEquals(1, hero.blockedX);
        assertTrue("stopped at the wall, x " + hero.posX, hero.posX + hero.bodyBoxX + hero.bodyBoxW < 5 * 32);
    }

    @Test
    public void cADirectionTappedTwiceDashes()
    {
        Emulator.waitScreen(101, 100);
        Emulator.settle(100);
        Hero hero = Emulator.heroAt(3, 10);
        Emulator.press(-4);
        // Two taps, each followed by a tick, should leave the hero in state 22.
        Emulator.press(-4);
        assertEquals(22, hero.state);
    }

    @Test
    public void fireStartsTheComboAHitHurtsAnEnemyWithASparkAndFireChainsTheNextStep()
    {
        Emulator.waitScreen(101, 100);
        Emulator.settle(50);
        BattleUnit enemy = Emulator.unit(1);
        Hero hero = Emulator.heroBeside(enemy);
        hero.collisionDisabled = true;                        // unhurt: no blow cuts the combo short
        enemy.setState(1);
        int hp = enemy.hp;
        int sparks = GameMap.sparks.size();
        Emulator.press(-5);
        assertEquals(4, hero.state);
        // Up to 6 ticks for the blow to land.
        for (int i = 0; i < 6 && enemy.hp == hp; i++)
            Emulator.tick(1);
        assertTrue("hp " + enemy.hp + " of " + hp, enemy.hp < hp);
        assertTrue("spark flags " + enemy.hitFlags, GameMap.sparks.size() > sparks);
        // Fire is pressed up to 20 times until the second step's sequence shows or the hero stops
        // (state 0). The asserts then demand the second step, still in state 4.
        for (int i = 0; i < 20 && hero.state != 0 && hero.sequence != LevelData.comboSequences[3][1]; i++)
            Emulator.press(-5);
        assertEquals("the second step, without a stop", LevelData.comboSequences[3][1], hero.sequence);
        assertEquals(4, hero.state);
    }

    @Test
    public void aUsedSkillSpendsStaminaAndStartsItsCooldown()
    {
        Emulator.waitScreen(101, 100);
        Emulator.settle(100);
        Hero hero = GameMap.player;
        hero.setState(0);
        // One tick after the reset before stamina is read.
        Emulator.tick(1);
        int stamina = hero.stamina2;
        assertTrue(hero.canUseSkill(2));
        Emulator.press('0');
        assertEquals(19, hero.state);
        // Stamina drops by exactly the skill's cost.
        assertEquals(stamina - hero.getStaminaCost(2), hero.stamina2);
        assertTrue(hero.getCooldown(2) > 0);
        assertFalse(hero.canUseSkill(2));
    }

    @Test
    public void killedEnemysCoinsReachTheHero()
    {
        Emulator.waitScreen(101, 100);
        Emulator.settle(50);
        BattleUnit enemy = Emulator.unit(1);
        Hero hero = Emulator.heroBeside(enemy);
        hero.collisionDisabled = true;
        enemy.setState(1);
        // One HP left, so the first hit kills.
        enemy.hp = 1;
        int coins = hero.coins;
        Emulator.press(-5);
        for (int i = 0; i < 100 && hero.coins == coins; i++)
            Emulator.tick(1);
        // Exactly the enemy's coinDrop is added, within 100 ticks.
        assertEquals(coins + enemy.coinDrop, hero.coins);
    }
}
