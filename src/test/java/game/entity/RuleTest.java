package game.entity;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The rules the hub rests on: path search, map geometry and the packet format. */
public class RuleTest extends Hub {

    @Test
    public void pathsGoAroundBlockedTilesAndNotToUnreachableOnes() {
        // A wall on tileY 5 from tileX 0 to 8, so (4, 2) to (4, 8) goes round its end at (9, 5).
        for (int x = 0; x <= 8; x++)
            map.blocked[x * 20 + 5] = 1;
        Vector path = new Vector();
        PathFinder.findPathTiles(4, 2, 4, 8, path);
        assertEquals(new Integer(4 * 20 + 8), path.lastElement());
        int at = 4 * 20 + 2;
        for (int i = 0; i < path.size(); i++) {
            int next = ((Integer) path.elementAt(i)).intValue();
            assertEquals(0, map.blocked[next]);
            assertTrue(Math.abs(next / 20 - at / 20) <= 1 && Math.abs(next % 20 - at % 20) <= 1);
            at = next;
        }
        // Shortest: five steps to (9, 5) and five back to (4, 8).
        assertEquals(10, path.size());

        // Walled in by its eight neighbours, or blocked itself: no path, and the old one is dropped.
        for (int d = 0; d < 8; d++)
            map.blocked[PathFinder.stepIndex(15 * 20 + 15, d)] = 1;
        PathFinder.findPathTiles(4, 2, 15, 15, path);
        assertTrue(path.isEmpty());
        PathFinder.findPathIndex(4 * 20 + 2, 5, path);
        assertTrue(path.isEmpty());
    }

    @Test
    public void pixelsOfEachDiamondMapBackToItsTile() {
        MapData m = new MapData(7, 5);
        int[][] offsets = {{0, 0}, {0, 15}, {-15, 8}, {15, 8}};
        for (int x = 0; x < m.height; x++) {
            for (int y = 0; y < m.width; y++) {
                int[] corner = m.tileToPixels(x, y);
                assertArrayEquals(corner, m.indexToPixels(x * 7 + y));
                for (int i = 0; i < offsets.length; i++) {
                    int px = corner[0] + offsets[i][0], py = corner[1] + offsets[i][1];
                    assertEquals(x, m.toTileX(px, py));
                    assertEquals(y, m.toTileY(px, py));
                    assertEquals(x * 7 + y, m.pixelToIndex(px, py));
                }
            }
        }
        assertEquals(-1, m.pixelToIndex(0, 0));
    }

    @Test
    public void packetsAreCommandLengthAndBigEndianPayload() throws Exception {
        GameState.sendRequest(new int[]{1, -2, 0x01020304}, 11);
        GameState.showMenu(null, 85);
        assertArrayEquals(new byte[]{0, 11, 0, 12, 0, 0, 0, 1, -1, -1, -1, -2, 1, 2, 3, 4, 0, 85, 0, 0}, out.toByteArray());
    }
}
