package brrp.world;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A quest NPC (actor type 2), drawn from one image. Its actor's mode picks the status icon.
 */
public class Pet {

    /** NPC images by id, filled by GraphicsUtil.loadImage. */
    public static Hashtable imageCache = new Hashtable();
    /** The status icons of modes 0 to 2. */
    public static Image[] statusIcons = {Resources.image("/npc/status0.png"), Resources.image("/npc/status1.png"),
            Resources.image("/npc/status2.png")};

    public int id;
    public Actor actor;
    public int row;
    public int col;

    public Pet(int id, Actor actor) {
        this.id = id;
        this.actor = actor;
        update();
    }

    /** Keeps row and col in step with the actor's cell. */
    public void update() {
        row = actor.row;
        col = actor.col;
    }
}
