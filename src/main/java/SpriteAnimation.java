/*
 * Plays a tick-timed sprite animation and walks its current frame's layered sprite cells to draw
 * them, hit-test a rectangle, measure bounds or record collision boxes. initSequence loads
 * per-frame tick durations from GameCore tables, and advance moves a tick counter across frame
 * boundaries, forward or backward, with optional looping. paintPass resolves every cell of the
 * current frame through the sprite map and applies flip, axis swap, scale and position before
 * acting on the chosen pass. The static scratch arrays and currentGraphics are shared by all
 * instances, so each pass reads and writes the same buffers.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteAnimation implements Drawable {
	public static boolean debugDraw = false;
	int group;
	int index;
	private boolean looping;
	int sequence;
	private int direction;
	int posX;
	int posY;
	int posZ;
	private int elapsed;
	private int prevBoundary;
	private int boundary;
	private int frameCount;
	private int framePos;
	/**
	 * Tick duration of each frame of the current sequence; totalTicks is their sum, and boundary
	 * is the running tick at which the current frame ends in the current direction.
	 */
	int[] frameTicks;
	private int totalTicks;
	static Graphics currentGraphics;
	private static int[] hitParams;
	
	public static int[] bounds;
	int transform;
	/**
	 * Scratch rows of [spriteId, dx, dy] that paintPass fills for each cell; pairPatch holds the
	 * two sprites drawn for a two-sprite mapping.
	 */
	static short[][] singlePatch;
	static short[][] pairPatch;
	private int scalePercent;
	private boolean scaled;
	byte empty;
	int bodyBoxX;
	int bodyBoxY;
	int bodyBoxW;
	int bodyBoxH;
	int attackBoxX;
	int attackBoxY;
	int attackBoxW;
	int attackBoxH;
	int hurtBoxX;
	int hurtBoxY;
	int hurtBoxW;
	int hurtBoxH;
	int hitPointX;
	int hitPointY;
	boolean messageFlag;
	int boundsBoxX;
	int boundsBoxY;
	int boundsBoxW;
	int boundsBoxH;
	boolean hasHitPoint;
	boolean hasHitRect;
	boolean visible;
	boolean active;
	boolean isBattleUnit;
	boolean forceDraw;
	int blinkFrames;
	boolean collisionOnly;

	public SpriteAnimation() {
		this(0, 0);
	}

	public SpriteAnimation(int group, int index) {
		this.visible = true;
		this.forceDraw = false;
		this.setIndices(group, index);
	
		this.scalePercent = 100;
		this.scaled = false;
	}

	public void setIndices(int group, int index) {
	
		this.group = group;
		this.index = index;
	}

	public void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	public void selectSequence(int seq) {
		this.initSequence(seq, this.looping, this.transform);
	}

	public void selectLoopingSequence(int seq, boolean loop) {
		this.initSequence(seq, loop, this.transform);
	}

	/**
	 * A negative seq is ignored and the previous sequence stays. Otherwise the animation restarts
	 * at frame 0 playing forward, with elapsed 0 and boundary equal to the first frame's ticks.
	 */
	public void initSequence(int seq, boolean wrap, int flip) {
		if (seq < 0) {
			return;
		}
		this.sequence = seq;
		this.frameTicks = GameCore.archetypeAnimData[this.group][this.sequence];
		this.frameCount = this.frameTicks.length;
		this.totalTicks = 0;
		for (int i = 0; i < this.frameCount; ++i) {
			this.totalTicks += this.frameTicks[i];
		}
		this.setLooping(wrap);
		this.setDirection(1);
		this.setTransform(flip);
	}

	public void setTransform(int flip) {
		this.refresh();
		this.transform = flip;
	}

	/**
	 * Returns true only when a non-looping run reaches its end. With frameTicks {3,2,4}, starting
	 * at frame 0 (boundary 3), advance(4) gives elapsed 4, frame 1, boundary 5; advance(6) gives
	 * elapsed 10, frame 2, boundary 9, then the end is crossed: looping wraps elapsed to 1 at
	 * frame 0, and non-looping clamps elapsed to 9.
	 */
	public boolean advance(int ticks) {
		if (this.sequence == -1) {
			return false;
		}
		this.refresh();
		if (!this.isFinished() && ticks != 0) {
			this.elapsed += this.direction * ticks;
			// The loop lets one large tick step cross several frames, and even several wraps,
			// before it stops.
			while ((this.direction > 0 && this.elapsed >= this.boundary)
					|| (this.direction < 0 && this.elapsed <= this.boundary)) {
				if (this.framePos == ((this.direction > 0) ? (this.frameCount - 1) : 0)) {
					if (this.looping) {
						this.elapsed -= this.direction * this.totalTicks;
						this.resetToStart(this.direction);
						continue;
					}
					this.elapsed = ((this.direction > 0) ? this.totalTicks : 0);
					return true;
				}
				this.framePos += this.direction;
				this.prevBoundary = this.boundary;
				this.boundary += this.direction * this.frameTicks[this.framePos];
			}
		}
		return false;
	}

	

	public void draw(Graphics g) {
		if (this.sequence == -1) {
			return;
		}
		// paintPass reads the graphics context from this static field, so it is set only for the
		// length of the pass.
		currentGraphics = g;
		this.paintPass(0);
		currentGraphics = null;
	}

	public void paintAt(Graphics g, int dx, int dy) {
		if (this.sequence == -1) {
			return;
		}
		// The offset is added to the position only for this draw and then taken back, so the
		// stored position is unchanged afterwards.
		this.posX += dx;
		this.posY += dy;
		this.draw(g);
		this.posX -= dx;
		this.posY -= dy;
	}

	public void measureBounds() {
		if (this.sequence == -1) {
			return;
		}
		this.refresh();
		// The extremes let the first sprite visited replace all four values; bounds[4] and
		// bounds[5] then hold the width and height.
		bounds[0] = Integer.MAX_VALUE;
		bounds[1] = Integer.MAX_VALUE;
		bounds[2] = Integer.MIN_VALUE;
		bounds[3] = Integer.MIN_VALUE;
		this.paintPass(2);
		bounds[4] = bounds[2] - bounds[0];
		bounds[5] = bounds[3] - bounds[1];
	}

	public void setLooping(boolean wrap) {
		this.looping = wrap;
	}

	/**
	 * Restarts from the first frame in the current direction and advances by the ticks of the
	 * frames before the target, so elapsed lands exactly on that frame's start. For {3,2,4}
	 * forward, seek(2) advances 5 ticks: boundary 3 is crossed, then boundary 5, so the frame is
	 * 2.
	 */
	public void seek(int frame) {
		this.refresh();
		this.setDirection(this.direction);
		int total = 0;
		final int defPos = (this.direction > 0) ? 0 : (this.frameCount - 1);
		for (int i = 0; i < this.direction * (frame - defPos); ++i) {
			total += this.frameTicks[this.direction * (i - defPos)];
		}
		this.advance(total);
	}

	public boolean isFinished() {
		this.refresh();
		// When finished, elapsed equals the end boundary: totalTicks going forward, or 0 going
		// backward.
		return !this.looping && this.framePos == ((this.direction > 0) ? (this.frameCount - 1) : 0) && this.elapsed == this.boundary;
	}

	public int getFrameIndex() {
		this.refresh();
		return this.framePos;
	}

	

	public int getFrameCount() {
		this.refresh();
		return this.frameCount;
	}

	/**
	 * The body is empty, so the calls to it change no state.
	 */
	private void refresh() {
	}

	// pass 0 draws, 1 hit-tests against hitParams, 2 grows bounds, 3 collects the collision rects
	public void paintPass(final int pass) {
		if (pass == 3) {
			this.hurtBoxW = (this.hurtBoxH = 0);
			this.hurtBoxX = (this.hurtBoxY = 0);
			this.attackBoxW = (this.attackBoxH = 0);
			this.attackBoxX = (this.attackBoxY = 0);
			this.bodyBoxW = (this.bodyBoxH = 0);
			this.bodyBoxX = (this.bodyBoxY = 0);
			this.hitPointX = (this.hitPointY = 0);
			this.hasHitPoint = false;
		}
		// A frame index past the sequence's index list is clamped back to 0 before lookup.
		GameCore.prepareArchetype(this.group, this.index);
		if (this.framePos >= GameCore.archetypeAnimIndices[this.group][this.sequence].length) {
			this.framePos = 0;
		}
		final short frame = GameCore.archetypeAnimIndices[this.group][this.sequence][this.framePos];
		// Layers and the cells within them are visited from last to first. Each offset int packs a
		// signed dx in the high 16 bits and dy in the low 16 bits.
		for (int layer = GameCore.archetypeFrameSizes[this.group][frame] - 1; layer >= 0; --layer) {
			short layerId = GameCore.archetypeFrameIndices[this.group][frame][layer];
			final short frameDX = (short) (GameCore.archetypeFrameData[this.group][frame][layer] >> 16);
			final short frameDY = (short) (GameCore.archetypeFrameData[this.group][frame][layer] & 0xFFFF);
			for (int cell = GameCore.archetypeLayerSizes[this.group][layerId] - 1; cell >= 0; --cell) {
				final short cellId = GameCore.archetypeLayerIndices[this.group][layerId][cell];
				short[][] sprites = null;
				// Bucket -1, or a cell missing from the bucket's sorted id list, draws the cell id
				// itself. Mode 0 replaces it with the patch id. Mode 1 draws the cell then the
				// patch, and any other mode draws the patch first.
				final byte bucket = GameCore.characterSpriteMaps[this.group][this.index];
				if (bucket == -1) {
					fill(singlePatch[0], cellId, (short) 0, (short) 0);
					sprites = singlePatch;
				} else {
					final int i = binarySearch(GameCore.spriteMapIds[bucket], cellId);
					if (i == -1) {
						fill(singlePatch[0], cellId, (short) 0, (short) 0);
						sprites = singlePatch;
					} else {
						final byte mode = GameCore.spriteMapFlags[bucket][i];
						final short patchId = GameCore.spriteMapOffsets[bucket][i];
						if (mode == 0) {
							fill(singlePatch[0], patchId, (short) 0, (short) 0);
							sprites = singlePatch;
						} else {
							int slot = (mode == 1) ? 0 : 1;
							fill(pairPatch[slot], cellId, (short) 0, (short) 0);
							slot = 1 - slot;
							fill(pairPatch[slot], patchId, (short) 0, (short) 0);
							sprites = pairPatch;
						}
					}
				}
				for (int pi = 0; pi < sprites.length; ++pi) {
					final short spriteId = sprites[pi][0];

					final int boxKind = GameCore.getBoxKind(spriteId);
					final int layerDataRaw = GameCore.archetypeLayerData[this.group][layerId][cell];
					final short layerOffX = (short) (layerDataRaw >> 16);
					final short layerOffY = (short) (layerDataRaw & 0xFFFF);
					final int localX = frameDX + layerOffX + sprites[pi][1];
					final int localY = frameDY + layerOffY + sprites[pi][2];
					final int size = GameCore.getSpriteSize(spriteId);
					final int sw = size >>> 16;
					final int sh = size & 0xFFFF;

					int x = localX;
					int y = localY;
					int w = sw;
					int h = sh;
					// Bit 0x2 mirrors x about the origin, so a cell at x 5 with width 10 ends up
					// spanning -15 to -5. Bit 0x1 does the same for y, and bit 0x4 then swaps the
					// axes and the sizes.
					if ((this.transform & 0x2) != 0x0) {
						x = -(x + w);
					}
					if ((this.transform & 0x1) != 0x0) {
						y = -(y + h);
					}
					if ((this.transform & 0x4) != 0x0) {
						final int mirror = x;
						x = y;
						y = mirror;
						final int n = w;
						w = h;
						h = n;
					}
					if (this.scaled) {
						// Java integer division truncates toward zero: at 150 percent, x -7
						// becomes -10.
						x = this.scalePercent * x / 100;
						y = this.scalePercent * y / 100;
						w = this.scalePercent * w / 100;
						h = this.scalePercent * h / 100;
					}
					x += this.posX;
					y += this.posY;
					if (pass == 0) {
						if (GameCore.isImageSprite(spriteId)) {
							if (this.scalePercent == 100) {
								GameCore.getSpriteImage(spriteId, false).drawWithRotation(currentGraphics, x, y,
										GameCore.composeTransforms(this.transform, GameCore.getSpriteFlags(spriteId)));
							} else {
								GameCore.getSpriteImage(spriteId, false).drawScaled(currentGraphics, x, y,
										GameCore.composeTransforms(this.transform, GameCore.getSpriteFlags(spriteId)), this.scalePercent);
							}
						} else {
							// Non-image sprite ids index the colour table from 2275 on. A value of
							// -1 skips the fill, and only debugDraw then outlines the box with a
							// diagonal cross coloured by box kind.
							final int colorValue = GameCore.rectSpriteColors[spriteId - 2275];
							if (colorValue != -1) {
								currentGraphics.setColor(colorValue);
								currentGraphics.fillRect(x, y, w, h);
							} else if (debugDraw) {
								switch (boxKind) {
								case 0:
									currentGraphics.setColor(6088674);
									break;
								case 1:
									currentGraphics.setColor(16776960);
									break;
								case 2:
									currentGraphics.setColor(65280);
									break;
								default:
									currentGraphics.setColor(16711935);
									break;
								}
								currentGraphics.drawLine(x, y, x + (w - 1), y + (h - 1));
								currentGraphics.drawLine(x, y + (h - 1), x + (w - 1), y);
								currentGraphics.drawRect(x, y, w - 1, h - 1);
							}
						}
					} else if (pass == 1) {
						// hitParams holds x, y, w, h, the wanted box kind (-1 for any) and the
						// result slot. Edges that only touch do not count, and each overlapping
						// sprite overwrites the result, so the last one visited wins.
						if (this.collisionOnly && !GameCore.isBlankRect(spriteId)) {
							// skip non-collision rects
						} else {
							final int x2 = hitParams[0];
							final int y2 = hitParams[1];
							final int w2 = hitParams[2];
							final int h2 = hitParams[3];
							if (x2 + w2 > x && x2 < x + w && y2 + h2 > y && y2 < y + h
									&& (hitParams[4] == -1 || hitParams[4] == boxKind)) {
								hitParams[5] = spriteId;
							}
						}
					} else if (pass == 3) {
						if (GameCore.isBlankRect(spriteId)) {
							// Boxes are stored relative to the position after transform and scale.
							// A later blank rect of the same kind overwrites an earlier one.
							final int rx = x - this.posX;
							final int ry = y - this.posY;
							if (boxKind == 0) {
								this.bodyBoxX = rx;
								this.bodyBoxY = ry;
								this.bodyBoxW = w;
								this.bodyBoxH = h;
							} else if (boxKind == 1) {
								this.attackBoxX = rx;
								this.attackBoxY = ry;
								this.attackBoxW = w;
								this.attackBoxH = h;
							} else if (boxKind == 2) {
								this.hurtBoxX = rx;
								this.hurtBoxY = ry;
								this.hurtBoxW = w;
								this.hurtBoxH = h;
							} else if (boxKind == 3) {
								this.boundsBoxX = rx;
								this.boundsBoxY = ry;
								this.boundsBoxW = w;
								this.boundsBoxH = h;
							} else if (boxKind == 4) {
								this.hasHitPoint = true;
								this.hitPointX = rx;
								this.hitPointY = ry;
							}
						}
					} else {
						// Any pass other than 0, 1 or 3 lands here and only widens the min/max
						// box.
						bounds[0] = ((x < bounds[0]) ? x : bounds[0]);
						bounds[2] = ((x + w < bounds[2]) ? bounds[2] : (x + w));
						bounds[1] = ((y < bounds[1]) ? y : bounds[1]);
						bounds[3] = ((y + h < bounds[3]) ? bounds[3] : (y + h));
					}
				}
			}
		}
	}

	private void setDirection(int dir) {
		this.resetToStart(dir);
		// elapsed starts at the start tick of the direction: 0 going forward, totalTicks going
		// backward.
		this.elapsed = this.prevBoundary;
		this.direction = dir;
	}

	private void resetToStart(int dir) {
		if (dir == 1) {
			this.framePos = 0;
			this.prevBoundary = 0;
			this.boundary = this.frameTicks[0];
		} else {
			this.framePos = this.frameCount - 1;
			this.prevBoundary = this.totalTicks;
			this.boundary = this.totalTicks - this.frameTicks[this.frameCount - 1];
		}
	}

	private static int binarySearch(final short[] list, final int val) {
		int end = list.length - 1;
		int index = 0;
		while (index <= end) {
			// Since + binds tighter than >>, this is (index + end) / 2. The list must be sorted
			// ascending for the search to find ids.
			final int mid = index + end >> 1;
			final short element = list[mid];
			if (element == val) {
				return mid;
			}
			if (val < element) {
				end = mid - 1;
			} else {
				if (val <= element) {
					continue;
				}
				index = mid + 1;
			}
		}
		return -1;
	}

	private static void fill(final short[] buff, final short a, final short b, final short c) {
		buff[0] = a;
		buff[1] = b;
		buff[2] = c;
	}

	public void unload() {
		GameCore.unloadArchetype(this.group, this.index);
	}

	/**
	 * Uses the hurt box recorded by pass 3, placed at the current position. A zero width or height
	 * never intersects, and edges that only touch do not count.
	 */
	public boolean intersectsRect(final int x, final int y, final int w, final int h) {
		if (this.hurtBoxW == 0 || this.hurtBoxH == 0) {
			return false;
		}
		final int rectX = this.posX + this.hurtBoxX;
		final int rectY = this.posY + this.hurtBoxY;
		if (rectX + this.hurtBoxW > x && rectX < x + w && rectY + this.hurtBoxH > y
				&& rectY < y + h) {
			return true;
		}
		return false;
	}

	public void paintIfVisible(final Graphics g, final int x, final int y) {
		// Drawing is skipped for a blink only when no scripts are active, blinkFrames is positive
		// and odd, and the group is 12.
		if (this.visible && (this.isOnScreen() || this.forceDraw)
				&& (!GameMap.activeScripts.isEmpty() || this.blinkFrames <= 0 || (this.blinkFrames & 0x1) == 0x0 || this.group != 12)) {
			this.paintAt(g, x, y + 0 + Navigation.offsetY);
		}
	}

	public boolean isOnScreen() {
		boolean result = true;
		// The margin is the body box size plus half the screen on each side. With width 240, half
		// 120 and body 30, a relative x from -150 to 390 counts as on screen, both ends included.
		if (this.posX - GameMap.scrollX > GameCore.screenWidth + this.bodyBoxW + GameCore.halfScreenWidth
				|| this.posX - GameMap.scrollX < -this.bodyBoxW - GameCore.halfScreenWidth
				|| this.posY - GameMap.scrollY > GameCore.screenHeight + this.bodyBoxH + GameCore.halfScreenHeight
				|| this.posY - GameMap.scrollY < -this.bodyBoxH - GameCore.halfScreenHeight) {
			result = false;
		}
		return result;
	}

	public boolean isStrictlyOnScreen() {
		boolean result = false;
		// Same bounds as isOnScreen, but a position exactly on a limit counts as off screen.
		if (this.posX - GameMap.scrollX < GameCore.screenWidth + this.bodyBoxW + GameCore.halfScreenWidth
				&& this.posX - GameMap.scrollX > -this.bodyBoxW - GameCore.halfScreenWidth
				&& this.posY - GameMap.scrollY < GameCore.screenHeight + this.bodyBoxH + GameCore.halfScreenHeight
				&& this.posY - GameMap.scrollY > -this.bodyBoxH - GameCore.halfScreenHeight) {
			result = true;
		}
		return result;
	}

	static {
		SpriteAnimation.singlePatch = new short[1][3];
		SpriteAnimation.pairPatch = new short[2][3];
		SpriteAnimation.hitParams = new int[6];
		SpriteAnimation.bounds = new int[6];
	}
}
