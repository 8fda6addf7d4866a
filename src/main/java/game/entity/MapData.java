package game.entity;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The map: a diamond isometric grid where tile index = tileX * width + tileY. Its quest NPCs and
 * monsters are kept in npcs and summons.
 */
public class MapData {

    public static int tileW = 32;
    public static int tileH = 16;
    /** Set to -1 when the player jumps to a far point; nothing reads them. */
    public static int hoverX = -1;
    public static int hoverY = -1;

    private static Hashtable icons = new Hashtable();

    public int width;
    public int height;
    /** One entry a tile, nonzero where the tile is blocked. */
    public byte[] blocked;
    public Vector npcs = new Vector();
    public Vector summons = new Vector();

    public MapData(int width, int height) {
        this.width = width;
        this.height = height;
        blocked = new byte[width * height];
    }

    /** The top corner of the tile's diamond, in map pixels. */
    public int[] tileToPixels(int tileX, int tileY) {
        return new int[]{(tileY - tileX) * tileW / 2 + height * tileW / 2, (tileY + tileX) * tileH / 2};
    }

    public int[] indexToPixels(int index) {
        return tileToPixels(index / width, index % width);
    }

    public int toTileX(int x, int y) {
        return floorDiv(y * tileW - (x - height * tileW / 2) * tileH, tileW * tileH);
    }

    public int toTileY(int x, int y) {
        return floorDiv(y * tileW + (x - height * tileW / 2) * tileH, tileW * tileH);
    }

    /** The tile under a map pixel, or -1 off the map. */
    public short pixelToIndex(int x, int y) {
        int tileX = toTileX(x, y);
        int tileY = toTileY(x, y);
        if (tileX < 0 || tileY < 0 || tileX >= height || tileY >= width) {
            return -1;
        }
        return (short) (tileX * width + tileY);
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** True for a blocked tile of the current map and for any tile off it. */
    public static boolean isBlocked(int index) {
        MapData map = GameState.map;
        return index < 0 || index >= map.blocked.length || map.blocked[index] != 0;
    }

    public static Summon findSummon(int id) {
        Vector summons = GameState.map.summons;
        for (int i = 0; i < summons.size(); i++) {
            Summon summon = (Summon) summons.elementAt(i);
            if (summon.id == id) {
                return summon;
            }
        }
        return null;
    }

    public static NpcEntry findNpc(int id) {
        Vector npcs = GameState.map.npcs;
        for (int i = 0; i < npcs.size(); i++) {
            NpcEntry npc = (NpcEntry) npcs.elementAt(i);
            if (npc.id == id) {
                return npc;
            }
        }
        return null;
    }

    /** A map icon, loaded once from /icon/. */
    public static Image loadImage(int id) {
        return GameUtil.loadImage(id, icons, "/icon/");
    }
}
