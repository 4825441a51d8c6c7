/*
 * Runs non-hero combat objects on a map as per-type state machines keyed by the state field:
 * regular enemy types 1 to 9, plus projectiles, two bosses, hazards, objects opened by touch and
 * pressure plates. Each frame update() calls move(), which applies velocity against solid pool
 * units, map bounds and tiles and records blockedX/blockedY, then updateByType(), whose AI reads
 * those flags. Every transition goes through setState(), which stores prevState, does the per-type
 * entry work and ends by seeding stateTimer through setStateTimer(). Tuning is loaded by
 * readFromShorts() or readFromBytes() after the constructor has set type. Positions are kept both
 * in 24.8 fixed point and in pixels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * SpriteAnimation supplies posX/posY, the body, attack and hurt boxes, the visible/active flags
 * and the sequence playback that everything here builds on.
 */
public class BattleUnit extends SpriteAnimation {

    // Positions and velocities (24.8 fixed-point)
    int targetX;        // home / goal X
    int targetY;        // home / goal Y
    int fixedX;         // current X
    int fixedY;         // current Y
    int velX;
    int velY;
    /**
     * Stored as the table value shifted left by 8; isWithinRange and traceLine treat it as a
     * circular detection radius.
     */
    int range;          // detection radius
    /**
     * Compared against Manhattan distances from home in 24.8 units; a value of 0 turns off both
     * the stamina drain in steerTowardTarget and the tiering in distanceTier, which then returns
     * 2.
     */
    int guardRadius;    // distance from home before stamina drains
    /**
     * Read with two metrics: updateCombat state 0 treats it as a circle radius for wandering,
     * while steerTowardTarget(this) treats it as the Manhattan distance at which returning home
     * counts as arrived.
     */
    int leashRange;     // wander radius around home
    /**
     * steerTowardTarget stops and returns 2 once the Euclidean distance to the target is at or
     * below this; pickNextState swaps it between slowSpeed and fastSpeed per attack mode, and
     * updateCombat state 2 also uses it as a Manhattan threshold.
     */
    int speedLimit;     // active approach distance
    /**
     * Loaded as (value << 8) * 32 / 100, so a table value of 50 becomes 4096, which is 16 pixels
     * in 24.8.
     */
    int fastSpeed;
    int slowSpeed;
    int hp;
    int maxHp;
    int startHp;
    int lastHp;         // previous HP, used by type 19 to pick damage frames
    int lastStamina;
    int startStamina;
    int minDamage;
    int maxDamage;
    int phase;
    int hitFlags;
    int cooldownLimit;
    int state;
    int moveSpeed;
    int wanderSpeed;
    int durationBase;
    /**
     * Reseeded by setStateTimer() on every setState(); most states subtract the frame's d from it
     * and act once it reaches 0 or below.
     */
    int stateTimer;     // countdown for the current state
    int hitChance;      // percentage chance of a heavy hit
    /**
     * Regular units use it as the stun length in state 6, where 65535 means wait for the hurt
     * animation instead, and as the protection window in state 4; type 17 reads it as the length
     * of its states 5 and 7.
     */
    int secondaryTimer;
    int stamina;        // drains while outside the guard radius
    int attackKind;
    int variant;
    /**
     * For type 17 the unit whose state it follows, resolved from childIds[0]; type 25 sets itself
     * as owner of each child it places.
     */
    BattleUnit owner;
    /**
     * The unit a type 12 projectile steers toward in states 0 and 2.
     */
    BattleUnit homeTarget;
    /**
     * While above 0, hitBoxOverlaps() returns false, so it gates every contact hit this unit
     * deals; type 25 reuses it as the delay between child placements and type 15 as an
     * already-spawned flag.
     */
    int attackCooldown;
    boolean hasAttacked;
    int type;
    int prevState;
    int[] path;         // waypoints as (row, column) pairs
    int pathIndex;
    int counter;        // blocked-move counter
    /**
     * updateCombat lets a blocked unit switch to state 18 only while this is below 1, and
     * setState() decrements it whenever a unit leaves 18, so entries and exits must stay paired.
     */
    static int activeChasers; // units currently following a path
    /**
     * Per-type scratch: type 8 keeps [0] as a latched flag and [1], [2] as its fixed offset from
     * the hero; type 12 homes when [0] is 1; type 24 stamps [0] as the hit id on each unit it
     * damages.
     */
    int[] extraState;
    int spareS;
    int[] shotSequence;
    int[] bufferB;
    /**
     * Approach permission in state 2: set on entering 2 or 11, cleared when yielding to a closer
     * unit or starting a sidestep; only a unit still holding it idles on arrival.
     */
    boolean canAttack;
    /**
     * Set on entering 2 or 6 and cleared on entering 10; state 1 rolls an action only while it is
     * set, and hpBarMode 1 draws the HP bar only then.
     */
    boolean inCombat;
    int blockedX;       // 1 = X movement blocked
    int blockedY;       // 1 = Y movement blocked
    int tileColumn;     // detour column, -1 when unused
    int tileRow;        // detour row, -1 when unused
    /**
     * Tile goal for the attackMode 1 flank, written by pickNextState and consumed by
     * chooseDirection; -1 marks an axis that is not part of the flank.
     */
    int targetColumn;
    int targetRow;
    /**
     * A value of 10 leaves getDamage unchanged, and 15 turns a roll of 80 into 120.
     */
    int damageScale;    // damage multiplier in tenths
    int damageResist;
    /**
     * Written by pickNextState and updateCombat: 5, 6 and 7 commit to an attack that state 5 turns
     * into states 15, 3 and 17; 1 is a tile flank, 2 a wait, 3 a flank sidestep and 4 a plain
     * approach. Entering states 3, 7 or 15 resets it to 0.
     */
    int attackMode;
    // Cumulative thresholds for the next-action roll
    int probLow;
    /**
     * Raw steps of 20, 30, 10, 20 and 10 for probLow, probMid, probHigh, probTop and probMax
     * become thresholds 20, 50, 60, 80 and 90 after loading, so a roll of 55 picks the tile flank
     * and a roll of 95 keeps the current state.
     */
    int probMid;
    int probHigh;
    int probTop;
    int probMax;
    /**
     * Percent chance of attackMode 6 once an attack is committed and the aggroChance roll has
     * failed; probCap is loaded as its own table value plus probBase.
     */
    int probBase;
    int probCap;
    /**
     * For regular types a bit set: 1 holds position when steering and narrows the line-of-sight
     * test, 2 wanders vertically only, 4 horizontally only, 8 flanks once the hero is in combat.
     * Types 16 and 21 read it as the charge facing, type 17 takes its cycle mode from bits 1 and
     * 2, and type 12 treats a value of 1 as piercing.
     */
    int behaviorFlags;
    /**
     * Percent chance in pickNextState that a committed attack becomes the state-17 charge,
     * attackMode 7.
     */
    int aggroChance;
    /**
     * Style of state 17: 0 stands and plays the attack, 1 charges along the aim line with a 200 ms
     * cooldown per hit, 2 stands and deals double damage with a 120 ms cooldown.
     */
    int variant2;
    /**
     * Angle from Navigation.directionTo, stored when a shot starts; type 10 sweeps it between
     * shots and type 4 maps it to a sprite through angleToSector.
     */
    int aimAngle;
    int[] childIds;     // indices into GameMap.allObjs
    /**
     * Type 25 uses [1] as its stage timer, [2] as child placements left, [3] as placements made,
     * [4] as the stage 0 to 2 and [5] as the timer-expired flag. Type 10 uses [0] for shots fired,
     * [1] for extra shots per burst, [2] for the angle step, [3] for walk legs left and [4] for
     * the script id started after a summon.
     */
    int[] stateData;
    /**
     * Type 18 writes it into GameMap.lightIds while in state 6; type 10 kills managed units whose
     * slotId exceeds 100; units spawned by a dying type 16 get 10000.
     */
    int slotId;
    int coinDrop;
    int hpDrop;
    int staminaDrop;
    /**
     * Percent scale of the enrage roll in setState(1); it grows after each failed roll up to
     * maxAggression and drops to a fifth once the unit is enraged.
     */
    int aggression;
    int maxAggression;
    int barOffset;      // HP bar Y offset
    /**
     * update() skips movement and AI while set but still advances animation frames; type 22 starts
     * dead when loaded in state 0.
     */
    boolean dead;
    /**
     * Per-type flag: type 3 blocks frontal hits while it is set, type 10 marks that the current
     * attack animation has fired, type 19 holds it in states 1 and 13, and move() treats engaged,
     * strictly on-screen units of GameMap.effectPool as solid.
     */
    boolean engaged;
    /**
     * attackHero() ignores the hero's attacks while this is false.
     */
    boolean collidable;
    /**
     * When set, the state-13 drops of a regular unit are spawned toward GameMap.focusEnemy instead
     * of the player; type 10 sets it on the summons it kills.
     */
    boolean altCamera;
    /**
     * update() still moves the unit but skips updateByType, freezing its AI; type 10 sets it on
     * the player while its own death plays.
     */
    boolean skipMove;
    /**
     * Set by type 5 when its charge starts; while set, state 17 reselects its animation every
     * frame.
     */
    boolean finishing;
    /**
     * Rolled in setState(1) after a hit: it forces pickNextState to commit an attack, zeroes the
     * idle wait and makes the unit hittable only in state 1, until entering state 7 clears it.
     */
    boolean enraged;
    int elapsedTotal;   // accumulated update time

    int lastHitId;      // id of the last area hit that damaged this unit

    byte facing;        // facing: 0 up, 1 right, 2 down, 3 left
    byte savedDir;      // facing used for the last animation choice

    /**
     * Type -1 matches no branch of updateByType or setState, so a unit built this way has no AI;
     * facing 2 means down.
     */
    BattleUnit() {
        this.type = -1;
        this.facing = 2;
    }

    /**
     * Builds a unit from a character id and index: SpriteAnimation loads the sprite, GameCore
     * prepares the archetype and GameMap.mapSpriteId yields the behaviour type, then every field
     * gets a default before the per-type setup at the end.
     */
    BattleUnit(int charId, int index) {
        super(charId, index);
        GameCore.prepareArchetype(charId, index);
        int mapValue = GameMap.mapSpriteId(charId, index);
        selectSequence(0);
        this.type = mapValue;
        targetX = 0;
        targetY = 0;
        fixedX = 0;
        fixedY = 0;
        velX = 0;
        velY = 0;
        range = 0;
        this.guardRadius = 0;
        leashRange = 0;
        // 2560 is 10 pixels in 24.8 fixed point; speedLimit is later reset to slowSpeed when
        // tuning is loaded.
        this.speedLimit = 2560;
        fastSpeed = 2560;
        slowSpeed = 2560;
        hp = 1000;
        this.maxHp = 1000;
        this.startHp = 0;
        lastHp = 0;
        this.lastStamina = 0;
        this.startStamina = 0;
        this.minDamage = 0;
        this.maxDamage = 0;
        this.phase = 0;
        this.hitFlags = 0;
        cooldownLimit = 0;
        state = -1;
        moveSpeed = 0;
        wanderSpeed = 0;
        this.durationBase = 0;
        stateTimer = 0;
        hitChance = 0;
        secondaryTimer = 0;
        stamina = 0;
        this.attackKind = 0;
        owner = null;
        homeTarget = null;
        this.attackCooldown = 0;
        hasAttacked = false;
        this.prevState = -1;
        path = null;
        pathIndex = 0;
        extraState = null;
        this.spareS = 0;
        this.shotSequence = null;
        bufferB = null;
        canAttack = false;
        inCombat = false;
        this.blockedX = 0;
        blockedY = 0;
        // -1 in tileColumn/tileRow means no detour is pending; updateCombat re-steers only when
        // each axis is -1 or the unit has reached the detour tile.
        this.tileColumn = -1;
        this.tileRow = -1;
        targetColumn = -1;
        this.targetRow = -1;
        damageScale = 10;
        this.damageResist = 0;
        attackMode = 0;
        probLow = 0;
        probMid = 0;
        probHigh = 0;
        probTop = 0;
        probMax = 0;
        this.probBase = 0;
        this.probCap = 0;
        this.behaviorFlags = 0;
        aggroChance = 0;
        this.variant2 = 0;
        this.aimAngle = 0;
        childIds = null;
        this.slotId = 0;
        this.dead = false;
        engaged = false;
        this.collidable = true;
        coinDrop = 0;
        hpDrop = 0;
        staminaDrop = 0;
        altCamera = false;
        skipMove = false;
        finishing = false;
        // The enrage roll starts on a 100 percent scale, capped at 200 until tuning data replaces
        // both values.
        aggression = 100;
        maxAggression = 200;
        this.enraged = false;
        this.lastHitId = -1;
        // measureBounds fills SpriteAnimation.bounds, whose entry [5] becomes the HP bar offset
        // used by paint().
        measureBounds();
        this.barOffset = SpriteAnimation.bounds[5];
        // Type-specific initialisation
        if (this.type == 12) {
            this.active = false;
            isBattleUnit = true;
            visible = false;
        } else if (isNormalType(this.type)) {
            this.active = true;
            isBattleUnit = true;
            visible = true;
            if (this.type == 8) {
                extraState = new int[3];
            } else if (this.type == 3) {
                // Type 3 starts with its frontal block enabled.
                engaged = true;
            }
        } else if (this.type == 14 || this.type == 16 || this.type == 21) {
            this.active = true;
            isBattleUnit = true;
            visible = true;
            forceDraw = true;
        } else if (this.type == 25) {
            // Type 25 keeps six slots of stage data starting at stage 0 and registers itself as
            // GameMap.focusEnemy, which altCamera drops are aimed at.
            stateData = new int[6];
            stateData[4] = 0;
            GameMap.focusEnemy = this;
        } else if (this.type == 10) {
            // Type 10 starts with no shots fired, 3 extra shots per burst spaced 15 angle units
            // apart, and 2 walk legs before heading home.
            stateData = new int[5];
            stateData[3] = 2;
            stateData[1] = 3;
            stateData[0] = 0;
            stateData[2] = 15;
            GameMap.focusEnemy = this;
        } else if (this.type == 22 || this.type == 17 || this.type == 26) {
            this.active = true;
            isBattleUnit = true;
            visible = true;
            forceDraw = true;
            posZ = 1;
        } else if (this.type == 23) {
            this.active = true;
            isBattleUnit = true;
            visible = false;
            forceDraw = true;
        } else if (this.type == 24) {
            // extraState[0] is the hit id type 24 stamps on its victims; each unit's lastHitId
            // also starts at -1.
            extraState = new int[1];
            extraState[0] = -1;
        }
    }

    // Regular enemy types 1..9 share the common combat AI
    public static boolean isNormalType(int type) {
        // The range is 1 to 9 inclusive; type 0 is excluded and takes the type-0 branch of
        // getDamage.
        return type > 0 && type <= 9;
    }

    // ================================================================
    // Dispatch table
    // ================================================================
    public void updateByType(int d) {
        // Routes the frame to the AI of this unit's type; types with no branch here, such as 0, 11
        // and 13, get no AI.
        Hero p = GameMap.player;

        if (isNormalType(type)) {
            updateCombat(p, d);
        } else if (type == 12) {
            updateSnipe(p, d);
        } else if (type == 14) {
            updateGuard(p, d);
        } else if (type == 15) {
            updateAggro(p, d);
        } else if (type == 16) {
            updateChase(p, d);
        } else if (type == 21) {
            updateSpecial(p, d);
        } else if (type == 17) {
            updateAI(p, d);
        } else if (type == 18) {
            updateStun(p, d);
        } else if (type == 20) {
            updateRegen(p, d);
        } else if (type == 19) {
            updateSpawn(p, d);
        } else if (type == 22) {
            updateTimers(d);
        } else if (type == 10) {
            updateWithHero(p, d);
        } else if (type == 25) {
            updateBoss(d);
        } else if (type == 23) {
            updateCharging(d);
        } else if (type == 24) {
            updateAttacking(d);
        } else if (type == 26) {
            updateDrop(p, d);
        }
    }

    /**
     * move() runs before the AI so blockedX/blockedY describe this frame's movement when the
     * handlers read them; skipMove freezes only the AI, and advanceFrames still runs for dead
     * units so their last animation keeps playing.
     */
    public void update(int d) {
        if (!dead) {
            elapsedTotal += d;
            move(d);
            paintPass(3);
            if (!skipMove) {
                updateByType(d);
            }
        }
        advanceFrames(d);
    }

    /**
     * Euclidean test against range in whole pixels: each delta is shifted down by 8 before
     * squaring, which keeps the squares within int range. For dx 30, dy 40 and range 60 pixels,
     * 2500 minus 3600 is negative, so the result is true; a unit exactly at range gives false.
     * Subtraction binds tighter than >>, so the shift applies to the difference.
     */
    public boolean isWithinRange(BattleUnit e) {
        int tx = e.fixedX;
        int ty = e.fixedY;
        int cx = this.fixedX;
        int cy = this.fixedY;
        int dx = tx - cx >> 8;
        int dy = ty - cy >> 8;
        int r = range >> 8;
        return dx * dx + dy * dy - r * r < 0;
    }

    /**
     * Rolls between minDamage and maxDamage, then applies damageScale in tenths; type 0 is further
     * scaled by LevelData.upgradeStats[2] at index upgradeLevels[0] - 1, also in tenths. Integer
     * division truncates after each step, so a roll of 80 with damageScale 10 and an upgrade entry
     * of 12 gives 80, then 96. upgradeLevels[0] must be at least 1 for that index to be valid.
     */
    public int getDamage() {
        int damage;
        if (type == 0) {
            damage = GameCore.randomRange(minDamage, maxDamage) * damageScale / 10
                    * LevelData.upgradeStats[2][GameMap.player.upgradeLevels[0] - 1] / 10;
        } else {
            damage = GameCore.randomRange(minDamage, maxDamage) * damageScale / 10;
        }
        return damage;
    }

    // Type 24 -- falling area attack
    void updateAttacking(int d) {
        // Type 24 falls in state 12 and damages whatever its attack box touches: regular units in
        // GameMap.allObjs from index 1 take a sixth of a damage roll, regular units in
        // GameMap.managedUnits a third, and the hero a full roll. Each victim's lastHitId is set
        // to extraState[0], so one fall hurts it once. Falling past the screen bottom or onto tile
        // type 1 ends in state 13, whose animation leads to 14.
        switch (state) {
            case 12:
                Hero hero = GameMap.player;
                int aliveCount = GameMap.allObjs.length;
                for (int ai = 1; ai < aliveCount; ai++) {
                    BattleUnit enemy = GameMap.allObjs[ai];
                    if (enemy == null) {
                        continue;
                    }
                    // Units already stamped with this fall's id are skipped, which keeps a unit
                    // from taking damage on every frame of overlap.
                    if (enemy.lastHitId == extraState[0]) {
                        continue;
                    }
                    if (isNormalType(enemy.type) && hitBoxOverlaps(enemy)) {
                        // getDamage() is rolled afresh for each victim, so two units hit in the
                        // same frame can take different amounts.
                        enemy.takeDamage(getDamage() / 6, 5);
                        enemy.lastHitId = extraState[0];
                    }
                }
                if (GameMap.managedUnits != null && !GameMap.managedUnits.isEmpty()) {
                    int effCount = GameMap.managedUnits.size();
                    for (int ei = 0; ei < effCount; ei++) {
                        BattleUnit effect = (BattleUnit) GameMap.managedUnits
                                .elementAt(ei);
                        if (!hitBoxOverlaps(effect)) {
                            continue;
                        }
                        if (effect == null) {
                            continue;
                        }
                        if (effect.lastHitId == extraState[0]) {
                            continue;
                        }
                        if (isNormalType(effect.type)) {
                            effect.takeDamage(getDamage() / 3, 5);
                            effect.lastHitId = extraState[0];
                        }
                    }
                }
                // After hitting the hero it returns at once, so the landing checks below wait for
                // the next frame.
                if (hero.lastHitId != extraState[0] && hitBoxOverlaps(hero)) {
                    hero.onHit(getDamage(), attackKind, this);
                    hero.lastHitId = extraState[0];
                    hasAttacked = true;
                    return;
                }
                // setState(13) gives type 24 a downward velocity, so a unit leaving the screen
                // keeps falling through its impact animation, while one landing on tile type 1 is
                // stopped by the setVelocity(0, 0) that follows.
                if (posY > GameMap.scrollY + GameCore.screenHeight) {
                    setState(13);
                } else if (GameMap.hasTileType(
                        false, posX, posY, 1)) {
                    setState(13);
                    setVelocity(0, 0);
                }
                break;
            // Type 24 has no entry action or update branch for 14, so the unit stays there once
            // its impact animation finishes.
            case 13:
                if (isFinished()) {
                    setState(14);
                }
                break;
        }
    }

    // Type 23
    void updateCharging(int d) {
        // In state 3 the hero takes a damage roll on every frame the attack box overlaps, since
        // nothing here sets attackCooldown; when the animation ends it plays the state-10
        // animation and then hides in state -1. setState(3) is what type 25 calls on each child it
        // places.
        switch (state) {
            case 3:
                Hero energy = GameMap.player;
                if (hitBoxOverlaps(energy)) {
                    energy.onHit(getDamage(), attackKind, this);
                }
                if (isFinished()) {
                    setState(10);
                }
                break;
            case 10:
                if (isFinished()) {
                    setState(-1);
                    visible = false;
                }
                break;
        }
    }

    // ================================================================
    // Type 25 -- boss with three stages
    // ================================================================
    void updateBoss(int d) {
        // Type 25 cycles 3, 12, 5, 17, 10 and back to 3 until it dies through 13 into 14. State 3
        // runs the stage timer and places hidden children near the hero, 12 plays a transition, 5
        // is the window in which a GameMap.flashing pulse costs it 1200 HP, and 17 drops a row of
        // objects with a ripple on attack frames. The stage in stateData[4] is recomputed from HP
        // after each hit and drives setStage() on the next entry to 3 or 5.
        SpriteAnimation hero = GameMap.player;
        int phase = stateData[4];
        switch (state) {
            case 3:
                boolean timeOut = false;
                boolean countDown = false;
                // stage timer
                if (stateData[1] > 0) {
                    stateData[1] -= d;
                    if (stateData[1] <= 0) {
                        stateData[1] = 0;
                        stateData[5] = 1;
                        GameMap.startScript(LevelData.sfxIds[stateData[4]], -1);
                    }
                }
                // place the next hidden child next to the hero
                if (attackCooldown > 0) {
                    attackCooldown -= d;
                } else if (stateData[2] > 0) {
                    if (childIds != null && childIds.length > 0) {
                        int childCount = childIds.length;
                        for (int i = 0; i < childCount; i++) {
                            BattleUnit child = getChild(i);
                            if (!child.visible) {
                                // Offsets are one 32-pixel step left, none or right on each axis;
                                // a spot that is not passable falls back to the hero's own
                                // position.
                                int offsetX = (GameCore.randomRange(0, 2) - 1) * 32;
                                int offsetY = (GameCore.randomRange(0, 2) - 1) * 32;
                                if (!GameMap.isPassable(false, hero.posX + offsetX,
                                        hero.posY + offsetY, 16)) {
                                    offsetX = 0;
                                    offsetY = 0;
                                }
                                child.setPosition(hero.posX + offsetX, hero.posY + offsetY);
                                child.setState(3);
                                attackCooldown = durationBase;
                                child.owner = this;
                                // Only the first hidden child is placed per interval.
                                break;
                            }
                        }
                    }
                    // These counters move once per interval even when no hidden child was found,
                    // so stateData[2] bounds placement attempts rather than placements.
                    stateData[2]--;
                    stateData[3]++;
                }
                // State 3 ends only when the stage timer has expired, GameMap.managedUnits is
                // empty and no placements remain.
                if (stateData[5] == 1) {
                    if (GameMap.managedUnits.isEmpty()) {
                        countDown = true;
                    }
                }
                if (stateData[2] <= 0 && countDown) {
                    setState(12);
                }
                break;
            case 5:
                // GameMap.flashing is consumed here, so one flash deals one 1200-point hit;
                // takeDamage with role 4 moves type 25 to 13 only when HP drops below 0.
                if (GameMap.flashing) {
                    GameMap.flashing = false;
                    takeDamage(1200, 4);
                    // Recompute stage from current HP
                    if (hp <= maxHp * 3 / 10) {
                        stateData[4] = 2;
                    } else if (hp <= maxHp * 6 / 10) {
                        stateData[4] = 1;
                    } else {
                        stateData[4] = 0;
                    }
                    // Catches HP of exactly 0, which takeDamage leaves in state 5 for type 25.
                    if (hp <= 0) {
                        setState(13);
                        return;
                    }
                }
                // Without a flash before stateData[1] runs out, the boss moves on to its drop
                // attack in 17.
                stateData[1] -= d;
                if (stateData[1] < 0) {
                    setState(17);
                }
                break;
            case 10:
                if (isFinished()) {
                    setState(3);
                }
                break;
            case 12:
                if (isFinished()) {
                    setState(5);
                }
                break;
            case 17:
                // hasBox(1) holds on every frame whose attack box is non-empty, so a long attack
                // frame spawns a row each frame; the ripple position is given in screen
                // coordinates.
                if (hasBox(1)) {
                    GameMap.spawnDropRow();
                    GameMap.startRipple(posX
                            + attackBoxX
                            - GameMap.scrollX,
                            posY + attackBoxY
                            - GameMap.scrollY);
                }
                if (isFinished()) {
                    setState(10);
                }
                break;
            case 13:
                if (isFinished()) {
                    setState(14);
                }
                break;
        }
    }

    // ================================================================
    // Type 10 -- boss
    // ================================================================
    void updateWithHero(Hero hero, int d) {
        // Type 10 hits the hero on contact at most once per 1000 ms and takes the hero's hits
        // through attackHero. It walks between walls in 0, each bump using a leg from stateData[3]
        // and leading through 1 to a shot burst in 3; with no legs left, 1 sends it home in 10,
        // then to the vulnerable state 5 for 4000 ms, then 17, which calls tryAttackPlayer, then
        // 7, which sizes the next summon from HP and starts a script before returning through 1 to
        // 0.
        if (hitBoxOverlaps(hero) && attackCooldown <= 0) {
            hero.onHit(getDamage(), attackKind, this);
            attackCooldown = 1000;
        }
        // The cooldown is decremented while at or above 0, so it settles just below zero between
        // hits.
        if (attackCooldown >= 0) {
            attackCooldown -= d;
        }
        // If the hit killed it, attackHero has already entered 13; the player is then frozen in
        // state 0 and every managed unit is given 0 HP.
        if (attackHero(hero)) {
            if (hp <= 0) {
                GameMap.player.setState(0);
                GameMap.player.skipMove = true;
                int effCount = GameMap.managedUnits.size();
                for (int ei = 0; ei < effCount; ei++) {
                    BattleUnit eff = (BattleUnit) GameMap.managedUnits
                            .elementAt(ei);
                    eff.hp = 0;
                }
            }
        } else if (state == 13) {
            // The 2000 ms death timer from setStateTimer; once it runs out the player may move
            // again.
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                GameMap.player.skipMove = false;
                setState(14);
            }
        } else if (state == 6) {
            if (stateTimer > 0) {
                stateTimer -= d;
            }
            if (isFinished()) {
                // After the hurt animation it goes to 5; setStateTimer skips state 5 when coming
                // from 6, so the vulnerable window continues with whatever stateTimer held.
                setState(5);
            }
        } else if (state == 1) {
            // The pause lasts 1000 ms after a summon; otherwise setStateTimer leaves stateTimer
            // alone and the pause lasts whatever remained. The state before the pause decides what
            // follows: after a burst, another walk while legs remain or the way home; after a
            // summon, a walk; after a wall bump, a burst; after reaching home, the vulnerable
            // state.
            if (stateTimer > 0) {
                stateTimer -= d;
            } else if (prevState == 3) {
                if (stateData[3] > 0) {
                    setState(0);
                } else {
                    setState(10);
                }
            } else if (prevState == 7) {
                setState(0);
            } else if (prevState == 0) {
                setState(3);
            } else if (prevState == 10) {
                setState(5);
            }
        } else if (state == 5) {
            // When the vulnerable window ends, every live managed unit with slotId above 100 dies
            // with its drops aimed at the focus enemy, and the boss starts its attack in 17.
            if (stateTimer <= 0) {
                // Kill the spawned effects with a slot id above 100
                for (int ei = 0; ei < GameMap.managedUnits.size(); ei++) {
                    BattleUnit eff = (BattleUnit) GameMap.managedUnits.elementAt(ei);
                    if (eff.slotId > 100 && eff.hp > 0) {
                        eff.hp = 0;
                        eff.altCamera = true;
                        eff.setState(13);
                    }
                }
                setState(17);
            } else {
                stateTimer -= d;
                selectAnimation(5, false, false);
            }
        } else if (state == 17) {
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                tryAttackPlayer();
                setState(7);
            }
            selectAnimation(17, false, false);
        } else if (state == 7) {
            if (stateTimer <= 0) {
                // stateData[4] was set to 100, 101 or 102 by remaining HP on entering 7.
                GameMap.startScript(stateData[4], -1);
                setState(1);
            } else {
                stateTimer -= d;
                selectAnimation(7, false, false);
            }
        } else if (state == 3) {
            // one shot per attack frame, repeated stateData[1] times
            if (hasBox(1) && !engaged) {
                GameMap.spawnFromPool(this, GameMap.player);
                engaged = true;
            }
            if (isFinished()) {
                if (stateData[0] >= stateData[1]) {
                    setState(1);
                } else {
                    stateData[0]++;
                    if (facing == 3) {
                        aimAngle += stateData[2];
                    } else if (facing == 1) {
                        aimAngle -= stateData[2];
                    }
                    selectAnimation(3, true, false);
                    engaged = false;
                }
            }
        } else if (state == 0) {
            // walk sideways, turning at walls
            if (blockedX == 1) {
                blockedX = 0;
                if (facing == 3) {
                    facing = 1;
                } else {
                    facing = 3;
                }
                if (stateData[3] > 0) {
                    stateData[3]--;
                    setState(1);
                }
            } else {
                // A vertical block re-rolls the horizontal facing at random.
                if (blockedY == 1) {
                    blockedX = 0;
                    if (GameCore.randomRange(0, 1) == 0) {
                        facing = 3;
                    } else {
                        facing = 1;
                    }
                }
                selectAnimation(0, false, false);
            }
        } else if (state == 10) {
            // walk back to the home column
            if (targetX == fixedX) {
                setState(1);
            } else if (fixedX < targetX && fixedX + velX >= targetX) {
                fixedX = targetX;
                velX = 0;
            } else if (fixedX > targetX && fixedX + velX <= targetX) {
                fixedX = targetX;
                velX = 0;
            }
            selectAnimation(10, false, false);
        }
    }

    // ================================================================
    // Type 12 -- projectile
    // ================================================================
    void updateSnipe(Hero hero, int d) {
        // Type 12 projectile. stateTimer counts its lifetime unless it holds 65535, which means
        // none; once negative the shot hides in 13. State 0 aims at homeTarget: a non-zero
        // steering result, meaning the target is already within speedLimit or stamina is gone,
        // leads to state 3, which hits the player for 10 at once and hides; otherwise the velocity
        // steerTowardTarget set carries it in state 2.
        if (stateTimer != 65535) {
            stateTimer -= d;
        }
        if (stateTimer < 0) {
            setState(13);
            return;
        }
        if (state == 0) {
            if (steerTowardTarget(homeTarget, d) != 0) {
                setState(3);
            } else {
                setState(2);
            }
        } else if (state == 2) {
            // Leaving the screen only hides and deactivates it; the state stays 2.
            if (!isOnScreen()) {
                visible = false;
                active = false;
            }
            if (extraState[0] == 1) {
                // homing projectile
                if (blockedX == 1 && blockedY == 1) {
                    velX = 0;
                    velY = 0;
                }
                if (blockedX == 1) {
                    velX = 0;
                } else if (blockedY == 1) {
                    velY = 0;
                } else {
                    steerTowardTarget(homeTarget, d);
                }
                if (hitBoxOverlaps(hero)) {
                    int dmg = getDamage();
                    // behaviorFlags equal to 1 makes the shot pierce: a hero in state 19 or 21 has
                    // their velocity halved and the shot vanishes without dealing damage;
                    // otherwise each overlapping frame quarters wanderSpeed and cuts velocity to
                    // three quarters, and the shot ends when wanderSpeed reaches 0, e.g. 300
                    // becomes 75, 18, 4, 1 and 0 over five frames.
                    if (behaviorFlags == 1) {
                        if (hero.state == 19 || hero.state == 21) {
                            hero.velX /= 2;
                            hero.velY /= 2;
                            setState(13);
                            return;
                        }
                        wanderSpeed /= 4;
                        velX = velX * 3 / 4;
                        velY = velY * 3 / 4;
                        if (wanderSpeed == 0) {
                            setState(13);
                        }
                    } else {
                        setState(13);
                    }
                    hero.onHit(dmg, attackKind, this);
                }
            } else {
                if (blockedX == 1 || blockedY == 1) {
                    setState(13);
                }
                if (hitBoxOverlaps(hero)) {
                    hero.onHit(getDamage(), attackKind, this);
                    setState(13);
                }
            }
        }
    }

    // Type 14
    void updateGuard(Hero hero, int d) {
        // Type 14: a hit from the hero through attackHero puts it in state 6 for the 200 ms
        // setStateTimer gives it, after which it returns to 1; a kill goes to 13, whose entry in
        // setState spawns drops and plays a sound.
        if (state == 6) {
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                setState(1);
            }
        }
        if (attackHero(hero)) {
            return;
        }
    }

    // ================================================================
    // Type 15 -- opened by touch, drops its reward
    // ================================================================
    void updateAggro(Hero hero, int d) {
        // Type 15 is triggered by body contact with the hero in state 0 or 1: it enters 13 and
        // saves progress with GameMap.saveHasExtra set. In 13 the first frame with a non-empty
        // hurt box spawns the coin, HP and stamina drops at the attack box position;
        // attackCooldown is cleared while idle and set to 1 after the spawn so it happens once.
        if (state == 1 || state == 0) {
            attackCooldown = 0;
            if (hero.overlaps(this)) {
                setState(13);
                GameMap.saveHasExtra = true;
                GameMap.saveProgress();
            }
        }
        if (state == 13) {
            if (hasBox(2) && attackCooldown <= 0) {
                GameMap.spawnHitFloaters(this, GameMap.player, coinDrop, hpDrop, staminaDrop, posX + attackBoxX, posY + attackBoxY);
                attackCooldown = 1;
            }
            if (isFinished()) {
                setState(14);
            }
        }
    }

    // ================================================================
    // Type 16 -- charges once the hero is in range
    // ================================================================
    void updateChase(Hero hero, int d) {
        // Type 16 waits in 1 until the hero enters range, then charges in 3 along the facing held
        // in behaviorFlags. A hit on the hero or a blocked axis ends the charge in 13, whose entry
        // spawns a new unit through GameMap.spawnObject, and the finished animation removes it
        // through 14. A hit taken in 6 returns it to its earlier state; since 6 stopped it, a
        // resumed charge is launched again from facing.
        if (state == 1) {
            if (isWithinRange(hero)) {
                setState(3);
            }
        } else if (state == 3) {
            if (hitBoxOverlaps(hero)) {
                hero.onHit(getDamage(), attackKind, this);
                setState(13);
                return;
            }
            selectAnimation(3, false, false);
            if (blockedX == 1 || blockedY == 1) {
                setState(13);
                return;
            }
        } else if (state == 6) {
            if (isFinished()) {
                setState(prevState);
            }
        } else if (state == 13) {
            if (isFinished()) {
                setState(14);
            }
        }
        if (attackHero(hero)) {
            return;
        }
    }

    // ================================================================
    // Type 21 -- charges and respawns at home
    // ================================================================
    void updateSpecial(Hero hero, int d) {
        // Type 21 charges like type 16 but comes back: from 13 it teleports to targetX/targetY,
        // plays its respawn animation in 5 with full HP and charges again in 3. While charging off
        // screen it gives up once it has passed the hero along its facing, and it cannot be hit
        // during 5.
        if (state != 1) {
            if (state == 5) {
                if (isFinished()) {
                    setState(3);
                }
            } else if (state == 3) {
                // stop once it has passed the hero while off screen
                if (!isOnScreen() && (facing == 2 && posY > GameMap.player.posY
                        || facing == 0 && posY < GameMap.player.posY
                        || facing == 3 && posX < GameMap.player.posX
                        || facing == 1 && posX > GameMap.player.posX)) {
                    setState(13);
                }
                if (hitBoxOverlaps(hero)) {
                    hero.onHit(getDamage(), attackKind, this);
                    setState(13);
                    return;
                }
                selectAnimation(3, false, false);
                if (blockedX == 1 || blockedY == 1) {
                    setState(13);
                }
            } else if (state == 6) {
                if (isFinished()) {
                    setState(prevState);
                }
            } else if (state == 13 && isFinished()) {
                setSubPosition(targetX, targetY);
                setState(5);
                hp = maxHp;
            }
        }
        // attackHero is skipped in state 5, so the respawn animation cannot be interrupted.
        if (state != 5 && attackHero(hero)) {
            return;
        }
    }

    // ================================================================
    // Type 18
    // ================================================================
    void updateStun(Hero hero, int d) {
        // Type 18 toggles between 1 and 6: the hero's attack box turns it to 6, whose entry claims
        // a free slot in GameMap.lightIds, and after durationBase it returns to 1, whose entry
        // releases the slot.
        if (state == 6) {
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                setState(1);
            }
            selectAnimation(6, false, false);
        } else if (state == 1) {
            if (hero.hitBoxOverlaps(this)) {
                setState(6);
            }
            selectAnimation(1, false, false);
        }
    }

    // ================================================================
    // Type 22 -- timed hazard that kills whatever it overlaps
    // ================================================================
    void updateTimers(int d) {
        // Type 22: state 5 counts durationBase down, then wakes every child into 5 and enters 3
        // itself, so linked hazards fire in a chain. In 3 its attack box sets HP to 0 for the hero
        // and for regular units strictly on screen that it overlaps; those units die through their
        // own update, e.g. the HP check at the top of updateCombat. It hides when the blast
        // animation ends.
        if (state == 5) {
            durationBase -= d;
            if (durationBase <= 0) {
                if (childIds != null && childIds.length > 0) {
                    int count = childIds.length;
                    for (int i = 0; i < count; i++) {
                        BattleUnit child = getChild(i);
                        child.setState(5);
                    }
                }
                setState(3);
            }
        } else if (state == 3) {
            BattleUnit h = GameMap.player;
            if (h.hp > 0 && hitBoxOverlaps(h)) {
                h.hp = 0;
            }
            int total = GameMap.allObjs.length;
            // Index 0 of GameMap.allObjs is skipped here, as in updateAttacking.
            for (int ai = 1; ai < total; ai++) {
                BattleUnit e = GameMap.allObjs[ai];
                if (e == null || e.dead) {
                    continue;
                }
                if (isNormalType(e.type) && e.isStrictlyOnScreen()) {
                    if (hitBoxOverlaps(e)) {
                        e.hp = 0;
                    }
                }
            }
            int eCount = GameMap.managedUnits.size();
            for (int ei = 0; ei < eCount; ei++) {
                BattleUnit e = (BattleUnit) GameMap.managedUnits
                        .elementAt(ei);
                if (e == null || e.dead) {
                    continue;
                }
                if (isNormalType(e.type) && e.isStrictlyOnScreen()) {
                    if (hitBoxOverlaps(e)) {
                        e.hp = 0;
                    }
                }
            }
            if (isFinished()) {
                visible = false;
            }
        }
    }

    // ================================================================
    // Type 19
    // ================================================================
    void updateSpawn(Hero hero, int d) {
        // Type 19: in 1 a hit from the hero's attack box moves it to 6; in 13 it counts stateTimer
        // down while the animation plays, then leaves through 14.
        if (state == 13) {
            if (isFinished()) {
                setState(14);
            } else {
                stateTimer -= d;
            }
        } else if (state == 1) {
            if (hero.hitBoxOverlaps(this)) {
                setState(6);
            }
            selectAnimation(1, false, false);
        }
    }

    // ================================================================
    // Type 26 -- pressed down while the hero stands on it
    // ================================================================
    void updateDrop(Hero hero, int d) {
        // Type 26 sinks while the hero's anchor point is strictly inside its attack box: the
        // sprite shifts 1 pixel right and 5 down, which moves the box too.
        if (state == 1) {
            if (hero.posX > posX + attackBoxX
                    && hero.posY > posY + attackBoxY
                    && hero.posX
                    < posX + attackBoxX
                    + attackBoxW
                    && hero.posY
                    < posY + attackBoxY
                    + attackBoxH) {
                posY = posY + 5;
                posX++;
                setPosition(posX, posY);
                setState(6);
            }
        } else if (state == 6) {
            // Adding the same 1 and 5 to the hero's coordinates makes this release test compare
            // against the box's unshifted place; leaving it shifts the sprite back and returns to
            // 1.
            if (hero.posX + 1 <= posX + attackBoxX
                    || hero.posY + 5 <= posY + attackBoxY
                    || hero.posX + 1 >= posX + attackBoxX + attackBoxW
                    || hero.posY + 5 >= posY + attackBoxY + attackBoxH) {
                posY = posY - 5;
                posX--;
                setPosition(posX, posY);
                setState(1);
            }
        }
    }

    // ================================================================
    // Type 20 -- regenerates HP and mirrors it to its first child
    // ================================================================
    void updateRegen(Hero hero, int d) {
        // Type 20: each time stateTimer runs out in state 1 it regains 1 HP up to maxHp and copies
        // maxHp and hp to the unit at childIds[0]. Hits come through attackHero, which takes a
        // flat 10 HP per hit in state 1.
        if (state == 6) {
            if (isFinished()) {
                setState(1);
            }
        } else if (state == 1) {
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                if (hp < maxHp) {
                    hp++;
                    if (childIds != null
                        && childIds.length != 0) {
                        GameMap.allObjs[childIds[0]].maxHp = maxHp;
                        GameMap.allObjs[childIds[0]].hp = hp;
                    }
                }
                // Adding durationBase instead of assigning it carries the overshoot: with
                // durationBase 200, a timer that ended at -13 restarts at 187.
                stateTimer += durationBase;
            }
            if (attackHero(hero)) {
                return;
            }
            selectAnimation(1, false, false);
        }
    }

    // ================================================================
    // Type 17 -- timed or owner-driven cycle
    // ================================================================
    void updateAI(Hero hero, int d) {
        // Type 17 deals contact damage in state 3 at most once per 1000 ms and runs one of three
        // cycles chosen by behaviorFlags. Bit 1: its own loop 1, 5, 3, 7 timed by durationBase,
        // secondaryTimer, cooldownLimit and secondaryTimer (3000, 600, 3500, 600 after loading).
        // Bit 2: charge half an owner secondaryTimer after the owner finishes an idle animation,
        // and drop back when the owner enters 5. Otherwise: mirror the owner's 5 and 7 with 400 ms
        // of extra delay. Owner is resolved first because setStateTimer reads owner.secondaryTimer
        // in these modes.
        if (attackCooldown >= 0) {
            attackCooldown -= d;
        }
        if (state == 3 && hitBoxOverlaps(hero)) {
            hero.onHit(getDamage(), attackKind, this);
            attackCooldown = 1000;
        }
        if ((behaviorFlags & 1) == 1) {
            // runs on its own timers
            if (state == 1) {
                if (stateTimer <= 0) {
                    setState(5);
                    return;
                }
                stateTimer -= d;
                if (isFinished()) {
                    selectAnimation(1, false, false);
                }
            } else if (state == 3) {
                if (stateTimer <= 0) {
                    setState(7);
                    return;
                }
                stateTimer -= d;
                if (isFinished()) {
                    selectAnimation(3, false, false);
                }
            } else if (state == 5) {
                if (stateTimer <= 0) {
                    setState(3);
                    return;
                }
                stateTimer -= d;
            } else if (state == 7) {
                if (stateTimer <= 0) {
                    setState(1);
                    return;
                }
                stateTimer -= d;
            }
        } else if ((behaviorFlags & 2) == 2) {
            // follows the owner's idle/charge states
            if (owner == null && childIds != null && childIds.length != 0) {
                owner = GameMap.allObjs[childIds[0]];
            }
            if (owner == null) {
                return;
            }
            if (owner.state == 1 && owner.isFinished()) {
                if (state == 1) {
                    setState(5);
                    return;
                }
            } else if (owner.state == 5 && state == 3) {
                setState(1);
                return;
            }
            if (state == 1) {
                if (isFinished()) {
                    selectAnimation(1, false, false);
                }
            } else if (state == 3) {
                if (isFinished()) {
                    selectAnimation(3, false, false);
                }
            } else if (state == 5) {
                if (stateTimer > 0) {
                    stateTimer -= d;
                } else {
                    setState(3);
                }
            }
        } else if ((behaviorFlags & 0) == 0) {
            // mirrors the owner's states 5 and 7
            if (owner == null && childIds != null && childIds.length != 0) {
                owner = GameMap.allObjs[childIds[0]];
            }
            if (owner == null) {
                return;
            }
            if (owner.state == 5) {
                if (state != 5) {
                    setState(5);
                    return;
                }
            } else if (owner.state == 7 && state != 7) {
                setState(7);
                return;
            }
            if (state == 1) {
                if (isFinished()) {
                    selectAnimation(1, false, false);
                }
            } else if (state == 3) {
                if (isFinished()) {
                    selectAnimation(3, false, false);
                }
            } else if (state == 5) {
                if (stateTimer <= 0) {
                    setState(3);
                    return;
                }
                stateTimer -= d;
            } else if (state == 7) {
                if (stateTimer <= 0) {
                    setState(1);
                    return;
                }
                stateTimer -= d;
            }
        }
    }

    // Applies the hero's attack to this unit; true when it was hit
    public boolean attackHero(Hero hero) {
        // Applies the hero's attack box to this unit and returns true when it landed, so callers
        // end their update for the frame. Type 20 loses a flat 10 HP in state 1. Other types are
        // immune in 13, 14, 16 and 19, during the hurt recoil while stateTimer runs, during the
        // protection in 4, and in any state but 1 while enraged. A landed hit deals
        // hero.getDamage(); a kill goes straight to 13, a crit to 4 and other hits to 6.
        if (collidable) {
            if (type == 20) {
                if (hero.hitBoxOverlaps(this)) {
                    GameMap.addHitSpark(hero, this);
                    if (state == 1) {
                        hp -= 10;
                    }
                    if (hp > 0) {
                        setState(6);
                    } else {
                        setState(13);
                    }
                    if (hero.attackPhase == 0) {
                        hero.attackPhase = 1;
                    }
                    return true;
                }
            } else if (state != 13 && state != 14 && state != 16 && state != 19) {
                boolean touching = false;
                boolean critHit = false;
                if (hero.hitBoxOverlaps(this)) {
                    // With hero.hitChance 25, rolls 0 to 24 crit, 25 in 100; type 6 cannot be
                    // crit.
                    int r = GameCore.randomRange(0, 99);
                    if (hero.hitChance > r && type != 6) {
                        critHit = true;
                    }
                    touching = true;
                }
                // The 130 ms knockback of state 6 and the secondaryTimer window of state 4 make
                // the unit untouchable.
                if (state == 6) {
                    if (stateTimer > 0) {
                        touching = false;
                    }
                } else if (state == 4 && secondaryTimer > 0) {
                    touching = false;
                }

                if (enraged && state != 1) {
                    touching = false;
                }

                // Type 3 blocks hits coming from the side it faces
                if (engaged && type == 3 && touching) {
                    if ((state == 1 || state == 2 || state == 0) && isFacingTarget(hero)) {
                        GameMap.addHitSpark(hero, this);
                        setState(8);
                        return true;
                    }
                    if (state == 8 && isFacingTarget(hero)) {
                        touching = false;
                    }
                }

                if (touching) {
                    GameMap.addHitSpark(hero, this);
                    int dealt = hero.getDamage();
                    hp -= dealt;
                    if (hp <= 0) {
                        setState(13);
                        return true;
                    }
                    if (critHit) {
                        setState(4);
                    } else {
                        setState(6);
                    }
                    if (hero.attackPhase == 0) {
                        hero.attackPhase = 1;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // Common AI for types 1..9
    public void updateCombat(Hero hero, int d) {
        // Regular units: 0 wanders near home, 1 idles and rolls the next action through
        // pickNextState, 2 approaches the hero, 5 dispatches a committed attack to 3 (melee), 15
        // (shot) or 17 (charge), 7 recovers into 1, 4, 6, 8 and 19 are hit reactions, 10 returns
        // home, 11 and 12 sidestep, 18 follows a tile path, and 13 plays the death into 14. The
        // hero's attack is applied first each frame, and a landed hit ends the update.
        if (type == 6) {
            int dbg = 0;
        }
        // Catches HP set to 0 from outside, e.g. by type 22 or the type 10 boss, so such units
        // still play their death and drops.
        if (hp <= 0 && state != 13 && state != 19) {
            setState(13);
            return;
        }
        if (attackCooldown >= 0) {
            attackCooldown -= d;
        }
        if (attackHero(hero)) {
            return;
        }
        // behaviorFlags 8 lets a wandering or approaching unit that has not committed to an attack
        // step aside once the hero is in combat. findFlankSpot with 65536 triggers within a
        // Manhattan distance of 32768 in 24.8, which is 128 pixels, and returns 500 ms, or 1000 ms
        // inside 64 pixels.
        if (hero.inCombat && (behaviorFlags & 8) == 8 && (state == 0 || state == 2)
                && attackMode != 5 && attackMode != 6 && attackMode != 7) {
            int durRaw = findFlankSpot(GameMap.player, 65536);
            if (durRaw != -1) {
                attackMode = 3;
                stateTimer = durRaw;
                setState(12);
                return;
            }
        }
        // GameMap.enemiesGoHome recalls every unit that is not already wandering, idle, returning
        // or dying.
        if (GameMap.enemiesGoHome && state != 1 && state != 0 && state != 10 && state != 13) {
            setState(10);
            return;
        }
        // The knockback velocity set on entering 6 lasts until stateTimer (130 ms) runs out. A
        // secondaryTimer of 65535 means the hero was not attacking, so the unit waits for the hurt
        // animation; otherwise it stays stunned for the hero's stunDuration, looping the idle
        // animation once the hurt one ends.
        if (state == 6) {
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                velX = 0;
                velY = 0;
            }
            if (secondaryTimer == 65535) {
                if (isFinished()) {
                    setState(1);
                }
            } else {
                if (secondaryTimer > 0) {
                    secondaryTimer -= d;
                }
                if (secondaryTimer <= 0) {
                    setState(1);
                }
                if (isFinished()) {
                    selectAnimation(1, false, false);
                }
            }
        } else if (state == 13) {
            // The death animation is reselected every frame so type 2 can chain its sequences, and
            // the attack box still hurts the hero while dying; after the 4000 ms timer the unit is
            // removed through 14.
            selectAnimation(13, false, false);
            if (hitBoxOverlaps(hero)) {
                hero.onHit(getDamage(), attackKind, this);
            }
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                setState(14);
            }
        } else if (state == 10) {
            // off screen -> snap back home
            if (!isStrictlyOnScreen()) {
                // setPosition takes pixels, so home is shifted down from 24.8.
                setPosition(targetX >> 8, targetY >> 8);
                setState(0);
                return;
            }
            // Steering home waits while a detour tile is set and not yet reached;
            // steerTowardTarget(this) returns 2 inside leashRange, which resumes wandering.
            if (blockedX != 1 && blockedY != 1) {
                if ((tileColumn == -1 || posX / 16 == tileColumn) && (tileRow == -1 || posY / 16 == tileRow)) {
                    tileRow = -1;
                    tileColumn = -1;
                    if (steerTowardTarget(this, d) == 2) {
                        setState(0);
                    }
                }
            } else {
                // On a blocked axis a detour toward home is planned instead.
                resolveBlockedTile(targetX, targetY);
            }
            selectAnimation(10, false, true);
        } else if (state == 0) {
            // wander -- bounce off walls
            if (blockedX == 1) {
                blockedX = 0;
                velX = -velX;
            }
            if (blockedY == 1) {
                blockedY = 0;
                velY = -velY;
            }
            // Before this, a blocked axis reverses that velocity component. Spotting the hero
            // needs range plus a clear tile line, and bit 1 passes onlyColA to the line test;
            // pickNextState returning the current state means keep wandering.
            if ((behaviorFlags & 1) == 1) {
                if (traceLine(hero, false, true) == 1) {
                    int next = pickNextState(GameCore.randomRange(0, 99));
                    if (next != state) {
                        setState(next);
                        return;
                    }
                }
            } else if (traceLine(hero, false, false) == 1) {
                int next = pickNextState(GameCore.randomRange(0, 99));
                if (next != state) {
                    setState(next);
                    return;
                }
            }
            // The wander timer only counts down here; its expiry is acted on below.
            if (stateTimer > 0) {
                stateTimer -= d;
            }

            // distance from home against the wander radius
            int dx = (fixedX - targetX) >> 8;
            int dy = (fixedY - targetY) >> 8;
            int rr = leashRange >> 8;
            // dx and dy are pixel offsets from home, so this is positive outside the leash circle:
            // at dx 30, dy 40 and leashRange 40 pixels it is 2500 minus 1600, i.e. 900.
            int wanderDist = dx * dx + dy * dy - rr * rr;
            // Outside the circle while moving diagonally, or when the wander time is used up, the
            // unit stops and idles.
            if ((wanderDist > 0 && velX != 0 && velY != 0) || stateTimer <= 0) {
                setState(1);
                return;
            }
            // A new wander velocity is chosen when outside the circle while moving on at most one
            // axis, or when standing still: bit 2 moves vertically and bit 4 horizontally toward
            // home's row or column, with a random direction when level with it.
            if ((wanderDist > 0 || (velX == 0 && velY == 0)) && wanderSpeed != 0) {
                int sign = 0;
                if (GameCore.randomRange(0, 1) > 0) {
                    sign = -1;
                } else {
                    sign = 1;
                }
                if ((behaviorFlags & 2) == 2) {
                    if (targetY > fixedY) {
                        sign = 1;
                    } else if (targetY < fixedY) {
                        sign = -1;
                    }
                    velY = sign * wanderSpeed;
                    velX = 0;
                } else if ((behaviorFlags & 4) == 4) {
                    if (targetX > fixedX) {
                        sign = 1;
                    } else if (targetX < fixedX) {
                        sign = -1;
                    }
                    velX = sign * wanderSpeed;
                    velY = 0;
                } else {
                    // Otherwise wanderSpeed is split at random between the axes, each pointing
                    // back toward home: with wanderSpeed 200 and r1 70, a unit at or right of and
                    // at or below home gets velX -70 and velY -130.
                    int r1 = GameCore.randomRange(0, wanderSpeed);
                    int r2 = wanderSpeed - r1;
                    if (dx >= 0) {
                        velX = -r1;
                    } else {
                        velX = r1;
                    }
                    if (dy >= 0) {
                        velY = -r2;
                    } else {
                        velY = r2;
                    }
                }
            }
            selectAnimation(0, false, true);
        } else if (state == 1) {
            // When the idle time runs out, a unit not in combat wanders again; in combat, bit 1
            // units out of range wander, uncommitted units roll a new action, and committed units
            // (attackMode 5, 6 or 7) go to 5 to attack.
            if (stateTimer > 0) {
                stateTimer -= d;
            } else if (inCombat) {
                if ((behaviorFlags & 1) == 1 && !isWithinRange(hero)) {
                    setState(0);
                    return;
                }
                if (attackMode != 5 && attackMode != 6 && attackMode != 7) {
                    setState(pickNextState(GameCore.randomRange(0, 99)));
                    return;
                }
                setState(5);
            } else {
                setState(0);
            }
        } else if (state == 18) {
            // follow a tile path toward the hero
            if (path == null) {
                pathIndex = 0;
                // Path steps are 32-pixel tiles, stored row then column.
                path = Navigation.findPath(posY / 32, posX / 32,
                        hero.posY / 32, hero.posX / 32);
            }
            // With no path it drops back to the plain approach; leaving 18 makes setState clear
            // the path and release the chaser slot.
            if (path == null) {
                setState(2);
                return;
            }
            if (blockedX != 1 && blockedY == 1) {
            }
            // Reaching the current waypoint advances to the next pair; the walk ends when the new
            // index would be the last pair, so the final pair is never steered to. With six
            // entries, arriving at index 2 moves to 4, and 4 + 2 >= 6 ends in state 1.
            if (posX / 32 == path[pathIndex + 1] && posY / 32 == path[pathIndex]) {
                pathIndex += 2;
                if (pathIndex + 2 >= path.length) {
                    setState(1);
                    pathIndex = 0;
                    path = null;
                    return;
                }
            }
            // Diagonal steps scale moveSpeed by 256/361, about 0.71, so each axis gets roughly
            // moveSpeed divided by the square root of 2: moveSpeed 1000 gives 709 on both axes.
            // The signs below then point each axis toward the waypoint.
            if (path[pathIndex] != posY / 32 && path[pathIndex + 1] != posX / 32) {
                velX = moveSpeed * 256 / 361;
                velY = velX;
            } else if (path[pathIndex] != posY / 32) {
                velX = 0;
                velY = moveSpeed;
            } else {
                velX = moveSpeed;
                velY = 0;
            }
            velX *= path[pathIndex + 1] > posX / 32 ? 1 : -1;
            velY *= path[pathIndex] > posY / 32 ? 1 : -1;
            selectAnimation(2, false, true);
            return;
        } else if (state == 2) {
            // attackMode 1 walks to the flank row or column through chooseDirection; once that
            // reports done, the unit switches to a plain approach (mode 4) and re-enters 2, which
            // resets canAttack and the blocked counter.
            if (attackMode == 1) {
                int result = chooseDirection();
                if (result == 2) {
                    attackMode = 4;
                    setState(2);
                }
            } else {
                // keep out of the way of other approaching units
                for (int ni = 0; ni < GameMap.allObjs.length; ni++) {
                    BattleUnit o = GameMap.allObjs[ni];
                    if (o == null) {
                        continue;
                    }
                    if (o == this) {
                        continue;
                    }
                    if (!isNormalType(o.type)) {
                        continue;
                    }
                    if (!o.isOnScreen()) {
                        continue;
                    }
                    // Among on-screen regular units, meeting another approaching unit that holds
                    // canAttack makes this one stop and give up canAttack if the other is closer
                    // to the hero; either way it skips its own steering this frame.
                    if (o.state == 2) {
                        // the one further from the hero stops
                        if (o.canAttack && o.overlaps(this)) {
                            int d1 = hero.posX - o.posX;
                            int d2 = hero.posY - o.posY;
                            int d3 = hero.posX - posX;
                            int d4 = hero.posY - posY;
                            if (d1 * d1 + d2 * d2 < d3 * d3 + d4 * d4) {
                                canAttack = false;
                                velX = 0;
                                velY = 0;
                            }
                            return;
                        }
                    } else if ((o.state == 1 || o.state == 5) && o.overlaps(this)) {
                        // Meeting an idle or attacking unit: within speedLimit (Manhattan, 24.8)
                        // of the hero it idles; otherwise it sidesteps in 11 perpendicular to the
                        // line to the hero, e.g. offsets of 30 and 40 pixels, distance 50, with
                        // wanderSpeed 100 give velX -80 and velY 60.
                        int r1 = hero.posX - o.posX;
                        int r2 = hero.posY - o.posY;
                        int dist = GameCore.sqrtFixed(r1 * r1 + r2 * r2);
                        int hdx = hero.fixedX;
                        int hdy = hero.fixedY;
                        int cdx = fixedX;
                        int cdy = fixedY;
                        if (Math.abs(hdx - cdx) + Math.abs(hdy - cdy) < speedLimit) {
                            setState(1);
                            return;
                        }
                        // canAttack is cleared after setState(11) because entering 11 sets it
                        // true. setStateTimer gives 11 a time only when coming from 0, so this
                        // sidestep lasts whatever stateTimer still held.
                        setState(11);
                        canAttack = false;
                        // sidestep perpendicular to the hero direction
                        velX = -wanderSpeed * r2 / dist;
                        velY = wanderSpeed * r1 / dist;
                        return;
                    }
                }
                // Reached only when no overlapping unit interfered this frame.
                canAttack = true;

                // Steering toward the hero runs when stopped, or when no detour is pending or its
                // tile is reached: a result of 2 (within speedLimit) while still allowed to attack
                // makes it idle and roll an action; 1 (stamina gone outside the guard zone) sends
                // it home.
                if (blockedX != 1 && blockedY != 1) {
                    if (velX == 0 && velY == 0) {
                        tileRow = -1;
                        tileColumn = -1;
                        int hitResult = steerTowardTarget(hero, d);
                        if (canAttack && hitResult == 2) {
                            setState(1);
                            return;
                        }
                        if (hitResult == 1) {
                            setState(10);
                            return;
                        }
                    } else if ((tileColumn == -1 || posX / 16 == tileColumn) && (tileRow == -1 || posY / 16 == tileRow)) {
                        tileRow = -1;
                        tileColumn = -1;
                        int hitResult = steerTowardTarget(hero, d);
                        if (canAttack && hitResult == 2) {
                            setState(1);
                        } else if (hitResult == 1) {
                            setState(10);
                        }
                    }
                } else {
                    // The counter resets on entering 2, so the fifth blocked frame since then
                    // switches to pathfinding in 18 when no other unit is doing so, or to a
                    // sidestep in 11; earlier blocked frames plan a tile detour toward the hero.
                    counter++;
                    if (counter >= 5) {
                        counter = 0;
                        if (activeChasers < 1) {
                            setState(18);
                        } else {
                            setState(11);
                        }
                        return;
                    }
                    resolveBlockedTile(hero.fixedX, hero.fixedY);
                }
            }
            selectAnimation(2, false, true);
        } else if (state == 11) {
            // The sidestep ends by returning to the state before 11.
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                setState(prevState);
            }
        } else if (state == 5) {
            // Dispatch of a committed attack: mode 6 melee in 3, mode 7 charge in 17, anything
            // else (mode 5) a shot in 15.
            if (attackMode == 6) {
                setState(3);
            } else if (attackMode == 7) {
                setState(17);
            } else {
                setState(15);
            }
        } else if (state == 3) {
            // type 8 sticks to the hero after its first hit
            if (type == 8 && extraState[0] == 1) {
                // Type 8 keeps the offset it had at its first hit and is placed there relative to
                // the hero each frame; + binds before >>, so the 24.8 sum is shifted into pixels.
                setPosition(hero.fixedX + extraState[1] >> 8,
                        hero.fixedY + extraState[2] >> 8);
            }
            if (hitBoxOverlaps(hero)) {
                hero.onHit(getDamage(), attackKind, this);
                if (type == 8 && extraState[0] == 0) {
                    extraState[0] = 1;
                    extraState[1] = fixedX - hero.fixedX;
                    extraState[2] = fixedY - hero.fixedY;
                }
                // The 120 ms cooldown stops hitBoxOverlaps for that long, so one swing does not
                // hit on consecutive frames.
                attackCooldown = 120;
            }
            if (isFinished()) {
                setState(7);
            }
        } else if (state == 17) {
            if (stateTimer > 0) {
                stateTimer -= d;
            }
            // Hitting a wall ends the charge timer and stops the unit.
            if (blockedX != 0 || blockedY != 0) {
                stateTimer = 0;
                velX = 0;
                velY = 0;
            }
            if (hitBoxOverlaps(hero)) {
                // variant2 2 doubles damage; variant2 0 sets no cooldown here, so its hits can
                // repeat on every overlapping frame.
                int dmg = getDamage();
                if (variant2 == 2) {
                    dmg *= 2;
                    attackCooldown = 120;
                } else if (variant2 == 1) {
                    attackCooldown = 200;
                }
                hero.onHit(dmg, attackKind, this);
            }
            if (isFinished() && stateTimer <= 0) {
                setState(7);
            }
            if (finishing) {
                selectAnimation(17, false, false);
            }
        } else if (state == 15) {
            // ranged attack, one shot per attack frame
            if (hasBox(1) && attackCooldown <= 0) {
                GameMap.spawnFromPool(this, GameMap.player);
                // attackCooldown limits shots to one per 120 ms while the attack box is present.
                attackCooldown = 120;
            }
            if (isFinished()) {
                setState(7);
            }
        } else if (state == 7) {
            if (isFinished()) {
                setState(1);
            }
        } else if (state == 12) {
            // Flank move: runs for the 500 or 1000 ms findFlankSpot returned, then resumes the
            // state before 12.
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                setState(prevState);
            }
        } else if (state == 4) {
            // Crit stun: no movement; secondaryTimer is the protection window attackHero checks,
            // and the unit idles after stateTimer.
            velX = 0;
            velY = 0;
            if (secondaryTimer > 0) {
                secondaryTimer -= d;
            } else {
                secondaryTimer = 0;
            }
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                setState(1);
            }
            selectAnimation(4, false, false);
        } else if (state == 16) {
            if (isFinished()) {
                setState(1);
            }
        } else if (state == 8) {
            // Block recoil: knockback until stateTimer ends, then idle once the animation
            // finishes.
            if (stateTimer > 0) {
                stateTimer -= d;
            } else {
                velX = 0;
                velY = 0;
            }
            if (isFinished()) {
                setState(1);
            }
        } else if (state == 19 && isFinished()) {
            // After the first heavy-hit sequence (base 40) the follow-up sequence plays; after
            // that a living unit resumes the approach and a dead one dies.
            if (isCurrentSequence(GameCore.lookupFlip(type, 40))) {
                selectAnimation(19, true, true);
            } else if (hp > 0) {
                setState(2);
            } else {
                setState(13);
            }
        }
    }

    // take damage from various sources
    public int takeDamage(int dmg, int role) {
        // Damage from sources other than the hero's melee, ignored in 13, 14 and 16. Role 4 is a
        // heavy hit: type 25 only checks for death (HP below 0), and other types enter 19 even
        // when killed, leaving 19 for 13 afterwards. Role 5 hurts (6) or kills (13). Other roles
        // do nothing, and the return value is 0 in every case.
        if (state != 13 && state != 14 && state != 16) {
            switch (role) {
                case 4:
                    hp -= dmg;
                    if (type == 25) {
                        if (hp < 0) {
                            setState(13);
                        }
                        break;
                    }
                    setState(19);
                    break;
                case 5:
                    hp -= dmg;
                    if (hp > 0) {
                        setState(6);
                        break;
                    }
                    setState(13);
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    public void advanceFrames(int d) {
        // blinkFrames falls by one per call, then SpriteAnimation advances the animation.
        if (blinkFrames > 0) {
            blinkFrames--;
        }
        super.advance(d);
    }

    public void readFromShorts(short[] data, int start) {
        // Reads 32 consecutive shorts from start, in the same order readFromBytes uses; probMax is
        // the 20th field and probTop the 21st. Radii become 24.8 by shifting, speeds become (value
        // << 8) * 32 / 100, and the probability steps are summed into cumulative thresholds. maxHp
        // is copied from hp before level scaling, so both scale together.
        int cursor = start;
        behaviorFlags = data[cursor++];
        range = data[cursor++] << 8;
        phase = data[cursor++];
        hitFlags = data[cursor++];
        cooldownLimit = data[cursor++];
        maxDamage = data[cursor++];
        minDamage = data[cursor++];
        fastSpeed = ((data[cursor++] << 8) * 32) / 100;
        slowSpeed = ((data[cursor++] << 8) * 32) / 100;
        variant2 = data[cursor++];
        coinDrop = data[cursor++];
        hpDrop = data[cursor++];
        staminaDrop = data[cursor++];
        aggroChance = data[cursor++];
        probLow = data[cursor++];
        probBase = data[cursor++];
        probCap = data[cursor++] + probBase;
        probMid = data[cursor++];
        probHigh = data[cursor++];
        probMax = data[cursor++];
        probTop = data[cursor++];
        maxAggression = data[cursor++];
        aggression = data[cursor++];
        hp = data[cursor++];
        variant = data[cursor++];
        visible = data[cursor++] == 1;
        moveSpeed = ((data[cursor++] * 32) << 8) / 100;
        wanderSpeed = ((data[cursor++] * 32) << 8) / 100;
        guardRadius = data[cursor++] << 8;
        leashRange = data[cursor++] << 8;
        durationBase = data[cursor++];
        state = data[cursor++];
        probMid += probLow;
        probHigh += probMid;
        probTop += probHigh;
        probMax += probTop;
        maxHp = hp;
        // Both zero means no damage was given; 50 to 100 is used.
        if (minDamage == maxDamage && minDamage == 0) {
            minDamage = 50;
            maxDamage = 100;
        }
        setState(state);
        // Cleared after setState, so any velocity the entry action set, such as type 10's walk in
        // state 0, is dropped; readFromBytes keeps it.
        velX = 0;
        velY = 0;
        active = true;
        speedLimit = slowSpeed;
        // A table value of -1 is read as no duration.
        if (durationBase == -1) durationBase = 0;
        lastHitId = -1;
        // setState has already run, so a timer it seeded used the loaded values, not these fixed
        // type 17 timings; its owner link points at index 0 of GameMap.allObjs.
        if (type == 17) {
            durationBase = 3000;
            cooldownLimit = 3500;
            secondaryTimer = 600;
            stamina = 1000;
            this.childIds = new int[1];
            childIds[0] = 0;
        } else if (type == 25 && durationBase <= 0) {
            durationBase = 2000;
            attackCooldown = durationBase;
        }
        if (isNormalType(type)) {
            applyLevelScale();
        }
    }

    public void readFromBytes(byte[] data) {
        // Same 32-field layout as readFromShorts, but each field is a big-endian signed 16-bit
        // value in two bytes, so data needs at least 64 bytes. Unlike readFromShorts it keeps the
        // velocity setState sets and adds overrides for types 22, 9, 25 and 26.
        int pos = 0;
        int tmp = 0;
        // The high byte is sign-extended by the shift and the low byte masked with 0xFF: bytes
        // 0xFF, 0x38 give -256 | 0x38, which is -200.
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        behaviorFlags = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        range = tmp << 8;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        phase = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        hitFlags = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        cooldownLimit = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        maxDamage = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        minDamage = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        fastSpeed = ((tmp << 8) * 32) / 100;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        slowSpeed = ((tmp << 8) * 32) / 100;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        variant2 = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        coinDrop = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        hpDrop = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        staminaDrop = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        aggroChance = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        probLow = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        probBase = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        probCap = tmp + probBase;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        probMid = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        probHigh = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        probMax = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        probTop = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        maxAggression = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        aggression = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        hp = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        variant = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        visible = tmp == 1;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        moveSpeed = ((tmp << 8) * 32) / 100;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        wanderSpeed = ((tmp << 8) * 32) / 100;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        guardRadius = tmp << 8;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        leashRange = tmp << 8;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        durationBase = tmp;
        pos++;
        tmp = data[pos] << 8;
        pos++;
        tmp |= data[pos] & 0x00FF;
        state = tmp;
        probMid += probLow;
        probHigh += probMid;
        probTop += probHigh;
        probMax += probTop;
        maxHp = hp;
        if (minDamage == maxDamage && minDamage == 0) {
            minDamage = 50;
            maxDamage = 100;
        }
        if (this.type == 10) {
        }
        setState(state);
        active = true;
        speedLimit = slowSpeed;
        if (durationBase == -1) {
            durationBase = 0;
        }
        lastHitId = -1;
        if (type == 17) {
            durationBase = 3000;
            cooldownLimit = 3500;
            secondaryTimer = 600;
            stamina = 1000;
            this.childIds = new int[1];
            childIds[0] = 0;
        } else if (type == 22) {
            // Type 22 gets a default 1000 ms fuse.
            if (durationBase <= 0) {
                durationBase = 1000;
            }
            // Loaded in state 0 it starts dead, so update() leaves it idle until setState(5)
            // revives it.
            dead = state == 0;
        } else if (type != 5) {
            if (type == 9) {
                // With probBase 0 a committed attack skips the mode-6 melee branch of
                // pickNextState.
                probBase = 0;
                probCap = 100;
            } else if (type == 25) {
                if (durationBase <= 0) {
                    durationBase = 2000;
                    attackCooldown = durationBase;
                }
            } else if (type == 26) {
                // Assigned after setState has run, so no entry action for 1 takes place;
                // updateDrop starts in 1.
                state = 1;
            }
        }
        if (isNormalType(type)) {
            applyLevelScale();
        }
    }

    public void applyLevelScale() {
        // Scales damage and HP by LevelData.levelScales for the current level, in percent;
        // GameMap.level counts from 1. An entry of 120 turns maxDamage 100 into 120. Each call
        // compounds, so it belongs once per load.
        maxDamage = (maxDamage * LevelData.levelScales[GameMap.level - 1]) / 100;
        minDamage = (minDamage * LevelData.levelScales[GameMap.level - 1]) / 100;
        maxHp = (maxHp * LevelData.levelScales[GameMap.level - 1]) / 100;
        hp = (hp * LevelData.levelScales[GameMap.level - 1]) / 100;
    }

    public void move(int dt) {
        // Both flags are reset first so the AI sees only this frame's refusals.
        blockedX = 0;
        blockedY = 0;
        for (int j = 0; j < GameMap.effectPool.size(); j++) {
            BattleUnit enemy = (BattleUnit) GameMap.effectPool.elementAt(j);
            // Engaged, strictly on-screen units in GameMap.effectPool act as solid: each axis step
            // is tried, the unit's anchor point is tested strictly inside the other's body box,
            // and the step is undone either way; a hit marks the axis blocked and cancels any
            // detour.
            if (!enemy.engaged || !enemy.isStrictlyOnScreen()) {
                continue;
            }
            if (this.velX != 0) {
                if (blockedX == 0) {
                    fixedX += velX;
                    this.posX = (fixedX >> 8);
                    if (this.posX > enemy.posX + enemy.bodyBoxX && this.posY > enemy.posY + enemy.bodyBoxY
                            && this.posX < enemy.posX + enemy.bodyBoxX + enemy.bodyBoxW
                            && this.posY < enemy.posY + enemy.bodyBoxY + enemy.bodyBoxH) {
                        blockedX = 1;
                        tileColumn = -1;
                        tileRow = -1;
                    }
                    fixedX -= velX;
                    this.posX = (fixedX >> 8);
                }
            }
            if (this.velY != 0) {
                if (blockedY == 0) {
                    this.fixedY += this.velY;
                    this.posY = (this.fixedY >> 8);
                    if (this.posX > enemy.posX + enemy.bodyBoxX && this.posY > enemy.posY + enemy.bodyBoxY
                            && this.posX < enemy.posX + enemy.bodyBoxX + enemy.bodyBoxW
                            && this.posY < enemy.posY + enemy.bodyBoxY + enemy.bodyBoxH) {
                        blockedY = 1;
                        this.tileColumn = -1;
                        tileRow = -1;
                    }
                    this.fixedY -= this.velY;
                    this.posY = (this.fixedY >> 8);
                }
            }
        }
        if (GameMap.boundsEnabled) {
            // When bounds are enabled, a unit strictly inside is blocked on both axes if its next
            // position would reach an edge, and a unit outside is blocked if its next position
            // would land strictly inside.
            if (posX > GameMap.boundLeft && posX < GameMap.boundRight && this.posY > GameMap.boundTop && posY < GameMap.boundBottom) {
                int nx = (fixedX + velX) >> 8;
                int ny = (fixedY + this.velY) >> 8;
                // Type 24 ignores the bounds, so its fall is not stopped here.
                if (type != 24) {
                    if (nx <= GameMap.boundLeft || nx >= GameMap.boundRight || ny <= GameMap.boundTop || ny >= GameMap.boundBottom) {
                        blockedX = 1;
                        blockedY = 1;
                        tileColumn = -1;
                        this.tileRow = -1;
                    }
                }
            } else {
                int nx = (this.fixedX + this.velX) >> 8;
                int ny = (fixedY + this.velY) >> 8;
                if (type != 24) {
                    if (ny > GameMap.boundTop && ny < GameMap.boundBottom && nx > GameMap.boundLeft && nx < GameMap.boundRight) {
                        blockedY = 1;
                        blockedX = 1;
                        tileColumn = -1;
                        this.tileRow = -1;
                    }
                }
            }
        }
        // X is applied first, so the Y tile test below uses the new posX.
        if (velX != 0) {
            if (blockedX == 0) {
                this.fixedX += this.velX;
                posX = (this.fixedX >> 8);
                boolean canMove = true;
                // Projectiles are stopped only by tile type 1; other units need the 16-pixel
                // passability test. A refused step is undone and cancels any detour tile.
                if (type == 12) {
                    if (GameMap.hasTileType(false, this.posX, this.posY, 1)) {
                        canMove = false;
                    }
                } else {
                    if (!GameMap.isPassable(false, this.posX, this.posY, 16)) {
                        canMove = false;
                    }
                }
                if (!canMove) {
                    blockedX = 1;
                    tileColumn = -1;
                    this.tileRow = -1;
                    this.fixedX -= this.velX;
                    posX = (this.fixedX >> 8);
                }
            }
        }
        if (this.velY != 0) {
            if (blockedY == 0) {
                this.fixedY += this.velY;
                this.posY = (this.fixedY >> 8);
                boolean canMove = true;
                if (type == 12) {
                    if (GameMap.hasTileType(false, posX, this.posY, 1)) {
                        canMove = false;
                    }
                } else {
                    if (!GameMap.isPassable(false, posX, this.posY, 16)) {
                        canMove = false;
                    }
                }
                // Type 24 is not blocked on Y by tiles here; updateAttacking does its own landing
                // test.
                if (type == 24) {
                    canMove = true;
                }
                if (!canMove) {
                    this.blockedY = 1;
                    this.tileColumn = -1;
                    this.tileRow = -1;
                    this.fixedY -= this.velY;
                    this.posY = (this.fixedY >> 8);
                }
            }
        }
        // Syncs the pixel position with the final fixed-point position.
        this.setSubPosition(this.fixedX, this.fixedY);
    }

    public int scaledDuration(int base, int perKill) {
        // perKill times durationBase is a bonus in hundredths of a percent: base 2000, perKill 100
        // and durationBase 50 give 2000 + 100·50·2000/10000, i.e. 3000. perKill 0 returns base
        // unchanged. The product is formed in int, so with perKill 100 and base 4000 it overflows
        // once durationBase exceeds about 5368.
        return base + perKill * durationBase * base / 10000;
    }

    public void stopMoving() {
        this.velX = 0;
        this.velY = 0;
    }

    public void setStateTimer(int dt) {
        // Seeds stateTimer, and for some states secondaryTimer, for the state just entered,
        // reading this.state; setState calls it last. Every call first zeroes stamina, so unless
        // it is raised again steerTowardTarget reports exhaustion as soon as both the unit and its
        // target are beyond guardRadius from home.
        this.stamina = 0;
        if (isNormalType(this.type)) {
            switch (this.state) {
                case 0:
                    // Wander lasts 2000 ms stretched by durationBase; idle lasts 500 after a flank
                    // move and 1000 otherwise, both stretched.
                    this.stateTimer = scaledDuration(2000, 100);
                    break;
                case 1:
                    if (this.prevState == 12) {
                        this.stateTimer = scaledDuration(500, 100);
                    } else if (this.prevState == 6) {
                        this.stateTimer = scaledDuration(1000, 100);
                    } else {
                        this.stateTimer = scaledDuration(1000, 100);
                    }
                    // Type 8 coming from an approach, and any enraged unit, act without the idle
                    // wait.
                    if (this.type == 8 && this.prevState == 2) {
                        this.stateTimer = 0;
                    }
                    if (this.enraged) {
                        this.stateTimer = 0;
                    }
                    break;
                case 2:
                    this.stateTimer = scaledDuration(1500, 100);
                    break;
                case 4:
                    this.stateTimer = scaledDuration(2000, 100);
                    // secondaryTimer is the crit protection window attackHero checks.
                    this.secondaryTimer = scaledDuration(2000, 0);
                    break;
                case 6:
                    // 130 ms of knockback for hurt and block recoil, not stretched by
                    // durationBase.
                    this.stateTimer = scaledDuration(130, 0);
                    break;
                case 8:
                    this.stateTimer = scaledDuration(130, 0);
                    break;
                case 11:
                    // Only a sidestep started from wandering gets a time; otherwise stateTimer
                    // keeps what remained.
                    if (this.prevState == 0) {
                        this.stateTimer = scaledDuration(200, 0);
                    }
                    break;
                case 13:
                    // Dying lasts 4000 ms; type 2's death chain switches sequence once under 500
                    // remain.
                    this.stateTimer = scaledDuration(4000, 0);
                    break;
                case 17:
                    // Only the variant2 1 charge is timed (1000 ms); the others end with their
                    // animation.
                    if (variant2 == 0) {
                        stateTimer = 0;
                    } else if (variant2 == 1) {
                        stateTimer = scaledDuration(1000, 0);
                    } else {
                        stateTimer = 0;
                    }
                    break;
                default:
                    this.stateTimer = 0;
                    break;
            }
        } else if (this.type == 10) {
            // Type 10 timings in ms; state 1 keeps its running timer unless entered from 7, and
            // state 5 keeps it when entered from 6.
            switch (this.state) {
                case 0:
                    this.stateTimer = 0;
                    break;
                case 1:
                    if (this.prevState == 7) {
                        this.stateTimer = 1000;
                    }
                    break;
                case 5:
                    if (this.prevState != 6) {
                        this.stateTimer = 4000;
                    }
                    break;
                case 6:
                    break;
                case 7:
                    this.stateTimer = 2000;
                    break;
                case 13:
                    this.stateTimer = 2000;
                    break;
                case 17:
                    this.stateTimer = 3000;
                    break;
                default:
                    this.stateTimer = 0;
                    break;
            }
        } else if (this.type == 14) {
            switch (this.state) {
                case 6:
                    this.stateTimer = 200;
                    break;
                default:
                    this.stateTimer = 0;
                    break;
            }
        } else if (this.type == 17) {
            // Bit 1 uses the unit's own fields; the other modes read owner.secondaryTimer, so
            // owner must be set before states 5 and 7 are entered.
            switch (this.state) {
                case 1:
                    if ((behaviorFlags & 1) == 1) {
                        stateTimer = durationBase;
                    }
                    break;
                case 3:
                    if ((behaviorFlags & 1) == 1) {
                        stateTimer = cooldownLimit;
                    }
                    break;
                case 5:
                    if ((behaviorFlags & 1) == 1) {
                        stateTimer = secondaryTimer;
                    } else if ((behaviorFlags & 2) == 2) {
                        stateTimer = owner.secondaryTimer / 2;
                    } else {
                        stateTimer = owner.secondaryTimer + 400;
                    }
                    break;
                case 7:
                    if ((behaviorFlags & 1) == 1) {
                        stateTimer = secondaryTimer;
                    } else if ((behaviorFlags & 2) == 2) {
                        stateTimer = owner.secondaryTimer;
                    } else {
                        stateTimer = owner.secondaryTimer + 400;
                    }
                    break;
                default:
                    break;
            }
        } else if (this.type == 18) {
            switch (this.state) {
                case 6:
                    this.stateTimer = this.durationBase;
                    break;
                default:
                    break;
            }
        } else if (this.type == 20) {
            switch (this.state) {
                case 1:
                    this.stateTimer = this.durationBase;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Central transition: records prevState, releases the path and chaser slot when leaving 18,
     * runs the entry action for the unit's type, then seeds timers through setStateTimer and
     * returns the new state. Regular units set velocity, animation, counters and drops here; other
     * types mostly pick an animation or change shared GameMap state.
     */
    public int setState(int state) {
        this.prevState = this.state;
        // Re-entering 18 from 18 decrements here and increments again below, so the count stays
        // balanced.
        if (this.prevState == 18) {
            this.path = null;
            activeChasers--;
        }
        this.state = state;
        int animValue = 0;
        if (isNormalType(this.type)) {
            switch (this.state) {
                case 1:
                    if (this.prevState == 6) {
                        stopMoving();
                    }
                    // After being hit, the chance to become enraged grows with lost HP
                    if (!this.enraged && (this.prevState == 6 || this.prevState == 8 || this.prevState == 4)) {
                        // With aggression 100, maxHp 200 and HP 50 the threshold is 100·150/200,
                        // i.e. 75, roughly a three-in-four chance. Success divides aggression by
                        // 5.
                        int roll = this.aggression * (this.maxHp - this.hp) / this.maxHp;
                        if (GameCore.randomRange(0, 100) < roll) {
                            this.enraged = true;
                            aggression /= 5;
                        } else {
                            // A failed roll adds a fifth of maxAggression, or 1 when maxAggression
                            // is below 5, capped at maxAggression: with maxAggression 200 each
                            // miss adds 40.
                            if (this.maxAggression < 5) {
                                aggression = aggression + 1;
                            } else {
                                aggression = aggression + this.maxAggression / 5;
                            }
                            if (this.aggression > this.maxAggression) {
                                aggression = this.maxAggression;
                            }
                        }
                    }
                    selectAnimation(1, false, true);
                    this.stopMoving();
                    break;
                case 2:
                    this.canAttack = true;
                    inCombat = true;
                    counter = 0;
                    break;
                case 3:
                    this.stopMoving();
                    this.attackMode = 0;
                    this.selectAnimation(3, false, true);
                    break;
                case 4: {
                    // Crit knockback: the hero's effectTime becomes a velocity pushing the unit
                    // opposite its facing, so facing 3 (left) moves it right.
                    this.stopMoving();
                    int gravValue = GameMap.player.effectTime;
                    this.selectAnimation(4, false, true);
                    // tryAdvanceAnim succeeds once per hero animation tick, so only the first unit
                    // struck then puts the hero into state 23.
                    if (tryAdvanceAnim()) {
                        GameMap.player.setState(23);
                    }
                    if (this.facing == 3) {
                        velX = gravValue;
                        velY = 0;
                    } else if (this.facing == 1) {
                        velX = -gravValue;
                        velY = 0;
                    } else if (this.facing == 0) {
                        velY = gravValue;
                        velX = 0;
                    } else if (this.facing == 2) {
                        velY = -gravValue;
                        velX = 0;
                    }
                    break;
                }
                case 6: {
                    inCombat = true;
                    this.stopMoving();
                    // With the hero mid-attack the stun lasts stunDuration; otherwise 65535 tells
                    // state 6 to wait for the hurt animation.
                    if (GameMap.player.isAttacking()) {
                        secondaryTimer = GameMap.player.stunDuration;
                    } else {
                        secondaryTimer = 65535;
                    }
                    if (tryAdvanceAnim()) {
                        GameMap.player.setState(23);
                    }
                    int gravValue = GameMap.player.effectTime;
                    this.selectAnimation(6, false, true);
                    if (this.facing == 3) {
                        velX = gravValue;
                        velY = 0;
                    } else if (this.facing == 1) {
                        velX = -gravValue;
                        velY = 0;
                    } else if (this.facing == 0) {
                        velY = gravValue;
                        velX = 0;
                    } else if (this.facing == 2) {
                        velY = -gravValue;
                        velX = 0;
                    }
                    break;
                }
                case 7:
                    // Recovery clears the attack mode, type 8's latch and enrage.
                    this.stopMoving();
                    this.attackMode = 0;
                    if (type == 8) {
                        extraState[0] = 0;
                        extraState[1] = 0;
                        extraState[2] = 0;
                    }
                    this.enraged = false;
                    break;
                case 8: {
                    this.stopMoving();
                    int gravValue = GameMap.player.effectTime;
                    this.selectAnimation(8, false, true);
                    if (this.facing == 3) {
                        velX = gravValue;
                        velY = 0;
                    } else if (this.facing == 1) {
                        velX = -gravValue;
                        velY = 0;
                    } else if (this.facing == 0) {
                        velY = gravValue;
                        velX = 0;
                    } else if (this.facing == 2) {
                        velY = -gravValue;
                        velX = 0;
                    }
                    break;
                }
                case 10:
                    inCombat = false;
                    break;
                case 11:
                    canAttack = true;
                    break;
                case 13:
                    // Drops go toward the player, or toward GameMap.focusEnemy when altCamera is
                    // set; some types play a sound.
                    this.stopMoving();
                    if (this.altCamera) {
                        GameMap.spawnHitFloaters(this, GameMap.focusEnemy, this.coinDrop, this.hpDrop, this.staminaDrop, posX, posY);
                    } else {
                        GameMap.spawnHitFloaters(this, GameMap.player, this.coinDrop, this.hpDrop, this.staminaDrop, posX, posY);
                    }
                    this.selectAnimation(13, true, false);
                    if (this.type == 9) {
                        GameMap.playMusic(184550170, false);
                    }
                    if (this.type == 5 || this.type == 3 || this.type == 4) {
                        GameMap.playMusic(184550150, false);
                    }
                    if (this.type == 6) {
                        GameMap.playMusic(184550127, false);
                    }
                    // GameMap.enemyCount drops by one per entry into 13; the callers guard against
                    // re-entering 13.
                    GameMap.enemyCount--;
                    break;
                case 14:
                    visible = false;
                    this.dead = true;
                    break;
                case 15:
                    this.stopMoving();
                    this.attackMode = 0;
                    this.aimAngle = Navigation.directionTo(GameMap.player.fixedX, GameMap.player.fixedY, fixedX, fixedY, 512);
                    this.selectAnimation(15, false, true);
                    break;
                case 16:
                    this.stopMoving();
                    this.selectAnimation(16, false, true);
                    break;
                case 17:
                    if (variant2 == 0) {
                        this.stopMoving();
                        this.attackMode = 0;
                        this.selectAnimation(17, false, true);
                        break;
                    }
                    if (variant2 == 1) {
                        if (traceLine(GameMap.player, true, false) == 1) {
                            int angle = Navigation.directionTo(GameMap.player.fixedX, GameMap.player.fixedY, fixedX, fixedY, 512);
                            velY = (wanderSpeed * GameCore.sinFixed(angle)) >> 8;
                            velX = (wanderSpeed * GameCore.cosFixed(angle)) >> 8;
                            this.selectAnimation(17, false, true);
                            if (type == 5) {
                                finishing = true;
                            }
                            break;
                        }
                        setState(2);
                        break;
                    }
                    if (variant2 == 2) {
                        this.stopMoving();
                        this.attackMode = 0;
                        this.selectAnimation(17, false, true);
                    }
                    break;
                case 18:
                    activeChasers++;
                    break;
                case 19:
                    velX = 0;
                    velY = 0;
                    selectAnimation(19, true, true);
                    break;
                default:
                    break;
            }
        } else if (this.type == 12) {
            switch (this.state) {
                case 2:
                    this.faceDirection(this.velX, this.velY);
                    break;
                case 3:
                    GameMap.player.onHit(10, 1, this);
                    visible = false;
                    active = false;
                    break;
                case 13:
                    visible = false;
                    active = false;
                    break;
                default:
                    break;
            }
        } else if (this.type == 14) {
            switch (this.state) {
                case 6:
                    if (tryAdvanceAnim()) {
                        GameMap.player.setState(23);
                    }
                    break;
                case 13:
                    selectAnimation(13, false, false);
                    GameMap.spawnHitFloaters(this, GameMap.player, this.coinDrop, this.hpDrop, this.staminaDrop, posX, posY);
                    GameMap.playMusic(184550090, false);
                    break;
                case 14:
                    visible = false;
                    this.dead = true;
                    break;
                default:
                    break;
            }
        } else if (type == 15) {
            switch (this.state) {
                case 13:
                    selectAnimation(13, false, false);
                    break;
                case 14:
                    selectAnimation(14, true, false);
                    break;
                default:
                    break;
            }
        } else if (type == 16 || type == 21) {
            switch (this.state) {
                case 1:
                    stopMoving();
                    selectAnimation(1, false, false);
                    break;
                case 3:
                    this.facing = (byte) this.behaviorFlags;
                    if (this.velX == 0 && this.velY == 0) {
                        if (this.facing == 0) {
                            setVelocity(0, -wanderSpeed);
                        } else if (this.facing == 2) {
                            setVelocity(0, wanderSpeed);
                        } else if (this.facing == 3) {
                            setVelocity(-wanderSpeed, 0);
                        } else if (this.facing == 1) {
                            setVelocity(wanderSpeed, 0);
                        }
                    }
                    selectAnimation(3, false, false);
                    break;
                case 5:
                    selectAnimation(5, true, false);
                    break;
                case 6:
                    this.stopMoving();
                    selectAnimation(6, false, false);
                    break;
                case 13:
                    this.stopMoving();
                    selectAnimation(13, false, false);
                    if (this.type == 16) {
                        BattleUnit ne = GameMap.spawnObject(1, posX, this.posY, 1000);
                        ne.slotId = 10000;
                        ne.visible = true;
                        GameMap.enemies.addElement(ne);
                    }
                    break;
                default:
                    break;
            }
        } else if (type == 17) {
            this.stopMoving();
            switch (this.state) {
                case 1:
                    this.selectAnimation(7, true, false);
                    break;
                case 3:
                    this.selectAnimation(5, true, false);
                    break;
                default:
                    break;
            }
        } else if (this.type == 18) {
            this.stopMoving();
            switch (this.state) {
                case 1:
                    for (int i = 0; i < GameMap.lightIds.length; i++) {
                        if (GameMap.lightIds[i] == this.slotId) {
                            GameMap.lightIds[i] = -1;
                        }
                    }
                    this.selectAnimation(1, true, false);
                    break;
                case 6:
                    for (int i = 0; i < GameMap.lightIds.length; i++) {
                        if (GameMap.lightIds[i] == -1) {
                            GameMap.lightIds[i] = this.slotId;
                            break;
                        }
                    }
                    this.selectAnimation(6, true, false);
                    break;
                default:
                    break;
            }
        } else if (type == 20) {
            this.stopMoving();
            switch (this.state) {
                case 1:
                    this.selectAnimation(1, true, false);
                    break;
                case 6:
                    this.selectAnimation(6, true, false);
                    break;
                case 13:
                    if (this.childIds != null && childIds.length != 0) {
                        GameMap.allObjs[childIds[0]].setState(13);
                    }
                    this.selectAnimation(13, true, false);
                    break;
                default:
                    break;
            }
        } else if (type == 19) {
            this.engaged = false;
            switch (this.state) {
                case 1:
                    this.engaged = true;
                    this.selectAnimation(1, true, false);
                    break;
                case 13:
                    this.engaged = true;
                    this.selectAnimation(13, true, false);
                    GameMap.playMusic(184550100, false);
                    break;
                default:
                    break;
            }
        } else if (type == 23) {
            if (this.state == 3) {
                visible = true;
                this.selectAnimation(3, true, false);
            } else if (this.state == 10) {
                selectAnimation(10, true, false);
            }
        } else if (this.type == 25) {
            switch (this.state) {
                case 3:
                    setStage(stateData[4]);
                    this.selectAnimation(3, true, true);
                    break;
                case 5:
                    setStage(stateData[4]);
                    this.selectAnimation(5, true, true);
                    break;
                case 10:
                    this.selectAnimation(10, true, false);
                    break;
                case 12:
                    this.selectAnimation(12, true, false);
                    break;
                case 13:
                    this.selectAnimation(13, true, false);
                    break;
                case 17:
                    this.selectAnimation(17, true, false);
                    break;
                default:
                    break;
            }
        } else if (this.type == 10) {
            switch (this.state) {
                case 0:
                    if (this.facing == 0 || this.facing == 2) {
                        if (GameCore.randomRange(0, 1) == 0) {
                            this.facing = 3;
                        } else {
                            this.facing = 1;
                        }
                    }
                    if (this.facing == 3) {
                        this.velX = -wanderSpeed;
                    } else {
                        this.velX = wanderSpeed;
                    }
                    this.selectAnimation(0, true, false);
                    break;
                case 1:
                    this.stopMoving();
                    this.selectAnimation(1, true, false);
                    GameMap.flashCurrent = 0;
                    break;
                case 3:
                    this.engaged = false;
                    stateData[0] = 0;
                    this.selectAnimation(3, true, false);
                    this.aimAngle = Navigation.directionTo(GameMap.player.fixedX, GameMap.player.fixedY, fixedX, fixedY, 512);
                    if (this.facing == 3) {
                        aimAngle -= stateData[2];
                    } else if (this.facing == 1) {
                        aimAngle += stateData[2];
                    }
                    break;
                case 5:
                    this.selectAnimation(5, true, false);
                    break;
                case 6:
                    if (tryAdvanceAnim()) {
                        GameMap.player.setState(23);
                    }
                    this.selectAnimation(6, true, false);
                    break;
                case 7:
                    ParticleSystem.resetPool();
                    ParticleSystem.emitBurst(30, 40, 20, 40, 2, 4);
                    this.stopMoving();
                    this.selectAnimation(7, false, false);
                    // summon size depends on remaining HP
                    if (this.hp * 100 / this.maxHp < 30) {
                        stateData[3] = 4;
                        stateData[4] = 102;
                    } else if (this.hp * 100 / this.maxHp < 60) {
                        stateData[3] = 4;
                        stateData[4] = 101;
                    } else {
                        stateData[3] = 2;
                        stateData[4] = 100;
                    }
                    break;
                case 10:
                    if (this.facing == 3) {
                        this.velX = -wanderSpeed;
                    } else {
                        this.velX = wanderSpeed;
                    }
                    this.selectAnimation(10, true, false);
                    break;
                case 13:
                    this.stopMoving();
                    this.selectAnimation(13, true, false);
                    GameMap.playMusic(184550170, false);
                    break;
                case 17:
                    this.stopMoving();
                    this.selectAnimation(17, true, false);
                    break;
                case 20:
                    this.selectAnimation(20, true, false);
                    break;
                default:
                    break;
            }
        } else if (type == 22) {
            if (this.state == 5) {
                this.dead = false;
            } else if (this.state == 3) {
                playSequence(1, true, false);
            } else if (this.state == 14) {
                visible = true;
                this.engaged = true;
                playSequence(2, true, false);
            }
        } else if (type == 24) {
            if (this.state == 12) {
                setVelocity(0, wanderSpeed);
                selectAnimation(12, true, false);
            } else if (this.state == 13) {
                setVelocity(0, wanderSpeed);
                selectAnimation(13, true, false);
            }
        }
        this.setStateTimer(this.state);
        return this.state;
    }

    // Moves toward the chosen target column or row; 2 when done or not applicable
    public int chooseDirection() {
        int colNumber = GameMap.toTileX(posX, posY);
        int rowNumber = GameMap.toTileY(posX, posY);

        if (tileColumn != -1 || tileRow != -1 || (behaviorFlags & 1) == 1) {
            targetColumn = -1;
            targetRow = -1;
            return 2;
        }

        if (targetColumn == -1) {
            if (targetRow == rowNumber) {
                return 2;
            }
            if (blockedY != 0) {
                return 2;
            }
            if (targetRow < rowNumber) {
                velY = -wanderSpeed;
            } else {
                velY = wanderSpeed;
            }
            velX = 0;
            return 0;
        }
        if (targetColumn == colNumber) {
            return 2;
        }
        if (blockedX != 0) {
            return 2;
        }
        if (targetColumn < colNumber) {
            velX = -wanderSpeed;
        } else {
            velX = wanderSpeed;
        }
        velY = 0;
        return 0;
    }

    // Steers toward e (or home when e is this); 0 moving, 1 out of stamina, 2 arrived/stopped
    public int steerTowardTarget(BattleUnit e, int d) {
        if (e != this) {
            int tx = e.fixedX;
            int ty = e.fixedY;
            int ox2 = fixedX;
            int oy2 = fixedY;
            int dx2 = tx - ox2 >> 8;
            int dy2 = ty - oy2 >> 8;
            int adist = GameCore.sqrtFixed(dx2 * dx2 + dy2 * dy2) << 8;
            int lead = 0;
            if (adist > speedLimit) {
                // lead-target predicted position
                int stepX = dx2 + (e.velX * lead >> 8);
                int stepY = dy2 + (e.velY * lead >> 8);
                int stepDist = GameCore.sqrtFixed(stepX * stepX + stepY * stepY);
                if (guardRadius > 0
                        && Math.abs(fixedX - this.targetX) + Math.abs(fixedY - this.targetY) >= guardRadius
                        && Math.abs(e.fixedX - this.targetX) + Math.abs(e.fixedY - this.targetY) >= guardRadius) {
                    if (stamina <= 0) {
                        velX = 0;
                        velY = 0;
                        stamina = 0;
                        return 1;
                    }
                    stamina -= d;
                }
                if (stepDist == 0) {
                    velX = 0;
                    velY = 0;
                    return 2;
                }
                velX = stepX * moveSpeed / stepDist;
                velY = stepY * moveSpeed / stepDist;
                if ((behaviorFlags & 1) == 1 && type != 12) {
                    velX = 0;
                    velY = 0;
                    return 2;
                }
                return 0;
            }
            return 2;
        }
        int tx = targetX;
        int ty = targetY;
        int cx = fixedX;
        int cy = fixedY;
        int dx = tx - cx;
        int dy2 = ty - cy;
        int adist = Math.abs(dx) + Math.abs(dy2);
        if (adist > leashRange) {
            velX = dx * moveSpeed / adist * 2;
            velY = dy2 * moveSpeed / adist * 2;
            return 0;
        }
        return 2;
    }

    public boolean overlaps(BattleUnit e) {
        return e.intersectsRect(posX + bodyBoxX, posY + bodyBoxY, bodyBoxW, bodyBoxH);
    }

    // Picks a sidestep or retreat velocity when close to e; returns its duration or -1
    public int findFlankSpot(BattleUnit e, int dt) {
        if (moveSpeed != 0) {
            int tx = e.fixedX;
            int ty = e.fixedY;
            int ox2 = fixedX;
            int oy2 = fixedY;
            int dist = Math.abs(tx - ox2) + Math.abs(ty - oy2);
            if (dist < dt / 2) {
                int order = distanceTier(this);
                if (order == 0) {
                    return -1;
                }
                int factor = 1;
                if (dist < dt / 4) {
                    factor = 2;
                }
                int dx2 = e.posX - posX;
                int dy2 = e.posY - posY;
                int adist = GameCore.sqrtFixed(dx2 * dx2 + dy2 * dy2);
                if (order == 1) {
                    velX = -moveSpeed * dy2 / adist;
                    velY = moveSpeed * dx2 / adist;
                } else {
                    velX = -moveSpeed * dx2 / adist;
                    velY = -moveSpeed * dy2 / adist;
                }
                return factor * 500;
            }
        }
        return -1;
    }

    public int distanceTier(BattleUnit e) {
        if (guardRadius > 0) {
            int tx = e.targetX;
            int ty = e.targetY;
            int cx = e.fixedX;
            int cy = e.fixedY;
            int adist = Math.abs(tx - cx) + Math.abs(ty - cy);
            if (adist >= guardRadius) {
                return 0;
            }
            if (adist >= guardRadius / 2) {
                return 1;
            }
        }
        return 2;
    }

    public boolean hitBoxOverlaps(BattleUnit e) {
        boolean result = false;
        if (this.attackCooldown > 0) {
            return false;
        }
        if (attackBoxW != 0 && attackBoxH != 0) {
            result = e.intersectsRect(
                    posX + attackBoxX, posY + attackBoxY, attackBoxW, attackBoxH);
        }
        return result;
    }

    // Picks a detour around the blocking tiles; tileColumn/tileRow receive the detour goal
    public int resolveBlockedTile(int goalX, int goalY) {
        if (blockedX == 1 && blockedY == 1) {
            int tmp = this.velX;
            this.velX = -velY;
            velY = -tmp;
            blockedX = 0;
            blockedY = 0;
        } else {
            if (blockedY == 1) {
                int tileX = posX / 16;
                int tileY = posY / 16;
                int scanX = tileX;
                int scanY = tileY;
                tileColumn = tileX;
                if (velY > 0) {
                    while (GameMap.isPassable(true, tileX, scanY, 16)) {
                        scanY++;
                    }
                } else if (velY < 0) {
                    while (GameMap.isPassable(true, tileX, scanY, 16)) {
                        scanY--;
                    }
                }
                int leftOpen = 0;
                int rightOpen = 0;
                int leftWall = 0;
                int rightWall = 0;
                int goLeft = 1;
                int goRight = 1;
                for (; !GameMap.isPassable(true, scanX, scanY, 16); scanX--) {
                    if (leftOpen > 5) {
                        leftOpen = 6;
                        break;
                    }
                    leftOpen++;
                }
                for (int col = tileX; GameMap.isPassable(true, col, tileY, 16); col--) {
                    if (leftWall > 5) {
                        leftWall = 6;
                        break;
                    }
                    leftWall++;
                }
                if (leftOpen > leftWall) {
                    goLeft = 0;
                }
                for (int col = tileX; !GameMap.isPassable(true, col, scanY, 16); col++) {
                    if (rightOpen > 5) {
                        rightOpen = 6;
                        break;
                    }
                    rightOpen++;
                }
                for (int col = tileX; GameMap.isPassable(true, col, tileY, 16); col++) {
                    if (rightWall > 5) {
                        rightWall = 6;
                        break;
                    }
                    rightWall++;
                }
                if (rightOpen > rightWall) {
                    goRight = 0;
                }
                rightOpen++;
                leftOpen++;
                if (goLeft == 0 && goRight == 0) {
                    if (fixedX < goalX) {
                        if (rightOpen != 7) {
                            tileColumn += rightOpen;
                            this.velX = wanderSpeed;
                        } else {
                            tileColumn -= leftOpen;
                            this.velX = -wanderSpeed;
                        }
                    } else if (leftOpen != 7) {
                        tileColumn -= leftOpen;
                        this.velX = -wanderSpeed;
                    } else {
                        tileColumn += rightOpen;
                        this.velX = wanderSpeed;
                    }
                } else if (goLeft != 0) {
                    tileColumn -= leftOpen;
                    this.velX = -wanderSpeed;
                } else {
                    tileColumn += rightOpen;
                    this.velX = wanderSpeed;
                }
                if (tileColumn < 0) {
                    tileColumn = 0;
                }
                velY = 0;
                return 0;
            }
            if (blockedX == 1) {
                int tileX = posX / 16;
                int tileY = posY / 16;
                int scanX = tileX;
                int scanY = tileY;
                tileRow = tileY;
                if (this.velX > 0) {
                    while (GameMap.isPassable(true, scanX, tileY, 16)) {
                        scanX++;
                    }
                } else if (this.velX < 0) {
                    while (GameMap.isPassable(true, scanX, tileY, 16)) {
                        scanX--;
                    }
                }
                int upOpen = 0;
                int downOpen = 0;
                int upWall = 0;
                int downWall = 0;
                int goUp = 1;
                int goDown = 1;
                for (; !GameMap.isPassable(true, scanX, scanY, 16) && upOpen <= 5; upOpen++, scanY--) {
                }
                for (int row = tileY; GameMap.isPassable(true, tileX, row, 16); row--) {
                    if (upWall > 5) {
                        upWall = 6;
                        break;
                    }
                    upWall++;
                }
                if (upOpen > upWall) {
                    goUp = 0;
                }
                int row = tileY;
                for (; !GameMap.isPassable(true, scanX, row, 16) && downOpen <= 5; downOpen++, row++) {
                }
                int wallRow = tileY;
                for (; GameMap.isPassable(true, tileX, wallRow, 16) && downWall <= 5; downWall++, wallRow++) {
                }
                if (downOpen > downWall) {
                    goDown = 0;
                }
                upOpen++;
                downOpen++;
                if (goUp == 0 && goDown == 0) {
                    if (fixedY < goalY) {
                        if (downOpen != 7) {
                            tileRow += downOpen;
                            velY = wanderSpeed;
                        } else {
                            tileRow -= upOpen;
                            velY = -wanderSpeed;
                        }
                    } else if (upOpen != 7) {
                        tileRow -= upOpen;
                        velY = -wanderSpeed;
                    } else {
                        tileRow += downOpen;
                        velY = wanderSpeed;
                    }
                } else if (goUp != 0) {
                    tileRow -= upOpen;
                    velY = -wanderSpeed;
                } else {
                    tileRow += downOpen;
                    velY = wanderSpeed;
                }
                if (tileRow < 0) {
                    tileRow = 0;
                }
                this.velX = 0;
                return 0;
            }
        }
        return 0;
    }

    // Tile line of sight to e: 0 not checked, 1 clear, 2 blocked
    public int traceLine(BattleUnit e, boolean ignoreCooldown, boolean onlyColA) {
        if (GameMap.boundsEnabled && (posX < GameMap.boundLeft || posX > GameMap.boundRight || posY < GameMap.boundTop || posY > GameMap.boundBottom)) {
            return 0;
        }
        if (!isWithinRange(e) && !ignoreCooldown) {
            return 0;
        }
        int sx = posX / 16;
        int sy = posY / 16;
        int tx = e.posX / 16;
        int ty = e.posY / 16;
        int dx = tx - sx;
        int dy = ty - sy;
        int mx = (dx > 0) ? 1 : -1;
        int my = (dy > 0) ? 1 : -1;
        int ax = 2 * Math.abs(dx);
        int ay = 2 * Math.abs(dy);
        if (!GameMap.isPassableStrict(true, sx, sy, 16, onlyColA)) {
            return 2;
        }
        if (ay > ax) {
            int err = ax * 2 - ay;
            while (sy != ty) {
                if (err >= 0) {
                    sx += mx;
                    err -= ay;
                }
                sy += my;
                err += ax;
                if (!GameMap.isPassableStrict(true, sx, sy, 16, onlyColA)) {
                    return 2;
                }
            }
        } else {
            int err = ay * 2 - ax;
            while (sx != tx) {
                if (err >= 0) {
                    sy += my;
                    err -= ax;
                }
                sx += mx;
                err += ay;
                if (!GameMap.isPassableStrict(true, sx, sy, 16, onlyColA)) {
                    return 2;
                }
            }
        }
        return 1;
    }

    public void paint(Graphics g, int x, int y) {
        // HP bar above the unit
        if (type != 15) {
            boolean showBar = false;
            if (isNormalType(type) || type == 20) {
                if (type == 20) showBar = true;
                else if (GameCore.hpBarMode == 2) {
                    if (state >= 0 && state != 13 && state != 14) showBar = true;
                }
                else if (GameCore.hpBarMode == 1) { if (inCombat) showBar = true; }
                if (hp > 0 && showBar) {
                    measureBounds();
                    int barX = x - 16 + posX;
                    int barY = y + 0 + Navigation.offsetY - 6 - barOffset + posY;
                    g.setColor(0);
                    g.fillRect(barX, barY, 34, 5);
                    g.setColor(0xFF0000);
                    int fillW = 32 * hp / maxHp;
                    g.fillRect(barX+1, barY+1, fillW, 3);
                }
            }
        }
        paintIfVisible(g, x, y);
    }

    public void faceDirection(int dx, int dy) {
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy < 0) {
                this.facing = 0;
            } else {
                this.facing = 2;
            }
        } else if (dx != 0) {
            if (dx < 0) {
                this.facing = 3;
            } else {
                this.facing = 1;
            }
        }
    }

    // Animation choice for type 10
    public void playAction(int animState, boolean allowInterrupt, boolean updateFacing) {
        if (animState == 0 || animState == 10) {
            if (this.facing == 3) {
                this.playSequence(4, allowInterrupt, false);
            } else {
                playSequenceAt(4, allowInterrupt, false, 2);
            }
        } else if (animState == 6) {
            this.playSequence(8, allowInterrupt, false);
        } else if (animState == 1) {
            this.playSequence(0, allowInterrupt, false);
        } else if (animState == 3) {
            if (this.facing == 3) {
                this.playSequence(1, allowInterrupt, false);
            } else if (this.facing == 1) {
                this.playSequence(2, allowInterrupt, false);
            } else {
                this.playSequence(1, allowInterrupt, false);
            }
        } else if (animState == 5) {
            this.playSequence(6, allowInterrupt, false);
        } else if (animState == 17) {
            this.playSequence(5, allowInterrupt, false);
        } else if (animState == 7) {
            this.playSequence(7, allowInterrupt, false);
        } else if (animState == 13) {
            // keep a death animation that is already playing
            if (!isCurrentSequence(9)) {
                this.playSequence(9, allowInterrupt, false);
            }
        } else if (animState == 20) {
            this.playSequence(12, allowInterrupt, false);
        }
    }

    public void selectAnimation(int animState, boolean allowInterrupt, boolean updateFacing) {
        boolean flipped = false;
        int rawState = animState;
        int animId = -1;        // sequence used directly
        int baseId = -1;        // index looked up through GameCore.lookupFlip
        int flipLevel = 0;
        boolean allowReplay = false;
        boolean addDirection = true;
        int dx = 0;
        int dy = 0;
        if (GameMap.player != null) {
            dx = GameMap.player.fixedX - fixedX;
            dy = GameMap.player.fixedY - fixedY;
        }
        if (this.type == 25) {
            switch (state) {
                case 3:
                    this.playSequence(11, allowInterrupt, true);
                    break;
                case 5:
                    this.playSequence(2, allowInterrupt, true);
                    break;
                case 10:
                    this.playSequence(1, allowInterrupt, false);
                    break;
                case 12:
                    this.playSequence(0, allowInterrupt, false);
                    break;
                case 13:
                    this.playSequence(10, allowInterrupt, false);
                    break;
                case 17:
                    int animL = -1;
                    if (stateData[4] == 0) {
                        animL = 4;
                    } else if (stateData[4] == 1) {
                        animL = 5;
                    } else if (stateData[4] == 2) {
                        animL = 6;
                    }
                    this.playSequence(animL, allowInterrupt, false);
                    break;
                default:
                    break;
            }
        } else if (type == 10) {
            this.playAction(animState, allowInterrupt, updateFacing);
        } else {
            if (isNormalType(type)) {
                switch (animState) {
                    case 0:
                    case 1:
                    case 2:
                        dx = this.velX;
                        dy = this.velY;
                        if (this.velY == 0 && this.velX == 0) {
                            baseId = 0;
                        } else {
                            baseId = 4;
                        }
                        if (this.type == 8) {
                            allowReplay = true;
                        }
                        break;
                    case 3:
                        baseId = 8;
                        if (this.type == 5) {
                            baseId = 44;
                        }
                        if (this.type == 2 && this.phase == 3) {
                            this.phase = 1;
                        }
                        break;
                    case 4:
                        baseId = 12;
                        break;
                    case 6:
                        baseId = 16;
                        break;
                    case 8:
                        if (this.type == 3) {
                            baseId = 44;
                            addDirection = true;
                        }
                        break;
                    case 10:
                        dx = this.velX;
                        dy = this.velY;
                        baseId = 4;
                        if (this.type == 8) {
                            allowReplay = true;
                        }
                        if (this.type == 6) {
                            addDirection = false;
                        }
                        break;
                    case 13:
                        baseId = 20;
                        if (this.type == 1 || this.type == 2 || this.type == 3 || this.type == 4) {
                            addDirection = false;
                        }
                        // type 2 chains its own death sequences 12 -> 25 -> 26 -> 27
                        if (this.type == 2) {
                            if (this.phase == 1) {
                                this.phase = 3;
                            }
                            if (isCurrentSequence(12)) {
                                baseId = -1;
                                if (isFinished()) {
                                    animId = 25;
                                }
                                break;
                            }
                            if (isCurrentSequence(25)) {
                                baseId = -1;
                                if (isFinished()) {
                                    animId = 26;
                                    allowReplay = true;
                                }
                                break;
                            }
                            if (isCurrentSequence(26)) {
                                baseId = -1;
                                if (this.stateTimer < 500) {
                                    animId = 27;
                                }
                                break;
                            }
                            if (isCurrentSequence(27)) {
                                baseId = -1;
                            }
                        }
                        break;
                    case 15:
                        if (this.type == 4) {
                            // aim sector selects the sequence and side
                            int sector = Navigation.angleToSector(aimAngle);
                            addDirection = false;
                            if (sector >= 0 && sector < 12) {
                                animId = 18 - (sector >> 1);
                                this.facing = 1;
                                flipped = true;
                                break;
                            }
                            animId = 12 + (sector >> 1) - 6;
                            this.facing = 3;
                            break;
                        }
                        if (this.type == 5) {
                            baseId = 8;
                            break;
                        }
                        if (this.type == 9) {
                            baseId = 24;
                        }
                        break;
                    case 16:
                        baseId = 28;
                        break;
                    case 17:
                        baseId = 24;
                        if (this.type == 2 && this.phase == 3) {
                            this.phase = 1;
                        }
                        break;
                    case 19:
                        if (isCurrentSequence(GameCore.lookupFlip(this.type, 40))) {
                            if (this.hp > 0) {
                                baseId = 32;
                            } else {
                                baseId = 36;
                            }
                        } else {
                            baseId = 40;
                        }
                        addDirection = false;
                        break;
                    default:
                        break;
                }
            } else {
                addDirection = false;
                if (animState != 0 && animState != 2 && animState != 1) {
                    if (animState == 3) {
                        if (this.type == 16) {
                            if (this.facing != 1 && this.facing != 3) {
                                animId = 3;
                            } else {
                                animId = 5;
                            }
                        } else if (this.type == 21) {
                            animId = 1;
                        } else if (this.type == 17) {
                            animId = 2;
                        } else if (this.type == 23) {
                            animId = 1;
                        }
                    } else if (animState == 5) {
                        if (this.type == 17) {
                            animId = 1;
                        } else if (this.type == 21) {
                            animId = 7;
                        }
                    } else if (animState == 7) {
                        if (this.type == 17) {
                            animId = 3;
                        }
                    } else if (animState == 6) {
                        if (this.type == 16) {
                            if (this.facing != 1 && this.facing != 3) {
                                animId = 2;
                            } else {
                                animId = 7;
                            }
                        } else if (this.type == 21) {
                            animId = 2;
                        } else if (this.type == 18) {
                            animId = 2;
                        } else if (this.type == 20) {
                            animId = 1;
                        }
                    } else if (animState != 16) {
                        if (animState == 10) {
                            dx = this.velX;
                            dy = this.velY;
                            if (this.type == 23) {
                                animId = 3;
                            }
                        } else if (animState == 14) {
                            if (this.type == 15) {
                                animId = 2;
                            }
                        } else if (animState == 13) {
                            if (this.type == 14) {
                                if (!isCurrentSequence(1) && !isCurrentSequence(4)) {
                                    if (isCurrentSequence(0)) {
                                        animId = 1;
                                    } else if (isCurrentSequence(3)) {
                                        animId = 4;
                                    }
                                }
                            } else if (this.type == 15) {
                                animId = 1;
                            } else if (this.type == 16) {
                                if (this.facing != 1 && this.facing != 3) {
                                    animId = 1;
                                } else {
                                    animId = 6;
                                }
                            } else if (this.type == 21) {
                                animId = 3;
                            } else if (this.type == 20) {
                                animId = 2;
                            } else if (this.type == 19) {
                                animId = 7;
                            } else if (this.type == 24) {
                                animId = 1;
                            }
                        } else if (animState == 12 && this.type == 24) {
                            animId = 0;
                            allowReplay = true;
                        }
                    }
                } else {
                    boolean stopped = true;
                    if (this.velY != 0 || this.velX != 0) {
                        stopped = false;
                    }
                    dx = this.velX;
                    dy = this.velY;
                    if (!stopped) {
                        if (this.type == 16) {
                            animId = 0;
                        } else if (this.type == 21) {
                            animId = 0;
                        } else if (this.type == 17) {
                            animId = 0;
                        }
                    } else if (this.type == 16) {
                        if (this.behaviorFlags != 1 && this.behaviorFlags != 3) {
                            animId = 0;
                        } else {
                            animId = 4;
                        }
                    } else if (this.type == 21) {
                        animId = 0;
                    } else if (this.type == 17) {
                        animId = 0;
                    } else if (this.type == 18) {
                        if (GameMap.trapActive) {
                            animId = 0;
                        } else {
                            animId = 1;
                        }
                    } else if (this.type == 20) {
                        animId = 0;
                    } else if (this.type == 19) {
                        // frame follows the quarter of HP left
                        animId = 0;
                        if (lastHp != 0 && maxHp != 0) {
                            int lastQuarter = lastHp / (maxHp >> 2);
                            int quarter = hp / (maxHp >> 2);
                            if (quarter == lastQuarter) {
                                lastHp = hp;
                                return;
                            }
                            if (quarter >= 3 && lastQuarter < 3) {
                                animId = 2;
                            } else if (quarter == 2 && lastQuarter > 2) {
                                animId = 1;
                            } else if (quarter == 1 && lastQuarter > 1) {
                                animId = 3;
                            } else if (quarter == 0 && lastQuarter > 0) {
                                animId = 5;
                            } else if (quarter == 2 && lastQuarter < 2) {
                                animId = 4;
                            } else if (quarter == 1 && lastQuarter < 1) {
                                animId = 6;
                            }
                        }
                        lastHp = hp;
                    }
                }
            }
            if (animState != 5 && updateFacing) {
                this.faceDirection(dx, dy);
            }

            byte dir = this.facing;
            this.savedDir = dir;
            if (baseId < 0 && animId < 0) {
                return;
            }
            if (animId >= 0) {
                if (addDirection) {
                    animId += dir;
                }
            } else if (addDirection) {
                animId = GameCore.lookupFlip(this.type, baseId + dir);
            } else {
                animId = GameCore.lookupFlip(this.type, baseId);
            }
            if ((flipped || dir == 1) && flipLevel == 0) {
                flipLevel = 2;
            }
            // don't restart a death sequence that is already playing
            if (rawState != 13 || rawState == 13 && !isCurrentSequence(animId)) {
                this.playSequenceAt(animId, allowInterrupt, allowReplay, flipLevel);
            }
        }
    }

    public void playSequence(int animId, boolean allowInterrupt, boolean forceFlip) {
        this.playSequenceAt(animId, allowInterrupt, forceFlip, 0);
    }

    public void playSequenceAt(int animId, boolean allowInterrupt, boolean forceFlip, int flipLevel) {
        setTransform(flipLevel);
        if (allowInterrupt || isFinished() || this.sequence != animId) {
            selectLoopingSequence(animId, forceFlip);
        }
    }

    public boolean isCurrentSequence(int idx) {
        return this.sequence == idx;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
    }

    public void setSubPosition(int x, int y) {
        this.fixedX = x;
        this.fixedY = y;
        this.posX = fixedX >> 8;
        this.posY = fixedY >> 8;
    }

    public boolean tryAdvanceAnim() {
        if (GameMap.player.isAttacking() && GameMap.player.prevAnimTick == GameMap.player.animTick) {
            GameMap.player.animTick++;
            return true;
        }
        return false;
    }

    // Chooses the next state from a 0..99 roll
    public int pickNextState(int stepX) {
        if (stepX >= 0) {
            int curState = this.state;
            if (stepX < this.probLow || this.enraged) {
                if (GameCore.randomRange(0, 99) < this.aggroChance) {
                    this.attackMode = 7;
                    if (variant2 == 0) {
                        this.speedLimit = slowSpeed;
                    } else {
                        this.speedLimit = fastSpeed;
                    }
                } else if (GameCore.randomRange(0, 99) < this.probBase) {
                    this.attackMode = 6;
                    this.speedLimit = slowSpeed;
                } else {
                    this.attackMode = 5;
                    this.speedLimit = fastSpeed;
                }
                return 2;
            }
            if (stepX < this.probMid) {
                int duration = findFlankSpot(GameMap.player, this.speedLimit);
                if (duration != -1) {
                    this.attackMode = 3;
                    this.stateTimer = duration;
                    return 12;
                }
                this.attackMode = 2;
                return 1;
            }
            if (stepX < this.probHigh) {
                int dir = GameCore.randomRange(0, 99);
                this.targetColumn = GameMap.toTileX(posX, posY);
                this.targetRow = GameMap.toTileY(posX, posY);
                int gx = GameMap.toTileX(GameMap.player.posX, GameMap.player.posY);
                int gy = GameMap.toTileY(GameMap.player.posX, GameMap.player.posY);
                if (dir < 50) {
                    this.targetColumn = -1;
                    if (this.targetRow < gy) {
                        this.targetRow = gy + 2;
                    } else {
                        this.targetRow = gy - 2;
                    }
                } else {
                    this.targetRow = -1;
                    if (this.targetColumn < gx) {
                        this.targetColumn = gx + 2;
                    } else {
                        this.targetColumn = gx - 2;
                    }
                }
                this.attackMode = 1;
                return 2;
            }
            if (stepX < this.probTop) {
                this.attackMode = 2;
                return 1;
            }
            if (stepX < this.probMax) {
                this.attackMode = 4;
                return 2;
            }
            return curState;
        }
        return this.state;
    }

    public boolean hasBox(int kind) {
        if (kind == 0) {
            if (this.bodyBoxH <= 0 || this.bodyBoxW <= 0) {
                return false;
            }
        } else if (kind == 1) {
            if (this.attackBoxH <= 0 || attackBoxW <= 0) {
                return false;
            }
        } else if (kind == 2) {
            if (hurtBoxH <= 0 || hurtBoxW <= 0) {
                return false;
            }
        } else if (kind == 4) {
            return hasHitPoint;
        }
        return true;
    }

    public boolean isFacingTarget(BattleUnit o) {
        boolean result = false;
        // projectiles count by their velocity, other units by their position
        if (o.type == 12) {
            if (this.facing == 0) {
                if (o.velY >= 0) {
                    result = true;
                }
            } else if (this.facing == 2) {
                if (o.velY <= 0) {
                    result = true;
                }
            } else if (this.facing == 3) {
                if (o.velX >= 0) {
                    result = true;
                }
            } else if (this.facing == 1) {
                if (o.velX <= 0) {
                    result = true;
                }
            }
        } else if (this.facing == 0) {
            if (o.fixedY < fixedY) {
                result = true;
            }
        } else if (this.facing == 2) {
            if (o.fixedY > fixedY) {
                result = true;
            }
        } else if (this.facing == 3) {
            if (o.fixedX < fixedX) {
                result = true;
            }
        } else if (this.facing == 1) {
            if (o.fixedX > fixedX) {
                result = true;
            }
        }

        return result;
    }

    public void setVelocity(int x, int y) {
        velX = x;
        velY = y;
    }

    public BattleUnit getChild(int idx) {
        return GameMap.allObjs[childIds[idx]];
    }

    public boolean tryAttackPlayer() {
        boolean result = false;
        Hero hero = GameMap.player;
        if (!GameMap.hasTileType(false, hero.posX, hero.posY, 2)) {
            hero.onHit(0, 4, this);
        }
        return result;
    }

    public void setStage(int stage) {
        if (state == 3) {
            stateData[1] = LevelData.enemyTuning[1][stage];
            stateData[3] = 0;
            stateData[5] = 0;
            stateData[2] = LevelData.speedLevels[stage];
            attackCooldown = durationBase;
        } else if (state == 5) {
            stateData[1] = LevelData.enemyTuning[0][stage];
        }
    }
}
