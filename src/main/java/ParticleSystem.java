/*
 * Runs a fixed pool of particles held in static fields: initPool allocates the slot array and
 * scratch buffers, then emitBurst or emit fill slots with a random offset, zero velocity and a
 * random life. updateAll ticks the first count slots, applying velocity and counting down life,
 * and frees a slot when its life runs out; renderAll draws each live one as a triangle from an
 * anchor point. The static current and count fields are shared by every method and mark the next
 * slot to fill and how many slots are processed. initPool must run first, and resetPool or
 * emitBurst must create the slots before emit uses them.
 */
import javax.microedition.lcdui.Graphics;

public class ParticleSystem
{


    private int[] position = {0, 0};
    private int life = 100;                 // -1 = free
    private int[] velocity = {0, 0};
    private int color = 0xffffff;
    private int step = 1;

    // Pool state
    public static int current = 0;          // next free particle index
    public static int count = 0;            // number of slots in use

    // Working buffers
    public static int[] randomOffset;          // random position
    public static int[] randomVelocity;        // velocity

    public static ParticleSystem[] particles;    // array of ParticleSystem objects

    public static int total = 0;

    // ========================================================================
    // STATIC: POOL INITIALIZATION
    // ========================================================================

    /**
     * Allocate the pool array (50 slots) and the working buffers.
     */
    public static void initPool()
    {
        // Fifty is the fixed capacity, so burstCount and the count passed to emitBurst must stay
        // at or below it.
        particles = new ParticleSystem[50];
        randomOffset = new int[2];
        randomVelocity = new int[2];
    }

    // ========================================================================
    // STATIC: POOL RESET
    // ========================================================================

    /**
     * Reset all particles in the pool to dead state, creating missing ones.
     */
    public static void resetPool()
    {
        for (int i = 0; i < particles.length; i++)
        {
            if (particles[i] == null)
            {
                // Slots are created only here, which is why emit can't run before a reset or a
                // burst.
                particles[i] = new ParticleSystem();
            }
            // Life -1 marks a free slot: update leaves it alone and renderAll skips it.
            particles[i].setLife(-1);
        }
        count = 0;
        current = 0;
    }

    // ========================================================================
    // STATIC: EMIT BURST SPAWN
    // ========================================================================

    public static void emitBurst(
                                 int rangeX, int rangeY, int burstCount,
                                 int activeCount, int minLife, int maxLife
                                )
    {
        // Bursts start at rest: the shared velocity buffer is zeroed and copied into each
        // particle.
        randomVelocity[0] = 0;
        randomVelocity[1] = 0;

        // Every burst clears the whole pool first, replacing any particles still alive.
        resetPool();

        for (int i = 0; i < burstCount; i++)
        {
            randomOffset[0] = GameCore.randomRange(-rangeX, rangeX);
            randomOffset[1] = GameCore.randomRange(-rangeY, rangeY);
            particles[i].setLife(GameCore.randomRange(minLife, maxLife));
            // setPosition copies the buffer, so reusing randomOffset for the next particle leaves
            // this one unchanged.
            particles[i].setPosition(randomOffset);
            particles[i].setVelocity(randomVelocity);
        }

        // Example: burstCount 10 with activeCount 20 sets current to 10, so emit fills slots 10 to
        // 19 while updateAll and renderAll walk 20 slots.
        current = burstCount;
        count = activeCount;
    }

    // ========================================================================
    // STATIC: EMIT CONTINUOUS SPAWN
    // ========================================================================

    /**
     * Emit a particle into the current free slot unless the pool is full, then
     * recurse into the first dead slot found among the active ones.
     */
    public static void emit(int rangeX, int rangeY, int minLife, int maxLife)
    {
        randomVelocity[0] = 0;
        randomVelocity[1] = 0;

        // Offsets are drawn before the full check, so the random sequence advances even when
        // nothing is emitted.
        randomOffset[0] = GameCore.randomRange(-rangeX, rangeX);
        randomOffset[1] = GameCore.randomRange(-rangeY, rangeY);
        // current reaches count once every free slot below count is filled; update sets current
        // back to a slot whose life just ran out, which re-enables emitting.
        if (current == count)
        {
            return;
        }
        particles[current].setLife(GameCore.randomRange(minLife, maxLife));
        particles[current].setPosition(randomOffset);
        particles[current].setVelocity(randomVelocity);

        // Each recursion fills one slot and scans again from 0 for a slot with life -1, so a
        // single call keeps going until every free slot below count is filled, one stack level per
        // slot.
        for (int i = 0; i < count; i++)
        {
            if (particles[i].life == -1)
            {
                current = i;
                emit(rangeX, rangeY, minLife, maxLife);
                return;
            }
        }
        current = count;
    }

    // ========================================================================
    // STATIC: UPDATE ALL PARTICLE
    // ========================================================================

    public static void updateAll()
    {
        // Slots from count up to 49 are never ticked and keep their state.
        for (int i = 0; i < count; i++)
        {
            particles[i].update(i);
        }
    }

    // ========================================================================
    // INSTANCE: UPDATE SINGLE PARTICLE
    // ========================================================================

    public void update(int index)
    {
        // Example: life 2 moves twice (2 to 1 to 0); the next tick sets current to this index and
        // life to -1, after which the slot is ignored.
        if (life > 0)
        {
            // Alive: move by velocity
            position[0] += velocity[0];
            position[1] += velocity[1];
            life--;
        }
        else if (life == 0)
        {
            // Just died: remember this slot as free
            current = index;
            // Going to -1 makes this branch run once per death; when several die on one tick the
            // highest index ends up in current, and emit finds the others by scanning.
            life--;
        }
    }

    // ========================================================================
    // STATIC: RENDER ALL PARTICLES
    // ========================================================================

    public static void renderAll(Graphics g, int x, int y)
    {
        for (int i = 0; i < count; i++)
        {
            // Life 0 is skipped too, so a particle isn't drawn after its last move.
            if (particles[i].life <= 0)
            {
                continue;
            }

            g.setColor(particles[i].color);
            // The first corner is the anchor itself, so each particle is a sliver from (x, y) to a
            // short edge at its offset, that edge reaching 2 pixels right and 8 down.
            g.fillTriangle(
                           x, y,
                           x + particles[i].position[0],
                           y + particles[i].position[1],
                           x + particles[i].position[0] + 2,
                           y + particles[i].position[1] + 8
                          );
        }
    }

    // ========================================================================
    // PER-PARTICLE ACCESSORS
    // ========================================================================

    void setLife(int life)
    {
        this.life = life;
    }

    void setVelocity(int[] values)
    {
        // Copies exactly two values, so the source needs at least two elements and can be reused
        // afterwards.
        System.arraycopy(values, 0, velocity, 0, velocity.length);
    }

    void setPosition(int[] values)
    {
        System.arraycopy(values, 0, position, 0, position.length);
    }

}
