package game.entity;

import java.util.Vector;

/**
 * One entity on the map: a player (kind 0, the local player kind 3), a monster (kind 1), a quest
 * NPC (kind 2) or an effect (kind 4). EntityController reads and writes every field directly.
 */
public class Entity {

    public byte kind;
    public int id;
    public byte spriteId;
    public byte large;
    public byte spriteIndex;
    public byte facing;
    public byte[] statusIcon;
    public byte iconBase;
    public boolean mounted;

    public int x;
    public int y;
    public byte tileX;
    public byte tileY;
    public int tileIndex;
    public byte goalTileX;
    public byte goalTileY;
    public byte direction = 2;
    public byte facingAnim = 3;
    public byte animState;
    public int speed = 6;

    public int hp;
    public int maxHp;
    public int flags;
    public int blinkCounter;
    public String label = "";
    public int summonId;
    public int lastAction;

    public Entity target;
    public boolean selected;
    public boolean aggressive;
    public boolean alerted;
    public boolean pathBlocked;
    public boolean canMove = true;
    public boolean showBadge;
    public boolean badgeUp;

    /** Monster AI: aiState 0..3 and the wander state (for a quest NPC, its face image 0..2). */
    public byte aiState;
    public byte wanderState;
    public int idleTicks;
    public int moveCounter;
    public boolean wandering;
    public int homeTileX;
    public int homeTileY;
    public int returnIndex;
    public int chaseDir;

    /** Integer tile indices from the next step to the goal. */
    public Vector moveQueue = new Vector();
    public Vector effectQueue = new Vector();
    public Vector overlayQueue = new Vector();
    public Vector actionQueue = new Vector();
    public Vector hitEffects = new Vector();
    public Vector statusEffects = new Vector();
    public Vector floatingNumbers = new Vector();
    public Vector damageQueue = new Vector();
    public byte[][] effectSlots = new byte[6][];
}
