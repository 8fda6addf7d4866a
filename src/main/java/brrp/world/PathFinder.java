package brrp.world;

import java.util.Vector;

/**
 * Breadth-first path search over the cells of GameState.currentMap, stepping to the eight
 * neighbours of a cell and around blocked ones.
 */
public final class PathFinder {

    /** Row and column steps of neighbour 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 down-left, 6 down-right, 7 up-right. */
    private static final int[] ROW_STEP = {-1, 1, 1, -1, 0, 1, 0, -1};
    private static final int[] COL_STEP = {-1, 1, -1, 1, -1, 0, 1, 0};

    /** The cell the player is still walking toward, or -1. */
    public static int finalCellId = -1;

    public static void findPath(int fromRow, int fromCol, int toRow, int toCol, Vector path) {
        TileMap map = GameState.currentMap;
        path.removeAllElements();
        if (fromRow < 0 || fromCol < 0 || fromRow >= map.rows || fromCol >= map.columns
                || toRow < 0 || toCol < 0 || toRow >= map.rows || toCol >= map.columns)
            return;
        findPathToCell(fromRow * map.columns + fromCol, toRow * map.columns + toCol, path);
    }

    /** Fills path with Integer cells from the first step to the goal; empty when unreachable. */
    public static void findPathToCell(int from, int to, Vector path) {
        TileMap map = GameState.currentMap;
        int size = map.columns * map.rows;
        path.removeAllElements();
        if (from < 0 || from >= size || from == to || TileMap.isBlocked(to))
            return;
        int[] cameFrom = new int[size];
        for (int i = 0; i < size; i++)
            cameFrom[i] = -1;
        int[] queue = new int[size];
        int head = 0;
        int tail = 0;
        queue[tail++] = from;
        cameFrom[from] = from;
        while (head < tail && cameFrom[to] == -1) {
            int cell = queue[head++];
            for (int d = 0; d < 8; d++) {
                int next = neighborCell(cell, d);
                if (next >= 0 && cameFrom[next] == -1) {
                    cameFrom[next] = cell;
                    queue[tail++] = next;
                }
            }
        }
        if (cameFrom[to] == -1)
            return;
        for (int cell = to; cell != from; cell = cameFrom[cell])
            path.insertElementAt(new Integer(cell), 0);
    }

    /** The neighbour of cell in direction d as seen on screen, or -1 when off the map or blocked. */
    public static int neighborCell(int cell, int d) {
        TileMap map = GameState.currentMap;
        int row = cell / map.columns + ROW_STEP[d];
        int col = cell % map.columns + COL_STEP[d];
        if (cell < 0 || row < 0 || col < 0 || row >= map.rows || col >= map.columns)
            return -1;
        int next = row * map.columns + col;
        return TileMap.isBlocked(next) ? -1 : next;
    }

    /** The free cell nearest to cell, ring by ring, or -1 when there is none. */
    public static int nearestCell(int cell) {
        TileMap map = GameState.currentMap;
        if (cell < 0)
            return -1;
        int row = cell / map.columns;
        int col = cell % map.columns;
        int most = map.rows > map.columns ? map.rows : map.columns;
        for (int ring = 1; ring < most; ring++) {
            for (int r = row - ring; r <= row + ring; r++) {
                for (int c = col - ring; c <= col + ring; c++) {
                    if ((GraphicsUtil.abs(r - row) == ring || GraphicsUtil.abs(c - col) == ring)
                            && r >= 0 && c >= 0 && r < map.rows && c < map.columns
                            && !TileMap.isBlocked(r * map.columns + c))
                        return r * map.columns + c;
                }
            }
        }
        return -1;
    }
}
