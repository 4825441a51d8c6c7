/*
 * Runs one level of the game through static state and static routines. advanceStep is a staged
 * loader: each call loads one more part of the level, such as music, tiles, the binary map stream,
 * scripts, HUD images or save data. update handles the current GameCore.currentScreen and returns
 * the id of the next screen. paint draws the tiles, the depth-sorted objects, the effects and the
 * HUD, offset by scrollX and scrollY. Objects are held in two places: allObjs (player in slot 0,
 * then map objects, then ten pooled shots) and the draw and animation list objs. Map triggers
 * start byte-coded scripts, whose steps pass through queued, active and finished lists. resetState
 * must run before a load, because the loader writes into arrays that resetState allocates.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameMap implements Drawable {
	/**
	 * Counted in loadMapData for each unit whose mapped template id passes BattleUnit.isNormalType
	 * or is 10 or 25, and stored in the save record when the extra block is written.
	 */
	public static int enemyCount;
	public static int timerA;
	public static int timerB;
	/**
	 * Screen id that update returns once the message opened by handleMenu is dismissed; 28 and 18
	 * also set gameOver.
	 */
	private static int nextMenu;
	public static boolean gameOver;
	public static boolean menuDirty;
	/**
	 * Three message-state flags read by update: [0] lets any key or expiry of timer 0 close the
	 * message, [1] waits for the confirm or select bit, and [2] marks a message that has just
	 * closed, so the next update re-centres the camera and shows pendingMsg.
	 */
	public static boolean[] menuFlags;
	public static String message1;
	private static String message2;
	private static GameCore[] tileSets;
	public static int mapCols;
	public static int mapRows;
	public static int scrollX;
	public static int scrollY;
	private static int tilesAcross;
	private static int tilesDown;
	public static int[] mapSize;
	public static SpriteAnimation focus;
	public static int lockX;
	public static int lockY;
	public static int offsetX;
	public static int offsetY;
	/**
	 * Low 12 bits of each map short, narrowed to a signed byte, so ids above 127 become negative
	 * and drawTileRegion skips them; tileFlips holds bits 12 to 14 as a draw transform.
	 */
	private static byte[][] tileIds;
	private static byte[][] tileFlips;
	private static byte[][] overlayIds;
	private static byte[][] overlayFlips;
	public static boolean hasOverlay;
	public static int bonusCount;
	public static int[] spawnIds;
	public static int[] spawnX;
	public static int[] spawnY;
	public static int[] spawnDir;
	public static int[] spawnHp;
	public static int[] spawnFlags;
	public static int[] spawnTimers;
	/**
	 * Half-tile (16 px) flags, allocated as [cellCols][cellRows] but read by getTileFlag as
	 * collision[y][x], so the first index is the second argument of getTileFlag.
	 */
	public static byte[][] collision;
	public static int cellCols;
	public static int cellRows;
	public static boolean paused;
	public static int[] scriptIds;
	public static boolean[] scriptLoops;
	/**
	 * For each script, the ids started after its last step when it does not loop.
	 */
	public static int[][] scriptNext;
	public static Vector activeScripts;
	public static Vector finishedScripts;
	public static Vector queuedScripts;
	/**
	 * Script bytes indexed [script][step][byte]; each step becomes one ScriptStep.
	 */
	public static byte[][][] scriptData;
	public static Vector managedUnits;
	public static Vector deadUnits;
	public static int triggerCount;
	public static int[] triggerX;
	public static int[] triggerY;
	public static int[] triggerW;
	public static int[] triggerH;
	/**
	 * Per-trigger state set by startScript and finishScript: 0 can fire, 1 is running, 2 has
	 * finished for good.
	 */
	public static int[] triggerDone;
	public static int[] triggerIds;
	public static int[][] triggerArgs;
	public static boolean showLetterbox;
	public static int clipTop;
	/**
	 * Bar height in 1/256 pixel units; drawLetterbox shifts it right by 8, and any value of 0 or
	 * less draws no bars.
	 */
	public static int letterbox;
	/**
	 * Both are reset to 0 here and in resetState; paint uses Navigation.offsetY as its vertical
	 * shake.
	 */
	public static int shakeX;
	public static int shakeY;
	public static boolean boundsEnabled;
	public static int boundTop;
	public static int boundLeft;
	public static int boundRight;
	public static int boundBottom;
	public static int scrollSpeed;
	public static boolean showFade;
	public static String[] menuTexts;
	public static Hero player;
	public static int totalObjects;
	public static int staticCount;
	/**
	 * objCount also grows when the player, pooled shots and spawnObject units are appended, and it
	 * shrinks in removeObject.
	 */
	public static int objCount; // normal, visual, no AI
	public static int fixedCount;
	public static SpriteAnimation[] staticObjs;
	/**
	 * Sized objCount + 200 in loadMapData, leaving room for the player, the ten pooled shots and
	 * units added by spawnObject.
	 */
	public static SpriteAnimation[] objs;
	public static SpriteAnimation[] fixedObjs;
	/**
	 * Slot 0 is the player, slots 1 to totalObjects are map records in stream order with null for
	 * non-unit records, and the last ten slots are pooled shots.
	 */
	public static BattleUnit[] allObjs;
	/**
	 * Scratch index array handed to Navigation.sortByDepth each frame; it holds objCount + 200
	 * entries when allocated.
	 */
	public static int[] drawOrder;
	public static boolean ready;
	public static SpriteAnimation cover;
	public static SpriteAnimation hud;
	static int viewW;
	static int viewH;
	static int level;
	static int maxLevel;
	static int viewTile;
	public static boolean cutsceneMode;
	public static boolean exitRequested;
	public static boolean levelDone;
	public static GameCore barFrame;
	public static GameCore barFill;
	public static GameCore hudTop;
	public static GameCore hpBar;
	public static GameCore staminaBar;
	public static boolean loadComplete;
	public static int loadStep;
	public static boolean finished;
	public static int barW;
	public static int barH;
	public static int bossBarX;
	public static int bossBarY;
	public static int startX;
	public static int startY;
	public static boolean needsHud;
	public static boolean showingMsg;
	public static int msgId;
	public static int pendingMsg;
	public static Vector spawnPool;
	public static Vector effectPool;
	public static Vector projectiles;
	public static Vector enemies;
	public static boolean scrollLock;
	public static ActorTable inventory;
	public static int[] dmgTable;
	public static byte[] dmgFlags;
	public static int slotTotal;
	public static int slotCount;
	public static GameCore[] slotIcons;
	public static GameCore cooldownRing;
	public static GameCore cooldownOverlay;
	public static GameCore selectRing;
	/**
	 * Skill ids 2 to 5 shown in the slot bar; they are passed to the player's cooldown queries and
	 * compared with player.variant2.
	 */
	public static int[] slotIds;
	public static int slotStartX;
	public static int slotY;
	public static boolean hardMode;
	public static int stageTimer;
	public static boolean stageFlag;
	public static boolean topDown;
	public static boolean trapActive;
	/**
	 * Indices into allObjs of light sources used in top-down mode; -1 marks an empty entry, and
	 * paint uses at most six of them.
	 */
	public static int[] lightIds;
	/**
	 * Six rectangles of four ints, filled by Navigation.intersectRects in paint and tested by
	 * drawObjects to decide which objects are lit.
	 */
	public static int[] lightRects;
	public static int[] lightBox;
	public static int[] viewRect;
	public static int visibleCount;
	public static BattleUnit focusEnemy;
	public static boolean bossActive;
	public static boolean enemiesGoHome;
	public static SpriteAnimation fxSprite;
	public static int fxTimer;
	public static int dropVariant = 0;
	public static Vector sparks;
	public static Vector finishedSparks;
	public static int flashCurrent;
	public static int flashDuration;
	public static boolean flashing;
	public static boolean musicOn;
	public static boolean soundOn;
	public static String[] itemNames;
	public static byte[] itemMaxLevels;
	public static boolean saveHasExtra;
	public static boolean firstRun;
	/**
	 * Object templates indexed by mapSpriteId: element 0 is the animation id, element 1 the
	 * palette id, and the rest are parameters for BattleUnit.readFromShorts.
	 */
	private static short[][] templates;
	public static int slotW;
	public static int slotH;
	public static DataInputStream mapStream;
	public static int hudOffset = 0;
	public static int extraOffset = 0;
	public static boolean extraFlag = false;
	public static int extraValue = 0;
	public static int fadeTick = 0;
	/**
	 * Length of the fade in ticks; drawVignette is fully clear when fadeTick is 0 and fully opaque
	 * when fadeTick equals fadeLength.
	 */
	public static int fadeLength = 20;
	/**
	 * Reused row of ARGB pixels for fillRectAlpha; it only ever grows.
	 */
	public static int[] rowBuffer;
	public static int bonusTimer = 0;
	public static int rippleColorStart = 12048876;
	public static int rippleColorEnd = 1340845;
	/**
	 * Set from GameCore.screenWidth when the class initialises, so a later change to the screen
	 * width does not alter it.
	 */
	public static int rippleMaxRadius = GameCore.screenWidth;
	public static int rippleColor = GameMap.rippleColorStart;
	public static int rippleRadius = 0;
	public static boolean rippling = false;
	public static int rippleRings = 3;
	/**
	 * rippleRadius shifted right by rippleRings; the ripple ends when this reaches
	 * rippleMaxRadius.
	 */
	public static int rippleScaled = GameMap.rippleRadius;
	public static int rippleX = 0;
	public static int rippleY = 0;

	/**
	 * Restores the defaults that need to persist between levels and allocates the light and view
	 * arrays that advanceStep and paint later write into.
	 */
	public static void resetState() {
		lockX = -1;
		lockY = -1;
		offsetX = 0;
		offsetY = 0;
		paused = false;
		showLetterbox = false;
		clipTop = -1;
		letterbox = -1;
		shakeX = 0;
		shakeY = 0;
		boundsEnabled = false;
		scrollSpeed = 4;
		showFade = false;
		level = 1;
		maxLevel = 0;
		viewTile = 0;
		cutsceneMode = false;
		exitRequested = false;
		levelDone = false;
		loadComplete = false;
		startX = 0;
		startY = 0;
		scrollLock = false;
		stageTimer = 0;
		stageFlag = false;
		topDown = false;
		lightIds = new int[10];
		lightRects = new int[24];
		lightBox = new int[6];
		viewRect = new int[4];
		focusEnemy = null;
		bossActive = false;
		fxSprite = null;
		fxTimer = 0;
		flashCurrent = 0;
		flashDuration = 20;
		musicOn = true;
		soundOn = true;
		hardMode = false;
		firstRun = true;
	}

	/**
	 * Translates a map animation id, plus the palette for id 13, into a template slot from 0 to
	 * 26, matching the 27 entries of templates. For example, anim 13 with palette 0 gives 1 and
	 * with any other palette gives 2; anim ids 2 and 35 both give 18. Unlisted ids return -1.
	 */
	public static int mapSpriteId(int animId, int palId) {
		switch (animId) {
		case 0: return 13;
		case 2: return 18;
		case 5: return 12;
		case 8: return 15;
		case 12: return 0;
		case 13: if (palId == 0) {
			return 1;
		} else {
			return 2;
		}
		case 14: return 7;
		case 15: return 3;
		case 16: return 4;
		case 17: return 14;
		case 24: return 26;
		case 25: return 5;
		case 26: return 6;
		case 27: return 10;
		case 28: return 25;
		case 29: return 21;
		case 30: return 16;
		case 31: return 19;
		case 32: return 20;
		case 33: return 22;
		case 34: return 17;
		case 35: return 18;
		case 37: return 23;
		case 38: return 24;
		case 39: return 8;
		case 40: return 9;
		default: return -1;
		}
	}

	/**
	 * Performs one loading stage per call, chosen by loadStep: 0 moves to 10, 10 to 50 advance by
	 * 10 each in loadMapData, 50 jumps to 70, and then 70, 80, 85, 90 and 100 follow. A full load
	 * therefore takes eleven calls, the last of which only sets the finished flags. level is
	 * 1-based and indexes LevelData.levelThemes at level - 1.
	 */
	public static void advanceStep(int level) {
		if (loadStep == 0) {
			GameCore.stopCurrentPlayer();
			int timeID = LevelData.levelThemes[level - 1];
			int song = 0;
			if (timeID == 1)
				song = 184550103;
			else if (timeID == 2)
				song = 184550084;
			else if (timeID == 3)
				song = 184550088;
			// Only themes 1 to 3 select their own track; every other theme plays the default one.
			if (song > 0)
				playMusic(song, false);
			else
				playMusic(184550117, false);
			// Ten icons from consecutive resources: drawSlots uses indices 3*i + level - 1 for the
			// first three slots (0 to 8) and index 9 for the fourth.
			int count = 10;
			slotIcons = new GameCore[count];
			for (int i = 0; i < count; i++) {
				slotIcons[i] = new GameCore(GameCore.loadDataResource(33555091 + i));
			}
			GameCore.loadBuffer = null;
			GameCore.loadPalette = null;
			GameCore.collectGarbage();

			viewW = GameCore.screenWidth;
			viewH = GameCore.screenHeight;
			viewTile = 0;
			// Full-screen view rectangle that paint intersects with each light box in top-down
			// mode.
			viewRect[0] = 0;
			viewRect[1] = 0;
			viewRect[2] = viewW;
			viewRect[3] = viewH;

			loadStep = 10;
			initParticles();
			for (int j = 0; j < lightIds.length; j++)
				lightIds[j] = -1;

			GameCore.prepareArchetype(4, 0);
		} else if (loadStep < 70) {
			enemyCount = 0;
			// loadMapData reads the stream section named by loadStep and advances loadStep itself,
			// so this branch repeats until loadStep reaches 70.
			loadMapData(level - 1);
		} else if (loadStep < 80) {
			int timeID = LevelData.levelThemes[level - 1];
			if (timeID == 1)
				loadTiles(624624297);
			else if (timeID == 2)
				loadTiles(624624298);
			else if (timeID == 3)
				loadTiles(624624299);
			GameCore.clearResourceCache();
			GameCore.collectGarbage();
			loadStep = 80;
		} else if (loadStep < 85) {
			if (level == 4)
				topDown = true;
			else
				topDown = false;

			loadStageData(level - 1);
			loadStep = 85;
		} else if (loadStep < 90) {
			if (player == null)
				player = new Hero();
			// Levels 6 and up enable the fourth skill slot and the particle pool.
			hardMode = (level >= 6);
			if ((focusEnemy != null && focusEnemy.type == 10) || hardMode) {
				ParticleSystem.initPool();
				ParticleSystem.resetPool();
			}
			// loadMapData cleared slot 0, so the player is put there only now.
			allObjs[0] = player;
			if (topDown) {
				GameCore.prepareArchetype(2, 0);
				fxSprite = new SpriteAnimation(2, 0);
				fxSprite.setPosition(95, 95);
				fxSprite.selectLoopingSequence(0, false);
				fxSprite.visible = false;
			}
			GameCore.prepareArchetype(5, 0);
			GameCore.prepareArchetype(1, 0);
			cover = new SpriteAnimation(5, 0);
			hud = new SpriteAnimation(1, 0);
			initSpawnPool();
			initProjectiles();
			initEnemies();
			// The player is appended after the map objects so it takes part in the depth sort in
			// drawObjects.
			objs[(objCount++)] = player;
			// First free allObjs index after the map records; allObjs was sized totalObjects + 11,
			// so the ten shots fill exactly the last ten slots.
			int idx = totalObjects + 1;
			// pooled projectiles live after the map objects
			for (int i = 0; i < 10; i++) {
				allObjs[idx] = new BattleUnit(5, 0);
				objs[objCount] = allObjs[idx];
				// Each pooled shot is listed in allObjs, objs and spawnPool, and stays inactive
				// until spawnFromPool claims it.
				spawnPool.addElement(allObjs[idx]);
				allObjs[idx].active = false;
				objCount++;
				idx++;
			}
			player.moveTo(startX, startY);

			// Sized only after the player and shots are appended, so it covers the current
			// objCount plus room for spawned units.
			drawOrder = new int[objCount + 200];

			loadStep = 90;
		} else if (loadStep < 100) {
			if (!GameCore.gameOverState)
				GameCore.initStatsScreen();
			if (sparks == null) {
				sparks = new Vector();
				finishedSparks = new Vector();
				GameCore.prepareArchetype(3, 0);
			}

			hudTop = new GameCore(GameCore.loadDataResource(33555072));
			hpBar = new GameCore(GameCore.loadDataResource(33555073));
			staminaBar = new GameCore(GameCore.loadDataResource(33555074));
			cooldownRing = new GameCore(GameCore.loadDataResource(33555101));
			cooldownOverlay = new GameCore(GameCore.loadDataResource(33555102));
			selectRing = new GameCore(GameCore.loadDataResource(33555110));

			// Three slots normally and four in hard mode. With a screen width of 240 and slotW of
			// 24, three slots give slotStartX = (240 - 72 - 4) / 2 = 82, which centres the row
			// including the 2 px gaps.
			slotCount = 4 - (hardMode ? 0 : 1);
			slotW = GameCore.statIcons[0][0].getWidth();
			slotH = GameCore.statIcons[0][0].getHeight();
			slotStartX = (GameCore.screenWidth - slotW * slotCount - 2 * (slotCount - 1)) / 2;
			slotY = GameCore.screenHeight - (slotH + 3);
			slotIds = new int[4];
			slotIds[0] = 2;
			slotIds[1] = 3;
			slotIds[2] = 4;
			slotIds[3] = 5;
			activeScripts = new Vector();
			finishedScripts = new Vector();
			queuedScripts = new Vector();
			managedUnits = new Vector();
			deadUnits = new Vector();
			menuFlags = new boolean[3];
			// Entries used elsewhere in this class: 2 for the level-start message, 1 and 4 on
			// screen 102, and 0 on screen 103.
			menuTexts = new String[]{
					GameCore.getString(570360424),
					GameCore.getString(570360510),
					GameCore.getString(570360507),
					GameCore.getString(570360608),
					GameCore.getString(570360519),
			};
			itemNames = new String[6];
			for (int i = 0; i < 6; i++)
				itemNames[i] = GameCore.getString(570360410 + i);
			// The first five items can reach level 3 and the sixth level 2.
			itemMaxLevels = new byte[6];
			for (int i = 0; i < 5; i++)
				itemMaxLevels[i] = 3;
			itemMaxLevels[5] = 2;
			inventory = new ActorTable((byte) 6, itemNames, itemMaxLevels);
			inventory.setPriceTable(LevelData.upgradePrices);
			dmgTable = new int[6];
			dmgFlags = new byte[6];
			resetStats();

			bonusTimer = 0;
			timerA = 0;
			timerB = 0;
			cutsceneMode = false;
			levelDone = false;
			exitRequested = false;
			showLetterbox = false;
			boundsEnabled = false;
			offsetX = 0;
			offsetY = 0;
			scrollLock = false;
			loadStep = 100;
			// Normally the saved record is loaded into the new level; when feature flag 2 is set,
			// a fresh basic record is written instead and the flag is cleared.
			if (!GameCore.featureFlags[2])
				loadProgress();
			else {
				saveHasExtra = false;
				saveProgress();
				GameCore.featureFlags[2] = false;
			}
			// centerCamera reads focus, so the focus must be set before it runs.
			setFocus(player);
			centerCamera();
		} else {
			finished = true;
			loadComplete = true;
			needsHud = true;
			GameCore.currentDataStream = null;
		}
		// Runs after every stage, including the final one, so resources a stage dropped are
		// released before the next call.
		GameCore.clearResourceCache();
		GameCore.collectGarbage();
	}

	public static void onIdle() {
	}

	/**
	 * Loads every image in the keyset as a tile set, then works out how many 32 px tiles cover the
	 * view with one extra for scrolling. For example, viewW 240 gives 7 + 2 = 9 columns, and viewW
	 * 256 gives 8 + 1 = 9.
	 */
	public static void loadTiles(int dataID) {
		int[] resIDs = GameCore.loadKeyset(dataID);
		tileSets = new GameCore[resIDs.length];
		for (int i = 0; i < tileSets.length; i++) {
			tileSets[i] = new GameCore(GameCore.loadDataResource(resIDs[i]), 5);
		}
		if (tileSets[0] != null) {
			tilesAcross = (viewW / 32 + (viewW % 32 == 0 ? 1 : 2));
			tilesDown = (viewH / 32 + (viewH % 32 == 0 ? 1 : 2));
		}
		resIDs = null;
	}

	/**
	 * Reads one section of the level's map stream per call and adds 10 to loadStep (50 jumps to
	 * 70). The stream stays open in mapStream between calls, so the sections must be read in
	 * order. On an IOException the error is printed and loadStep is left unchanged.
	 */
	public static void loadMapData(int level) {
		try {
			switch (loadStep) {
			case 10: {
				mapStream = GameCore.openResourceStream(GameCore.loadKeyset(624624307)[level]);
				// Template section: a count, then for each entry a length byte, the animation and
				// palette shorts, and that many parameter shorts.
				byte num = mapStream.readByte();
				templates = new short[27][];
				for (int i = 0; i < num; i++) {
					byte len = mapStream.readByte();
					short animID = mapStream.readShort();
					short palID = mapStream.readShort();
					int value = mapSpriteId(animID, palID);
					if (value == -1) {
						System.out.println("stop here");
					}
					// Only the first template found for each slot is stored.
					if (templates[value] == null) {
						templates[value] = new short[len + 2]; // 2 extra for animID, palID
						templates[value][0] = animID;
						templates[value][1] = palID;
						for (int j = 0; j < len; j++) {
							templates[value][j + 2] = mapStream.readShort();
						}
					}
				}
				loadStep += 10;
				break;
			}
			case 20: {
				mapSize = new int[2];
				// Unsigned bytes, so maps can be up to 255 tiles in each direction.
				mapRows = mapStream.readByte() & 0xff;
				mapCols = mapStream.readByte() & 0xff;
				mapSize[0] = mapRows;
				mapSize[1] = mapCols;
				tileIds = new byte[mapRows][mapCols];
				tileFlips = new byte[mapRows][mapCols];
				for (int i = 0; i < mapRows; i++)
					for (int j = 0; j < mapCols; j++) {
						short d = mapStream.readShort();
						// Example: the short 0x2005 gives tile id 5 with transform 2.
						tileIds[i][j] = (byte) (d & 0xFFF);
						tileFlips[i][j] = (byte) (d >> 12 & 0x7);
					}
				// Two header bytes before the overlay layer are read and discarded; the overlay is
				// always treated as present.
				mapStream.readByte();
				mapStream.readByte();
				hasOverlay = true;
				overlayIds = new byte[mapRows][mapCols];
				overlayFlips = new byte[mapRows][mapCols];
				for (int i = 0; i < mapRows; i++)
					for (int j = 0; j < mapCols; j++) {
						short d = mapStream.readShort();
						overlayIds[i][j] = (byte) (d & 0xFFF);
						overlayFlips[i][j] = (byte) (d >> 12 & 0x7);
					}
				cellCols = mapStream.readByte() & 0xff;
				cellRows = mapStream.readByte() & 0xff;
				collision = new byte[cellCols][cellRows];
				// Read column by column, with cellCols outer and cellRows inner.
				for (int i = 0; i < cellCols; i++) {
					for (int j = 0; j < cellRows; j++) {
						collision[i][j] = mapStream.readByte();
					}
				}
				loadStep += 10;
				break;
			}
			case 30: {
				staticCount = mapStream.readShort();
				objCount = mapStream.readShort();
				fixedCount = mapStream.readShort();
				// Records are handed out by their position in the stream: the first staticCount go
				// to staticObjs, the next objCount to objs, and the rest to fixedObjs.
				totalObjects = staticCount + objCount + fixedCount;
				staticObjs = new SpriteAnimation[staticCount];
				objs = new SpriteAnimation[objCount + 200];
				fixedObjs = new SpriteAnimation[fixedCount];
				// slot 0 is the player, 10 extra for pooled projectiles
				allObjs = new BattleUnit[totalObjects + 10 + 1];
				BattleUnit[] objArray = new BattleUnit[totalObjects];
				int k = 0;
				int staticIndex = 0;
				int fixedIndex = 0;
				int objIndex = 0;
				triggerCount = 0;
				for (int i = 0; i < totalObjects; i++) {
					byte type = mapStream.readByte();
					// Type 0 is a plain sprite and type 1 a battle unit with extra navigation and
					// child data; type 2 occupies an allObjs slot but carries no data.
					if (type == 0 || type == 1) {
						short x = mapStream.readShort();
						short y = mapStream.readShort();
						byte animID = mapStream.readByte();
						byte sequenceID = mapStream.readByte();
						byte palID = mapStream.readByte();
						byte flipID = mapStream.readByte();

						GameCore.prepareArchetype(animID, palID);
						SpriteAnimation so;
						if (type == 1) {
							objArray[k] = new BattleUnit(animID, palID);
							so = objArray[k];
							so.isBattleUnit = true;
						} else {
							so = new SpriteAnimation(animID, palID);
							so.active = true;
						}

						so.setPosition(x, y);
						if (i < staticCount)
							staticObjs[(staticIndex++)] = so;
						else if (i < staticCount + objCount)
							objs[(objIndex++)] = so;
						else {
							fixedObjs[(fixedIndex++)] = so;
						}
						so.initSequence(sequenceID, true, flipID);
						if (type == 1) {
							// The navigation block length byte counts pairs, so a length of 3
							// reads 6 bytes for Navigation.initActor.
							byte[] array = new byte[(mapStream.readByte() & 0xff) * 2];
							int index = k;
							mapStream.read(array, 0, array.length);
							Navigation.initActor(objArray[index], array);
							byte numChildren = mapStream.readByte();
							if (numChildren != 0) {
								objArray[index].childIds = new int[numChildren];
								for (int c = 0; c < numChildren; c++) {
									objArray[index].childIds[c] = mapStream.readShort();
								}
							}
							k++;
							// The enemy count uses the mapped template id rather than the raw
							// animation id.
							int newmapval = mapSpriteId(animID, palID);
							if (BattleUnit.isNormalType(newmapval) || newmapval == 10 || newmapval == 25)
								enemyCount++;
						} else {
							objArray[k] = null;
							k++;
						}
					} else if (type == 2) {
						// two is an empty slot
						objArray[k] = null;
						k++;
					}
				}
				for (int i = 0; i < objArray.length; i++) {
					// Shifts by one so that slot 0 stays free for the player, and records each
					// unit's allObjs index as its slotId.
					allObjs[i + 1] = objArray[i];
					if (allObjs[i + 1] != null) {
						allObjs[i + 1].slotId = i + 1;
						int atype = allObjs[i + 1].type;
						// Units of type 19 or 22 are also tracked in effectPool.
						if (atype == 19 || atype == 22) {
							addParticle(allObjs[i + 1]);
						}
					}
				}
				loadStep += 10;
				break;
			}
			case 40:
				// Slot 0 stays empty until the player is created in stage 85 of advanceStep.
				allObjs[0] = null;
				startX = mapStream.readShort();
				startY = mapStream.readShort();
				triggerCount = mapStream.readShort();
				triggerX = new int[triggerCount];
				triggerY = new int[triggerCount];
				triggerW = new int[triggerCount];
				triggerH = new int[triggerCount];
				triggerIds = new int[triggerCount];
				triggerArgs = new int[triggerCount][];
				triggerDone = new int[triggerCount];
				// Each trigger record: script id, x, y, width, height, then a count byte and that
				// many argument shorts.
				for (int i = 0; i < triggerCount; i++) {
					triggerIds[i] = mapStream.readShort();
					triggerX[i] = mapStream.readShort();
					triggerY[i] = mapStream.readShort();
					triggerW[i] = mapStream.readShort();
					triggerH[i] = mapStream.readShort();
					byte numArgs = mapStream.readByte();
					triggerArgs[i] = new int[numArgs];
					for (int a = 0; a < numArgs; a++) {
						triggerArgs[i][a] = mapStream.readShort();
					}
				}
				// Reduces the map object count by the number of trigger records.
				objCount -= triggerCount;
				loadStep += 10;
				break;
			case 50:
				mapStream.close();
				mapStream = null;
				// Jumps straight to 70 so the next advanceStep call goes on to load tiles.
				loadStep = 70;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.out.println("initMapDataLvl Error");
		}
	}

	/**
	 * Releases everything the loader built and clears level-specific flags. The pool vectors and
	 * script lists are cleared through methods that dereference them, so this needs a load that
	 * got past the object and HUD stages. player is unloaded and set to null, so anything that
	 * reads player must run before this.
	 */
	public static void unloadLevel() {
		Navigation.targetSet = false;
		showingMsg = false;
		clearSpawnPool();
		clearProjectiles();
		clearParticles();
		focus = null;
		int i;
		if (staticObjs != null)
			for (i = 0; i < staticObjs.length; i++)
				if (staticObjs[i] != null)
					staticObjs[i].unload();
		if (objs != null)
			for (i = 0; i < objs.length; i++)
				if (objs[i] != null)
					objs[i].unload();
		if (fixedObjs != null)
			for (i = 0; i < fixedObjs.length; i++)
				if (fixedObjs[i] != null)
					fixedObjs[i].unload();
		if (player != null) {
			player.unload();
			player = null;
		}
		if (allObjs != null)
			for (i = 0; i < allObjs.length; i++)
				allObjs[i] = null;
		staticObjs = null;
		objs = null;
		fixedObjs = null;
		allObjs = null;
		drawOrder = null;
		hud = null;
		cover = null;
		staticCount = 0;
		objCount = 0;
		fixedCount = 0;
		spawnIds = null;
		spawnX = null;
		spawnY = null;
		spawnDir = null;
		spawnHp = null;
		spawnFlags = null;
		spawnTimers = null;
		bonusCount = 0;
		boundsEnabled = false;
		boundTop = 0;
		boundBottom = 0;
		boundRight = 0;
		boundLeft = 0;
		GameCore.clearResourceCache();
		unloadStages();
		clearSparks();
		// Clears the held state of these input bits.
		GameCore.clearHeldBit(64);
		GameCore.clearHeldBit(32);
		GameCore.clearHeldBit(256);
		GameCore.clearHeldBit(128);
		GameCore.clearHeldBit(16777216);

		tileSets = null;
		tileIds = null;
		tileFlips = null;
		overlayIds = null;
		overlayFlips = null;
		collision = null;
		mapRows = 0;
		mapCols = 0;
		message1 = null;
		message2 = null;
		gameOver = false;
		hudTop = null;

		cutsceneMode = false;
		exitRequested = false;
		templates = null;
		focusEnemy = null;

		dmgTable = null;
		dmgFlags = null;

		GameCore.collectGarbage();
	}

	/**
	 * Sets up the message and softkeys for a screen id and stores it in GameCore.currentScreen.
	 * While the level is loading, screen 100 instead runs one loader stage and records screen 27.
	 * Once loading is complete, it shows the level-start message and resets loadStep and
	 * loadComplete so the next load starts again from stage 0.
	 */
	public static void handleMenu(int screen) {
		menuDirty = false;
		switch (screen) {
		case 100:
			if (!loadComplete) {
				advanceStep(level);
				screen = 27;
				break;
			}
			message1 = menuTexts[2];
			nextMenu = 101;
			loadComplete = false;
			loadStep = 0;
			menuFlags[0] = true;
			// Timer 0 closes the message automatically; update also closes it on any key press.
			GameCore.startTimer(0, 3000);
			GameCore.layoutSoftkeys(1);
			break;
		case 101:
			GameCore.clearMenuState();
			GameCore.layoutSoftkeys(0);
			if (paused) {
				GameCore.layoutSoftkeys(9);
				break;
			}
			GameCore.layoutSoftkeys(24);
			break;
		case 102:
			message1 = menuTexts[1];
			message2 = menuTexts[4];
			GameCore.layoutSoftkeys(3);
			break;
		case 103: {
			GameCore.layoutSoftkeys(1);
			int h = GameCore.measureMenuHeight(GameCore.fontSmall, menuTexts[0]);
			GameCore.showMessageAt(menuTexts[0], null, GameCore.fontSmall, 0, GameCore.screenHeight >>> 1, GameCore.screenWidth, h, 1);
			break;
		}
		case 105: {
			exitRequested = true;
			GameCore.layoutSoftkeys(1);
			String string = GameCore.getString(570360607);
			GameCore.clearMenuState();

			int top = GameCore.titleBarHeight + 10;
			int width = GameCore.screenWidth - 40;
			int height = GameCore.screenHeight - GameCore.titleBarHeight - GameCore.softkeyImage.getHeight() - 20;
			GameCore.showMessageBox(string, null, GameCore.fontMedium, 20, top, width, height);
			break;
		}
		default:
			break;
		}

		// Any screen left with a pending message except 102 and 105 shows it centred. Screen 100
		// sets both flags 0 and 1; update checks flag 0 first, so any key or the timer moves on to
		// nextMenu.
		if (message1 != null) {
			if (screen != 102) {
				if (screen == 105)
					return;
				if (screen != 100)
					GameCore.layoutSoftkeys(0);
				int h = GameCore.measureMenuHeight(GameCore.fontSmall, message1);
				GameCore.showMessageAt(message1, null, GameCore.fontSmall, 0, GameCore.screenHeight >>> 1, GameCore.screenWidth, h, 1);
			}
			if (screen == 100) {
				menuFlags[1] = true;
			} else
				menuFlags[0] = true;
		}
		GameCore.currentScreen = screen;
	}

	/**
	 * Negative ids are ignored; otherwise the current player is stopped before the new sound
	 * starts.
	 */
	public static void playMusic(int soundId, boolean loop) {
		if (soundId >= 0) {
			GameCore.stopCurrentPlayer();
			GameCore.playSoundLoop(soundId, loop);
		}
	}

	/**
	 * Adds the delta and then clamps the scroll position to the camera bounds (when enabled) and
	 * to the map size in pixels. Under scrollLock, an axis whose delta is zero is not clamped. On
	 * a locked axis the right and bottom bounds are not enforced, and the left or top bound only
	 * applies when the updated scroll plus the delta again exceeds it. Example map clamp: 20
	 * columns give 640 px, so with viewW 240 scrollX tops out at 400.
	 */
	public static void clampScroll(int dx, int dy) {
		scrollX += dx;
		scrollY += dy;
		if (boundsEnabled) {
			if (!scrollLock || dx != 0) {
				if (scrollX < boundLeft && ((scrollLock && dx + scrollX > boundLeft) || !scrollLock)) {
					scrollX = boundLeft;
				} else if (scrollX + viewW > boundRight && !scrollLock) {
					scrollX = boundRight - viewW;
				}
			}

			if (!scrollLock || dy != 0) {
				if (scrollY < boundTop && ((scrollLock && dy + scrollY > boundTop) || !scrollLock)) {
					scrollY = boundTop;
				} else if (scrollY + viewH > boundBottom && !scrollLock) {
					scrollY = boundBottom - viewH;
				}
			}
		}
		if (!scrollLock || dx != 0) {
			if (scrollX < 0) {
				scrollX = 0;
			} else if (scrollX + viewW > mapCols * 32) {
				scrollX = mapCols * 32 - viewW;
			}
		}
		if (!scrollLock || dy != 0) {
			if (scrollY < 0) {
				scrollY = 0;
			} else if (scrollY + viewH > mapRows * 32) {
				scrollY = mapRows * 32 - viewH;
			}
		}
	}

	/**
	 * Aims to place the focus at the horizontal centre and at the middle of the view area above
	 * hudOffset, shifted by offsetX and offsetY. For example, focus x 500 and viewW 240 give a
	 * target scrollX of 380. Any lock value other than -1 on either axis freezes both axes.
	 */
	public static void updateCamera() {
		int baseX = focus.posX - viewW / 2;
		int baseY = focus.posY - (viewH - hudOffset) / 2;
		baseX += offsetX;
		baseY += offsetY;
		int dx = baseX - scrollX;
		int dy = baseY - scrollY;
		// Under scrollLock, an axis whose bound span is smaller than the view gets no movement.
		if (scrollLock) {
			if (boundRight - boundLeft < viewW) {
				dx = 0;
			}
			if (boundBottom - boundTop < viewH) {
				dy = 0;
			}
		}

		if (lockX == -1 && lockY == -1)
			clampScroll(dx, dy);
	}

	/**
	 * Same target as updateCamera but without the offsets, the scrollLock span checks or the lock
	 * test; the bound and map clamping still apply.
	 */
	public static void centerCamera() {
		int baseX = focus.posX - viewW / 2;
		int baseY = focus.posY - (viewH - hudOffset) / 2;
		int dx = baseX - scrollX;
		int dy = baseY - scrollY;
		clampScroll(dx, dy);
	}

	/**
	 * Advances one frame and returns the next screen id, or 0 to stay on the current one. Results
	 * 28 and 18 also set gameOver. Message flags are handled before the per-screen switch, and
	 * while flag 0 or flag 1 is set on any screen but 102, nothing else runs this frame.
	 */
	public static int update(int dt) {
		int result = 0;
		if ((GameCore.isPressedBit(1024) || GameCore.isBlocked(true)) && GameCore.cheatsEnabled)
			Navigation.nextCheatMode();

		if (menuFlags[2]) {
			updateCamera();
			if (pendingMsg > 0) {
				showMessage(pendingMsg);
				pendingMsg = 0;
			} else {
				GameCore.clearMenuState();
				showingMsg = false;
				msgId = 0;
			}

			menuFlags[2] = false;
		}

		if (GameCore.currentScreen != 102 && menuFlags[0]) {
			if (GameCore.keysPressed != 0 || GameCore.tickTimer(0, dt)) {
				result = nextMenu;
				if (result == 28 || result == 18)
					gameOver = true;

				message1 = null;

				menuFlags[0] = false;
				menuFlags[1] = false;
				menuFlags[2] = true;
			}
			return result;
		}
		if (GameCore.currentScreen != 102 && menuFlags[1]) {
			if (GameCore.isPressedBit(16777216)) {
				result = nextMenu;
				if (result == 28 || result == 18)
					gameOver = true;
				message1 = null;
				menuFlags[0] = false;
				menuFlags[1] = false;
				menuFlags[2] = true;
			}
			if (GameCore.isPressedBit(2097152)) {
				// Select during a confirm message renders screen 101 once and returns 29, just as
				// it does during play.
				enterState(101);
				GameCore.softkeyBarHeight = GameCore.softkeyImage.getHeight();
				result = 29;
				needsHud = true;
				GameCore.stopCurrentPlayer();
				menuFlags[0] = false;
				menuFlags[1] = false;
				menuFlags[2] = true;
			}
			return result;
		}

		switch (GameCore.currentScreen) {
		case 101: {
			boolean selectPressed = GameCore.isPressedBit(2097152);
			GameCore.isPressedBit(16777216);
			boolean pausePressed = GameCore.isPressedBit(4194304);

			// Level completion takes priority over every key this frame.
			if (levelDone) {
				result = 103;
				break;
			}
			if ((selectPressed || menuDirty) && !cutsceneMode && !paused) {
				enterState(101);
				GameCore.softkeyBarHeight = GameCore.softkeyImage.getHeight();
				result = 29;
				needsHud = true;
				GameCore.stopCurrentPlayer();
				break;
			}
			if (pausePressed && !paused && player != null && !player.dead) {
				enterState(101);
				needsHud = true;
				GameCore.stopCurrentPlayer();
				result = 44;
			} else {
				// While paused, object, projectile, enemy, camera and effect updates are skipped,
				// but triggers, scripts and non-unit animations below still run.
				if (!paused) {
					int objPoolSize = allObjs.length;
					for (int i = 1; i < objPoolSize; i++) {
						if (allObjs[i] != null) {
							int iType = allObjs[i].type;
							if (iType == 24)
								continue;
							// Types 17, 21 and 22 are updated even when off screen, type 12 keeps
							// whatever active flag it already has, and all other types are updated
							// only while on screen.
							if (iType != 12 && iType != 17 && iType != 21 && iType != 22) {
								if (!allObjs[i].isOnScreen()) {
									allObjs[i].active = false;
									continue;
								}
								allObjs[i].active = true;
							} else if (iType != 12) {
								allObjs[i].active = true;
							}
							if (allObjs[i].active && !allObjs[i].dead) {
								allObjs[i].update(dt);
							}
						}
					}

					int i = 0;
					while (i < projectiles.size()) {
						Chaser projectile = (Chaser) projectiles.elementAt(i);
						// Shots in state 2 are removed; the index is not advanced after a removal,
						// because the next element has shifted into that position.
						if (projectile.state == 2) {
							projectiles.removeElementAt(i);
							continue;
						}
						projectile.update(dt);
						i++;
					}

					int j = 0;
					while (j < enemies.size()) {
						BattleUnit enemy = (BattleUnit) enemies.elementAt(j);
						if (enemy != null && (!enemy.dead || enemy.state == 14)) {
							// Enemies reaching state 14 are removed from both objs and this list;
							// other dead enemies stay in the list but are not updated.
							if (enemy.state == 14) {
								removeObject(enemy);
								enemies.removeElementAt(j);
								continue;
							}
							j++;
							enemy.update(dt);
							continue;
						}
						j++;
					}
					updateCamera();
					updateEffectList(dt);
					// screen shake
					if (Navigation.targetSet) {
						Navigation.targetTick += dt;
						if (Navigation.targetY > 0) {
							Navigation.targetY -= dt;
						} else
							Navigation.targetSet = false;

						if (Navigation.targetTick > Navigation.targetX) {
							Navigation.targetTick = 0;
							Navigation.offsetY = Navigation.targetRadius;
						} else
							Navigation.offsetY = 0;
					} else
						Navigation.offsetY = 0;

					if (player != null && player.visible) {
						if (!player.dead)
							player.update(dt);
						else
							player.advance(dt);
					}
					updateSparks(dt);
				}

				checkTriggerAtPlayer();
				updateScripts(dt);
				result = 0;
			}

			// Non-unit objects of group 22 animate even off screen; the others animate only while
			// on screen.
			for (int i = 0; i < objCount; i++) {
				if (objs[i] != null && !objs[i].isBattleUnit) {
					if (objs[i].group == 22)
						objs[i].advance(dt);
					else if (objs[i].isOnScreen()) {
						objs[i].advance(dt);
					}
				}
			}
			break;
		}
		case 102:
			player.advance(dt);
			if (GameCore.isPressedBit(2097152)) {
				gameOver = true;
				message1 = null;
				menuFlags[0] = false;
				menuFlags[1] = false;
				menuFlags[2] = true;
				GameCore.softkeyBarHeight = GameCore.softkeyImage.getHeight();
				result = 18;
				break;
			}
			// Confirm unloads the level, runs one loader stage, redraws the level-start screen
			// through handleMenu(100) and returns 27.
			if (GameCore.isPressedBit(16777216)) {
				unloadLevel();
				message1 = null;
				menuFlags[0] = false;
				menuFlags[1] = false;
				menuFlags[2] = true;
				advanceStep(level);
				handleMenu(100);
				GameCore.showLevelInfo(level);
				result = 27;
			}
			break;
		case 103:
			if (!GameCore.isPressedBit(16777216) && !GameCore.isPressedBit(4194304))
				break;

			// Completing level 8 goes to the ending screen 105 instead of the stats screen.
			if (level == 8) {
				exitRequested = true;
				result = 105;
				break;
			}
			enterState(103);
			GameCore.clearHeldBit(16777216);
			timerA = 0;
			result = 44;
			break;
		case 105:
			if (!GameCore.isPressedBit(16777216) && !GameCore.isPressedBit(4194304))
				break;
			gameOver = true;
			result = 18;
			break;
		default:
			break;
		}
		return result;
	}

	// renders the given screen once while keeping the current screen id
	private static void enterState(int state) {
		// pushScreen runs with the temporary id and the previous id is restored afterwards, so the
		// next update still handles the current screen.
		int previous = GameCore.currentScreen;
		GameCore.currentScreen = state;
		GameCore.pushScreen();
		GameCore.currentScreen = previous;
	}

	/**
	 * Draws base and overlay tiles under a pixel rectangle given in screen coordinates. It covers
	 * (width / 32) + 2 tiles per axis, so partly visible tiles at both edges are included. For
	 * example, scrollX 50, x1 0 and x2 240 give columns 1 to 9.
	 */
	public static void drawTileRegion(Graphics g, int x1, int y1, int x2, int y2) {
		// The clip is set only in top-down mode, where each lit region is drawn separately.
		if (topDown)
			g.setClip(x1, y1, x2 - x1, y2 - y1);
		int c = (scrollX + x1) / 32;
		int r = (scrollY + y1) / 32;
		for (int cz = c; cz < c + (x2 - x1) / 32 + 2; cz++)
			for (int rz = r; rz < r + (y2 - y1) / 32 + 2; rz++) {
				if (cz < mapCols && rz < mapRows && cz >= 0 && rz >= 0) {
					int i = rz;
					// For any column that passes the bounds check, base ends up equal to cz.
					int base = cz - mapSize[1];
					if (base < 0)
						base += mapSize[1];
					if (tileIds[i][base] >= 0)
						tileSets[(tileIds[i][base] + 256) % 256].drawTile(g,
								-scrollX + 32 * cz, -scrollY + 32 * rz + Navigation.offsetY, tileFlips[i][base]);
					if (hasOverlay && overlayIds[i][base] >= 0)
						tileSets[(overlayIds[i][base] + 256) % 256].drawTile(g,
								-scrollX + 32 * cz, -scrollY + 32 * rz + Navigation.offsetY,
								overlayFlips[i][base]);
				}
			}
	}

	/**
	 * Draws static objects, then the objs list ordered by Navigation.sortByDepth, then the
	 * projectiles, all shifted by the scroll position. In top-down mode it depends on lightRects
	 * and visibleCount having been filled by paint earlier in the same frame.
	 */
	public static void drawObjects(Graphics g) {
		g.setClip(0, 0, viewW, viewH);
		for (int i = 0; i < staticCount; i++) {
			staticObjs[i].paintIfVisible(g, -scrollX, -scrollY);
		}

		for (int idx = 0; idx < objCount; idx++) {
			drawOrder[idx] = idx;
		}
		Navigation.sortByDepth(drawOrder, 0, objCount - 1, true);

		for (int i = 0; i < objCount; i++) {
			int index = drawOrder[i];
			boolean draw = false;
			if (index < objs.length && objs[index] != null) {
				if (topDown) {
					// only objects inside a lit area are drawn
					for (int j = 0; j < visibleCount; j++) {
						if (Navigation.pointInRectAt(
								objs[index].posX - scrollX,
								objs[index].posY - scrollY,
								lightRects,
								j * 4))
							draw = true;
					}
				} else
					draw = true;

				// While any script is running or queued, inactive objects are drawn too.
				if (!activeScripts.isEmpty() || !queuedScripts.isEmpty() || objs[index].active) {
					if (objs[index].isBattleUnit) {
						BattleUnit so = (BattleUnit) objs[index];
						// Units of type 18 or 0 are drawn even outside a lit area, but only when
						// strictly on screen.
						if ((draw || so.type == 18 || so.type == 0) && so.isStrictlyOnScreen())
							so.paint(g, -scrollX, -scrollY);
					} else if (draw)
						objs[index].paintIfVisible(g, -scrollX, -scrollY);
				}
			}
		}

		for (int i = 0; i < projectiles.size(); i++) {
			((Chaser) projectiles.elementAt(i)).paint(g, -scrollX, -scrollY);
		}
	}

	/**
	 * Draws the continue screen (102), the ending screen (105) or the level. For the level it
	 * draws tiles and objects, then flash effects, then sparks, ripple, fade, skill slots, HUD and
	 * boss bar in that order.
	 */
	public static void paint(Graphics g) {
		if (GameCore.currentScreen == 102) {
			GameCore.fillScreen(g, 0);
			if (player != null)
				player.draw(g);
			if (message1 != null && message2 != null) {
				GameCore.fontSmall.drawString(g, message1, GameCore.screenWidth / 2,
						GameCore.screenHeight * 1 / 5, 17);
				GameCore.fontMedium.drawString(g, message2, GameCore.screenWidth / 2,
						GameCore.screenHeight * 4 / 5, 17);
			}
		} else if (GameCore.currentScreen == 105) {
			GameCore.fillScreen(g, 0);
			GameCore.drawTitleText(g, GameCore.getString(570360544));
		} else {
			if (topDown) {
				// only the areas around light sources are drawn
				GameCore.fillScreen(g, 0);
				fxSprite.visible = true;
				int visible = 0;
				for (int i = 0; i < lightIds.length; i++) {
					if (lightIds[i] != -1) {
						// Only six lit regions fit into lightRects; setting i to the array length
						// ends the loop once six are used.
						if (visible < 6) {
							Navigation.layoutSprite(lightBox, fxSprite, 0, allObjs[lightIds[i]].posX,
									allObjs[lightIds[i]].posY);
							// intersectRects stores the visible part of the light box into
							// lightRects at slot visible, and only lights that overlap the view
							// are drawn.
							if (Navigation.intersectRects(lightBox, viewRect, lightRects, 4 * visible)) {
								drawTileRegion(g,
										lightBox[0],
										lightBox[1],
										lightBox[2],
										lightBox[3]);
								fxSprite.setPosition(allObjs[lightIds[i]].posX, allObjs[lightIds[i]].posY);
								fxSprite.paintIfVisible(g, -scrollX, -scrollY);
								visible++;
							}
						} else {
							i = lightIds.length;
						}
					}
				}
				visibleCount = visible;
				if (fxSprite.isFinished())
					fxSprite.selectLoopingSequence(0, false);
				// The light animation advances by a fixed 60 per frame rather than by the frame
				// time.
				fxSprite.advance(60);
				drawObjects(g);
			} else {
				drawTileRegion(g, 0, 0, viewW, viewH);
				drawObjects(g);
				if (focusEnemy != null && focusEnemy.type == 10) {
					if (focusEnemy.state == 17 && focusEnemy.stateTimer < 1000) {
						if (!Navigation.targetSet && Navigation.offsetY == 0)
							Navigation.setTarget(30, 30, 1);
					} else if (focusEnemy.state == 7) {
						if (!Navigation.targetSet && Navigation.offsetY == 0 && focusEnemy.stateTimer > 100)
							Navigation.setTarget(30, 30, 2);
						// blendColor from 0 to 255 ramps the blue channel, which is shifted into
						// the alpha byte of a white fill. For example, flashCurrent 10 of 20 gives
						// alpha 127.
						int a = blendColor(0, 255, flashCurrent, flashDuration);
						if (flashCurrent < flashDuration)
							flashCurrent++;
						fillRectAlpha(g, (a << 24) + 16777215, 0, 0, GameCore.screenWidth, GameCore.screenHeight);

						ParticleSystem.updateAll();
						g.setColor(-1);
						// The frame number modulo 4 picks the burst size and dot radius: 1 gives 5
						// particles and radius 4, 2 gives 10 and 2, 3 gives 2 and 1, and 0 gives 4
						// and 3. The emit point moves diagonally across the screen as flashCurrent
						// grows.
						if (flashCurrent % 4 == 1) {
							for (int i = 0; i < 5; i++)
								ParticleSystem.emit(flashCurrent * GameCore.screenWidth / flashDuration, flashCurrent * GameCore.screenHeight / flashDuration, 2, 4);
							int r = 4;
							g.fillArc(focusEnemy.posX - scrollX - r, focusEnemy.posY - scrollY - r + Navigation.offsetY, 2 * r + 1, 2 * r + 1, 0, 360);
						} else if (flashCurrent % 4 == 2) {
							for (int i = 0; i < 10; i++)
								ParticleSystem.emit(flashCurrent * GameCore.screenWidth / flashDuration, flashCurrent * GameCore.screenHeight / flashDuration, 2, 4);
							int r = 2;
							g.fillArc(focusEnemy.posX - scrollX - r, focusEnemy.posY - scrollY - r + Navigation.offsetY, 2 * r + 1, 2 * r + 1, 0, 360);
						} else if (flashCurrent % 4 == 3) {
							for (int i = 0; i < 2; i++)
								ParticleSystem.emit(flashCurrent * GameCore.screenWidth / flashDuration, flashCurrent * GameCore.screenHeight / flashDuration, 2, 4);
							int r = 1;
							g.fillArc(focusEnemy.posX - scrollX - r, focusEnemy.posY - scrollY - r + Navigation.offsetY, 2 * r + 1, 2 * r + 1, 0, 360);
						} else {
							for (int i = 0; i < 4; i++)
								ParticleSystem.emit(flashCurrent * GameCore.screenWidth / flashDuration, flashCurrent * GameCore.screenHeight / flashDuration, 2, 4);
							int r = 3;
							g.fillArc(focusEnemy.posX - scrollX - r, focusEnemy.posY - scrollY - r + Navigation.offsetY, 2 * r + 1, 2 * r + 1, 0, 360);
						}
						ParticleSystem.renderAll(g, focusEnemy.posX - scrollX, focusEnemy.posY - scrollY + Navigation.offsetY);
						// Adds full white frames when flashCurrent is 1, 6 or 11.
						if (flashCurrent % 5 == 1 && flashCurrent < 15)
							g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					}
				}
				// Same shake and flash sequence as the state 7 boss branch above, but centred on
				// the player's grab point.
				if (player.state == 31) {
					if (!Navigation.targetSet && Navigation.offsetY == 0)
						Navigation.setTarget(30, 30, 1);
				} else if (player.state == 32) {
					if (!Navigation.targetSet && Navigation.offsetY == 0 && player.stateTimer > 100)
						Navigation.setTarget(30, 30, 2);
					int a = blendColor(0, 255, flashCurrent, flashDuration);
					if (flashCurrent < flashDuration)
						flashCurrent++;
					fillRectAlpha(g, (a << 24) + 16777215, 0, 0, GameCore.screenWidth, GameCore.screenHeight);

					ParticleSystem.updateAll();
					g.setColor(-1);
					if (flashCurrent % 4 == 1) {
						for (int i = 0; i < 5; i++)
							ParticleSystem.emit(flashCurrent * GameCore.screenWidth / flashDuration, flashCurrent * GameCore.screenHeight / flashDuration, 2, 4);
						int r = 4;
						g.fillArc(player.grabX - scrollX - r, player.grabY - scrollY - r + Navigation.offsetY, 2 * r + 1, 2 * r + 1, 0, 360);
					} else if (flashCurrent % 4 == 2) {
						for (int i = 0; i < 10; i++)
							ParticleSystem.emit(flashCurrent * GameCore.screenWidth / flashDuration, flashCurrent * GameCore.screenHeight / flashDuration, 2, 4);
						int r = 2;
						g.fillArc(player.grabX - scrollX - r, player.grabY - scrollY - r + Navigation.offsetY, 2 * r + 1, 2 * r + 1, 0, 360);
					} else if (flashCurrent % 4 == 3) {
						for (int i = 0; i < 2; i++)
							ParticleSystem.emit(flashCurrent * GameCore.screenWidth / flashDuration, flashCurrent * GameCore.screenHeight / flashDuration, 2, 4);
						int r = 1;
						g.fillArc(player.grabX - scrollX - r, player.grabY - scrollY - r + Navigation.offsetY, 2 * r + 1, 2 * r + 1, 0, 360);
					} else {
						for (int i = 0; i < 4; i++)
							ParticleSystem.emit(flashCurrent * GameCore.screenWidth / flashDuration, flashCurrent * GameCore.screenHeight / flashDuration, 2, 4);
						int r = 3;
						g.fillArc(player.grabX - scrollX - r, player.grabY - scrollY - r + Navigation.offsetY, 2 * r + 1, 2 * r + 1, 0, 360);
					}
					ParticleSystem.renderAll(g, player.grabX - scrollX, player.grabY - scrollY + Navigation.offsetY);
					if (flashCurrent % 5 == 1 && flashCurrent < 15)
						g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
				}
			}

			drawSparks(g);
			if (rippling)
				drawRipple(g);
			if (showFade)
				drawVignette(g);
			drawSlots(g);
			// drawHud sets needsHud back to true while a player exists, so the HUD is drawn every
			// frame; without a player it is drawn once until needsHud is set again.
			if (needsHud) {
				needsHud = false;
				drawHud(g);
			}
			drawBossBar(g);
		}
	}

	/**
	 * Draws the HP bar (63 px at 34,12) and the stamina bar (58 px at 34,17) by drawing the full
	 * bar image and then blacking out the missing fraction. For example, hp 50 of 100 blacks out
	 * 32 px starting at x 65. The coin count is drawn at 68,27.
	 */
	public static void drawHud(Graphics g) {
		GameCore.resetClip(g);
		hudTop.drawAt(g, 0, 0);
		g.setColor(16777215);
		if (player != null) {
			g.setColor(16711680);
			// A non-zero lastHp is shown in place of hp and moves 10 toward it each frame. Once it
			// passes hp it is set to 0, which switches the display back to the real value; 0
			// therefore means no animation is running.
			if (player.lastHp != 0) {
				g.setColor(0);
				if (player.lastHp > 0) {
					hpBar.drawAt(g, 34, 12);
					g.fillRect(34 + player.lastHp * 63 / player.maxHp, 12,
							63 - player.lastHp * 63 / player.maxHp, 4);
				} else {
					g.fillRect(34, 12, 63, 4);
				}

				// the displayed value steps toward the real one
				if (player.lastHp > player.hp) {
					player.lastHp -= 10;
					if (player.lastHp < player.hp) {
						player.lastHp = 0;
					}
				} else {
					player.lastHp += 10;
					if (player.lastHp > player.hp) {
						player.lastHp = 0;
					}
				}
			} else {
				g.setColor(0);
				if (player.hp > 0) {
					hpBar.drawAt(g, 34, 12);
					g.fillRect(34 + player.hp * 63 / player.maxHp, 12,
							63 - player.hp * 63 / player.maxHp, 4);
				} else {
					g.fillRect(34, 12, 63, 4);
				}
			}

			GameCore.fontMedium.drawString(g, Integer.toString(player.coins), 68, 27);

			g.setColor(16711680);
			g.setColor(16711680);
			// Works the same way as the HP animation, with steps of 6 toward stamina2.
			if (player.lastStamina != 0) {
				g.setColor(0);

				if (player.lastStamina > 0) {
					staminaBar.drawAt(g, 34, 17);
					g.fillRect(34 + player.lastStamina * 58 / player.maxStamina, 17,
							58 - player.lastStamina * 58 / player.maxStamina, 4);
				} else {
					g.fillRect(34, 17, 58, 3);
				}

				if (player.lastStamina > player.stamina2) {
					player.lastStamina -= 6;
					if (player.lastStamina < player.stamina2) {
						player.lastStamina = 0;
					}
				} else {
					player.lastStamina += 6;
					if (player.lastStamina > player.stamina2) {
						player.lastStamina = 0;
					}
				}
			} else {
				g.setColor(0);

				if (player.stamina2 > 0) {
					staminaBar.drawAt(g, 34, 17);
					g.fillRect(34 + player.stamina2 * 58 / player.maxStamina, 17,
							58 - player.stamina2 * 58 / player.maxStamina, 4);
				} else {
					g.fillRect(34, 17, 58, 3);
				}
			}

			needsHud = true;
		}

		if (showLetterbox)
			drawLetterbox(g);
	}

	/**
	 * Shown only for a focused enemy of type 10 or 25 that is alive and not in state -1, centred
	 * just above the slot row. The fill is clipped to hp * barW / maxHp pixels; for example, barW
	 * 100 with hp 30 of 120 shows 25 px.
	 */
	public static void drawBossBar(Graphics g) {
		if (focusEnemy != null
				&& (focusEnemy.type == 10 || focusEnemy.type == 25)
				&& focusEnemy.hp > 0
				&& focusEnemy.state != -1) {
			int startbx = (GameCore.screenWidth - barW) / 2;
			int startby = slotY - barH - 5;
			barFrame.drawAt(g, startbx, startby);
			barFill.drawSubRegion(g, 0, 0, focusEnemy.hp * barW / focusEnemy.maxHp, barH, 0, startbx, startby, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws each skill slot icon, a cooldown pie over skills the player cannot use yet, and a ring
	 * around the selected skill.
	 */
	public static void drawSlots(Graphics g) {
		for (int i = 0; i < slotCount; i++) {
			int slotX = slotStartX + (slotW + 2) * i;
			int slotIcon;
			// The first three slots have three icon levels each, picked by the inventory level (1
			// to 3); the fourth slot uses icon 9.
			if (i < 3)
				slotIcon = 3 * i + inventory.getLevel((byte) slotIds[i]) - 1;
			else
				slotIcon = 3 * i;
			slotIcons[slotIcon].drawAt(g, slotX, slotY);
			if (!player.canUseSkill(slotIds[i])) {
				int ringX = slotX + 2;
				int ringY = slotY + 2;
				cooldownRing.drawAt(g, ringX, ringY);
				// The sector always ends at 90 degrees (12 o'clock), since start plus arc equals
				// -270, and it shrinks clockwise as the cooldown runs down. For example, 500 of
				// 1000 gives an arc of -180 starting at -90.
				int endAngle = -player.getCooldown(slotIds[i]) * 360 / player.getCooldownTime(slotIds[i]);
				int startAngle = -endAngle - 270;
				int diameter = slotW - 4;
				// enlarged by about sqrt(2) so the arc covers the square's corners
				int scaledDiameter = diameter * 1414 / 1000;
				int arcX = ringX - (scaledDiameter - diameter) / 2;
				int arcY = ringY - (scaledDiameter - diameter) / 2;
				GameCore.pushClip(g);
				g.setClip(ringX, ringY, diameter, diameter);
				g.setColor(0);
				g.fillArc(arcX, arcY, scaledDiameter, scaledDiameter, startAngle, endAngle);
				GameCore.popClip(g);
				cooldownOverlay.drawAt(g, slotX, slotY);
			}
			if (slotIds[i] == player.variant2) {
				int offset = 1;
				selectRing.drawAt(g, slotX - offset, slotY - offset);
			}
		}
	}

	public static void drawBarFrame(Graphics g, int col, int row, int width, int height) {
		barFrame.drawRegionWithTransform(g, col, row, width, height);
	}

	public static void drawBarFill(Graphics g, int lx, int ty, int rx, int by, int polyW, int trans, int anchor,
			int polyOffset) {
		barFill.drawSubRegion(g, lx, ty, rx, by, polyW, trans, anchor, polyOffset);
	}

	/**
	 * Moves scrollY one pixel at a time, up to scrollSpeed pixels per call, and returns true once
	 * it reaches dest. For example, speed 4 from 10 to 7 stops after three steps and returns true;
	 * a call that ends short returns false.
	 */
	public static boolean approachY(int dest) {
		if (scrollY == dest) {
			return true;
		}
		if (scrollY > dest) {
			for (int i = 0; i < scrollSpeed; i++) {
				scrollY--;
				if (scrollY <= dest)
					return true;
			}
		} else if (scrollY < dest) {
			for (int i = 0; i < scrollSpeed; i++) {
				scrollY++;
				if (scrollY >= dest)
					return true;
			}
		}
		return false;
	}

	/**
	 * Horizontal counterpart of approachY.
	 */
	public static boolean approachX(int dest) {
		if (scrollX == dest) {
			return true;
		}
		if (scrollX > dest) {
			for (int i = 0; i < scrollSpeed; i++) {
				scrollX--;
				if (scrollX <= dest)
					return true;
			}
		} else if (scrollX < dest) {
			for (int i = 0; i < scrollSpeed; i++) {
				scrollX++;
				if (scrollX >= dest)
					return true;
			}
		}
		return false;
	}

	/**
	 * Reads collision[y][x] in half-tile (16 px) units.
	 */
	public static int getTileFlag(int x, int y) {
		return collision[y][x];
	}

	public static boolean isPassable(boolean tileCoords, int x, int y, int radius) {
		return isPassableStrict(tileCoords, x, y, radius, false);
	}

	/**
	 * With radius 32, the coordinates are whole tiles and the four half cells of that tile are
	 * checked. With radius 16, they are half cells. Flag 1 always blocks, flag 0 blocks unless
	 * allowStairs is set, and any other value passes. Any other radius returns true without
	 * checking. Pixel coordinates are converted by truncating division, so values from -31 to -1
	 * map to tile 0.
	 */
	public static boolean isPassableStrict(boolean tileCoords, int x, int y, int radius,
			boolean allowStairs) {
		if (radius == 32) {
			if (tileCoords == false) {
				return isPassableStrict(true, x / 32, y / 32, 32, allowStairs);
			} else if (x < 0 || x >= mapCols || y < 0 || y >= mapRows)
				return false;
			else {
				int z, k, v;
				for (k = 0; k < 2; k++)
					for (v = 0; v < 2; v++) {
						// Tile (x, y) covers half cells 2x to 2x+1 and 2y to 2y+1; for example,
						// tile (3, 1) checks cells (6..7, 2..3).
						z = getTileFlag(x * 2 + k, y * 2 + v);
						if (z == 1)
							return false;
						else if (z == 0 && !allowStairs)
							return false;
					}
			}
		} else if (radius == 16) {
			if (tileCoords == false) {
				return isPassableStrict(true, x / 16, y / 16, 16, allowStairs);
			} else if (x < 0 || x >= mapCols * 2 || y < 0 || y >= mapRows * 2)
				return false;
			else {
				int z = getTileFlag(x, y);
				if (z == 1)
					return false;
				else if (z == 0 && !allowStairs)
					return false;
			}
		}
		return true;
	}

	/**
	 * True only if the half-cell flag equals the given value exactly; cells outside the map return
	 * false.
	 */
	public static boolean hasTileType(boolean tileCoords, int x, int y, int flag) {
		if (tileCoords == false) {
			return hasTileType(true, x / 16, y / 16, flag);
		} else if (x < 0 || x >= mapCols * 2 || y < 0 || y >= mapRows * 2)
			return false;
		else {
			if (getTileFlag(x, y) == flag)
				return true;
			else
				return false;
		}
	}

	public static boolean isWater(int col, int row) {
		// Matches flags whose upper nibble is 3, that is values 48 to 63.
		return getTileFlag(col, row) >> 4 == 3;
	}

	/**
	 * Returns the half-cell row; the x argument is not used.
	 */
	public static int toTileY(int posX, int posY) {
		return posY / 16;
	}

	/**
	 * Returns the half-cell column; the y argument is not used.
	 */
	public static int toTileX(int posX, int posY) {
		return posX / 16;
	}

	/**
	 * Bounds are inclusive on all four sides. This runs every frame while the player is inside,
	 * and startScript ignores triggers that are not in state 0.
	 */
	public static void checkTriggers(int playerX, int playerY) {
		for (int i = 0; i < triggerCount; i++) {
			if (playerX >= triggerX[i]
					&& playerX <= triggerX[i] + triggerW[i]
					&& playerY >= triggerY[i]
					&& playerY <= triggerY[i] + triggerH[i])
				startScript(triggerIds[i], i);
		}
	}

	/**
	 * Removes only the first match, shifting later entries left so the draw order stays the same,
	 * and reduces objCount by one. Units not found in objs are left as they are.
	 */
	public static void removeObject(BattleUnit unit) {
		if (unit == null)
			return;
		for (int i = 0; i < objCount; i++) {
			if (unit == objs[i]) {
				objs[i] = null;
				if (i < objs.length - 1) {
					for (; i < objCount - 1; i++) {
						objs[i] = objs[i + 1];
					}
				}
				objCount--;
				break;
			}
		}
	}

	/**
	 * Setting flag 1 makes update wait for the confirm or select bit before anything else runs.
	 */
	public static void showMessage(int id) {
		showingMsg = true;
		msgId = id;
		GameCore.layoutMessage(GameCore.getString(id), null, GameCore.fontSmall);
		menuFlags[1] = true;
	}

	/**
	 * Does nothing in cheat mode 3. Otherwise it parks the player at the screen centre in state 9,
	 * resets the scroll position and locks it, then empties every script and unit list.
	 */
	public static void startCutscene() {
		if (Navigation.getCheatMode() == 3)
			return;
		if (player != null) {
			player.state = 9;
			cutsceneMode = true;
			scrollX = 0;
			scrollY = 0;
			player.setPosition(GameCore.screenWidth >> 1, GameCore.screenHeight >> 1);
			offsetX = 0;
			offsetY = 0;
			scrollLock = true;
			player.visible = true;
		}
		clearLoadLists();
	}

	public static void initSpawnPool() {
		spawnPool = new Vector();
	}

	public static void initProjectiles() {
		projectiles = new Vector();
	}

	public static void initParticles() {
		effectPool = new Vector();
	}

	public static void initEnemies() {
		enemies = new Vector();
	}

	public static void addParticle(BattleUnit particle) {
		effectPool.addElement(particle);
	}

	public static void clearSpawnPool() {
		spawnPool.removeAllElements();
		spawnPool = null;
	}

	public static void clearProjectiles() {
		projectiles.removeAllElements();
		projectiles = null;
	}

	public static void clearParticles() {
		effectPool.removeAllElements();
		effectPool = null;
	}

	/**
	 * Claims the first inactive pooled shot and aims it along the owner's aimAngle; if all shots
	 * are busy, nothing happens. The owner's type sets the sprite sequence, speed, damage scale
	 * and extra behaviour.
	 */
	public static void spawnFromPool(BattleUnit owner, BattleUnit trg) {
		for (int i = 0; i < spawnPool.size(); i++) {
			BattleUnit proj = (BattleUnit) spawnPool.elementAt(i);
			if (!proj.active) {
				proj.setPosition(owner.posX + owner.attackBoxX, owner.posY + owner.attackBoxY);

				proj.targetX = owner.fixedX;
				proj.targetY = owner.fixedY;
				proj.guardRadius = 102400;
				proj.owner = owner;
				proj.homeTarget = trg;
				proj.bufferB = new int[1];
				proj.bufferB[0] = 0;
				proj.shotSequence = new int[1];
				proj.extraState = new int[1];
				proj.extraState[0] = 0;
				int flipped = 0;
				proj.minDamage = owner.minDamage;
				proj.maxDamage = owner.maxDamage;
				proj.moveSpeed = 2133;
				proj.wanderSpeed = 2133;
				proj.stateTimer = 65535;
				proj.phase = 0;

				if (owner.type == 5) {
					proj.shotSequence[0] = 1;
					proj.damageScale = 5;
				} else if (owner.type == 4) {
					int dirIndex = Navigation.angleToSector(owner.aimAngle);
					playMusic(184550164, false);
					int seqToInit;
					// the 24 directions are mirrored around the vertical axis
					if (dirIndex < 12) {
						seqToInit = 12 - dirIndex + 5;
						flipped = 2;
					} else
						seqToInit = dirIndex - 12 + 5;
					proj.shotSequence[0] = seqToInit;
					proj.damageScale = 7;
				} else if (owner.type == 10) {
					int dirIndex = Navigation.angleToSector(owner.aimAngle);
					proj.minDamage = 30;
					proj.maxDamage = 50;
					int seqToInit;
					if (dirIndex < 12) {
						seqToInit = 12 - dirIndex + 18;
						flipped = 2;
					} else
						seqToInit = dirIndex - 12 + 18;
					proj.shotSequence[0] = seqToInit;
					proj.damageScale = 8;
				} else if (owner.type == 9) {
					Navigation.angleToSector(owner.aimAngle);
					proj.shotSequence[0] = 31;
					proj.wanderSpeed = 1333;
					proj.moveSpeed = 1333;
					proj.phase = 2;
					proj.behaviorFlags = 1;
					proj.extraState[0] = 1;
					proj.stateTimer = 3000;
					proj.damageScale = 2;
				} else
					proj.shotSequence[0] = 0;

				proj.state = 0;
				proj.active = true;
				proj.isBattleUnit = true;
				proj.visible = true;
				proj.playSequenceAt(proj.shotSequence[0], true, true, flipped);
				// sinFixed and cosFixed results are multiplied by the speed and scaled down by 8
				// bits.
				proj.velY = proj.wanderSpeed * GameCore.sinFixed(owner.aimAngle) >> 8;
				proj.velX = proj.wanderSpeed * GameCore.cosFixed(owner.aimAngle) >> 8;
				proj.setState(2);
				return;
			}
		}
	}

	/**
	 * A black overlay whose alpha falls as fadeTick drops: fadeTick equal to fadeLength gives 255,
	 * and 0 gives 0. For example, length 20 with tick 5 gives 255 - 191 = 64.
	 */
	public static void drawVignette(Graphics g) {
		fillRectAlpha(g, blendColor(255, 0, fadeLength - fadeTick, fadeLength) << 24, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
	}

	// draws one row of ARGB pixels repeated over the rectangle (scanlength 0)
	public static void fillRectAlpha(Graphics g, int col, int x, int y, int w, int h) {
		if (rowBuffer == null)
			rowBuffer = new int[w];
		if (rowBuffer.length < w)
			rowBuffer = new int[w];
		for (int i = 0; i < w; i++)
			rowBuffer[i] = col;
		// With a scan length of 0, drawRGB reuses the same row for every line, so only w pixels
		// are filled.
		g.drawRGB(rowBuffer, 0, 0, x, y, w, h, true);
	}

	/**
	 * Interpolates each RGB channel linearly, truncating the division; part at or beyond either
	 * end returns the end colour unchanged, and the top byte of the interpolated result is 0. For
	 * example, 0 to 255 at 10 of 20 gives 127.
	 */
	public static int blendColor(int color1, int color2, int part, int whole) {
		if (part <= 0)
			return color1;
		if (part >= whole)
			return color2;
		int r1 = (color1 >> 16) & 255;
		int g1 = (color1 >> 8) & 255;
		int b1 = color1 & 255;
		int red = (((color2 >> 16) & 255) - r1) * part / whole + r1;
		int grn = (((color2 >> 8) & 255) - g1) * part / whole + g1;
		int blu = ((color2 & 255) - b1) * part / whole + b1;
		return red << 16 | grn << 8 | blu;
	}

	/**
	 * Adds a Chaser to projectiles that starts at (x, y), moves in a random direction at a third
	 * of its maximum speed and carries the reward; amounts of 0 or less create nothing.
	 */
	public static void spawnFloater(BattleUnit owner, BattleUnit target, int amount, int rewardType, int trailLength, int x, int y) {
		if (amount <= 0)
			return;

		Chaser ch = new Chaser(4, 0, 0);
		projectiles.addElement(ch);
		ch.setPosition(x, y);
		ch.heading = GameCore.randomRange(0, 360);
		ch.maxSpeed = 2133;
		ch.maxSpeed = 2133;
		ch.velY = ch.maxSpeed / 3 * GameCore.sinFixed(ch.heading) >> 8;
		ch.velX = ch.maxSpeed / 3 * GameCore.cosFixed(ch.heading) >> 8;
		ch.delayTicks = 200;

		ch.owner = owner;
		ch.target = target;
		ch.state = 0;
		ch.active = true;
		ch.isBattleUnit = false;
		ch.visible = true;

		ch.rewardType = rewardType;
		ch.rewardAmount = amount;
		ch.trailLength = trailLength;
	}

	/**
	 * The coins value is bucketed in steps of 50 and the stamina and hp values in steps of 2 to
	 * give trail lengths from 0 to 4; for example, 120 coins give trail 2. The coins value uses
	 * reward type 0, stamina 2 and hp 1.
	 */
	public static void spawnHitFloaters(BattleUnit owner, BattleUnit target, int coins, int hp, int stamina, int x, int y) {
		int trailLength;
		if (coins <= 0x32)
			trailLength = 0;
		else if (coins <= 0x64)
			trailLength = 1;
		else if (coins <= 0x96)
			trailLength = 2;
		else if (coins <= 0xC8)
			trailLength = 3;
		else
			trailLength = 4;
		spawnFloater(owner, target, coins, 0, trailLength, x, y);
		if (stamina <= 0x2)
			trailLength = 0;
		else if (stamina <= 0x4)
			trailLength = 1;
		else if (stamina <= 0x6)
			trailLength = 2;
		else if (stamina <= 0x8)
			trailLength = 3;
		else
			trailLength = 4;
		spawnFloater(owner, target, stamina, 2, trailLength, x, y);
		if (hp <= 0x2)
			trailLength = 0;
		else if (hp <= 0x4)
			trailLength = 1;
		else if (hp <= 0x6)
			trailLength = 2;
		else if (hp <= 0x8)
			trailLength = 3;
		else
			trailLength = 4;
		spawnFloater(owner, target, hp, 1, trailLength, x, y);
	}

	/**
	 * Reads the same layout saveProgress writes; byte 0 is not read here. Without the extra block,
	 * coins are at bytes 1 to 4 and the six items at 9 to 26. With it, coins move to 5 to 8, items
	 * to 27 to 44, and position, enemy count, top-down flag, per-unit states and trigger states
	 * follow from byte 45. A missing record leaves everything unchanged.
	 */
	public static void loadProgress() {
		byte[] data = GameCore.loadRecord(1, 1);
		if (data != null) {
			int pos = 1;
			if (saveHasExtra)
				pos += 4;
			player.coins = GameCore.readInt(data, pos);
			pos += 4;
			if (pos == 5)
				pos = 9;
			if (saveHasExtra)
				pos += 18;
			for (byte b = 0; b < 6; b++) {
				inventory.setLevel(b, data[pos++]);
				inventory.setValue(b, GameCore.readShort(data, pos));
				pos += 2;
			}
			if (pos == 27)
				pos = 45;
			if (saveHasExtra) {
				player.posX = GameCore.readInt(data, pos);
				pos += 4;
				player.posY = GameCore.readInt(data, pos);
				pos += 4;
				enemyCount = GameCore.readShort(data, pos);
				pos += 2;
				topDown = data[pos++] == 1;
				for (int i = 1; i < allObjs.length; i++) {
					// Code 1 puts the unit in state 14; code 2 also marks it dead first.
					if (data[pos] == 1) {
						allObjs[i].setState(14);
					} else if (data[pos] == 2) {
						allObjs[i].dead = true;
						allObjs[i].setState(14);
					}
					pos++;
				}
				for (int i = 0; i < triggerCount; i++) {
					triggerDone[i] = data[pos++];
				}
			}
		}
	}

	/**
	 * Writes the level to byte 0, then the coins and six item entries of level plus a 16-bit
	 * value; with saveHasExtra it also writes the position, enemy count, top-down flag, one byte
	 * per allObjs unit and one per trigger. A new 512-byte record starts with every item level at
	 * 1.
	 */
	public static void saveProgress() {
		if (!GameCore.recordExists(0))
			GameCore.createRecordStore();
		byte[] data = GameCore.loadRecord(1, 1);
		if (data == null) {
			data = new byte[512];
			for (int i = 0; i < 512; i++)
				data[i] = 0;
			for (int i = 0; i < 6; i++)
				data[9 + i * 3] = 1;
		}
		int pos = 0;
		data[pos++] = (byte) level;
		if (saveHasExtra)
			pos += 4;
		GameCore.writeInt(data, pos, player.coins);
		pos += 4;
		// These jumps happen only when saveHasExtra is false, which keeps coins at 1 and items at
		// 9.
		if (pos == 5)
			pos = 9;
		if (saveHasExtra)
			pos += 18;
		for (byte b = 0; b < 6; b++) {
			data[pos++] = inventory.getLevel(b);
			data[pos++] = (byte) (inventory.getValue(b) >> 8 & 0xff);
			data[pos++] = (byte) (inventory.getValue(b) & 0xff);
		}
		if (pos == 27)
			pos = 45;
		if (saveHasExtra) {
			GameCore.writeInt(data, pos, player.posX);
			pos += 4;
			GameCore.writeInt(data, pos, player.posY);
			pos += 4;
			data[pos++] = (byte) (enemyCount >> 8 & 0xff);
			data[pos++] = (byte) (enemyCount & 0xff);
			data[pos++] = topDown ? (byte) 1 : (byte) 0;
			for (int i = 1; i < allObjs.length; i++) {
				if (allObjs[i] != null) {
					if (allObjs[i].group == 8 && allObjs[i].state == 13) {
						data[pos++] = 2;
					} else if (allObjs[i].dead && allObjs[i].state == 14 || allObjs[i].state == 13) {
						data[pos++] = 1;
					} else {
						data[pos++] = 0;
					}
				} else {
					data[pos++] = 0;
				}
			}
			for (int i = 0; i < triggerCount; i++) {
				data[pos++] = (byte) triggerDone[i];
			}
		}
		GameCore.saveRecord(1, 1, data);
	}

	/**
	 * Zeroes each damage entry and sets each flag to 1, but only once both arrays exist.
	 */
	public static void resetStats() {
		if (dmgTable != null && dmgFlags != null) {
			for (byte b = 0; b < 6; b++) {
				dmgTable[b] = 0;
				dmgFlags[b] = 1;
			}
		}
	}

	/**
	 * Wraps from level 8 back to 1 and records the highest completed level in maxLevel. The basic
	 * progress is saved before unloadLevel, because saving reads player and inventory, which
	 * unloading sets to null.
	 */
	public static void advanceLevel() {
		level++;
		if (level > 8)
			level = 1;
		GameCore.showLevelInfo(level);
		if (maxLevel < level - 1)
			maxLevel = level - 1;
		saveHasExtra = false;
		saveProgress();
		unloadLevel();
	}

	/**
	 * Builds a unit from a stored template and appends it to objs, using the 200 spare slots. It
	 * is not added to allObjs, so update's main loop does not reach it. Returns null when the
	 * template slot is empty.
	 */
	public static BattleUnit spawnObject(int templateIndex, int x, int y, int slotId) {
		BattleUnit so;
		if (templates[templateIndex] == null || templates[templateIndex].length == 0)
			return null;
		so = new BattleUnit(templates[templateIndex][0], templates[templateIndex][1]);
		so.setPosition(x, y);

		so.targetX = so.fixedX;
		so.targetY = so.fixedY;
		so.readFromShorts(templates[templateIndex], 2);

		so.visible = true;

		so.slotId = slotId;
		objs[objCount++] = so;
		return so;
	}

	/**
	 * Reads the stage's script file: a count, then for each script its id, a loop flag, the list
	 * of next script ids and its steps, each step given as a length byte plus bytes. Stages beyond
	 * the keyset are skipped, and errors are printed.
	 */
	public static void loadStageData(int stage) {
		try {
			int[] ids = GameCore.loadKeyset(624624306);
			if (stage >= ids.length)
				return;
			DataInputStream stream = new DataInputStream(GameCore.openResourceStream(ids[stage]));
			if (stream == null)
				return;
			int count = stream.read();
			scriptData = new byte[count][][];
			scriptNext = new int[count][];
			scriptIds = new int[count];
			scriptLoops = new boolean[count];
			for (int i = 0; i < count; i++) {
				scriptIds[i] = stream.readShort();
				scriptLoops[i] = stream.readBoolean();
				int nextCount = stream.read();
				scriptNext[i] = new int[nextCount];
				for (int j = 0; j < nextCount; j++) {
					scriptNext[i][j] = stream.readShort();
				}
				int stepCount = stream.read();
				scriptData[i] = new byte[stepCount][];
				for (int j = 0; j < stepCount; j++) {
					int length = stream.read();
					scriptData[i][j] = new byte[length];
					stream.readFully(scriptData[i][j]);
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// checks for triggers a few pixels ahead of the player
	public static void checkTriggerAtPlayer() {
		int dx = 0;
		int dy = 0;
		if (player.facing == 0) {
			// Probes 5 px (11 >> 1) ahead: facing 0 is up, 2 down, 3 left and 1 right. Cheat mode
			// 2 turns off trigger checks.
			dy = -(11 >> 1);
		} else if (player.facing == 2) {
			dy = 11 >> 1;
		} else if (player.facing == 3) {
			dx = -(11 >> 1);
		} else if (player.facing == 1) {
			dx = 11 >> 1;
		}
		if (Navigation.getCheatMode() != 2)
			checkTriggers(player.posX + dx, player.posY + dy);
	}

	/**
	 * Queues step 0 of the script with the given id. A trigger of -1 bypasses the trigger state;
	 * otherwise the script starts only when the trigger is in state 0, which is then set to 1.
	 * Unknown ids start nothing.
	 */
	public static void startScript(int scriptId, int trigger) {
		if (trigger == -1) {
			int index = findScript(scriptId);
			if (index != -1) {
				ScriptStep command = new ScriptStep(scriptData[index][0], 0, trigger);
				command.script = scriptData[index];
				command.scriptIndex = (byte) (index & 0xff);
				queueScript(command);
			}
		} else if (triggerDone[trigger] == 0) {
			int index = findScript(scriptId);
			if (index != -1) {
				ScriptStep command = new ScriptStep(scriptData[index][0], 0, trigger);
				command.script = scriptData[index];
				command.scriptIndex = (byte) (index & 0xff);
				queueScript(command);
				triggerDone[command.triggerIndex] = 1;
			}
		}
	}

	public static int findScript(int scriptId) {
		for (int i = 0; i < scriptIds.length; i++) {
			if (scriptIds[i] == scriptId)
				return i;
		}
		return -1;
	}

	/**
	 * A step in state 1 finishes at once and chains to the next step. A step in state 2 also
	 * chains, but then stays active detached from its script, so it never chains again. Any other
	 * step waits in queuedScripts until the next updateScripts call.
	 */
	public static void queueScript(ScriptStep command) {
		if (command.state == 1) {
			finishScript(command);
		} else if (command.state == 2) {
			finishScript(command);
			finishedScripts.removeElement(command);
			activeScripts.addElement(command);
			command.script = null;
			command.scriptIndex = -1;
		} else {
			queuedScripts.addElement(command);
		}
	}

	/**
	 * Queues the next step of the same script. After the last step, it resets the trigger and then
	 * either restarts a looping script or starts every next script. A non-looping trigger ends in
	 * state 2, so it never fires again.
	 */
	public static void finishScript(ScriptStep command) {
		finishedScripts.addElement(command);
		if (command.script != null) {
			if (command.stepIndex < command.script.length - 1) {
				int next = command.stepIndex + 1;
				ScriptStep following = new ScriptStep(command.script[next], next, command.triggerIndex);
				following.script = command.script;
				following.scriptIndex = command.scriptIndex;
				queueScript(following);
			} else if (command.scriptIndex != -1) {
				if (command.triggerIndex >= 0)
					triggerDone[command.triggerIndex] = 0;
				if (scriptLoops[command.scriptIndex]) {
					startScript(scriptIds[command.scriptIndex], command.triggerIndex);
				} else {
					for (int i = 0; i < scriptNext[command.scriptIndex].length; i++) {
						if (command.triggerIndex >= 0)
							triggerDone[command.triggerIndex] = 0;
						startScript(scriptNext[command.scriptIndex][i], command.triggerIndex);
					}
					if (command.triggerIndex >= 0)
						triggerDone[command.triggerIndex] = 2;
				}
			}
		}
	}

	/**
	 * Queued steps become active first. The active list is walked backward, so steps that
	 * finishScript queues or that queueScript appends to the end are not run until the next frame.
	 * Finished steps are removed afterwards.
	 */
	public static void updateScripts(int dt) {
		for (int i = 0; i < queuedScripts.size(); i++) {
			activeScripts.addElement(queuedScripts.elementAt(i));
		}
		queuedScripts.removeAllElements();
		for (int i = activeScripts.size() - 1; i >= 0; i--) {
			ScriptStep command = (ScriptStep) activeScripts.elementAt(i);
			command.update(dt);
			if (command.state == 1)
				finishScript(command);
		}
		for (int i = 0; i < finishedScripts.size(); i++) {
			activeScripts.removeElement(finishedScripts.elementAt(i));
		}
		finishedScripts.removeAllElements();
	}

	/**
	 * clearLoadLists dereferences each list, so this must come before any other code that nulls
	 * them.
	 */
	public static void unloadStages() {
		clearLoadLists();
		activeScripts = null;
		finishedScripts = null;
		queuedScripts = null;
		managedUnits = null;
		deadUnits = null;
		scriptIds = null;
		scriptLoops = null;
		scriptNext = null;
		scriptData = null;
	}

	public static void clearLoadLists() {
		activeScripts.removeAllElements();
		finishedScripts.removeAllElements();
		managedUnits.removeAllElements();
		deadUnits.removeAllElements();
		queuedScripts.removeAllElements();
	}

	/**
	 * Clearing both locks lets updateCamera follow the new focus again.
	 */
	public static void setFocus(SpriteAnimation focus) {
		GameMap.focus = focus;
		lockX = -1;
		lockY = -1;
	}

	public static void drawLetterbox(Graphics g) {
		// For example, 5120 gives 20 px black bars at the top and bottom.
		if (letterbox > 0) {
			int h = letterbox >> 8;
			g.setColor(0);
			g.fillRect(0, 0, GameCore.screenWidth, h);
			g.fillRect(0, GameCore.screenHeight - h, GameCore.screenWidth, h);
		}
	}

	public static void setClipTop(int clipTop) {
		GameMap.clipTop = clipTop;
	}

	/**
	 * Units that reached state 14 during the previous call are removed from managedUnits and objs
	 * first, so they are still drawn for one frame before they disappear.
	 */
	public static void updateEffectList(int dt) {
		if (deadUnits != null && !deadUnits.isEmpty()) {
			for (int i = 0; i < deadUnits.size(); i++) {
				BattleUnit unit = (BattleUnit) deadUnits.elementAt(i);
				managedUnits.removeElement(unit);
				removeObject(unit);
			}
			deadUnits.removeAllElements();
		}
		if (managedUnits != null && !managedUnits.isEmpty()) {
			for (int i = 0; i < managedUnits.size(); i++) {
				BattleUnit unit = (BattleUnit) managedUnits.elementAt(i);
				unit.update(dt);
				if (unit.state == 14)
					deadUnits.addElement(unit);
			}
		}
	}

	/**
	 * Finished sparks are hidden at once but removed from the list only on the next call, which
	 * avoids changing sparks while it is being iterated.
	 */
	public static void updateSparks(int dt) {
		if (finishedSparks != null) {
			for (int i = 0; i < finishedSparks.size(); i++) {
				sparks.removeElement(finishedSparks.elementAt(i));
			}
			finishedSparks.removeAllElements();
		}
		if (sparks != null) {
			int size = sparks.size();
			for (int i = 0; i < size; i++) {
				SpriteAnimation spark = (SpriteAnimation) sparks.elementAt(i);
				if (spark.isFinished()) {
					spark.visible = false;
					finishedSparks.addElement(spark);
				} else {
					spark.advance(dt);
				}
			}
		}
	}

	public static void drawSparks(Graphics g) {
		if (sparks != null) {
			int size = sparks.size();
			for (int i = 0; i < size; i++) {
				((SpriteAnimation) sparks.elementAt(i)).draw(g);
			}
		}
	}

	// places a hit spark in the middle of the overlap of both hit boxes
	public static void addHitSpark(BattleUnit attacker, BattleUnit victim) {
		// Positions are computed after subtracting the scroll, so sparks stay in screen space and
		// do not move with later scrolling. For example, an attack span of 10 to 30 over a hurt
		// span of 20 to 50 gives centreX 25.
		if (sparks != null) {
			int left1 = attacker.posX - scrollX + attacker.attackBoxX;
			int right1 = left1 + attacker.attackBoxW;
			int left2 = victim.posX - scrollX + victim.hurtBoxX;
			int right2 = left2 + victim.hurtBoxW;
			int maxLeft = Math.max(left1, left2);
			int centerX = maxLeft + (Math.min(right1, right2) - maxLeft >> 1);
			int top1 = attacker.posY - scrollY + attacker.attackBoxY;
			int bottom1 = top1 + attacker.attackBoxH;
			int top2 = victim.posY - scrollY + victim.hurtBoxY;
			int bottom2 = top2 + victim.hurtBoxH;
			int maxTop = Math.max(top1, top2);
			int centerY = maxTop + (Math.min(bottom1, bottom2) - maxTop >> 1);
			SpriteAnimation spark = new SpriteAnimation(3, 0);
			spark.setPosition(centerX, centerY - 32);
			int sequence = -1;
			int pick = GameCore.randomRange(0, 2);
			// Flag 4 takes priority over 2, and 2 over 1; pick 0 selects the first of each pair of
			// sequences and any other value the second.
			if ((victim.hitFlags & 4) != 0) {
				if (pick == 0)
					sequence = 4;
				else
					sequence = 5;
			} else if ((victim.hitFlags & 2) != 0) {
				if (pick == 0)
					sequence = 2;
				else
					sequence = 3;
			} else if ((victim.hitFlags & 1) != 0) {
				if (pick == 0)
					sequence = 0;
				else
					sequence = 1;
			}
			// The player's attacks in these states always use sequences 0 or 1, whatever the
			// victim's flags.
			if (attacker.type == 0 && (attacker.state == 18 || attacker.state == 19 || attacker.state == 21 || attacker.state == 22)) {
				if (pick == 0)
					sequence = 0;
				else
					sequence = 1;
			}
			// When neither the flags nor the attack state pick a sequence, no spark is added.
			if (sequence != -1) {
				spark.selectLoopingSequence(sequence, false);
				sparks.addElement(spark);
			}
		}
	}

	public static void clearSparks() {
		if (sparks != null) {
			sparks.removeAllElements();
			sparks = null;
		}
		if (finishedSparks != null) {
			finishedSparks.removeAllElements();
			finishedSparks = null;
		}
	}

	// spawns a row of units across the camera bounds
	public static void spawnDropRow() {
		// Covers every tile column between the bounds, with units centred in each tile. For
		// example, bounds 40 to 300 give 9 + 1 - 1 = 9 columns starting at x 48.
		int columns = boundRight / 32 + 1 - boundLeft / 32;
		int startCol = boundLeft / 32 * 32;
		int y = scrollY / 32 * 32 + GameCore.screenHeight / 5;
		for (int i = 0; i < columns; i++) {
			BattleUnit unit = spawnObject(24, startCol + i * 32 + 16, y, -1);
			unit.extraState[0] = dropVariant;
			unit.visible = true;
			unit.forceDraw = true;
			unit.posZ = 1;
			unit.dead = false;
			unit.facing = 2;
			unit.setState(12);
			enemies.addElement(unit);
		}
		// Cycles the variant from 0 to 5 and back to 0.
		dropVariant = dropVariant + 1 > 5 ? 0 : dropVariant + 1;
		playMusic(184550144, false);
	}

	public static void advanceRipple() {
		// Growth speeds up as the radius increases: 0, 20, 46, 81, 128 and so on. The ripple ends
		// once the radius shifted right by rippleRings reaches rippleMaxRadius.
		rippleRadius += 20 + rippleRadius / 3;
		rippleScaled = rippleRadius >> rippleRings;
		if (rippleScaled >= rippleMaxRadius) {
			rippleColor = rippleColorStart;
			rippleRadius = 0;
			rippleScaled = rippleRadius;
			rippling = false;
		}
	}

	/**
	 * Grows the ripple once per call, then draws up to three ellipses at radius, radius/2 and
	 * radius/4. Each ellipse is about as wide as its radius and half as tall, and those larger
	 * than rippleMaxRadius are skipped. The colour moves from start to end as half the radius
	 * approaches rippleMaxRadius.
	 */
	public static void drawRipple(Graphics g) {
		GameCore.resetClip(g);
		advanceRipple();
		for (int i = 0; i < rippleRings; i++) {
			int radius = rippleRadius >> i;
			if (radius <= rippleMaxRadius) {
				int half = radius >> 1;
				rippleColor = blendColor(rippleColorStart, rippleColorEnd, half, rippleMaxRadius);
				g.setColor(rippleColor);
				g.drawArc(rippleX - half, rippleY - (half >> 1), half << 1, half, 0, 360);
			}
		}
	}

	/**
	 * Restarts the ripple from radius 0 at the given screen point.
	 */
	public static void startRipple(int rippleX, int rippleY) {
		rippleColor = rippleColorStart;
		rippleRadius = 0;
		rippleScaled = rippleRadius;
		rippling = true;
		GameMap.rippleX = rippleX;
		GameMap.rippleY = rippleY;
	}
}
