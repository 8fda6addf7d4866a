package game.entity;

import java.util.Vector;

/**
 * Breadth-first path search over the tiles of GameState.map, stepping to the eight neighbours of
 * a tile and around blocked ones.
 */
public final class PathFinder {

    /** tileX and tileY steps of neighbour 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 down-left, 6 down-right, 7 up-right. */
    private static final int[] X_STEP = {-1, 1, 1, -1, 0, 1, 0, -1};
    private static final int[] Y_STEP = {-1, 1, -1, 1, -1, 0, 1, 0};

    /** The tile the player is still walking toward, or -1. */
    public static int pendingTarget = -1;

    public static void findPathTiles(int fromX, int fromY, int toX, int toY, Vector path) {
        MapData map = GameState.map;
        path.removeAllElements();
        if (fromX < 0 || fromY < 0 || fromX >= map.height || fromY >= map.width
                || toX < 0 || toY < 0 || toX >= map.height || toY >= map.width) {
            return;
        }
        findPathIndex(fromX * map.width + fromY, toX * map.width + toY, path);
    }

    /** Fills path with Integer tiles from the first step to the goal; empty when unreachable. */
    public static void findPathIndex(int from, int to, Vector path) {
        MapData map = GameState.map;
        int size = map.width * map.height;
        path.removeAllElements();
        if (from < 0 || from >= size || from == to || MapData.isBlocked(to)) {
            return;
        }
        int[] cameFrom = new int[size];
        for (int i = 0; i < size; i++) {
            cameFrom[i] = -1;
        }
        int[] queue = new int[size];
        int head = 0;
        int tail = 0;
        queue[tail++] = from;
        cameFrom[from] = from;
        while (head < tail && cameFrom[to] == -1) {
            int index = queue[head++];
            for (int d = 0; d < 8; d++) {
                int next = stepIndex(index, d);
                if (next >= 0 && cameFrom[next] == -1) {
                    cameFrom[next] = index;
                    queue[tail++] = next;
                }
            }
        }
        if (cameFrom[to] == -1) {
            return;
        }
        for (int index = to; index != from; index = cameFrom[index]) {
            path.insertElementAt(new Integer(index), 0);
        }
    }

    /** The neighbour of index in direction d as seen on screen, or -1 when off the map or blocked. */
    public static int stepIndex(int index, int d) {
        MapData map = GameState.map;
        int tileX = index / map.width + X_STEP[d];
        int tileY = index % map.width + Y_STEP[d];
        if (index < 0 || tileX < 0 || tileY < 0 || tileX >= map.height || tileY >= map.width) {
            return -1;
        }
        int next = tileX * map.width + tileY;
        return MapData.isBlocked(next) ? -1 : next;
    }

    /** The free tile nearest to index, ring by ring, or -1 when there is none. */
    public static int nearestIndex(int index) {
        MapData map = GameState.map;
        if (index < 0) {
            return -1;
        }
        int tileX = index / map.width;
        int tileY = index % map.width;
        int most = map.height > map.width ? map.height : map.width;
        for (int ring = 1; ring < most; ring++) {
            for (int x = tileX - ring; x <= tileX + ring; x++) {
                for (int y = tileY - ring; y <= tileY + ring; y++) {
                    if ((GameUtil.abs(x - tileX) == ring || GameUtil.abs(y - tileY) == ring)
                            && x >= 0 && y >= 0 && x < map.height && y < map.width
                            && !MapData.isBlocked(x * map.width + y)) {
                        return x * map.width + y;
                    }
                }
            }
        }
        return -1;
    }
}
