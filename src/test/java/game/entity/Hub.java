package game.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Shared set-up for the EntityController tests: a 20 by 20 map, the local player (id 1) on tile
 * (5, 5), a 400 by 320 camera at the map's top left and the server stream read back by sent().
 */
public abstract class Hub {

    MapData map;
    Actor local;
    Entity player;
    ByteArrayOutputStream out;
    Image image;

    @BeforeClass
    public static void startEmulator() {
        brrp.Emulator.start();
    }

    @Before
    public void reset() {
        map = GameState.map = new MapData(20, 20);
        GameState.focus = null;
        GameState.chat = new Chat();
        GameState.out = new DataOutputStream(out = new ByteArrayOutputStream());
        local = GameState.localPlayer = new Actor(1, "Hero", 100, 50);
        player = Actor.playerEntity = entity(3, 1, 5, 5);
        EntityController.targetX = EntityController.targetY = 0;
        EntityController.recentAttackers.removeAllElements();
        EntityController.targetLocked = EntityController.keepTarget = false;
        EntityController.previousEntities = new Vector();
        EntityController.currentEntities = new Vector();
        EntityController.activeEntities = new Vector();
        EntityController.visibleEntities = new Vector();
        EntityController.entityMap = new EntityMap();
        EntityController.entitiesChanged = true;
        EntityController.wanderRangeX = EntityController.wanderRangeY = 2;
        GameUtil.cameraX = GameUtil.cameraY = 0;
        GameUtil.cameraW = 400;
        GameUtil.cameraH = 320;
        GameUtil.message = null;
        GameResources.nameMode = 0;
        GameResources.pendingSelect = false;
        PathFinder.pendingTarget = -1;
        MapData.hoverX = MapData.hoverY = -1;
    }

    /** An entity standing on the top corner of the tile, with that tile as its goal. */
    Entity entity(int kind, int id, int tileX, int tileY) {
        Entity e = new Entity();
        EntityController.setEntityState(e, kind, id, 0);
        e.goalTileX = (byte) tileX;
        e.goalTileY = (byte) tileY;
        EntityController.setPositionByTile(e, (byte) tileX, (byte) tileY, (byte) 2, map);
        return e;
    }

    /** A summon of kind 1 on the tile, kept in the map's summons. */
    Summon summon(int id, int tileX, int tileY) {
        Summon summon = new Summon(id, entity(1, id, tileX, tileY));
        map.summons.addElement(summon);
        return summon;
    }

    /** The packets sent since the last call, as "command[int,int,...]" separated by spaces. */
    String sent() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        StringBuffer text = new StringBuffer();
        while (in.available() > 0) {
            text.append(text.length() == 0 ? "" : " ").append(in.readShort()).append('[');
            for (int n = in.readShort() / 4; n > 0; n--)
                text.append(in.readInt()).append(n > 1 ? "," : "");
            text.append(']');
        }
        out.reset();
        return text.toString();
    }

    /** A fresh black 240 by 320 canvas; image holds it. */
    Graphics canvas() {
        image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        return g;
    }

    int rgb(int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    /** True when some pixel of the w by h box at (x, y) has the colour. */
    boolean has(int color, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (rgb(i, j) == color)
                    return true;
        return false;
    }
}
