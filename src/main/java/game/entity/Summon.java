package game.entity;

/**
 * A monster with AI (entity kind 1). Its entity's returnIndex is the tile it walks back to and
 * respawns on.
 */
public class Summon {

    /** Monster names by summon id. */
    private static final String[] NAMES = {"野狼", "山猪", "毒蛇", "骷髅", "树妖", "巨熊"};

    public int id;
    public Entity entity;
    public boolean expired;

    public Summon(int id, Entity entity) {
        this.id = id;
        this.entity = entity;
    }

    /** Makes the monster whole again and puts it back on its home tile. */
    public void think(MapData map) {
        expired = false;
        entity.hp = entity.maxHp;
        entity.flags = 0;
        entity.blinkCounter = 0;
        entity.alerted = false;
        entity.target = null;
        entity.moveQueue.removeAllElements();
        EntityController.setPositionByIndex(entity, entity.returnIndex, entity.direction, map);
        EntityController.updateMoveState(entity);
    }

    public static String summonName(int summonId) {
        return NAMES[summonId];
    }
}
