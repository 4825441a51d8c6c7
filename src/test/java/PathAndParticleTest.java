/*
 * Checks Navigation.findPath on small collision grids written straight into GameMap, and
 * ParticleSystem.emitBurst on a fresh pool. Each map call replaces the grid and its size, so a
 * test does not see the map an earlier one built. Path results are read as a flat array of pairs
 * with the goal pair last; the particle test reads the private life field by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class PathAndParticleTest
{
    // a 5 x 5 tile map of plain ground; wall tiles are walls in all four 16 px cells
    private static void map(String[] rows)
    {
        GameMap.mapRows = rows.length;
        GameMap.mapCols = rows[0].length();
        GameMap.collision = new byte[GameMap.mapRows * 2][GameMap.mapCols * 2];
        // Cell (r, c) copies tile (r / 2, c / 2): cells 0 and 1 of row 0 both come from tile 0,
        // and open tiles get 0x10.
        for (int r = 0; r < GameMap.mapRows * 2; r++)
            for (int c = 0; c < GameMap.mapCols * 2; c++)
                GameMap.collision[r][c] = (byte) (rows[r / 2].charAt(c / 2) == '#' ? 1 : 0x10);
    }

    @Test
    public void findPathGoesAroundAWall()
    {
        map(new String[] {"..#..", "..#..", "..#..", "..#..", "....."});
        int[] path = Navigation.findPath(0, 0, 0, 4);
        assertNotNull(path);
        assertEquals(0, path[path.length - 2]);
        assertEquals(4, path[path.length - 1]);
        for (int i = 0; i < path.length; i += 2)
        {
            assertTrue("path crosses the wall at " + path[i] + "," + path[i + 1],
                       GameMap.isPassable(true, path[i + 1], path[i], 32));
        }
        boolean below = false;
        // The only gap in the wall column is row 4, so a valid path must visit that row.
        for (int i = 0; i < path.length; i += 2)
            below |= path[i] == 4;
        assertTrue("the way round the wall is the bottom row", below);
    }

    @Test
    public void findPathIsNullWhenWalledIn()
    {
        map(new String[] {".#...", "##...", ".....", ".....", "....."});
        assertNull(Navigation.findPath(0, 0, 4, 4));
    }

    @Test
    public void emitBurstBringsEveryParticleToLife() throws Exception
    {
        ParticleSystem.initPool();
        ParticleSystem.emitBurst(30, 40, 20, 40, 2, 4);
        Field life = ParticleSystem.class.getDeclaredField("life");
        life.setAccessible(true);
        for (int i = 0; i < 20; i++)
        {
            int l = life.getInt(ParticleSystem.particles[i]);
            assertTrue("particle " + i + " life " + l, l >= 2 && l <= 4);
        }
        // The burst is of 20 particles: indices 0..19 get a life between the last two arguments, 2
        // and 4, and index 20 keeps -1.
        assertEquals(-1, life.getInt(ParticleSystem.particles[20]));
    }
}
