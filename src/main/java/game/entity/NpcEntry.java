package game.entity;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A quest NPC (entity kind 2), drawn from one image. Its entity's wanderState picks the face
 * image.
 */
public class NpcEntry {

    /** NPC images by id, filled by GameUtil.loadImage. */
    public static Hashtable npcImageSet = new Hashtable();
    /** The face images of wander states 0 to 2. */
    public static Image[] faceImages = {GameResources.image("/npc/status0.png"), GameResources.image("/npc/status1.png"),
            GameResources.image("/npc/status2.png")};

    public int id;
    public Entity entity;
    public int tileX;
    public int tileY;

    public NpcEntry(int id, Entity entity) {
        this.id = id;
        this.entity = entity;
        tick();
    }

    /** Keeps tileX and tileY in step with the entity's tile. */
    public void tick() {
        tileX = entity.tileX;
        tileY = entity.tileY;
    }
}
