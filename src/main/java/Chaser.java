/*
 * A homing reward sprite that waits out a delay, flies toward a target BattleUnit and, on arrival,
 * grants coins, health or stamina. Each update runs four steps in order: advancePosition moves the
 * sprite with 8.8 fixed-point velocity, collectReward records the trail and runs the state
 * machine, then paintPass(3) and refreshFrame run. steerToTarget recomputes velocity from both
 * units' fixed coordinates. paint draws the head and trail from trailPoints. Placing the sprite
 * through setPosition keeps fixedX and fixedY in step with the pixel position.
 */
import javax.microedition.lcdui.Graphics;

public class Chaser extends SpriteAnimation {
   /**
    * Speed unit for both steering modes. Direct aiming moves at twice this value and the turning
    * mode at half of it, in 1/256-pixel units per update. A Manhattan distance of twice this value
    * or less counts as arrival.
    */
   int maxSpeed;
   int velX;
   int velY;
   /**
    * Position with 8 fractional bits; advancePosition derives posX and posY from these by shifting
    * right 8.
    */
   int fixedX;
   int fixedY;
   /**
    * Degrees, used only by the turning branch of steerToTarget. Each turn adds or subtracts 61,
    * and Java's remainder keeps the sign, so the value can be negative.
    */
   int heading;
   int delayTicks;
   /**
    * Number of extra trail points behind the head. trailPoints holds 12 ints, so this must stay at
    * 5 or below.
    */
   int trailLength = 0;
   boolean firstSteer;
   int[] stepDelta;
   int[] targetDelta;
   int[] trailPoints;
   int animTick;
   BattleUnit owner = null;
   BattleUnit target = null;
   int rewardType = 0;
   int rewardAmount = 0;
   /**
    * 0 waits for delayTicks to run out, 1 homes in through steerToTarget, and 2 means arrived or
    * the player target was in state 9. No code here leaves state 2.
    */
   int state;
   int pauseTicks = 0;

   Chaser(int archetype, int character, int variant) {
      super(archetype, character);
      GameCore.prepareArchetype(archetype, character);
      this.active = true;
      this.isBattleUnit = false;
      this.visible = true;
      this.stepDelta = new int[2];
      this.targetDelta = new int[2];
      this.trailPoints = new int[12];
      this.animTick = 0;

      // Seeds the used trail slots with the current position so paint offsets start at zero.
      // trailLength is still 0 here, so only the head pair is set.
      for(int index = 0; index < (this.trailLength + 1) * 2; index += 2) {
         this.trailPoints[index] = this.posX;
         this.trailPoints[index + 1] = this.posY;
      }

      this.firstSteer = true;
   }

   public void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      // Keeps the fixed-point copy in step with the pixel position. Without it, the next
      // advancePosition would jump back to the old fixed coordinates.
      this.fixedX = this.posX << 8;
      this.fixedY = this.posY << 8;
   }

   public void collectReward(int elapsed) {
      Hero player = GameMap.player;
      ++this.animTick;

      // Shifts the trail back by one point, from the tail forward, so each slot is copied before
      // it is overwritten. The head slot then receives the position that advancePosition just
      // computed.
      for(int index = this.trailLength * 2; index > 0; index -= 2) {
         this.trailPoints[index] = this.trailPoints[index - 2];
         this.trailPoints[index + 1] = this.trailPoints[index + 1 - 2];
      }

      this.trailPoints[0] = this.posX;
      this.trailPoints[1] = this.posY;
      // A player target (type 0) in state 9 ends the flight at once, without granting anything.
      if(this.target != null && this.target.type == 0 && this.target.state == 9) {
         this.state = 2;
      } else if(this.state == 0) {
         // delayTicks is reduced by elapsed; state 1 starts on the first call after it reaches
         // zero or below.
         if(this.delayTicks > 0) {
            this.delayTicks -= elapsed;
         } else {
            this.state = 1;
         }
      } else if(this.state == 1 && this.steerToTarget() == 2) {
         this.state = 2;
         if(this.target.type == 0) {
            if(this.rewardType == 0) {
               player.coins += this.rewardAmount;
            } else if(this.rewardType == 1) {
               // Records the health before this gain in startHp and lastHp, but only when lastHp
               // is zero.
               if(player.lastHp == 0) {
                  player.startHp = player.lastHp = player.hp;
               }

               // rewardAmount is a percentage of maxHp: maxHp 250 and amount 20 add 50, and the
               // result is then clamped to maxHp.
               player.hp += player.maxHp * this.rewardAmount / 100;
               if(player.hp > player.maxHp) {
                  player.hp = player.maxHp;
               }
            } else {
               if(player.lastStamina == 0) {
                  player.lastStamina = player.startStamina = player.stamina2;
               }

               player.stamina2 += player.maxStamina * this.rewardAmount / 100;
               if(player.stamina2 > player.maxStamina) {
                  player.stamina2 = player.maxStamina;
               }
            }
         } else {
            // Non-player targets get three quarters of the percentage: maxHp 400 and amount 20
            // give 400*20*75/10000 = 60 health.
            this.target.hp += this.target.maxHp * this.rewardAmount * 75 / 10000;
            if(this.target.hp > this.target.maxHp) {
               this.target.hp = this.target.maxHp;
            }
         }

         // Set after any delivered reward so the HUD is redrawn.
         GameMap.needsHud = true;
      }

   }

   public void refreshFrame(int elapsed) {
      Hero player = GameMap.player;
   }

   public void update(int elapsed) {
      // Position moves first, so collectReward stores the new position as the trail head.
      if(this.visible) {
         this.advancePosition(elapsed);
         this.collectReward(elapsed);
         this.paintPass(3);
         this.refreshFrame(elapsed);
      }

   }

   public void advancePosition(int elapsed) {
      // Moves one full velocity step per call; elapsed is not used. The shift right by 8 drops the
      // fraction: fixedX 1280 plus velX 200 gives 1480, so posX is 5.
      this.fixedX += this.velX;
      this.posX = this.fixedX >> 8;
      this.fixedY += this.velY;
      this.posY = this.fixedY >> 8;
      super.setPosition(this.posX, this.posY);
   }

   public int steerToTarget() {
      int targetX = this.target.fixedX;
      int targetY = this.target.fixedY;
      int selfX = this.fixedX;
      int selfY = this.fixedY;
      int dx = targetX - selfX;
      int dy = targetY - selfY;
      // Manhattan distance in fixed units. Anything within twice maxSpeed falls to the snap branch
      // below.
      if(Math.abs(dx) + Math.abs(dy) > this.maxSpeed * 2) {
         int stepIndex = 0;
         int targetIndex = 0;
         this.stepDelta[stepIndex] = this.velX;
         this.stepDelta[stepIndex + 1] = this.velY;
         this.targetDelta[targetIndex] = this.target.fixedX - this.fixedX;
         this.targetDelta[targetIndex + 1] = this.target.fixedY - this.fixedY;
         int angle;
         // While firstSteer is true and the target is more than 60 degrees off the current
         // velocity, the else branch turns the heading instead. Once a direct aim has run,
         // firstSteer is false and every later call aims directly.
         if((angle = GameCore.dotAngle(this.targetDelta, this.stepDelta)) <= 60 && angle >= -60 || !this.firstSteer) {
            if(angle <= 15 && angle >= -15) {
               // Both components are shifted right by 4 before squaring to keep the sum of squares
               // within int range. The dx/length ratio still points at the target, and the
               // velocity is scaled by twice maxSpeed over the length from GameCore.sqrtFixed.
               dx >>= 4;
               dy >>= 4;
               int length;
               this.velX = dx * (this.maxSpeed * 2) / (length = GameCore.sqrtFixed(Math.abs(dx) * Math.abs(dx) + Math.abs(dy) * Math.abs(dy)));
               this.velY = dy * (this.maxSpeed * 2) / length;
               this.firstSteer = false;
            } else {
               dx >>= 4;
               dy >>= 4;
               int length;
               this.velX = dx * (this.maxSpeed * 2) / (length = GameCore.sqrtFixed(Math.abs(dx) * Math.abs(dx) + Math.abs(dy) * Math.abs(dy)));
               this.velY = dy * (this.maxSpeed * 2) / length;
               this.firstSteer = false;
            }
         } else {
            // Target is too far off the current course: turn in steps instead of snapping
            if(angle > 0) {
               this.heading += 61;
            } else {
               this.heading -= 61;
            }

            this.heading %= 360;
            // Speed in this mode is half of maxSpeed. The product with sinFixed or cosFixed is
            // shifted right 8, treating those values as having 8 fractional bits.
            this.velY = this.maxSpeed / 2 * GameCore.sinFixed(this.heading) >> 8;
            this.velX = this.maxSpeed / 2 * GameCore.cosFixed(this.heading) >> 8;
         }

         // When the target reports a blocked axis, its velocity on that axis is added on top of
         // the steering velocity.
         if(this.target.blockedX != 0) {
            this.velX += this.target.velX;
         }

         if(this.target.blockedY != 0) {
            this.velY += this.target.velY;
         }

         return 0;
      } else {
         // On arrival, velocity is cleared and the fixed position is copied from the target, so
         // the next advancePosition places the sprite on it.
         this.velX = 0;
         this.velY = 0;
         this.fixedX = this.target.fixedX;
         this.fixedY = this.target.fixedY;
         return 2;
      }
   }

   public void paint(Graphics graphics, int x, int y) {
      // Each trail slot picks its own sequence: base 9 for type 0, 4 for type 1 and 14 for type 2,
      // minus trailLength plus the slot number. With trailLength 2 and type 0, the head uses 7 and
      // the last point 9. Any other rewardType keeps the previously selected sequence.
      for(int index = 0; index < (this.trailLength + 1) * 2; index += 2) {
         if(this.rewardType == 1) {
            this.selectSequence(4 - this.trailLength + index / 2);
            this.seek(this.animTick % this.getFrameCount());
         }

         if(this.rewardType == 0) {
            this.selectSequence(9 - this.trailLength + index / 2);
            this.seek(this.animTick % this.getFrameCount());
         }

         if(this.rewardType == 2) {
            this.selectSequence(14 - this.trailLength + index / 2);
            this.seek(this.animTick % this.getFrameCount());
         }

         // Points are drawn relative to the head at trailPoints[0], so (x, y) is the head's screen
         // position.
         this.paintIfVisible(graphics, x + this.trailPoints[index] - this.trailPoints[0], y + this.trailPoints[index + 1] - this.trailPoints[1]);
      }

   }
}
