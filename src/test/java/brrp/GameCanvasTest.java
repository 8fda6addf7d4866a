/*
 * Runs a game canvas in the headless emulator. One test holds key code -4 for ten steps, then
 * checks the player's movement, the paint order that step returns and pixels of a painted frame.
 * The other test loads a second world file and checks the state that loading sets.
 */
package brrp;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import brrp.world.Actor;
import brrp.world.EntityManager;
import brrp.world.GameState;
import brrp.world.GraphicsUtil;
import brrp.world.Monster;
import brrp.world.TileMap;

public class GameCanvasTest {

    @Test
    public void framesWithAKeyHeldMoveThePlayerAndPaintInOrder() {
        Emulator.start();
        // Fresh lists, so entities left over from an earlier test do not enter this test's frames.
        EntityManager.entities = new Vector();
        EntityManager.nextEntities = new Vector();
        EntityManager.needsRefresh = true;
        GameCanvas canvas = new GameCanvas("/map/world.txt");
        Actor player = Monster.self;
        int startX = player.x;
        canvas.keyPressed(-4);
        for (int i = 0; i < 10; i++)
            canvas.step();
        canvas.keyReleased(-4);
        assertTrue(player.x > startX);
        assertEquals(4, player.direction);

        // The returned array indexes visibleEntities, with one entry per visible entity, in paint
        // order.
        int[] order = canvas.step();
        Vector visible = EntityManager.visibleEntities;
        assertTrue(visible.contains(player));
        assertEquals(visible.size(), order.length);
        assertTrue(order.length >= 3);
        // Adjacent entries must rise by cellId, and where cellId is equal, by y.
        for (int i = 1; i < order.length; i++) {
            Actor before = (Actor) visible.elementAt(order[i - 1]);
            Actor after = (Actor) visible.elementAt(order[i]);
            assertTrue(before.cellId < after.cellId || before.cellId == after.cellId && before.y <= after.y);
        }

        // The painted frame shows blocked and free cells, and the player in its weapon glow (/sk/9).
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] p = canvas.map.cellToPixel(2 * 16 + 2);
        // cellToPixel gives a diamond's top corner; adding 8, half the default tileHeight of 16,
        // samples its centre, and subtracting the camera turns map pixels into screen pixels.
        assertEquals(0x6a4a3a, rgb(image, p[0] - GraphicsUtil.cameraX, p[1] - GraphicsUtil.cameraY + 8));
        p = canvas.map.cellToPixel(0);
        assertEquals(0x3a6a3a, rgb(image, p[0] - GraphicsUtil.cameraX, p[1] - GraphicsUtil.cameraY + 8));
        assertEquals(0xffe080, rgb(image, player.x - GraphicsUtil.cameraX, player.y - GraphicsUtil.cameraY - 24));
    }

    @Test
    public void worldFileRowMayStartBlockedAndNamesSpanReadPieces() {
        Emulator.start();
        GameCanvas canvas = new GameCanvas("/map/edge.txt");
        assertTrue(TileMap.isBlocked(0));
        assertFalse(TileMap.isBlocked(2));
        assertEquals("英雄", GameState.playerInfo.name);
        assertEquals(3, Monster.self.cellId);
        // TileMap.isBlocked reads GameState.currentMap, so the blocked checks above describe this
        // canvas's map only because this holds.
        assertSame(canvas.map, GameState.currentMap);
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        // getRGB yields ARGB; the mask drops alpha so colours compare as 24-bit values.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }
}
