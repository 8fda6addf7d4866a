package game.entity;

import java.util.Vector;

/**
 * A player's record: names, hp, mp and state flags. Every record made is kept, so getActor can
 * look it up by id.
 */
public class Actor {

    /** The local player's entity. */
    public static Entity playerEntity;
    public static boolean targetHighlighted;
    public static boolean showStatus;

    private static Vector records = new Vector();

    public int entityId;
    public String label = "";
    public String name = "";
    public String title = "";
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int flags;

    public Actor(int entityId, String label, int maxHp, int maxMp) {
        this.entityId = entityId;
        this.label = label;
        this.maxHp = hp = maxHp;
        this.maxMp = mp = maxMp;
        records.addElement(this);
    }

    /** The newest record with this id, or null. */
    public static Actor getActor(int id) {
        for (int i = records.size() - 1; i >= 0; i--) {
            Actor actor = (Actor) records.elementAt(i);
            if (actor.entityId == id) {
                return actor;
            }
        }
        return null;
    }
}
