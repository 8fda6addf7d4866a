package brrp.world;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The map: a diamond isometric grid where cell = row * columns + col. Its quest NPCs and
 * monsters are kept in pets and npcs.
 */
public class TileMap {

    public static int tileWidth = 32;
    public static int tileHeight = 16;
    /** Set to -1 when the player jumps to a far point; nothing reads them. */
    public static int lastCameraX = -1;
    public static int lastCameraY = -1;

    private static Hashtable icons = new Hashtable();

    public int columns;
    public int rows;
    /** One entry a cell, nonzero where the cell is blocked. */
    public byte[] blocked;
    public Vector pets = new Vector();
    public Vector npcs = new Vector();

    public TileMap(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        blocked = new byte[columns * rows];
    }

    /** The top corner of the cell's diamond, in map pixels. */
    public int[] gridToPixel(int row, int col) {
        return new int[]{(col - row) * tileWidth / 2 + rows * tileWidth / 2, (col + row) * tileHeight / 2};
    }

    public int[] cellToPixel(int cell) {
        return gridToPixel(cell / columns, cell % columns);
    }

    public int rowAt(int x, int y) {
        return floorDiv(y * tileWidth - (x - rows * tileWidth / 2) * tileHeight, tileWidth * tileHeight);
    }

    public int colAt(int x, int y) {
        return floorDiv(y * tileWidth + (x - rows * tileWidth / 2) * tileHeight, tileWidth * tileHeight);
    }

    /** The cell under a map pixel, or -1 off the map. */
    public short cellAt(int x, int y) {
        int row = rowAt(x, y);
        int col = colAt(x, y);
        if (row < 0 || col < 0 || row >= rows || col >= columns)
            return -1;
        return (short) (row * columns + col);
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** True for a blocked cell of the current map and for any cell off it. */
    public static boolean isBlocked(int cell) {
        TileMap map = GameState.currentMap;
        return cell < 0 || cell >= map.blocked.length || map.blocked[cell] != 0;
    }

    public static Npc findNpc(int id) {
        Vector npcs = GameState.currentMap.npcs;
        for (int i = 0; i < npcs.size(); i++) {
            Npc npc = (Npc) npcs.elementAt(i);
            if (npc.id == id)
                return npc;
        }
        return null;
    }

    public static Pet findPet(int id) {
        Vector pets = GameState.currentMap.pets;
        for (int i = 0; i < pets.size(); i++) {
            Pet pet = (Pet) pets.elementAt(i);
            if (pet.id == id)
                return pet;
        }
        return null;
    }

    /** A map icon, loaded once from /icon/. */
    public static Image getIcon(int id) {
        return GraphicsUtil.loadImage(id, icons, "/icon/");
    }
}
