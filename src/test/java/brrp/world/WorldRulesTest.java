/*
 * Pins down grid path search and isometric cell geometry on a 10 by 10 TileMap, with cells
 * numbered row * 10 + column. Each test installs a fresh map as GameState.currentMap, because the
 * static PathFinder and TileMap.isBlocked calls here see the cells written into map.blocked. Each
 * test then checks either path steps cell by cell, the pixel offsets of neighbours, or every pixel
 * of every diamond.
 */
package brrp.world;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the hub's jobs rest on: path search and map geometry. */
public class WorldRulesTest {

    private TileMap map;

    @BeforeClass
    public static void emulator() {
        brrp.Emulator.start();
    }

    @Before
    public void reset() {
        map = new TileMap(10, 10);
        GameState.currentMap = map;
    }

    /**
     * True only for the eight cells around a. For example, 0 and 11 differ by one row and one
     * column and pass, while 9 and 10 differ by one row but nine columns and fail, so stepping off
     * a row's end never counts as adjacent.
     */
    private static boolean adjacent(int a, int b) {
        int dr = Math.abs(a / 10 - b / 10), dc = Math.abs(a % 10 - b % 10);
        return dr <= 1 && dc <= 1 && dr + dc > 0;
    }

    @Test
    public void pathGoesAroundBlockedCellsOrStaysEmpty() {
        for (int row = 0; row < 9; row++)
            map.blocked[row * 10 + 5] = 1; // a wall down column 5, open at row 9
        Vector path = new Vector();
        PathFinder.findPath(0, 0, 0, 9, path);
        // With diagonal steps, (0, 0) to the gap at (9, 5) takes max(9, 5) = 9 moves, and (9, 5)
        // to (0, 9) takes max(9, 4) = 9 more. The start cell is not in the list, which is why
        // previous starts at 0 and the first element must differ from it.
        assertEquals("shortest: 9 steps to the gap and 9 back", 18, path.size());
        assertTrue(path.contains(new Integer(95)));
        int previous = 0;
        for (int i = 0; i < path.size(); i++) {
            int cell = ((Integer) path.elementAt(i)).intValue();
            assertFalse(TileMap.isBlocked(cell));
            assertTrue(previous + " to " + cell, adjacent(previous, cell));
            previous = cell;
        }
        assertEquals(9, previous);

        // The vector still holds the 18 cells from before, so the empty results below also show
        // that a failed search clears it.
        map.blocked[95] = 1;
        PathFinder.findPath(0, 0, 0, 9, path);
        assertTrue("walled off", path.isEmpty());
        PathFinder.findPath(0, 0, 0, 5, path);
        assertTrue("blocked goal", path.isEmpty());
        // Column 10 lies off the map; it does not wrap to row 1.
        PathFinder.findPath(0, 0, 0, 10, path);
        assertTrue("goal off the map", path.isEmpty());
    }

    @Test
    public void neighborCellsLieInScreenDirections() {
        // 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 down-left, 6 down-right, 7 up-right
        int[][] offsets = {{0, -16}, {0, 16}, {-32, 0}, {32, 0}, {-16, -8}, {-16, 8}, {16, 8}, {16, -8}};
        int[] from = map.cellToPixel(55);
        for (int d = 0; d < 8; d++) {
            int[] to = map.cellToPixel(PathFinder.neighborCell(55, d));
            assertEquals("direction " + d, offsets[d][0], to[0] - from[0]);
            assertEquals("direction " + d, offsets[d][1], to[1] - from[1]);
        }
        // -1 comes back when the neighbour in that screen direction would leave the grid, or when
        // the cell itself is -1.
        assertEquals(-1, PathFinder.neighborCell(0, 0));
        assertEquals(-1, PathFinder.neighborCell(9, 3));
        assertEquals(-1, PathFinder.neighborCell(99, 1));
        assertEquals(-1, PathFinder.neighborCell(-1, 6));
        map.blocked[66] = 1;
        assertEquals(-1, PathFinder.neighborCell(55, 1));
    }

    @Test
    public void everyPixelOfADiamondMapsToItsCell() {
        map = new TileMap(7, 5); // columns differ from rows
        GameState.currentMap = map;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 7; col++) {
                int[] top = map.gridToPixel(row, col);
                int pixels = 0;
                for (int dy = 0; dy < 16; dy++) {
                    // Half-width at dy rows below the top corner: 2 * dy, reaching 14 at dy 7,
                    // then 15 at dy 8 down to 1 at dy 15. The upper rows hold 120 pixels and the
                    // lower rows 136, so the total is 256.
                    int half = dy < 8 ? 2 * dy : 2 * (16 - dy) - 1;
                    for (int dx = -half; dx <= half; dx++) {
                        int x = top[0] + dx, y = top[1] + dy;
                        assertEquals(x + "," + y, row, map.rowAt(x, y));
                        assertEquals(x + "," + y, col, map.colAt(x, y));
                        assertEquals(row * 7 + col, map.cellAt(x, y));
                        pixels++;
                    }
                }
                assertEquals("the diamond's area", 32 * 16 / 2, pixels);
            }
        }
        int[] top = map.gridToPixel(0, 0);
        assertEquals("above the top corner", -1, map.cellAt(top[0], top[1] - 1));
        map.blocked[8] = 1;
        assertTrue(TileMap.isBlocked(8));
        assertFalse(TileMap.isBlocked(9));
        // Cell -1, and cell 35 one past the last of the 35 cells, both count as blocked.
        assertTrue(TileMap.isBlocked(-1));
        assertTrue(TileMap.isBlocked(35));
    }
}
