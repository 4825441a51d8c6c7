/*
 * Runs the hero the player controls. Each frame, update moves it with tile and unit collision,
 * then calls updateState, a state machine keyed by integer state codes that reads keys from
 * Navigation, charges stamina and cooldowns from LevelData.upgradeStats, and starts animation
 * sequences chosen by facing. setState is the single way to change state: it gates skills on
 * stamina, resets per-state combat fields and plays the entry animation. onHit turns incoming
 * damage into hurt, dodge, shock or death states. Position is held in 8-bit fixed point
 * (fixedX/fixedY) and copied to posX/posY, while a companion sprite and GameMap.hud draw the heal,
 * stamina and shock overlays.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends BattleUnit
{
	/**
	 * Stun value of the current melee step; every state change resets it to 65535 and
	 * fireProjectile sets a value per step.
	 */
	int stunDuration = 65535;

	/**
	 * savedTimer keeps stateTimer as it was when a state was entered, so leaving pause (23) can
	 * restore it.
	 */
	int pendingJ, savedTimer;
	/**
	 * Number of times spin sequence 33 plays in states 19 and 21; charging in state 20 raises it.
	 */
	int comboLevel;
	int stateFlag = 0;

	boolean collisionDisabled;
	int animTick, prevAnimTick;
	/**
	 * idleTimer counts up to 200 ms in idle or walking, after which attackStep and animTick
	 * restart; attackStep is the next melee combo step.
	 */
	int idleTimer, lastAction, attackStep, comboCount, stamina2, maxStamina, coins;
	int baseSpeed, speedScale;
	int cooldown, effectTime;

	int[] slotLevels;
	/**
	 * Shock effect: chargeMode is 1 while active, chargeTimer holds its remaining ms, and
	 * chargeDamage is the hp drained per 100 ms of dt.
	 */
	int chargeTimer, chargeMode, chargeDamage;
	/**
	 * Dash progress in state 22: 0 lunging, 1 starts the hit, 2 hit playing, 3 recovery.
	 */
	int attackPhase;
	/**
	 * Milliseconds of charge left in state 20, starting at getMaxCharge and drawn as the bar in
	 * paint.
	 */
	int reserveS, reserveT, chargeGauge;
	/**
	 * Both are indexed by skill id 0 to 7: cooldowns holds ms left and counts down in updateState,
	 * upgradeLevels holds levels, and level 0 means the skill costs nothing.
	 */
	int cooldowns[], upgradeLevels[];
	/**
	 * World point of the state 31 hit box, captured before moving to state 32.
	 */
	int grabX, grabY;

	/**
	 * Overlay sprite placed on the hero, shown for the heal and stamina animations and hidden when
	 * they end.
	 */
	SpriteAnimation companion;
	/**
	 * Dry 16-pixel cell chosen by findFreeTile for reviving.
	 */
	int respawnCol, respawnRow;
	/**
	 * At 1 or more, dying sets gameOverPending instead of starting a cutscene; each finished
	 * revive lowers it by one.
	 */
	int deathCount;
	boolean gameOverPending;

	Hero()
	{
		init();
	}

	/**
	 * Resets every field to its starting value; the 0xffff hp and stamina maxima last only until
	 * the first updateState reads them from the upgrade table.
	 */
	public void init()
	{
		// Balanced by unload, which releases the same archetype.
		GameCore.prepareArchetype(12, 0);
		setIndices(12, 0);
		initSequence(0, true, 0);
		facing = 0;
		collisionDisabled = false;

		// The companion uses the same archetype indices, so it plays the hero's own sequences 55
		// to 57.
		companion = new SpriteAnimation();
		companion.setIndices(12, 0);
		companion.visible = false;

		animTick = 0;
		prevAnimTick = 0;
		idleTimer = 0;
		lastAction = -1;
		attackStep = 0;
		comboCount = 0;
		stamina2 = 0;
		maxStamina = 0;
		coins = 0;
		cooldown = 0;
		effectTime = 0;
		stunDuration = 65535;
		pendingJ = 0;
		savedTimer = 0;
		comboLevel = 0;
		stateFlag = 0;
		chargeTimer = 0;
		chargeMode = 0;
		chargeDamage = 0;
		attackPhase = 0;
		reserveS = 0;
		reserveT = 0;
		chargeGauge = 0;

		// Eight slots match the skill ids 0 to 7 used by getStaminaCost, consumeSkill and
		// cooldowns.
		upgradeLevels = new int[8];
		cooldowns = new int[8];

		barOffset = 0;

		type = 0;
		active = true;
		isBattleUnit = true;
		baseSpeed = 80;
		speedScale = 100;
		maxHp = 0xffff;
		hp = 0xffff;
		minDamage = 50;
		maxDamage = 100;
		maxStamina = 0xffff;
		stamina2 = 0xffff;
		startHp = 0;
		lastHp = 0;
		startStamina = 0;
		lastStamina = 0;
		cooldown = 3000;
		slotLevels = new int[8];
		gameOverPending = false;
		deathCount = 0;
		chargeMode = 0;
		chargeTimer = 0;
		chargeDamage = 0;
		inCombat = false;
		slotId = 0;
		variant2 = 2;
		// Slots 6 (melee combo) and 7 (counter) stay at level 1 because updateState reloads only
		// slots 0 to 5 from the inventory.
		upgradeLevels[6] = 1;
		upgradeLevels[7] = 1;
		lastHitId = -1;
		// barOffset, how far above posY paint draws the charge bar, is read from
		// SpriteAnimation.bounds after measureBounds.
		measureBounds();
		barOffset = SpriteAnimation.bounds[5];
	}

	public void unload()
	{
		GameCore.unloadArchetype(12, 0);
	}

	/**
	 * Per-frame step: move, run the state machine, then advance animation; state 9 only hands the
	 * frame to GameMap.handleMenu(102), and a dead hero does nothing.
	 */
	public void update(int dt)
	{
		if (state == 9)
		{
			GameMap.handleMenu(102);
			return;

		}
		if (dead)
			return;

		Navigation.clearKeyLatches();

		if (state != 23 && state != 9)
			moveWithCollision(dt);
		if (!skipMove)
			updateState(dt);
		// In pause the frame ends before advanceFrames, so the current animation freezes until the
		// pause runs out.
		if (state == 23)
			return;

		paintPass(3);
		advanceFrames(dt);

		// Companion chain: a finished 55 hands over to looping 56, and a finished 56 or 57 hides
		// it; it follows the hero's position each frame.
		if (companion.visible)
		{
			if (companion.sequence == 55 && companion.isFinished())
			{
				companion.selectLoopingSequence(56, false);
			}
			else if ((companion.sequence == 56 || companion.sequence == 57) && companion.isFinished())
			{
				companion.visible = false;
			}
			companion.setPosition(posX, posY);
			companion.advance(dt);
		}
	}

	/**
	 * Sets walking velocity, facing and walk sequence. The direction argument only decides whether
	 * straight keys, polled again here, or the diagonal action code apply. Facing 0 is up, 1
	 * right, 2 down, 3 left.
	 */
	public void steerByKeys(int direction, int action)
	{

		if (direction != -1)
		{
			if (Navigation.pollDirection() == 3)
			{
				facing = 3;
				// Velocities are in 1/256 pixel per update (see moveWithCollision), so 2133 moves
				// about 8.3 pixels.
				velX = -2133;
				velY = 0;
				// Left and right share sequence 5 with transform 0 or 2; it restarts only when the
				// sequence or transform differs, so holding a key keeps the walk cycle running.
				if (this.sequence != 5)
					initSequence(5, true, 0);
				else if (sequence == 5)
				{
					if (transform != 0)
						initSequence(5, true, 0);
				}
			}
			else if (Navigation.pollDirection() == 1)
			{
				facing = 1;
				velX = 2133;
				velY = 0;
				if (this.sequence != 5)
					initSequence(5, true, 2);
				else if (sequence == 5)
				{
					if (transform != 2)
						initSequence(5, true, 2);
				}
			}
			else if (Navigation.pollDirection() == 0)
			{
				velX = 0;
				velY = -2133;
				facing = 0;
				if (this.sequence != 3)
					initSequence(3, true, 0);
			}
			else if (Navigation.pollDirection() == 2)
			{
				velX = 0;
				velY = 2133;
				facing = 2;
				if (this.sequence != 4)
					initSequence(4, true, 0);
			}
		}
		else if (action != -1)
		{
			// Diagonal action codes: 4 and 5 face up, 6 and 7 face down, 8 and 10 face left, 9 and
			// 11 face right, with velocity signs giving the actual diagonal.
			if (action == 4)
			{
				facing = 0;
				// 1523 per axis gives a diagonal speed of about 2154, close to the straight 2133.
				velX = -1523;
				velY = -1523;
				if (this.sequence != 3)
					initSequence(3, true, 0);
			}
			else if (action == 5)
			{
				facing = 0;
				velX = 1523;
				velY = -1523;
				if (this.sequence != 3)
					initSequence(3, true, 0);
			}
			else if (action == 6)
			{
				facing = 2;
				velX = -1523;
				velY = 1523;
				if (this.sequence != 4)
					initSequence(4, true, 0);
			}
			else if (action == 7)
			{
				facing = 2;
				velX = 1523;
				velY = 1523;
				if (this.sequence != 4)
					initSequence(4, true, 0);
			}
			else if (action == 8)
			{
				facing = 3;
				velX = -1523;
				velY = -1523;
				if (this.sequence != 5)
					initSequence(5, true, 0);
				else if (sequence == 5 && transform != 0)
				{
					initSequence(5, true, 0);
				}
			}
			else if (action == 10)
			{
				facing = 3;
				velX = -1523;
				velY = 1523;
				if (this.sequence != 5)
					initSequence(5, true, 0);
				else if (sequence == 5 && transform != 0)
				{
					initSequence(5, true, 0);
				}
			}
			else if (action == 9)
			{
				facing = 1;
				velX = 1523;
				velY = -1523;
				if (this.sequence != 5)
					initSequence(5, true, 2);
				else if (sequence == 5 && transform != 2)
				{
					initSequence(5, true, 2);
				}
			}
			else if (action == 11)
			{
				facing = 1;
				velX = 1523;
				velY = 1523;
				if (this.sequence != 5)
					initSequence(5, true, 2);
				else if (sequence == 5 && transform != 2)
				{
					initSequence(5, true, 2);
				}
			}
		}
	}

	public int getCooldown(int index)
	{
		return cooldowns[index];
	}

	/**
	 * Usable when stamina covers getStaminaCost and the cooldown has run down to zero or below.
	 */
	public boolean canUseSkill(int skillId)
	{
		if (stamina2 >= getStaminaCost(skillId) && getCooldown(skillId) <= 0)
			return true;

		return false;
	}

	/**
	 * Cycles the selected skill variant2 through 2..4, or 2..5 in hard mode: 4 goes back to 2
	 * normally, but to 5 and then 2 in hard mode.
	 */
	public void nextAttack()
	{
		variant2++;
		if (GameMap.hardMode)
		{
			if (variant2 > 5)
				variant2 = 2;
		}
		else
		{
			if (variant2 > 4)
				variant2 = 2;
		}
	}

	/**
	 * Refreshes the limits derived from upgrades, applies the water, shock and death checks, ticks
	 * cooldowns, then runs the branch for the current state; branches return after a successful
	 * setState, so nothing later in the call acts on the old state.
	 */
	public void updateState(int dt)
	{

		// Slots 0 to 5 mirror the inventory every frame, so upgrades take effect immediately.
		upgradeLevels[0] = GameMap.inventory.getLevel((byte) 0);
		upgradeLevels[1] = GameMap.inventory.getLevel((byte) 1);
		upgradeLevels[2] = GameMap.inventory.getLevel((byte) 2);
		upgradeLevels[4] = GameMap.inventory.getLevel((byte) 4);
		upgradeLevels[3] = GameMap.inventory.getLevel((byte) 3);
		upgradeLevels[5] = GameMap.inventory.getLevel((byte) 5);

		// Columns are level minus 1, so levels 3 and 4 must be at least 1; level 2 reads column 1
		// of rows 15 and 19.
		maxHp = LevelData.upgradeStats[15][upgradeLevels[3] - 1];
		maxStamina = LevelData.upgradeStats[19][upgradeLevels[4] - 1];

		// Lowering a maximum clips current hp and stamina to it.
		if (hp >= maxHp)
			hp = maxHp;
		if (stamina2 >= maxStamina)
			stamina2 = maxStamina;

		int i;
		prevAnimTick = animTick;
		// Navigation.cooldownTimers count elapsed ms upward, unlike this hero's cooldowns, which
		// count down.
		for (i = 0; i < Navigation.cooldownTimers.length; i++)
			Navigation.cooldownTimers[i] += dt;

		// Standing on water (the 16-pixel cell under posX, posY) kills the hero unless a revive is
		// already pending; setState(9) is never refused, so the call ends.
		if (GameMap.isWater(posX / 16, posY / 16) && gameOverPending == false)
		{
			if (deathCount > 1)
				gameOverPending = true;
			if (setState(9) != -1)
				return;
		}

		// Shock drain: with chargeDamage 10 and dt 50, hp falls by 10*50/100 = 5 per frame until
		// chargeTimer goes negative.
		if (chargeMode != 0)
		{
			inCombat = false;
			chargeTimer -= dt;
			GameMap.hud.posX = posX;
			GameMap.hud.posY = posY;
			GameMap.hud.paintPass(3);
			GameMap.hud.advance(dt);
			if (chargeTimer >= 0)
			{
				hp -= chargeDamage * dt / 100;
				if (hp <= 0)
					setState(9);
			}
			else
			{
				// Once the timer runs out, state 27 clears the effect and returns to the previous
				// state.
				setState(27);
			}
		}

		// Catches hp reaching zero from any source, including state 28 setting hp to 0.
		if (hp <= 0 && state != 9)
		{
			setState(9);
			return;
		}

		// Cooldowns stop once they reach 0 or below and may end slightly negative, which
		// canUseSkill accepts.
		for (i = 0; i < cooldowns.length; i++)
		{
			if (cooldowns[i] > 0)
			{
				cooldowns[i] -= dt;
			}
		}

		// In idle or walking, when Navigation reports the polled direction ready, the hero turns
		// that way and starts the dash (22) if skill 0 is usable.
		if ((state == 0 || state == 1) && Navigation.isCooldownReady(
			Navigation.pollDirectionByte() == 3, Navigation.pollDirectionByte() == 1,
			Navigation.pollDirectionByte() == 0, Navigation.pollDirectionByte() == 2))
		{
			facing = Navigation.pollDirectionByte();
			if (canUseSkill(0) == true)
				setState(22);
		}
		else if (this.state == 0)
		{
			velX = velY = 0;
			// After 200 ms of idling the melee combo restarts from step 0.
			if (idleTimer < 200)
				idleTimer += dt;
			else
			{
				attackStep = 0;
				animTick = 0;
			}
			if (Navigation.hasSpecialKeys())
			{
				if (setState(1) != -1)
					return;
			}
			else if (Navigation.isSelectPressed())
			{
				if (setState(4) != -1)
					return;
			}
			else if (Navigation.isKeyHeld(1048576))
			{
				// The skill key starts the selected variant2: 2 spin (charged from level 2), 3
				// heal (29), 4 stamina restore (30), 5 state 31.
				if (canUseSkill(variant2) == true)
				{
					switch (variant2)
					{
						case 2:
							if (upgradeLevels[2] < 2)
							{
								setState(19);
							}
							else
							{
								setState(20);
							}
							break;

						case 3:
							setState(29);
							break;

						case 4:
							setState(30);
							break;
						case 5:
							setState(31);
							break;

						default:
							setState(-1);
							break;
					}
				}
			}
			else if (Navigation.isKeyHeld(512))
			{
				// This key only changes the selection without using it.
				nextAttack();
			}
		}
		else if (this.state == 1)
		{
			if (idleTimer < 200)
				idleTimer += dt;
			else
			{
				attackStep = 0;
				animTick = 0;
			}

			// Walking follows the keys every frame and drops to idle once
			// Navigation.hasSpecialKeys turns false.
			steerByKeys(Navigation.pollDirection(), Navigation.pollAction(facing));
			if (!Navigation.hasSpecialKeys())
			{
				setState(0);
			}

		}
		else if (this.state == 4)
		{
			// stateTimer is the lunge time set by fireProjectile; when it ends the hero stops but
			// the attack animation plays on.
			if (stateTimer > 0)
				stateTimer -= dt;
			else
			{
				velX = 0;
				velY = 0;
			}
			// a new step may be chained during the last quarter of the animation
			if (getFrameIndex() > getFrameCount() * 3 / 4 && Navigation.isSelectPressed())
			{
				fireProjectile();
			}
			// Without a chained press, the finished step returns to idle.
			if (this.isFinished())
				if (setState(0) != -1)
					return;
		}
		else if (this.state == 6)
		{
			// Hurt returns to state 28 when it interrupted state 28, otherwise to idle.
			if (this.isFinished())
			{
				if (prevState == 28)
				{
					if (setState(28) != -1)
						return;
				}
				else
				{
					if (setState(0) != -1)
						return;
				}
			}
		}
		else if (this.state == 9 && gameOverPending == true)
		{
			// With a game over pending, the finished death animation moves on to revive (24).
			if (this.isFinished() == true)
			{
				if (setState(24) != -1)
					return;
			}
		}
		else if (this.state == 24)
		{
			if (this.isFinished() == true)
			{
				// Revive completes: one deathCount is spent and hp is refilled to maxHp.
				deathCount--;
				hp = maxHp;
				gameOverPending = false;
				if (setState(0) != -1)
					return;
			}
		}
		else if (this.state == 23)
		{
			// Pause counts down the 30 ms set on entry, then setState(prevState) resumes the
			// interrupted state.
			if (stateTimer > 0)
			{
				stateTimer -= dt;
				// When this GameCore flag is set the state becomes 22 directly, bypassing
				// setState, so no entry code or stamina check runs.
				if (GameCore.nokiaJumpCrush)
				{
					state = 22;
				}
			}
			else
			{
				if (setState(prevState) != -1)
					return;
			}
		}
		else if (this.state == 28)
		{
			// State 28 holds still and sets hp to 0 when its animation ends, so the next death
			// check starts state 9.
			velX = velY = 0;
			if (this.isFinished())
				hp = 0;
		}
		else if (this.state == 33)
		{
			// States 33 and 35 chain on to 34 and 36 when their animations finish.
			if (this.isFinished())
				setState(34);
		}
		else if (this.state == 35)
		{
			if (this.isFinished())
				setState(36);
		}
		else if (this.state == 17)
		{
			// During a dodge, the select key with skill 1 at level 2 or more turns it into the
			// counter (18).
			if (Navigation.isSelectPressed() && upgradeLevels[1] >= 2)
			{
				setState(18);
				return;
			}
			if (this.isFinished())
			{
				if (setState(0) != -1)
					return;
			}
		}
		else if (this.state == 18)
		{
			if (this.isFinished())
			{
				if (setState(0) != -1)
					return;
			}
		}
		else if (this.state == 19)
		{
			velX = velY = 0;
			// Spin replays sequence 33 while comboLevel is above 1, then plays 34 and returns to
			// idle; comboLevel 3 gives 33, 33, 33, 34.
			if (this.isFinished())
				if (comboLevel > 1)
				{
					comboLevel--;
					initSequence(33, false, 0);
				}
				else if (this.isCurrentSequence(33) && this.isFinished())
				{
					initSequence(34, false, 0);
				}
				else if (this.isCurrentSequence(34) && this.isFinished())
				{
					if (setState(0) != -1)
						return;
				}
		}
		else if (this.state == 21)
		{
			// State 21 spins like 19 but can be steered, at 1066 straight or 800 diagonal, and
			// diagonal steering faces only left or right.
			if (Navigation.pollDirection() == 3)
			{
				facing = 3;
				velX = -1066;
				velY = 0;
			}
			else if (Navigation.pollDirection() == 1)
			{
				facing = 1;
				velX = 1066;
				velY = 0;
			}
			else if (Navigation.pollDirection() == 0)
			{
				facing = 0;
				velX = 0;
				velY = -1066;
			}
			else if (Navigation.pollDirection() == 2)
			{
				facing = 2;
				velX = 0;
				velY = 1066;
			}

			else
			{
				if (Navigation.pollAction(facing) == 4 || Navigation.pollAction(facing) == 8)
				{
					facing = 3;
					velX = -800;
					velY = -800;
				}
				else if (Navigation.pollAction(facing) == 5 || Navigation.pollAction(facing) == 9)
				{
					facing = 1;
					velX = 800;
					velY = -800;
				}
				else if (Navigation.pollAction(facing) == 6 || Navigation.pollAction(facing) == 10)
				{
					facing = 3;
					velX = -800;
					velY = 800;
				}
				else if (Navigation.pollAction(facing) == 7 || Navigation.pollAction(facing) == 11)
				{
					facing = 1;
					velX = 800;
					velY = 800;
				}
				else
					velX = velY = 0;

			}
			if (this.isFinished())
				if (comboLevel > 1)
				{
					comboLevel--;
					initSequence(33, false, 0);
				}
				else if (this.isCurrentSequence(33) && this.isFinished())
				{
					initSequence(34, false, 0);
				}
				else if (this.isCurrentSequence(34) && this.isFinished())
				{
					if (setState(0) != -1)
						return;
				}
		}

		else if (this.state == 20)
		{
			// While the key is held and the gauge is not negative, a standing pose (0 to 2) or any
			// finished sequence is replaced by the charge pose for the facing.
			if (Navigation.isKeyPressed(1048576) && chargeGauge >= 0)
			{
				if (this.isCurrentSequence(0) || this.isCurrentSequence(1) || this.isCurrentSequence(2) || this.isFinished())
				{
					if (facing == 3)
					{
						initSequence(40, false, 0);
					}
					else if (facing == 1)
					{
						initSequence(40, false, 2);
					}
					else if (facing == 0)
					{
						initSequence(38, false, 0);
					}
					else if (facing == 2)
					{
						initSequence(39, false, 0);
					}
				}
				// every 400 ms of holding adds one combo level
				if (stateTimer < 400)
					stateTimer += dt;
				else
				{
					stateTimer -= 400;
					// Charge levels stop at getMaxCombo for the current spin level.
					if (comboLevel < getMaxCombo())
						comboLevel++;
				}
			}
			else
			{
				// Releasing the key or running out of gauge starts the fixed spin (19) below level
				// 3 or the steerable spin (21) from level 3.
				if (upgradeLevels[2] < 3)
				{
					if (setState(19) != -1)
						return;
				}
				else if (setState(21) != -1)
					return;
			}
			// The gauge drains even while held, and paint widens the bar as it falls.
			chargeGauge -= dt;
		}
		else if (this.state == 22)
		{
			// Phase 0 replays the lunge sequence until stateTimer ends or attackPhase becomes 1.
			if (attackPhase == 0)
			{
				if (this.isFinished())
				{
					if (facing == 3)
					{
						initSequence(47, false, 0);
					}
					else if (facing == 1)
					{
						initSequence(47, false, 2);
					}
					else if (facing == 0)
					{
						initSequence(41, false, 0);
					}
					else if (facing == 2)
					{
						initSequence(44, false, 0);
					}
				}
			}
			else if (attackPhase == 1)
			{
				// Phase 1 starts the hit sequence and only now charges skill 0's stamina and
				// cooldown; setState(22) only checked that stamina suffices.
				if (facing == 3)
				{
					initSequence(48, false, 0);
				}
				else if (facing == 1)
				{
					initSequence(48, false, 2);
				}
				else if (facing == 0)
				{
					initSequence(42, false, 0);
				}
				else if (facing == 2)
				{
					initSequence(45, false, 0);
				}
				attackPhase = 2;
				consumeSkill(0);
			}
			if (attackPhase == 2)
				if (this.isFinished())
				{
					if (facing == 3)
					{
						initSequence(49, false, 0);
					}
					else if (facing == 1)
					{
						initSequence(49, false, 2);
					}
					else if (facing == 0)
					{
						initSequence(43, false, 0);
					}
					else if (facing == 2)
					{
						initSequence(46, false, 0);
					}
					stopMoving();
					Navigation.setTarget(30, 30, 4);
					attackPhase = 3;
				}

			if (stateTimer > 0)
				stateTimer -= dt;
			// A lunge that never reached phase 1 ends in walking (1); a finished hit ends in idle
			// (0).
			if ((stateTimer <= 0 && attackPhase == 0) || (attackPhase == 3 && this.isFinished()))
			{
				if (attackPhase == 0)
				{
					if (setState(1) != -1)
						return;
				}
				else if (setState(0) != -1)
					return;
			}
		}
		else if (this.state == 29)
		{
			// The heal and stamina states last exactly as long as the companion animation.
			if (companion.isFinished())
			{
				setState(0);
			}
		}
		else if (this.state == 30)
		{
			if (companion.isFinished())
			{
				setState(0);
			}

		}
		else if (this.state == 31)
		{
			// State 31 waits for the animation's box 4, stores its world position, then moves to
			// 32.
			if (this.hasBox(4) == true)
			{
				grabX = posX + hitPointX;
				grabY = posY + hitPointY;
				this.setState(32);
			}
		}
		else if (this.state == 32)
		{

			// After the entry timer (2500 ms, or 1000 ms against an active type 25 focus enemy),
			// strikeNearby hits every unit in view and the hero returns to idle.
			if (stateTimer > 0)
				stateTimer -= dt;
			else
			{
				strikeNearby();
				setState(0);
			}

		}
	}

	/**
	 * Picks a dry 16-pixel cell near (x, y) into respawnCol/respawnRow; if none is found they keep
	 * their old values.
	 */
	public void findFreeTile(int x, int y)
	{
		// There are two cells per 32-pixel map tile on each axis, so the rings cover the whole
		// grid: a 10 by 6 map gives 19 rings.
		int rings = (GameMap.mapRows >= GameMap.mapCols ? GameMap.mapRows
			: GameMap.mapCols) * 2 - 1;

		if (rings == 0)
			return;

		// try the tile behind the hero first
		if (facing == 0)
		{
			// First tries the cell behind the hero, opposite its facing: facing up (0) tries the
			// cell below.
			if (y + 1 < GameMap.mapRows * 2 && !GameMap.isWater(x, y + 1))
			{
				respawnCol = x;
				respawnRow = y + 1;
				return;
			}
		}
		else if (facing == 2)
		{
			if (y - 1 >= 0 && !GameMap.isWater(x, y - 1))
			{
				respawnCol = x;
				respawnRow = y - 1;
				return;
			}
		}
		else if (facing == 3)
		{
			if (x + 1 < GameMap.mapCols * 2 && !GameMap.isWater(x + 1, y))
			{
				respawnCol = x + 1;
				respawnRow = y;
				return;
			}
		}
		else if (facing == 1)
		{
			if (x - 1 >= 0 && !GameMap.isWater(x - 1, y))
			{
				respawnCol = x - 1;
				respawnRow = y;
				return;
			}
		}

		// Then square rings grow outward, visiting only each ring's border cells row by row; for
		// (5, 5), ring 1 checks (4,4), (5,4), (6,4), (4,5), (6,5) and so on, taking the first dry
		// cell.
		for (int i = 1; i <= rings; i++)
			for (int row = y - i; row <= y + i; row++)
				if (row >= 0 && row < GameMap.mapRows * 2)
					for (int col = x - i; col <= x + i; col++)
						if (col >= 0 && col < GameMap.mapCols * 2
							&& ((row - y == i || row - y == -i) || (col - x == i || col - x == -i))
							&& !GameMap.isWater(col, row))
						{
							respawnCol = col;
							respawnRow = row;
							return;
						}
	}

	/**
	 * Moves by velX/velY once per call, independent of dt, resolving X and then Y separately so a
	 * wall on one axis still lets the hero slide along the other.
	 */
	public void moveWithCollision(int dt)
	{

		int i, spX = 0, spY = 0;

		if (chargeMode == 1)
		{
			if (state == 1)
			{
				// While shocked, walking runs at half speed.
				spX = velX >> 1;
				spY = velY >> 1;
			}
			else
			{
				spX = velX;
				spY = velY;
			}
		}
		else if (Navigation.getCheatMode() == 2)
		{
			// Cheat mode 2 doubles speed and skips all collision below.
			spX = velX << 1;
			spY = velY << 1;
		}
		else
		{
			spX = velX;
			spY = velY;
		}
		blockedX = 0;
		blockedY = 0;
		// mode 2 moves at double speed and ignores all collision
		if (Navigation.getCheatMode() != 2)
			for (i = 0; i < GameMap.effectPool.size(); i++)
			{
				// Units in GameMap.effectPool block only when engaged and fully on screen.
				BattleUnit enemy = (BattleUnit) GameMap.effectPool.elementAt(i);
				if (enemy.engaged && enemy.isStrictlyOnScreen())
				{
					if (spX != 0 && blockedX == 0)
					{
						// Probe: step the axis, test whether the hero's origin lies strictly
						// inside the unit's body box, then undo the step; the real move happens
						// after the loop.
						fixedX += spX;
						posX = fixedX >> 8;
						if (posX > enemy.posX + enemy.bodyBoxX && posY > enemy.posY + enemy.bodyBoxY
							&& posX < enemy.posX + enemy.bodyBoxX + enemy.bodyBoxW
							&& posY < enemy.posY + enemy.bodyBoxY + enemy.bodyBoxH)
						{
							blockedX = 1;
							tileColumn = -1;
							tileRow = -1;
						}
						fixedX -= spX;
						posX = fixedX >> 8;
					}
					if (spY != 0 && blockedY == 0)
					{
						fixedY += spY;
						posY = fixedY >> 8;
						if (posX > enemy.posX + enemy.bodyBoxX && posY > enemy.posY + enemy.bodyBoxY
							&& posX < enemy.posX + enemy.bodyBoxX + enemy.bodyBoxW
							&& posY < enemy.posY + enemy.bodyBoxY + enemy.bodyBoxH)
						{
							blockedY = 1;
							tileColumn = -1;
							tileRow = -1;
						}
						fixedY -= spY;
						posY = fixedY >> 8;
					}
				}
			}

		if (spX != 0 && blockedX == 0)
		{
			fixedX += spX;
			posX = fixedX >> 8;

			if (Navigation.getCheatMode() != 2 && state != 35)
			{
				// All four corners of the body box must be passable, otherwise the step is undone.
				if (!GameMap.isPassable(false, posX + bodyBoxX, posY + bodyBoxY, 16)
					|| !GameMap.isPassable(false, posX + bodyBoxX + bodyBoxW, posY + bodyBoxY, 16)
					|| !GameMap.isPassable(false, posX + bodyBoxX, posY + bodyBoxY + bodyBoxH, 16)
					|| !GameMap.isPassable(false, posX + bodyBoxX + bodyBoxW, posY + bodyBoxY + bodyBoxH, 16))
				{
					blockedX = 1;
					fixedX -= spX;
					posX = fixedX >> 8;
				}
			}
			// X is clamped to the map width of mapCols*32 pixels using the bounds box; state 35
			// skips both tile collision and clamping.
			if (state != 35)
			{
				if (posX + boundsBoxX < 0)
				{
					posX = -boundsBoxX;
					fixedX = posX << 8;
				}
				else if (posX + boundsBoxX + boundsBoxW > GameMap.mapCols * 32)
				{
					posX = GameMap.mapCols * 32 - boundsBoxX - boundsBoxW;
					fixedX = posX << 8;
				}
			}
		}

		if (spY != 0 && blockedY == 0)
		{
			fixedY += spY;
			posY = fixedY >> 8;
			if (Navigation.getCheatMode() != 2 && state != 35)
			{
				if (!GameMap.isPassable(false, posX + bodyBoxX, posY + bodyBoxY, 16)
					|| !GameMap.isPassable(false, posX + bodyBoxX + bodyBoxW, posY + bodyBoxY, 16)
					|| !GameMap.isPassable(false, posX + bodyBoxX, posY + bodyBoxY + bodyBoxH, 16)
					|| !GameMap.isPassable(false, posX + bodyBoxX + bodyBoxW, posY + bodyBoxY + bodyBoxH, 16))
				{
					blockedY = 1;
					fixedY -= spY;
					posY = fixedY >> 8;
				}
			}
			if (state != 35)
			{
				// The top limit follows the scrolled view plus hudOffset rather than the map's top
				// edge.
				if (posY + boundsBoxY - GameMap.scrollY - GameMap.hudOffset < 0)
				{
					posY = -boundsBoxY + GameMap.hudOffset + GameMap.scrollY;
					fixedY = posY << 8;
				}
				else if (posY + boundsBoxY + boundsBoxH > GameMap.mapRows * 32)
				{
					posY = GameMap.mapRows * 32 - boundsBoxY - boundsBoxH;
					fixedY = posY << 8;
				}
			}
		}

		// When GameMap.boundsEnabled is set, its region clamps posX and posY once more.
		if (GameMap.boundsEnabled)
		{
			if (posX + boundsBoxX < GameMap.boundLeft)
				posX = GameMap.boundLeft - boundsBoxX;
			else if (posX + boundsBoxX + boundsBoxW > GameMap.boundRight)
				posX = GameMap.boundRight - boundsBoxX - boundsBoxW;
			if (posY + boundsBoxY < GameMap.boundTop)
				posY = GameMap.boundTop - boundsBoxY;
			else if (posY + boundsBoxY + boundsBoxH > GameMap.boundBottom)
				posY = GameMap.boundBottom - boundsBoxY - boundsBoxH;
		}

		setPosition(posX, posY);
	}

	/**
	 * upgradeStats holds four rows per skill: row id*4 is the cooldown, id*4+1 the cost, and the
	 * other two hold values for that skill, such as rows 10 and 11 for skill 2.
	 */
	public int getStaminaCost(int skillId)
	{
		if (upgradeLevels[skillId] == 0)
			return 0;
		else
			return LevelData.upgradeStats[skillId * 4 + 1][upgradeLevels[skillId] - 1];
	}

	public int getCooldownTime(int skillId)
	{
		if (upgradeLevels[skillId] == 0)
			return 0;
		else
		{
			return LevelData.upgradeStats[skillId * 4 + 0][upgradeLevels[skillId] - 1];
		}
	}

	/**
	 * Max charge ms and max charge levels come from rows 10 and 11 at skill 2's level, which must
	 * be at least 1.
	 */
	public int getMaxCharge()
	{
		return LevelData.upgradeStats[10][upgradeLevels[2] - 1];
	}

	public int getMaxCombo()
	{
		return LevelData.upgradeStats[11][upgradeLevels[2] - 1];
	}

	/**
	 * Takes the skill's stamina and starts its cooldown, then sets damageScale and effectTime from
	 * LevelData.skillEffects for the mapped ability; in cheat mode 3 the skill costs nothing and
	 * cools down in 10 ms.
	 */
	public void consumeSkill(int skillId)
	{
		int abilityIndex = -1;
		if (Navigation.getCheatMode() == 3)
		{
			stamina2 -= 0;
			cooldowns[skillId] = 10;
		}
		else
		{
			stamina2 -= getStaminaCost(skillId);
			cooldowns[skillId] = getCooldownTime(skillId);
		}

		// Maps skill id to ability column: 0 to 5, 1 to 6, 2 to 8, 5 to 9, 7 to 7, and 6 (melee)
		// to the current combo step.
		switch (skillId)
		{
			case 0:
				abilityIndex = 5;
				break;
			case 1:
				abilityIndex = 6;
				break;
			case 2:
				abilityIndex = 8;
				break;
			case 5:
				abilityIndex = 9;
				break;
			case 6:
				abilityIndex = attackStep;
				break;
			case 7:
				abilityIndex = 7;
				break;
			default:
				break;
		}
		// Unmapped skills, such as 3 and 4, clear damageScale and effectTime.
		if (abilityIndex != -1)
		{
			damageScale = getEffectScale(abilityIndex);
			effectTime = getEffectDuration(abilityIndex);
		}
		else
		{
			effectTime = 0;
			damageScale = 0;
		}
	}

	/**
	 * Number of melee steps before attackStep wraps, from row 3 at skill 0's level.
	 */
	public int getComboLength()
	{
		return LevelData.upgradeStats[3][upgradeLevels[0] - 1];
	}

	/**
	 * Chance that onHit compares with GameCore.randomRange(0, 100), from row 6 at skill 1's level.
	 */
	public int getDodgeChance()
	{
		return LevelData.upgradeStats[6][upgradeLevels[1] - 1];
	}

	/**
	 * skillEffects row 0 holds the damage scale and row 1 the effect duration, one column per
	 * ability.
	 */
	public int getEffectScale(int n)
	{
		return LevelData.skillEffects[0][n];
	}

	public int getEffectDuration(int n)
	{
		return LevelData.skillEffects[1][n];
	}

	/**
	 * Returns -1 and changes nothing when state 17, 19, 21 or 22 lacks stamina. Otherwise it
	 * records prevState, resets per-state combat fields, runs the entry code and returns the
	 * resulting state, which differs from idx when entry code switches again (26, 27).
	 */
	public int setState(int idx)
	{

		inCombat = false;

		if (this.state != 23)
		{
			switch (idx)
			{
				case 17:
					if (stamina2 < getStaminaCost(1))
						return -1;
					break;
				case 19:
				case 21:
					if (stamina2 < getStaminaCost(2))
						return -1;
					inCombat = true;
					break;
				case 22:
					if (stamina2 < getStaminaCost(0))
						return -1;
					inCombat = true;
					break;

				default:
					break;
			}
		}

		else
		{
			// Resuming from pause skips the stamina checks.
			if (idx == 22)
				inCombat = true;
		}

		// inCombat, damageResist, hitChance and stateFlag are cleared for every new state, and
		// entry code sets them again.
		prevState = this.state;
		this.state = idx;
		damageResist = 0;
		hitChance = 0;
		stateFlag = 0;

		// leaving the pause state restores the interrupted timer
		if (prevState == 23)
		{
			// Returns before any entry code, so the resumed state keeps its animation, velocity
			// and attackPhase.
			stateTimer = savedTimer;
			return this.state;
		}

		// A combo step with 120 ms left that is paused for 30 ms resumes with 120.
		savedTimer = stateTimer;
		stunDuration = 65535;
		switch (this.state)
		{

			case 0:
				stopMoving();
				if (facing == 3)
				{
					initSequence(2, true, 0);
				}
				else
					if (facing == 1)
					{
						initSequence(2, true, 2);
					}
					else
						if (facing == 0)
						{
							initSequence(0, true, 0);
						}
						else
							if (facing == 2)
							{
								initSequence(1, true, 0);
							}

				break;

			// Walking takes velocity from the keys (unless skipMove is set), then shares state 3's
			// choice of walk animation.
			case 1:
				if (!skipMove)
					steerByKeys(Navigation.pollDirection(), Navigation.pollAction(facing));
				// fall through
			case 3:
				if (facing == 3)
				{
					initSequence(5, true, 0);
				}
				else
					if (facing == 0)
					{
						initSequence(3, true, 0);
					}
					else
						if (facing == 2)
						{
							initSequence(4, true, 0);
						}
						else
							if (facing == 1)
							{
								initSequence(5, true, 2);
							}
				break;

			// Melee entry fires the first combo step immediately.
			case 4:
				inCombat = true;
				stateTimer = 0;
				idleTimer = 0;
				fireProjectile();
				break;

			// Hurt resets comboLevel and plays hurt sequence 24 to 26 by facing, or 51 when it
			// interrupts state 28.
			case 6:
				comboLevel = 0;
				if (prevState != 28)
				{
					if (facing == 3)
					{
						initSequence(26, false, 0);
					}
					else
						if (facing == 1)
						{
							initSequence(26, false, 2);
						}
						else
							if (facing == 0)
							{
								initSequence(24, false, 0);
							}
							else
								if (facing == 2)
								{
									initSequence(25, false, 0);
								}
				}
				else
				{
					initSequence(51, false, 0);
				}
				break;

			case 9: {

				// Death sets full resistance (255 in both bytes), so further hits deal no damage.
				hp = 0;
				damageResist = 0xffff;
				// With deathCount below 1 a cutscene starts; otherwise a revive follows the death
				// animation.
				if (deathCount < 1)
				{
					GameMap.startCutscene();
				}
				else
				{
					gameOverPending = true;
				}
				stopMoving();

				if (prevState == 28)
				{
					initSequence(53, false, 0);
				}
				else
					if (facing == 3)
					{

						initSequence(32, false, 0);

					}
					else
						if (facing == 1)
						{
							initSequence(32, false, 2);
						}
						else
							if (facing == 0)
							{

								initSequence(31, false, 0);

							}
							else
								if (facing == 2)
								{

									initSequence(30, false, 0);

								}
			}
				// fall through
			case 27:
				// end the shock effect
				chargeMode = 0;
				chargeTimer = 0;
				chargeDamage = 0;
				GameMap.hud.active = false;
				GameMap.hud.visible = false;

				// Only state 27 leaves here: back to prevState, or idle if that was 27, 23 or 26;
				// state 9 stays because case 9 falls through.
				if (this.state != 9)
				{
					if (prevState != 27 && prevState != 23 && prevState != 26)
						setState(prevState);
					else
						setState(0);
				}
				break;

			// Dodge pays skill 1 and takes no damage while its sequence plays.
			case 17: {
				consumeSkill(1);
				damageResist = 0xffff;
				stopMoving();

				if (facing == 3)
				{
					initSequence(29, false, 0);
				}
				else
					if (facing == 1)
					{
						initSequence(29, false, 2);
					}
					else
						if (facing == 0)
						{
							initSequence(27, false, 0);
						}
						else
							if (facing == 2)
							{
								initSequence(28, false, 0);
							}
			}

				break;

			case 18: {

				consumeSkill(7);
				inCombat = true;
				damageResist = 0xffff;
				stopMoving();

				// At skill 1 level 4 the counter sets hitChance to 100.
				if (upgradeLevels[1] == 4)
				{

					hitChance = 100;
				}
				if (facing == 3)
				{
					initSequence(35, false, 0);
				}
				else
					if (facing == 1)
					{
						initSequence(35, false, 2);
					}
					else
						if (facing == 0)
						{
							initSequence(36, false, 0);
						}
						else
							if (facing == 2)
							{
								initSequence(37, false, 0);
							}
			}

				break;

			// Fixed spin pays skill 2 on entry; comboLevel keeps the value built up by charging.
			case 19:
				inCombat = true;
				damageResist = 0xffff;
				consumeSkill(2);
				initSequence(33, false, 0);
				break;

			case 20:

				// Charging starts at level 1 with a full gauge and a non-looping standing pose
				// that updateState replaces with the charge pose.
				comboLevel = 1;
				chargeGauge = getMaxCharge();
				if (facing == 3)
				{
					initSequence(2, false, 0);
				}
				else
					if (facing == 1)
					{
						initSequence(2, false, 2);
					}
					else
						if (facing == 0)
						{
							initSequence(0, false, 0);
						}
						else
							if (facing == 2)
							{
								initSequence(1, false, 0);
							}
				break;

			case 21:
				consumeSkill(2);
				inCombat = true;
				damageResist = 0xffff;
				// From level 3 the charged comboLevel stays and above 10 sets hitChance 100; at
				// level 2 the spin count is 2, otherwise 1.
				if (upgradeLevels[2] >= 3)
				{
					if (comboLevel > 10)
						hitChance = 100;
				}
				else
					if (upgradeLevels[2] == 2)
						comboLevel = 2;
					else
						comboLevel = 1;
				initSequence(33, false, 0);
				break;

			case 22: {

				inCombat = true;
				attackPhase = 0;
				// 4000 per update is about 15.6 pixels; the lunge lasts the 500 ms of stateTimer.
				int step = 4000;
				damageScale = 0;
				stateTimer = 500;
				if (facing == 3)
				{
					velX = -step;
					velY = 0;
					initSequence(47, false, 0);
				}
				else
					if (facing == 1)
					{
						velX = step;
						velY = 0;
						initSequence(47, false, 2);
					}
					else
						if (facing == 0)
						{
							velX = 0;
							velY = -step;
							initSequence(41, false, 0);
						}
						else
							if (facing == 2)
							{
								velX = 0;
								velY = step;
								initSequence(44, false, 0);
							}
			}

				break;

			case 23:
				// Pause lasts 30 ms; savedTimer already holds the interrupted timer.
				stateTimer = 30;
				break;

			// Revive keeps gameOverPending set until its animation ends, when updateState refills
			// hp.
			case 24:
				gameOverPending = true;
				stopMoving();
				// respawn on the nearest dry tile
				if (GameMap.isWater(posX / 16, posY / 16))
				{
					findFreeTile(posX / 16, posY / 16);
					// Cell (col, row) maps to its centre pixel, col*16+8.
					setPosition(respawnCol * 16 + 8, respawnRow * 16 + 8);
				}
				if (facing == 3)
				{
					initSequence(40, false, 0);
				}
				else
					if (facing == 1)
					{
						initSequence(40, false, 2);
					}
					else
						if (facing == 0)
						{
							initSequence(38, false, 0);
						}
						else
							if (facing == 2)
							{
								initSequence(39, false, 0);
							}
				break;

			// Shock start lasts 4000 ms, shows the hud effect and passes straight on to hurt (6),
			// so prevState becomes 26 and 6 is returned.
			case 26:
				chargeMode = 1;
				chargeTimer = 4000;
				GameMap.hud.selectLoopingSequence(0, true);
				setState(6);
				GameMap.hud.active = true;
				GameMap.hud.visible = true;
				break;

			case 28:

				initSequence(50, false, 0);

				break;

			// Heal pays skill 3 and adds row 14 at its level, capped at maxHp; hp 80, heal 50 and
			// max 100 give 100.
			case 29:
				consumeSkill(3);
				hp += LevelData.upgradeStats[14][upgradeLevels[3] - 1];
				if (hp > maxHp)
					hp = maxHp;
				if (facing == 3)
				{
					initSequence(2, true, 0);
				}
				else
					if (facing == 1)
					{
						initSequence(2, true, 2);
					}
					else
						if (facing == 0)
						{
							initSequence(0, true, 0);
						}
						else
							if (facing == 2)
							{
								initSequence(1, true, 0);
							}
				companion.visible = true;
				companion.setPosition(posX, posY);
				companion.initSequence(55, false, 0);
				break;

			// Stamina restore pays skill 4 first, then adds row 18, capped at maxStamina.
			case 30:
				consumeSkill(4);
				stamina2 += LevelData.upgradeStats[18][upgradeLevels[4] - 1];
				if (stamina2 > maxStamina)
					stamina2 = maxStamina;
				if (facing == 3)
				{
					initSequence(2, true, 0);
				}
				else
					if (facing == 0)
					{
						initSequence(0, true, 0);
					}
					else
						if (facing == 2)
						{
							initSequence(1, true, 0);
						}
						else
							if (facing == 1)
							{
								initSequence(2, true, 2);
							}
				companion.visible = true;
				companion.setPosition(posX, posY);
				companion.initSequence(57, false, 0);
				break;

			case 31:
				consumeSkill(5);
				playSequence(58, true, false);
				break;

			case 32:
				// Resets the flash and emits a particle burst before the delayed strike.
				GameMap.flashCurrent = 0;
				ParticleSystem.resetPool();
				ParticleSystem.emitBurst(30, 40, 20, 40, 2, 4);
				stateTimer = 2500;
				if (GameMap.focusEnemy != null && GameMap.focusEnemy.type == 25 && GameMap.focusEnemy.active)
					stateTimer = 1000;
				break;

			case 33:
				playSequence(59, true, false);
				break;

			case 34:
				playSequence(60, true, false);
				break;

			case 35: {
				// Lunges at 4000 like the dash, and moveWithCollision lets state 35 pass tiles and
				// map edges.
				int step = 4000;
				damageScale = 0;
				if (facing == 3)
				{
					velX = -step;
					velY = 0;
					initSequence(62, false, 0);
				}
				else
					if (facing == 1)
					{
						velX = step;
						velY = 0;
						initSequence(62, false, 2);
					}
					else
						if (facing == 0)
						{
							velX = 0;
							velY = -step;
							initSequence(61, false, 0);
						}
						else
							if (facing == 2)
							{
								velX = 0;
								velY = step;
								initSequence(63, false, 0);
							}
			}
				break;

			default:
				stateTimer = 0;
				break;
		}

		// While shocked, no state counts as in combat.
		if (chargeMode != 0)
		{
			inCombat = false;
		}

		return this.state;
	}

	/**
	 * Draws the hero, with a charge bar above it in state 20, then the companion and the shock
	 * overlay.
	 */
	public void paint(Graphics g, int screenX, int screenY)
	{

		if (this.state == 22 || (prevState == 22 && this.state == 23))
			paintIfVisible(g, screenX, screenY);
		else
			if (this.state == 20)
			{
				// The bar is 50 pixels wide, centred on posX and barOffset above posY.
				final int chargeX = screenX - 25 + posX;
				final int chargeY = 0 + screenY + Navigation.offsetY + posY - barOffset;
				g.setColor(0x660000);
				g.fillRect(chargeX, chargeY, 50, 3);

				// Filled width is 50 minus the remaining share: max 2000 and gauge 500 give
				// 500*50/2000 = 12, so 38 pixels are filled.
				final int chargeBarWidth = chargeGauge * 50 / getMaxCharge();
				g.setColor(0xbbe3ff);
				g.fillRect(chargeX, chargeY, 50 - chargeBarWidth, 1);
				g.setColor(0x66d5ff);
				g.fillRect(chargeX, chargeY + 1, 50 - chargeBarWidth, 2);
				paintIfVisible(g, screenX, screenY);
			}
			else
				paintIfVisible(g, screenX, screenY);

		if (companion.visible)
			companion.paintIfVisible(g, screenX, screenY);

		if (chargeMode == 1)
		{
			GameMap.hud.paintIfVisible(g, screenX, screenY);

		}
	}

	/**
	 * Starts the current melee step: picks lunge speed, lunge time and stun by attackStep, plays
	 * its sequence from LevelData.comboSequences, pays skill 6, then advances the step.
	 */
	public void fireProjectile()
	{
		if (animTick == 0)
			attackStep = 0;

		GameMap.playMusic(184550157, false);
		int stepSpeed = 0;
		// Steps 0 and 1 stand still for 60 ms; steps 2 to 4 lunge at 512 (2 pixels per update) for
		// 180 ms.
		switch (attackStep)
		{
			case 0:
				stepSpeed = 0;
				stateTimer = 60;
				stunDuration = 0x4b0;
				break;
			case 1:
				stepSpeed = 0;
				stateTimer = 60;
				stunDuration = 0x640;
				break;
			case 2:
				stepSpeed = 512;
				stateTimer = 180;
				stunDuration = 0x7d0;
				break;
			case 3:
				stepSpeed = 512;
				stateTimer = 180;
				stunDuration = 0x640;
				break;
			case 4:
				stepSpeed = 512;
				stateTimer = 180;
				stunDuration = 0x258;
				break;
			default:
				stepSpeed = 0;
				stunDuration = 65535;
				break;
		}

		if (Navigation.getCheatMode() == 3)
		{
			damageScale = 500;
		}

		if (facing == 3)
		{
			velX = -stepSpeed;
			velY = 0;
			// comboSequences rows are 0 up, 1 down, 2 left, 3 right, with one column per step.
			initSequence(LevelData.comboSequences[2][attackStep], false, 0);
		}
		else
			if (facing == 1)
			{
				velX = stepSpeed;
				velY = 0;
				initSequence(LevelData.comboSequences[3][attackStep], false, 2);
			}
			else
				if (facing == 0)
				{
					velY = -stepSpeed;
					velX = 0;
					initSequence(LevelData.comboSequences[0][attackStep], false, 0);
				}
				else
					if (facing == 2)
					{
						velY = stepSpeed;
						velX = 0;
						initSequence(LevelData.comboSequences[1][attackStep], false, 0);
					}

		// Paid before the increment, so the ability column is the step just played.
		consumeSkill(6);
		// With a combo length of 3 the steps run 0, 1, 2, 0.
		attackStep = ++attackStep % getComboLength();
	}

	/**
	 * Sets the fixed-point position (8 fraction bits) and posX/posY together, so moveWithCollision
	 * continues from the new spot.
	 */
	public void moveTo(int x, int y)
	{
		fixedX = x << 8;
		fixedY = y << 8;
		setPosition(x, y);
	}

	/**
	 * Returns 0 when the hit is ignored or fully resisted, 1 when dodged, and 2 when taken as
	 * hurt, shock, death or state 28.
	 */
	public int onHit(int damage, int damageType, BattleUnit source)
	{
		if (collisionDisabled)
			return 0;
		if (Navigation.getCheatMode() == 3)
			return 0;

		// Outside death and revive, damage type 4 goes straight to state 28 whatever the amount.
		if (state != 9 && state != 24 && damageType == 4)
		{
			setState(28);

			return 2;
		}
		else

			if (state != 23 && state != 21 && state != 19 && state != 29 && state != 30)

			{

				// Phase-2 sources push the hero along their own velocity and turn it to face them.
				if (source.phase == 2)
				{

					velX = source.velX;
					velY = source.velY;

					// (f+2)%4 is the opposite facing: a source facing right (1) leaves the hero
					// facing left (3).
					facing = (byte) ((source.facing + 2) % 4);

				}
				if (state != 6 && state != 9 && state != 24)

				{

					// A dodge needs idle or walking, facing the source, and a source type other
					// than 24, 23, 17 or a phase-2 type 12.
					if ((state == 0 || state == 1) && isFacingTarget(source)
							&& source.type != 24 && source.type != 23 && source.type != 17
							&& (source.type != 12 || (source.type == 12 && source.phase != 2)))
					{
						int dodgeChance = getDodgeChance();
						if (GameCore.randomRange(0, 100) < dodgeChance && setState(17) != -1)
						{
							return 1;
						}
					}
					int baseDamage = 0;
					// damageResist holds one 0 to 255 resistance per byte: the low byte for type
					// 0, the high byte for type 1, and the larger one for other types; damage 100
					// against 64 becomes 100*191/255 = 74.
					if (damageType == 0)
						baseDamage = damage * (255 - (damageResist & 0xff)) / 255;
					else if (damageType == 1)
						baseDamage = damage * (255 - ((damageResist & 0xff00) >> 8)) / 255;
					else if ((damageResist & 0xff) > ((damageResist & 0xff00) >> 8))
						baseDamage = damage * (255 - (damageResist & 0xff)) / 255;
					else
						baseDamage = damage * (255 - ((damageResist & 0xff00) >> 8)) / 255;
					// Full resistance yields 0 and the hit is ignored.
					if (baseDamage == 0)
						return 0;
					// startHp and lastHp are captured from hp only when lastHp is 0.
					if (lastHp == 0)
						startHp = lastHp = hp;
					if (source.phase != 3)
					{
						hp -= baseDamage;
						if (hp < 0)
						{
							if (setState(9) != -1)
								return 2;
						}
						else
						{
							// Type 8 sources deal damage without putting the hero into hurt.
							if (source.type == 8)
								return 2;

							velX = 0;
							velY = 0;
							if (source.phase == 1 && source.state == 17)
							{
								if (chargeMode == 0)
								{
									// Shock damage is an eighth of the hit: damage 80 gives
									// chargeDamage 10.
									chargeDamage = damage >> 3;
									if (setState(26) != -1)
										return 2;
								}
								else
									if (setState(6) != -1)
										return 2;
							}
							else
								if (setState(6) != -1)
									return 2;
						}
					}
					else
					{
						// Phase-3 sources deal no direct damage; they start the shock or extend a
						// running one.
						if (lastHp == 0)
							startHp = lastHp = hp;
						if (hp < 0)
						{
							if (setState(9) != -1)
								return 2;
						}
						else
							if (chargeMode != 1)
							{
								velX = 0;
								velY = 0;
								chargeDamage = damage >> 3;
								if (setState(26) != -1)
									return 2;
							}
							else
							{
								// The extension applies only below 4000, so the timer stays under
								// 5000: 3500 becomes 4500.
								if (chargeTimer < 4000)
									chargeTimer += 1000;
							}
					}

					return 2;

				}
				else
				{
					// Hits are ignored while hurt, dying or reviving.
					return 0;
				}
			}
			else
			{
				// Pause, both spins, heal and stamina restore ignore hits.
				return 0;
			}

	}

	/**
	 * Checks GameMap.player, not this instance: true in melee (4), the spins (19, 21) or the dash
	 * (22).
	 */
	public boolean isAttacking()
	{
		if (GameMap.player.state != 4 && GameMap.player.state != 19
			&& GameMap.player.state != 21 && GameMap.player.state != 22)
		{
			return false;
		}

		return true;
	}

	/**
	 * Deals damageScale as type 4 damage to each living, normal-type, fully on-screen unit in
	 * GameMap.allObjs, managedUnits and enemies for which traceLine returns 1.
	 */
	public boolean strikeNearby()
	{
		boolean hit = false;
		int count = GameMap.allObjs.length;
		// allObjs is scanned from index 1, skipping slot 0.
		for (int i = 1; i < count; i++)
		{
			BattleUnit b = GameMap.allObjs[i];

			if (b != null && !b.dead && BattleUnit.isNormalType(b.type)
					&& b.isStrictlyOnScreen() && traceLine(b, true, true) == 1)
			{
				b.takeDamage(damageScale, 4);
			}
			else if (b != null && b.type == 25 && b.state == 5)
			{
				// A type 25 unit in state 5 sets GameMap.flashing instead.
				GameMap.flashing = true;
			}
		}

		count = GameMap.managedUnits.size();
		for (int i = 0; i < count; i++)
		{
			BattleUnit b = (BattleUnit) GameMap.managedUnits.elementAt(i);

			if (b != null && !b.dead
					&& BattleUnit.isNormalType(b.type)
					&& b.isStrictlyOnScreen())
			{
				if (traceLine(b, true, true) == 1)
					b.takeDamage(damageScale, 4);
			}
		}
		count = GameMap.enemies.size();
		for (int i = 0; i < count; i++)
		{
			BattleUnit b = (BattleUnit) GameMap.enemies.elementAt(i);

			if (b != null && !b.dead
					&& BattleUnit.isNormalType(b.type)
					&& b.isStrictlyOnScreen())
			{
				if (traceLine(b, true, true) == 1)
					b.takeDamage(damageScale, 4);
			}
		}
		return hit;
	}
}
