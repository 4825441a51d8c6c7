/*
 * Static helpers for cheat-mode switching, angle and direction math, latched key polling, cooldown
 * timers, depth ordering of GameMap.objs entries, collision-box rectangles, and A* pathfinding
 * over the GameMap tile grid. Shared state lives in public static fields. vectorA and vectorB are
 * scratch vectors for GameCore.dotAngle, and sortCompares and swapCount count sort work.
 * currentNode carries the search's last expanded node from findPath into buildPath, which walks
 * its parents and then clears it. Because of that shared field, buildPath gives a meaningful path
 * only right after findPath reaches the goal, and the two must not run interleaved.
 */
import java.util.Hashtable;
import java.util.Vector;

public class Navigation {
   public static int targetX = 0;
   public static int targetY = 0;
   public static int targetRadius = 0;
   public static boolean targetSet;
   public static int targetTick;
   public static int offsetY;
   /**
    * Four timers read and reset by isCooldownReady against cooldownLimit.
    */
   public static long[] cooldownTimers = new long[4];
   public static int cooldownLimit = 300;
   public static int counter = 0;
   /**
    * Last node expanded by findPath; buildPath follows its parent chain back to the start.
    */
   public static PathNode currentNode;
   public static int cheatMode = 0;
   public static int[] vectorA;
   public static int[] vectorB;
   public static int sortCompares = 0;
   public static int swapCount = 0;

   Navigation() {
      vectorA = new int[2];
      vectorB = new int[2];
   }

   public static int getCheatMode() {
      // Returns 0 while cheats are disabled, even if cheatMode was advanced.
      return GameCore.cheatsEnabled ? cheatMode : 0;
   }

   public static void nextCheatMode() {
      // Cycles 0, 1, 2, 3, 0. Debug drawing and GameMap.ready are switched on only in mode 1.
      cheatMode = (cheatMode + 1) % 4;
      SpriteAnimation.debugDraw = GameMap.ready = cheatMode == 1;
   }

   public static int angleToSector(int angle) {
      // Rotates by 90, then adds 360 until non-negative, giving one of 24 sectors of 15 degrees.
      // Example: -100 becomes 350, sector 23; 0 becomes 90, sector 6.
      for(angle += 90; angle < 0; angle += 360) {
      }

      return angle % 360 / 15;
   }

   public static int directionTo(int x, int y, int originX, int originY, int snapRange) {
      // Allocates the scratch vectors on first use in case no Navigation instance was created.
      if (vectorA == null) {
         vectorA = new int[2];
         vectorB = new int[2];
      }

      vectorA[0] = x - originX;
      vectorA[1] = y - originY;
      // Reference vector along +x; dy is checked below to decide which side of that axis the
      // result lies on.
      vectorB[0] = 10240;
      vectorB[1] = 0;
      int dx = x - originX;
      int dy = y - originY;
      // With a positive snapRange, the result snaps to an axis when either offset is below
      // snapRange: 0 or 180 by the sign of dx, 90 or 270 by the sign of dy. Example: dx -3, dy 2,
      // snapRange 5 are both small and |dx| is larger, so the result is 180. Equal offsets,
      // including both zero, choose the vertical axis.
      if (snapRange > 0) {
         if (Math.abs(dx) < snapRange && Math.abs(dy) < snapRange) {
            if (Math.abs(dx) > Math.abs(dy)) {
               return dx < 0 ? 180 : 0;
            } else {
               return dy < 0 ? 270 : 90;
            }
         }

         if (Math.abs(dx) < snapRange) {
            return dy < 0 ? 270 : 90;
         }

         if (Math.abs(dy) < snapRange) {
            return dx < 0 ? 180 : 0;
         }
      }

      int angle = GameCore.dotAngle(vectorB, vectorA);
      // Mirrors the angle for negative dy, so 90 becomes 270.
      if (dy < 0) {
         angle = 360 - angle;
      }

      return angle;
   }

   public static void setTarget(int x, int y, int radius) {
      targetX = x;
      targetY = y;
      targetRadius = radius;
      targetSet = true;
   }

   public static boolean isCooldownReady(boolean slot3, boolean slot1, boolean slot0, boolean slot2) {
      // Only the first set flag is checked, in the order slot0, slot1, slot2, slot3, whatever the
      // parameter order. True means that slot's timer is still below cooldownLimit. A timer that
      // has reached the limit is reset to 0 and false is returned. If no flag is set, the result
      // is also false.
      if (slot0) {
         if (cooldownTimers[0] < cooldownLimit) {
            return true;
         }

         cooldownTimers[0] = 0L;
      } else if (slot1) {
         if (cooldownTimers[1] < cooldownLimit) {
            return true;
         }

         cooldownTimers[1] = 0L;
      } else if (slot2) {
         if (cooldownTimers[2] < cooldownLimit) {
            return true;
         }

         cooldownTimers[2] = 0L;
      } else if (slot3) {
         if (cooldownTimers[3] < cooldownLimit) {
            return true;
         }

         cooldownTimers[3] = 0L;
      }

      return false;
   }

   public static void clearKeyLatches() {
      // Clears the latch flags tested by pollDirection and pollAction so those keys are accepted
      // again.
      GameCore.keyBlocked = false;
      GameCore.keyLeftDown = false;
      GameCore.keyRightDown = false;
      GameCore.keyFireDown = false;
      GameCore.keyUpDown = false;
   }

   public static int pollDirection() {
      // Each key is ignored while its latch flag is set. Keys are checked in a fixed priority, so
      // when several are held the first match wins. Returns 0..3, or -1 for none.
      if (!GameCore.keyBlocked && GameCore.keyHeld(64)) {
         return 3;
      } else if (!GameCore.keyLeftDown && GameCore.keyHeld(32)) {
         return 1;
      } else if (!GameCore.keyRightDown && GameCore.keyHeld(256)) {
         return 0;
      } else {
         return !GameCore.keyFireDown && GameCore.keyHeld(128) ? 2 : -1;
      }
   }

   public static int pollAction(int direction) {
      // Maps a direction plus one of four keys to an action code: 4..7 for directions 0 and 2, and
      // 8..11 for directions 1 and 3. Every check is gated by the one keyUpDown latch. The key
      // order differs per direction, so with several keys held, direction 0 prefers 524288 while
      // direction 2 prefers 8192.
      if (direction == 0) {
         if (!GameCore.keyUpDown && GameCore.keyHeld(524288)) {
            return 4;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(131072)) {
            return 5;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(8192)) {
            return 6;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(2048)) {
            return 7;
         }
      }

      if (direction == 3) {
         if (!GameCore.keyUpDown && GameCore.keyHeld(524288)) {
            return 8;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(8192)) {
            return 10;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(131072)) {
            return 9;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(2048)) {
            return 11;
         }
      }

      if (direction == 1) {
         if (!GameCore.keyUpDown && GameCore.keyHeld(131072)) {
            return 9;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(2048)) {
            return 11;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(524288)) {
            return 8;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(8192)) {
            return 10;
         }
      }

      if (direction == 2) {
         if (!GameCore.keyUpDown && GameCore.keyHeld(8192)) {
            return 6;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(2048)) {
            return 7;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(524288)) {
            return 4;
         }

         if (!GameCore.keyUpDown && GameCore.keyHeld(131072)) {
            return 5;
         }
      }

      return -1;
   }

   public static byte pollDirectionByte() {
      // Same key-to-direction mapping as pollDirection, but through isPressedBit and without latch
      // checks.
      if (GameCore.isPressedBit(64)) {
         return 3;
      } else if (GameCore.isPressedBit(32)) {
         return 1;
      } else if (GameCore.isPressedBit(256)) {
         return 0;
      } else {
         return (byte)(GameCore.isPressedBit(128) ? 2 : -1);
      }
   }

   public static boolean hasSpecialKeys() {
      // True if any bit of the mask is set in keysHeld.
      return (GameCore.keysHeld & 0xa29e0) != 0;
   }

   public static boolean isSelectPressed() {
      return GameCore.isPressedBit(16) || GameCore.isPressedBit(32768);
   }

   /**
    * Goes through isPressedBit, while isKeyPressed below goes through keyHeld.
    */
   public static boolean isKeyHeld(int key) {
      return GameCore.isPressedBit(key);
   }

   public static boolean isKeyPressed(int key) {
      return GameCore.keyHeld(key);
   }

   public static void initActor(BattleUnit unit, byte[] data) {
      // Fixed coordinates and movement targets are derived from the pixel position before
      // readFromBytes runs.
      unit.fixedX = unit.posX << 8;
      unit.fixedY = unit.posY << 8;
      unit.targetX = unit.fixedX;
      unit.targetY = unit.fixedY;
      unit.readFromBytes(data);
   }

   public static final void sortByDepth(int[] indices, int low, int high, boolean descending) {
      // Sorts the inclusive index range low..high in place by recursive quicksort; the indices
      // point into GameMap.objs. Ascending order puts lower posZ first and, for equal posZ, higher
      // posY first; descending reverses both rules. The sort is not stable.
      sortRange(indices, low, high, descending);
   }

   private static final void sortRange(int[] indices, int low, int high, boolean descending) {
      if (low < high) {
         int pivotIndex = partition(indices, low, high, descending);
         sortRange(indices, low, pivotIndex - 1, descending);
         sortRange(indices, pivotIndex + 1, high, descending);
      }
   }

   private static final int partition(int[] indices, int low, int high, boolean descending) {
      int store = low;
      // The first element is the pivot. A null pivot returns low unchanged, so only the rest of
      // the range is sorted after it. Null candidates are never moved into the left part.
      SpriteAnimation pivot = GameMap.objs[indices[low]];
      if (pivot == null) {
         return low;
      } else {
         // store marks the last slot of the part that sorts before the pivot; matching candidates
         // are swapped into store+1. Example, ascending, pivot Z 5 followed by Z 3, 7, 2: the 3
         // and 2 end before the pivot, the 7 after it, and the pivot lands at low+2.
         for(int index = low + 1; index <= high; ++index) {
            ++sortCompares;
            SpriteAnimation candidate = GameMap.objs[indices[index]];
            if (candidate != null) {
               if (descending) {
                  if (candidate.posZ > pivot.posZ) {
                     ++store;
                     swapEntries(indices, store, index);
                  } else if (candidate.posZ == pivot.posZ && candidate.posY < pivot.posY) {
                     ++store;
                     swapEntries(indices, store, index);
                  }
               } else if (candidate.posZ < pivot.posZ) {
                  ++store;
                  swapEntries(indices, store, index);
               } else if (candidate.posZ == pivot.posZ && candidate.posY > pivot.posY) {
                  ++store;
                  swapEntries(indices, store, index);
               }
            }
         }

         // Moves the pivot to the boundary, so everything left of store sorts before it.
         swapEntries(indices, low, store);
         return store;
      }
   }

   private static final void swapEntries(int[] values, int first, int second) {
      int temp = values[first];
      values[first] = values[second];
      values[second] = temp;
      ++swapCount;
   }

   public static void layoutSprite(int[] rect, SpriteAnimation sprite, int box, int originX, int originY) {
      // Writes a screen rectangle as {left, top, right, bottom} for box 0, 1 or 2; any other value
      // leaves rect untouched. paintPass(3) runs before the box fields are read. Each box is
      // shifted by origin, scroll and offsetY.
      sprite.paintPass(3);
      switch(box) {
      case 0:
         rect[0] = sprite.bodyBoxX + originX - GameMap.scrollX;
         rect[1] = sprite.bodyBoxY + originY - GameMap.scrollY + 0 + offsetY;
         rect[2] = sprite.bodyBoxW + rect[0];
         rect[3] = sprite.bodyBoxH + rect[1];
         return;
      case 1:
         rect[0] = sprite.attackBoxX - GameMap.scrollX + originX;
         rect[1] = sprite.attackBoxY - GameMap.scrollY + 0 + offsetY + originY;
         rect[2] = sprite.attackBoxW + rect[0];
         rect[3] = sprite.attackBoxH + rect[1];
         return;
      case 2:
         rect[0] = sprite.hurtBoxX - GameMap.scrollX + originX;
         rect[1] = sprite.hurtBoxY - GameMap.scrollY + 0 + offsetY + originY;
         rect[2] = sprite.hurtBoxW + rect[0];
         rect[3] = sprite.hurtBoxH + rect[1];
         return;
      default:
      }
   }

   public static boolean pointInRect(int x, int y, int[] rect) {
      // Edges are excluded: for {0,0,10,10}, (5,5) is inside but (0,5) and (10,5) are not.
      return x > rect[0] && y > rect[1] && x < rect[2] && y < rect[3];
   }

   public static boolean pointInRectAt(int x, int y, int[] rects, int offset) {
      // Same test on the four ints starting at offset, so several rectangles can share one array.
      return x > rects[0 + offset] && y > rects[1 + offset] && x < rects[2 + offset] && y < rects[3 + offset];
   }

   public static boolean intersectRects(int[] inner, int[] outer, int[] out, int offset) {
      // Proceeds only if inner is strictly narrower and shorter than outer; otherwise it returns
      // false and leaves out untouched. If no corner of inner lies strictly inside outer, out is
      // zeroed. Otherwise out receives the overlap. Example: inner {2,2,6,6} and outer
      // {4,0,10,10}; corner (6,2) is inside, so out becomes {4,2,6,6}.
      if (inner[2] - inner[0] < outer[2] - outer[0] && inner[3] - inner[1] < outer[3] - outer[1]) {
         if (!pointInRect(inner[0], inner[1], outer) && !pointInRect(inner[0], inner[3], outer) && !pointInRect(inner[2], inner[1], outer) && !pointInRect(inner[2], inner[3], outer)) {
            for(int index = 0; index < 4; ++index) {
               out[offset + index] = 0;
            }

            return false;
         } else {
            for(int index = 0; index < 4; ++index) {
               if (index < 2) {
                  out[index + offset] = Math.max(inner[index], outer[index]);
               } else {
                  out[index + offset] = Math.min(inner[index], outer[index]);
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }

   // A* search over the tile grid, giving up after 50 expansions.
   public static int[] findPath(int startRow, int startCol, int goalRow, int goalCol) {
      // Equal start and goal return just that cell. Otherwise the path holds the cells after the
      // start, ending at the goal.
      if (startRow == goalRow && startCol == goalCol) {
         return new int[]{startRow, startCol};
      } else {
         int fromRow = startRow;
         int fromCol = startCol;

         try {
            // visitState 1 marks an open node and 2 an expanded one. nodes maps row*mapCols+col to
            // the node for every cell seen so far.
            currentNode = new PathNode((PathNode)null, startRow, startCol, 0, 0, 0, 1);
            Hashtable nodes = new Hashtable();
            nodes.put(new Short((short)(startRow * GameMap.mapCols + startCol)), currentNode);
            Vector open = new Vector();

            for(int step = 0; step < 50; ++step) {
               if (currentNode == null) {
                  return null;
               }

               currentNode.visitState = 2;

               // The dRow == 0 || dCol == 0 test keeps the four orthogonal neighbours plus the
               // node's own cell, which is skipped as already expanded. Each generated move
               // therefore costs 256.
               for(int dRow = -1; dRow <= 1; ++dRow) {
                  for(int dCol = -1; dCol <= 1; ++dCol) {
                     if (dRow == 0 || dCol == 0) {
                        int row = currentNode.row + dRow;
                        int col = currentNode.col + dCol;
                        // The goal is accepted as soon as it is a neighbour, before the bounds and
                        // passability tests, so isPassable is never called for the goal cell.
                        if (row == goalRow && col == goalCol) {
                           return buildPath(fromRow, fromCol, row, col);
                        }

                        if (row >= 0 && row < GameMap.mapRows && col >= 0 && col < GameMap.mapCols) {
                           PathNode existing = (PathNode)nodes.get(new Short((short)(row * GameMap.mapCols + col)));
                           if ((existing == null || existing.visitState != 2) && GameMap.isPassable(true, col, row, 32)) {
                              int cost;
                              if (Math.abs(dCol) + Math.abs(dRow) == 2) {
                                 cost = currentNode.cost + 361;
                              } else {
                                 cost = currentNode.cost + 256;
                              }

                              // Manhattan distance to the goal, scaled by the same 256 per step as
                              // the move cost. Example: start (2,2), goal (2,4). Neighbour (2,3)
                              // gets cost 256 and heuristic 256, so priority 512, the lowest. It
                              // is expanded next and finds the goal beside it.
                              int heuristic = (Math.abs(row - goalRow) + Math.abs(col - goalCol)) * 256;
                              int priority = cost + heuristic;
                              // A cheaper route to an already-open node replaces its parent, cost
                              // and priority.
                              if (existing != null && existing.visitState == 1) {
                                 if (cost < existing.cost) {
                                    existing.parent = currentNode;
                                    existing.cost = cost;
                                    existing.priority = priority;
                                 }
                              } else {
                                 PathNode node = new PathNode(currentNode, row, col, cost, heuristic, priority, 1);
                                 nodes.put(new Short((short)(row * GameMap.mapCols + col)), node);
                                 boolean inserted = false;

                                 // Inserts before the first entry with a strictly higher priority,
                                 // keeping the list ordered and equal priorities first-come,
                                 // first-served.
                                 for(int index = 0; index < open.size(); ++index) {
                                    PathNode other = (PathNode)open.elementAt(index);
                                    if (node.priority < other.priority) {
                                       open.insertElementAt(node, index);
                                       inserted = true;
                                       break;
                                    }
                                 }

                                 if (!inserted) {
                                    open.addElement(node);
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               // The lowest-priority open node is expanded next. An empty list leaves currentNode
               // null, and the next step then returns null.
               if (open.size() == 0) {
                  currentNode = null;
               } else {
                  currentNode = (PathNode)open.elementAt(0);
                  open.removeElementAt(0);
               }
            }
         } catch (Exception ignored) {
         }

         // Reached after 50 expansions or on any exception; null means no path was found.
         currentNode = null;
         return null;
      }
   }

   public static int[] buildPath(int startRow, int startCol, int endRow, int endCol) {
      // Collects cells backwards: the goal first, then currentNode and its parents, up to but not
      // including the start cell. It depends on currentNode being the goal's neighbour that
      // findPath expanded last.
      Vector steps;
      (steps = new Vector()).addElement(new int[]{endRow, endCol});

      while(currentNode != null && (currentNode.row != startRow || currentNode.col != startCol)) {
         steps.addElement(new int[]{currentNode.row, currentNode.col});
         currentNode = currentNode.parent;
      }

      currentNode = null;
      // Reverses the collected cells into row, col pairs, each value passed through a short cast.
      // For the (2,2) to (2,4) example the result is {2,3,2,4}.
      int[] path = new int[steps.size() << 1];
      int index = steps.size() - 1;

      for(int out = 0; index >= 0; index--) {
         int[] cell;
         path[out] = (short)(cell = (int[])steps.elementAt(index))[0];
         path[out + 1] = (short)cell[1];
         out += 2;
      }

      return path;
   }
}
