/*
 * Builds the world from a text resource and then drives the game: loading turns the map file into
 * a TileMap plus actors registered with EntityManager, Monster and the map's npc and pet lists.
 * run, on its own thread, calls step, repaint and serviceRepaints every 100 ms until running is
 * cleared. Key events only record state, which step turns into one EntityManager.handleCommand
 * call a frame. step stores the paint order that paint then reads. The size line must come before
 * cell rows and placed actors, since both use map.
 */
package brrp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import brrp.world.Actor;
import brrp.world.EntityManager;
import brrp.world.GameState;
import brrp.world.GraphicsUtil;
import brrp.world.Monster;
import brrp.world.Npc;
import brrp.world.Pet;
import brrp.world.TileMap;

/**
 * The game screen: builds the world from a map data file, then runs the frame loop about ten
 * times a second: the held key moves the player, the actors update, the camera follows the
 * player and the screen repaints.
 */
public class GameCanvas extends Canvas implements Runnable {

    public TileMap map;
    /** The paint order of the last frame, as indices into EntityManager.visibleEntities. */
    public int[] order = new int[0];
    public boolean running = true;

    /**
     * The key code held down, or 0 after its release; step reads it every frame, so holding a key
     * repeats its command.
     */
    private int heldKey;
    /**
     * Latched by a -6 press and cleared by the next step, so a tap released before the frame is
     * still seen once.
     */
    private boolean softKeyPressed;

    public GameCanvas(String mapFile) {
        setFullScreenMode(true);
        loadWorld(mapFile);
    }

    /** Reads the map file: its size, one line a row of cells (# blocked), then the actors. */
    public void loadWorld(String mapFile) {
        String[] lines = lines(mapFile);
        int row = 0;
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i]);
            // Once the size is known, a row of cells is one word; a comment starts with #.
            if (map != null && w.length == 1) {
                // Each row needs at least map.columns characters; '#' marks a blocked cell, any
                // other character a free one.
                for (int col = 0; col < map.columns; col++)
                    map.blocked[row * map.columns + col] = (byte) (w[0].charAt(col) == '#' ? 1 : 0);
                row++;
            } else if (w.length == 0 || w[0].startsWith("#")) {
                continue;
            } else if (w[0].equals("size")) {
                map = new TileMap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                GameState.currentMap = map;
            } else {
                addActor(w);
            }
        }
    }

    private void addActor(String[] w) {
        Actor actor = new Actor();
        int id = Integer.parseInt(w[1]);
        actor.hp = actor.maxHp = 100;
        // Word layouts: other id name sprite destRow destCol; player id name row col sprite
        // appearance; monster id template row col sprite; any other keyword id name row col sprite
        // mode.
        if (w[0].equals("other")) {
            // The first frame places it on its destination.
            EntityManager.setEntityInfo(actor, 0, id, Integer.parseInt(w[3]));
            // Monster's constructor keeps every record, so Monster.find can look this one up by
            // id.
            new Monster(id, w[2], 100, 50);
            actor.destRow = (byte) Integer.parseInt(w[4]);
            actor.destCol = (byte) Integer.parseInt(w[5]);
            EntityManager.entityCache.put(new Integer(id), actor);
            EntityManager.nextEntities.addElement(actor);
            return;
        }
        // Rows and columns are cast to byte, so values above 127 wrap, such as 200 to -56.
        byte row = (byte) Integer.parseInt(w[3]);
        byte col = (byte) Integer.parseInt(w[4]);
        int sprite = Integer.parseInt(w[5]);
        if (w[0].equals("player")) {
            EntityManager.setEntityInfo(actor, 3, id, sprite);
            GameState.playerInfo = new Monster(id, w[2], 100, 50);
            Monster.self = actor;
            EntityManager.setGridPosition(actor, row, col, (byte) 2, map);
            EntityManager.setAppearance(actor, (byte) Integer.parseInt(w[6]), (byte) 4, (byte) 0, false);
            // The target point starts on the player's own position.
            EntityManager.targetX = actor.x;
            EntityManager.targetY = actor.y;
        } else if (w[0].equals("monster")) {
            EntityManager.setEntityInfo(actor, 1, id, sprite);
            actor.templateId = Integer.parseInt(w[2]);
            EntityManager.setGridPosition(actor, row, col, (byte) 2, map);
            actor.spawnRow = row;
            actor.spawnCol = col;
            // homeCell is copied after setGridPosition, and Npc.respawn returns the monster to it.
            actor.homeCell = actor.cellId;
            actor.wanders = true;
            actor.mode = 1;
            actor.speed = 2;
            map.npcs.addElement(new Npc(id, actor));
        } else {
            EntityManager.setEntityInfo(actor, 2, id, sprite);
            actor.name = w[2];
            actor.mode = (byte) Integer.parseInt(w[6]);
            EntityManager.setGridPosition(actor, row, col, (byte) 2, map);
            map.pets.addElement(new Pet(id, actor));
        }
        EntityManager.updateFacingAnimation(actor);
    }

    /** One frame: the key, the actors' update and the camera. */
    public int[] step() {
        // The size is refreshed first, so centerOn below clamps against the current canvas.
        GraphicsUtil.screenWidth = getWidth();
        GraphicsUtil.screenHeight = getHeight();
        int key = heldKey;
        if (softKeyPressed) {
            softKeyPressed = false;
            // The soft key replaces the held key for one frame only; the next frame falls back to
            // heldKey.
            key = -6;
        }
        EntityManager.handleCommand(key, Monster.self, map);
        order = EntityManager.updateEntities(Monster.self, map, map.pets, map.npcs);
        GraphicsUtil.centerOn(Monster.self.x, Monster.self.y, map);
        return order;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // Each frame takes 100 ms in all: 30 ms of work sleeps 70 ms, while 130 ms gives -30
            // and sleeps just 1 ms so the thread still yields.
            long rest = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                // An interrupt ends the loop just as clearing running does, which
                // GameMidlet.destroyApp does.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        int halfW = TileMap.tileWidth / 2;
        int halfH = TileMap.tileHeight / 2;
        for (int cell = 0; cell < map.blocked.length; cell++) {
            int[] p = map.cellToPixel(cell);
            int x = p[0] - GraphicsUtil.cameraX;
            int y = p[1] - GraphicsUtil.cameraY;
            // Skips cells whose diamond, half a tile to each side and a tile tall below its top
            // point, lies wholly off screen.
            if (x + halfW < 0 || x - halfW > w || y + TileMap.tileHeight < 0 || y > h)
                continue;
            g.setColor(TileMap.isBlocked(cell) ? 0x6a4a3a : 0x3a6a3a);
            // Two triangles make the diamond's upper and lower halves; the 1 px inset leaves a
            // thin black gap between tiles.
            g.fillTriangle(x, y, x + halfW - 1, y + halfH, x - halfW + 1, y + halfH);
            g.fillTriangle(x - halfW + 1, y + halfH, x + halfW - 1, y + halfH, x, y + TileMap.tileHeight);
        }
        Vector visible = EntityManager.visibleEntities;
        // Actors paint after all tiles in the order step returned, and the notice paints last so
        // it stays on top.
        for (int i = 0; i < order.length; i++) {
            Actor actor = (Actor) visible.elementAt(order[i]);
            EntityManager.drawEntity(g, actor, actor.x - GraphicsUtil.cameraX, actor.y - GraphicsUtil.cameraY, w, h, true, actor.direction);
        }
        GraphicsUtil.drawMessage(g);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -6)
            softKeyPressed = true;
        else
            heldKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        // Only releasing the held key stops it: press A, press B, release A, and B stays held.
        if (keyCode == heldKey)
            heldKey = 0;
    }

    private static String[] lines(String resource) {
        try {
            InputStream in = GameCanvas.class.getResourceAsStream(resource);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end, ending the loop; a missing resource gives a null stream,
            // whose failure is reported below like any other.
            for (int n; (n = in.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);
            in.close();
            return split(new String(bytes.toByteArray(), "UTF-8"), '\n');
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + resource);
        }
    }

    private static String[] words(String line) {
        return split(line.trim(), ' ');
    }

    private static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        // i runs one past the end so the last part is added; empty parts are dropped, so "a  b"
        // gives a and b.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                if (i > start)
                    parts.addElement(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
