package brrp.world;

import java.util.Vector;

/**
 * A player's record: names, hp, mp and state flags. Every record made is kept, so find can
 * look it up by id.
 */
public class Monster {

    /** The local player's actor. */
    public static Actor self;
    public static boolean targetHasStatus;
    public static boolean selfHasStatus;

    private static Vector records = new Vector();

    public int id;
    public String name = "";
    public String guildName = "";
    public String titleName = "";
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public int stateFlags;

    public Monster(int id, String name, int maxHp, int maxMp) {
        this.id = id;
        this.name = name;
        this.maxHp = hp = maxHp;
        this.maxMp = mp = maxMp;
        records.addElement(this);
    }

    /** The newest record with this id, or null. */
    public static Monster find(int id) {
        for (int i = records.size() - 1; i >= 0; i--) {
            Monster monster = (Monster) records.elementAt(i);
            if (monster.id == id)
                return monster;
        }
        return null;
    }
}
