package brrp.world;

/**
 * A monster with AI (actor type 1). Its actor's homeCell is the cell it walks back to and
 * respawns on.
 */
public class Npc {

    /** Monster names by template id. */
    private static final String[] NAMES = {"野狼", "山猪", "毒蛇", "骷髅", "树妖", "巨熊"};

    public int id;
    public Actor actor;
    public boolean removed;

    public Npc(int id, Actor actor) {
        this.id = id;
        this.actor = actor;
    }

    /** Makes the monster whole again and puts it back on its home cell. */
    public void respawn(TileMap map) {
        removed = false;
        actor.hp = actor.maxHp;
        actor.stateFlags = 0;
        actor.deathTicks = 0;
        actor.hostile = false;
        actor.target = null;
        actor.path.removeAllElements();
        EntityManager.setPositionById(actor, actor.homeCell, actor.direction, map);
        EntityManager.updateFacingAnimation(actor);
    }

    public static String nameOf(int templateId) {
        return NAMES[templateId];
    }
}
