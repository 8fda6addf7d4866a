package brrp.world;

/**
 * Using a shortcut: ids below 100 are skills, 100 and up items.
 */
public final class Shortcuts {

    /** The command that uses an item: {item id}. */
    public static final int USE_ITEM = 20;

    public static void useSkill(int id) {
        EntityManager.castSkill(Monster.self, id);
    }

    public static void useItem(int id) {
        GameState.sendIntCommand(new int[]{id}, USE_ITEM);
    }
}
