package brrp.world;

import java.util.Vector;

/**
 * One actor on the map: a player (type 0, the local player type 3), a monster (type 1), a quest
 * NPC (type 2) or an effect (type 4). EntityManager reads and writes every field directly.
 */
public class Actor {

    public byte type;
    public int id;
    public byte spriteId;
    public byte bodyType;
    public byte weaponSprite;
    public byte weaponGroup;
    public byte[] glowFrame;
    public byte glowBase;
    public boolean mounted;

    public int x;
    public int y;
    public byte row;
    public byte col;
    public int cellId;
    public byte destRow;
    public byte destCol;
    public byte direction = 2;
    public byte facing = 3;
    public byte animFrame;
    public int speed = 6;

    public int hp;
    public int maxHp;
    public int stateFlags;
    public int deathTicks;
    public String name = "";
    public int templateId;
    public int lastSkillId;

    public Actor target;
    public boolean selected;
    public boolean highlighted;
    public boolean hostile;
    public boolean busy;
    public boolean canMove = true;
    public boolean showIcon;
    public boolean iconActive;

    /** Monster AI: aiState 0..3 and the wander mode (for a quest NPC, its status icon 0..2). */
    public byte aiState;
    public byte mode;
    public int idleTicks;
    public int moveTicks;
    public boolean wanders;
    public int spawnRow;
    public int spawnCol;
    public int homeCell;
    public int approachSlot;

    /** Integer cells from the next step to the goal. */
    public Vector path = new Vector();
    public Vector actionFrames = new Vector();
    public Vector effectFrames = new Vector();
    public Vector skillQueue = new Vector();
    public Vector skillEffects = new Vector();
    public Vector hitEffects = new Vector();
    public Vector floatingNumbers = new Vector();
    public Vector pendingHits = new Vector();
    public byte[][] effectSlots = new byte[6][];
}
