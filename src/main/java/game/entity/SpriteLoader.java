package game.entity;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: one PNG, a row of 32 by 48 frames.
 */
public class SpriteLoader {

    public static final int FRAME_WIDTH = 32;
    public static final int FRAME_HEIGHT = 48;

    /** Loaded sheets by id, one table a set. */
    public static Hashtable MONSTER_SET = new Hashtable();
    public static Hashtable SKILL_SET = new Hashtable();
    public static Hashtable GROUND_SET = new Hashtable();

    public Image image;
    public int frameCount;

    private SpriteLoader(Image image) {
        this.image = image;
        frameCount = image.getWidth() / FRAME_WIDTH;
    }

    /** Loads dir + id + ".png" once into set; null when there is no such sheet. */
    public static SpriteLoader load(String dir, int id, Hashtable set) {
        Integer key = new Integer(id);
        SpriteLoader sheet = (SpriteLoader) set.get(key);
        if (sheet == null) {
            Image image = GameResources.image(dir + id + ".png");
            if (image == null) {
                return null;
            }
            sheet = new SpriteLoader(image);
            set.put(key, sheet);
        }
        return sheet;
    }

    /** Draws a frame with its bottom centre on (x, y), mirrored when asked; unknown frames are skipped. */
    public void drawFrame(Graphics g, int frame, int x, int y, boolean mirror) {
        if (frame < 0 || frame >= frameCount) {
            return;
        }
        g.drawRegion(image, frame * FRAME_WIDTH, 0, FRAME_WIDTH, FRAME_HEIGHT, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x - FRAME_WIDTH / 2, y - FRAME_HEIGHT, Graphics.TOP | Graphics.LEFT);
    }
}
