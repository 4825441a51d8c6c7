/*
 * Plays level 1 in the emulator once for the class and checks, in JUnit's name order, what the
 * game offers around play. State carries from each test to the next: most leave play running on
 * screen 101, the game-over and quit tests end elsewhere and the following test presses '1' to
 * play again, and later tests read the save the chest test makes. The screens seen are 29 the
 * in-game menu, 44 the shop, 102 game over, 27 loading, 100 the screen after loading and 18 the
 * main menu. Private fields are read by reflection where a test needs them.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What the game offers around play: the in-game menu, the shop, game over, saving, cheats. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMenusTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        Emulator.play(1);
        Emulator.settle(120);
    }

    @Test
    public void aMenuSoftkeyOpensTheInGameMenuAndResumeReturnsToPlay()
    {
        Emulator.press(-7);
        assertEquals(29, GameCore.currentScreen);
        // Opening the menu takes a snapshot, which must exist while screen 29 shows.
        assertNotNull(GameCore.snapshot);
        Emulator.press(-5);
        assertEquals(101, GameCore.currentScreen);
    }

    @Test
    public void bHidingTheCanvasInPlayOpensTheInGameMenu()
    {
        GameCore.canvas.hideNotify();
        // hideNotify alone changes nothing at once; the menu shows after the following tick.
        Emulator.tick(1);
        assertEquals(29, GameCore.currentScreen);
        Emulator.press(-5);
        assertEquals(101, GameCore.currentScreen);
    }

    @Test
    public void cWithSoundSwitchedOffInTheMenuAnAttackStartsNoPlayer() throws Exception
    {
        Emulator.press(-7);
        Emulator.press(-2);
        // Inside the menu these presses switch sound off; the next two return to play, where a
        // select press starts an attack (state 4).
        Emulator.press(-5);
        assertFalse(GameMap.soundOn);
        Emulator.press(-1);
        Emulator.press(-5);
        assertEquals(101, GameCore.currentScreen);
        Emulator.press(-5);
        assertEquals("an attack", 4, GameMap.player.state);
        Field player = GameCore.class.getDeclaredField("currentPlayer");
        player.setAccessible(true);
        // currentPlayer staying null shows that no sound player was started for the attack.
        assertNull(player.get(null));
    }

    @Test
    public void dBuyingInTheShopSpendsCoinsAndRaisesTheHerosStat()
    {
        Hero hero = GameMap.player;
        hero.coins = 5000;
        // Read before buying so the expected balance is 5000 minus the price of raising stat 0
        // from level 1.
        int price = GameMap.inventory.getPrice((byte) 0, (byte) 1);
        Emulator.press(-6);
        assertEquals(44, GameCore.currentScreen);
        Emulator.press(-5);
        assertEquals(5000 - price, hero.coins);
        assertEquals(2, GameMap.inventory.getLevel((byte) 0));
        Emulator.press(-6);
        assertEquals(101, GameCore.currentScreen);
        Emulator.tick(1);
        // The hero copies the inventory level only once play has ticked, so this check follows
        // tick(1).
        assertEquals(2, hero.upgradeLevels[0]);
        // The combo length must equal the upgradeStats entry at [3][1] once stat 0 is at level 2.
        assertEquals(LevelData.upgradeStats[3][1], hero.getComboLength());
        hero.coins = 0;
        Emulator.press(-6);
        Emulator.press(-5);
        // With no coins the same purchase must fail and leave the level at 2.
        assertEquals("no coins, no level", 2, GameMap.inventory.getLevel((byte) 0));
        Emulator.press(-6);
    }

    @Test
    public void eCheatModesWalkThroughWallsInsideTheMapAndLeaveTheHeroUnhurt()
    {
        GameCore.cheatsEnabled = true;
        Hero hero = Emulator.heroAt(1, 7);
        BattleUnit enemy = Emulator.unit(1);
        Emulator.press('#');
        Emulator.press('#');
        // Each '#' steps the cheat mode: two presses reach 2, a third 3 and a fourth wraps to 0.
        assertEquals(2, Navigation.getCheatMode());
        Emulator.hold(-3, 20);
        assertTrue("through the wall", hero.posX < 32);
        // The left edge of the hero's bounds box stops at x 0, the map's edge, though walls no
        // longer stop it.
        assertEquals("held by the map's edge", 0, hero.posX + hero.boundsBoxX);
        Emulator.press('#');
        assertEquals(3, Navigation.getCheatMode());
        int hp = hero.hp;
        // In mode 3 a 100-damage hit returns 0 and leaves hp as it was; back in mode 0 the same
        // hit in state 4 lowers hp.
        assertEquals(0, hero.onHit(100, 0, enemy));
        assertEquals(hp, hero.hp);
        Emulator.press('#');
        assertEquals(0, Navigation.getCheatMode());
        hero.setState(4);
        hero.onHit(100, 0, enemy);
        assertTrue(hero.hp < hp);
        GameCore.cheatsEnabled = false;
    }

    @Test
    public void fRetryOnGameOverReloadsTheLevel() throws Exception
    {
        Hero hero = GameMap.player;
        hero.hp = 0;
        // Zero hp leads to game over within three ticks; retry then shows the loading screen with
        // no softkeys.
        Emulator.tick(3);
        assertEquals(102, GameCore.currentScreen);
        Emulator.press(-6);
        assertEquals(27, GameCore.currentScreen);
        assertEquals("no softkeys while loading", 0, Emulator.softkeys());
        assertTrue(Emulator.waitScreen(100, 300));
        // Retry builds a new Hero at the level's start point with positive hp.
        assertNotSame(hero, GameMap.player);
        assertEquals(GameMap.startX, GameMap.player.posX);
        assertTrue(GameMap.player.hp > 0);
        Emulator.press('1');
        assertEquals(101, GameCore.currentScreen);
        Emulator.settle(120);
    }

    @Test
    public void gTheChestSavesACheckpointThatContinueRestores()
    {
        BattleUnit chest = Emulator.unit(15);
        // The chest goes from state 1 to 13 on the first tick the hero stands on it, saving coins,
        // inventory and position.
        Hero hero = Emulator.heroAt(2, 7);                   // on the chest
        hero.coins = 1234;
        GameMap.inventory.setLevel((byte) 2, (byte) 3);
        assertEquals(1, chest.state);
        Emulator.tick(1);
        assertEquals("opened", 13, chest.state);
        int x = hero.posX, y = hero.posY;
        Emulator.press(-7);
        Emulator.press(-1);
        Emulator.press(-5);
        // Quitting through the menu reaches the main menu and clears GameMap.player; -2 then -5
        // there chooses continue.
        assertEquals(18, GameCore.currentScreen);
        assertNull(GameMap.player);
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.waitScreen(100, 300));
        assertEquals(1234, GameMap.player.coins);
        assertEquals(3, GameMap.inventory.getLevel((byte) 2));
        assertEquals(x, GameMap.player.posX);
        assertEquals(y, GameMap.player.posY);
        // The restored chest is in state 14, not back in state 1.
        assertEquals("opened", 14, Emulator.unit(15).state);
    }

    @Test
    public void hANewGamesLevelStartReplacesTheOlderSave()
    {
        // A new game from the main menu starts level 1, and that level start replaces the chest
        // save, so continue afterwards gives 0 coins at the start point.
        Emulator.press('1');
        Emulator.settle(200);
        Emulator.press(-7);
        Emulator.press(-1);
        Emulator.press(-5);
        assertEquals(18, GameCore.currentScreen);
        Emulator.press(-5);
        assertTrue(Emulator.waitScreen(100, 300));
        Emulator.press('1');
        Emulator.press(-7);
        Emulator.press(-1);
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        assertTrue(Emulator.waitScreen(100, 300));
        assertEquals(1, GameMap.level);
        assertEquals(0, GameMap.player.coins);
        assertEquals(GameMap.startX, GameMap.player.posX);
    }

    @Test
    public void iWaterDrownsTheHeroAndQuitOnGameOverLeadsToTheMainMenu()
    {
        Emulator.press('1');
        Emulator.settle(200);
        // Holding -1 for 10 ticks walks the hero into the water and ends in game over; -7 there
        // leads to the main menu.
        Hero hero = Emulator.heroAt(3, 4);                   // below the pool
        Emulator.hold(-1, 10);
        assertEquals(102, GameCore.currentScreen);
        Emulator.press(-7);
        assertEquals(18, GameCore.currentScreen);
        assertNull(GameMap.player);
    }
}
