package brrp.world;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The sprite painter. Sheets face left, so with mirror set a frame for direction 4 is drawn
 * mirrored.
 */
public final class SpriteRenderer {

    /** Draws the actor's current body frame, and its weapon unless mounted, standing on (x, y). */
    public static void drawActor(Graphics g, SpriteLoader sprite, Actor actor, int x, int y, int w, int h, boolean mirror, byte direction) {
        boolean flip = mirror && direction == 4;
        if (sprite != null)
            sprite.drawFrame(g, actor.animFrame, x, y, flip);
        if (actor.weaponSprite > 0 && !actor.mounted) {
            SpriteLoader weapon = EntityManager.loadSprite(actor.type, actor.weaponSprite);
            if (weapon != null)
                weapon.drawFrame(g, actor.animFrame, x, y, flip);
        }
    }

    /**
     * Draws step frame[3] of a frame array, then advances it; after the last step the step goes
     * back to 0 and the entry leaves queue, when it has one.
     */
    public static void drawFrame(Graphics g, int type, int id, int weaponSprite, int weaponGroup, byte[] frame, Vector queue,
            int x, int y, int w, int h, boolean mirror, byte direction) {
        boolean flip = mirror && direction == 4;
        int index = frame[1] + frame[3];
        if (frame[0] >= 0) {
            SpriteLoader sprite = EntityManager.loadSprite(type, id);
            if (sprite != null)
                sprite.drawFrame(g, index, x, y, flip);
            if (weaponSprite > 0) {
                SpriteLoader weapon = EntityManager.loadSprite(type, weaponSprite);
                if (weapon != null)
                    weapon.drawFrame(g, index, x, y, flip);
            }
        }
        if (frame[3] < frame[2]) {
            frame[3]++;
        } else {
            frame[3] = 0;
            if (queue != null)
                queue.removeElement(frame);
        }
    }
}
