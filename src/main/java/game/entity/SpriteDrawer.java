package game.entity;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The sprite painter. Sheets face left, so with mirror set a frame for direction 4 is drawn
 * mirrored.
 */
public final class SpriteDrawer {

    /** Draws the entity's current body frame, and its weapon unless mounted, standing on (x, y). */
    public static void drawSprite(Graphics g, SpriteLoader sprite, Entity entity, int x, int y, int w, int h, boolean mirror, byte direction) {
        boolean flip = mirror && direction == 4;
        if (sprite != null) {
            sprite.drawFrame(g, entity.animState, x, y, flip);
        }
        if (entity.spriteIndex > 0 && !entity.mounted) {
            SpriteLoader weapon = EntityController.loadSprite(entity.kind, entity.spriteIndex);
            if (weapon != null) {
                weapon.drawFrame(g, entity.animState, x, y, flip);
            }
        }
    }

    /**
     * Draws step frame[3] of a frame array, then advances it; after the last step the step goes
     * back to 0 and the entry leaves queue, when it has one.
     */
    public static void drawFrame(Graphics g, int kind, int id, int spriteIndex, int facing, byte[] frame, Vector queue,
            int x, int y, int w, int h, boolean mirror, byte direction) {
        boolean flip = mirror && direction == 4;
        int index = frame[1] + frame[3];
        if (frame[0] >= 0) {
            SpriteLoader sprite = EntityController.loadSprite(kind, id);
            if (sprite != null) {
                sprite.drawFrame(g, index, x, y, flip);
            }
            if (spriteIndex > 0) {
                SpriteLoader weapon = EntityController.loadSprite(kind, spriteIndex);
                if (weapon != null) {
                    weapon.drawFrame(g, index, x, y, flip);
                }
            }
        }
        if (frame[3] < frame[2]) {
            frame[3]++;
        } else {
            frame[3] = 0;
            if (queue != null) {
                queue.removeElement(frame);
            }
        }
    }
}
