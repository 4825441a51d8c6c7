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
        while (GameCore.currentScreen == 27 && steps++ < 500)
        {
            assertTrue(GameMap.loadStep >= 0 && GameMap.loadStep <= 100);
            Emulator.tick(1);
        }
    }

    @Test
    public void aLevelOneLoadsThroughTheLoadingScreenToPlay()
    {
        assertEquals(100, GameCore.currentScreen);
        assertEquals(GameMap.startX, GameMap.player.posX);
        assertEquals(GameMap.startY, GameMap.player.posY);
        assertNotNull(Emulator.unit(1));
        assertNotNull(Emulator.unit(2));
        Emulator.press('1');
        assertEquals(101, GameCore.currentScreen);
    }

    @Test
    public void bHeldDirectionMovesTheHeroAndAWallStopsHim()
    {
        Emulator.waitScreen(101, 100);
        Emulator.settle(100);
        Hero hero = GameMap.player;
        int x = hero.posX;
        GameCore.canvas.keyPressed(-3);
        Emulator.tick(3);
        assertTrue(hero.posX < x);
        Emulator.tick(200);
        x = hero.posX;
        Emulator.tick(5);
        GameCore.canvas.keyReleased(-3);
        assertEquals("a wall stops him", x, hero.posX);
        assertTrue(hero.posX + hero.nonBlankRect0X >= 0);
        assertTrue(hero.blockedX == 1 || hero.posX + hero.nonBlankRect3X <= 0);
    }

    @Test
    public void fireStartsTheComboAndAHitHurtsAnEnemyWithASpark()
    {
        Emulator.waitScreen(101, 100);
        Emulator.settle(50);
        Hero hero = GameMap.player;
        BattleUnit enemy = Emulator.unit(1);
        hero.setState(0);
        hero.flagByte = 1;
        hero.moveTo(enemy.posX - 18, enemy.posY);
        enemy.setState(1);
        int hp = enemy.hp;
        int sparks = GameMap.sparks.size();
        Emulator.press(-5);
        assertEquals(4, hero.state);
        for (int i = 0; i < 6 && enemy.hp == hp; i++)
            Emulator.tick(1);
        assertTrue("hp " + enemy.hp + " of " + hp, enemy.hp < hp);
        assertTrue("spark flags " + enemy.unitValue, GameMap.sparks.size() > sparks);
    }

    @Test
    public void aUsedSkillSpendsStaminaAndStartsItsCooldown()
    {
        Emulator.waitScreen(101, 100);
        Emulator.settle(100);
        Hero hero = GameMap.player;
        hero.setState(0);
        Emulator.tick(1);
        int stamina = hero.stamina2;
        assertTrue(hero.canUseSkill(2));
        Emulator.press('0');
        assertEquals(19, hero.state);
        assertEquals(stamina - hero.getStaminaCost(2), hero.stamina2);
        assertTrue(hero.getCooldown(2) > 0);
        assertFalse(hero.canUseSkill(2));
    }

    @Test
    public void spriteAnimationMeasuresAFramesBoxesFromTheArchetype()
    {
        SpriteAnimation s = new SpriteAnimation(12, 0);
        s.initSequence(0, true, 0);
        s.paintPass(3);
        assertTrue(s.nonBlankRect0W > 0 && s.nonBlankRect0H > 0);
        assertTrue(s.nonBlankRect2W > 0);
        assertEquals(0, s.nonBlankRect1W);
        int bodyX = s.nonBlankRect0X;
        s.initSequence(LevelData.waveSchedule[3][0], false, 2);
        boolean attack = false;
        for (int f = 0; f < s.getFrameCount(); f++)
        {
            s.initSequence(LevelData.waveSchedule[3][0], false, 2);
            s.seek(f);
            s.paintPass(3);
            attack |= s.nonBlankRect1W > 0;
        }
        assertTrue("an attack frame has an attack box", attack);
        assertEquals("mirrored", -(bodyX + s.nonBlankRect0W), s.nonBlankRect0X);
    }
}
